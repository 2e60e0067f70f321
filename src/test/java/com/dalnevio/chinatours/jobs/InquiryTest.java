/*
 * Exercises the inquiry flows from the home screen: Tailor My Trip, the free inquiries for
 * private, small-group and one-day tours, and the Successfully and Fail screens they lead to.
 * start wraps the HTTP client with an interceptor that records each request url in sent, and
 * inquiries filters those down to the inquiry endpoints. Tests can therefore check both the query
 * a form built and whether anything went out at all. Navigation helpers walk the paths a user
 * would and wait for the expected fragment on top. rejected and checksInOrder drive each form's
 * validation one missing field at a time, and the rating-prompt tests read and set the stored keys
 * that decide when the prompt shows.
 */
package com.dalnevio.chinatours.jobs;

import static com.dalnevio.chinatours.host.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.fragment.Fail;
import com.dalnevio.chinatours.base.fragment.FreeInquiry;
import com.dalnevio.chinatours.base.fragment.FreeInquiryForm;
import com.dalnevio.chinatours.base.fragment.FreeInquirySG;
import com.dalnevio.chinatours.base.fragment.PrivateTours;
import com.dalnevio.chinatours.base.fragment.ResultDetails;
import com.dalnevio.chinatours.base.fragment.SmallGroup;
import com.dalnevio.chinatours.base.fragment.Successfully;
import com.dalnevio.chinatours.base.fragment.TailorMyTrip;
import com.dalnevio.chinatours.base.fragment.Tour;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tailor My Trip, the result screens, the free inquiries, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTest {
    /**
     * Captured once when the class loads, so every test and its calendar taps share the same
     * today.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private static final LocalDate TOMORROW = TODAY.plusDays(1);

    /**
     * The interceptor appends to this list from the HTTP call threads while the test thread reads
     * it; a copy-on-write list allows both without locking. JUnit makes a new instance per test,
     * so each test starts with an empty list.
     */
    private final List<HttpUrl> sent = new CopyOnWriteArrayList<HttpUrl>();

    private MainUi start() {
        MainUi main = home();
        // newBuilder keeps the current client's settings and adds the recording interceptor, which
        // notes each url and then passes the request on unchanged.
        OkHttpUtils.initClient(OkHttpUtils.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            sent.add(chain.request().url());
            return chain.proceed(chain.request());
        }).build());
        return main;
    }

    private List<HttpUrl> inquiries() {
        // Only form submissions count; other requests the screens make are ignored.
        return sent.stream().filter(url -> url.encodedPath().startsWith("/inquiry/")).collect(Collectors.toList());
    }

    private static void setText(MainUi main, int id, String text) {
        ((TextView) find(main, id)).setText(text);
    }

    /**
     * Fills the four fields every form requires; hotel level, destination and arrival date are
     * left to each test.
     */
    private static void fill(MainUi main) {
        setText(main, R.id.et_adult_content, "2");
        setText(main, R.id.et_nationality_content, "Canadian");
        setText(main, R.id.et_email_content, "guest@example.com");
        setText(main, R.id.et_phone_content, "+1 555 0100");
    }

    private static String shown(LocalDate day) {
        // The arrival field shows this short English form, while the request carries the ISO form
        // from LocalDate.toString.
        return day.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH));
    }

    private static String monthLabel(LocalDate day) {
        // Two spaces separate month and year, matching the calendar header text.
        return day.format(DateTimeFormatter.ofPattern("MMMM  yyyy", Locale.ENGLISH));
    }

    private static void openCalendar(MainUi main) {
        tap(find(main, R.id.tv_arrival_content_calendar));
        pass(100);
    }

    /** Taps the day's cell while the calendar shows this month. */
    private static void tapDay(MainUi main, LocalDate day) {
        View calendar = find(main, R.id.calendar);
        LocalDate first = TODAY.withDayOfMonth(1);
        // The grid starts at the Sunday on or before the first of the month: getValue gives Monday
        // 1 through Sunday 7, and % 7 turns Sunday into 0. If the first is a Wednesday (3), the
        // grid starts three days earlier and the tenth gets index 12.
        int index = (int) ChronoUnit.DAYS.between(first.minusDays(first.getDayOfWeek().getValue() % 7), day);
        // Index 12 lands in column 12 % 7 = 5 and row 12 / 7 = 1, so the tap falls at 5.5/7 of the
        // width and 2.5/7 of the height; the extra row skips the top seventh of the view.
        float x = (index % 7 + 0.5f) * calendar.getWidth() / 7;
        float y = (index / 7 + 1.5f) * calendar.getHeight() / 7;
        // A down and an up at the same point make the calendar see a tap; pass(0) then runs what
        // the tap posted.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        pass(0);
    }

    private static void pickTomorrow(MainUi main) {
        openCalendar(main);
        tapDay(main, TOMORROW);
    }

    private static PopupWindow chooseHotel(MainUi main, int row) {
        tap(find(main, R.id.tv_hotel_choice));
        // The popup is taken from the application shadow as the latest one shown, then given a
        // pass so its list has children to click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pass(100);
        ListView list = (ListView) popup.getContentView();
        // Rows 0 to 3 are Luxury, Standard, Economy and Booked on my own, in that order.
        list.performItemClick(list.getChildAt(row), row, row);
        return popup;
    }

    private static List<CheckBox> boxes(MainUi main, int grid) {
        pass(100);
        ViewGroup cells = find(main, grid);
        List<CheckBox> boxes = new ArrayList<CheckBox>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Each cell's check box is looked up by id, so boxes keep the grid's order.
            boxes.add(cells.getChildAt(i).findViewById(R.id.cb_city_name));
        }
        return boxes;
    }

    private static List<String> names(MainUi main, boolean bold) {
        // A null typeface counts as not bold. The bold cities are the ones shown from the start,
        // and the plain ones appear only after More cities is tapped.
        return boxes(main, R.id.gv_china_cities).stream()
                .filter(b -> bold == (b.getTypeface() != null && (b.getTypeface().getStyle() & Typeface.BOLD) != 0))
                .map(b -> b.getText().toString()).collect(Collectors.toList());
    }

    /** Home → Tailor My Trip, filled with a hotel level and a destination, → Successfully. */
    private static void tailorMyTrip(MainUi main) {
        // Fills only what submit needs, plus the first hotel level and Beijing, so the form
        // reaches Successfully without an arrival date.
        open(main, R.id.iv_tailor_my, TailorMyTrip.class);
        fill(main);
        chooseHotel(main, 0);
        tap(box(main, R.id.gv_china_cities, "Beijing"));
        open(main, R.id.tv_submit, Successfully.class);
    }

    /** Home → the category's tour list. */
    private static void category(MainUi main, int category) {
        GridView grid = find(main, R.id.gv_index);
        grid.performItemClick(grid.getChildAt(category), category, category);
        // Waiting for more than one child means rows past the first exist before callers tap them
        // by index.
        waitUntil(() -> top(main) instanceof PrivateTours
                && ((ExpandableListView) find(main, R.id.el_china_small_group)).getChildCount() > 1);
    }

    /** Home → a category → the row at the flat position of its small-group list → its page. */
    private static void privateTour(MainUi main, int category, int row) {
        category(main, category);
        childRow(main, row);
    }

    private static void childRow(MainUi main, int row) {
        ExpandableListView list = find(main, R.id.el_china_small_group);
        // row is a child index of the list; the item id is asked of the list rather than taken as
        // the index.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        waitUntil(() -> top(main) instanceof ResultDetails);
    }

    /** Home → the small-group list → the row → its page. */
    private static void smallGroupTour(MainUi main, int row) {
        open(main, R.id.iv_go, SmallGroup.class);
        // Waits until the row exists as a child before tapping it.
        waitUntil(() -> ((ListView) find(main, R.id.lv_china_small_group)).getChildCount() > row);
        ListView list = find(main, R.id.lv_china_small_group);
        list.performItemClick(list.getChildAt(row), row, row);
        waitUntil(() -> top(main) instanceof ResultDetails);
    }

    private static void oneDayLink(MainUi main, String code) {
        WebView page = find(main, R.id.webview);
        // Feeds a one-day booking link into the page's client as if it had been tapped; its code
        // parameter picks the tour that the form then names.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://www.tourapp.example/daytour/book.asp?city=Beijing&code=" + code);
        waitUntil(() -> top(main) instanceof FreeInquiryForm);
    }

    private static void returnHome(MainUi main) {
        tap(find(main, R.id.tv_return_home));
        // After the longer pause, the home Tour screen must be on top with an empty back stack, so
        // every screen of the flow was popped.
        pass(600);
        assertTrue(top(main) instanceof Tour);
        assertEquals(0, main.fm.getBackStackEntryCount());
    }

    @Test
    public void tailorMyTripSendsTheChosenTripAndOpensSuccessfully() {
        MainUi main = start();
        open(main, R.id.iv_tailor_my, TailorMyTrip.class);
        // Five cities show at first, all bold; no plain ones appear until More cities is tapped.
        assertEquals(Arrays.asList("Beijing", "Xi'an", "Shanghai", "Guilin", "Chengdu"),
                names(main, true));
        assertEquals(Arrays.asList(), names(main, false));
        tap(box(main, R.id.gv_china_cities, "Beijing"));
        // More cities hides its own row and adds five plain cities, while the first five and
        // Beijing's tick stay as they were.
        tap(find(main, R.id.rl_more_cities));
        assertEquals(View.GONE, find(main, R.id.rl_more_cities).getVisibility());
        assertEquals(Arrays.asList("Hong Kong", "Hangzhou", "Suzhou", "Lhasa", "Zhangjiajie"),
                names(main, false));
        assertEquals(5, names(main, true).size());
        assertTrue(box(main, R.id.gv_china_cities, "Beijing").isChecked());
        tap(box(main, R.id.gv_china_cities, "Lhasa"));
        assertEquals(6, boxes(main, R.id.gv_other_countries).size());
        tap(box(main, R.id.gv_other_countries, "Japan"));

        // Picking row 1 closes the popup and copies its label, leading spaces included, into the
        // field.
        PopupWindow popup = chooseHotel(main, 1);
        assertEquals(Arrays.asList("   Luxury(5-star)", "   Standard(mostly 4-star)", "   Economy(3-star)",
                "   Booked on my own"), visibleTexts(popup.getContentView()));
        assertFalse(popup.isShowing());
        assertEquals("   Standard(mostly 4-star)", text(main, R.id.tv_hotel_choice));
        pickTomorrow(main);
        assertEquals(shown(TOMORROW), text(main, R.id.tv_arrival_content_calendar));
        fill(main);
        setText(main, R.id.et_content, "Quiet rooms & a guide #2");

        open(main, R.id.tv_submit, Successfully.class);
        assertEquals("Online Inquiry Successful", text(main, R.id.tv_title_content));
        // The form goes out as query parameters. The comment survives its & and # because it is
        // encoded, cities are joined with commas, the hotel level loses its leading spaces and the
        // date is ISO.
        HttpUrl url = inquiries().get(0);
        assertEquals("/inquiry/tailor", url.encodedPath());
        assertEquals("Quiet rooms & a guide #2", url.queryParameter("Othercomments"));
        assertEquals("Beijing,Lhasa", url.queryParameter("chinaDes"));
        assertEquals("Japan", url.queryParameter("otheraiaDes"));
        assertEquals(TOMORROW.toString(), url.queryParameter("data"));
        assertEquals("Standard(mostly 4-star)", url.queryParameter("choice"));
    }

    @Test
    public void successfullyAsksForARatingAndReturnHomeEmptiesTheBackStack() {
        MainUi main = start();
        tailorMyTrip(main);
        // Reaching Successfully opens a three-button rating prompt; Rate Now starts a market view
        // intent for this app's package.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("No, Thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Rate Now", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        // Tailor My Trip and Successfully sit on the back stack above home; returnHome then
        // empties it.
        assertEquals(2, main.fm.getBackStackEntryCount());
        returnHome(main);
    }

    @Test
    public void freeInquiryForAPrivateTourOpensSuccessfully() {
        MainUi main = start();
        privateTour(main, 0, 3);
        // The stored tour_private value is saved and replaced with an empty JSON object. With that
        // value the submit falls back to the tour page with the network toast; once the saved
        // value is restored, the same form succeeds.
        String settings = ToolsMethod.get(main, "tour_private", "");
        ToolsMethod.set(main, "tour_private", "{}");
        open(main, R.id.tv_free_inquiry, FreeInquiry.class);
        fill(main);
        tap(find(main, R.id.tv_submit));
        waitUntil(() -> top(main) instanceof ResultDetails);
        assertEquals("Network requests failed.", latestToast());
        ToolsMethod.set(main, "tour_private", settings);
        open(main, R.id.tv_free_inquiry, FreeInquiry.class);
        // Row 3 of the first category is this tour, and its code is what goes into the Tourcode
        // parameter.
        assertEquals("You are inquiring about:\nBX-02: Two ancient capitals by bullet train", text(main, R.id.tv_content));
        assertEquals(0, ((Spinner) find(main, R.id.sp_hotel_choice)).getSelectedItemPosition());
        fill(main);
        open(main, R.id.tv_submit, Successfully.class);
        assertEquals("/inquiry/private", inquiries().get(0).encodedPath());
        assertEquals("BX-02", inquiries().get(0).queryParameter("Tourcode"));
    }

    @Test
    public void hotelLevelFollowsTheTourClass() {
        MainUi main = start();
        // Each triple is category, flat row in its list, and the hotel spinner position the
        // inquiry form preselects for that tour.
        int[][] tours = {{0, 2, 1}, {1, 1, 2}, {2, 1, 3}};
        for (int[] tour : tours) {
            privateTour(main, tour[0], tour[1]);
            open(main, R.id.tv_free_inquiry, FreeInquiry.class);
            assertEquals(tour[2], ((Spinner) find(main, R.id.sp_hotel_choice)).getSelectedItemPosition());
            // Three backs leave the form, the tour page and the list, returning home for the next
            // category.
            back(main);
            back(main);
            back(main);
        }
    }

    @Test
    public void smallGroupInquirySendsRoomsAndArrival() {
        MainUi main = start();
        smallGroupTour(main, 0);
        open(main, R.id.tv_free_inquiry_sg, FreeInquirySG.class);
        assertEquals("You are inquiring about:\nSG-01: Beijing", text(main, R.id.tv_content));
        fill(main);
        // Twin and single rooms are set and doubles is left empty, which the request sends as 0.
        setText(main, R.id.et_twin, "1");
        setText(main, R.id.et_single, "1");
        pickTomorrow(main);
        open(main, R.id.tv_submit, Successfully.class);
        HttpUrl url = inquiries().get(0);
        assertEquals("/inquiry/sg", url.encodedPath());
        assertEquals("SG-01", url.queryParameter("Tourcode"));
        assertEquals(TOMORROW.toString(), url.queryParameter("data"));
        assertEquals(Arrays.asList("1", "0", "1"), Arrays.asList(url.queryParameter("twin"),
                url.queryParameter("doubles"), url.queryParameter("single")));
    }

    @Test
    public void oneDayTourLinkOpensItsInquiryForm() {
        MainUi main = start();
        smallGroupTour(main, 0);
        oneDayLink(main, "DT-01");
        // The form names the tour by the link's code with the city in brackets, and submits to the
        // one-day endpoint.
        assertEquals("You are inquiring about:\nDT-01 (Beijing)", text(main, R.id.tv_content));
        fill(main);
        open(main, R.id.tv_submit, Successfully.class);
        HttpUrl url = inquiries().get(0);
        assertEquals("/inquiry/oneday", url.encodedPath());
        assertEquals("DT-01", url.queryParameter("Tourcode"));
    }

    /** Taps submit: the form stays, sends nothing and shows the toast. */
    private void rejected(MainUi main, String toast) {
        // The form is kept to prove that the same fragment stays on top. ShadowToast is reset so
        // latestToast reflects only this submit, and the half-second pause gives any request time
        // to be recorded.
        Fragment form = top(main);
        ShadowToast.reset();
        tap(find(main, R.id.tv_submit));
        pass(500);
        assertSame(form, top(main));
        assertEquals(View.GONE, find(main, R.id.loading).getVisibility());
        assertEquals(Arrays.asList(), inquiries());
        assertEquals(toast, latestToast());
    }

    private void checksInOrder(MainUi main, String extraCheck, Runnable extraFill, String invalidEmail) {
        // The first empty required field wins, in this order: adults, nationality, the form's own
        // extra field, email, then phone.
        rejected(main, "Please enter Number of Adults.");
        setText(main, R.id.et_adult_content, "2");
        rejected(main, "Please enter your nationality.");
        setText(main, R.id.et_nationality_content, "Canadian");
        if (extraCheck != null) {
            rejected(main, extraCheck);
            extraFill.run();
        }
        rejected(main, "Please enter your email address.");
        // A malformed email is entered before the phone check and the phone message still comes
        // first, so the format is checked only after every field is filled.
        setText(main, R.id.et_email_content, "guest.example.com");
        rejected(main, "Please enter your telephone number.");
        setText(main, R.id.et_phone_content, "+1 555 0100");
        rejected(main, invalidEmail);
        setText(main, R.id.et_email_content, "guest@example.com");
        // The alternative email may be left empty, but once it is filled it must be valid too.
        setText(main, R.id.et_alternative_email_content, "other@");
        rejected(main, invalidEmail);
        setText(main, R.id.et_alternative_email_content, "other@example.com");
        open(main, R.id.tv_submit, Successfully.class);
        // Recorded urls are cleared so the next form's rejected checks start from no inquiries.
        sent.clear();
        returnHome(main);
    }

    @Test
    public void eachFormChecksItsFieldsInOrderAndSendsNothingUntilValid() {
        MainUi main = start();
        open(main, R.id.iv_tailor_my, TailorMyTrip.class);
        String invalid = "The email address is invalid, please correct it.";
        // Tailor My Trip's extra check is the hotel level; its fill also ticks a destination.
        checksInOrder(main, "Please choose your preferred hotel level", () -> {
            chooseHotel(main, 0);
            tap(box(main, R.id.gv_china_cities, "Beijing"));
        }, invalid);

        // The second row of the first category leads to a small-group inquiry, whose extra check
        // is the arrival date; the third row leads to a free inquiry, which has no extra check.
        privateTour(main, 0, 1);
        open(main, R.id.tv_free_inquiry_sg, FreeInquirySG.class);
        checksInOrder(main, "Please enter date of arrival.", () -> pickTomorrow(main), invalid);

        privateTour(main, 0, 2);
        open(main, R.id.tv_free_inquiry, FreeInquiry.class);
        checksInOrder(main, null, null, invalid);
    }

    @Test
    public void anAnswerOtherThanTrueShowsFail() {
        MainUi main = start();
        // No destination is ticked, yet validation lets the form through and it lands on Fail.
        open(main, R.id.iv_tailor_my, TailorMyTrip.class);
        fill(main);
        chooseHotel(main, 0);
        open(main, R.id.tv_submit, Fail.class);
        assertEquals("Online Inquiry Failed", text(main, R.id.tv_title_content));
        returnHome(main);

        smallGroupTour(main, 0);
        // An unknown tour code in the one-day link also ends on Fail.
        oneDayLink(main, "XX-99");
        fill(main);
        open(main, R.id.tv_submit, Fail.class);
    }

    private void submitWithServerDown(MainUi main) {
        // Counting before and after shows that exactly one request went out by the time the
        // loading view was hidden.
        int before = inquiries().size();
        tap(find(main, R.id.tv_submit));
        waitUntil(() -> find(main, R.id.loading).getVisibility() == View.GONE);
        assertEquals(before + 1, inquiries().size());
    }

    @Test
    public void serverDownLeavesFreeInquiryButKeepsTheOtherForms() {
        MainUi main = start();
        category(main, 0);
        // While the server is down, the small-group form and Tailor My Trip stay open after their
        // failed submit with the input kept, but the free inquiry returns to the tour page with
        // the network toast.
        withServerDown(() -> {
            childRow(main, 1);
            open(main, R.id.tv_free_inquiry_sg, FreeInquirySG.class);
            fill(main);
            pickTomorrow(main);
            submitWithServerDown(main);
            assertTrue(top(main) instanceof FreeInquirySG);
            // Two backs leave the form and the tour page, back to the category list for the next
            // row.
            back(main);
            back(main);

            childRow(main, 2);
            open(main, R.id.tv_tailor_my_trip, TailorMyTrip.class);
            fill(main);
            chooseHotel(main, 0);
            submitWithServerDown(main);
            assertTrue(top(main) instanceof TailorMyTrip);
            // One back from Tailor My Trip returns to the same tour page, whose free inquiry is
            // tried next.
            back(main);

            open(main, R.id.tv_free_inquiry, FreeInquiry.class);
            fill(main);
            tap(find(main, R.id.tv_submit));
            waitUntil(() -> top(main) instanceof ResultDetails);
            assertEquals("Network requests failed.", latestToast());
        });
    }

    @Test
    public void calendarTakesOnlyLaterDaysAndDoesNotPageBeforeThisMonth() {
        MainUi main = start();
        open(main, R.id.iv_tailor_my, TailorMyTrip.class);
        openCalendar(main);
        assertEquals(monthLabel(TODAY), text(main, R.id.calendarCenter));
        // Today is refused: the field stays empty and the calendar stays open.
        tapDay(main, TODAY);
        assertEquals("", text(main, R.id.tv_arrival_content_calendar));
        assertEquals(View.VISIBLE, find(main, R.id.include_calendar).getVisibility());
        // Paging left from the current month is ignored; right and then left returns to it.
        tap(find(main, R.id.calendarLeft));
        assertEquals(monthLabel(TODAY), text(main, R.id.calendarCenter));
        tap(find(main, R.id.calendarRight));
        assertEquals(monthLabel(TODAY.plusMonths(1)), text(main, R.id.calendarCenter));
        tap(find(main, R.id.calendarLeft));
        assertEquals(monthLabel(TODAY), text(main, R.id.calendarCenter));
        // Tomorrow is accepted: it is written to the field and the calendar closes.
        tapDay(main, TOMORROW);
        assertEquals(shown(TOMORROW), text(main, R.id.tv_arrival_content_calendar));
        assertEquals(View.GONE, find(main, R.id.include_calendar).getVisibility());
    }

    @Test
    public void ratingPromptShowsOnceAndAgainAMonthLater() {
        MainUi main = start();
        tailorMyTrip(main);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Showing the prompt stores oneMonthTime as an ISO date about a month ahead; the range of
        // 28 to 31 days allows for month lengths.
        long ahead = ChronoUnit.DAYS.between(TODAY, LocalDate.parse(ToolsMethod.get(main, "oneMonthTime", "")));
        assertTrue(ahead >= 28 && ahead <= 31);
        // Later keeps the prompt away until that date, so the next Successfully shows none.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        returnHome(main);
        tailorMyTrip(main);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Moving the date to yesterday makes the prompt due again, and Later then stores a new
        // date, so the fourth visit shows none.
        ToolsMethod.set(main, "oneMonthTime", TODAY.minusDays(1).toString());
        returnHome(main);
        tailorMyTrip(main);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        returnHome(main);
        tailorMyTrip(main);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingPromptNeverShowsAfterNoThanks() {
        MainUi main = start();
        tailorMyTrip(main);
        // No, Thanks stores noOpen as "true", which blocks the prompt even after the month date
        // has passed.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("true", ToolsMethod.get(main, "noOpen", ""));
        ToolsMethod.set(main, "oneMonthTime", TODAY.minusDays(1).toString());
        returnHome(main);
        tailorMyTrip(main);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
