/*
 * Drives the phone and TV category list activities end to end under Robolectric against a local
 * TestStore. Each test serves the store path, builds the activity and runs the main looper until
 * the progress bar is gone. Rows are read from the list's adapter without the ad footer, and taps
 * go through performItemClick. The items screen is checked by building CategoryItemsActivity from
 * the intent the list started. Toasts and dialogs are read through Robolectric's shadows, and one
 * test reads the itemsRequest field by reflection.
 */
package com.rallerel.apktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of ../shared/JOBS.md, each run on the phone and on the TV category list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CategoryListActivityTest {

    static final String STORE = "/api/store.php";

    /**
     * Five items in four categories, given out of order and in mixed case, so the expected rows
     * Apps, books, media, Zed show a case-insensitive sort. Firefox has an empty vers and kodi
     * Addons has none, and the books item's vers 1234 is the pin that later opens it.
     */
    static final String CATALOGUE = "<items>"
            + "<item><name>Kodi</name><cat>media</cat><vers>0000</vers></item>"
            + "<item><name>Firefox</name><cat>Zed</cat><vers></vers></item>"
            + "<item><name>kodi Addons</name><cat>Apps</cat></item>"
            + "<item><name>VLC</name><cat>media</cat><vers>0000</vers></item>"
            + "<item><name>Secret</name><cat>books</cat><vers>1234</vers></item>"
            + "</items>";

    /**
     * Each test runs once per activity class; {0} puts the class in the test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> lists() {
        return Arrays.asList(new Object[][]{
                {CategoryListActivity.class}, {com.rallerel.apktime.tv.CategoryListActivity.class}});
    }

    private final Class<? extends Activity> listClass;

    /**
     * A fresh server per test, created in startStore and stopped in stopStore so its port is free
     * for the next test.
     */
    private TestStore store;

    /**
     * Set by open or directly by a test; every helper below reads the current activity through it,
     * so each needs an activity built first.
     */
    private ActivityController<? extends Activity> controller;

    public CategoryListActivityTest(Class<? extends Activity> listClass) {
        this.listClass = listClass;
    }

    @Before
    public void startStore() throws Exception {
        store = new TestStore();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    private Activity open() throws Exception {
        controller = Robolectric.buildActivity(listClass).setup();
        // The hidden progress bar marks the end of loading, whether the load gave rows, an empty
        // list or an error; the assert fails if that takes longer than ten seconds.
        assertTrue(TestStore.idleUntil(() -> progress().getVisibility() == View.GONE));
        return controller.get();
    }

    private View progress() {
        return controller.get().findViewById(R.id.progress_bar);
    }

    private ListView list() {
        return controller.get().findViewById(R.id.lv_category_list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // Subtracting the footer count leaves out the ad footer, which the adapter counts as a
        // last row: four categories plus the footer give a count of 5 and four rows. A list with
        // no adapter yet gives no rows.
        for (int i = 0; adapter != null && i < adapter.getCount() - list().getFooterViewsCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private void tap(String row) {
        list().performItemClick(null, rows().indexOf(row), 0);
        // Idling lets work posted by the click, such as a dialog showing, run before the test
        // looks.
        shadowOf(getMainLooper()).idle();
    }

    /** The names the items screen shows for the activity the list started last, or null. */
    private List<String> itemsScreen() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is seen once; a second call gives null unless another was started.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(CategoryItemsActivity.class.getName(), intent.getComponent().getClassName());
        // The items screen sets a bare ListView as its content, so it is the first child of the
        // content frame.
        ListView items = (ListView) ((android.view.ViewGroup) Robolectric.buildActivity(CategoryItemsActivity.class, intent)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            names.add((String) items.getAdapter().getItem(i));
        }
        return names;
    }

    @Test
    public void opensTheListGroupedBySortedCategoryWithTheAdFooter() throws Exception {
        store.serve(STORE, 200, CATALOGUE);
        open();
        assertEquals(Arrays.asList("Apps", "books", "media", "Zed"), rows());
        // Exactly one footer, the ad, which rows() relies on when it subtracts footers.
        assertEquals(1, list().getFooterViewsCount());
        assertNotNull(controller.get().findViewById(R.id.adView));
        assertTrue(controller.get().findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void emptyOrUnparsableCatalogueToastsNoAppsFound() throws Exception {
        // One empty catalogue and one truncated catalogue; both parse to no items, so both must
        // end the same way.
        for (String body : new String[]{"<items></items>", "<items><item><name>Kodi"}) {
            ShadowToast.reset();
            store.serve(STORE, 200, body);
            open();
            assertEquals("No Apps found", ShadowToast.getTextOfLatestToast());
            assertEquals(0, rows().size());
            // Each round's activity is torn down before the next is built, since open replaces
            // controller.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void serverErrorOrNoServerToastsError() throws Exception {
        // First a 500 with an empty body, then no server listening at all; both must take the
        // error path.
        store.serve(STORE, 500, "");
        open();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        ShadowToast.reset();
        store.stop();
        open();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAnOpenCategoryListsItsApps() throws Exception {
        store.serve(STORE, 200, CATALOGUE);
        open();
        tap("media");
        // Items keep catalogue order within a category: Kodi comes before VLC.
        assertEquals(Arrays.asList("Kodi", "VLC"), itemsScreen());
        tap("Apps");
        assertEquals(Arrays.asList("kodi Addons"), itemsScreen());

        // The ad footer is no category: tapping it opens nothing.
        list().performItemClick(null, rows().size(), 0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void pinnedCategoryOpensOnlyWithTheRightPin() throws Exception {
        store.serve(STORE, 200, CATALOGUE);
        open();
        // An empty pin and a wrong one each give their own toast and open nothing; the texts must
        // match the app's strings exactly.
        String[][] tries = {{"", "Please enter pin"}, {"4321", "Please invalid pin"}};
        for (String[] attempt : tries) {
            tap("books");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edt_pincode)).setText(attempt[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(attempt[1], ShadowToast.getTextOfLatestToast());
            assertNull(itemsScreen());
        }

        tap("books");
        Dialog cancelled = ShadowDialog.getLatestDialog();
        ((AlertDialog) cancelled).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Cancel must dismiss the dialog and open no items screen.
        assertTrue(!cancelled.isShowing());
        assertNull(itemsScreen());

        tap("books");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_pincode)).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Secret"), itemsScreen());
    }

    private void search(String keyWord) {
        Toolbar toolbar = controller.get().findViewById(R.id.tool_bar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        // Passing true submits the query, as pressing search on the keyboard would.
        searchView.setQuery(keyWord, true);
    }

    @Test
    public void searchListsMatchingNamesOnceAListHasLoaded() throws Exception {
        // With the store failing, no list ever loaded, so search has nothing to look in and toasts
        // instead.
        store.serve(STORE, 500, "");
        open();
        search("kodi");
        assertEquals("No Apps Found. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(itemsScreen());
        controller.pause().stop().destroy();

        store.serve(STORE, 200, CATALOGUE);
        open();
        // Surrounding spaces and upper case must not matter: KODI matches Kodi and kodi Addons by
        // name across categories, but not VLC.
        search("  KODI ");
        assertEquals(Arrays.asList("Kodi", "kodi Addons"), itemsScreen());
    }

    @Test
    public void updateDialogShowsOnlyForANewerVersion() throws Exception {
        for (String version : new String[]{"1.0", "1.10"}) {
            // The test expects 1.0 to be no newer than the app's version and 1.10 to be newer. The
            // store path is not served here, so the list itself gets a 404.
            store.serve("/api/update.php", 200, "<update><latestVersion>" + version
                    + "</latestVersion><url>http://127.0.0.1/apk-time.apk</url></update>");
            // Hits from an earlier round are cleared so that the wait below sees this round's
            // update request.
            store.hits.clear();
            controller = Robolectric.buildActivity(listClass).setup();
            assertTrue(TestStore.idleUntil(() -> store.hits.containsKey("/api/update.php")));
            // No dialog may be the right outcome, so this wait is capped at 500 ms instead of ten
            // seconds and its result is ignored.
            long end = System.currentTimeMillis() + 500;
            TestStore.idleUntil(() -> ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (version.equals("1.0")) {
                assertNull(dialog);
                controller.pause().stop().destroy();
            } else {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                assertTrue(message.getText().toString().contains("1.10"));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(getMainLooper()).idle();
                // The Update button must start a view intent for the url given in the XML.
                Intent open = shadowOf(controller.get()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, open.getAction());
                assertEquals("http://127.0.0.1/apk-time.apk", open.getDataString());
            }
        }
    }

    @Test
    public void comingBackFetchesAndShowsTheListAgain() throws Exception {
        store.serve(STORE, 200, CATALOGUE);
        open();
        controller.pause().stop();
        // Once the activity is stopped the list shows no rows, so what shows after returning was
        // fetched again.
        assertEquals(0, rows().size());
        store.serve(STORE, 200, "<items><item><name>Kodi</name><cat>Media</cat></item></items>");
        // A different catalogue is served before returning, so a single Media row proves a new
        // fetch.
        controller.restart().resume();
        assertTrue(TestStore.idleUntil(() -> rows().equals(Arrays.asList("Media"))));
        assertEquals(View.GONE, progress().getVisibility());
        assertEquals(1, list().getFooterViewsCount());

        // Left while the list loads, then back: the list is still fetched and shown.
        store.delayMillis = 300;
        // The 300 ms delay keeps the request in flight across both stop and restart rounds, which
        // must still end with the list shown.
        controller.pause().stop().restart().stop().restart().resume();
        assertTrue(TestStore.idleUntil(() -> rows().equals(Arrays.asList("Media"))));
    }

    private static long volleyThreads() {
        // Counts live Volley network threads by their NetworkDispatcher type, so a new request
        // queue shows up as more threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aLaterConnectivityChangeWithTheNetworkUpPreparesAFreshRequest() throws Exception {
        store.serve(STORE, 200, CATALOGUE);
        Activity activity = open();
        // getDeclaredField does not search superclasses, so each activity class must declare
        // itemsRequest itself.
        Field field = listClass.getDeclaredField("itemsRequest");
        field.setAccessible(true);
        Request<?> first = (Request<?>) field.get(activity);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        long threads = volleyThreads();

        // A broadcast while connected and already loaded keeps the same request.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertSame(first, field.get(activity));

        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network the broadcast changes nothing either.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertSame(first, field.get(activity));

        shadowOf(manager).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Request<?> fresh = (Request<?>) field.get(activity);
        // Only a change that finds the network up prepares a new request.
        assertNotSame(first, fresh);
        // An equal thread count shows that no new request queue was created for it.
        assertEquals(threads, volleyThreads());

        // Leaving and coming back sends the fresh request, whose delivered response fills the four
        // categories.
        controller.pause().stop().start().resume();
        assertTrue(TestStore.idleUntil(() -> rows().size() == 4));
        assertTrue(fresh.hasHadResponseDelivered());
    }
}
