/*
 * Shows the inquiry-success screen with back, menu, search and return-home actions. It also uses
 * stored preferences to decide when to call ToolsMethod.showDialog. "firstSuccessfully" records
 * that the first showing happened. "oneMonthTime" holds the next due date as yyyy-MM-dd. "noOpen"
 * set to "true" stops the repeat. The due date is one month after the moment initView ran, taken
 * in GMT+8.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Successfully extends BaseFragment implements View.OnClickListener {

	private TextView tv_return_home;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar calendar;
	private FragmentTransaction ft;

	@Override
	protected View initView() {
		// Computed once per view creation, so each date stored from initData is one month after
		// this moment, not after the dialog appears.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"),
				Locale.getDefault());
		calendar.add(Calendar.MONTH, 1);
		View view = View.inflate(mActivity, R.layout.succeed_page, null);
		ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		TextView tv_title_content = (TextView) view
				.findViewById(R.id.tv_title_content);
		tv_title_content.setVisibility(View.VISIBLE);
		tv_title_content.setText("Online Inquiry Successful");
		ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
		iv_left.setOnClickListener(this);
		tv_return_home = (TextView) view.findViewById(R.id.tv_return_home);
		tv_return_home.setOnClickListener(this);

		// With noOpen set, marking firstSuccessfully keeps initData's first-time branch from
		// showing the dialog.
		if (Boolean.parseBoolean(ToolsMethod.get(mActivity, "noOpen", "false"))) {
			ToolsMethod.set(mActivity, "firstSuccessfully", "true");
		}
		return view;
	}

	// Shows the dialog on the first success and again once the stored one-month date has passed
	@Override
	protected void initData() {
		// On the first visit this stores a date a month ahead. The check below then finds that
		// date not yet passed, so the dialog shows only once that visit.
		if (!Boolean.parseBoolean(ToolsMethod.get(mActivity,
				"firstSuccessfully", "false"))) {
			ToolsMethod.set(mActivity, "firstSuccessfully", "true");
			ToolsMethod.showDialog(mActivity);
			ToolsMethod.set(mActivity, "oneMonthTime",
					format.format(calendar.getTime()));

		}

		if (!Boolean.parseBoolean(ToolsMethod.get(mActivity, "noOpen", "false"))
				&& Boolean.parseBoolean(ToolsMethod.get(mActivity,
						"firstSuccessfully", "false"))) {
			try {
				// An empty or malformed stored date throws ParseException, which is caught, so no
				// dialog is shown.
				Date oneTime = format.parse(ToolsMethod.get(mActivity,
						"oneMonthTime", ""));
				Date newTime = new Date();
				if (oneTime.before(newTime)) {
					ToolsMethod.showDialog(mActivity);
					// The next reminder is a month from now.
					ToolsMethod.set(mActivity, "oneMonthTime",
							format.format(calendar.getTime()));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		ft = ((MainUi) mActivity).fm.beginTransaction();
		int enter = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
		ft.setTransition(enter);
		// The count is read before any pop. popBackStack is asynchronous, so the loop queues one
		// pop per entry, which empties the back stack and returns to the home screen.
		int count = getFragmentManager().getBackStackEntryCount();
		switch (v.getId()) {
		case R.id.iv_back:
			((MainUi) mActivity).fm.popBackStack();
			break;
		case R.id.iv_left:
			// 开启左侧菜单
			((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
			break;
		case R.id.tv_return_home:
			for (int i = 0; i < count; i++) {
				((MainUi) mActivity).fm.popBackStack();
			}
			break;
		case R.id.iv_search:
			Search search = new Search();
			((MainUi) mActivity).addFragment(search, "search");
			break;
		}
	}
}
