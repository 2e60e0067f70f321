/*
 * Shows a tour web page and lets the user mark the tour on it as a favourite. After each page
 * loads, an injected script sends an alert. It sends "1 " plus the tour code or title on a
 * bookable page and "0" otherwise. onJsAlert turns that alert into code and flag and sets the
 * favourite button's look. Touch and scroll handlers hide the back-to-top and favourite buttons
 * while the page moves and bring them back on release; flag decides whether favourite returns.
 * Favourites are stored as one string under "MyFavourite", written in ArrayList.toString form such
 * as "[AB-12, CD-3]" and read back by splitting on ", ".
 */
package com.dalnevio.chinatours.base.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.BaseFragment;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.dalnevio.chinatours.view.MyWebView;

import java.util.ArrayList;
import java.util.Arrays;

public class SmallGroupPrivateDetail extends BaseFragment implements View.OnClickListener {

	private ImageView iv_top;
	private ImageView iv_favorite;
	private MyWebView webView;
	private LinearLayout loading;
	/**
	 * Tour code last reported by the page; the favourite button toggles this value. A "0" alert
	 * leaves it unchanged.
	 */
	private String code;
	/**
	 * True while the current page has reported a tour; on touch release it decides whether the
	 * favourite button is shown again.
	 */
	private boolean flag = false;

	@Override
	protected View initView() {
		View view = View.inflate(mActivity, R.layout.smallgroup_private_detail,
				null);
		ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		ImageView iv_left = (ImageView) view.findViewById(R.id.iv_left);
		iv_left.setOnClickListener(this);

		loading = (LinearLayout) view.findViewById(R.id.loading);
		webView = (MyWebView) view.findViewById(R.id.webview);
		iv_favorite = (ImageView) view.findViewById(R.id.iv_favorite);
		iv_top = (ImageView) view.findViewById(R.id.iv_top);
		return view;
	}

	@SuppressWarnings({ "unused" })
	@Override
	protected void initData() {
		// 支持Java Script
		webView.getSettings().setJavaScriptEnabled(true);

		// WebViewClient----加载页面，跳转页面
		// WebChromeClient---加载进度条，页面标题，页面其它效果
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// A "0" alert from a page without booking elements falls to the else branch and
				// hides the favourite button.
				if (message.startsWith("1")) {
					// Expects "1 " then the code and a colon; "1 AB-12: Li River" gives code
					// "AB-12". A page with no code reports its title, with no colon, which is
					// then taken whole.
					code = message.indexOf(":") < 0 ? message.substring(2) : message.substring(2, message.indexOf(":"));
					if (isMyFavourite(code)) {
						iv_favorite
								.setBackgroundResource(R.drawable.border_backgroud_orange_and_orange);
						iv_favorite.setImageResource(R.mipmap.btn_liked);
					} else {
						iv_favorite
								.setBackgroundResource(R.drawable.border_backgroud_gray_and_gray);
						iv_favorite.setImageResource(R.mipmap.favorite);
					}
					flag = true;
					iv_favorite.setVisibility(View.VISIBLE);
				} else {
					flag = false;
					iv_favorite.setVisibility(View.INVISIBLE);
				}
				// Returning true tells the WebView that the alert is handled, so no dialog
				// appears. Confirming the result lets the page script's alert call return.
				result.confirm();
				return true;
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			// 点击网页上的链接，还是在当前的WebView中跳转，不会跳转到系统浏览器中
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this same WebView keeps it in the WebView's history, which
				// iv_back relies on through canGoBack and goBack.
				webView.loadUrl(url);
				return true;
			}

