/*
 * Shows a private-tour listing as two expandable lists, a small-group view and a large-group view,
 * built from the same JSON array, with two tab buttons that choose which list is visible. initView
 * wires up the views and scroll listeners; initData sets the small tab as the default, builds a
 * request URL from a stored JSON setting plus the fragment's "id" argument, and starts the
 * request. When the response parses, the array is kept in jsArrayResult and both adapters read
 * from it: each array element is a group header and its "items" array holds the group's children.
 * Tapping a child opens a ResultDetails fragment through the host MainUi activity. The other
 * buttons open search or tailor-trip screens, open the drawer, go back, or scroll to the top.
 * Every cast of mActivity to MainUi requires the host activity to be a MainUi, or a
 * ClassCastException is thrown.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateTours extends BaseFragment implements View.OnClickListener {

    private android.app.FragmentTransaction ft;
    private ImageView iv_top;
    private ImageView iv_samll;
    private TextView tv_samll;
    private TextView tv_Large;
    private LinearLayout ll_samll;
    private LinearLayout ll_Large;
    /**
     * Small-group list; it is the visible one by default and whenever the small tab is chosen.
     */
    private ExpandableListView el_small;
    private MySmallAdapter mySmallAdapter;
    private MylargeAdapter mylargeAdapter;
    /**
     * Loading indicator; only the two request callbacks hide it, so it stays as the layout set it
     * if no request is ever made.
     */
    private LinearLayout loading;
    private ImageView iv_Large;
    private TextView content;
    /**
     * Large-group list; hidden until the large tab is chosen.
     */
    private ExpandableListView el_large;
    private View footer_view, footer_large;
    /**
     * Stays true until the footers have been added to both lists, then false for the fragment's
     * lifetime.
     */
    private boolean lastPosition = true;
    private TextView tv_tailor_my_trip;
    private TextView tv_itineraries;
    /**
     * Parsed response, null until the first successful parse; the adapters are created only after
     * it is set, so their reads of it never see null.
     */
    private JSONArray jsArrayResult;

    /**
     * Last firstVisibleItem reported by each list's onScroll, kept because onScrollStateChanged
     * gets no position and needs it to decide on the top button.
     */
    private int copySmallFirstVisibleItem;
    private int copyLargeFirstVisibleItem;

    /**
     * Inflates the layout, finds the views and registers this fragment as click listener for the
     * buttons; no data is loaded here, and the footers are only inflated, not attached.
     */
    @Override
    protected View initView() {

        // Inflated with a null parent; BaseFragment receives the returned root.
        View view = View.inflate(mActivity, R.layout.private_tours, null);

        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        content = (TextView) view.findViewById(R.id.tv_title_content);

        tv_itineraries = (TextView) view.findViewById(R.id.tv_itineraries);
        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);

        ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);

        iv_top = (ImageView) view.findViewById(R.id.iv_top);
        iv_top.setOnClickListener(this);

        loading = (LinearLayout) view.findViewById(R.id.loading);

        ll_samll = (LinearLayout) view.findViewById(R.id.ll_samll);
        ll_samll.setOnClickListener(this);

        ll_Large = (LinearLayout) view.findViewById(R.id.ll_Large);
        ll_Large.setOnClickListener(this);

        tv_tailor_my_trip = (TextView) view.findViewById(R.id.tv_tailor_my_trip);
        tv_tailor_my_trip.setOnClickListener(this);


        tv_samll = (TextView) view.findViewById(R.id.tv_samll);
        iv_samll = (ImageView) view.findViewById(R.id.iv_samll);

        tv_Large = (TextView) view.findViewById(R.id.tv_Large);
        iv_Large = (ImageView) view.findViewById(R.id.iv_Large);

        el_small = (ExpandableListView) view.findViewById(R.id.el_china_small_group);
        // The top button, shared by both lists, is hidden while the user drags or flings and shown
        // again when scrolling stops past row 5. For example, a fling that ends with row 8 at the
        // top shows it, and one that ends at row 3 leaves it hidden.
        el_small.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState || SCROLL_STATE_FLING == scrollState) {
                    iv_top.setVisibility(View.GONE);
                } else {
                    // Strictly greater than 5, so at least six rows must have scrolled off before
                    // the button returns.
                    if (copySmallFirstVisibleItem > 5) {
                        iv_top.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saved for the idle check above; reaching row 0 hides the button at once, even
                // mid-scroll.
                copySmallFirstVisibleItem = firstVisibleItem;
                if (firstVisibleItem == 0) {
                    iv_top.setVisibility(View.GONE);
                }
            }
        });

        el_large = (ExpandableListView) view.findViewById(R.id.el_china_large_group);
        // Same rules as the small list, but with its own saved position, so each list decides the
        // button from its own scroll.
        el_large.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState || SCROLL_STATE_FLING == scrollState) {
                    iv_top.setVisibility(View.GONE);
                } else {
                    if (copyLargeFirstVisibleItem > 5) {
                        iv_top.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                copyLargeFirstVisibleItem = firstVisibleItem;
                if (firstVisibleItem == 0) {
                    iv_top.setVisibility(View.GONE);
                }
            }
        });

        // Inflated once here, one for each list, since a view has one parent. They are attached
        // later, the first time a last group is drawn.
        footer_view = View.inflate(mActivity, R.layout.footer_view, null);
        footer_large = View.inflate(mActivity, R.layout.footer_view, null);

        return view;

    }

    /**
     * Puts the screen in its small-tab state and, if a stored setting exists, starts loading the
     * tour data; the lists stay empty until the response arrives.
     */
    @Override
    @SuppressLint("NewApi")
    protected void initData() {

        // Same styling and visibility as the ll_samll case in onClick, so the screen opens on the
        // small tab.
        ll_samll.setBackgroundResource(R.drawable.small_press);
        ll_Large.setBackgroundResource(R.drawable.small_no);

        tv_samll.setTextColor(UiUtils.getColor(R.color.white));
        tv_Large.setTextColor(UiUtils.getColor(R.color.orange_text));

        iv_samll.setBackgroundResource(R.mipmap.icon_small_white);
        iv_Large.setBackgroundResource(R.mipmap.icon_large_orange);

        el_small.setVisibility(View.VISIBLE);
        el_large.setVisibility(View.GONE);

        // 设置 item 点击的监听器
        el_small.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Placeholder listener; initExpandableListViewSmall replaces it once the data has
            // loaded.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        // The default "" makes the empty check below skip the whole request when nothing is stored
        // under "tour_private".
        String privateTours = ToolsMethod.get(mActivity, "tour_private", "");

        try {
            if (!TextUtils.isEmpty(privateTours)) {
                JSONObject jsObject = new JSONObject(privateTours);
                // The "list" value is joined directly to the fragment's "id" argument with no
                // separator added, so the stored value must end where the id is meant to begin.
                String list = jsObject.getString("list");
                // The arguments must be present and carry "title" and "id"; the title goes to the
                // header before the request starts.
                Bundle bundle = getArguments();

                content.setText(bundle.getString("title"));
                getDataFromServer(list + bundle.getString("id"));
            }
        } catch (JSONException e) {
            // A malformed setting or a missing "list" key is only logged, and no request is made.
            e.printStackTrace();
        }

    }

    /**
     * Sends a GET request to the given full URL and, on success, hands the parsed array to the
     * list setup; on failure it only hides the loading view and shows a short toast.
     */
    private void getDataFromServer(String string) {

        OkHttpUtils.get().url(string).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                loading.setVisibility(View.GONE);
                // The lists and the itinerary count stay empty after a failed request; nothing
                // retries.
                ToolsMethod.showShort(mActivity, "Network requests failed.");
            }

            @Override
            public void onResponse(String result, int id) {
                // The loading view is hidden on any response, even one that then fails to parse.
                loading.setVisibility(View.GONE);
                // A null body is ignored beyond hiding the loading view.
                if (result != null) {
                    try {
                        // The body must be a top-level JSON array; an object or other text throws
                        // and lands in the catch below.
                        jsArrayResult = new JSONArray(result);
                        int length = jsArrayResult.length();

                        // The count is the number of groups, not of children: an array of three
                        // elements gives "3 itineraries".
                        tv_itineraries.setText(jsArrayResult.length() + " itineraries");
                        // Sets up both lists, the large one as well, now that jsArrayResult is
                        // filled.
                        initExpandableListViewSmall();
                    } catch (Exception e) {
                        // On a parse failure no adapter is set, so both lists stay empty.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Gives each list its adapter, expands every group, stops groups from collapsing and installs
     * the child click handler that opens the details screen. It must run only after jsArrayResult
     * is set, since the adapters read it on every call.
     */
    private void initExpandableListViewSmall() {

        //初始化sm_small的ExpandableListView
        mySmallAdapter = new MySmallAdapter();
        el_small.setAdapter(mySmallAdapter);
        // 展开所有分组
        int groupCount = el_small.getCount();
        for (int i = 0; i < groupCount; i++) {
            el_small.expandGroup(i);
        }
        //ListView父条目的监听
        el_small.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the tap, so a group header can never collapse and all
                // groups stay expanded.
                return true;
            }
        });

        // Replaces the placeholder from initData; the click maps to
        // jsArrayResult[groupPosition].items[childPosition].
        el_small.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    //开启事务
                    ft = ((MainUi) mActivity).fm.beginTransaction();
                    //添加转场动画
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ResultDetails fragment = new ResultDetails();
                    //传递参数
                    Bundle bundle = new Bundle();
                    JSONArray jsonArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                    JSONObject jsObject = jsonArray.getJSONObject(childPosition);
                    String title = jsObject.getString("title");
                    // For an item with code "CT01" and intro "Beijing", the content becomes "CT01:
                    // Beijing".
                    bundle.putString("content", jsObject.getString("code") + ": " + jsObject.getString("intro"));
                    // isSG must be numeric; getInt throws otherwise, and the catch skips the
                    // navigation for that tap.
                    bundle.putString("sg", jsObject.getInt("isSG") + "");
                    bundle.putString("title", title);
                    bundle.putString("code", jsObject.getString("code"));
                    // Any missing key among title, code, intro, isSG, url or tp throws before
                    // addFragment, so no details screen opens.
                    bundle.putString("url", jsObject.getString("url"));
                    bundle.putString("tp", jsObject.getString("tp"));
                    fragment.setArguments(bundle);
                    //替换帧布局
                    ((MainUi) mActivity).addFragment(fragment, "resultDetails");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning false leaves the click unconsumed after the fragment has been added.
                return false;
            }
        });

        mylargeAdapter = new MylargeAdapter();
        // The large list gets its own adapter over the same array, so both tabs always show the
        // same groups.
        el_large.setAdapter(mylargeAdapter);
        // 展开所有分组
        int groupCount2 = el_large.getCount();
        for (int i = 0; i < groupCount2; i++) {
            el_large.expandGroup(i);
        }
        //ListView父条目的监听
        el_large.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        el_large.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Same item lookup and Bundle as the small list's handler, so a tap opens the same
                // details screen from either tab.
                try {
                    //开启事务
                    ft = ((MainUi) mActivity).fm.beginTransaction();
                    //添加转场动画
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ResultDetails fragment = new ResultDetails();
                    //传递参数
                    Bundle bundle = new Bundle();
                    JSONArray jsonArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                    JSONObject jsObject = jsonArray.getJSONObject(childPosition);
                    String title = jsObject.getString("title");
                    bundle.putString("content", jsObject.getString("code") + ": " + jsObject.getString("intro"));
                    bundle.putString("sg", jsObject.getInt("isSG") + "");
                    bundle.putString("title", title);
                    bundle.putString("code", jsObject.getString("code"));
                    bundle.putString("url", jsObject.getString("url"));
                    bundle.putString("tp", jsObject.getString("tp"));
                    fragment.setArguments(bundle);
                    //替换帧布局
                    ((MainUi) mActivity).addFragment(fragment, "resultDetails");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also returns false after adding the fragment, like the small list's handler.
                return false;
            }
        });
    }

    //大团 listView 的适配器
    class MylargeAdapter extends BaseExpandableListAdapter {

        /**
         * One group per array element; the large and small adapters share this count.
         */
        @Override
        public int getGroupCount() {
            return jsArrayResult.length();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // If the element or its "items" array is missing, the JSONException is logged and the
            // group position itself is returned as the count.
            int length = groupPosition;
            try {
                JSONArray jsonArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                length = jsonArray.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so the list does not rely on them
            // across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // On failure the boxed group position is returned instead of a JSONObject, so callers
            // cannot assume the type.
            Object jsonObject = groupPosition;
            try {
                jsonObject = jsArrayResult.getJSONObject(groupPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // On failure the result is the boxed Integer 0 rather than a JSONObject.
            Object jsonObject = 0;
            try {
                JSONArray jsonArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                jsonObject = jsonArray.getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Each list has its own footer view. The lastPosition flag makes this run at most once
            // across both adapters. Whichever adapter first draws its last group sets the padding
            // (16dp bottom here, 66dp in the small adapter) and adds the footers to both lists.
            if (groupPosition == (jsArrayResult.length() - 1) && lastPosition) {
                footer_view.setPadding(UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_8dp), UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_16dp));
                footer_large.setPadding(UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_8dp), UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_16dp));
                el_small.addFooterView(footer_view);
                el_large.addFooterView(footer_large);
                lastPosition = false;
            }

            // Row views are inflated once and their children cached in the tag; recycled rows skip
            // the lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_f_private_large_expandable_listview);

                viewHolder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
                viewHolder.tv_group_name = (TextView) convertView.findViewById(R.id.tv_group_name);
                viewHolder.iv_pic = (SimpleDraweeView) convertView.findViewById(R.id.iv_pic);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                // Fields are set in order pic, code, groupName, title; a missing key stops the
                // rest, which keep whatever a recycled row last showed.
                JSONObject js = jsArrayResult.getJSONObject(groupPosition);
                viewHolder.iv_pic.setImageURI(Uri.parse(js.getString("pic")));
                viewHolder.tv_code.setText(js.getString("code"));
                viewHolder.tv_group_name.setText(js.getString("groupName"));
                viewHolder.tv_title.setText(js.getString("title"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        @SuppressLint("NewApi")
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolderInner viewHolderInner;
            // Child rows use the large child layout and the same holder type as the small adapter,
            // so both share the binding rules below.
            if (convertView == null) {
                viewHolderInner = new ViewHolderInner();
                convertView = UiUtils.inflateView(R.layout.item_c_private_large_expandable_listview);
                viewHolderInner.rl_small_group = (RelativeLayout) convertView.findViewById(R.id.rl_small_group);
                viewHolderInner.tv_line = (TextView) convertView.findViewById(R.id.tv_line);
                viewHolderInner.iv_photo_small_group = (ImageView) convertView.findViewById(R.id.iv_photo_small_group);
                viewHolderInner.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolderInner.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolderInner.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
                convertView.setTag(viewHolderInner);
            } else {
                viewHolderInner = (ViewHolderInner) convertView.getTag();
            }
            JSONObject jsonObject = null;
            try {
                JSONArray jsArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                jsonObject = jsArray.getJSONObject(childPosition);

                // Only the first two rows of a group carry an icon and an unindented divider;
                // every later row is indented and blank.
                if (childPosition == 0 || childPosition == 1) {
                    // A recycled row may carry the indent of a later row.
                    RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) viewHolderInner.tv_line.getLayoutParams();
                    lineParams.leftMargin = 0;
                    viewHolderInner.tv_line.setLayoutParams(lineParams);
                    // The icon choice reads isSG from the group's first item, not the current one.
                    // If it is 1, row 0 shows the sg icon and row 1 the private icon; otherwise
                    // row 0 shows the private icon and row 1 is blank.
                    if (jsArray.getJSONObject(0).getInt("isSG") == 1) {
                        if (childPosition == 0) {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.mipmap.icon_sg);
                        } else if (childPosition == 1) {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.mipmap.icon_private);
                        }
                    } else {
                        if (childPosition == 0) {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.mipmap.icon_private);
                        } else {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.drawable.white);
                        }
                    }

                } else {
                    // Rows from index 2 on get a 60dp left margin on the divider and a white icon
                    // background, which also clears any icon left by recycling.
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) viewHolderInner.tv_line.getLayoutParams();
                    linearParams.leftMargin = UiUtils.getDimen(R.dimen.dimens_60dp);
                    viewHolderInner.tv_line.setLayoutParams(linearParams);
                    viewHolderInner.iv_photo_small_group.setBackgroundResource(R.drawable.white);
                }

                // The group's last child gets the rounded-bottom background so the group closes
                // visually; every other row is reset to plain white, since recycled rows may carry
                // the rounded one.
                if (isLastChild) {
                    viewHolderInner.rl_small_group.setBackgroundResource(R.drawable.roundness_below_5);
                } else {
                    viewHolderInner.rl_small_group.setBackgroundColor(UiUtils.getColor(R.color.white));
                }

                // Measured before the price check because only the priced branch uses it for span
                // offsets.
                int titleLength = jsonObject.getString("title").length();
                // An empty price takes this branch, so the span code below never sees priceLength
                // of 0.
                if (TextUtils.isEmpty(jsonObject.getString("price"))) {
                    // With no price the title and intro are joined by one space with no coloring;
                    // "desp" is not shown in this case.
                    viewHolderInner.tv_title.setText(jsonObject.getString("title") + " " + jsonObject.getString("intro"));
                } else {
                    int priceLength = jsonObject.getString("price").length();
                    // The text is the title, " from ", the price, a line break, then "desp"; a
                    // missing "desp" throws and leaves the row's previous text.
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(jsonObject.getString("title") + " from " + jsonObject.getString("price") + "\n" + jsonObject.getString("desp"));

                    // 价格着色，6 为 " from " 的长度
                    ForegroundColorSpan priceColor = new ForegroundColorSpan(UiUtils.getColor(R.color.price));
                    // The price span starts just past the title and " from ". For title "Tour" (4
                    // chars) and price "$120" (4 chars), priceLength is 4, so the span runs from
                    // 10 to 14 (exclusive) in "Tour from $120\n…". Changing the " from " literal
                    // means changing the 6 as well.
                    spanBuilder.setSpan(priceColor, titleLength + 6, priceLength + titleLength + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    viewHolderInner.tv_title.setText(spanBuilder);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, which lets the child click handler fire.
            return true;
        }
    }

    //小团 listView 的适配器
    class MySmallAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // Same count as the large adapter: one group per array element.
            return jsArrayResult.length();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // On a missing element or "items" array the group position is returned as the count,
            // exactly as in the large adapter.
            int length = groupPosition;
            try {
                JSONArray jsonArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                length = jsonArray.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids here too, with hasStableIds false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Falls back to the boxed group position when the element cannot be read.
            Object jsonObject = groupPosition;
            try {
                jsonObject = jsArrayResult.getJSONObject(groupPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Falls back to the boxed Integer 0 when the child cannot be read.
            Object jsonObject = 0;
            try {
                JSONArray jsonArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                jsonObject = jsonArray.getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Same once-only footer setup as the large adapter, but with a 66dp bottom padding;
            // which padding is used depends on which adapter draws its last group first.
            if (groupPosition == (jsArrayResult.length() - 1) && lastPosition) {
                footer_view.setPadding(UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_8dp), UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_66dp));
                footer_large.setPadding(UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_8dp), UiUtils.getDimen(R.dimen.dimens_16dp), UiUtils.getDimen(R.dimen.dimens_66dp));
                el_small.addFooterView(footer_view);
                el_large.addFooterView(footer_large);
                lastPosition = false;
            }

            // Inflates the small header layout once per recycled row and caches its views in the
            // tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = UiUtils.inflateView(R.layout.item_f_private_small_expandable_listview);

                viewHolder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
                viewHolder.tv_group_name = (TextView) convertView.findViewById(R.id.tv_group_name);
                viewHolder.iv_pic = (SimpleDraweeView) convertView.findViewById(R.id.iv_pic);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = jsArrayResult.getJSONObject(groupPosition);
                // The picture is set first, so it shows even when a later key is missing.
                viewHolder.iv_pic.setImageURI(Uri.parse(jsonObject.getString("pic")));
                // A header with an empty title shows the code and group name in the title view,
                // with the code colored. For code "A1" and group name "Beijing" the text is "A1
                // Beijing" and the color covers indices 0 to 1.
                if (TextUtils.isEmpty(jsonObject.getString("title"))) {
                    int codeLength = jsonObject.getString("code").length();
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(jsonObject.getString("code") + " " + jsonObject.getString("groupName"));
                    ForegroundColorSpan codeColor = new ForegroundColorSpan(UiUtils.getColor(R.color.orange_text));
                    spanBuilder.setSpan(codeColor, 0, codeLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    viewHolder.tv_title.setText(spanBuilder);
                    // A recycled header may still show another group's code and name.
                    viewHolder.tv_code.setText("");
                    viewHolder.tv_group_name.setText("");
                } else {
                    // With a title present, code, group name and title each go to their own view.
                    viewHolder.tv_code.setText(jsonObject.getString("code"));
                    viewHolder.tv_group_name.setText(jsonObject.getString("groupName"));
                    viewHolder.tv_title.setText(jsonObject.getString("title"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @SuppressLint("NewApi")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolderInner viewHolderInner;
            if (convertView == null) {
                viewHolderInner = new ViewHolderInner();
                // Same binding as the large adapter's child rows, but with the small child layout.
                convertView = UiUtils.inflateView(R.layout.item_c_private_small_expandable_listview);
                viewHolderInner.rl_small_group = (RelativeLayout) convertView.findViewById(R.id.rl_small_group);
                viewHolderInner.tv_line = (TextView) convertView.findViewById(R.id.tv_line);
                viewHolderInner.iv_photo_small_group = (ImageView) convertView.findViewById(R.id.iv_photo_small_group);
                viewHolderInner.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolderInner.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolderInner.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
                convertView.setTag(viewHolderInner);
            } else {
                viewHolderInner = (ViewHolderInner) convertView.getTag();
            }
            JSONObject jsonObject = null;
            try {
                JSONArray jsArray = jsArrayResult.getJSONObject(groupPosition).getJSONArray("items");
                jsonObject = jsArray.getJSONObject(childPosition);

                if (childPosition == 0 || childPosition == 1) {
                    // A recycled row may carry the indent of a later row.
                    RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) viewHolderInner.tv_line.getLayoutParams();
                    lineParams.leftMargin = 0;
                    viewHolderInner.tv_line.setLayoutParams(lineParams);
                    // As in the large adapter, the group's first item decides the icons of rows 0
                    // and 1.
                    if (jsArray.getJSONObject(0).getInt("isSG") == 1) {
                        if (childPosition == 0) {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.mipmap.icon_sg);
                        } else if (childPosition == 1) {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.mipmap.icon_private);
                        }
                    } else {
                        if (childPosition == 0) {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.mipmap.icon_private);
                        } else {
                            viewHolderInner.iv_photo_small_group.setBackgroundResource(R.drawable.white);
                        }
                    }

                } else {
                    // Rows from index 2 on are indented 60dp and have their icon cleared.
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) viewHolderInner.tv_line.getLayoutParams();
                    linearParams.leftMargin = UiUtils.getDimen(R.dimen.dimens_60dp);
                    viewHolderInner.tv_line.setLayoutParams(linearParams);
                    viewHolderInner.iv_photo_small_group.setBackgroundResource(R.drawable.white);
                }

                // Rounded bottom only on the last child; other rows are reset to white.
                if (isLastChild) {
                    viewHolderInner.rl_small_group.setBackgroundResource(R.drawable.roundness_below_5);
                } else {
                    viewHolderInner.rl_small_group.setBackgroundColor(UiUtils.getColor(R.color.white));
                }

                int titleLength = jsonObject.getString("title").length();
                // No price: plain "title intro" text, like the large adapter.
                if (TextUtils.isEmpty(jsonObject.getString("price"))) {
                    viewHolderInner.tv_title.setText(jsonObject.getString("title") + " " + jsonObject.getString("intro"));
                } else {
                    int priceLength = jsonObject.getString("price").length();
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(jsonObject.getString("title") + " from " + jsonObject.getString("price") + "\n" + jsonObject.getString("desp"));

                    // 价格着色，6 为 " from " 的长度
                    ForegroundColorSpan priceColor = new ForegroundColorSpan(UiUtils.getColor(R.color.price));
                    // The offsets match the large adapter. For title "Tour" and price "$120",
                    // priceLength is 4 and the span covers indices 10 to 13. Keep the 6 in step
                    // with the " from " literal on the line above.
                    spanBuilder.setSpan(priceColor, titleLength + 6, priceLength + titleLength + 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    viewHolderInner.tv_title.setText(spanBuilder);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable so taps reach the child click handler.
            return true;
        }
    }

    /**
     * Caches a group header's views in the row tag; both adapters use it.
     */
    public class ViewHolder {
        public TextView tv_code;
        public TextView tv_group_name;
        public SimpleDraweeView iv_pic;
        public TextView tv_title;
    }

    /**
     * Caches a child row's views in the row tag; both adapters fill it with the same ids.
     */
    public class ViewHolderInner {
        public RelativeLayout rl_small_group;
        public TextView tv_line;
        public ImageView iv_photo_small_group;
        public TextView tv_title;
        public TextView tv_price;
        public TextView tv_intro;
    }

    /**
     * Handles every button on the screen. A transaction with a fade transition is begun for each
     * click, including the ones that do not navigate, and the new screens are added through the
     * host's addFragment.
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        //开启事务
        ft = ((MainUi) mActivity).fm.beginTransaction();
        //添加转场动画
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        switch (v.getId()) {
            // Opens the tailor-trip screen; it is added under the tag "earlyBirdSavings".
            case R.id.tv_tailor_my_trip:
                //跳转到定制行程界面
                TailorMyTrip tailorMyTrip = new TailorMyTrip();
                //替换帧布局
                ((MainUi) mActivity).addFragment(tailorMyTrip, "earlyBirdSavings");
                break;
            // Scrolls both lists to the top, the hidden one too, so switching tabs afterwards also
            // starts at the top.
            case R.id.iv_top:
                el_small.smoothScrollToPosition(0);
                el_large.smoothScrollToPosition(0);
                break;

            case R.id.iv_left:
                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
                break;

            case R.id.iv_back:
                ((MainUi) mActivity).fm.popBackStack();
                break;

            case R.id.iv_search:
                //跳转到搜索界面
                Search search = new Search();
                //替换帧布局
                ((MainUi) mActivity).addFragment(search, "search");
                break;

            // Small tab: highlighted styles go to the small button, plain styles to the large one,
            // and only the small list is shown. This mirrors the large case with the roles
            // swapped.
            case R.id.ll_samll:
                ll_samll.setBackgroundResource(R.drawable.small_press);
                ll_Large.setBackgroundResource(R.drawable.small_no);

                tv_samll.setTextColor(UiUtils.getColor(R.color.white));
                tv_Large.setTextColor(UiUtils.getColor(R.color.orange_text));

                iv_samll.setBackgroundResource(R.mipmap.icon_small_white);
                iv_Large.setBackgroundResource(R.mipmap.icon_large_orange);

                el_small.setVisibility(View.VISIBLE);
                el_large.setVisibility(View.GONE);
                break;

            // Large tab: the reverse of the small case; the data, scroll positions and footers of
            // both lists are left as they are.
            case R.id.ll_Large:
                ll_samll.setBackgroundResource(R.drawable.small_no);
                ll_Large.setBackgroundResource(R.drawable.small_press);

                tv_samll.setTextColor(UiUtils.getColor(R.color.orange_text));
                tv_Large.setTextColor(UiUtils.getColor(R.color.white));

                iv_samll.setBackgroundResource(R.mipmap.icon_small_orange);
                iv_Large.setBackgroundResource(R.mipmap.icon_large_white);

                el_small.setVisibility(View.GONE);
                el_large.setVisibility(View.VISIBLE);
                break;
        }
    }

}
