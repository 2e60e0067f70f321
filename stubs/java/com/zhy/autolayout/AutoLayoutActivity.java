/*
 * Stand-in for AutoLayoutActivity of the com.zhy autolayout library, which the registry does not
 * serve. That library scales layouts written in design pixels; the app's layouts here use dp, so
 * this is a plain Activity.
 */
package com.zhy.autolayout;

import android.app.Activity;

public class AutoLayoutActivity extends Activity {
}
