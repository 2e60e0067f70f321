/*
 * Stand-in for AutoRelativeLayout of the com.zhy autolayout library, which the registry does not
 * serve. The app's layouts use dp, so this is a plain RelativeLayout.
 */
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AutoRelativeLayout extends RelativeLayout {
    public AutoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
