/*
 * Shows the launch screen, counts launches and downloads a JSON config. Its fields are stored with
 * ToolsMethod.set under fixed keys, several of which MainUi reads. InNet retries the request until
 * it succeeds or the screen closes. A good parse passes the private-tour list URL to InNetPrivate,
 * which fetches that list on a worker thread and stores each entry's picture under its index.
 * Whether or not that second fetch parses, init runs, opening MainUi after 2000 ms and finishing
 * the splash. When offline at start, a dialog offers network settings or exit while the request
 * loop keeps going.
 */
package com.dalnevio.chinatours.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // Launch counter: the stored value goes from "0" to "1" on the first launch and rises by
        // one on each launch after it.
        int number = Integer.parseInt(ToolsMethod.get(this, "number", "0"));
        ToolsMethod.set(this, "number", String.valueOf(number+1));

        // The dialog does not stop the request on the next line; that request keeps retrying while
        // the dialog is up.
        if (!ToolsMethod.isNetworkConnected(this)) {
            isNetDialog();
        }
        InNet("https://www.tourapp.example/inc/app/chinaTours/public/config.json");
    }

    private void InNet(String url) {
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Retries the same URL at once and without limit. The splash stays until
                        // one fetch succeeds, or until it is closed.
                        if (!isFinishing()) {
                            InNet("https://www.tourapp.example/inc/app/chinaTours/public/config.json");
                        }
                    }

                    @Override
                    public void onResponse(String config, int id) {
                        try {
                            // Every key read here is required. A missing one throws, later keys
                            // keep their old values, and InNetPrivate is never called: the failure
                            // is shown and the app closes instead of opening MainUi.
                            JSONObject js = new JSONObject(config);
                            JSONArray adv = js.getJSONObject("api").getJSONArray("adv");
                            // The default "null" can never equal the text of an array, so on a
                            // first launch content becomes "false" and MainUi shows the ad.
                            String advSP = ToolsMethod.get(SplashActivity.this, "adv", "null");
                            if (advSP.equals(adv.toString())) {
                                ToolsMethod.set(SplashActivity.this, "content", "true");
                            } else {
                                ToolsMethod.set(SplashActivity.this, "content", "false");
                            }
                            // Written after the comparison, so the next launch compares against
                            // this launch's list.
                            ToolsMethod.set(SplashActivity.this, "adv", adv.toString());

                            String faq = js.getJSONObject("api").getString("faq");
                            ToolsMethod.set(SplashActivity.this, "faq", faq);

                            JSONObject oneDayTour = js.getJSONObject("api").getJSONObject("oneDayTour");
                            ToolsMethod.set(SplashActivity.this, "oneDayTour", oneDayTour.toString());

                            String aboutus = js.getJSONObject("api").getString("aboutus");
                            ToolsMethod.set(SplashActivity.this, "aboutus", aboutus);

                            String service = js.getJSONObject("api").getString("service");
                            ToolsMethod.set(SplashActivity.this, "service", service);

                            JSONObject tailor = js.getJSONObject("api").getJSONObject("tailor");
                            ToolsMethod.set(SplashActivity.this, "tailor", tailor.toString());

                            String myFavoriteUrl = js.getJSONObject("api").getString("myFavorite2");
                            ToolsMethod.set(SplashActivity.this, "myFavoriteUrl", myFavoriteUrl);

                            String discountPic = js.getJSONObject("api").getJSONObject("discount").getString("pic");
                            ToolsMethod.set(SplashActivity.this, "discountPic", discountPic);

                            String discountpage = js.getJSONObject("api").getJSONObject("discount").getString("page");
                            ToolsMethod.set(SplashActivity.this, "discountpage", discountpage);

                            JSONObject reviews = js.getJSONObject("api").getJSONObject("reviews");
                            ToolsMethod.set(SplashActivity.this, "reviews", reviews.toString());

                            JSONObject tourSearch = js.getJSONObject("api").getJSONObject("tourSearch");
                            ToolsMethod.set(SplashActivity.this, "tourSearch", tourSearch.toString());

                            JSONObject tour_private = js.getJSONObject("api").getJSONObject("tour_private");
                            ToolsMethod.set(SplashActivity.this, "tour_private", tour_private.toString());
                            // The private-tour object is stored whole, and its detail field is
                            // also stored alone under detail.
                            ToolsMethod.set(SplashActivity.this, "detail", tour_private.getString("detail"));


                            JSONObject tour_sg = js.getJSONObject("api").getJSONObject("tour_sg");
                            ToolsMethod.set(SplashActivity.this, "tour_sg", tour_sg.toString());


                            String imgUrl = js.getJSONObject("index").getJSONObject("sg").getString("img");
                            ToolsMethod.set(SplashActivity.this, "imgUrl", imgUrl);
                            // MainUi's small-group menu item reads this value as its list URL.
                            String sgList =  js.getJSONObject("index").getJSONObject("sg").getString("list2");
                            ToolsMethod.set(SplashActivity.this, "sgList", sgList);

                            // The same list2 field is also stored as privateList; this copy is the
                            // URL passed to InNetPrivate.
                            String url =  js.getJSONObject("index").getJSONObject("private").getString("list2");
                            ToolsMethod.set(SplashActivity.this, "private", url);
                            String privateList =  js.getJSONObject("index").getJSONObject("private").getString("list2");
                            ToolsMethod.set(SplashActivity.this, "privateList", privateList);
                            String privateDetail =  js.getJSONObject("index").getJSONObject("private").getString("detail2");
                            ToolsMethod.set(SplashActivity.this, "privateDetail", privateDetail);

                            String paypalFee =  js.getString("paypalFee");
                            ToolsMethod.set(SplashActivity.this, "paypalFee", paypalFee);

                            // Reached only after every key above was found and stored.
                            InNetPrivate(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToolsMethod.showShort(SplashActivity.this, "Network requests failed.");
                            finish();
                        }

                    }
                });
    }

    private void InNetPrivate(final String url) {
        // The list is fetched and parsed on a new thread, off the main thread; init moves the
        // launch back to the main thread through the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    String config = ToolsMethod.GetHttpResult(url);
                    JSONArray jsArrayPrivate = new JSONArray(config);
                    // Scheduled before the loop. The 2000 ms delay gives the loop time to store
                    // the pictures. If parsing fails, init is called from the catch, so MainUi
                    // still opens without them.
                    init();
                    for (int i = 0; i < jsArrayPrivate.length(); i++) {
                        // Each picture is stored under its index: a list of three entries fills
                        // the keys "0", "1" and "2".
                        String url = jsArrayPrivate.getJSONObject(i).getString("pic");
                        ToolsMethod.set(SplashActivity.this, String.valueOf(i), url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A list that is not a JSON array, or an entry without pic, still opens
                    // MainUi; pictures stored before the failure remain.
                    init();
                }

            }
        }.start();

    }

    private void init() {
        // The handler was created with the activity on the main thread, so enterHome runs there
        // even though this is called from the worker thread. A splash closed in the meantime (back
        // key, or Cancel in the offline dialog) opens nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    enterHome();// 进入导航页
                }
            }


        }, 2000);

    }

    protected void enterHome() {
        Intent intent = new Intent(this, MainUi.class);
        startActivity(intent);
        // Finishing here means Back in MainUi does not return to the splash.
        finish();// 开启了新的界面之后就finish掉splash页面
    }

    private void isNetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Network needed");
        builder.setMessage("Network needed. Press OK to open it, or press Cancel to exit");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Names the system wireless settings screen directly. The dialog closes when the
                // button is pressed, and the request loop keeps retrying, so turning the network
                // on lets the launch go on.
                intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    // This device has no such settings screen, or does not let apps open it.
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closing the splash also makes the retry loop and the delayed init stop, since
                // both check isFinishing.
                finish();
            }
        });
        builder.show();
    }
}
