/*
 * Robolectric tests of the tour search form, its result lists and the JSON sort helper they rely
 * on. openSearch wraps the shared OkHttp client so that each "/search" query string is recorded in
 * queries in request order. This lets tests assert the exact sg, city and day parameters the form
 * sends. search taps the form's button and waits for SearchResult. tabs and arrows turn the tab
 * and sort-arrow views into lists of drawable resource names, colours and visibilities, so one
 * assertEquals checks a whole visual state. The last test calls ToolsMethod.SortJsonArrayBy
 * directly with mixed number and string values.
 */
package com.dalnevio.chinatours.jobs;

import static com.dalnevio.chinatours.host.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatours.R;
import com.dalnevio.chinatours.activity.MainUi;
import com.dalnevio.chinatours.base.fragment.Search;
import com.dalnevio.chinatours.base.fragment.SearchResult;
import com.dalnevio.chinatours.base.fragment.SmallGroupPrivateDetail;
import com.dalnevio.chinatours.base.fragment.TailorMyTrip;
import com.dalnevio.chinatours.host.HostApplication;
import com.dalnevio.chinatours.utils.ToolsMethod;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search form, its results, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * JUnit makes a fresh instance per test, so this list holds only the current test's search
     * queries.
     */
    private final List<String> queries = new ArrayList<String>();

    private MainUi openSearch() {
        // The interceptor is stacked on whatever client is installed. It records the query of
        // requests whose path is exactly "/search" and passes every request on unchanged.
        OkHttpUtils.initClient(OkHttpUtils.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().equals("/search")) {
                queries.add(chain.request().url().query());
            }
            return chain.proceed(chain.request());
        }).build());
        MainUi main = home();
        open(main, R.id.iv_search, Search.class);
        pass(100);
        return main;
    }

    private static List<String> rows(ListView list) {
        List<String> codes = new ArrayList<String>();
        // Footer rows are left out of the count. Each row is built afresh by the adapter with no
        // recycled view, so rows that are off screen are read too.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            codes.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        return codes;
    }

    private static void search(MainUi main) {
        tap(find(main, R.id.tv_search));
        waitUntil(() -> top(main) instanceof SearchResult);
        pass(100);
    }

    /** The resource name of the view's image, or of its background when it has no image. */
    private static Object drawn(MainUi main, int id) {
        View view = find(main, id);
        // The shadow drawable knows the resource id it was inflated from. getResourceEntryName
        // turns that id into a name such as "small_press", which is easier to compare than a
        // drawable.
        return main.getResources().getResourceEntryName(shadowOf(view instanceof ImageView
                && ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId());
    }

    /** Both tabs' backgrounds, text colours and icons, and which list shows. */
    private static List<Object> tabs(MainUi main) {
        // The order is: small tab background, text colour and icon, then the same three for the
        // large tab, then whether the small and large lists are shown.
        return Arrays.asList(drawn(main, R.id.ll_samll), ((TextView) find(main, R.id.tv_samll)).getCurrentTextColor(),
                drawn(main, R.id.iv_samll), drawn(main, R.id.ll_Large), ((TextView) find(main, R.id.tv_Large))
                .getCurrentTextColor(), drawn(main, R.id.iv_Large),
                ((View) find(main, R.id.lv_china_small_group)).isShown(), ((View) find(main, R.id.lv_china_large_group)).isShown());
    }

    /**
     * The order is iv_up, iv_down, iv_up_gray, iv_down_gray. The arrow that was tapped last turns
     * orange.
     */
    private static List<Object> arrows(MainUi main) {
        return Arrays.asList(drawn(main, R.id.iv_up), drawn(main, R.id.iv_down), drawn(main, R.id.iv_up_gray),
                drawn(main, R.id.iv_down_gray));
    }

    private static String detailUrl(MainUi main, ListView list, int position) {
        pass(100);
        // getChildAt takes an index among the views on screen, so the first visible position is
        // subtracted. The position is passed as both the position and the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        waitUntil(() -> top(main) instanceof SmallGroupPrivateDetail);
        return shadowOf((WebView) find(main, R.id.webview)).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "+land")
    public void resultsSwitchTabsSortOpenRowsAndGoBackToTop() {
        MainUi main = openSearch();
        tap(find(main, R.id.rb_private_tours));
        tap(box(main, R.id.gv_durations, "1-5 days"));
        tap(box(main, R.id.gv_durations, "6-10 days"));
        tap(box(main, R.id.gv_durations, "11-15 days"));
        search(main);
        int white = main.getColor(R.color.white);
        int orange = main.getColor(R.color.orange_text);
        ListView small = find(main, R.id.lv_china_small_group);
        ListView large = find(main, R.id.lv_china_large_group);
        // This is the state when the small tab is chosen: pressed background and white text on the
        // small tab, orange text on the large tab, and only the small list showing.
        List<Object> smallChosen = Arrays.asList("small_press", white, "icon_small_white", "small_no", orange,
                "icon_large_orange", true, false);
        assertEquals(smallChosen, tabs(main));

        tap(find(main, R.id.iv_up));
        assertEquals(Arrays.asList("HK-05", "DT-01", "GL-04", "BJ-01", "BX-02", "CL-03", "YZ-06"), rows(small));
        assertEquals(Arrays.asList("s_up_orange", "s_down_gray", "s_up_gray", "s_down_gray"), arrows(main));
        tap(find(main, R.id.iv_down));
        assertEquals(Arrays.asList("YZ-06", "CL-03", "BX-02", "BJ-01", "GL-04", "DT-01", "HK-05"), rows(small));
        tap(find(main, R.id.iv_up_gray));
        // iv_up_gray gives a different order from iv_up, so the orange and grey arrow pairs sort
        // the rows by different keys.
        assertEquals(Arrays.asList("DT-01", "BJ-01", "GL-04", "HK-05", "BX-02", "CL-03", "YZ-06"), rows(small));
        tap(find(main, R.id.iv_down_gray));
        assertEquals(Arrays.asList("s_up_gray", "s_down_gray", "s_up_gray", "s_down_orange"), arrows(main));

        tap(find(main, R.id.ll_Large));
        assertEquals(Arrays.asList("small_no", orange, "icon_small_orange", "small_press", white, "icon_large_white",
                false, true), tabs(main));
        // The large list comes out as the exact reverse of the iv_up_gray order. It carries over
        // the descending grey sort chosen last on the small list.
        assertEquals(Arrays.asList("YZ-06", "CL-03", "BX-02", "HK-05", "GL-04", "BJ-01", "DT-01"), rows(large));
        // Dragging far enough reaches position 6, the last of the seven rows. The iv_top button
        // then scrolls back to 0 and hides itself.
        drag(large, 3000);
        assertEquals(6, large.getFirstVisiblePosition());
        tap(find(main, R.id.iv_top));
        pass(1000);
        assertEquals(0, large.getFirstVisiblePosition());
        assertEquals(View.GONE, ((View) find(main, R.id.iv_top)).getVisibility());

        // Detail pages load through the local server's detail page, with the tour code at the end
        // of the "u" parameter.
        String page = "http://127.0.0.1:" + HostApplication.server.port() + "/page/detail?u=/tour/";
        assertEquals(page + "YZ-06", detailUrl(main, large, 0));
        back(main);
        // After returning from a detail page, choosing the small tab restores exactly the state
        // checked before.
        tap(find(main, R.id.ll_samll));
        assertEquals(smallChosen, tabs(main));
        back(main);
        // Switching the form to small groups and searching again yields SG-01 as the first
        // small-group row.
        tap(find(main, R.id.rb_small_group));
        search(main);
        assertEquals(page + "SG-01", detailUrl(main, find(main, R.id.lv_china_small_group), 0));
    }

    @Test
    public void searchFormShowsOnlyMatchingToursOrTheNoResultsDialog() {
        MainUi main = openSearch();
        assertEquals(Arrays.asList("Private Tours", "Small Group"), visibleTexts(find(main, R.id.rg_main_bottom)));
        assertEquals(Arrays.asList("Beijing", "Xi'an", "Shanghai", "Guilin", "Hong Kong", "Any"),
                visibleTexts(find(main, R.id.gv_city)));
        // "Any" starts checked, so a search with no city chosen sends an empty city.
        assertTrue(box(main, R.id.gv_city, "Any").isChecked());
        assertEquals(Arrays.asList("1-5 days", "6-10 days", "11-15 days", "15+ days"),
                visibleTexts(find(main, R.id.gv_durations)));

        tap(find(main, R.id.rb_private_tours));
        tap(box(main, R.id.gv_durations, "15+ days"));
        tap(find(main, R.id.tv_search));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Private tours send sg=0, "Any" sends an empty city, and "15+ days", the fourth duration,
        // sends day=4.
        assertEquals("sg=0&city=&day=4", queries.get(0));
        tap(dialog.findViewById(R.id.tv_back_to_search));
        assertFalse(dialog.isShowing());
        assertTrue(top(main) instanceof Search);
        tap(find(main, R.id.tv_search));
        // A second search must raise a new dialog, not reuse the one dismissed above.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        tap(again.findViewById(R.id.tv_tailor_my_trip));
        waitUntil(() -> top(main) instanceof TailorMyTrip);
        assertFalse(again.isShowing());
        back(main);

        tap(find(main, R.id.rb_small_group));
        tap(box(main, R.id.gv_city, "Beijing"));
        tap(box(main, R.id.gv_durations, "1-5 days"));
        tap(box(main, R.id.gv_durations, "6-10 days"));
        search(main);
        // This is the third recorded search. "15+ days" is still ticked from before, so the days
        // join in tick order with "|": 4, then 1 and 2.
        assertEquals("sg=1&city=Beijing&day=4|1|2", queries.get(2));
        assertEquals(Arrays.asList("SG-01", "SG-03"), rows(find(main, R.id.lv_china_small_group)));
        assertEquals("2 itineraries", ((TextView) find(main, R.id.tv_itineraries)).getText().toString());
        ListView small = find(main, R.id.lv_china_small_group);
        // The last child of the list is its "End of list" footer.
        View end = small.getChildAt(small.getChildCount() - 1);
        assertEquals(Arrays.asList("End of list"), visibleTexts(end));
        tap(find(main, R.id.ll_Large));
        ListView large = find(main, R.id.lv_china_large_group);
        large.setSelection(large.getCount() - 1);
        pass(100);
        assertTrue(visibleTexts(large).contains("End of list"));
        // The large list shows its own "End of list" while the footer taken from the small list
        // still belongs to the small list. Each list therefore has a separate footer view.
        assertSame(small, end.getParent());
    }

    @Test
    public void searchWithoutTypeOrDurationOnlyToasts() {
        MainUi main = openSearch();
        // The first tap ticks "1-5 days" before a type is chosen. The second tap further down
        // unticks it, which leads to the durations toast.
        tap(box(main, R.id.gv_durations, "1-5 days"));
        tap(find(main, R.id.tv_search));
        assertEquals("Please select your travel type.", latestToast());
        tap(find(main, R.id.rb_small_group));
        tap(box(main, R.id.gv_durations, "1-5 days"));
        tap(find(main, R.id.tv_search));
        assertEquals("Please select durations!", latestToast());
        // Neither toast path sends a request, opens a dialog or leaves the loading view showing.
        pass(2000);
        assertTrue(queries.isEmpty());
        assertTrue(top(main) instanceof Search);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(View.GONE, ((View) find(main, R.id.loading)).getVisibility());

        tap(box(main, R.id.gv_durations, "1-5 days"));
        // A null answer for "/search" makes the request fail, so the loading view goes away with
        // the failure toast and the form stays on top.
        respond("/search", null);
        tap(find(main, R.id.tv_search));
        waitUntil(() -> ((View) find(main, R.id.loading)).getVisibility() == View.GONE);
        assertEquals("Network requests failed.", latestToast());
        assertTrue(top(main) instanceof Search);
    }

    @Test
    public void cityBoxesKeepAnyInStepAndAllCitiesMeanNoFilter() {
        MainUi main = openSearch();
        CheckBox any = box(main, R.id.gv_city, "Any");
        tap(box(main, R.id.gv_city, "Beijing"));
        tap(box(main, R.id.gv_city, "Xi'an"));
        // Ticking any city clears "Any", and unticking the last ticked city sets it again.
        assertFalse(any.isChecked());
        tap(box(main, R.id.gv_city, "Beijing"));
        assertFalse(any.isChecked());
        tap(box(main, R.id.gv_city, "Xi'an"));
        assertTrue(any.isChecked());
        // Tapping "Any" while it is already checked keeps it checked. Tapping it with a city
        // ticked clears that city.
        tap(any);
        assertTrue(any.isChecked());
        tap(box(main, R.id.gv_city, "Shanghai"));
        tap(any);
        assertFalse(box(main, R.id.gv_city, "Shanghai").isChecked());
        assertTrue(any.isChecked());

        tap(find(main, R.id.rb_small_group));
        tap(box(main, R.id.gv_durations, "15+ days"));
        tap(box(main, R.id.gv_city, "Xi'an"));
        tap(box(main, R.id.gv_city, "Hong Kong"));
        search(main);
        // Cities join with "|" and lose their spaces, so "Hong Kong" becomes "HongKong". Only
        // SG-03 matches.
        assertEquals("sg=1&city=Xi'an|HongKong&day=4", queries.get(0));
        assertEquals(Arrays.asList("SG-03"), rows(find(main, R.id.lv_china_small_group)));
        back(main);
        // Xi'an and Hong Kong stay ticked from the last search, so these three taps tick all five
        // cities. "Any" stays unchecked, yet the query sends an empty city, the same as no filter.
        tap(box(main, R.id.gv_city, "Beijing"));
        tap(box(main, R.id.gv_city, "Shanghai"));
        tap(box(main, R.id.gv_city, "Guilin"));
        assertFalse(any.isChecked());
        search(main);
        assertEquals("sg=1&city=&day=4", queries.get(1));
    }

    /**
     * This sorts with the given key and order, then returns each object's "n" so the results read
     * as a short list of letters.
     */
    private static List<String> sorted(JSONArray array, String key, String order) throws Exception {
        JSONArray out = ToolsMethod.SortJsonArrayBy(array, key, order);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < out.length(); i++) {
            names.add(out.getJSONObject(i).getString("n"));
        }
        return names;
    }

    @Test
    public void sortingComparesNumbersAsNumbersAndKeepsEqualOnesInOrder() throws Exception {
        JSONArray tours = new JSONArray("[{n:a,p:'1299',t:pear},{n:b,p:999,t:apple},{n:c,p:'999',t:fig},"
                + "{n:d,p:'15.5',t:apple}]");
        // Ascending by p gives 15.5, 999, '999', 1299. The values compare as numbers, since as
        // strings "1299" would sort before "15.5". b and c are equal and keep their input order in
        // both directions.
        assertEquals(Arrays.asList("d", "b", "c", "a"), sorted(tours, "p", "asc"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), sorted(tours, "p", "dsc"));
        // Text values compare as strings: apple (b, d), fig, pear. The two apples keep their input
        // order whether ascending or descending.
        assertEquals(Arrays.asList("b", "d", "c", "a"), sorted(tours, "t", "asc"));
        assertEquals(Arrays.asList("a", "c", "b", "d"), sorted(tours, "t", "dsc"));
        // Orders other than "asc" and "dsc" leave the array in its input order.
        assertEquals(Arrays.asList("a", "b", "c", "d"), sorted(tours, "p", "up"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), sorted(tours, "t", "down"));
    }
}
