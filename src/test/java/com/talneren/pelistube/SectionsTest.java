/*
 * Drives the real activity against a local mock API in each test. A test registers page responses,
 * opens its section through the menu and waits for the asynchronous loads. It then checks the
 * list, the loading and empty views, the banner slot and the requested paths. Entries and expected
 * titles are generated from the section's field names, so one test body fits all three JSON
 * shapes.
 */
package com.talneren.pelistube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;
import com.talneren.pelistube.fragments.LiveTvFragment;
import com.talneren.pelistube.fragments.MoviesFragment;
import com.talneren.pelistube.fragments.TvSeriesFragment;
import com.talneren.pelistube.utils.ApiResources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/** Each section's list, reached through MainActivity's options menu; each rule once over all three. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionsTest {

    /**
     * Each row gives the fragment class, its menu item, its title string, the URL prefix before
     * the page number, the JSON field shown as the title and the fields of each entry. Runs are
     * named after the fragment class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        return List.of(
                new Object[]{MoviesFragment.class, R.id.movie, R.string.movie, "/movies?page=", "title",
                        List.of("thumbnail_url", "title", "videos_id")},
                new Object[]{TvSeriesFragment.class, R.id.tv_series, R.string.tv_series, "/tvseries?page=", "title",
                        List.of("thumbnail_url", "poster_url", "title", "description", "videos_id")},
                new Object[]{LiveTvFragment.class, R.id.live_tv, R.string.live_tv, "/livetv/page/", "tv_name",
                        List.of("poster_url", "tv_name", "live_tv_id")});
    }

    private final Class<?> fragmentClass;
    private final int menuId;
    private final int titleId;
    private final String path;
    private final String titleField;
    /** The fields of an entry; the last is its id. */
    private final List<String> fields;
    /**
     * Created fresh before each test; its constructor points the app's API address at the new
     * server.
     */
    private TestApi api;
    private MainActivity activity;

    public SectionsTest(Class<?> fragmentClass, int menuId, int titleId, String path, String titleField, List<String> fields) {
        this.fragmentClass = fragmentClass;
        this.menuId = menuId;
        this.titleId = titleId;
        this.path = path;
        this.titleField = titleField;
        this.fields = fields;
    }

    @Before
    public void setUp() throws Exception {
        api = new TestApi();
    }

    @After
    public void tearDown() throws Exception {
        api.server.shutdown();
        // adStatus is static, so a test that turns ads off would otherwise leave them off for
        // every later test.
        ApiResources.adStatus = "1";
    }

    /**
     * Builds entries first to last inclusive. Fields ending in _url get the served poster's
     * address so images really load; every other field gets its name and the number. For example,
     * entries(1, 2) for live TV gives tv_name 1 and tv_name 2.
     */
    private JSONArray entries(int first, int last) throws Exception {
        JSONArray entries = new JSONArray();
        for (int n = first; n <= last; n++) {
            JSONObject entry = new JSONObject();
            for (String field : fields) {
                entry.put(field, field.endsWith("_url") ? api.posterUrl() : field + " " + n);
            }
            entries.put(entry);
        }
        return entries;
    }

    /**
     * Expected titles in the same form: titles(1, 3) for movies gives title 1 and title 3.
     */
    private List<String> titles(int... numbers) {
        List<String> titles = new ArrayList<>();
        for (int n : numbers) {
            titles.add(titleField + " " + n);
        }
        return titles;
    }

    /** Starts the app and picks this section from the options menu. */
    private MenuItem open(boolean network) {
        // Built but not yet created, so the network can be taken away before onCreate shows the
        // first section.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        if (!network) {
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        controller.setup();
        RoboMenu menu = new RoboMenu(activity);
        // The menu is inflated into a fake menu, and the item is passed straight to the selection
        // handler as a tap would pass it.
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(menuId);
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * True only once a bitmap has been set on the row's image, which happens after the poster
     * response comes back; a missing row counts as not shown.
     */
    private static boolean posterShown(View row) {
        Drawable poster = row == null ? null : ((ImageView) row.findViewById(R.id.image)).getDrawable();
        return poster instanceof BitmapDrawable && ((BitmapDrawable) poster).getBitmap() != null;
    }

    /**
     * A short programmatic scroll, stopped at once; the paging tests rely on it to make the
     * section ask for its next page.
     */
    private void scrollToEnd() {
        RecyclerView list = (RecyclerView) view(R.id.recyclerView);
        list.smoothScrollBy(0, 100);
        list.stopScroll();
    }

    /**
     * Counts live Volley NetworkDispatcher threads across the whole JVM, so a new or stopped
     * request queue shows up as a change in the count.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private void pullToRefresh() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_layout);
        // setRefreshing only shows the spinner and does not notify, so the listener the section
        // registered is read from the private field and called, as a real swipe would call it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void menuShowsSectionWithPageOne() throws Exception {
        api.respond(path + "1", 200, entries(1, 2).toString());

        MenuItem item = open(true);
        // Waits for the first row's poster, which arrives after the titles, so the image check
        // below is not racing the download.
        TestApi.waitFor(() -> posterShown(((RecyclerView) view(R.id.recyclerView)).getChildAt(0)));

        assertEquals(activity.getString(titleId), item.getTitle().toString());
        assertTrue(fragmentClass.isInstance(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)));
        assertEquals(activity.getString(titleId), activity.getTitle().toString());
        assertEquals(titles(1, 2), TestApi.titles(activity));
        View row = ((RecyclerView) view(R.id.recyclerView)).getChildAt(0);
        assertTrue(posterShown(row));
        TextView description = row.findViewById(R.id.description);
        // Only layouts of sections whose entries carry a description have this view.
        assertEquals(fields.contains("description"), description != null);
        if (description != null) {
            assertEquals("description 1", description.getText().toString());
        }
    }

    @Test
    public void bannerSlotIsFilledOnlyWhenAdsAreOn() {
        open(true);
        // With ads on, opening a section puts exactly one view, the banner, into the slot.
        assertEquals(1, ((RelativeLayout) view(R.id.adView)).getChildCount());

        ApiResources.adStatus = "0";
        open(true);
        assertEquals(0, ((RelativeLayout) view(R.id.adView)).getChildCount());
    }

    @Test
    public void endOfListLoadsNextPageAndAppendsIt() throws Exception {
        api.respond(path + "1", 200, entries(1, 2).toString());
        api.respond(path + "2", 200, entries(3, 4).toString());
        open(true);
        TestApi.waitFor(() -> TestApi.titles(activity).size() == 2);
        // Taken after page one, to show below that loading page two starts no extra request queue.
        long threads = volleyThreads();

        scrollToEnd();
        TestApi.waitFor(() -> TestApi.titles(activity).size() == 4);

        assertEquals(titles(1, 2, 3, 4), TestApi.titles(activity));
        assertEquals(View.GONE, view(R.id.item_progress_bar).getVisibility());
        assertEquals(threads, volleyThreads());

        FragmentManager fragments = activity.getSupportFragmentManager();
        // Removing the section must stop its request queue, which shows up as fewer dispatcher
        // threads.
        fragments.beginTransaction().remove(fragments.findFragmentById(android.R.id.content)).commitNow();
        TestApi.waitFor(() -> volleyThreads() < threads);
        assertTrue(volleyThreads() < threads);
    }

    @Test
    public void refreshClearsListAndLoadsPageOne() throws Exception {
        api.respond(path + "1", 200, entries(1, 2).toString());
        open(true);
        TestApi.waitFor(() -> TestApi.titles(activity).size() == 2);
        // Page one now answers with other entries, so the result proves the old items were dropped
        // and not merged.
        api.respond(path + "1", 200, entries(5, 6).toString());

        pullToRefresh();
        assertEquals(0, TestApi.titles(activity).size());
        TestApi.waitFor(() -> !TestApi.titles(activity).isEmpty());

        assertEquals(titles(5, 6), TestApi.titles(activity));
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe_layout)).isRefreshing());
    }

    @Test
    public void noNetworkShowsMessageAndRequestsNothing() throws Exception {
        open(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.coordinator_lyt).getVisibility());
        assertEquals(activity.getString(R.string.no_internet), ((TextView) view(R.id.tv_noitem)).getText().toString());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());

        pullToRefresh();
        // Gives any request time to reach the server, so an empty path list shows that none was
        // sent, not that none has arrived yet.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe_layout)).isRefreshing());
        assertEquals(View.VISIBLE, view(R.id.coordinator_lyt).getVisibility());
        assertEquals(List.of(), api.paths);
    }

    @Test
    public void failedPageOneShowsEmptyViewAndFailedPageTwoKeepsItems() throws Exception {
        // A 500 on page one must leave the empty view showing and the loading spinner hidden.
        api.respond(path + "1", 500, "");
        open(true);
        TestApi.waitFor(() -> view(R.id.coordinator_lyt).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.coordinator_lyt).getVisibility());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());

        api.respond(path + "1", 200, entries(1, 2).toString());
        pullToRefresh();
        TestApi.waitFor(() -> TestApi.titles(activity).size() == 2);
        api.respond(path + "2", 500, "");
        scrollToEnd();
        // The footer spinner hiding marks the end of the failed page-two request.
        TestApi.waitFor(() -> view(R.id.item_progress_bar).getVisibility() == View.GONE);

        assertTrue(api.paths.contains(path + "2"));
        assertEquals(titles(1, 2), TestApi.titles(activity));
        assertEquals(View.GONE, view(R.id.coordinator_lyt).getVisibility());
    }

    @Test
    public void entryMissingAFieldIsSkipped() throws Exception {
        JSONArray entries = entries(1, 3);
        // Drops the id field, the last in each field list, from the middle entry, so only entries
        // 1 and 3 should be listed.
        entries.getJSONObject(1).remove(fields.get(fields.size() - 1));
        api.respond(path + "1", 200, entries.toString());
        open(true);
        TestApi.waitFor(() -> !TestApi.titles(activity).isEmpty());

        assertEquals(titles(1, 3), TestApi.titles(activity));
    }
}
