/*
 * Shows a free-inquiry form for one tour, checks the traveller's answers, and sends them as a GET
 * query to an inquiry address taken from stored settings. initView inflates the layout and routes
 * taps on the form's views to the single onClick handler, and initData loads the inquiry address
 * and the tour code and text from the fragment arguments. On submit, onClick fills blank counts
 * with zero and asks isOk to validate. If that passes, it builds the query and hands it to submit,
 * whose response opens either a success or a failure screen. The pop-up calendar sets the arrival
 * date, and navigation taps, taps on blank space and the soft keyboard appearing all hide it.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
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
 * Implements View.OnClickListener so that one onClick, switching on the view id, serves every view
 * registered in initView.
 */
public class FreeInquirySG extends BaseFragment implements View.OnClickListener {

    /**
     * Base address for the request, read in initData; it stays null when the stored value is
     * missing or has no inquiry key, and submit checks for that.
     */
    private String inquiry;
    private TextView tv_content;
    /**
     * Tour code from the fragment arguments; unlike the other query values, it is appended without
     * URL encoding.
     */
    private String code;
    /**
     * Turns a chosen calendar day into year-month-day text before ToolsMethod.replace2 reshapes it
     * for display.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private EditText et_full_name_content;
    private EditText et_nationality_content;
    private EditText et_email_content;
    private EditText et_alternative_email_content;
    private EditText et_phone_content;
    private EditText et_adult_content;
    private RelativeLayout include_calendar;
    /**
     * Moment the calendar was last opened; a tapped day is accepted only if it is strictly after
     * this instant.
     */
    private Date mTime;
    private CalendarView calendar;
    private ImageButton calendarLeft;
    private TextView calendarCenter;
    private ImageButton calendarRight;
    private TextView tv_arrival_content_calendar;
    private TextView mSubmit;
    private LinearLayout loading;
    private Spinner sp_full_name;
    private FragmentTransaction ft;
    private EditText et_children_content;
    private EditText et_infants_content;
    private EditText et_twin;
    private EditText et_double;
    private EditText et_single;
    private EditText et_other;

