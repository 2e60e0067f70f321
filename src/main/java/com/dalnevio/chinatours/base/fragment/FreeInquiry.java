/*
 * A form fragment that collects a traveller's contact details, party size, arrival date, cities,
 * hotel class and comments, and sends them as one GET query to an inquiry address read from stored
 * JSON. initView inflates the layout and routes every tappable view to onClick. initData then
 * fills the inquiry address, tour code, hotel preset and heading from stored preferences and the
 * fragment arguments. onClick dispatches by view id: title buttons navigate, the arrival field
 * opens an inline calendar, and submit validates with isOk, builds the encoded query and hands it
 * to submit. The submit callback either shows a result fragment or pops back.
 */
package com.dalnevio.chinatours.base.fragment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.dalnevio.chinatours.view.CalendarView;
import com.dalnevio.chinatours.view.IMMListenerRelativeLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free inquiry interface
 */
public class FreeInquiry extends BaseFragment implements View.OnClickListener {
	private EditText et_starting_city;
	private EditText et_ending_city;
	private Spinner sp_hotel_choice;
	private EditText et_content;
	private Spinner sp_full_name;
	private EditText et_full_name_content;
	private EditText et_nationality_content;
	private EditText et_email_content;
	private EditText et_alternative_email_content;
	private EditText et_phone_content;
	private LinearLayout loading;
	/**
	 * Tour code taken from the "code" fragment argument and sent as the Tourcode parameter.
	 */
	private String code;
	private TextView tv_content;
	private FragmentTransaction ft;

