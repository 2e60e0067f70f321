package com.dalnevio.chinatours.base.fragment;

import android.os.Bundle;

import com.dalnevio.chinatours.utils.ToolsMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-day tour inquiry that a detail page's "...asp?city=X&code=Y" link opens, with the
 * arguments "city" and "code". It is FreeInquiry's form, checks and submit, showing the code and
 * city as the tour inquired about and sent to the "oneDayTour" config's "inquiry" address.
 */
public class FreeInquiryForm extends FreeInquiry {

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        bundle.putString("content", bundle.getString("code") + " (" + bundle.getString("city") + ")");
        super.initData();
        try {
            inquiry = new JSONObject(ToolsMethod.get(mActivity, "oneDayTour", "")).getString("inquiry");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
