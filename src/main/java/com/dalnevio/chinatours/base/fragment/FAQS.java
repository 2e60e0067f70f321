/*
 * Loads a JSON list of questions and answers and shows it as an expandable list, where each
 * question row opens onto one answer row. initData passes the address to InNet, which fetches it
 * with OkHttpUtils. On success the array is stored in jsArrayResult, and only then is the adapter
 * created, since the adapter reads jsArrayResult for its group count. The group click listener,
 * getGroupView and rotate share lastClick and isOnclick so that one question is open after each
 * click and its arrow turns with it. A failed request shows a message and pops this page off the
 * back stack.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQS extends BaseFragment implements View.OnClickListener {
	private FragmentTransaction ft;
	private ExpandableListView elFaq;
	protected JSONArray jsArrayResult;
	private MyAdapter myAdapter;
	private LinearLayout loading;
	private View footer_empty;
	/**
	 * Index of the last clicked question, or -1 before any click.
	 */
	private int lastClick = -1;
	/**
	 * Set by the first group click; it lets rotate play the closing turn.
	 */
	private boolean isOnclick = false;
	private boolean lastPosition = false;
	private View header_empty;

	@Override
	protected View initView() {
		View view = View.inflate(mActivity, R.layout.faqs, null);
		// 返回 回到上一页面
		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		TextView content = (TextView) view.findViewById(R.id.tv_title_content);
		content.setVisibility(View.VISIBLE);
		content.setText("China Travel FAQ");
		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		search.setOnClickListener(this);
		ImageView left = (ImageView) view.findViewById(R.id.iv_left);
		left.setOnClickListener(this);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		elFaq = (ExpandableListView) view.findViewById(R.id.el_faq);
		footer_empty = View.inflate(mActivity, R.layout.footer_empty, null);
		header_empty = View.inflate(mActivity, R.layout.header_empty, null);
		elFaq.addHeaderView(header_empty);
		// lastPosition starts false, so the empty footer is added here when the view is first
		// built.
		if (!lastPosition) {
			elFaq.addFooterView(footer_empty);
		}
		return view;
	}

	@Override
	protected void initData() {

		String faq = ToolsMethod.get(mActivity, "faq",
				"https://www.tourhost.example/inc/app/chinaTours/public/faq.json");
		InNet(faq);

	}

	/**
	 * Caches the looked-up views of a question row in its tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public RelativeLayout rl_white;
		public ImageView iv_left;
		public TextView tv_title_content;
		public ImageView iv_arrow;
		public LinearLayout ll_white;

	}

	public class ViewHolderInner {
		public TextView content;
	}

	private void initExpandableListView() {
		myAdapter = new MyAdapter();
		elFaq.setAdapter(myAdapter);
		elFaq.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Keeps at most one question open through clicks: a first click on 2 expands 2,
				// clicking 5 then collapses 2 and expands 5, clicking 5 again collapses it, and a
				// further click expands it again.
				if (lastClick == -1) {
					elFaq.expandGroup(groupPosition);
				}
				if (lastClick != -1 && lastClick != groupPosition) {
					elFaq.collapseGroup(lastClick);
					elFaq.expandGroup(groupPosition);
				} else if (lastClick == groupPosition) {
					if (elFaq.isGroupExpanded(groupPosition)) {
						elFaq.collapseGroup(groupPosition);
					} else if (!elFaq.isGroupExpanded(groupPosition)) {
						elFaq.expandGroup(groupPosition);
					}
				}
				lastClick = groupPosition;
				isOnclick = true;
				// Redraws the rows so getGroupView runs rotate with the new expanded states.
				myAdapter.notifyDataSetChanged();

				// Returning true marks the click as handled, so the list does not also toggle the
				// group by itself.
				return true;
			}
		});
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
		}
	}

	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return jsArrayResult.length();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each question has exactly one child, its answer.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (groupPosition == jsArrayResult.length() - 1 && lastPosition) {
				elFaq.addFooterView(footer_empty);
				lastPosition = false;
			}
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.faqs_expandable_listview, null);
				holder = new ViewHolder();
				holder.rl_white = (RelativeLayout) convertView
						.findViewById(R.id.rl_white);
				holder.iv_left = (ImageView) convertView
						.findViewById(R.id.iv_left);
				holder.tv_title_content = (TextView) convertView
						.findViewById(R.id.tv_title_content);
				holder.iv_arrow = (ImageView) convertView
						.findViewById(R.id.iv_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Runs each time the row is drawn, so the arrow is redrawn to match isExpanded.
			rotate(holder.iv_arrow, isExpanded, groupPosition);
			try {
				if (isExpanded) {

					holder.rl_white.setBackgroundResource(R.drawable.roundness_top_5);
				} else {
					holder.rl_white
							.setBackgroundResource(R.drawable.background_white_round_5dp);
				}
				// The row text is the "Q" field of the question at this index; a missing field is
				// only logged, and a recycled row then keeps whatever text it had.
				JSONObject jsObject = (JSONObject) jsArrayResult
						.get(groupPosition);
				holder.tv_title_content.setText(jsObject.getString("Q"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolderInner holder;
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.item_faq, null);
				holder = new ViewHolderInner();
				holder.content = (TextView) convertView
						.findViewById(R.id.iv_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderInner) convertView.getTag();
			}
			try {
				JSONObject jsObject = (JSONObject) jsArrayResult
						.get(groupPosition);
				// The single child shows the same object's "A" field.
				holder.content.setText(jsObject.getString("A"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return false;
		}

	}

	public void rotate(View arrow, boolean isExpand,int groupPosition) {

		RotateAnimation ra;
		// Expanded rows turn from 0 to 90 degrees, and the collapsed last-clicked row turns back
		// from 90 to 0. Other rows get a 0-to-0 animation that just holds them flat. setFillAfter
		// keeps the final angle after the 300 ms animation ends.
		if (isExpand) {
			ra = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else if (isOnclick && groupPosition == lastClick) {
			ra = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			ra = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}
		ra.setDuration(300);
		ra.setRepeatCount(0);
		ra.setFillAfter(true);
		arrow.startAnimation(ra);
	}

	private void InNet(String url) {

		OkHttpUtils.get().url(url).build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						// On failure the user is told, the loading panel is hidden, and this page
						// is popped, returning to the previous screen.
						ToolsMethod.showShort(mActivity,
								"Network requests failed.");
						loading.setVisibility(View.GONE);
						((MainUi) mActivity).fm.popBackStack();
					}

					@Override
					public void onResponse(String response, int id) {
						loading.setVisibility(View.GONE);
						// A null body is skipped, leaving the loading panel hidden and no list
						// shown.
						if (response != null) {
							try {
								// The list is read from the key "FQA"; on a parse failure no adapter
								// is set, so the list stays empty, and the failure is shown.
								JSONObject json = new JSONObject(response);
								jsArrayResult = json.getJSONArray("FQA");
								initExpandableListView();
							} catch (Exception e) {
								e.printStackTrace();
								ToolsMethod.showShort(mActivity,
										"Network requests failed.");
							}
						}
					}
				});
	}
}
