/*
 * Drives the app's information screens through Robolectric and the shared AppDriver helpers. Each
 * test starts from the home screen, reaches a fragment from the navigation drawer with fromDrawer,
 * and then reads what is shown. The FAQ and reviews tests find rows by their visible text with row
 * and tapRow, while dates rebuilds every review row from the adapter so rows off screen are
 * checked too. The web-page test feeds links into each WebView's client through follow. The
 * setting tests write real files into both cache directories before the screen measures them.
 */
package com.dalnevio.chinatours.jobs;

import static com.dalnevio.chinatours.host.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.fragment.AboutUs;
import com.dalnevio.chinatours.base.fragment.EarlyBird;
import com.dalnevio.chinatours.base.fragment.FAQS;
import com.dalnevio.chinatours.base.fragment.Reviews;
import com.dalnevio.chinatours.base.fragment.ReviewsDetails;
import com.dalnevio.chinatours.base.fragment.Service;
import com.dalnevio.chinatours.base.fragment.Setting;
import com.dalnevio.chinatours.host.HostApplication;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FAQ, reviews, the web pages, setting, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    /**
     * Opens the drawer, taps the entry with the given view id and waits until a fragment of the
     * expected class is on top; the final pass lets the new screen settle before callers look up
     * its views.
     */
    private static void fromDrawer(MainUi main, int entry, Class<? extends Fragment> screen) {
        openDrawer(main);
        tap(main.findViewById(entry));
        waitUntil(() -> screen.isInstance(top(main)));
        pass(100);
    }

    /** The shown row of the list that has the text. */
    private static View row(AbsListView list, String text) {
        // Only attached children are searched, so a row scrolled out of view fails with an
        // AssertionError even when the adapter holds it.
        pass(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(AbsListView list, String text) {
        View row = row(list, text);
        // The child index and the adapter position differ once the list has scrolled, so the
        // position is asked of the list; in an expandable list it is the flat position of the
        // group or child row.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        pass(100);
    }

    @Test
    public void faqShowsOneAnswerAtATime() {
        MainUi main = home();
        fromDrawer(main, R.id.ll_faqs, FAQS.class);
        ExpandableListView faq = find(main, R.id.el_faq);
        waitUntil(() -> faq.getExpandableListAdapter() != null);
        pass(100);
        String visa = "Do I need a visa to visit China?";
        String groups = "How big are the small groups?";
        String change = "Can I change a private tour?";
        String pay = "How do I pay?";
        // With no group open, only the four questions show, in adapter order.
        assertEquals(Arrays.asList(visa, groups, change, pay), visibleTexts(faq));
        tapRow(faq, groups);
        // Opening one group inserts its answer right under its question.
        assertEquals(Arrays.asList(visa, groups, "Small-group tours take at most 12 travellers, with one guide for the"
                + " whole trip.", change, pay), visibleTexts(faq));
        // Tapping another question moves the single open answer: the previous one collapses, so
        // the list holds the four questions plus the new answer at the end.
        tapRow(faq, pay);
        assertEquals(Arrays.asList(visa, groups, change, pay, "A deposit secures the booking and the rest is due 30 days"
                + " before departure. PayPal payments carry a small fee."), visibleTexts(faq));
        // A second tap on the open question collapses it, leaving no answer shown.
        tapRow(faq, pay);
        assertEquals(Arrays.asList(visa, groups, change, pay), visibleTexts(faq));
    }

    private static List<String> dates(ListView list) {
        List<String> dates = new ArrayList<String>();
        // Every adapter position is inflated fresh with no recycled view, so the result covers
        // rows that are not on screen, unlike row.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            dates.add(((TextView) row.findViewById(R.id.tv_item_date)).getText().toString());
        }
        return dates;
    }

    /** Taps Details on the shown row of the review with that date and waits for the review. */
    private static void details(MainUi main, ListView list, String date) {
        tap(row(list, date).findViewById(R.id.tv_item_detail));
        waitUntil(() -> top(main) instanceof ReviewsDetails
                && ((TextView) find(main, R.id.tv_content)).getText().length() > 0);
    }

    private static ListView openReviews(MainUi main) {
        fromDrawer(main, R.id.ll_reviews, Reviews.class);
        ListView list = find(main, R.id.lv_customer_reviews);
        waitUntil(() -> list.getCount() > 0);
        pass(100);
        return list;
    }

    @Test
    public void reviewsLoadMoreAtTheEndAndOpenDetails() {
        MainUi main = home();
        // The first visit gets a null answer for the reviews path and ends with the failure toast.
        // The client that respond returns is kept and put back with initClient, after which the
        // list loads two reviews.
        OkHttpClient host = respond("/reviews", null);
        fromDrawer(main, R.id.ll_reviews, Reviews.class);
        waitUntil(() -> ((View) find(main, R.id.loading)).getVisibility() == View.GONE);
        assertEquals("Network requests failed.", latestToast());
        back(main);
        OkHttpUtils.initClient(host);
        ListView list = openReviews(main);
        assertEquals(Arrays.asList("2024-04-18", "2024-05-02"), dates(list));

        details(main, list, "2024-05-02");
        // The detail page shows the labelled fields in this order; this review carries an email
        // and no tour picture, so the picture view is gone.
        assertEquals(Arrays.asList("Clients: Tom and Ruth Baker", "Country: United Kingdom", "Email:bakers@example.org",
                "Itinerary: SG-02 Small Group: Classic China", "2024-05-02",
                "A friendly group of ten. The Li River morning was the best day of our trip."),
                visibleTexts(find(main, R.id.sv)));
        assertEquals(View.GONE, ((View) find(main, R.id.iv_tours_picture)).getVisibility());
        back(main);

        // A failed load-more must not stop paging. The drag past the end runs against a failing
        // answer, the test waits half a second of real time, then restores the client and drags
        // again.
        respond("/reviews", null);
        drag(list, 400);
        long failed = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > failed);
        OkHttpUtils.initClient(host);
        drag(list, 400);
        // The second page brings two more reviews, so the count goes from two to four.
        waitUntil(() -> list.getCount() == 4);
        assertEquals(Arrays.asList("2024-04-18", "2024-05-02", "2024-06-11", "2024-09-23"), dates(list));
        details(main, list, "2024-06-11");
        // A review without an email hides the email row, and one with a picture shows the picture
        // view.
        assertEquals(View.GONE, ((View) find(main, R.id.tv_email)).getVisibility());
        assertEquals(View.VISIBLE, ((View) find(main, R.id.iv_tours_picture)).getVisibility());
        assertEquals("Clients: Luis Ortega", ((TextView) find(main, R.id.tv_clients)).getText().toString());
    }

    @Test
    public void reviewsPastTheLastPageSayNoMoreData() {
        MainUi main = home();
        ListView list = openReviews(main);
        // The count goes 2 → 4 → 5 over two drags past the end.
        drag(list, 400);
        waitUntil(() -> list.getCount() == 4);
        drag(list, 400);
        waitUntil(() -> list.getCount() == 5);
        // Counting toasts, rather than only reading the last text, tells two identical "No more
        // data!" toasts apart: each further drag adds exactly one and leaves the five rows
        // unchanged.
        int toasts = ShadowToast.shownToastCount();
        drag(list, 400);
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("No more data!", latestToast());
        drag(list, 400);
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("No more data!", latestToast());
        assertEquals(Arrays.asList("2024-04-18", "2024-05-02", "2024-06-11", "2024-09-23", "2024-10-07"), dates(list));
    }

    /** A link tapped in the page; a page the view then loads joins its history, as in a real WebView. */
    private static boolean follow(WebView web, String url) {
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // getLastLoadedUrl equals the url only when the client loaded it into this same view; a
        // link sent elsewhere leaves the old page loaded, so nothing is pushed.
        if (url.equals(shadowOf(web).getLastLoadedUrl())) {
            shadowOf(web).pushEntryToHistory(url);
        }
        return handled;
    }

    @Test
    public void webPagesHandleTheirLinks() {
        MainUi main = home();
        // The app's own pages come from the local test server, addressed by its port.
        String site = "http://127.0.0.1:" + HostApplication.server.port() + "/page/";
        fromDrawer(main, R.id.ll_about_us, AboutUs.class);
        WebView about = find(main, R.id.webview);
        assertEquals(site + "aboutus", shadowOf(about).getLastLoadedUrl());
        // On About Us an outside link is handled by starting a view intent, and the page itself
        // stays loaded.
        assertTrue(follow(about, "https://www.tourapp.example/contact"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.tourapp.example/contact", view.getDataString());
        assertEquals(site + "aboutus", shadowOf(about).getLastLoadedUrl());

        fromDrawer(main, R.id.tv_early_bird_savings, EarlyBird.class);
        WebView early = find(main, R.id.webview);
        // Early Bird handles the same kind of link by loading it in its own view, so no activity
        // is started.
        assertTrue(follow(early, "https://www.tourapp.example/deals"));
        assertEquals("https://www.tourapp.example/deals", shadowOf(early).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        fromDrawer(main, R.id.ll_service, Service.class);
        WebView service = find(main, R.id.webview);
        TextView title = find(main, R.id.tv_title_content);
        // The service page's own url is pushed first, so there is a history entry to go back to.
        shadowOf(service).pushEntryToHistory(site + "service");
        // This link switches to the Early Bird screen instead of loading in the view; back then
        // returns to Service with its page unchanged.
        assertTrue(follow(service, "https://data.dalnevio.com/app/chinaTours/discount/discount.html"));
        waitUntil(() -> top(main) instanceof EarlyBird);
        back(main);
        assertEquals(site + "service", shadowOf(service).getLastLoadedUrl());

        // Payment and booking links change the title. Both the system back and the toolbar back
        // step back through the page history and restore the Customer Service title and url before
        // they leave the screen.
        follow(service, "https://www.tourapp.example/payment");
        assertEquals("Reservation & Payment", title.getText().toString());
        back(main);
        assertEquals("Customer Service", title.getText().toString());
        assertEquals(site + "service", service.getUrl());
        follow(service, "https://www.tourapp.example/booking");
        assertEquals("Reservation & Payment", title.getText().toString());
        tap(find(main, R.id.iv_back));
        assertEquals("Customer Service", title.getText().toString());
        assertEquals(site + "service", service.getUrl());
        // With no page history left, the toolbar back leaves Service altogether.
        tap(find(main, R.id.iv_back));
        pass(600);
        assertFalse(top(main) instanceof Service);
    }

    /**
     * Writes a file with the given number of zero bytes, named after its size so the two files in
     * the setting test cannot collide; try-with-resources closes the stream before the screen
     * measures it.
     */
    private static File write(File dir, int bytes) throws Exception {
        File file = new File(dir, "cached-" + bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void settingShowsVersionAndCacheAndClearsIt() throws Exception {
        MainUi main = home();
        // One MiB in the internal cache plus half a MiB in the external one gives the 1.50MB total
        // shown, so both directories are counted.
        File cached = write(main.getCacheDir(), 1024 * 1024);
        File external = write(main.getExternalCacheDir(), 512 * 1024);
        fromDrawer(main, R.id.iv_setting, Setting.class);
        assertEquals("Version: 1.0", ((TextView) find(main, R.id.tv_version)).getText().toString());
        TextView cache = find(main, R.id.tv_cache);
        assertEquals("Cache:   1.50MB", cache.getText().toString());
        // Clearing deletes the files in both directories. The label is then reset to a fixed zero
        // text with one decimal, not the two-decimal bands of formatFileSize.
        tap(find(main, R.id.tv_clear));
        assertFalse(cached.exists());
        assertFalse(external.exists());
        assertEquals("Cache:   0.0M", cache.getText().toString());
    }

    @Test
    public void cacheSizesGoInBands() {
        // Each band switches at 1024 of the unit below and keeps two decimals: 1023 bytes stays in
        // B, 1024 becomes 1.00KB, and 2560 MiB divides to 2.50 in the top band, which is labelled
        // G with no B.
        assertEquals("1023.00B", Setting.formatFileSize(1023));
        assertEquals("1.00KB", Setting.formatFileSize(1024));
        assertEquals("1023.00KB", Setting.formatFileSize(1023 * 1024));
        assertEquals("1.00MB", Setting.formatFileSize(1024 * 1024));
        assertEquals("1023.00MB", Setting.formatFileSize(1023L * 1024 * 1024));
        assertEquals("1.00G", Setting.formatFileSize(1024L * 1024 * 1024));
        assertEquals("2.50G", Setting.formatFileSize(2560L * 1024 * 1024));
    }
}
