/*
 * Shows the failed online inquiry page with the usual title bar buttons and a link back home; it
 * loads no data, so initData is empty.
 */
package com.dalnevio.chinatours.base.fragment;

import android.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;

public class Fail extends BaseFragment implements View.OnClickListener {
	private FragmentTransaction ft;
	private TextView tv_return_home;

	@Override
	protected View initView() {
		View view = View.inflate(mActivity, R.layout.fail_page, null);
		// 返回 回到上一页面
		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		TextView content = (TextView) view.findViewById(R.id.tv_title_content);
		content.setVisibility(View.VISIBLE);
		content.setText("Online Inquiry Failed");
		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		search.setOnClickListener(this);
		ImageView left = (ImageView) view.findViewById(R.id.iv_left);
		left.setOnClickListener(this);
		tv_return_home = (TextView) view.findViewById(R.id.tv_return_home);
		tv_return_home.setOnClickListener(this);

		return view;
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		ft = ((MainUi) mActivity).fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Counted before any pop, so the loop below runs once per entry present at the moment of
		// the click.
		int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
		switch (v.getId()) {
		case R.id.tv_return_home:
			// Calls popBackStack once per counted entry; with 3 counted entries it pops 3 times.
			for (int i = 0; i < backStackEntryCount; i++) {
				((MainUi) mActivity).fm.popBackStack();
			}
			break;
		case R.id.iv_left:
			((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.iv_back:
			((MainUi) mActivity).fm.popBackStack();
			break;
		case R.id.iv_search:
			// A new Search fragment is created on each click and handed to MainUi.addFragment
			// under the tag "search".
			Search search = new Search();
			((MainUi) mActivity).addFragment(search, "search");
			break;
		}
	}

}
