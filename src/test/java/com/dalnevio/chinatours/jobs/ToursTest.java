/*
 * Robolectric tests of the small-group list, the private-tour categories, the ResultDetails page,
 * the tour web page and My Favourites. The helpers at the end navigate: category clicks a home
 * grid cell and waits for PrivateTours, and child opens one tour from an expandable list and
 * returns the ResultDetails fragment. alert plays the web page's JavaScript alert into the page's
 * chrome client, and answer taps a dialog button by its label. Favourites are one string stored
 * under "MyFavourite". The details page, the web page and My Favourites all read and write it, so
 * a change made on one screen must show on the others.
 */
package com.dalnevio.chinatours.jobs;

import static com.dalnevio.chinatours.host.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.fragment.FreeInquiry;
import com.dalnevio.chinatours.base.fragment.FreeInquirySG;
import com.dalnevio.chinatours.base.fragment.MyFavourite;
import com.dalnevio.chinatours.base.fragment.PrivateTours;
import com.dalnevio.chinatours.base.fragment.ResultDetails;
import com.dalnevio.chinatours.base.fragment.SmallGroup;
import com.dalnevio.chinatours.base.fragment.SmallGroupPrivateDetail;
import com.dalnevio.chinatours.base.fragment.TailorMyTrip;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The small-group list, the private-tour category, tour details, the tour web page and My Favourites. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    @Test
    public void smallGroupListShowsEveryTourInBothTabsAndOpensItsDetails() {
        MainUi main = home();
        // A null answer for "/sg" makes the first load fail. The client that respond returns is
        // reinstalled afterwards so the second open succeeds.
        OkHttpClient host = respond("/sg", null);
        open(main, R.id.iv_go, SmallGroup.class);
        waitUntil(() -> find(main, R.id.loading).getVisibility() == View.GONE);
        assertEquals("Network requests failed.", latestToast());
        back(main);
        OkHttpUtils.initClient(host);
        open(main, R.id.iv_go, SmallGroup.class);
        ListView small = find(main, R.id.lv_china_small_group);
        ListView large = find(main, R.id.lv_china_large_group);
        waitUntil(() -> small.getAdapter() != null);
        assertEquals("4 itineraries", text(main, R.id.tv_itineraries));
        // Each small-group row shows the code, title and a summary line with its price.
        assertTrue(rows(small).containsAll(Arrays.asList("SG-01", "SG-02", "Small Group: Grand China Discovery",
                "Terracotta Army and giant pandas from $1199")));

        tap(find(main, R.id.ll_Large));
        assertFalse(small.isShown());
        assertTrue(rows(large).containsAll(Arrays.asList("SG-01", "Beijing from $699")));
        // Selecting the last position brings the footer on screen. The rows listed are the last
        // two tours followed by "End of list".
        large.setSelection(large.getCount() - 1);
        assertEquals(Arrays.asList("SG-03", "Small Group: Grand China Discovery",
                "Five cities from north to south from $3299", "SG-04", "Small Group: Xi'an and Pandas",
                "Terracotta Army and giant pandas from $1199", "End of list"), rows(large));
        View end = large.getChildAt(large.getChildCount() - 1);
        // Position 4 is the footer after the four tours. Clicking it opens nothing, so SmallGroup
        // stays on top.
        large.performItemClick(large.getChildAt(large.getChildCount() - 1), 4, 4);
        pass(100);
        assertTrue(top(main) instanceof SmallGroup);

        tap(find(main, R.id.ll_samll));
        assertFalse(large.isShown());
        small.setSelection(small.getCount() - 1);
        assertTrue(rows(small).contains("End of list"));
        // The footer captured from the large list is still in the large list, even after the small
        // list has shown its own footer.
        assertSame(large, end.getParent());
        small.performItemClick(small.getChildAt(1), 1, 1);
        waitUntil(() -> top(main) instanceof ResultDetails);
        // The details fragment gets the tour code and the "code: text" content as arguments.
        assertEquals("SG-02", top(main).getArguments().getString("code"));
        assertEquals("SG-02: Beijing, Xi'an, Guilin and Shanghai", top(main).getArguments().getString("content"));
        // A small-group tour shows the ll_bottom_sg bar rather than the private bar.
        assertTrue(find(main, R.id.ll_bottom_sg).isShown());
        assertFalse(find(main, R.id.ll_bottom).isShown());
    }

    @Test
    public void privateCategoryExpandsItsGroupsInBothTabsAndOpensATour() {
        MainUi main = home();
        // The second category is used only to check that its small and large lists each keep their
        // own footer.
        ExpandableListView shortList = category(main, 1);
        View end = shortList.getChildAt(shortList.getChildCount() - 1);
        assertEquals(Arrays.asList("End of list"), visibleTexts(end));
        tap(find(main, R.id.ll_Large));
        ExpandableListView shortLarge = find(main, R.id.el_china_large_group);
        shortLarge.setSelection(shortLarge.getCount() - 1);
        assertTrue(rows(shortLarge).contains("End of list"));
        assertSame(shortList, end.getParent());
        back(main);
        ExpandableListView small = category(main, 0);
        assertEquals("Classic China Tours", text(main, R.id.tv_title_content));
        assertEquals("2 itineraries", text(main, R.id.tv_itineraries));
        // Both groups open expanded, and clicking the first group's header leaves it expanded.
        assertTrue(small.isGroupExpanded(0) && small.isGroupExpanded(1));
        small.performItemClick(small.getChildAt(0), 0, 0);
        assertTrue(small.isGroupExpanded(0));
        assertTrue(rows(small).containsAll(Arrays.asList("CT-A", "Imperial Capitals",
                "Beijing Essence from $899\n4 days with a private guide and driver")));
        // Group 0, child 1 of the first category is BJ-01, a private tour, so the private bottom
        // bar shows.
        Fragment details = child(main, small, 0, 1);
        assertEquals("BJ-01", details.getArguments().getString("code"));
        assertEquals("BJ-01: Forbidden City, Great Wall and hutongs", details.getArguments().getString("content"));
        assertTrue(find(main, R.id.ll_bottom).isShown());
        assertFalse(find(main, R.id.ll_bottom_sg).isShown());

        back(main);
        tap(find(main, R.id.ll_Large));
        ExpandableListView large = find(main, R.id.el_china_large_group);
        assertTrue(large.isShown() && !small.isShown());
        assertTrue(large.isGroupExpanded(0) && large.isGroupExpanded(1));
        // Group 1, child 0 in the large list is SG-02. The small-group bar shows because it
        // follows the tour, not the private category it is listed in.
        details = child(main, large, 1, 0);
        assertEquals("SG-02: Beijing, Xi'an, Guilin and Shanghai", details.getArguments().getString("content"));
        assertTrue(find(main, R.id.ll_bottom_sg).isShown());
        assertFalse(find(main, R.id.ll_bottom).isShown());
    }

    @Test
    public void tourDetailsLoadThePageToggleTheFavouriteAndOpenTheForms() {
        MainUi main = home();
        ExpandableListView tours = category(main, 0);
        child(main, tours, 0, 1);
        // The page loaded is the stored "detail" base plus "/tour/" and the code.
        assertEquals(ToolsMethod.get(main, "detail", "?") + "/tour/BJ-01", shadowOf(web(main)).getLastLoadedUrl());
        assertFalse(liked(main));
        tap(find(main, R.id.iv_favorite));
        assertEquals("Add to Favorites.", latestToast());
        // Favourites are kept as one bracketed, comma-separated string. The heart icon and the
        // toast follow each toggle.
        assertEquals("[BJ-01]", favourites(main));
        assertTrue(liked(main));
        tap(find(main, R.id.iv_favorite));
        assertEquals("Remove from Favorites.", latestToast());
        assertEquals("[]", favourites(main));
        assertFalse(liked(main));

        assertEquals("BJ-01", open(main, R.id.tv_free_inquiry, FreeInquiry.class).getArguments().getString("code"));
        back(main);
        open(main, R.id.tv_tailor_my_trip, TailorMyTrip.class);
        back(main);
        // A reserve link in the page is intercepted (true) and opens FreeInquiry instead of
        // loading.
        assertTrue(client(main).shouldOverrideUrlLoading(web(main), "itinerary://secure.app-host.example/reserve/tour.asp"));
        waitUntil(() -> top(main) instanceof FreeInquiry);
        back(main);
        // A group link opens FreeInquirySG. The form gets the code of the tour being viewed,
        // BJ-01, not anything taken from the link.
        client(main).shouldOverrideUrlLoading(web(main), "equ://www.app-host.example/group/tour07.htm");
        waitUntil(() -> top(main) instanceof FreeInquirySG);
        assertEquals("BJ-01", top(main).getArguments().getString("code"));
        back(main);
        String link = "https://www.app-host.example/tour/bj-01-day-2.htm";
        // An ordinary page link also returns true, but it is loaded into the same web view and
        // ResultDetails stays on top.
        assertTrue(client(main).shouldOverrideUrlLoading(web(main), link));
        assertEquals(link, shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(top(main) instanceof ResultDetails);

        back(main);
        child(main, tours, 0, 0);
        assertEquals(ToolsMethod.get(main, "detail", "?") + "/tour/SG-01", shadowOf(web(main)).getLastLoadedUrl());
        open(main, R.id.tv_free_inquiry_sg, FreeInquirySG.class);
        assertEquals("SG-01", top(main).getArguments().getString("code"));
    }

    @Test
    public void tourWebPageShowsTheFavouriteButtonForTheReportedCode() {
        MainUi main = home();
        open(main, R.id.iv_tours_picture, SmallGroupPrivateDetail.class);
        // The tours picture opens the stored "sgList" page. The favourite button stays hidden
        // until the page reports a tour.
        assertEquals(ToolsMethod.get(main, "sgList", "?"), shadowOf(web(main)).getLastLoadedUrl());
        assertFalse(find(main, R.id.iv_favorite).isShown());
        client(main).onPageFinished(web(main), "");
        // Once the page finishes, javascript:test() is loaded so the page can answer through an
        // alert.
        assertEquals("javascript:test()", shadowOf(web(main)).getLastLoadedUrl());

        // An alert starting with "1" followed by "code: name" shows the favourite button for that
        // code.
        alert(main, "1 SG-03: Small Group: Grand China Discovery");
        assertFalse(liked(main));
        tap(find(main, R.id.iv_favorite));
        assertEquals("Add to Favorites.", latestToast());
        assertEquals("[SG-03]", favourites(main));
        assertTrue(liked(main));
        tap(find(main, R.id.iv_favorite));
        assertEquals("Remove from Favorites.", latestToast());
        assertEquals("[]", favourites(main));
        assertFalse(liked(main));

        // A "1" message with no code still shows the button, while "0" hides it.
        alert(main, "1 Yangtze River Cruise");
        assertTrue(find(main, R.id.iv_favorite).isShown());
        alert(main, "0");
        assertFalse(find(main, R.id.iv_favorite).isShown());
    }

    @Test
    public void myFavouritesListsTheStoredToursDeletesThemAndOpensTheirPages() {
        MainUi main = home();
        openFavourites(main);
        assertTrue(find(main, R.id.ll_null).isShown());
        back(main);

        // The stored string uses the same "[a, b, c]" form the app writes. The "/favorite" request
        // is then made to fail once.
        ToolsMethod.set(main, "MyFavourite", "[BJ-01, SG-02, GL-04]");
        OkHttpClient host = respond("/favorite", null);
        openFavourites(main);
        assertEquals("Network requests failed.", latestToast());
        back(main);
        OkHttpUtils.initClient(host);
        ListView list = openFavourites(main);
        assertFalse(find(main, R.id.ll_null).isShown());
        assertEquals(Arrays.asList("BJ-01", "SG-02", "GL-04"), codes(list));
        // Deleting the middle row asks for confirmation with a "Delete" button. The stored string
        // and the list both drop SG-02.
        tap(list.getChildAt(1).findViewById(R.id.iv_delete));
        answer("Delete");
        assertEquals("[BJ-01, GL-04]", favourites(main));
        assertEquals(Arrays.asList("BJ-01", "GL-04"), codes(list));

        touch(main, list.getChildAt(1));
        waitUntil(() -> top(main) instanceof SmallGroupPrivateDetail);
        // Opening a favourite loads the stored "privateDetail" base plus "/tour/" and the code.
        assertEquals(ToolsMethod.get(main, "privateDetail", "?") + "/tour/GL-04", shadowOf(web(main)).getLastLoadedUrl());
        back(main);
        assertTrue(top(main) instanceof MyFavourite);
        // ll_delete clears every favourite after an "OK" confirmation and shows the empty view.
        tap(find(main, R.id.ll_delete));
        answer("OK");
        assertEquals("[]", favourites(main));
        assertTrue(find(main, R.id.ll_null).isShown());
    }

    @Test
    public void deletedFavouritesCannotBeOpenedFromTheEmptyView() {
        MainUi main = home();
        ToolsMethod.set(main, "MyFavourite", "[YZ-06]");
        ListView list = openFavourites(main);
        // The row view is kept from before the delete so it can be touched where it used to be.
        View row = list.getChildAt(0);
        tap(find(main, R.id.ll_delete));
        answer("OK");
        assertTrue(find(main, R.id.ll_null).isShown());
        assertTrue(codes(list).isEmpty());
        // The touch lands on the empty view at the old row's place and must open nothing.
        touch(main, row);
        assertEquals(MyFavourite.class, top(main).getClass());
    }

    @Test
    public void favouritesAreSharedByTheDetailsPageMyFavouritesAndTheWebPage() {
        MainUi main = home();
        // Group 0, child 2 of the first category is BX-02. It is added from the details page
        // before SG-04 is added from the web page, which gives "[BX-02, SG-04]".
        child(main, category(main, 0), 0, 2);
        tap(find(main, R.id.iv_favorite));
        back(main);
        back(main);
        open(main, R.id.iv_tours_picture, SmallGroupPrivateDetail.class);
        alert(main, "1 SG-04: Small Group: Xi'an and Pandas");
        tap(find(main, R.id.iv_favorite));
        assertEquals("[BX-02, SG-04]", favourites(main));

        ListView list = openFavourites(main);
        assertEquals(Arrays.asList("BX-02", "SG-04"), codes(list));
        tap(list.getChildAt(0).findViewById(R.id.arl_myFavourite));
        waitUntil(() -> top(main) instanceof SmallGroupPrivateDetail);
        // The page reports BX-02, which is already stored, so the heart shows liked straight away.
        alert(main, "1 BX-02: Beijing and Xi'an Highlights");
        assertTrue(liked(main));
        tap(find(main, R.id.iv_favorite));
        assertEquals("Remove from Favorites.", latestToast());
        back(main);
        // Removing BX-02 on the web page must also shrink the favourites list after going back.
        waitUntil(() -> codes(list).size() == 1);
        assertEquals(Arrays.asList("SG-04"), codes(list));

        MainUi again = home();
        // Group 0, child 0 of the fourth category is SG-04, added on another screen. Its heart
        // shows liked and removing it empties the store.
        child(again, category(again, 3), 0, 0);
        assertEquals("SG-04", top(again).getArguments().getString("code"));
        assertTrue(liked(again));
        tap(find(again, R.id.iv_favorite));
        assertEquals("Remove from Favorites.", latestToast());
        assertEquals("[]", favourites(again));
    }

    @Test
    public void ratingPromptShowsOnceFromTheThirdLaunchOn() {
        // Each pass builds a fresh MainUi through home. The number of shown dialogs is compared
        // before and after a page finishes loading.
        for (int launch = 1; launch <= 4; launch++) {
            MainUi main = home();
            child(main, category(main, 0), 0, 1);
            int shown = ShadowDialog.getShownDialogs().size();
            client(main).onPageFinished(web(main), "");
            if (launch != 3) {
                assertEquals("launch " + launch, shown, ShadowDialog.getShownDialogs().size());
                continue;
            }
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            assertEquals("Rate Now", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("No, Thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // "Later" is neither the positive nor the negative button, so answer finds it among
            // the three. After it is tapped, another page load raises no new prompt.
            answer("Later");
            assertFalse(prompt.isShowing());
            client(main).onPageFinished(web(main), "");
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    private static List<String> rows(ListView list) {
        // This reads the texts visibleTexts finds in the list after pass(100). Only rows that
        // exist as child views count, the footer included. SearchTest's rows reads the adapter
        // instead.
        pass(100);
        return visibleTexts(list);
    }

    private static ExpandableListView category(MainUi main, int index) {
        GridView grid = find(main, R.id.gv_index);
        grid.performItemClick(grid.getChildAt(index), index, index);
        waitUntil(() -> top(main) instanceof PrivateTours);
        ExpandableListView tours = find(main, R.id.el_china_small_group);
        // The adapter is set after the category's data arrives, so the wait covers the load.
        waitUntil(() -> tours.getExpandableListAdapter() != null);
        pass(100);
        return tours;
    }

    private static Fragment child(MainUi main, ExpandableListView list, int group, int child) {
        // The packed group and child position is turned into a flat position, and the first
        // visible position is subtracted to get the on-screen child. For example, with both groups
        // of two expanded, group 1, child 0 is flat position 4.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, child);
        waitUntil(() -> top(main) instanceof ResultDetails);
        return top(main);
    }

    private static WebView web(MainUi main) {
        return find(main, R.id.webview);
    }

    private static WebViewClient client(MainUi main) {
        return shadowOf(web(main)).getWebViewClient();
    }

    private static void alert(MainUi main, String message) {
        // This plays the page calling alert(message) through the web view's chrome client. The
        // JsResult's listener does nothing.
        shadowOf(web(main)).getWebChromeClient().onJsAlert(web(main), "", message, new JsResult(result -> { }));
    }

    private static boolean liked(MainUi main) {
        ImageView favourite = find(main, R.id.iv_favorite);
        // The heart counts as liked only when its drawable was created from R.mipmap.btn_liked.
        return shadowOf(favourite.getDrawable()).getCreatedFromResId() == R.mipmap.btn_liked;
    }

    private static String favourites(MainUi main) {
        return ToolsMethod.get(main, "MyFavourite", "");
    }

    private static ListView openFavourites(MainUi main) {
        openDrawer(main);
        tap(main.findViewById(R.id.ll_my_favourite));
        waitUntil(() -> top(main) instanceof MyFavourite);
        ListView list = find(main, R.id.lv_my_favorites);
        // Waiting for the loading view to hide makes sure the favourites request has finished
        // before the list is read.
        waitUntil(() -> find(main, R.id.loading).getVisibility() == View.GONE);
        return list;
    }

    private static void answer(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The button is found by its label among positive, negative and neutral. The test fails if
        // no label matches.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            if (button.equals(dialog.getButton(which).getText().toString())) {
                tap(dialog.getButton(which));
                return;
            }
        }
        fail("no button " + button);
    }

    /** A finger on the view's centre, sent to the screen (the drawer's close slide does not run here). */
    private static void touch(MainUi main, View view) {
        // Coordinates are relative to the top fragment's root view, which receives the events.
        View screen = top(main).getView();
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        screen.getLocationInWindow(origin);
        // The point is the view's window position minus the root's, plus half the view's size. For
        // example, a 400x80 view at (0, 300) under a root at (0, 100) gives (200, 240).
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point make a tap. pass(600) then gives any
        // resulting screen change time to happen.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(600);
    }

    private static List<String> codes(ListView list) {
        // Only texts shaped like a tour code are kept, such as "BJ-01". A group code like "CT-A"
        // and the title lines are dropped.
        return rows(list).stream().filter(t -> t.matches("[A-Z]{2}-\\d\\d")).collect(Collectors.toList());
    }
}
