/*
 * Shows the About Us web page in a WebView under a title bar with back, menu, search and
 * scroll-to-top buttons. initView inflates the layout, wires the buttons and turns on JavaScript,
 * and initData then uses the views initView stored to load the page and attach the WebView and
 * touch callbacks. The loading panel hides once a page finishes. Link taps go to
 * ToolsMethod.openGooglePaly rather than loading here, and the scroll-to-top button shows only
 * after a touch ends away from the top.
 */
package com.dalnevio.chinatours.base.fragment;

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

public class AboutUs extends BaseFragment implements View.OnClickListener {
    private FragmentTransaction ft;
    private WebView mWebView;
    private LinearLayout loading;
    private ImageView mIvTop;

    @Override
    protected View initView() {
	View view = View.inflate(mActivity, R.layout.service, null);
	// 返回 回到上一页面
	ImageView back = (ImageView) view.findViewById(R.id.iv_back);
	back.setOnClickListener(this);
	TextView content = (TextView) view.findViewById(R.id.tv_title_content);
	content.setVisibility(View.VISIBLE);
	content.setText("About Us");
	ImageView search = (ImageView) view.findViewById(R.id.iv_search);
	search.setOnClickListener(this);
	ImageView left = (ImageView) view.findViewById(R.id.iv_left);
	left.setOnClickListener(this);
	mIvTop = (ImageView) view.findViewById(R.id.iv_top);
	mIvTop.setOnClickListener(this);
	loading = (LinearLayout) view.findViewById(R.id.loading);
	mWebView = (WebView) view.findViewById(R.id.webview);
	mWebView.getSettings().setJavaScriptEnabled(true);
	return view;
    }

    @Override
    protected void initData() {

	// The address comes from ToolsMethod.get under the key "aboutus", with the written address
	// passed as its default.
	String aboutus = ToolsMethod.get(mActivity, "aboutus",
		"https://www.tourhost.example/inc/app/chinaTours/public/aboutus/index.html");
	mWebView.loadUrl(aboutus);
	mWebView.setWebViewClient(new WebViewClient() {
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Hides the loading panel when a load ends; nothing in this fragment shows it again for
		// later loads.
		loading.setVisibility(View.GONE);
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from following the link itself, so every link the page
		// follows goes only to ToolsMethod.openGooglePaly.
		ToolsMethod.openGooglePaly(mActivity, url);
		return true;
	    }
	});
	mWebView.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View view, MotionEvent motionevent) {
		switch (motionevent.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    mIvTop.setVisibility(View.GONE);
		    break;
		case MotionEvent.ACTION_MOVE:
		    mIvTop.setVisibility(View.GONE);
		    break;
		case MotionEvent.ACTION_UP:
		    // On finger lift the button shows only when the page is scrolled down: scrollY 0 hides
		    // it and scrollY 240 shows it. Down and move always hide it.
		    if (mWebView.getScrollY() == 0) {
			mIvTop.setVisibility(View.GONE);
			break;
		    }
		    mIvTop.setVisibility(View.VISIBLE);
		    break;
		}
		// Returning false leaves the event to the WebView, so its own scrolling and link taps
		// still work.
		return false;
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
	    ((MainUi) mActivity).fm.popBackStack();
	    break;
	case R.id.iv_search:
	    Search search = new Search();
	    ((MainUi) mActivity).addFragment(search, "search");
	    break;
	}
    }
}
