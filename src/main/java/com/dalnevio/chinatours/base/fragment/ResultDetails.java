/*
 * Shows one tour's detail page in a web view and routes some in-page links to the native inquiry
 * forms. initData reads the fragment arguments and loads the stored "detail" address plus the
 * tour's url argument. It also sets the bottom bar for small-group or other tours and marks the
 * favourite button if the code is in the "MyFavourite" store. getDataFromServer installs a
 * WebViewClient that hides the spinner, may show a one-time dialog, and sends matching links to
 * FreeInquiryForm, FreeInquirySG or FreeInquiry. onClick handles the header buttons, the inquiry
 * buttons, scroll-to-top and the favourite toggle, which rewrites the shared store.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.utils.UiUtils;
import com.dalnevio.chinatours.view.MyWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ResultDetails extends BaseFragment implements View.OnClickListener {

    private TextView tv_tailor_my_trip, title, tv_free_inquiry, tv_free_inquiry_sg;
    private FragmentTransaction ft;

    /**
     * code, tp and content come from the arguments and are passed on to the inquiry forms. sg
     * selects the bottom bar, and "1" marks a small-group tour.
     */
    private String code, sg = "1", tp, content;
    private ImageView iv_top;
    private ImageView iv_favorite;
    /**
     * A counter read from the store in initData; onPageFinished compares it with 3 to decide
     * whether the dialog is due.
     */
    private int number;
    private MyWebView mWebView;
    private LinearLayout ll_bottom;
    private LinearLayout ll_bottom_sg;
    private LinearLayout loading;

    private int ScrollY;
    /**
     * Tracks whether code is currently in the stored favourites. It is set in initData and flipped
     * by the favourite button.
     */
    private boolean isMyFavourite = false;

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    @Override
    protected View initView() {
        View view = View.inflate(mActivity, R.layout.details, null);
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        title = (TextView) view.findViewById(R.id.tv_title_content);
        title.setVisibility(View.VISIBLE);
        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        mWebView = (MyWebView) view.findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is enabled because the loaded pages run scripts, and the wide viewport lets a
        // page's viewport meta tag set the layout width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        loading = (LinearLayout) view.findViewById(R.id.loading);
        ll_bottom = (LinearLayout) view.findViewById(R.id.ll_bottom);
        ll_bottom_sg = (LinearLayout) view.findViewById(R.id.ll_bottom_sg);
        tv_free_inquiry = (TextView) view.findViewById(R.id.tv_free_inquiry);
        tv_free_inquiry.setOnClickListener(this);
        tv_free_inquiry_sg = (TextView) view.findViewById(R.id.tv_free_inquiry_sg);
        tv_free_inquiry_sg.setOnClickListener(this);
        tv_tailor_my_trip = (TextView) view.findViewById(R.id.tv_tailor_my_trip);
        tv_tailor_my_trip.setOnClickListener(this);

        iv_top = (ImageView) view.findViewById(R.id.iv_top);
        iv_top.setOnClickListener(this);

        iv_favorite = (ImageView) view.findViewById(R.id.iv_favorite);
        iv_favorite.setOnClickListener(this);

        mWebView.setOnScrollChangedCallback(new MyWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int dx, int dy) {
                // Only hides the scroll-to-top button once the page is back at the top; showing it
                // is left to the touch handler.
                if (mWebView.getScrollY() == 0) {
                    iv_top.setVisibility(View.GONE);
                }
            }
        });


        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The floating top and favourite buttons are hidden while a finger is down or
                // moving, and come back on release. The top button only returns if the page is
                // scrolled away from the top.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_top.setVisibility(View.GONE);
                        iv_favorite.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mWebView.getScrollY() == 0) {
                            iv_top.setVisibility(View.GONE);
                        } else {
                            iv_top.setVisibility(View.VISIBLE);
                        }
                        iv_favorite.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        iv_top.setVisibility(View.GONE);
                        iv_favorite.setVisibility(View.GONE);
                        break;
                    default:

                        break;
                }
                // Returning false leaves the event unconsumed, so the web view still scrolls and
                // follows links.
                return false;
            }
        });
        return view;
    }

    @SuppressLint("NewApi")
    @Override
    protected void initData() {
        number = Integer.parseInt(ToolsMethod.get(mActivity, "number", "0"));
        boolean open = Boolean.parseBoolean(ToolsMethod.get(mActivity, "open", "false"));
        // Once the dialog has been shown ("open" is true), the counter is pinned at 15.
        if (open) {
            ToolsMethod.set(mActivity, "number", "15");
        }

        Bundle args = getArguments();
        // The arguments must supply code and sg, because both are dereferenced below. The page is
        // the stored "detail" address followed by the tour's url argument.
        code = args.getString("code");
        sg = args.getString("sg");
        tp = args.getString("tp");
        content = args.getString("content");

        getDataFromServer(ToolsMethod.get(mActivity, "detail", "") + args.getString("url"));

        // Only one of the two bottom bars is visible: ll_bottom_sg for sg "1" and ll_bottom for
        // any other value.
        if (sg.equals("1")) {
            ll_bottom_sg.setVisibility(View.VISIBLE);
            ll_bottom.setVisibility(View.GONE);
        } else {
            ll_bottom_sg.setVisibility(View.GONE);
            ll_bottom.setVisibility(View.VISIBLE);
        }
        // Turns "[A, B]" into ["A", "B"], since "[|]" is a regex character class matching "|". The
        // loop then marks the button if any entry equals code.
        String[] myFavourites = ToolsMethod.get(mActivity, "MyFavourite", "").replace("[", "").replace("]", "").replace(", ", "|").split("[|]");
        for (int i = 0; i < myFavourites.length; i++) {
            if (code.equals(myFavourites[i])) {
                isMyFavourite = true;
                iv_favorite.setBackgroundResource(R.drawable.border_backgroud_orange_and_orange);
                iv_favorite.setImageResource(R.mipmap.btn_liked);
                iv_favorite.setPadding(UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp));
            }
        }
    }

    /**
     * The page is requested before the client is set, and every later navigation passes through
     * the client below.
     */
    private void getDataFromServer(String url) {
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading.setVisibility(View.GONE);

                // The dialog is shown at most once: after it appears, "open" becomes true and the
                // check below fails. A stored "noOpen" of true suppresses it as well.
                if (number >= 3) {
                    boolean noOpen = Boolean.parseBoolean(ToolsMethod.get(mActivity, "noOpen", "false"));
                    boolean open = Boolean.parseBoolean(ToolsMethod.get(mActivity, "open", "false"));
                    if (!noOpen && !open) {
                        //显示对话框
                        ToolsMethod.showDialog(mActivity);
                        ToolsMethod.set(mActivity, "number", "15");
                        ToolsMethod.set(mActivity, "open", "true");
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // contains() and split() both match ".asp?" literally; the cut falls at its first
                // occurrence.
                boolean isFree = url.contains(".asp?");
                if (isFree) {
                    String[] contains = url.split(Pattern.quote(".asp?"));
                    // The query is split on "&", and the first two parameters are taken as city
                    // and code. For "x.asp?city=Xi&code=T1" this gives city "Xi" and code "T1"; a
                    // shorter query throws here.
                    String[] s = contains[1].split("&");
                    String[] city = s[0].split("=");
                    // This local array hides the code field inside this branch only.
                    String[] code = s[1].split("=");
                    ft = ((MainUi) mActivity).fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    FreeInquiryForm freeInquiryForm = new FreeInquiryForm();
                    Bundle args = new Bundle();
                    args.putString("city", city[1]);
                    args.putString("code", code[1]);
                    freeInquiryForm.setArguments(args);
                    ((MainUi) mActivity).addFragment(freeInquiryForm, "freeInquiryForm");
                } else {
                    // Only these two exact addresses are handled natively. The second one contains
                    // ".asp" but not ".asp?", so it reaches this switch.
                    switch (url) {
                        case "equ://www.app-host.example/group/tour07.htm":
                            gotoFreeInquirySG();
                            break;
                        case "itinerary://secure.app-host.example/reserve/tour.asp":
                            ft = ((MainUi) mActivity).fm.beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            FreeInquiry freeInquiry = new FreeInquiry();
                            Bundle args = new Bundle();
                            args.putString("code", code);
                            args.putString("content", content);
                            args.putString("tp", tp);
                            freeInquiry.setArguments(args);
                            ((MainUi) mActivity).addFragment(freeInquiry, "freeInquiry");
                            break;
                        default:
                            // Every other link is loaded again in the same web view. Because the
                            // method returns true, that load is done here and not by the web view
                            // itself.
                            mWebView.loadUrl(url);
                            break;
                    }
                }
                return true;
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // The transaction only sets a transition. The fragments are added through the activity's
        // addFragment.
        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.iv_left:
                //打开左侧菜单
                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
                break;

            case R.id.iv_back:
                ((MainUi) mActivity).fm.popBackStack();
                break;

            case R.id.iv_search:
                Search search = new Search();
                ((MainUi) mActivity).addFragment(search, "search");
                break;

            case R.id.tv_free_inquiry:
                FreeInquiry freeInquiry = new FreeInquiry();
                args.putString("code", code);
                args.putString("content", content);
                args.putString("tp", tp);
                freeInquiry.setArguments(args);
                ((MainUi) mActivity).addFragment(freeInquiry, "freeInquiry");
                break;

            case R.id.tv_free_inquiry_sg:
                gotoFreeInquirySG();
                break;
            case R.id.tv_tailor_my_trip:
                TailorMyTrip tailorMyTrip = new TailorMyTrip();
                ((MainUi) mActivity).addFragment(tailorMyTrip, "resultDetails");
                break;
            case R.id.iv_top:
                mWebView.scrollTo(0, 0);
                break;
            case R.id.iv_favorite:
                // The codes are kept under "MyFavourite" as a list string "[A, B]", the store that
                // initData, MyFavourite and SmallGroupPrivateDetail read. An empty store splits to
                // [""], which is dropped.
                ArrayList<String> myFavourites = new ArrayList<String>(Arrays.asList(ToolsMethod.get(mActivity, "MyFavourite", "").replace("[", "").replace("]", "").split(", ")));
                myFavourites.remove("");
                // Removing and adding both change the in-memory list, update the icon to match the
                // new state and then fall through to the single write below.
                if (isMyFavourite) {
                    ToolsMethod.showShort(mActivity, "Remove from Favorites.");
                    isMyFavourite = false;
                    // Removes only the first matching entry.
                    myFavourites.remove(code);

                    iv_favorite.setBackgroundResource(R.drawable.border_backgroud_gray_and_gray);
                    iv_favorite.setImageResource(R.mipmap.favorite);
                    iv_favorite.setPadding(UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp));
                } else {
                    isMyFavourite = true;
                    ToolsMethod.showShort(mActivity, "Add to Favorites.");
                    // Appended at the end, so favourites keep the order in which they were added.
                    myFavourites.add(code);

                    iv_favorite.setBackgroundResource(R.drawable.border_backgroud_orange_and_orange);
                    iv_favorite.setImageResource(R.mipmap.btn_liked);
                    iv_favorite.setPadding(UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp), UiUtils.getDimen(R.dimen.dimens_12dp));
                }
                // Writes back in ArrayList.toString form, for example "[A, B]", the same form that
                // initData and MyFavourite parse.
                ToolsMethod.set(mActivity, "MyFavourite", myFavourites.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Opens the small-group inquiry form with code and content but not tp. It is reached both from
     * the bottom button and from the first fixed link in shouldOverrideUrlLoading.
     */
    private void gotoFreeInquirySG() {
        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        FreeInquirySG freeInquirySG = new FreeInquirySG();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putString("content", content);
        freeInquirySG.setArguments(args);
        ((MainUi) mActivity).addFragment(freeInquirySG, "freeInquiry");
    }
}
