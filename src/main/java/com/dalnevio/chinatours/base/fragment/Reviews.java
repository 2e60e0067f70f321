/*
 * Shows a paged list of customer reviews and opens a details page for the one tapped. initData
 * reads a stored JSON object holding two URL prefixes, "list" and "detail", and requests the first
 * page by appending the page number to "list". The first response fills jsArrayResult and only
 * then creates the adapter. Load-more callbacks from the list view append later pages to that same
 * array, so they depend on the first page having arrived. Each row's detail view carries the
 * review id and photo in its tag, which MyOnClickListener passes to ReviewsDetails with the
 * "detail" prefix.
 */
package com.dalnevio.chinatours.base.fragment;

import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.dalnevio.chinatours.view.MyRefreshListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer Reviews page
 */
public class Reviews extends BaseFragment implements View.OnClickListener {

    /**
     * Loading indicator shown from initView until the first page request succeeds or fails;
     * load-more requests never change it.
     */
    private LinearLayout loading;
    private MyAdapter myAdapter;
    /**
     * URL prefix read in initData and handed to the details page, which appends the review id to
     * it.
     */
    private String detail;
    private FragmentTransaction ft;
    public ImageView iv_top;
    /**
     * Page number appended to the list URL. The first request sends 1, and each load-more callback
     * raises it by one before requesting; a failed request lowers it again.
     */
    private int i = 1;
    /**
     * URL prefix for the pages; the page number is appended as text, so a prefix P with i = 3
     * requests P followed by 3.
     */
    private String list;
    private MyRefreshListView lv_customer_reviews;
    /**
     * True while a load-more request is waiting for a response. No second request is sent until a
     * response or a failure clears it.
     */
    private boolean isLoadMore = false;
    /**
     * Every review loaded so far. The first page response replaces it, each load-more page is
     * appended to it, and the adapter reads rows from it by position.
     */
    private JSONArray jsArrayResult;