	/**
	 * Panel holding the calendar and its month arrows; only a tap on the arrival field shows it,
	 * and most other actions hide it again.
	 */
	private RelativeLayout include_calendar;
	private CalendarView calendar;
	private EditText et_adult_content;
	private EditText et_children_content;
	private EditText et_infants_content;
	private TextView tv_arrival_content_calendar;
	private ImageButton calendarLeft;
	private TextView calendarCenter;
	private ImageButton calendarRight;
	private TextView mSubmit;
	/**
	 * Base address of the inquiry endpoint, read in initData; it stays null when the stored JSON
	 * cannot be parsed or lacks the key.
	 */
	protected String inquiry;
	/**
	 * Moment the calendar was last opened; a tapped date is accepted only if it is later than
	 * this.
	 */
	private Date mTime;
	/**
	 * Formats dates as year-month-day using the device locale, before ToolsMethod.replace2
	 * reshapes them for display.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());

	@Override
	protected View initView() {
		// Inflates the form, looks up every view once into the fields, and registers this fragment
		// as the click listener that onClick dispatches on.
		View view = View.inflate(mActivity, R.layout.free_inquiry, null);

		// -------------------Title------------------------------------
		// Find the return arrow
		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		TextView content = (TextView) view.findViewById(R.id.tv_title_content);
		content.setVisibility(View.VISIBLE);
		content.setText("Free Inquiry or Tailor Your Itinerary");
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		// Find search
		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		search.setOnClickListener(this);
		// Find menu
		ImageView left = (ImageView) view.findViewById(R.id.iv_left);
		left.setOnClickListener(this);

		// Listening to slide out menu
		LinearLayout match_activity = (LinearLayout) view
				.findViewById(R.id.match_activity);
		match_activity.setOnClickListener(this);

		// ------------ End Title---------------------------------

		loading = (LinearLayout) view.findViewById(R.id.loading);

		include_calendar = (RelativeLayout) view
				.findViewById(R.id.include_calendar);

		calendar = (CalendarView) view.findViewById(R.id.calendar);
		// Only a single date can be selected
		calendar.setSelectMore(false);
		calendarLeft = (ImageButton) view.findViewById(R.id.calendarLeft);
		calendarCenter = (TextView) view.findViewById(R.id.calendarCenter);
		calendarRight = (ImageButton) view.findViewById(R.id.calendarRight);
		// getYearAndmonth returns a dash-separated string: the part before the dash is the year
		// and the part after it is the month number. The header is built as the month name from
		// replaceMonth, two spaces, then the year, and the left-arrow check compares against that
		// exact shape.
		String[] ya = calendar.getYearAndmonth().split("-");
		calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1]))
				+ "  " + ya[0]);

		et_adult_content = (EditText) view.findViewById(R.id.et_adult_content);
		// Taps on the text fields also reach onClick; no case matches their ids, so only the
		// shared setup at the top of onClick runs.
		et_adult_content.setOnClickListener(this);
		et_children_content = (EditText) view
				.findViewById(R.id.et_children_content);
		et_children_content.setOnClickListener(this);
		et_infants_content = (EditText) view
				.findViewById(R.id.et_infants_content);
		et_infants_content.setOnClickListener(this);
		tv_arrival_content_calendar = (TextView) view
				.findViewById(R.id.tv_arrival_content_calendar);
		tv_arrival_content_calendar.setOnClickListener(this);
		et_starting_city = (EditText) view.findViewById(R.id.et_starting_city);
		et_starting_city.setOnClickListener(this);
		et_ending_city = (EditText) view.findViewById(R.id.et_ending_city);
		et_ending_city.setOnClickListener(this);
		sp_hotel_choice = (Spinner) view.findViewById(R.id.sp_hotel_choice);
		et_content = (EditText) view.findViewById(R.id.et_content);
		et_content.setOnClickListener(this);
		// Title selection box
		sp_full_name = (Spinner) view.findViewById(R.id.sp_full_name);
		et_full_name_content = (EditText) view
				.findViewById(R.id.et_full_name_content);
		et_full_name_content.setOnClickListener(this);
		et_nationality_content = (EditText) view
				.findViewById(R.id.et_nationality_content);
		et_nationality_content.setOnClickListener(this);
		et_email_content = (EditText) view.findViewById(R.id.et_email_content);
		et_email_content.setOnClickListener(this);
		et_alternative_email_content = (EditText) view
				.findViewById(R.id.et_alternative_email_content);
		et_alternative_email_content.setOnClickListener(this);
		et_phone_content = (EditText) view.findViewById(R.id.et_phone_content);
		et_phone_content.setOnClickListener(this);
		mSubmit = (TextView) view.findViewById(R.id.tv_submit);
		mSubmit.setOnClickListener(this);

		IMMListenerRelativeLayout rl_root = (IMMListenerRelativeLayout) view
				.findViewById(R.id.rl_root);
		// Hides the calendar panel whenever the soft keyboard appears, so the panel and the
		// keyboard are not shown together; the hidden callback does nothing.
		rl_root.setListener(new IMMListenerRelativeLayout.InputWindowListener() {
			public void show() {
				include_calendar.setVisibility(View.GONE);
			}

			public void hidden() {
			}
		});

		return view;
	}

	@Override
	protected void initData() {
		// If the stored JSON is empty or has no "inquiry" key, inquiry stays null and submit fails
		// as on a network error.
		String tour_private = ToolsMethod.get(mActivity, "tour_private", "");
		try {
			JSONObject jsonObject = new JSONObject(tour_private);
			inquiry = jsonObject.getString("inquiry");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Expects arguments with "code", "tp" and "content"; with no Bundle at all, getString here
		// throws a NullPointerException.
		Bundle bundle = getArguments();
		code = bundle.getString("code");
		String tp = bundle.getString("tp");
		// Maps the tour grade to a hotel spinner position: Luxury 0, Standard 1, Economy 2. Any
		// other value, including null, selects position 3.
		if ("Luxury".equals(tp)) {
			sp_hotel_choice.setSelection(0);
		} else if ("Standard".equals(tp)) {
			sp_hotel_choice.setSelection(1);
		} else if ("Economy".equals(tp)) {
			sp_hotel_choice.setSelection(2);
		} else {
			sp_hotel_choice.setSelection(3);
		}

		// The heading repeats whatever the caller passed as "content".
		tv_content.setText("You are inquiring about:\n"
				+ bundle.getString("content"));
	}

	public void onClick(View v) {
		// Every tap begins a transaction and fetches the input manager before the switch,
		// whichever view was tapped.
		ft = ((MainUi) mActivity).fm.beginTransaction();
		// Animation Effects
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Binding listener events
		switch (v.getId()) {
		// Return button
		case R.id.iv_back:
			// Hides the calendar before popping, so the panel is not left open.
			include_calendar.setVisibility(View.GONE);
			((MainUi) mActivity).fm.popBackStack();
			break;
		// Searching
		case R.id.iv_search:
			include_calendar.setVisibility(View.GONE);
			Search search = new Search();
			((MainUi) mActivity).addFragment(search, "search");
			break;
		// Slide-out menu
		case R.id.iv_left:
			include_calendar.setVisibility(View.GONE);
			((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
			break;
		// Slide-out menu
		case R.id.match_activity:
			include_calendar.setVisibility(View.GONE);
			// A tap on the background closes both the calendar panel and the soft keyboard.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		// Calendar
		case R.id.tv_arrival_content_calendar:
			// Soft keyboard shutdown
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Calendar display
			include_calendar.setVisibility(View.VISIBLE);
			// year and month are captured fresh on each opening; Calendar.MONTH is zero-based,
			// which is why the left arrow compares against month + 1.
			final Calendar c = Calendar.getInstance();
			final int year = c.get(Calendar.YEAR);
			final int month = c.get(Calendar.MONTH);
			mTime = c.getTime();

			// Re-reads the calendar's current page so the header matches it after earlier arrow
			// taps.
			String[] ya = calendar.getYearAndmonth().split("-");
			calendarCenter.setText(ToolsMethod.replaceMonth(Integer
					.parseInt(ya[1])) + "  " + ya[0]);

			// Calendar left arrow
			calendarLeft.setOnClickListener(new View.OnClickListener() {
				// Listeners are reinstalled on every opening, replacing the previous ones so that
				// they capture the latest year and month.
				public void onClick(View v) {
					String now = UiUtils.getText(calendarCenter);
					// Blocks paging back past the current month. For example, with month index 4,
					// the header must differ from replaceMonth(5), two spaces and the year before
					// clickLeftMonth runs.
					if (!now.equals(ToolsMethod.replaceMonth(month + 1) + "  "
							+ year)) {
						String[] ya = calendar.clickLeftMonth().split("-");
						calendarCenter.setText(ToolsMethod
								.replaceMonth(Integer.parseInt(ya[1]))
								+ "  " + ya[0]);
					}
				}
			});

			// Calendar right arrow
			calendarRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Paging forward has no limit.
					String[] ya = calendar.clickRightMonth().split("-");
					calendarCenter.setText(ToolsMethod
							.replaceMonth(Integer.parseInt(ya[1]))
							+ "  " + ya[0]);
				}
			});

			calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {
				public void OnItemClick(Date selectedStartDate,
						Date selectedEndDate, Date today) {

					// Compare the current time with the tapped date
					int tag = mTime.compareTo(today);

					String data = ToolsMethod.replace2(dateFormat
							.format(today));
					String la = ToolsMethod
							.replace2(dateFormat.format(mTime));

					// The arrival time must be after the current date
					if (tag == -1) {
						// A rejected date leaves the field and the open panel unchanged.
						tv_arrival_content_calendar.setText(data);
						// Hide calendar
						include_calendar.setVisibility(View.GONE);
					}
				}
			});

			break;
		// Submit
		case R.id.tv_submit:
			// Accumulates the full request URL: the inquiry address followed by the query string.
			StringBuffer sb = new StringBuffer();

			// Empty children and infants counts become "0" before validation, so the query always
			// carries a number for them; adults get no default and isOk requires them.
			if (TextUtils.isEmpty(UiUtils.getText(et_children_content))) {
				et_children_content.setText("0");
			}
			if (TextUtils.isEmpty(UiUtils.getText(et_infants_content))) {
				et_infants_content.setText("0");
			}

			// The panel is hidden even when validation then fails.
			include_calendar.setVisibility(View.GONE);
			if (isOk()) {
				loading.setVisibility(View.VISIBLE);
				// Request without an arrival date when none was chosen
				if (TextUtils
						.isEmpty(UiUtils.getText(tv_arrival_content_calendar))) {
					// Parameter names, including "infats" and "data", are sent exactly as written;
					// renaming them changes what the endpoint receives. This branch sends "data="
					// with an empty value.
					sb.append(inquiry)
							.append("?gender="
									+ encode(sp_full_name.getSelectedItem().toString())
									+ "&name="
									+ encode(UiUtils.getText(et_full_name_content)))
							.append("&Nationality="
									+ encode(UiUtils.getText(et_nationality_content)))
							.append("&Email="
									+ encode(UiUtils.getText(et_email_content)))
							.append("&alternativeEmail="
									+ encode(UiUtils
											.getText(et_alternative_email_content)))
							.append("&phone="
									+ encode(UiUtils.getText(et_phone_content)))
							// Number of people, etc.
							.append("&adults="
									+ encode(UiUtils.getText(et_adult_content)))
							.append("&children="
									+ encode(UiUtils.getText(et_children_content)))
							.append("&infats="
									+ encode(UiUtils.getText(et_infants_content)))
							// Tour code, starting city, etc.
							.append("&Tourcode=" + encode(code))
							.append("&startingcity="
									+ encode(UiUtils.getText(et_starting_city)))
							.append("&data=")
							.append("&endingcity="
									+ encode(UiUtils.getText(et_ending_city)))
							.append("&choice="
									+ encode(sp_hotel_choice.getSelectedItem()
											.toString()))
							.append("&Othercomments="
									+ encode(UiUtils.getText(et_content)));
				} else {
					// Same query as the other branch, except that the arrival date is passed
					// through ToolsMethod.replace and then encoded into "data".
					sb.append(inquiry)
							.append("?gender="
									+ encode(sp_full_name.getSelectedItem().toString())
									+ "&name="
									+ encode(UiUtils.getText(et_full_name_content)))
							.append("&Nationality="
									+ encode(UiUtils.getText(et_nationality_content)))
							.append("&Email="
									+ encode(UiUtils.getText(et_email_content)))
							.append("&alternativeEmail="
									+ encode(UiUtils
											.getText(et_alternative_email_content)))
							.append("&phone="
									+ encode(UiUtils.getText(et_phone_content)))
							// Number of people, etc.
							.append("&adults="
									+ encode(UiUtils.getText(et_adult_content)))
							.append("&children="
									+ encode(UiUtils.getText(et_children_content)))
							.append("&infats="
									+ encode(UiUtils.getText(et_infants_content)))
							// Tour code, starting city, etc.
							.append("&Tourcode=" + encode(code))
							.append("&startingcity="
									+ encode(UiUtils.getText(et_starting_city)))
							.append("&data="
									+ encode(ToolsMethod
											.replace(UiUtils
													.getText(tv_arrival_content_calendar))))
							.append("&endingcity="
									+ encode(UiUtils.getText(et_ending_city)))
							.append("&choice="
									+ encode(sp_hotel_choice.getSelectedItem()
											.toString()))
							.append("&Othercomments="
									+ encode(UiUtils.getText(et_content)));
				}
				// submit checks inquiry itself, because with a null inquiry the URL would start
				// with the text null.
				submit(sb.toString());
			}
			break;
		}
	}

	// Encodes a value for use in the query string
	private String encode(String value) {
		// A null value is returned as null, and the string concatenation in onClick then appends
		// the text null.
		if (value == null) {
			return null;
		}
		try {
			// Percent-encodes the value as UTF-8 form data. For example, "a b@c" becomes
			// "a+b%40c", so spaces and reserved characters cannot split or break the query.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this fallback to the raw value is not
			// reached in practice.
			return value;
		}
	}

	// Data validation
	private boolean isOk() {
		// Checks run in a fixed order: adults, nationality, email, phone, email format, then the
		// alternative email only if filled. The first failure shows one toast and returns false.
		// Name, cities, date and comments are not required.
		boolean flag = false;

		if (TextUtils.isEmpty(UiUtils.getText(et_adult_content))) {
			ToolsMethod.showShort(mActivity, "Please enter Number of Adults.");
		} else if (TextUtils.isEmpty(UiUtils
				.getText(et_nationality_content))) {
			ToolsMethod.showShort(mActivity, "Please enter your nationality.");
		} else if (TextUtils.isEmpty(UiUtils.getText(et_email_content))) {
			ToolsMethod.showShort(mActivity,
					"Please enter your email address.");
		} else if (TextUtils.isEmpty(UiUtils.getText(et_phone_content))) {
			ToolsMethod
					.showShort(mActivity, "Please enter your telephone number.");
		} else {
			if (!ToolsMethod.isEmail(UiUtils.getText(et_email_content))) {
				ToolsMethod.showShort(mActivity,
						"The email address is invalid, please correct it.");
			} else {
				if (!TextUtils.isEmpty(UiUtils
						.getText(et_alternative_email_content))) {
					if (!ToolsMethod.isEmail(UiUtils
							.getText(et_alternative_email_content))) {
						ToolsMethod
								.showShort(mActivity,
										"The email address is invalid, please correct it.");
					} else {
						flag = true;
					}
				} else {
					flag = true;
				}
			}
		}

		return flag;
	}

	/**
	 * Sends the inquiry as a GET request. On a network error, or with no inquiry address, the form
	 * is left by popping the back stack. Any response reaches one of the two result screens.
	 */
	private void submit(String url) {
		// Without an address no request is made; the loading view is cleared and the form is left,
		// just as on a network error.
		if (inquiry == null) {
			ToolsMethod.showShort(mActivity, "Network requests failed.");
			loading.setVisibility(View.GONE);
			((MainUi) mActivity).fm.popBackStack();
			return;
		}
		// The callback updates views and the fragment manager, so it depends on the fragment still
		// being attached to MainUi.
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				ToolsMethod.showShort(mActivity, "Network requests failed.");
				loading.setVisibility(View.GONE);
				((MainUi) mActivity).fm.popBackStack();
			}

			@Override
			public void onResponse(String result, int id) {
				// Loading is hidden before the result is checked, so it clears for any response.
				loading.setVisibility(View.GONE);
				ft = ((MainUi) mActivity).fm.beginTransaction();
				// Animation Effects
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

				try {
					// Only a body of exactly "true" counts as success; anything else, such as
					// "True" or "true" followed by a newline, shows the failure screen.
					if (result.equals("true")) {
						Successfully successfully = new Successfully();
						((MainUi) mActivity).addFragment(successfully,
								"successfully");
					} else {
						Fail fail = new Fail();
						((MainUi) mActivity).addFragment(fail, "fail");
					}
				} catch (Exception e) {
					// Any exception while adding the result fragment is only printed, leaving the
					// form on screen with loading hidden.
					e.printStackTrace();
				}
			}
		});
	}

}
