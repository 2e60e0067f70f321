package com.dalnevio.chinatours.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: stored settings, toasts, the rating prompt, network and text checks.
 */
public class ToolsMethod {
    private static final String PREFERENCES = "config";
    /** The arrival date as the form fields show it, and as the queries send it. */
    private static final String SHOWN_DATE = "MMM dd, yyyy";
    private static final String QUERY_DATE = "yyyy-MM-dd";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void set(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The rating prompt. "Rate Now" opens the app's store page, "No, Thanks" declines for good by
     * setting "noOpen", and "Later" only closes it.
     */
    public static void showDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Enjoying China Tours?")
                .setMessage("Would you rate us? It takes a moment.")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openGooglePaly(context, "market://details?id=" + context.getPackageName());
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        set(context, "noOpen", "true");
                    }
                })
                .setNeutralButton("Later", null)
                .show();
    }

    /** Hands the address to the system. */
    public static void openGooglePaly(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A blocking GET; returns the body, or "" when the request fails. */
    public static String GetHttpResult(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpUtils.getOkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The view's height when it may take all the room it wants. */
    public static int getMeasureHeight(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The name of month 1 to 12. */
    public static String replaceMonth(int month) {
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1];
    }

    /** "2026-12-17" becomes "Dec 17, 2026", the form the date fields show. */
    public static String replace2(String date) {
        return convert(date, QUERY_DATE, SHOWN_DATE);
    }

    /** "Dec 17, 2026" becomes "2026-12-17", the form the queries send. */
    public static String replace(String date) {
        return convert(date, SHOWN_DATE, QUERY_DATE);
    }

    private static String convert(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to, Locale.ENGLISH)
                    .format(new SimpleDateFormat(from, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /** A copy of the array's objects sorted by key, in "asc" or "dsc" order. */
    public static JSONArray SortJsonArrayBy(JSONArray array, String key, String order) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        Collections.sort(list, new JSONCompator(key, order));
        return new JSONArray(list);
    }
}
