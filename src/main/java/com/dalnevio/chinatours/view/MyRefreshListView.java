/*
 * Registers itself as its own scroll listener and acts only when scrolling comes to rest.
 * isLoadingMore blocks further requests between onLoadingMore and loadMoreFinished, so the owner
 * must call loadMoreFinished after each load or no more loads follow.
 */
package com.dalnevio.chinatours.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows when it comes to rest on its last row, once,
 * until loadMoreFinished() is called.
 */
public class MyRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private OnrefreshListener listener;
    private boolean isLoadingMore;

    public MyRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnrefreshListener(OnrefreshListener listener) {
        this.listener = listener;
    }

    public void loadMoreFinished() {
        isLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount() > 0 matters: on an empty list getLastVisiblePosition() returns -1, which
        // equals getCount() - 1 and would otherwise request more.
        if (scrollState == SCROLL_STATE_IDLE && listener != null && !isLoadingMore
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            isLoadingMore = true;
            listener.onLoadingMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnrefreshListener {
        void onRefreshing();

        void onLoadingMore();
    }
}
