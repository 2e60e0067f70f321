/*
 * Collects a trip request from a form and sends it as a single GET request. initView wires the
 * widgets to this fragment's onClick switch. initData reads a stored JSON string that holds the
 * China city array, the other-countries array and the inquiry base address, then builds two
 * checkbox grids whose listeners keep citiesList and otherList in step with the boxes. On submit,
 * the form is validated by isOk, every field is URL-encoded onto the inquiry address, and submit
 * shows a Successfully or Fail fragment depending on whether the reply body is exactly "true". The
 * arrival-date calendar panel and the hotel-level popup are shown on demand and write their choice
 * back into their text views.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.dalnevio.chinatours.view.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TailorMyTrip extends BaseFragment implements View.OnClickListener {
	private EditText et_email_content                  , et_full_name_content         , et_nationality_content;
	private TextView mSubmit                           , tv_arrival_content_calendar  , tv_hotel_choice;
	private EditText et_adult_content                  , et_children_content          , et_infants_content;
	private EditText et_arrival_duration_content       , et_starting_city             , et_ending_city;
	private RelativeLayout rl_more_cities              , include_calendar;
	private LinearLayout loading;
	private EditText et_content                        , et_alternative_email_content , et_phone_content;
	private Spinner sp_full_name;
	/**
	 * Hotel levels for the popup list; the chosen string, leading spaces included, is copied into
	 * tv_hotel_choice and later sent as the choice parameter.
	 */
	private String[] codeList = new String[]{"   Luxury(5-star)","   Standard(mostly 4-star)","   Economy(3-star)","   Booked on my own"};
	private ListView listView;
	private PopupWindow pop;
	private MyGridView gv_china_cities,gv_other_countries;
	/**
	 * Set to the current moment each time the calendar opens; a tapped date is accepted only if it
	 * comes after this.
	 */
	private Date mTime;
	private CalendarView calendar;
	private FragmentTransaction ft; 
	private ImageButton calendarLeft;
	private TextView calendarCenter;
	private ImageButton calendarRight;
	@SuppressLint("SimpleDateFormat")
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * False while the city grid shows only hot cities; set true by the more-cities row, and no
	 * code in this class sets it back to false.
	 */
	private boolean tag = false;
	/**
	 * jsArrayChinaCopy is what the city grid counts and draws: first a filtered array of hot
	 * cities, later the same reference as jsArrayChina.
	 */
	private JSONArray jsArrayChina,jsArrayChinaCopy = null,OtherAsiaCountries;
	/**
	 * Names of the checked boxes, kept by the two check listeners and joined into comma-separated
	 * strings at submit.
	 */
	private ArrayList<String> citiesList = new ArrayList<String>();
	private ArrayList<String> otherList = new ArrayList<String>();
	private CityAdapter cityAdapter;
	private String city,cityOther;
	/**
	 * Base address for the request, read from the stored JSON; it stays null if parsing fails
	 * before it is read, which submit checks.
	 */
	private String inquiry;
	@SuppressLint("NewApi")
	@Override
	protected View initView() {
		View view = View.inflate(mActivity, R.layout.tailor_my_trip, null);
		ImageView back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(this);
		TextView content = (TextView) view.findViewById(R.id.tv_title_content);
		content.setVisibility(View.VISIBLE);
		content.setText("Tailor My Trip");
		ImageView search = (ImageView) view.findViewById(R.id.iv_search);
		
		search.setOnClickListener(this);
		ImageView left = (ImageView) view.findViewById(R.id.iv_left);
		left.setOnClickListener(this);
		LinearLayout match_activity = (LinearLayout) view.findViewById(R.id.match_activity);
		match_activity.setOnClickListener(this);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		include_calendar = (RelativeLayout) view.findViewById(R.id.include_calendar);
		calendar = (CalendarView) view.findViewById(R.id.calendar);
		calendar.setSelectMore(false); // 单选日期
		calendarLeft = (ImageButton)view.findViewById(R.id.calendarLeft);
		calendarCenter = (TextView) view.findViewById(R.id.calendarCenter);
		calendarRight = (ImageButton)view.findViewById(R.id.calendarRight);
		// getYearAndmonth gives a year-month string, so ya[0] is the year and ya[1] is the month
		// number; the header shows the month name from replaceMonth, two spaces, then the year.
		String[] ya = calendar.getYearAndmonth().split("-");
		calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1]))
				+ "  " + ya[0]);
		gv_china_cities = (MyGridView) view.findViewById(R.id.gv_china_cities);
		gv_other_countries = (MyGridView) view.findViewById(R.id.gv_other_countries);
		rl_more_cities= (RelativeLayout) view.findViewById(R.id.rl_more_cities);
		rl_more_cities.setOnClickListener(this);
		et_adult_content = (EditText) view.findViewById(R.id.et_adult_content);
		et_adult_content.setOnClickListener(this);
		et_children_content = (EditText) view.findViewById(R.id.et_children_content);
		et_children_content.setOnClickListener(this);
		et_infants_content=(EditText)view.findViewById(R.id.et_infants_content);
		et_infants_content.setOnClickListener(this);
		tv_arrival_content_calendar=(TextView)view.findViewById(R.id.tv_arrival_content_calendar);
		tv_arrival_content_calendar.setOnClickListener(this);
		et_arrival_duration_content=(EditText)view.findViewById(R.id.et_arrival_duration_content);
		et_arrival_duration_content.setOnClickListener(this);
		et_starting_city = (EditText) view.findViewById(R.id.et_starting_city);
		et_starting_city.setOnClickListener( this);
		et_ending_city = (EditText) view.findViewById(R.id.et_ending_city);
		et_ending_city.setOnClickListener(this);
		tv_hotel_choice = (TextView) view.findViewById(R.id.tv_hotel_choice);
		// The hotel field has its own listener and does not go through the onClick switch; each
		// tap opens a fresh popup list.
		tv_hotel_choice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNumber();
			}
		});
		et_content = (EditText) view.findViewById(R.id.et_content);
		et_content.setOnClickListener(this);
		// The spinner's selected item is sent as the gender parameter, so it must have a selection
		// when the form is submitted.
		sp_full_name = (Spinner) view.findViewById(R.id.sp_full_name);
		et_full_name_content = (EditText) view.findViewById(R.id.et_full_name_content);
		et_full_name_content.setOnClickListener(this);
		et_nationality_content = (EditText) view.findViewById(R.id.et_nationality_content);
		et_nationality_content.setOnClickListener( this);
		et_email_content = (EditText) view.findViewById(R.id.et_email_content);
		et_email_content.setOnClickListener(this);
		et_alternative_email_content = (EditText) view.findViewById(R.id.et_alternative_email_content);
		et_alternative_email_content.setOnClickListener(this);
		et_phone_content = (EditText) view.findViewById(R.id.et_phone_content);
		et_phone_content.setOnClickListener(this);
		mSubmit = (TextView) view.findViewById(R.id.tv_submit);
		mSubmit.setOnClickListener(this);
		IMMListenerRelativeLayout rl_root = (IMMListenerRelativeLayout) view.findViewById(R.id.rl_tailor_my_trip);
		// When the layout reports that the input window is shown, the calendar panel is hidden;
		// hidden() does nothing.
		rl_root.setListener(new IMMListenerRelativeLayout.InputWindowListener() {
			@Override
			public void show() {
				include_calendar.setVisibility(View.GONE);
			}

			@Override
			public void hidden() {
			}
		});
		return view;
	}
	
	/**
	 * Caches the row's TextView in the row's tag so a recycled row skips findViewById.
	 */
	class Holder{
		public TextView phone;
	}
	/**
	 * Rows come straight from codeList; getItem returns null and getItemId returns 0, so
	 * MyOnItemClickListener indexes codeList by position instead of asking the adapter.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return codeList.length;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView==null){
				convertView=View.inflate(mActivity, R.layout.item_spinner, null);
				holder = new Holder();
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.phone.setText(codeList[position]);
			return convertView;
		}
	}
	
	/**
	 * Each call replaces listView and pop with new objects sized to the width of tv_hotel_choice
	 * and a fixed height, dropped down just below that field.
	 */
	public void showNumber() {
	    listView = initListView();
		pop = new PopupWindow(listView, tv_hotel_choice.getWidth(),UiUtils.getDimen(R.dimen.dimens_165dp));
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(tv_hotel_choice, 0, 0);
	}
	private ListView initListView() {
		ListView listView = new ListView(mActivity);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new MyOnItemClickListener());
		listView.setAdapter(new MyAdapter());
		return listView;
	}
	
	@Override
	protected void initData() {
		// The JSON must hold "China", "OtherAsiaCountries" and "inquiry". A parse error is only
		// printed, and any later keys are then left unread.
		String tailor = ToolsMethod.get(mActivity, "tailor", "");
		JSONObject jsObject;
		try {
			jsObject = new JSONObject(tailor);
			 jsArrayChina = jsObject.getJSONArray("China");
			 OtherAsiaCountries= jsObject.getJSONArray("OtherAsiaCountries");
			 inquiry = jsObject.getString("inquiry");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initMyGridView();
	}
	
	/**
	 * Copies only the entries whose isHot is 1; for example, China entries with isHot 1, 0, 1 give
	 * a copy holding the first and third. A JSONException stops the loop and keeps what was copied
	 * so far.
	 */
	private void initMyGridView() {
		jsArrayChinaCopy = new JSONArray();
		try {
			for (int i = 0; i < jsArrayChina.length(); i++) {
				if(jsArrayChina.getJSONObject(i).getInt("isHot") == 1){
					jsArrayChinaCopy.put(jsArrayChina.getJSONObject(i));
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cityAdapter = new CityAdapter();
		gv_china_cities.setAdapter(cityAdapter);
		CountriesAdapter durationsAdapter = new CountriesAdapter();
		gv_other_countries.setAdapter(durationsAdapter);

	}

	public class CityAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Counts whatever jsArrayChinaCopy points to, so switching that reference changes the
			// row count on the next refresh.
			return jsArrayChinaCopy.length();
		}
		@Override
		public Object getItem(int position) {
			// Falls back to returning the Integer position when the entry cannot be read as a
			// JSONObject.
			Object jsonObject=position;
			try {
				jsonObject = jsArrayChinaCopy.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position,View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each checkbox
			// starts unchecked with no listener.
			CityHolder cityViewHolder = new CityHolder();
			View view = View.inflate(mActivity, R.layout.item_search_checkbox, null);
			cityViewHolder.city = (CheckBox) view.findViewById(R.id.cb_city_name);
			view.setTag(cityViewHolder);
			try {
				if(tag){
					// 显示全部城市，热门城市加粗
					jsArrayChinaCopy = jsArrayChina;
					JSONObject jsObject = (JSONObject) jsArrayChinaCopy.getJSONObject(position);
					// In full-list mode hot cities are bold and the rest keep the default
					// typeface.
					if(jsObject.getInt("isHot") == 1){
						cityViewHolder.city.setText(jsObject.getString("city"));
						cityViewHolder.city.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					}else{
						cityViewHolder.city.setText(jsObject.getString("city"));
					}
			// 恢复已选中的城市
			for (int i = 0; i < citiesList.size(); i++) {
				// Matching is by city name, so a name held in citiesList re-checks every row with
				// that text.
				if(citiesList.get(i).equals(jsObject.getString("city"))){
					cityViewHolder.city.setChecked(true);
				}
			}
				}else{
					// In hot-only mode every row is hot, so all are bold, and earlier checks are
					// not restored here.
					JSONObject jsObject = (JSONObject) jsArrayChinaCopy.getJSONObject(position);
					cityViewHolder.city.setText(jsObject.getString("city"));
					cityViewHolder.city.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				}
				// The listener is attached after any restored setChecked(true), so restoring a row
				// does not add its name to citiesList a second time.
				MyDurationsListener changer = new MyDurationsListener();
				cityViewHolder.city.setOnCheckedChangeListener(changer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	public class CityHolder{
		public CheckBox city;
	}

	/**
	 * Each country is read with getString, so entries are plain strings; getItem returns the
	 * position when an entry is not a JSONObject.
	 */
	public class CountriesAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return OtherAsiaCountries.length();
		}
		@Override
		public Object getItem(int position) {
			Object jsonObject=position;
			try {
				jsonObject = OtherAsiaCountries.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position,View convertView, ViewGroup parent) {
			DurationsHolder durationsHolder = new DurationsHolder();
			View view = View.inflate(mActivity, R.layout.item_search_checkbox, null);
			durationsHolder.durations = (CheckBox) view.findViewById(R.id.cb_city_name);
			view.setTag(durationsHolder);
			durationsHolder.durations.setTag(position);
			try {
				// Each row gets its own listener, which records the checkbox text in otherList.
				MyOtherListener changer = new MyOtherListener();
				durationsHolder.durations.setOnCheckedChangeListener(changer);
				durationsHolder.durations.setText(OtherAsiaCountries.getString(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	public class DurationsHolder{
		public CheckBox durations;
	}

	@Override
	public void onClick(View v) {
									//tailorMyTrip切换页面用的动画
		ft = ((MainUi) mActivity).fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.iv_back:					//tailorMyTrip返回
			// The calendar panel is hidden before the back stack is popped.
			include_calendar.setVisibility(View.GONE);
			((MainUi) mActivity).fm.popBackStack();
			break;
		case R.id.iv_search:	//tailorMyTrip右上角搜索
			include_calendar.setVisibility(View.GONE);
			Search search = new Search();
			((MainUi) mActivity).addFragment(search, "search");
			break;
		case R.id.iv_left:
			include_calendar.setVisibility(View.GONE);
			((MainUi) mActivity).drawerLayout.openDrawer(3);
			break;
		case R.id.match_activity:		//点击页面空白处，隐藏日历和软键盘
			include_calendar.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.tv_arrival_content_calendar://tailormytrip点击到达日期弹出的日历
			// The keyboard is hidden first so it does not cover the calendar panel as it appears.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			include_calendar.setVisibility(View.VISIBLE);
			// year and month are captured for the listeners below; opening the calendar again
			// registers new listeners that replace the previous ones.
			final Calendar c = Calendar.getInstance();
			final int year = c.get(Calendar.YEAR);
			final int month = c.get(Calendar.MONTH);
			mTime = c.getTime();
			String[] ya = calendar.getYearAndmonth().split("-");
			calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1]))
					+ "  " + ya[0]);
			// 上一个月，不能早于当前月
			calendarLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The header is compared with the text built the same way for the current
					// month; Calendar.MONTH starts at 0, hence month + 1. When they match, the
					// left button does nothing.
					String now = calendarCenter.getText().toString().trim();
					if (!now
							.equals(ToolsMethod.replaceMonth(month + 1) + "  " + year)) {
						String[] ya = calendar.clickLeftMonth().split("-");
						calendarCenter.setText(ToolsMethod.replaceMonth(Integer
								.parseInt(ya[1]))
								+ "  " + ya[0]);
					}
				}
			});
			// 下一个月
			calendarRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moving forward has no limit.
					String[] ya = calendar.clickRightMonth().split("-");
					calendarCenter.setText(ToolsMethod.replaceMonth(Integer
							.parseInt(ya[1]))
							+ "  " + ya[0]);
				}
			});
			
			calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {
				@Override
				public void OnItemClick(Date selectedStartDate,
										Date selectedEndDate, Date downDate) {
					// Date.compareTo returns -1 only when mTime is earlier than downDate; a tap on
					// any other date leaves the panel open and the field unchanged.
					int compareTo = mTime.compareTo(downDate);
					// The tapped date is formatted as yyyy-MM-dd and passed through replace2 to
					// give the displayed text.
					String time = ToolsMethod.replace2(dateFormat
							.format(downDate));
					ToolsMethod.replace2(dateFormat
							.format(mTime));
					// 只接受晚于当前时间的日期
					if (compareTo == -1 ) { 
						tv_arrival_content_calendar.setText(time);
						include_calendar.setVisibility(View.GONE);
					} 
				}
			});
			break;
		case R.id.rl_more_cities: //点击全部城市后的效果
			tag  = true;
			rl_more_cities.setVisibility(View.GONE);//点击tailorMyTrip的全部城市一列后，隐藏自己
			include_calendar.setVisibility(View.GONE);
			// The grid rebuilds every row, so setting tag first makes getView switch to the full
			// city list and show hot cities in bold, while rows checked earlier are restored from
			// citiesList. getCount reads the list before getView, so it is switched here too.
			jsArrayChinaCopy = jsArrayChina;
			// Redraws the grid in full-list mode.
			cityAdapter.notifyDataSetChanged(); //刷新城市列表，显示全部城市
			break;
		case R.id.tv_submit:
			StringBuffer sb = new StringBuffer();
			// Empty children and infants fields are filled with "0" in the form itself, so they
			// pass validation and are sent as 0.
			if (TextUtils.isEmpty(UiUtils
					.getText(et_children_content))) {
				et_children_content.setText("0");
			}
			if (TextUtils.isEmpty(UiUtils
					.getText(et_infants_content))) {
				et_infants_content.setText("0");
			}
			// AbstractList.toString gives "[Beijing, Xi'an]", and stripping brackets and the
			// spaces after commas gives "Beijing,Xi'an". Spaces inside a name stay, so "Hong Kong"
			// is sent as it is.
			city = citiesList.toString().replace("[", "")
					.replace("]", "").replace(", ", ",");
			// Same joining as for the Chinese cities; with nothing checked, "[]" strips down to an
			// empty value.
			cityOther = otherList.toString().replace("[", "")
					.replace("]", "").replace(", ", ",");
			// The loading view is shown only after validation passes; submit hides it again on
			// every path.
			if (isOk()) {
				loading.setVisibility(View.VISIBLE);
				// Both branches append the same parameters in the same order and differ only in
				// data: with no arrival date it is sent as a bare "&data=", and otherwise the text
				// goes through ToolsMethod.replace and then encode.
				if (TextUtils				/*判断到达日期栏是不是为空的*/		
						.isEmpty(UiUtils.getText(tv_arrival_content_calendar))) {
					// Each value is URL-encoded in UTF-8, so "Hong Kong" becomes "Hong+Kong" and
					// "Beijing,Xi'an" becomes "Beijing%2CXi%27an", keeping the query's & and =
					// separators intact.
					sb.append(inquiry)
					.append(
							"?gender="
									+ encode(sp_full_name.getSelectedItem().toString())
									+ "&name="
									+ encode(UiUtils.getText(et_full_name_content)))
					.append(
							"&Nationality="
									+ encode(UiUtils.getText(et_nationality_content)))
					.append(
							"&Email="
									+ encode(UiUtils.getText(et_email_content)))
					.append(
							"&alternativeEmail="
									+ encode(UiUtils.getText(et_alternative_email_content)))
					.append(
							"&phone="
									+ encode(UiUtils.getText(et_phone_content)))
					.append(
							"&adults="
									+ encode(UiUtils.getText(et_adult_content)))
					.append(
							"&children="
									+ encode(UiUtils.getText(et_children_content)))
					.append(
							"&infats="
									+ encode(UiUtils.getText(et_infants_content)))
					.append(
							"&startingcity="
									+ encode(UiUtils.getText(et_starting_city))).append(
							"&data=")
					.append(
							"&endingcity="
									+ encode(UiUtils.getText(et_ending_city)))
					.append(
							"&chinaDes="
									+ encode(city))
					.append(
							"&otheraiaDes="
									+ encode(cityOther))
					.append(
							"&choice="
									+ encode(UiUtils.getText(tv_hotel_choice)))
					.append(
							"&Othercomments="
									+ encode(UiUtils.getText(et_content)));
				} else {
					// Same parameter list as above, with the arrival date filled into data.
					sb.append(inquiry)
					.append(
							"?gender="
									+ encode(sp_full_name.getSelectedItem().toString())
									+ "&name="
									+ encode(UiUtils.getText(et_full_name_content)))
					.append(
							"&Nationality="
									+ encode(UiUtils.getText(et_nationality_content)))
					.append(
							"&Email="
									+ encode(UiUtils.getText(et_email_content)))
					.append(
							"&alternativeEmail="
									+ encode(UiUtils.getText(et_alternative_email_content)))
					.append(
							"&phone="
									+ encode(UiUtils.getText(et_phone_content)))
					.append(
							"&adults="
									+ encode(UiUtils.getText(et_adult_content)))
					.append(
							"&children="
									+ encode(UiUtils.getText(et_children_content)))
					.append(
							"&infats="
									+ encode(UiUtils.getText(et_infants_content)))
					.append(
							"&startingcity="
									+ encode(UiUtils.getText(et_starting_city)))
					.append("&data="
									+ encode(ToolsMethod.replace(UiUtils.getText(tv_arrival_content_calendar))))
					.append(
							"&endingcity="
									+ encode(UiUtils.getText(et_ending_city)))
					.append(
							"&chinaDes="
									+ encode(city))
					.append(
							"&otheraiaDes="
									+ encode(cityOther))
					.append(
							"&choice="
									+ encode(UiUtils.getText(tv_hotel_choice)))
					.append(
							"&Othercomments="
									+ encode(UiUtils.getText(et_content)));
				}
				
					submit(sb.toString()); //tailorMyTrip提交数据
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order and only the first failure shows a message, an address that
	 * isEmail rejects included. The alternative email may be empty, but if it is filled in it must
	 * pass isEmail.
	 */
	private boolean isOk() {
		boolean isOk = false;
		// Required fields are checked in the order adults, nationality, hotel level, email, then
		// phone; the format of the email is checked only after all of them are present.
		if (TextUtils.isEmpty(UiUtils.getText(et_adult_content))) {
			ToolsMethod.showShort(mActivity,
					"Please enter Number of Adults.");
		} else if (TextUtils.isEmpty(UiUtils
				.getText(et_nationality_content))) {
			ToolsMethod.showShort(mActivity,
					"Please enter your nationality.");
		} else if (TextUtils.isEmpty(UiUtils.getText(tv_hotel_choice))) {
			ToolsMethod.showShort(mActivity,
					"Please choose your preferred hotel level");
		} else if (TextUtils.isEmpty(UiUtils.getText(et_email_content))) {
			ToolsMethod.showShort(mActivity,
					"Please enter your email address.");
		} else {
			if (TextUtils.isEmpty(UiUtils
					.getText(et_phone_content))) {
				ToolsMethod.showShort(mActivity,
						"Please enter your telephone number.");
			} else {

				if (ToolsMethod.isEmail(UiUtils
						.getText(et_email_content))) {
					if (ToolsMethod.isEmail(UiUtils
							.getText(et_email_content))) {
						// An empty alternative email is accepted; a filled one must pass isEmail
						// or the form is rejected.
						if (TextUtils.isEmpty(UiUtils
								.getText(et_alternative_email_content))
								|| (ToolsMethod
										.isEmail(UiUtils
												.getText(et_alternative_email_content)))) {
							isOk = true;
						} else {
							ToolsMethod.showShort(mActivity,
									"The email address is invalid, please correct it.");
						}
					}
				} else {
					ToolsMethod.showShort(mActivity,
							"The email address is invalid, please correct it.");
				}
			}
		}
		return isOk;
	}
	
	// Encodes a value for use in the query string
	private String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch that returns the
			// raw value is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void submit(String url){
		if (inquiry == null) {
			// No inquiry address is stored, so nothing can be sent.
			loading.setVisibility(View.GONE);
			ToolsMethod.showShort(mActivity, "Network requests failed.");
			return;
		}
		// The request is sent asynchronously, and either callback hides the loading view; onError
		// shows no message to the user.
		OkHttpUtils.get().url(url).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				loading.setVisibility(View.GONE);
			}
			@Override
			public void onResponse(String response, int id) {
				loading.setVisibility(View.GONE);
				ft = ((MainUi) mActivity).fm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				try {
					// Only a body exactly equal to "true" counts as success; any other text,
					// including different case or surrounding spaces, opens the Fail fragment.
					if (response.equals("true")) {
						Successfully successfully = new Successfully();
						((MainUi) mActivity).addFragment(successfully, "successfully");
					} else {
						Fail fail = new Fail();
						((MainUi) mActivity).addFragment(fail, "fail");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Tracks the checked other-country boxes by their trimmed text; remove drops the first equal
	 * entry, so each uncheck undoes one check.
	 */
	private class MyOtherListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			String city = buttonView.getText().toString().trim();
			if (isChecked) {
				otherList.add(city);
			} else {
				otherList.remove(city);
			}
		}
		
	}
	/**
	 * Tracks the checked Chinese city boxes the same way; citiesList both feeds chinaDes and
	 * restores checks when the full list is drawn.
	 */
	private class MyDurationsListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			String city = buttonView.getText().toString().trim();
			if (isChecked) {
				citiesList.add(city);
			} else {
				citiesList.remove(city);
			}
		}
	}
	
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position indexes codeList directly, since the adapter's getItem returns null; pop is
			// the popup most recently opened by showNumber.
			tv_hotel_choice.setText(codeList[position]);
			pop.dismiss();
		}
	}
}
