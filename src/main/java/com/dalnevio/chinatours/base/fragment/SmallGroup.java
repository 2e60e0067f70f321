/*
 * Lists small-group tours fetched over HTTP and lets the user switch between two list styles of
 * the same data. initData reads a stored JSON string under "tour_sg" and uses its "list" field as
 * the request URL for getDataFromServer. The response array is kept in jsArrayResult, its length
 * is shown, and initListview then attaches one adapter to each list. Both adapters read that one
 * array by position, and the two tab layouts choose which list is visible. Scroll listeners drive
 * a shared back-to-top button, and a row tap opens ResultDetails with that tour's fields.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

/**
 * 中国小团
 */
public class SmallGroup extends BaseFragment implements View.OnClickListener {


	private FragmentTransaction ft;
	private TextView tv_itineraries;
    private ImageView iv_top;
	private ImageView iv_samll;
	private LinearLayout ll_samll;
	private TextView tv_samll;
	private ImageView iv_Large;
	private LinearLayout ll_Large;
	private TextView tv_Large;
	private String listTour;
	/**
	 * Parsed tour array from the server; it stays null until onResponse, so the adapters that read
	 * it are created only after it is set.
	 */
	private JSONArray jsArrayResult;
	private ListView listViewSmall;
	private ListView listViewlarge;
	/**
	 * Holds the adapter of the large-group list.
	 */
	private MyLargeAdapter myGridViewAdapter;
	private MyListviewAdapter myListviewAdapter;
    private View footer_view;
	/**
	 * Last first-visible position reported by each list, read when scrolling stops to decide
	 * whether the back-to-top button appears.
	 */
	private int copySmallFirstVisibleItem;
	private int copyLargeFirstVisibleItem;
	/**
	 * Progress view shown from initView until the request fails or returns.
	 */
	private LinearLayout loading;

	@Override
	protected View initView() {

		View view = View.inflate(mActivity, R.layout.small_group, null);

		ImageView back = ((ImageView) view.findViewById(R.id.iv_back));
		back.setOnClickListener(this);
		TextView tv_title_content = (TextView) view.findViewById(R.id.tv_title_content);
		tv_title_content.setText("China Small Group Tours");

		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		search.setOnClickListener(this);

		ImageView left = (ImageView) view.findViewById(R.id.iv_left);
		left.setOnClickListener(this);

		tv_itineraries = (TextView) view.findViewById(R.id.tv_itineraries);

        iv_top = (ImageView)view.findViewById(R.id.iv_top);
        iv_top.setOnClickListener(this);

		loading = (LinearLayout)view.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);

		ll_samll = (LinearLayout) view.findViewById(R.id.ll_samll);
		ll_samll.setOnClickListener(this);

		ll_Large = (LinearLayout) view.findViewById(R.id.ll_Large);
		ll_Large.setOnClickListener(this);

		tv_samll = (TextView) view.findViewById(R.id.tv_samll);
		iv_samll = (ImageView) view.findViewById(R.id.iv_samll);

		tv_Large = (TextView) view.findViewById(R.id.tv_Large);
		iv_Large = (ImageView) view.findViewById(R.id.iv_Large);

		footer_view = View.inflate(mActivity, R.layout.footer_view, null);

