/*
 * Provides the tour search screen: it builds city and duration checkbox grids from a JSON config
 * stored under "tourSearch", sends the chosen filters as a GET query, and then opens a results
 * fragment or a no-results dialog. initView wires the title bar, the travel-type radio group and
 * the search button, and initData fills both grids. The checkbox listeners keep citiesList and
 * durationsList in step with the boxes. On search, noEmpty validates the choices, onClick encodes
 * the lists into pipe-separated query values, and getDataFromServer hands a non-empty reply to
 * SearchResult. The search path reads jsonArray and queryUrl, which are set only when initData
 * parses the config.
 */
package com.dalnevio.chinatours.base.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.dalnevio.chinatours.view.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnClickListener lets one onClick handle the drawer, back and search buttons by view
 * id.
 */
public class Search extends BaseFragment implements View.OnClickListener{

    private FragmentTransaction ft;
    private View view;
    private RadioGroup rg_main_bottom;
    private MyGridView gv_city, gv_durations;
    private TextView tv_search;
    /**
     * The position of each label sets its day code 1 to 4 in onClick, and each label with its
     * spaces removed must match a replace string there.
     */
    private String[] durations = new String[]{"1-5 days", "6-10 days", "11-15 days", "15+ days"};
    /**
     * City names from the config, with the last entry handled as the "Any" box.
     */
    private JSONArray jsonArray;
    private ArrayList<String> citiesList = new ArrayList<>();
    private ArrayList<String> durationsList = new ArrayList<>();
    private String city, day;
    /**
     * "10" marks that no travel type is chosen yet; the radio group sets "0" or "1", and noEmpty
     * blocks a search while it is still "10".
     */
    private String sg = "10";
    private String queryUrl;
    private LinearLayout loading;

