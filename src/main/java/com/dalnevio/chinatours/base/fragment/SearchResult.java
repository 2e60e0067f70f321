/*
 * Shows tour search results that arrive as a JSON array string under the "content" argument, in
 * two ListViews, one per tab, both backed by the shared jsArrayResult field. initView finds the
 * views and wires the listeners, and initData uses those views, so it must run after it: it styles
 * the small-group tab as selected, parses the array and attaches both adapters. The four sort
 * icons replace jsArrayResult with the array ToolsMethod.SortJsonArrayBy returns and notify both
 * adapters, which read the field on every call. Tapping a row opens SmallGroupPrivateDetail with a
 * URL built from that row, and a floating top button follows the scroll state of both lists.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends BaseFragment implements View.OnClickListener {

    /**
     * Parsed results shared by both adapters and both row-click handlers. Row position i in either
     * list is index i here, and sorting reassigns the field.
     */
    private JSONArray jsArrayResult;
    private TextView tv_itineraries;
    private ImageView iv_up, iv_up_gray, iv_down, iv_down_gray;
    private ImageView iv_top, iv_samll, iv_Large;
    private TextView tv_samll, tv_Large;
    private LinearLayout ll_samll, ll_Large;
    private ListView listViewSmall, listViewlarge;
    private FragmentTransaction ft;
    /**
     * First visible row of each list, updated on every scroll callback and read when scrolling
     * settles to decide whether to show the top button.
     */
    protected int copySmallFirstVisibleItem, copyLargeFirstVisibleItem;
    private MySmallAdapter mySmallAdapter;
    private MyLargeAdapter myLargeAdapter;

    @Override
    protected View initView() {

        View view = View.inflate(mActivity, R.layout.search_result, null);
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        TextView tv_title_content = (TextView) view.findViewById(R.id.tv_title_content);
        tv_title_content.setText("Search Results");
        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        // The search icon in the shared title bar is hidden on this screen.
        iv_search.setVisibility(View.GONE);
        ImageView left = (ImageView) view.findViewById(R.id.iv_left);
        left.setOnClickListener(this);


        iv_top = (ImageView) view.findViewById(R.id.iv_top);
        iv_top.setOnClickListener(this);
        tv_itineraries = (TextView) view.findViewById(R.id.tv_itineraries);

        LinearLayout ll_loading = (LinearLayout) view.findViewById(R.id.loading);
        // Results come ready-made in the arguments, so the loading indicator is hidden at once.
        ll_loading.setVisibility(View.GONE);
        iv_up = (ImageView) view.findViewById(R.id.iv_up);
        iv_up.setOnClickListener(this);
        iv_down = (ImageView) view.findViewById(R.id.iv_down);
        iv_down.setOnClickListener(this);
        iv_up_gray = (ImageView) view.findViewById(R.id.iv_up_gray);
        iv_up_gray.setOnClickListener(this);
        iv_down_gray = (ImageView) view.findViewById(R.id.iv_down_gray);
        iv_down_gray.setOnClickListener(this);
        ll_samll = (LinearLayout) view.findViewById(R.id.ll_samll);
        ll_samll.setOnClickListener(this);
        ll_Large = (LinearLayout) view.findViewById(R.id.ll_Large);
        ll_Large.setOnClickListener(this);
        tv_samll = (TextView) view.findViewById(R.id.tv_samll);
        iv_samll = (ImageView) view.findViewById(R.id.iv_samll);
        tv_Large = (TextView) view.findViewById(R.id.tv_Large);

        TextView tv_tailor_my_trip = (TextView) view.findViewById(R.id.tv_tailor_my_trip);
        tv_tailor_my_trip.setOnClickListener(this);
        iv_Large = (ImageView) view.findViewById(R.id.iv_Large);

        // Only the small-group list uses this footer instance.
        View footer_view = View.inflate(mActivity, R.layout.footer_view, null);

        //小团
        listViewSmall = (ListView) view.findViewById(R.id.lv_china_small_group);
        listViewSmall.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Hidden while the finger drags or the list flings. When scrolling settles, it
                // comes back only past the fifth row: stopping at row 7 shows it, while stopping
                // at row 3 leaves it hidden, because the drag already hid it.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState || AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
                    iv_top.setVisibility(View.GONE);
                } else {
                    if (copySmallFirstVisibleItem > 5) {
                        iv_top.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Stored because onScrollStateChanged gets no position, so it tests this value
                // when the scroll settles.
                copySmallFirstVisibleItem = firstVisibleItem;
                if (firstVisibleItem == 8) {
                    iv_top.setVisibility(View.GONE);
                }
            }
        });
        // getCount does not count the footer, so tapping the footer gives a position equal to
        // jsArrayResult.length().
        listViewSmall.addFooterView(footer_view);
        listViewSmall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A transaction is begun here and committed after the try block even when the
                // lookup fails. The detail fragment itself is added through MainUi.addFragment.
                ft = ((MainUi) mActivity).fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                SmallGroupPrivateDetail smallGroupPrivateDetail = new SmallGroupPrivateDetail();
                try {
                    // Position i indexes straight into jsArrayResult, so it follows the current
                    // sort. A footer tap gives i equal to the array length, getJSONObject throws,
                    // and the catch below skips opening a detail page.
                    JSONObject jsObject = jsArrayResult.getJSONObject(i);
                    Bundle bundle = new Bundle();
                    // Only an "isSG" value of 1 counts as true. The URL then goes under "list2",
                    // and under "url" otherwise.
                    boolean isSG = jsObject.getInt("isSG") == 1 ? true : false;
                    bundle.putBoolean("isSG", isSG);
                    if (isSG == false) {
                        // The base comes from ToolsMethod.get under the key "privateDetail",
                        // falling back to the fixed details address, and the row's own "url" value
                        // is appended to it.
                        bundle.putString("url", ToolsMethod.get(mActivity, "privateDetail", "https://www.dalnevio.com/inc/app/chinatours2017/page/details/?u=") + jsObject.getString("url"));
                    } else {
                        bundle.putString("list2", ToolsMethod.get(mActivity, "privateDetail", "https://www.dalnevio.com/inc/app/chinatours2017/page/details/?u=") + jsObject.getString("url"));
                    }
                    smallGroupPrivateDetail.setArguments(bundle);
                    ((MainUi) mActivity).addFragment(smallGroupPrivateDetail, "SmallGroupPrivateDetail");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ft.commit();

            }
        });

        //大团
        listViewlarge = (ListView) view.findViewById(R.id.lv_china_large_group);
        listViewlarge.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState || AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
                    iv_top.setVisibility(View.GONE);
                } else {
                    if (copyLargeFirstVisibleItem > 5) {
                        iv_top.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                copyLargeFirstVisibleItem = firstVisibleItem;
                // At the very top, with first visible row 0, the button is hidden even while
                // scrolling is still in progress.
                if (firstVisibleItem == 0) {
                    iv_top.setVisibility(View.GONE);
                }
            }
        });
        // A view has one parent, so this list gets its own footer row.
        listViewlarge.addFooterView(View.inflate(mActivity, R.layout.footer_view, null));
        listViewlarge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                ft = ((MainUi) mActivity).fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                SmallGroupPrivateDetail smallGroupPrivateDetail = new SmallGroupPrivateDetail();
                try {
                    // Same lookup and argument rules as the small list's click handler. The index
                    // refers to the same shared array, so both lists open the same entry for the
                    // same position.
                    JSONObject jsObject = jsArrayResult.getJSONObject(i);
                    Bundle bundle = new Bundle();
                    boolean isSG = jsObject.getInt("isSG") == 1 ? true : false;
                    bundle.putBoolean("isSG", isSG);
                    if (isSG == false) {
                        bundle.putString("url", ToolsMethod.get(mActivity, "privateDetail", "https://www.dalnevio.com/inc/app/chinatours2017/page/details/?u=") + jsObject.getString("url"));
                    } else {
                        bundle.putString("list2", ToolsMethod.get(mActivity, "privateDetail", "https://www.dalnevio.com/inc/app/chinatours2017/page/details/?u=") + jsObject.getString("url"));
                    }
                    smallGroupPrivateDetail.setArguments(bundle);
                    ((MainUi) mActivity).addFragment(smallGroupPrivateDetail, "SmallGroupPrivateDetail");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ft.commit();

            }
        });
        return view;
    }


    @Override
    @SuppressLint("NewApi")
    protected void initData() {
        // Starts with the small-group tab selected, using the same styles the ll_samll click
        // applies.
        ll_samll.setBackgroundResource(R.drawable.small_press);
        ll_Large.setBackgroundResource(R.drawable.small_no);
        tv_samll.setTextColor(UiUtils.getColor(R.color.white));
        tv_Large.setTextColor(UiUtils.getColor(R.color.orange_text));
        iv_samll.setBackgroundResource(R.mipmap.icon_small_white);
        iv_Large.setBackgroundResource(R.mipmap.icon_large_orange);
        listViewSmall.setVisibility(View.VISIBLE);
        listViewlarge.setVisibility(View.GONE);

        // Expects a JSON array string under "content". A parse error is only logged.
        Bundle bundle = getArguments();
        try {
            jsArrayResult = new JSONArray(bundle.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, 12 results show "12 itineraries".
        tv_itineraries.setText(jsArrayResult.length() + " itineraries");
        // Adapters are attached only after jsArrayResult is set, because getCount reads its
        // length.
        initListView();
    }

    private void initListView() {

        // 大团
        myLargeAdapter = new MyLargeAdapter();
        listViewlarge.setAdapter(myLargeAdapter);
        // 小团
        mySmallAdapter = new MySmallAdapter();
        listViewSmall.setAdapter(mySmallAdapter);
    }


    /**
     * Keeps a row's subviews in the row's tag so recycled rows skip findViewById. Both adapters
     * use it, and each item layout must carry all five ids.
     */
    private static class ViewHolder {
        private TextView tv_name;
        private TextView tv_title, tv_intro;
        private ImageView iv_photo, iv_saving;
    }


    @Override
    public void onClick(View v) {
        // Every click begins and commits one transaction, even in the cases that only change
        // views.
        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        switch (v.getId()) {
            case R.id.tv_tailor_my_trip:
                TailorMyTrip tailorMyTrip1 = new TailorMyTrip();
                ((MainUi) mActivity).addFragment(tailorMyTrip1, "earlyBirdSavings");

                break;
            case R.id.iv_top:
                // Both lists are reset, the hidden one included, so switching tabs afterwards also
                // starts at the top.
                listViewSmall.smoothScrollToPosition(0);
                listViewlarge.smoothScrollToPosition(0);
                break;
            case R.id.iv_left:
                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.iv_back:
                ((MainUi) mActivity).fm.popBackStack();
                break;
            // On a tab switch, the chosen tab gets the pressed background with white text and
            // icon, the other gets the plain background with orange, and only the chosen tab's
            // list stays visible.
            case R.id.ll_samll:
                ll_samll.setBackgroundResource(R.drawable.small_press);
                ll_Large.setBackgroundResource(R.drawable.small_no);
                tv_samll.setTextColor(UiUtils.getColor(R.color.white));
                tv_Large.setTextColor(UiUtils.getColor(R.color.orange_text));
                iv_samll.setBackgroundResource(R.mipmap.icon_small_white);
                iv_Large.setBackgroundResource(R.mipmap.icon_large_orange);
                listViewSmall.setVisibility(View.VISIBLE);
                listViewlarge.setVisibility(View.GONE);
                break;
            case R.id.ll_Large:
                // Choosing large groups also stores "large" under the key "large" through
                // ToolsMethod.set. Picking the small tab leaves that value in place.
                ToolsMethod.set(mActivity, "large", "large");
                ll_samll.setBackgroundResource(R.drawable.small_no);
                ll_Large.setBackgroundResource(R.drawable.small_press);
                tv_samll.setTextColor(UiUtils.getColor(R.color.orange_text));
                tv_Large.setTextColor(UiUtils.getColor(R.color.white));
                iv_samll.setBackgroundResource(R.mipmap.icon_small_orange);
                iv_Large.setBackgroundResource(R.mipmap.icon_large_white);
                listViewSmall.setVisibility(View.GONE);
                listViewlarge.setVisibility(View.VISIBLE);
                break;
            // Each sort case turns its own icon orange and the other three gray, so exactly one
            // sort shows as active. iv_up and iv_down sort by "price", and iv_up_gray and
            // iv_down_gray sort by "days", either "asc" or "dsc".
            case R.id.iv_up:
                iv_up.setImageResource(R.mipmap.s_up_orange);
                iv_down.setImageResource(R.mipmap.s_down_gray);
                iv_up_gray.setImageResource(R.mipmap.s_up_gray);
                iv_down_gray.setImageResource(R.mipmap.s_down_gray);
                // The field is replaced with the sorted result. Both adapters read jsArrayResult
                // on every call, so notifying them is enough to redraw both lists in the new
                // order.
                jsArrayResult = ToolsMethod.SortJsonArrayBy(jsArrayResult, "price", "asc");
                mySmallAdapter.notifyDataSetChanged();
                myLargeAdapter.notifyDataSetChanged();

                break;
            case R.id.iv_down:
                iv_up.setImageResource(R.mipmap.s_up_gray);
                iv_down.setImageResource(R.mipmap.s_down_orange);
                iv_up_gray.setImageResource(R.mipmap.s_up_gray);
                iv_down_gray.setImageResource(R.mipmap.s_down_gray);
                jsArrayResult = ToolsMethod.SortJsonArrayBy(jsArrayResult, "price", "dsc");
                mySmallAdapter.notifyDataSetChanged();
                myLargeAdapter.notifyDataSetChanged();

                break;
            case R.id.iv_up_gray:
                iv_up.setImageResource(R.mipmap.s_up_gray);
                iv_down.setImageResource(R.mipmap.s_down_gray);
                iv_up_gray.setImageResource(R.mipmap.s_up_orange);
                iv_down_gray.setImageResource(R.mipmap.s_down_gray);
                jsArrayResult = ToolsMethod.SortJsonArrayBy(jsArrayResult, "days", "asc");
                mySmallAdapter.notifyDataSetChanged();
                myLargeAdapter.notifyDataSetChanged();
                break;
            case R.id.iv_down_gray:
                iv_up.setImageResource(R.mipmap.s_up_gray);
                iv_down.setImageResource(R.mipmap.s_down_gray);
                iv_up_gray.setImageResource(R.mipmap.s_up_gray);
                iv_down_gray.setImageResource(R.mipmap.s_down_orange);
                jsArrayResult = ToolsMethod.SortJsonArrayBy(jsArrayResult, "days", "dsc");
                mySmallAdapter.notifyDataSetChanged();
                myLargeAdapter.notifyDataSetChanged();
                break;
        }
        ft.commit();
    }

    /**
     * 大团
     */
    private class MyLargeAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Counts only result rows. The ListView adds the footer on top of this count.
            return jsArrayResult.length();
        }

        @Override
        public Object getItem(int i) {
            // Holds the JSONObject at i, or the Integer i itself when the lookup throws, so
            // callers can receive either type.
            Object jsonObject;

            try {
                jsonObject = jsArrayResult.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = i;
            }

            return jsonObject;
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids move with the rows when the array is
            // re-sorted.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            ViewHolder holder = null;
            // A new row is inflated only when the ListView has none to recycle. Otherwise the
            // cached holder comes back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_large_search_result);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
                holder.iv_saving = (ImageView) convertView.findViewById(R.id.iv_saving);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject jsonObject;
            try {
                // Reading "code", "title", "pic" or "intro" throws if that key is missing, and the
                // catch then leaves every view after it showing what the recycled row held before.
                jsonObject = jsArrayResult.getJSONObject(i);
                holder.tv_name.setText(jsonObject.getString("code"));
                holder.tv_title.setText(jsonObject.getString("title"));
                // The "pic" string is parsed as a URI and handed straight to the ImageView.
                holder.iv_photo.setImageURI(Uri.parse(jsonObject.getString("pic")));
                // An empty or missing "price" shows the intro alone, and a missing "isHot" hides the
                // badge, so a recycled row keeps nothing of the tour it showed before.
                if (!TextUtils.isEmpty(jsonObject.optString("price"))) {
                    // start skips the intro plus " from " (6 characters), so it lands on "$". For
                    // example, intro "Beijing" with price "999" gives "Beijing from $999": start
                    // is 13 and the end is 13 + 3 + 1 = 17, so "$999" is colored orange.
                    int start = (jsonObject.getString("intro")).length() + 6;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(jsonObject.getString("intro") + " from $" + jsonObject.getString("price"));
                    spanBuilder.setSpan(new ForegroundColorSpan(UiUtils.getColor(R.color.orange_text)), start, start + (jsonObject.getString("price")).length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.tv_intro.setText(spanBuilder);
                } else {
                    holder.tv_intro.setText(jsonObject.getString("intro"));
                }

                // Only isHot == 0 (or no isHot) hides the badge, and any other value shows it. It is
                // set both ways because rows are recycled.
                if (jsonObject.optInt("isHot") == 0) {
                    holder.iv_saving.setVisibility(View.GONE);
                } else {
                    holder.iv_saving.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }

    /**
     * 小团
     */
    private class MySmallAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return jsArrayResult.length();
        }

        @Override
        public Object getItem(int i) {

            Object jsonObject;
            try {
                jsonObject = jsArrayResult.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = i;
            }

            return jsonObject;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_small_search_result);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
                holder.iv_saving = (ImageView) convertView.findViewById(R.id.iv_saving);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject jsonObject;
            try {
                jsonObject = jsArrayResult.getJSONObject(i);
                holder.tv_name.setText(jsonObject.getString("code"));
                holder.tv_title.setText(jsonObject.getString("title"));
                // Same field and recycling rules as the large adapter.
                holder.iv_photo.setImageURI(Uri.parse(jsonObject.getString("pic")));
                if (!TextUtils.isEmpty(jsonObject.optString("price"))) {
                    // The small layout breaks the line before "from". Since "\nfrom " is also 6
                    // characters, start still lands on "$" and the span covers "$" plus the price.
                    int start = (jsonObject.getString("intro")).length() + 6;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(jsonObject.getString("intro") + "\nfrom $" + jsonObject.getString("price"));
                    spanBuilder.setSpan(new ForegroundColorSpan(UiUtils.getColor(R.color.orange_text)), start, start + (jsonObject.getString("price")).length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.tv_intro.setText(spanBuilder);
                } else {
                    holder.tv_intro.setText(jsonObject.getString("intro"));
                }

                // Badge rules match the large adapter: 0 or a missing "isHot" hides it, and any
                // other value shows it.
                if (jsonObject.optInt("isHot") == 0) {
                    holder.iv_saving.setVisibility(View.GONE);
                } else {
                    holder.iv_saving.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }


}