    @Override
    protected View initView() {
        // 布局文件
        View view = View.inflate(mActivity, R.layout.free_inquiry_sg, null);
        // 返回
        ImageView iv_return = (ImageView) view.findViewById(R.id.iv_back);
        iv_return.setOnClickListener(this);
        // 标题
        TextView tv_title_content = (TextView) view.findViewById(R.id.tv_title_content);
        tv_title_content.setVisibility(View.VISIBLE);
        tv_title_content.setText("Free Inquiry");
        // 拿去的主要数据
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        // 跳转搜索布局
        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        // 显示侧边菜单栏
        ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        // 空白处点击隐藏日历
        LinearLayout match_activity = (LinearLayout) view.findViewById(R.id.match_activity);
        match_activity.setOnClickListener(this);
        // mLoading
        loading = (LinearLayout) view.findViewById(R.id.loading);
        // 日历布局
        include_calendar = (RelativeLayout) view.findViewById(R.id.include_calendar);
        // 添加日历
        calendar = (CalendarView) view.findViewById(R.id.calendar);
        calendar.setSelectMore(false); //单选
        calendarLeft = (ImageButton) view.findViewById(R.id.calendarLeft);
        calendarCenter = (TextView) view.findViewById(R.id.calendarCenter);
        calendarRight = (ImageButton) view.findViewById(R.id.calendarRight);
        // The calendar reports its month as "year-month", so index 0 is the year and index 1 the
        // month number, and the label reads month name, two spaces, then year; for "Y-7" the label
        // is replaceMonth(7), two spaces, then Y.
        String[] ya = calendar.getYearAndmonth().split("-");
        calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1])) + "  " + ya[0]);
        // Number of Adults
        et_adult_content = (EditText) view.findViewById(R.id.et_adult_content);
        et_adult_content.setOnClickListener(this);
        // Number of Children
        et_children_content = (EditText) view.findViewById(R.id.et_children_content);
        et_children_content.setOnClickListener(this);
        // Number of Infants
        et_infants_content = (EditText) view.findViewById(R.id.et_infants_content);
        et_infants_content.setOnClickListener(this);
        // Date of Arrival
        tv_arrival_content_calendar = (TextView) view.findViewById(R.id.tv_arrival_content_calendar);
        tv_arrival_content_calendar.setOnClickListener(this);
        // Twin beds
        et_twin = (EditText) view.findViewById(R.id.et_twin);
        et_twin.setOnClickListener(this);
        // Double beds
        et_double = (EditText) view.findViewById(R.id.et_double);
        et_double.setOnClickListener(this);
        // Single beds
        et_single = (EditText) view.findViewById(R.id.et_single);
        et_single.setOnClickListener(this);
        // Other wishes
        et_other = (EditText) view.findViewById(R.id.et_other);
        et_other.setOnClickListener(this);
        // Full Name
        sp_full_name = (Spinner) view.findViewById(R.id.sp_full_name);
        et_full_name_content = (EditText) view.findViewById(R.id.et_full_name_content);
        et_full_name_content.setOnClickListener(this);
        // Nationality
        et_nationality_content = (EditText) view.findViewById(R.id.et_nationality_content);
        et_nationality_content.setOnClickListener(this);
        // email
        et_email_content = (EditText) view.findViewById(R.id.et_email_content);
        et_email_content.setOnClickListener(this);
        // alternative email
        et_alternative_email_content = (EditText) view.findViewById(R.id.et_alternative_email_content);
        et_alternative_email_content.setOnClickListener(this);
        // phone content
        et_phone_content = (EditText) view.findViewById(R.id.et_phone_content);
        et_phone_content.setOnClickListener(this);

        // Submit
        mSubmit = (TextView) view.findViewById(R.id.tv_submit);
        mSubmit.setOnClickListener(this);
        // 软键盘弹出时隐藏日历
        IMMListenerRelativeLayout rl_root = (IMMListenerRelativeLayout) view.findViewById(R.id.rl_root);
        // Hides the calendar whenever the soft keyboard opens so the two never cover the form
        // together; nothing is restored when the keyboard closes.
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

    @Override
    protected void initData() {

        // The fallback is an empty string; if the stored value is absent or lacks an inquiry key,
        // the JSONException is caught and inquiry stays null.
        String tour_sg = ToolsMethod.get(mActivity, "tour_sg", "");
        try {
            JSONObject jsonObject = new JSONObject(tour_sg);
            inquiry = jsonObject.getString("inquiry");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Requires the fragment to be created with arguments holding "code" and "content"; without
        // a bundle, the next line would throw.
        Bundle bundle = getArguments();
        code = bundle.getString("code");
        tv_content.setText("You are inquiring about:\n" + bundle.getString("content"));
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Used by the blank-area and arrival-date taps to close the soft keyboard before the
        // calendar shows.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.match_activity:
                include_calendar.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.iv_left:
                include_calendar.setVisibility(View.GONE);
                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.tv_arrival_content_calendar:
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                include_calendar.setVisibility(View.VISIBLE);

                // Captures the current year and zero-based month as final locals for the
                // left-arrow listener, and records now as mTime for the date check.
                Calendar c = Calendar.getInstance();
                final int year = c.get(Calendar.YEAR);
                final int month = c.get(Calendar.MONTH);
                mTime = c.getTime();

                String[] ya = calendar.getYearAndmonth().split("-");
                calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1])) + "  " + ya[0]);

                // The arrow and day listeners are set again on every opening, so each one sees the
                // year, month and mTime from that opening.
                calendarLeft.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 不能翻到当前月之前
                        String now = UiUtils.getText(calendarCenter);
                        // Paging back stops at the current month: Calendar.MONTH counts from 0, so
                        // month 4 becomes replaceMonth(5), and when the label equals that text
                        // plus two spaces and the year, the tap does nothing.
                        if (!now.equals(ToolsMethod.replaceMonth(month + 1) + "  " + year)) {
                            String[] ya = calendar.clickLeftMonth().split("-");
                            calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1])) + "  " + ya[0]);
                        }
                    }
                });

                calendarRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] ya = calendar.clickRightMonth().split("-");
                        calendarCenter.setText(ToolsMethod.replaceMonth(Integer.parseInt(ya[1])) + "  " + ya[0]);
                    }
                });

                calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

                    @Override
                    public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
                        // 只接受今天之后的日期
                        int intDateSum = mTime.compareTo(downDate);
                        String sp = ToolsMethod.replace2(dateFormat.format(downDate));
                        String ep = ToolsMethod.replace2(dateFormat.format(mTime));
                        if (intDateSum == -1) {
                            tv_arrival_content_calendar.setText(sp);
                            include_calendar.setVisibility(View.GONE);
                        }
                    }
                });

                break;
            case R.id.tv_submit: // 提交
                StringBuffer buffer = new StringBuffer();

                // Blank child, infant and room counts are written back as "0" before validation,
                // so the form itself shows the zeros and the query sends 0 rather than an empty
                // value.
                if (TextUtils.isEmpty(UiUtils.getText(et_children_content))) {
                    et_children_content.setText("0");
                }
                if (TextUtils.isEmpty(UiUtils.getText(et_infants_content))) {
                    et_infants_content.setText("0");
                }
                if (TextUtils.isEmpty(UiUtils.getText(et_twin))) {
                    et_twin.setText("0");
                }
                if (TextUtils.isEmpty(UiUtils.getText(et_double))) {
                    et_double.setText("0");
                }
                if (TextUtils.isEmpty(UiUtils.getText(et_single))) {
                    et_single.setText("0");
                }

                // Only after validation does the loading view appear; submit hides it again on
                // every outcome.
                if (isOk()) {
                    loading.setVisibility(View.VISIBLE);
                    // Builds the query from the base address and each field, URL-encoded as UTF-8;
                    // the name joins the spinner choice and the typed name with no separator, so
                    // "Ms." and "Ann Lee" give "Ms.Ann+Lee". If inquiry is null, the buffer starts
                    // with the text "null", but submit tests the field before sending.
                    buffer.append(inquiry).
                            append("?name=" + encode(sp_full_name.getSelectedItem().toString() + UiUtils.getText(et_full_name_content))).
                            append("&Nationality=" + encode(UiUtils.getText(et_nationality_content))).
                            append("&Email=" + encode(UiUtils.getText(et_email_content))).
                            append("&alternativeEmail=" + encode(UiUtils.getText(et_alternative_email_content))).
                            append("&phone=" + encode(UiUtils.getText(et_phone_content))).
                            append("&adults=" + encode(UiUtils.getText(et_adult_content))).
                            append("&children=" + encode(UiUtils.getText(et_children_content))).
                            append("&infats=" + encode(UiUtils.getText(et_infants_content))).
                            append("&Tourcode=" + code).
                            append("&data=" + encode(ToolsMethod.replace(UiUtils.getText(tv_arrival_content_calendar)))).
                            append("&twin=" + encode(UiUtils.getText(et_twin))).
                            append("&doubles=" + encode(UiUtils.getText(et_double))).
                            append("&single=" + encode(UiUtils.getText(et_single))).
                            append("&other=" + encode(UiUtils.getText(et_other)));

                    submit(buffer.toString());
                }
                break;
            case R.id.iv_back:
                include_calendar.setVisibility(View.GONE);
                ((MainUi) mActivity).fm.popBackStack();
                break;
            case R.id.iv_search:
                include_calendar.setVisibility(View.GONE);
                // Opens search as a new fragment on top of this form, after hiding the calendar.
                Search searchfragment = new Search();
                ((MainUi) mActivity).addFragment(searchfragment, "search");
                break;
        }
    }

    // 查询参数编码
    private static String encode(String value) {
        // A null value stays null here, and the string concatenation at the call site then turns
        // it into the text "null".
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback to the raw
            // value should not normally be reached.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Returns true only when adults, nationality, arrival date, email and phone are all filled and
     * the email passes isEmail; the alternative email may be blank, but if filled it must also
     * pass. Checks run in this order, so each click shows at most one prompt, for the first
     * missing or invalid field.
     */
    private boolean isOk() {
        // Stays false unless a final email check passes, so every branch that shows a prompt
        // returns false.
        boolean flag = false;

        if (TextUtils.isEmpty(UiUtils.getText(et_adult_content))) {
            ToolsMethod.showShort(mActivity, "Please enter Number of Adults.");
        } else if (TextUtils.isEmpty(UiUtils.getText(et_nationality_content))) {
            ToolsMethod.showShort(mActivity, "Please enter your nationality.");
        } else if (TextUtils.isEmpty(UiUtils.getText(tv_arrival_content_calendar))) {
            ToolsMethod.showShort(mActivity, "Please enter date of arrival.");
        } else if (TextUtils.isEmpty(UiUtils.getText(et_email_content))) {
            ToolsMethod.showShort(mActivity, "Please enter your email address.");
        } else if (TextUtils.isEmpty(UiUtils.getText(et_phone_content))) {
            ToolsMethod.showShort(mActivity, "Please enter your telephone number.");
        } else if (ToolsMethod.isEmail(UiUtils.getText(et_email_content))) {
            if (TextUtils.isEmpty(UiUtils.getText(et_alternative_email_content))) {
                flag = true;
            } else {
                if (ToolsMethod.isEmail(UiUtils.getText(et_alternative_email_content))) {
                    flag = true;
                } else {
                    ToolsMethod.showShort(mActivity, "The email address is invalid, please correct it.");
                }
            }
        } else {
            ToolsMethod.showShort(mActivity, "The email address is invalid, please correct it.");
        }

        return flag;
    }

    private void submit(String url) {
        // Guards against sending a request when initData found no stored inquiry address, and
        // clears the loading view so the form can be used again.
        if (inquiry == null) {
            // No inquiry address is stored, so nothing can be sent.
            loading.setVisibility(View.GONE);
            ToolsMethod.showShort(mActivity, "Network requests failed.");
            return;
        }
        // Sends the finished address as an asynchronous GET; control returns at once, and the
        // outcome arrives through the callback below.
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a failed request, only the loading view is cleared; no message or
                        // fragment is shown, so the user can tap submit again.
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        loading.setVisibility(View.GONE);
                        ft = ((MainUi) mActivity).fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                        try {
                            // The body must be exactly the text "true", matching case with no
                            // extra whitespace, to open the success screen; any other body, such
                            // as "false" or an error page, opens the failure screen.
                            if (response.equals("true")) {
                                Successfully sf = new Successfully();

                                ((MainUi) mActivity).addFragment(sf, "successfully");
                            } else {
                                Fail ff = new Fail();
                                ((MainUi) mActivity).addFragment(ff, "fail");
                            }
                        } catch (Exception e) {
                            // Errors while adding the result fragment are only logged, so the form
                            // stays visible with the loading view already hidden.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
