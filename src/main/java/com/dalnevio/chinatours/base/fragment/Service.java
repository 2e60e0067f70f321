/*
 * Shows the customer service page in a WebView, using the address ToolsMethod.get returns under
 * "service" or a fixed default. Link taps pass through the WebViewClient: the discount page opens
 * the EarlyBird fragment, while any other address loads in place, retitles the bar and sets
 * early_bird_saving. The back button reads that flag to choose between stepping the WebView back
 * one page and popping the fragment back stack. A touch listener and the top button show the
 * scroll-to-top control only when the page is scrolled and not being touched.
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;

public class Service extends BaseFragment implements View.OnClickListener {

    public WebView mWebView;
    private LinearLayout loading;

    private ImageView mIvTop;
    private FragmentTransaction ft;
    public TextView content;
    /**
     * True after an in-page link was followed. Only one level is tracked, so after two links the
     * first back press steps back once and the next pops the fragment.
     */
    public boolean early_bird_saving = false;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View initView() {
        View view = View.inflate(mActivity, R.layout.service, null);
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        content = (TextView) view.findViewById(R.id.tv_title_content);
        content.setVisibility(View.VISIBLE);
        content.setText("Customer Service");

        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        ImageView left = (ImageView) view.findViewById(R.id.iv_left);
        left.setOnClickListener(this);

        loading = (LinearLayout) view.findViewById(R.id.loading);
        mIvTop = (ImageView) view.findViewById(R.id.iv_top);
        mIvTop.setOnClickListener(this);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The control is hidden while the finger is down or moving. On release, it is
                // shown only if the page is scrolled away from the top.
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        mIvTop.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mWebView.getScrollY() == 0) {
                            mIvTop.setVisibility(View.GONE);
                        } else {
                            mIvTop.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mIvTop.setVisibility(View.GONE);
                        break;
                }
                // Returning false lets the WebView still receive the touch and scroll.
                return false;
            }
        });
        return view;
    }

    @Override
    protected void initData() {
        String url = ToolsMethod.get(mActivity, "service", "https://www.dalnevio.com/inc/app/chinaTours/tour_sg/service/");
        // loadUrl returns before the page loads, so the client set just below still receives the
        // page callbacks.
        mWebView.loadUrl(url);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loading view stays up until the first page finishes, and nothing shows it
                // again.
                loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only this exact discount address is diverted to the EarlyBird fragment, and the
                // WebView stays on its current page.
                if (url.equals("https://data.dalnevio.com/app/chinaTours/discount/discount.html")) {
                    ft = ((MainUi) mActivity).fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    EarlyBird earlyBirdSavings = new EarlyBird();
                    ((MainUi) mActivity).addFragment(earlyBirdSavings, "earlyBirdSavings");
                } else {
                    content.setText("Reservation & Payment");
                    early_bird_saving = true;
                    view.loadUrl(url);
                }
                // Returning true stops the WebView's own load, so the else branch loads the
                // address itself.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        ft = ((MainUi) mActivity).fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        switch (v.getId()) {
            case R.id.iv_top:
                mWebView.scrollTo(0, 0);
                mIvTop.setVisibility(View.GONE);
                break;
            case R.id.iv_left:
                ((MainUi) mActivity).drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.iv_back:
                // With early_bird_saving set, back stays inside the WebView and restores the
                // service title. Otherwise it leaves this fragment.
                if (early_bird_saving) {
                    early_bird_saving = false;
                    content.setText("Customer Service");
                    mWebView.goBack();// 返回前一个页面
                } else {

                    ((MainUi) mActivity).fm.popBackStack();

                }
                break;
            case R.id.iv_search:
                Search search = new Search();
                ((MainUi) mActivity).addFragment(search, "search");
                break;
            default:
                break;
        }

    }
}
