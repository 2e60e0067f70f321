package com.dalnevio.chinatours.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.dalnevio.chinatours.base.BaseApplication;

/**
 * Resource and view helpers on the application context.
 */
public class UiUtils {

    public static int getColor(int id) {
        return BaseApplication.getContext().getResources().getColor(id);
    }

    /** The dimension in pixels. */
    public static int getDimen(int id) {
        return BaseApplication.getContext().getResources().getDimensionPixelSize(id);
    }

    public static Drawable getDrawable(int id) {
        return BaseApplication.getContext().getResources().getDrawable(id);
    }

    public static String getText(TextView textView) {
        return textView.getText().toString().trim();
    }

    public static View inflateView(int layoutId) {
        return View.inflate(BaseApplication.getContext(), layoutId, null);
    }

    /** Runs the task on the main thread after the delay. */
    public static void postDelayed(Runnable task, long delayMillis) {
        BaseApplication.getHandler().postDelayed(task, delayMillis);
    }
}
