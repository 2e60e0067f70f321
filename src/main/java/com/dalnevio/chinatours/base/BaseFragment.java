/*
 * Screens share one lifecycle shape. onCreate keeps the host activity in mActivity before any view
 * exists, onCreateView returns exactly what initView() builds, and onViewCreated then calls
 * initData(). So a subclass may use mActivity in both hooks, and must build in initView every view
 * it fills in initData.
 */
package com.dalnevio.chinatours.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every screen: initView() builds the fragment's view, and initData() fills it once the
 * view exists.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    protected abstract View initView();

    protected abstract void initData();
}