    @Override
    protected View initView() {
        view = View.inflate(mActivity, R.layout.search, null);

        // 左上的返回按钮
        ImageView back = (ImageView) view.findViewById(R.id.iv_back);
        back.setOnClickListener(this);
        TextView title = (TextView) view.findViewById(R.id.tv_title_content);
        title.setText("Search");
        ImageView search = (ImageView) view.findViewById(R.id.iv_search);
        search.setVisibility(View.GONE);
        ImageView left = (ImageView) view.findViewById(R.id.iv_left);
        left.setOnClickListener(this);

        loading = (LinearLayout) view.findViewById(R.id.loading);
        // The loading view stays hidden until a search request is sent, and both request callbacks
        // hide it again.
        loading.setVisibility(View.GONE);

        // 单选框
        rg_main_bottom = (RadioGroup) view.findViewById(R.id.rg_main_bottom);
        rg_main_bottom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rb_private_tours:
                        sg = "0";
                        break;
                    case R.id.rb_small_group:
                        sg = "1";
                        break;
                    default:
                        break;
                }
            }
        });

        // 城市的gridView
        gv_city = (MyGridView) view.findViewById(R.id.gv_city);
        gv_durations = (MyGridView) view.findViewById(R.id.gv_durations);

        // 搜索按钮
        tv_search = (TextView) view.findViewById(R.id.tv_search);
        tv_search.setOnClickListener(this);

        return view;
    }

    @Override
    protected void initData() {
        // The default "" does not parse as a JSONObject, so the exception is caught, the grids get
        // no adapters, and jsonArray and queryUrl stay null.
        String config = ToolsMethod.get(mActivity, "tourSearch", "");
        if (config != null) {
            try {
                JSONObject jsObject = new JSONObject(config);
                jsonArray = jsObject.getJSONArray("city");
                queryUrl = jsObject.getString("query2");

                // 填充城市列表数据
                CityAdapter cityAdapter = new CityAdapter();
                gv_city.setAdapter(cityAdapter);

                // 填充时间段列表数据
                DurationsAdapter durationsAdapter = new DurationsAdapter();
                gv_durations.setAdapter(durationsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
            case R.id.tv_search:
                if (noEmpty()) {
                    // The city value is left empty when no city is chosen or when every real city
                    // is chosen (length - 1, leaving out "Any"), so the server gets no city filter
                    // in both cases.
                    if (citiesList.size() == jsonArray.length() - 1 || citiesList.size() == 0) {
                        city = "";
                    } else {
                        // For example, the list [Beijing, Shanghai] prints as "[Beijing,
                        // Shanghai]" and becomes "Beijing|Shanghai". Spaces inside a city name are
                        // removed as well.
                        city = citiesList.toString().replace("[", "").replace("]", "")
                                .replace(",", "|").replace(" ", "");
                    }
                    // When all four durations are checked, the day filter is left empty.
                    if (durationsList.size() == 4) {
                        day = "";
                    } else {
                        // For example, [1-5 days, 11-15 days] becomes "1-5days|11-15days" and then
                        // "1|3". The codes follow the order in which the boxes were checked, not
                        // their grid order.
                        day = durationsList.toString().replace("[", "").replace("]", "")
                                .replace(",", "|").replace(" ", "")
                                .replace("1-5days", "1")
                                .replace("6-10days", "2")
                                .replace("11-15days", "3")
                                .replace("15+days", "4");
                    }
                    // The loading view is shown after the asynchronous request starts, and the
                    // callbacks in getDataFromServer hide it.
                    getDataFromServer(queryUrl + "?sg=" + sg + "&city=" + city + "&day=" + day);
                    loading.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    // 校验数据是否完整
    private boolean noEmpty() {
        if (sg.equals("10")) {
            Toast.makeText(mActivity, "Please select your travel type.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Cities are not checked here, because an empty city list means any city.
        if(durationsList.size() == 0) {
            Toast.makeText(mActivity, "Please select durations!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void getDataFromServer(String url) {
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                loading.setVisibility(View.GONE);
                Toast.makeText(mActivity, "Network requests failed.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                loading.setVisibility(View.GONE);
                try {
                    // The reply "[]" means no tours matched, so the dialog is shown instead of a
                    // results page.
                    if(response.equals("[]")){
                        showPopupWindow();
                    }else {
                        // 把结果和旅行类型传到结果页面
                        SearchResult searchResult = new SearchResult();
                        // SearchResult receives the raw JSON reply and the travel type that was in
                        // effect when the request was sent.
                        Bundle bundle = new Bundle();
                        bundle.putString("content", response);
                        bundle.putString("sg", sg);
                        searchResult.setArguments(bundle);
                        ((MainUi) mActivity).addFragment(searchResult, "result");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showPopupWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final AlertDialog mAlertDialog = builder.create();
        View popub_window = UiUtils.inflateView(R.layout.alert_dialog);

        TextView back_to_search = (TextView) popub_window.findViewById(R.id.tv_back_to_search);
        back_to_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });
        TextView tailor_my_trip = (TextView) popub_window.findViewById(R.id.tv_tailor_my_trip);
        tailor_my_trip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ft = ((MainUi) mActivity).fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                TailorMyTrip tailorMyTrip = new TailorMyTrip();
                ((MainUi) mActivity).addFragment(tailorMyTrip, "resultDetails");
                mAlertDialog.dismiss();
            }
        });
        // Touches outside the dialog do not close it, so the user closes it with one of its two
        // buttons.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
        // The custom layout is set after show(), because an AlertDialog installs its own content
        // when it is first shown and would replace a layout set earlier.
        mAlertDialog.getWindow().setContentView(popub_window);
    }

    public class DurationsHolder {
        public CheckBox durations;
    }
    public class DurationsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return durations.length;
        }

        @Override
        public Object getItem(int i) {
            return durations[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so each box
            // starts unchecked.
            DurationsHolder durationsHolder = new DurationsHolder();
            View view1 = View.inflate(mActivity, R.layout.item_search_checkbox, null);
            durationsHolder.durations = (CheckBox) view1.findViewById(R.id.cb_city_name);
            view1.setTag(durationsHolder);
            durationsHolder.durations.setTag(i);
            // Each box gets its own listener, which uses the box's label text to update
            // durationsList.
            MyDurationsListener myDurationsListener = new MyDurationsListener();
            durationsHolder.durations.setOnCheckedChangeListener(myDurationsListener);
            durationsHolder.durations.setText(durations[i]);
            return view1;
        }
    }
    /**
     * Stays true until the "Any" box is first rendered, so the default check is applied once and
     * is not repeated when the grid draws that row again.
     */
    private boolean tag = true;

    // 城市holder
    public class CityHolder {
        public CheckBox city;
    }

    // 城市adapter
    public class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return jsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            // Falls back to the Integer position when the entry cannot be read as a string.
            Object s = i;
            try {
                s = jsonArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return s;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CityHolder cityViewHolder = new CityHolder();
            View view1 = View.inflate(mActivity, R.layout.item_search_checkbox, null);
            cityViewHolder.city = (CheckBox) view1.findViewById(R.id.cb_city_name);
            view1.setTag(cityViewHolder);
            try {
                cityViewHolder.city.setText(jsonArray.getString(i));
                // The default check runs before the listener is attached, so it does not fire
                // MyCityListener and citiesList stays empty, which matches "Any".
                if (i == jsonArray.length() - 1 && tag) {
                    cityViewHolder.city.setChecked(true);
                    tag = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyCityListener cityListener = new MyCityListener();
            cityViewHolder.city.setOnCheckedChangeListener(cityListener);
            return view1;
        }
    }

    /**
     * Keeps citiesList equal to the checked city boxes and keeps "Any" exclusive with specific
     * cities. It expects "Any" at grid child jsonArray.length() - 1 and each other city at its own
     * position.
     */
    private class MyCityListener implements CompoundButton.OnCheckedChangeListener {
        private boolean tagAny;

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                if (compoundButton.getText().equals("Any")) {
                    // Unchecking each other box fires that box's listener, which removes its name,
                    // and the list is also cleared directly.
                    for (int i = 0; i < jsonArray.length() - 1; i++) {
                        CheckBox checkBox = (CheckBox) gv_city.getChildAt(i);
                        checkBox.setChecked(false);
                        citiesList.clear();
                    }
                } else {
                    // 如果是别的城市就加入数组
                    citiesList.add((String) compoundButton.getText());
                    if (citiesList.size() == 0) {
                        ((CheckBox) gv_city.getChildAt(jsonArray.length() - 1)).setChecked(true);
                    } else {
                        ((CheckBox) gv_city.getChildAt(jsonArray.length() - 1)).setChecked(false);
                        tagAny = false;
                    }
                }
            } else {
                if (compoundButton.getText().equals("Any") && tagAny) {
                    compoundButton.setChecked(true);
                    citiesList.clear();
                } else {
                    // When the last specific city is removed, "Any" is checked again. Its listener
                    // then unchecks the other boxes, which are already clear, and empties the
                    // list.
                    citiesList.remove(compoundButton.getText());
                    if (citiesList.size() == 0) {
                        ((CheckBox) gv_city.getChildAt(jsonArray.length() - 1)).setChecked(true);
                    } else {
                        ((CheckBox) gv_city.getChildAt(jsonArray.length() - 1)).setChecked(false);
                        tagAny = false;
                    }
                }
            }
        }
    }

    private class MyDurationsListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The label is trimmed before use. remove() deletes the first equal string, so
            // checking and then unchecking a box leaves the list unchanged.
            String duration = compoundButton.getText().toString().trim();
            if (b) {
                durationsList.add(duration);
            } else {
                durationsList.remove(duration);
            }
        }
    }
}
