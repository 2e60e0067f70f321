/*
 * Shows the tour codes the user saved as favourites, with the option to delete one or all of them.
 * initData reads the stored "MyFavourite" list string, joins its codes with "|" and appends them
 * to a stored address prefix. getDataFromServer then fetches a JSON array of tour records and
 * hands it to MyAdapter through initListView. The adapter and both delete paths read and replace
 * the shared jsArrayResult field. Every change is written back to the same "MyFavourite" store,
 * which ResultDetails also reads and writes.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavourite extends BaseFragment implements View.OnClickListener {

    /**
     * ll_null is the empty-state panel, loading is the spinner shown until the request ends, and
     * ll_delete opens the delete-all confirmation.
     */
    private LinearLayout ll_null, ll_delete, loading;
    private ListView listView;
    private FragmentTransaction ft;
    private MyAdapter myAdapter;
    /**
     * Holds the tour records in display order. MyAdapter reads it directly for the count and for
     * each row, so any replacement must be followed by notifyDataSetChanged or a new adapter.
     */
    private JSONArray jsArrayResult;

    @SuppressLint("InflateParams")
    @Override
    protected View initView() {
        View view = View.inflate(mActivity, R.layout.my_favorites, null);
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title_content);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("My Favourites");
        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);

        loading = (LinearLayout) view.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        ll_null = (LinearLayout) view.findViewById(R.id.ll_null);
        ll_delete = (LinearLayout) view.findViewById(R.id.ll_delete);
        ll_delete.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.lv_my_favorites);
        return view;
    }

    @Override
    protected void initData() {
        // The stored value has the form of ArrayList.toString, for example "[A1, B2]"; an empty
        // string means nothing was ever saved.
        final String myFavourite = ToolsMethod.get(mActivity, "MyFavourite", "");
        String tourCode = ToolsMethod.get(mActivity, "myFavoriteUrl", "https://www.app-host.example/inc/app/tours2017/favorite/view/?code=");

        // "[]" is what clearing all favourites writes, so both cases show the empty panel without
        // a request.
        if (!myFavourite.equals("") && !myFavourite.equals("[]")) {
            // Strips the brackets and turns each ", " separator into "|", so "[A1, B2]" becomes
            // "A1|B2" before it is appended to the address prefix.
            final String code = myFavourite.replace("[", "").replace("]", "").replace(", ", "|");

            getDataFromServer(tourCode + code);
        } else {
            loading.setVisibility(View.GONE);
            ll_null.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the hosting activity reload the list, for example after favourites changed on another
     * screen.
     */
    public void callFromMainUI() {
        initData();
    }

    private void getDataFromServer(String url) {
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // The empty panel is not shown here, so a failed request leaves the list as it
                // was.
                loading.setVisibility(View.GONE);
                ToolsMethod.showShort(mActivity, "Network requests failed.");
            }

            @Override
            public void onResponse(String response, int id) {
                // The spinner is hidden before parsing, so it also goes away when the body is not
                // a valid JSON array, which is reported.
                loading.setVisibility(View.GONE);
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // The JSONArray constructor throws on a body that is not an array; the
                        // catch below then shows the failure toast instead.
                        jsArrayResult = new JSONArray(response);
                        //添加数据并显示
                        initListView();
                    } else {
                        ll_null.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolsMethod.showShort(mActivity, "Network requests failed.");
                }
            }
        });
    }

    private void initListView() {
        //添加数据
        myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
    }

    /**
     * Removes one row from the list by its position and one code from the store by value. The two
     * are kept in step because the code is read from the same row just before this call.
     */
    public void delete(String code, int position) {
        JSONArray jsArr_result = new JSONArray();
        // Copies every record except the one at position into a new array. For records [A, B, C]
        // and position 1 the result is [A, C].
        for (int i = 0; i < jsArrayResult.length(); i++) {
            if (i != position) {
                jsArr_result.put(jsArrayResult.optJSONObject(i));
            }
        }
        jsArrayResult = jsArr_result;

        if (jsArrayResult.length() == 0) {
            ll_null.setVisibility(View.VISIBLE);
        } else {
            ll_null.setVisibility(View.GONE);
        }
        // Runs before the adapter refresh. The store update therefore does not depend on the list
        // redraw.
        setMyFavourite(code);
        myAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The transaction is started for every click. Only the search case adds a fragment, and
        // that goes through the activity's addFragment.
        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        switch (v.getId()) {
            case R.id.iv_left:
                //打开左侧菜单
                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.START);
                break;

            case R.id.iv_back:
                ((MainUi) mActivity).fm.popBackStack();
                break;

            case R.id.iv_search:
                Search search = new Search();
                ((MainUi) mActivity).addFragment(search, "search");
                break;

            case R.id.ll_delete:
                showDialog("Are you sure you want to delete all tours?", mActivity);
                break;
            default:
                break;
        }
    }

    /**
     * The OK path drops every favourite at once, both in the store and in the list shown.
     */
    public void showDialog(String msg, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores "[]", which initData reads as having no favourites, and empties the list.
                setMyFavourite();
                jsArrayResult = new JSONArray();
                initListView();
                ll_null.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * position is fixed when the dialog is built. The tour code is read only when Delete is
     * pressed, from the record at that position.
     */
    public void showDialogItem(String msg, Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    delete(jsArrayResult.getJSONObject(position).getString("code"), position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setMyFavourite(String code) {

        String codes = ToolsMethod.get(mActivity, "MyFavourite", "");
        // Parses the list string back into codes: "[A, B, C]" gives ["A", "B", "C"]. An empty
        // store gives [""].
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(codes.replace("[", "").replace("]", "").split(", ")));

        // Removes only the first matching entry. If the code is not present, the list is written
        // back unchanged.
        list.remove(code);
        ToolsMethod.set(mActivity, "MyFavourite", list.toString());
    }


    private void setMyFavourite() {
        ArrayList<String> list = new ArrayList<>();
        // An empty ArrayList prints as "[]", the value initData treats as no favourites.
        ToolsMethod.set(mActivity, "MyFavourite", list.toString());
    }

    /**
     * Caches one row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        private AutoRelativeLayout arl_myFavourite;
        private TextView tv_name;
        private TextView tv_title;
        private SimpleDraweeView iv_photo;
        private TextView tv_intro;
        private ImageView iv_delete;
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Called only after initListView has set the adapter, which happens once jsArrayResult
            // holds an array.
            return jsArrayResult.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record. Callers read the record from
            // jsArrayResult themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means a new row must be inflated; otherwise the list hands back a
            // scrolled-off row whose holder is in its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_lv_my_favourite);
                viewHolder.arl_myFavourite = (AutoRelativeLayout) convertView.findViewById(R.id.arl_myFavourite);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.iv_photo = (SimpleDraweeView) convertView.findViewById(R.id.iv_photo);
                viewHolder.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
                viewHolder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);

                //设置Tag:给View对象设置一个Tag
                convertView.setTag(viewHolder);
            } else {
                //重复使用在内存中之前实例化过的View
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                // getString throws if a field is missing. The catch then leaves the remaining
                // views of a recycled row showing its previous tour.
                JSONObject jsObject = jsArrayResult.getJSONObject(position);
                viewHolder.tv_name.setText(jsObject.getString("code"));
                viewHolder.tv_title.setText(jsObject.getString("title"));
                viewHolder.iv_photo.setImageURI(Uri.parse(jsObject.getString("pic")));
                // Without a price only the intro is shown. With one, a second line "from $<price>"
                // is added, with the price part coloured.
                if (TextUtils.isEmpty(jsObject.getString("price"))) {
                    viewHolder.tv_intro.setText(jsObject.getString("intro"));
                } else {
                    // span covers "$" plus the price
                    int first = jsObject.getString("intro").length() + 1 + 5;
                    int last = jsObject.getString("price").length() + first + 1;

                    SpannableStringBuilder builder = new SpannableStringBuilder(jsObject.getString("intro") + "\nfrom $" + jsObject.getString("price"));
                    //ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(UiUtils.getColor(R.color.orange_text));

                    // SPAN_EXCLUSIVE_INCLUSIVE makes the colour cover text inserted at the end of
                    // the span, but not text inserted at its start.
                    builder.setSpan(foregroundColorSpan, first, last, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    viewHolder.tv_intro.setText(builder);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Listeners are set again on every bind so that a recycled row acts on its current
            // position.
            viewHolder.arl_myFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject jsObject = jsArrayResult.getJSONObject(position);
                        ft = ((MainUi) mActivity).fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        SmallGroupPrivateDetail smallGroupPrivateDetail = new SmallGroupPrivateDetail();
                        Bundle args = new Bundle();

                        // An isSG value of 1 marks a small-group tour. The detail address then
                        // goes under "list2" instead of "url", and SmallGroupPrivateDetail reads
                        // the key that matches isSG.
                        boolean sg = jsObject.getInt("isSG") == 1;
                        args.putBoolean("isSG", sg);
                        if (!sg) {
                            String myFavourite = ToolsMethod.get(mActivity, "privateDetail", "https://www.app-host.example/inc/app/tours2017/page/details/?u=");
                            args.putString("url", myFavourite + jsObject.getString("url"));
                        } else {
                            String myFavourite = ToolsMethod.get(mActivity, "privateDetail", "https://www.app-host.example/inc/app/tours2017/page/details/?u=");
                            args.putString("list2", myFavourite + jsObject.getString("url"));
                        }
                        smallGroupPrivateDetail.setArguments(args);
                        ((MainUi) mActivity).addFragment(smallGroupPrivateDetail, "SmallGroupPrivateDetail");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion always goes through a confirmation dialog, which then calls delete
                    // with this position.
                    showDialogItem("Are you sure you want to delete it?", mActivity, position);
                }
            });
            return convertView;
        }

    }
}