			// 网页开始加载的时候,回调方法,(执行此回调方法，页面可能没有加载完成)
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loading.setVisibility(View.VISIBLE);
			}

			// 网页加载结束，加载完成
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loading.setVisibility(View.INVISIBLE);
				// Reports the tour code (or title) of a bookable page via alert, handled in onJsAlert
				String js = "function test() {"
						+

						"var mBook = document.getElementsByClassName('mpBookButton')[0]; "
						+

						"var oneBook = document.getElementsByClassName('oneDayBooking')[0]; "
						+

						"var sg = document.getElementsByClassName('bookingSG')[0]; "
						+

						"var itineraryTab = document.getElementsByClassName('itineraryTab')[0];"

						+

						"var colBooking = document.getElementsByClassName('colBooking')[0]; "

						+

						"if (mBook || oneBook || sg || itineraryTab || colBooking) {  "

						+

						" var it_code = document.getElementsByClassName('it_code')[0];  "

						+

						" if (it_code) {  "
						+

						"     var it_code_text = document.getElementsByClassName('it_code')[0].innerText;  "

						+

						"     alert('1 ' + it_code_text);  "
						+

						" }else {  "

						+

						"     var it_title = document.getElementsByClassName('it_title noTourCode')[0];  "

						+

						"     if (it_title){  "

						+

						"         var it_title_text = document.getElementsByClassName('it_title noTourCode')[0].innerText;  "

						+

						"         alert('1 ' + it_title_text);  "

						+

						"     }  "

						+

						" }"

						+ "} else {" + "   alert('0');" + "}"

						+ "}";

				// The first call defines test in the page and the second runs it, so the order
				// matters. Each finished page gets the function defined again.
				webView.loadUrl("javascript:" + js);
				webView.loadUrl("javascript:test()");

			}
		});

		webView.setOnScrollChangedCallback(new MyWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t) {
				// Scrolling only hides the button here; it is shown again on ACTION_UP when the
				// page is not at the top.
				if (webView.getScrollY() == 0) {
					iv_top.setVisibility(View.GONE);
				}
			}
		});

		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iv_top.setVisibility(View.GONE);
					iv_favorite.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_UP:
					if (webView.getScrollY() == 0) {
						iv_top.setVisibility(View.GONE);
					} else {
						iv_top.setVisibility(View.VISIBLE);
					}
					if (flag) {
						iv_favorite.setVisibility(View.VISIBLE);
					} else {
						iv_favorite.setVisibility(View.GONE);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					iv_top.setVisibility(View.GONE);
					iv_favorite.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				// Returning false leaves the event to the WebView, so scrolling and link taps
				// still work.
				return false;
			}
		});

		// isSG picks which argument holds the address: "list2" when true, "url" otherwise. Without
		// arguments nothing is loaded.
		Bundle arg = getArguments();
		if (arg != null) {
			boolean isSG = arg.getBoolean("isSG");
			if (!isSG) {
				// 接收传来的URL,并进行网络访问
				String url = arg.getString("url");
				webView.loadUrl(url);
			} else {
				String list2 = arg.getString("list2");
				webView.loadUrl(list2);
			}
		}

		iv_top.setOnClickListener(this);
		iv_favorite.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_top:
			webView.scrollTo(0, 0);
			break;
		case R.id.iv_favorite:
			setMyFavourite(code);
			break;
		case R.id.iv_left:
			// 开启左侧菜单
			((MainUi) mActivity).drawerLayout.openDrawer(Gravity.START);
			break;
		case R.id.iv_back:
			if (webView.canGoBack()) {
				webView.goBack(); // goBack()表示返回WebView的上一页面
				// The favourite button stays hidden until onJsAlert reports a tour or a touch
				// release happens while flag is true.
				iv_favorite.setVisibility(View.INVISIBLE);
			} else {
				((MainUi) mActivity).fm.popBackStack();
			}
			break;
		case R.id.iv_search:
			Search search = new Search();
			((MainUi) mActivity).addFragment(search, "search");
			break;
		}
	}

	/**
	 * Toggles id in the stored list and updates the icon. For example, stored "[AB-12, CD-3]" with
	 * id "CD-3" splits to [AB-12, CD-3], drops CD-3 and saves "[AB-12]". Removing the last entry
	 * saves "[]", which the check below reads back as an empty list.
	 */
	private void setMyFavourite(String id) {
		ArrayList<String> list;
		String tourNames = ToolsMethod.get(mActivity, "MyFavourite", "");
		if (tourNames.equals("") || tourNames.equals("[]")) {
			list = new ArrayList<String>();
		} else {
			list = new ArrayList<String>(Arrays.asList(tourNames.replace("[",
					"").replace("]", "").split(", ")));
		}
		if (!list.contains(id)) {
			list.add(id);
			ToolsMethod.showShort(mActivity, "Add to Favorites.");
			iv_favorite
					.setBackgroundResource(R.drawable.border_backgroud_orange_and_orange);
			iv_favorite.setImageResource(R.mipmap.btn_liked);
		} else {
			list.remove(id);
			ToolsMethod.showShort(mActivity, "Remove from Favorites.");
			iv_favorite
					.setBackgroundResource(R.drawable.border_backgroud_gray_and_gray);
			iv_favorite.setImageResource(R.mipmap.favorite);
		}
		// A stored list with an empty entry would print "[, X]"; this turns it into "[X]".
		ToolsMethod.set(mActivity, "MyFavourite",
				list.toString().replace("[, ", "["));
	}

	/**
	 * Read-only check against the same stored string, used by onJsAlert to pick the icon. For
	 * example, "[AB-12]" with id "AB-12" strips the brackets, splits to [AB-12] and returns true.
	 */
	private boolean isMyFavourite(String id) {
		ArrayList<String> list;
		String tourNames = ToolsMethod.get(mActivity, "MyFavourite", "");
		if (!tourNames.equals("")) {
			list = new ArrayList<String>(Arrays.asList(tourNames.replace("[",
					"").replace("]", "").split(", ")));
		} else {
			list = new ArrayList<String>();
		}
		return list.contains(id);
	}

}
