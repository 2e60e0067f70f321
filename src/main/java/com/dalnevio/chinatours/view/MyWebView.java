/*
 * Overrides onScrollChanged to pass the change in scroll, not the new position, to the callback
 * set by setOnScrollChangedCallback.
 */
package com.dalnevio.chinatours.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports each scroll to its OnScrollChangedCallback.
 */
public class MyWebView extends WebView {
    private OnScrollChangedCallback onScrollChangedCallback;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            // Scrolling from t 100 to 160 reports dy 60; scrolling back up gives a negative dy.
            onScrollChangedCallback.onScroll(l - oldl, t - oldt);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        onScrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
        void onScroll(int dx, int dy);
    }
}
