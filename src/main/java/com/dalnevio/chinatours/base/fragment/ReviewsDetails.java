/*
 * Shows the details of one customer review chosen on the list page. initData reads the arguments
 * set by Reviews: the "detail" URL prefix, the review "id" and an optional "url". It requests the
 * prefix followed by the id and fills the text views from the first object of the returned JSON
 * array. Whether "url" was non-empty only decides whether the picture view is shown; the image
 * itself comes from the response's "photo" field. Touches on the scroll view hide the back-to-top
 * button while moving and show it again on release.
 */
package com.dalnevio.chinatours.base.fragment;

import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer Reviews details page
 */
public class ReviewsDetails extends BaseFragment implements View.OnClickListener {

    private TextView tv_clients;
    private TextView tv_country;
    private SimpleDraweeView iv_tours_picture;
    private TextView tv_content;
    private FragmentTransaction ft;
    private ImageView iv_round;
    private TextView tv_itinerary;
    private TextView tv_date;
    /**
     * True when the list entry had a photo; read in onResponse to show or hide the picture view.
     */
    private boolean urlContent;
    private TextView tv_email;
    private ScrollView sv;

    @Override
    protected View initView() {

        View view = View.inflate(mActivity, R.layout.reviews_detail, null);

        sv = (ScrollView) view.findViewById(R.id.sv);

        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        TextView tv_title_content = (TextView) view
                .findViewById(R.id.tv_title_content);
        tv_title_content.setVisibility(View.VISIBLE);
        tv_title_content.setText("China Tour Reviews");

        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);

        ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);

        tv_clients = (TextView) view.findViewById(R.id.tv_clients);
        tv_country = (TextView) view.findViewById(R.id.tv_country);
        tv_email = (TextView) view.findViewById(R.id.tv_email);
        tv_itinerary = (TextView) view.findViewById(R.id.tv_itinerary);
        iv_tours_picture = (SimpleDraweeView) view
                .findViewById(R.id.iv_tours_picture);
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_date = (TextView) view.findViewById(R.id.tv_date);
        iv_round = (ImageView) view.findViewById(R.id.iv_round);
        iv_round.setOnClickListener(this);

        // Hide the back-to-top button while scrolling
        sv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:

                        // Hidden while the finger moves so it does not cover content during the
                        // scroll.
                        iv_round.setVisibility(View.GONE);

                        break;
                    case MotionEvent.ACTION_UP:

                        // Shown again once the finger lifts, so it can be tapped to return to the
                        // top.
                        iv_round.setVisibility(View.VISIBLE);

                        break;
                    default:
                        break;

                }

                return false;
            }

        });

        return view;
    }

    @Override
    protected void initData() {
        // Getting Bundle got from last page
        Bundle bundle = getArguments();
        String url = bundle.getString("url");

        // The url string itself is only tested for emptiness here; the picture's address is taken
        // from the server response.
        if (TextUtils.isEmpty(url)) {

            urlContent = false;

        } else {

            urlContent = true;

        }

        // Getting data from server
        getDataFromServer(bundle.getString("detail") + bundle.getString("id"));

    }

    /*
     * Getting data from server
     */
    private void getDataFromServer(String url) {
        StringCallback stringCallback = new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                ToolsMethod.showShort(mActivity, "Network requests failed.");
            }

            @Override
            public void onResponse(String response, int id) {

                try {

                    String result = new String(response);

                    if (result != null) {

                        JSONArray jsArray = new JSONArray(result);
                        // Only the first element is used; an empty array throws, is caught below,
                        // and the views keep their layout defaults.
                        JSONObject jsObject = jsArray.getJSONObject(0);

                        tv_clients.setText("Clients: "
                                + jsObject.getString("guest"));
                        tv_country.setText("Country: "
                                + jsObject.getString("country"));

                        // An empty email hides its row instead of showing the "Email:" label
                        // alone.
                        if (!TextUtils.isEmpty(jsObject.getString("email"))) {

                            tv_email.setText("Email:"
                                    + jsObject.getString("email"));

                        } else {

                            tv_email.setVisibility(View.GONE);
                        }

                        if (urlContent) {

                            // The picture address comes from the response, not from the "url"
                            // argument.
                            iv_tours_picture.setImageURI(Uri.parse(jsObject
                                    .getString("photo")));

                        } else {

                            iv_tours_picture.setVisibility(View.GONE);

                        }

                        tv_itinerary.setText("Itinerary: "
                                + jsObject.getString("itinerary"));
                        tv_date.setText(jsObject.getString("date"));
                        tv_content.setText(jsObject.getString("content"));

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

        };
        OkHttpUtils.get().url(url).build().execute(stringCallback);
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

                ft.hide(this);

                ((MainUi) mActivity).fm.popBackStack();
                break;
            case R.id.iv_search:

                Search search = new Search();

                ((MainUi) mActivity).addFragment(search, "search");

                break;
            case R.id.iv_round:

                // Jumps straight to the top, with no smooth animation.
                sv.setScrollY(0);

                break;
            default:
                break;

        }

    }

}
