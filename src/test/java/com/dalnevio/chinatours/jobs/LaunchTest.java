/*
 * Robolectric tests of the launch sequence and the advert overlay. Each test builds a
 * SplashActivity or MainUi, drives it through the AppDriver helpers and checks what ends up in the
 * values read through ToolsMethod, in started intents and in dialogs. The app's HTTP client is
 * OkHttpUtils' shared one. Tests change what it returns either through respond or by installing a
 * client with an interceptor, so one launch can fail while others succeed. Stored values persist
 * across activities within a test, which lets a later launch see what an earlier one wrote.
 */
package com.dalnevio.chinatours.jobs;

import static com.dalnevio.chinatours.host.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.activity.SplashActivity;
import com.dalnevio.chinatours.host.HostApplication;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch and the ad overlay. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchStoresTheConfigAndOpensMainUiAfterTwoSeconds() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Key "3" is one of the category image entries written by the launch. Once it is
        // non-empty, the test treats the fetched data as stored.
        waitUntil(() -> !ToolsMethod.get(splash, "3", "").isEmpty());
        // The launch counter reads "1" after this first splash, and a second splash built below
        // raises it to "2".
        assertEquals("1", ToolsMethod.get(splash, "number", ""));
        // Stored links must point at the local test server, so they are matched against ":<port>/"
        // rather than a fixed host.
        String port = ":" + HostApplication.server.port() + "/";
        assertTrue(ToolsMethod.get(splash, "faq", "").contains(port + "faq"));
        assertEquals("3%", ToolsMethod.get(splash, "paypalFee", ""));
        // The "detail" value must equal the "detail" field inside the JSON object stored under
        // "tour_private".
        assertEquals(new JSONObject(ToolsMethod.get(splash, "tour_private", "")).getString("detail"),
                ToolsMethod.get(splash, "detail", ""));
        assertTrue(ToolsMethod.get(splash, "0", "").endsWith("cat-classic.jpg"));
        assertTrue(ToolsMethod.get(splash, "3", "").endsWith("cat-family.jpg"));
        // Nothing is started before the two-second delay has passed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        pass(2000);
        assertEquals(MainUi.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A second splash is built only to bump the launch counter. It is read through the first
        // splash's context, since the stored values are shared.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("2", ToolsMethod.get(splash, "number", ""));
    }

    @Test
    public void offlineDialogOpensWirelessSettingsOrQuits() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline, which is what brings up the
        // "Network needed" dialog.
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Network needed", shadowOf(dialog).getTitle().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.android.settings.WirelessSettings", settings.getComponent().getClassName());

        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. This tap therefore checks that the splash survives the failed
        // start instead of finishing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SplashActivity noSettings = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(noSettings.isFinishing());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(again.isFinishing());
        // This busy-waits three seconds of real clock time so any delayed MainUi start from the
        // splashes still open has run.
        long end = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > end);
        int started = 0;
        // Each getNextStartedActivity call removes the intent it returns, so the loop counts the
        // queued starts and stops at null.
        while (shadowOf(again).getNextStartedActivity() != null) {
            started++;
        }
        assertEquals("MainUi from the two splashes left open", 2, started);
    }

    @Test
    public void aBadTourListStillOpensMainUiAndABadConfigIsReported() {
        // The category list now comes back as HTML instead of JSON, yet the splash must still go
        // on to MainUi. respond returns a client that is reinstalled below.
        OkHttpClient host = respond("/categories", "<html>");
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(first).getNextStartedActivity() != null);
        OkHttpUtils.initClient(host);
        // This interceptor renames the "paypalFee" key in config.json to "fee", so the config
        // lacks an entry the splash needs. Reading the body with string() consumes it, which is
        // why a new body is built from the edited text.
        OkHttpUtils.initClient(host.newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith("config.json")) {
                return response;
            }
            String config = response.body().string().replace("\"paypalFee\"", "\"fee\"");
            return response.newBuilder().body(ResponseBody.create(MediaType.get("application/json"), config)).build();
        }).build());
        // With the broken config, the splash finishes and shows the failure toast. Even after five
        // seconds it starts no MainUi.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> splash.isFinishing());
        assertEquals("Network requests failed.", latestToast());
        pass(5000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void adShowsOnFirstLaunchAndAfterTheListChanges() {
        // A MainUi built directly, without going through launch, shows no advert.
        MainUi unset = Robolectric.buildActivity(MainUi.class).setup().get();
        assertNull(unset.findViewById(R.id.iv_show_adv));
        MainUi first = launch();
        View ad = first.findViewById(R.id.iv_show_adv);
        assertNotNull(ad);
        tap(first.findViewById(R.id.iv_cancel));
        assertNull(first.findViewById(R.id.iv_show_adv));

        // A second launch with the same advert list keeps the overlay hidden.
        MainUi second = launch();
        assertNull(second.findViewById(R.id.iv_show_adv));

        // Overwriting the stored "adv" list with a different value makes the next launch treat the
        // server's list as changed, so the overlay returns.
        ToolsMethod.set(second, "adv", "[\"an older ad\"]");
        MainUi third = launch();
        assertNotNull(third.findViewById(R.id.iv_show_adv));
    }
}
