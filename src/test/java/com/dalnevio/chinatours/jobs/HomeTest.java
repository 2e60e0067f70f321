/*
 * Robolectric tests that start the app through AppDriver.launch(), which waits until the server's
 * categories fill the home grid. They then tap views, open the drawer and press back on MainUi,
 * reading the fragment on top of fl_content and the back stack depth. They check which screen each
 * control opens, the header layout shown only at home, the call-us overlay's choice of number by
 * SIM operator, and how back pops screens, steps web history and quits.
 */
package com.dalnevio.chinatours.jobs;

import static com.dalnevio.chinatours.host.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.fragment.AboutUs;
import com.dalnevio.chinatours.base.fragment.EarlyBird;
import com.dalnevio.chinatours.base.fragment.FAQS;
import com.dalnevio.chinatours.base.fragment.MyFavourite;
import com.dalnevio.chinatours.base.fragment.Reviews;
import com.dalnevio.chinatours.base.fragment.Search;
import com.dalnevio.chinatours.base.fragment.Service;
import com.dalnevio.chinatours.base.fragment.Setting;
import com.dalnevio.chinatours.base.fragment.SmallGroupPrivateDetail;
import com.dalnevio.chinatours.base.fragment.TailorMyTrip;
import com.dalnevio.chinatours.base.fragment.Tour;
import com.dalnevio.chinatours.utils.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen, the drawer, the call-us overlay and the back key. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The home Tour places its logo 5dp from the left with no back arrow; a Tour opened above
     * other screens shows the arrow and moves the logo to 50dp.
     */
    private static int logoMargin(MainUi main) {
        return ((RelativeLayout.LayoutParams) ((Tour) top(main)).logo.getLayoutParams()).leftMargin;
    }

    @Test
    public void homeShowsBannerDiscountAndCategoriesFromTheServer() {
        MainUi main = launch();
        assertEquals(View.GONE, find(main, R.id.iv_back).getVisibility());
        assertEquals(UiUtils.getDimen(R.dimen.dimens_5dp), logoMargin(main));
        assertTrue(visibleTexts(find(main, R.id.gv_index)).containsAll(java.util.Arrays.asList(
                "Classic China Tours", "Landscapes and Rivers", "City Breaks", "Family and Culture")));
        // The banner image's address can only be seen through the controller's string form.
        assertTrue(((com.facebook.drawee.view.SimpleDraweeView) find(main, R.id.iv_tours_picture))
                .getController().toString().contains("/img/banner.png"));

        SmallGroupPrivateDetail sgList = open(main, R.id.iv_tours_picture, SmallGroupPrivateDetail.class);
        WebView page = sgList.getView().findViewById(R.id.webview);
        // The banner opens the list page at the server's /page/sg.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page/sg"));
        back(main);
        open(main, R.id.iv_saving, EarlyBird.class);
        back(main);
        open(main, R.id.iv_tailor_my, TailorMyTrip.class);

        // The stack is now home Tour, TailorMyTrip, then a second Tour from the drawer; two backs
        // pop both and leave the home Tour with its home header.
        openDrawer(main);
        tap(main.findViewById(R.id.tv_home_tours));
        waitUntil(() -> top(main) instanceof Tour);
        assertEquals(View.VISIBLE, find(main, R.id.iv_back).getVisibility());
        assertEquals(UiUtils.getDimen(R.dimen.dimens_50dp), logoMargin(main));
        back(main);
        back(main);
        assertTrue(top(main) instanceof Tour);
        assertEquals(View.GONE, find(main, R.id.iv_back).getVisibility());
        assertEquals(UiUtils.getDimen(R.dimen.dimens_5dp), logoMargin(main));
    }

    @Test
    public void drawerOpensFromEachScreenAndEntriesOpenOnlyAnotherType() {
        MainUi main = launch();
        // Each entry pairs by index with the screen type it opens.
        int[] entries = {R.id.ll_faqs, R.id.ll_reviews, R.id.ll_service, R.id.ll_my_favourite,
                R.id.ll_about_us, R.id.iv_setting, R.id.tv_tallor_my, R.id.tv_early_bird_savings,
                R.id.tv_small_group, R.id.tv_home_tours};
        Class<?>[] screens = {FAQS.class, Reviews.class, Service.class, MyFavourite.class,
                AboutUs.class, Setting.class, TailorMyTrip.class, EarlyBird.class,
                SmallGroupPrivateDetail.class, Tour.class};
        for (int i = 0; i < entries.length; i++) {
            tap(find(main, R.id.iv_left));
            waitUntil(() -> {
                // Nothing draws under Robolectric, so the drawer's slide is pumped by hand.
                main.drawerLayout.computeScroll();
                return main.drawerLayout.isDrawerOpen(Gravity.START);
            });
            tap(main.findViewById(entries[i]));
            Class<?> screen = screens[i];
            waitUntil(() -> screen.isInstance(top(main)));
            // Tapping the entry for the screen already on top must not push a duplicate, so the
            // back stack depth stays the same.
            int depth = main.fm.getBackStackEntryCount();
            openDrawer(main);
            tap(main.findViewById(entries[i]));
            pass(500);
            assertEquals(depth, main.fm.getBackStackEntryCount());
        }
    }

    @Test
    public void callUsDialsByTheSimOperator() {
        MainUi main = launch();
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // With the first operator code, the US and global lines dial and the UK line only toasts.
        shadowOf(telephony).setSimOperator("310260");
        openDrawer(main);
        tap(main.findViewById(R.id.iv_call_us));
        tap(main.findViewById(R.id.tv_us));
        assertEquals("tel:18005550100", shadowOf(main).getNextStartedActivity().getData().toString());
        tap(main.findViewById(R.id.tv_uk));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Sorry! The number you dialed is available in UK.", latestToast());
        tap(main.findViewById(R.id.tv_global));
        assertEquals("tel:860000000000", shadowOf(main).getNextStartedActivity().getData().toString());

        // The second code reverses the two country lines.
        shadowOf(telephony).setSimOperator("23410");
        tap(main.findViewById(R.id.tv_uk));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:08085550100", dial.getData().toString());
        tap(main.findViewById(R.id.tv_us));
        assertEquals("Sorry! The number you dialed is available in US & Canada.", latestToast());

        // Any other code, or none, dials neither country line.
        shadowOf(telephony).setSimOperator("46000");
        tap(main.findViewById(R.id.tv_us));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(telephony).setSimOperator("");
        tap(main.findViewById(R.id.tv_uk));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Sorry! The number you dialed is available in UK.", latestToast());
        tap(main.findViewById(R.id.iv_cancel));
        assertNull(main.findViewById(R.id.tv_us));

        openDrawer(main);
        tap(main.findViewById(R.id.iv_call_us));
        // Back while the overlay shows closes it and leaves the activity running.
        back(main);
        assertNull(main.findViewById(R.id.tv_us));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backPopsScreensStepsWebPagesBackAndQuitsOnTwoPresses() throws InterruptedException {
        MainUi main = launch();
        // Keys other than back are not consumed.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        open(main, R.id.iv_search, Search.class);
        back(main);
        assertTrue(top(main) instanceof Tour);

        SmallGroupPrivateDetail detail = open(main, R.id.iv_tours_picture, SmallGroupPrivateDetail.class);
        WebView page = detail.getView().findViewById(R.id.webview);
        // Two history entries let the page go back, so back steps the web page instead of popping
        // the screen.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/page/detail?u=/tour/SG-01");
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        back(main);
        assertSame(detail, top(main));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        back(main);
        assertTrue(top(main) instanceof Tour);
        // Popping to the home screen shows no quit warning.
        assertNull(latestToast());

        // On the home screen the first back only warns. After 2.1 s of real time that press no
        // longer counts, so the next back warns again, and only a prompt second press finishes the
        // activity.
        back(main);
        assertEquals("Click twice to quit.", latestToast());
        assertFalse(main.isFinishing());
        assertTrue(top(main) instanceof Tour);
        Thread.sleep(2100);
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }
}
