package com.dalnevio.chinatours.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.activity.SplashActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tourserver.TourServer;

/**
 * Drives the app as its host does: starts it from the launcher, runs the main looper while the
 * network answers, and reads or draws what the screen shows.
 */
public class AppDriver {

    /** Runs the main looper, letting time pass, until the condition holds (at most 10 s). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for the given time, for the work that is due in it. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts SplashActivity and returns the Intent it starts once the config is in. */
    public static Intent splashToNext() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app from its launcher and returns the home screen once its categories show. */
    public static MainUi launch() {
        MainUi main = Robolectric.buildActivity(MainUi.class, splashToNext()).setup().get();
        waitUntil(() -> main.findViewById(R.id.gv_index) != null
                && ((GridView) main.findViewById(R.id.gv_index)).getChildCount() > 0);
        return main;
    }

    /** Starts the app and closes the ad that a first launch shows over the home screen. */
    public static MainUi home() {
        MainUi main = launch();
        View ad = main.findViewById(R.id.iv_cancel);
        if (ad != null) {
            tap(ad);
        }
        return main;
    }

    /** The screen on top of the back stack. */
    public static Fragment top(MainUi main) {
        return main.fm.findFragmentById(R.id.fl_content);
    }

    /** The view with the id on the screen on top. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(MainUi main, int id) {
        return (T) top(main).getView().findViewById(id);
    }

    /** The text of the view with the id on the screen on top. */
    public static String text(MainUi main, int id) {
        return ((TextView) find(main, id)).getText().toString();
    }

    /** The checkbox with the label in a grid of checkboxes on the screen on top. */
    public static CheckBox box(MainUi main, int grid, String label) {
        pass(100);
        GridView boxes = find(main, grid);
        return (CheckBox) boxes.getChildAt(visibleTexts(boxes).indexOf(label));
    }

    /** Taps the view and runs what the tap posts. */
    public static void tap(View view) {
        assertTrue("tapped view is not shown", view.isShown());
        view.performClick();
        pass(0);
    }

    /** Taps the view with the id on the screen on top, then waits until a screen of the type shows. */
    public static <T extends Fragment> T open(MainUi main, int id, Class<T> screen) {
        tap(find(main, id));
        waitUntil(() -> screen.isInstance(top(main)));
        return screen.cast(top(main));
    }

    /**
     * Opens the drawer and returns once it is open. Nothing draws under Robolectric, so the slides
     * (a closing one first) are driven here as drawing would drive them.
     */
    public static void openDrawer(MainUi main) {
        slide(main, false);
        main.drawerLayout.openDrawer(Gravity.START);
        slide(main, true);
    }

    private static void slide(MainUi main, boolean open) {
        waitUntil(() -> {
            main.drawerLayout.computeScroll();
            return main.drawerLayout.isDrawerOpen(Gravity.START) == open
                    && main.findViewById(R.id.iv_setting).isShown() == open;
        });
    }

    /** Presses the back key and runs the 500 ms the app gives the pop. */
    public static void back(MainUi main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pass(600);
    }

    /** Runs the work with the tour server stopped; a new one serves the next launch. */
    public static void withServerDown(Runnable work) {
        HostApplication.server.stop();
        try {
            work.run();
        } finally {
            HostApplication.server = TourServer.start();
        }
    }

    /**
     * From now on, requests whose path ends with the text get the body instead of the server's
     * answer, or fail as with no network when the body is null. Returns the client to restore.
     */
    public static OkHttpClient respond(String path, String body) {
        OkHttpClient host = OkHttpUtils.getOkHttpClient();
        OkHttpUtils.initClient(host.newBuilder().addInterceptor(chain -> {
            if (!chain.request().url().encodedPath().endsWith(path)) {
                return chain.proceed(chain.request());
            }
            if (body == null) {
                throw new IOException("no network");
            }
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
        }).build());
        return host;
    }

    /** A finger on the first row drags the list up by dy pixels, holds still, and lifts. */
    public static void drag(AbsListView list, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getChildAt(0).getBottom() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= dy / 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * dy / 40 + 500, MotionEvent.ACTION_UP, x, y - dy, 0));
        pass(500);
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the visible TextViews under the view, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