    @Override
    protected View initView() {
        View view = View.inflate(mActivity, R.layout.reviews, null);
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        TextView tv_title_content = (TextView) view
                .findViewById(R.id.tv_title_content);
        tv_title_content.setVisibility(View.VISIBLE);
        tv_title_content.setText("Customer Reviews");

        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);

        ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);

        loading = (LinearLayout) view.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        iv_top = (ImageView) view.findViewById(R.id.iv_round);
        iv_top.setVisibility(View.GONE);
        iv_top.setOnClickListener(this);

        lv_customer_reviews = (MyRefreshListView) view
                .findViewById(R.id.lv_customer_reviews);
        // Load-more events from the list view go to MyOnrefreshListener, which guards against
        // overlapping requests.
        lv_customer_reviews.setOnrefreshListener(new MyOnrefreshListener());

        return view;
    }

    @Override
    protected void initData() {
        // Read the stored review URLs, then load the first page
        String listUrl = "reviews";
        // A stored value that is not a JSON object with both "detail" and "list" keys throws
        // JSONException below, which is caught, so no request is sent and the loading view stays
        // shown.
        String reviews = ToolsMethod.get(getActivity(), listUrl, "");
        if (reviews != null) {
            try {
                JSONObject jsReviews = new JSONObject(reviews);
                detail = jsReviews.getString("detail");
                list = jsReviews.getString("list");
                // Sends page 1, since i still holds its initial value here.
                getDataFromServer(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /*
     * Getting data from server
     */
    private void getDataFromServer(String url) {
        StringCallback stringCallback = new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure the list is left without an adapter, so nothing is shown besides the
                // toast.
                loading.setVisibility(View.GONE);
                ToolsMethod.showShort(mActivity, "Network requests failed.");
            }

            @Override
            public void onResponse(String response, int id) {

                loading.setVisibility(View.GONE);

                String result = new String(response);
                if (result != null) {
                    try {

                        // A body that is not a JSON array throws, is caught below, and the adapter
                        // is never created.
                        jsArrayResult = new JSONArray(result);

                        // The adapter is created only after jsArrayResult exists, because getCount
                        // reads its length.
                        initListview();

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }

            }

        };

        OkHttpUtils.get().url(url + i).build().execute(stringCallback);

    }

    /*
     * Getting more data from server
     */
    private void getMoreDataFromServer(String url) {
        StringCallback stringCallback2 = new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // The page was not loaded, so the next load-more asks for it again.
                i -= 1;
                isLoadMore = false;
                lv_customer_reviews.loadMoreFinished();
            }

            @Override
            public void onResponse(String response, int id) {

                try {

                    String result = new String(response);

                    // Only the exact body "[]" counts as the end of the data. The page number is
                    // not lowered here, so after i was raised to 2 and "[]" came back, the next
                    // load-more asks for page 3.
                    if (result.equals("[]")) {

                        lv_customer_reviews.loadMoreFinished();
                        isLoadMore = false;

                        // The duration 0 is the value of Toast.LENGTH_SHORT.
                        Toast.makeText(mActivity, "No more data!", 0).show();

                    } else {

                        JSONArray jsArrays = new JSONArray(result);

                        // This loop index is local and leaves the page number field untouched.
                        for (int i = 0; i < jsArrays.length(); i++) {

                            jsArrayResult.put(jsArrays.getJSONObject(i));

                        }

                        // Tells the list the array grew so it re-reads getCount and shows the new
                        // rows.
                        myAdapter.notifyDataSetChanged();
                        isLoadMore = false;
                        lv_customer_reviews.loadMoreFinished();

                    }

                } catch (Exception e) {

                    // A body that does not parse still releases the load-more guard, but unlike
                    // onError it keeps the raised page number.
                    e.printStackTrace();
                    isLoadMore = false;
                    lv_customer_reviews.loadMoreFinished();

                }

            }

        };

        OkHttpUtils.get().url(url + i).build().execute(stringCallback2);

    }

    /**
     * Listview settings
     */
    private void initListview() {
        // Called only from the first page response; later pages reuse this adapter.
        myAdapter = new MyAdapter();
        lv_customer_reviews.setAdapter(myAdapter);
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the shared array each time, so appended pages show up once
            // notifyDataSetChanged runs.
            return jsArrayResult.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject;

            try {

                jsonObject = jsArrayResult.getJSONObject(position);

            } catch (JSONException e) {

                e.printStackTrace();
                // When the entry is not a JSON object, the position itself, boxed as an Integer,
                // is returned instead.
                return position;

            }

            return jsonObject;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row view stores its child views in a ViewHolder tag; a recycled row reuses
            // them without new lookups.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = UiUtils.inflateView(R.layout.item_reviews);

                holder.date = (TextView) convertView
                        .findViewById(R.id.tv_item_date);
                holder.photo = (SimpleDraweeView) convertView
                        .findViewById(R.id.iv_item_photo);
                holder.content = (TextView) convertView
                        .findViewById(R.id.tv_item_content);
                holder.deatail = (TextView) convertView
                        .findViewById(R.id.tv_item_detail);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }
            // A new listener is attached on every bind, but all of them act the same because the
            // row data travels in the view tag.
            MyOnClickListener myOnClickListener = new MyOnClickListener();

            holder.deatail.setOnClickListener(myOnClickListener);

            try {

                JSONObject js = jsArrayResult.getJSONObject(position);
                holder.content.setText(js.getString("content"));
                holder.date.setText(js.getString("date"));

                // Tag holds "id|photo" for the details page
                holder.deatail.setTag(js.getString("id") + "|"
                        + js.getString("photo"));

                // A review with an empty photo shows the bundled icon instead of loading an image.
                if (TextUtils.isEmpty(js.getString("photo"))) {

                    holder.photo.setImageDrawable(UiUtils
                            .getDrawable(R.mipmap.icon_good));

                } else {

                    Uri uri = Uri.parse(js.getString("photo"));
                    holder.photo.setImageURI(uri);

                }

            } catch (Exception e) {
                // A missing key stops binding at that point, and views not yet set keep whatever
                // they showed before.
                e.printStackTrace();

            }

            return convertView;
        }
    }

    static class ViewHolder {
        private TextView date;
        private SimpleDraweeView photo;
        private TextView content;
        private TextView deatail;
    }

    class MyOnrefreshListener implements MyRefreshListView.OnrefreshListener {

        /**
         * Pull-to-refresh does nothing here.
         */
        @Override
        public void onRefreshing() {

        }

        @Override
        public void onLoadingMore() {

            // Only one load-more request runs at a time. Callbacks arriving while it is pending
            // send nothing and leave the page number as it is.
            if (!isLoadMore) {

                // The page number is raised before the request; onError lowers it again so the
                // same page is retried.
                i += 1;
                getMoreDataFromServer(list);
                isLoadMore = true;

            }

        }

    }

    /**
     * Click Events
     */
    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Only the transition is set on this transaction; the details page is added through
            // addFragment.
            ft = ((MainUi) mActivity).fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            ReviewsDetails sgDetails = new ReviewsDetails();
            Bundle bundle = new Bundle();

            // The regex "[|]" splits on a literal bar. A tag "42|" from an empty photo splits into
            // just ["42"], because trailing empty strings are dropped, so no "url" is put and the
            // details page hides its picture.
            String[] s = ((String) v.getTag()).split("[|]");
            if (s.length == 2) {

                bundle.putString("url", s[1]);

            }

            bundle.putString("id", s[0]);
            bundle.putString("detail", detail);

            sgDetails.setArguments(bundle);

            ((MainUi) mActivity).addFragment(sgDetails, "sgDetails");

        }

    }

    @Override
    public void onClick(View v) {

        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        switch (v.getId()) {

            case R.id.iv_left:

                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);

                break;
            case R.id.iv_back:

                ((MainUi) mActivity).fm.popBackStack();
                break;
            case R.id.iv_search:

                Search search = new Search();

                ((MainUi) mActivity).addFragment(search, "search");

                break;
            case R.id.iv_round:

                // Scrolls the list smoothly back to its first row.
                lv_customer_reviews.smoothScrollToPositionFromTop(0, 0);

                break;
            default:
                break;

        }

    }

}
