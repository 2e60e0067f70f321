/*
 * Shows the Early Bird Savings web page in a WebView with the same title bar buttons, loading
 * panel and scroll-to-top behaviour as the About Us page. Here the touch listener is attached in
 * initView. initData loads the page whose address ToolsMethod.get returns for the key
 * "discountpage". Links the page follows open inside the same WebView, so the user stays on this
 * screen.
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

public class EarlyBird extends BaseFragment implements View.OnClickListener {
    private FragmentTransaction ft;
    private TextView content;
    private WebView mWebView;
    private ImageView mIvTop;
    private LinearLayout loading;

    @Override
    protected View initView() {
	View view = View.inflate(mActivity, R.layout.service, null);
	// 返回 回到上一页面
	ImageView back = (ImageView) view.findViewById(R.id.iv_back);
	back.setOnClickListener(this);
	content = (TextView) view.findViewById(R.id.tv_title_content);
	content.setVisibility(View.VISIBLE);
	content.setText("Early Bird Savings");
	ImageView search = (ImageView) view.findViewById(R.id.iv_search);
	search.setOnClickListener(this);
	ImageView left = (ImageView) view.findViewById(R.id.iv_left);
	left.setOnClickListener(this);
	loading = (LinearLayout) view.findViewById(R.id.loading);
	mIvTop = (ImageView) view.findViewById(R.id.iv_top);
	mIvTop.setOnClickListener(this);
	mWebView = (WebView) view.findViewById(R.id.webview);
	mWebView.getSettings().setJavaScriptEnabled(true);
	// Any touch down or move hides the scroll-to-top button, and on lift it reappears unless the
	// page is back at scroll offset 0. Returning false keeps the WebView's own scrolling working.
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
		    if (mWebView.getScrollY() == 0) {
			mIvTop.setVisibility(View.GONE);
			break;
		    }
		    mIvTop.setVisibility(View.VISIBLE);
		    break;
		}
		return false;
	    }
	});
	return view;
    }

    @Override
    protected void initData() {

	String discountpage = ToolsMethod.get(mActivity, "discountpage",
		"https://data.tourhost.example/app/chinaTours/discount/discount.html");
	mWebView.loadUrl(discountpage);
	mWebView.setWebViewClient(new WebViewClient() {
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Runs after each finished load, including pages reached through links; hiding an already
		// hidden panel has no further effect.
		loading.setVisibility(View.GONE);

	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loads the link in this same WebView and returns true, so the WebView does not also
		// handle it on its own.
		view.loadUrl(url);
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
	    // Scrolling to 0,0 puts the page at the top, the case where the next finger lift would
	    // hide the button anyway, so it is hidden here straight away.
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