		listViewSmall = (ListView) view.findViewById(R.id.lv_china_small_group);
		// The footer becomes the last row, at position jsArrayResult.length().
		listViewSmall.addFooterView(footer_view);
        //滚动监听
        listViewSmall.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //滚动中隐藏回到顶部按钮
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState ||AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState){
                    iv_top.setVisibility(View.GONE);
                }else {//停止滚动
                    if (copySmallFirstVisibleItem > 5){
                    iv_top.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Saved for onScrollStateChanged, which does not receive a position itself.
                copySmallFirstVisibleItem = firstVisibleItem;
                // Reaching the top hides the button even without a change of scroll state.
                if (firstVisibleItem == 0 ){
                    iv_top.setVisibility(View.GONE);
                }
            }
        });
		listViewSmall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ft = ((MainUi) mActivity).fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

					ResultDetails resultDetails = new ResultDetails();
					Bundle bundle = new Bundle();
					bundle.putString("sg", "1");
					// position indexes jsArrayResult directly. Tapping the footer gives a position
					// equal to the array length, so getJSONObject throws JSONException, which is
					// caught below and nothing opens. "content" joins name and intro as "name:
					// intro", and "code" carries the name again.
					bundle.putString("content", jsArrayResult.getJSONObject(position).getString("name")+": "+jsArrayResult.getJSONObject(position).getString("intro"));
					bundle.putString("url", jsArrayResult.getJSONObject(position).getString("url"));
					bundle.putString("title", jsArrayResult.getJSONObject(position).getString("title"));
					bundle.putString("code", jsArrayResult.getJSONObject(position).getString("name"));
					resultDetails.setArguments(bundle);
					((MainUi) mActivity).addFragment(resultDetails,"sgDetails");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		listViewlarge = (ListView) view.findViewById(R.id.lv_china_large_group);
		// A view has one parent, so this list gets its own footer row.
		listViewlarge.addFooterView(View.inflate(mActivity, R.layout.footer_view, null));
        //滚动监听
        listViewlarge.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //滚动中隐藏回到顶部按钮
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState ||AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState){
                    iv_top.setVisibility(View.GONE);
                }else {//停止滚动
                    // Same rule as the small list, using this list's own saved position.
                    if (copyLargeFirstVisibleItem > 5){
                        iv_top.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                copyLargeFirstVisibleItem = firstVisibleItem;
                if (firstVisibleItem == 0 ){
                    iv_top.setVisibility(View.GONE);
                }
            }
        });
		listViewlarge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ft = ((MainUi) mActivity).fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ResultDetails resultDetails = new ResultDetails();
					Bundle bundle = new Bundle();
					bundle.putString("sg", "1");
					// Both lists pass identical arguments for the same position, since they share
					// one array.
					bundle.putString("content", jsArrayResult.getJSONObject(position).getString("name")+": "+jsArrayResult.getJSONObject(position).getString("intro"));
					bundle.putString("url", jsArrayResult.getJSONObject(position).getString("url"));
					bundle.putString("title", jsArrayResult.getJSONObject(position).getString("title"));
					bundle.putString("code", jsArrayResult.getJSONObject(position).getString("name"));
					resultDetails.setArguments(bundle);
					((MainUi) mActivity).addFragment(resultDetails,"sgDetails");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		return view;
	}

	@SuppressLint("NewApi")
	@Override
	protected void initData() {
		// Starts on the small-group tab; these settings match the ll_samll branch of onClick and
		// must be kept in step with it.
		ll_samll.setBackgroundResource(R.drawable.small_press);
		ll_Large.setBackgroundResource(R.drawable.small_no);

		tv_samll.setTextColor(UiUtils.getColor(R.color.white));
		tv_Large.setTextColor(UiUtils.getColor(R.color.orange_text));

		iv_samll.setBackgroundResource(R.mipmap.icon_small_white);
		iv_Large.setBackgroundResource(R.mipmap.icon_large_orange);

		listViewSmall.setVisibility(View.VISIBLE);
		listViewlarge.setVisibility(View.GONE);

		// The stored value must be JSON with a "list" field holding the URL. A missing or
		// malformed value, including the default empty string, throws JSONException here, and then
		// no request is made and the loading view stays shown.
		String infoTour = ToolsMethod.get(getActivity(),"tour_sg","");
		if (infoTour != null){
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(infoTour);
				listTour = jsonObject.getString("list");
				getDataFromServer(listTour);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void getDataFromServer(String url) {
		OkHttpUtils
				.get()
				.url(url)
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						// On failure the progress view is hidden and a short message is shown; the
						// lists get no adapter.
						loading.setVisibility(View.GONE);
						ToolsMethod.showShort(mActivity, "Network requests failed.");
					}

					@Override
					public void onResponse(String result, int id) {
						if(result != null){
							try {
								loading.setVisibility(View.GONE);
								// The body must be a top-level JSON array; any other body throws,
								// is only printed, and leaves the count and lists unset.
								jsArrayResult = new JSONArray(result);
								// For example, an array of 12 objects shows "12 itineraries".
								tv_itineraries.setText(jsArrayResult.length()+" itineraries");
								initListview();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Both adapters are built together and only after jsArrayResult is set, because getCount reads
	 * its length.
	 */
	private void initListview() {
		myListviewAdapter = new MyListviewAdapter();
		listViewSmall.setAdapter(myListviewAdapter);
		myGridViewAdapter = new MyLargeAdapter();
		listViewlarge.setAdapter(myGridViewAdapter);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		ft = ((MainUi) mActivity).fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		switch (v.getId()) {
            case R.id.iv_top:
                // Both lists are scrolled, so whichever one is visible returns to its first row.
                listViewlarge.smoothScrollToPositionFromTop(0,0);
                listViewSmall.smoothScrollToPositionFromTop(0, 0);

                break;
			case R.id.iv_left:
				((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);

				break;

			case R.id.iv_back:
				((MainUi) mActivity).fm.popBackStack();
				break;
			case R.id.iv_search://跳转到search

				Search search = new Search();
				((MainUi) mActivity).addFragment(search, "search");
				break;
			case R.id.ll_samll://切换到小团

				// Switching tabs only restyles the two tab layouts and swaps visibility; each list
				// keeps its adapter and scroll position.
				ll_samll.setBackgroundResource(R.drawable.small_press);
				ll_Large.setBackgroundResource(R.drawable.small_no);

				tv_samll.setTextColor(UiUtils.getColor(R.color.white));
				tv_Large.setTextColor(UiUtils.getColor(R.color.orange_text));

				iv_samll.setBackgroundResource(R.mipmap.icon_small_white);
				iv_Large.setBackgroundResource(R.mipmap.icon_large_orange);

				listViewSmall.setVisibility(View.VISIBLE);
				listViewlarge.setVisibility(View.GONE);


				break;
			case R.id.ll_Large://切换到大团

				// Mirror image of the small tab: colors and icons are swapped and the large list
				// is shown.
				ll_samll.setBackgroundResource(R.drawable.small_no);
				ll_Large.setBackgroundResource(R.drawable.small_press);

				tv_samll.setTextColor(UiUtils.getColor(R.color.orange_text));
				tv_Large.setTextColor(UiUtils.getColor(R.color.white));

				iv_samll.setBackgroundResource(R.mipmap.icon_small_orange);
				iv_Large.setBackgroundResource(R.mipmap.icon_large_white);

				listViewSmall.setVisibility(View.GONE);
				listViewlarge.setVisibility(View.VISIBLE);

				break;
			default:
				break;
		}

	}


	//大团适配器
	class MyLargeAdapter extends BaseAdapter {

		/**
		 * Large-style adapter over jsArrayResult; the footer row is added by the ListView on top
		 * of this count.
		 */
		@Override
		public int getCount() {
			return jsArrayResult.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Rows are recycled: a row's views are looked up once and cached in a ViewHolder tag,
			// and later calls reuse them.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = UiUtils.inflateView(R.layout.item_lv_large_group);

				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHolder.iv_photo = (SimpleDraweeView) convertView
						.findViewById(R.id.iv_photo);
				viewHolder.tv_intro = (TextView) convertView
						.findViewById(R.id.tv_intro);
				viewHolder.iv_saving = (ImageView) convertView
						.findViewById(R.id.iv_saving);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = jsArrayResult.getJSONObject(position);
				viewHolder.tv_name.setText(jsonObject.getString("name"));
				viewHolder.tv_title.setText(jsonObject.getString("title"));
				viewHolder.iv_photo.setImageURI(Uri.parse(jsonObject
						.getString("pic")));

				// The text is intro + " from $" + price, and " from $" is seven characters, so
				// intro length + 6 is the index of "$". With intro "Beijing" and price "99", the
				// text "Beijing from $99" gives index 13, and the span ends at 13 + 2 + 1 = 16,
				// coloring "$99".
				int index = jsonObject.getString("intro").length()+6;

				SpannableStringBuilder spanStr = new SpannableStringBuilder(jsonObject.getString("intro")+" from $"+jsonObject.getString("price"));

				// SPAN_EXCLUSIVE_INCLUSIVE also gives the price color to any text later appended
				// at the span's end.
				spanStr.setSpan(new ForegroundColorSpan(UiUtils.getColor(R.color.price)), index,
						index+jsonObject.getString("price").length()+1,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				viewHolder.tv_intro.setText(spanStr);
				// Both branches set visibility because a recycled row may still show the badge
				// from an earlier item.
				if (jsonObject.getInt("isHot") == 0) {
					viewHolder.iv_saving.setVisibility(View.GONE);
				} else {
					viewHolder.iv_saving.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;

		}

		@Override
		public Object getItem(int position) {
			// Returns the tour's JSON object, or the Integer position itself when the index is out
			// of range.
			Object object = null;
			try {
				object = jsArrayResult.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				object = position;
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Shared by both adapters, so both row layouts must contain views with these ids and types.
	 */
	static class ViewHolder {
		private TextView tv_name;
		private TextView tv_title;
		private SimpleDraweeView iv_photo;
		private TextView tv_intro;
		private ImageView iv_saving;
	}


	//小团适配器
	class MyListviewAdapter extends BaseAdapter {

		/**
		 * Small-style adapter with the same binding logic as MyLargeAdapter; only the inflated row
		 * layout differs.
		 */
		@Override
		public int getCount() {
			return jsArrayResult.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = UiUtils.inflateView(R.layout.item_lv_small_group);

				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHolder.iv_photo = (SimpleDraweeView) convertView
						.findViewById(R.id.iv_photo);
				viewHolder.tv_intro = (TextView) convertView
						.findViewById(R.id.tv_intro);
				viewHolder.iv_saving = (ImageView) convertView
						.findViewById(R.id.iv_saving);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = jsArrayResult.getJSONObject(position);
				viewHolder.tv_name.setText(jsonObject.getString("name"));
				viewHolder.tv_title.setText(jsonObject.getString("title"));
				viewHolder.iv_photo.setImageURI(Uri.parse(jsonObject
						.getString("pic")));

				// Same offset rule as the large list: intro length + 6 is the index of "$", and
				// the span covers "$" plus the price.
				int index = jsonObject.getString("intro").length()+6;

				SpannableStringBuilder spanStr = new SpannableStringBuilder(jsonObject.getString("intro")+" from $"+jsonObject.getString("price"));

				spanStr.setSpan(new ForegroundColorSpan(UiUtils.getColor(R.color.price)), index,
						index+jsonObject.getString("price").length()+1,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				viewHolder.tv_intro.setText(spanStr);
				// Set in both branches so recycled rows do not keep a stale badge.
				if (jsonObject.getInt("isHot") == 0) {
					viewHolder.iv_saving.setVisibility(View.GONE);
				} else {
					viewHolder.iv_saving.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;

		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			try {
				object = jsArrayResult.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				// Falls back to the Integer position when the index has no object, as in
				// MyLargeAdapter.
				object = position;
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}


}
