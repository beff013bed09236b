/*
 * Robolectric tests of the map fragment's location list, run against a ConferenceServer started
 * for each test. The list shows a filters header, then the current display mode's filter
 * definitions, then a found-locations header and one row per location. rows() joins each row's
 * texts with a bar, and locations() keeps the first text of each row after that header. Filters
 * are toggled by tapping rows by their text, and display modes are switched through the TabLayout
 * beside the list. A no-results row offers a report, which is posted to the server and read back
 * through getReports. Other tests enter the map from a link on an information page, or sort the
 * list by a faked device location.
 */
package com.velderex.ConferenceApp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.Fragments.MapFragment;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import conferenceserver.ConferenceServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.velderex.ConferenceApp.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsJobTest {
    /**
     * All four locations in the server's order, as listed when no filter is set.
     */
    private static final List<String> ALL = Arrays.asList("Jaarbeurs Utrecht", "UMC Utrecht", "Hotel Centraal", "St. Antonius Ziekenhuis");

    private ConferenceServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void theTabFiltersUntilNothingMatchesAndReportsIt() {
        ListView list = list(TestSupport.openTab("Locaties"));
        // The two tabs are the display modes: one filters locations, the other filters bed groups.
        assertEquals(Arrays.asList("Locaties", "Bedden"), tabTitles(list));
        assertEquals(Arrays.asList("Filters", "Soort", "Voorzieningen", "Gevonden locaties"), rows(list).subList(0, 4));
        assertEquals(ALL, locations(list));

        tap(list, "Soort");
        tap(list, "Hotel");
        tap(list, "Voorzieningen");
        tap(list, "Rolstoeltoegankelijk");
        // A hotel type together with wheelchair access matches nothing, so the last row becomes
        // the no-results row with its report button.
        assertEquals("Geen resultaten gevonden|Meld geen resultaten", rows(list).get(rows(list).size() - 1));

        report(list, true);
        assertEquals("Uw melding is verstuurd", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getReports().size());
        // The report holds the result type, each selected filter as a key and value pair in tap
        // order, and a null user id because no one is logged in.
        assertEquals("{\"result_type\":\"Location\",\"filters\":[{\"key\":\"1\",\"value\":\"Hotel\"},{\"key\":\"2\",\"value\":\"Rolstoeltoegankelijk\"}],\"user_id\":null}",
                server.getReports().get(0).toString());

        // A failing server is told apart
        report(list, false);
        // With serverUp false, report takes the server down only after the dialog is open, so the
        // send itself fails and the failure toast appears.
        assertEquals("Uw melding kon niet worden verstuurd", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valuesOfOneAttributeWidenAndDifferentAttributesNarrow() {
        ListView list = list(TestSupport.openTab("Locaties"));
        tap(list, "Soort");
        tap(list, "Ziekenhuis");
        // Values of one definition are joined with or: the hospital type gives two locations, and
        // adding the hotel type widens the list to three.
        assertEquals(Arrays.asList("UMC Utrecht", "St. Antonius Ziekenhuis"), locations(list));
        tap(list, "Hotel");
        assertEquals(Arrays.asList("UMC Utrecht", "Hotel Centraal", "St. Antonius Ziekenhuis"), locations(list));
        tap(list, "Voorzieningen");
        tap(list, "Parkeren");
        // A value of a different definition is joined with and: of those three, only the two with
        // parking remain.
        assertEquals(Arrays.asList("UMC Utrecht", "Hotel Centraal"), locations(list));
        tap(list, "Hotel");
        // Dropping the hotel type leaves the one hospital with parking.
        assertEquals(Arrays.asList("UMC Utrecht"), locations(list));

        // Tapping a definition again closes its values; another mode starts without these filters
        tap(list, "Soort");
        // Tapping the type definition a second time closes its values, so the hospital value row
        // disappears.
        assertFalse(rows(list).contains("Ziekenhuis"));
        selectTab(list, 1);
        selectTab(list, 0);
        // After a switch to the bed mode and back, all four locations are listed again, so a
        // mode's selections do not survive leaving it.
        assertEquals(ALL, locations(list));
    }

    @Test
    public void bedGroupFiltersMustAllHoldForOneBedGroup() {
        ListView list = list(TestSupport.openTab("Locaties"));
        selectTab(list, 1);
        // The bed mode has its own definitions, department and gender, in place of type and
        // amenities.
        assertEquals(Arrays.asList("Filters", "Afdeling", "Geslacht", "Gevonden locaties"), rows(list).subList(0, 4));
        assertEquals(ALL, locations(list));

        tap(list, "Afdeling");
        tap(list, "Chirurgie");
        tap(list, "Geriatrie");
        // Two departments widen the list to the two locations that have a bed group in either one.
        assertEquals(Arrays.asList("UMC Utrecht", "St. Antonius Ziekenhuis"), locations(list));
        tap(list, "Geslacht");
        tap(list, "Gemengd");
        // Adding the mixed gender narrows the list to the one location with a mixed bed group in
        // one of those departments.
        assertEquals(Arrays.asList("UMC Utrecht"), locations(list));
        // UMC has a Chirurgie bed group and a Vrouw bed group, but none that is both
        tap(list, "Gemengd");
        tap(list, "Vrouw");
        assertTrue(locations(list).isEmpty());

        report(list, true);
        assertEquals("BedGroup", server.getReports().get(0).get("result_type").getAsString());
        // Three filters are reported: the two departments and the gender value.
        assertEquals(3, server.getReports().get(0).getAsJsonArray("filters").size());
    }

    @Test
    public void aPagesMapLinkShowsItsModesWithThePresetFiltersSelected() throws Exception {
        DrawerActivity activity = TestSupport.openTab("Informatie");
        WebView webView = TestSupport.webView(activity.findViewById(R.id.masterFrameLayout));
        String page = shadowOf(webView).getLastLoadedUrl();
        // The request replays the extra HTTP headers the WebView was loaded with, so the fetch
        // asks for the page the same way the WebView did.
        Request.Builder request = new Request.Builder().url(page);
        for (Map.Entry<String, String> header : shadowOf(webView).getLastAdditionalHttpHeaders().entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        String html = new OkHttpClient().newCall(request.build()).execute().body().string();
        Matcher link = Pattern.compile("href=\"(conferenceapp://map/[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        // The client is told that the page has finished before it gets the link, in the order a
        // real load would give.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) instanceof MapFragment);

        ListView list = list(activity);
        assertEquals(Arrays.asList("Locaties", "Bedden"), tabTitles(list));
        // The link's preset filters narrow the list to two locations before any tap.
        assertEquals(Arrays.asList("UMC Utrecht", "St. Antonius Ziekenhuis"), locations(list));
        tap(list, "Soort");
        View ziekenhuis = list.getAdapter().getView(rows(list).indexOf("Ziekenhuis"), null, list);
        // The row view is built through the adapter so its checkbox can be read; a checked box
        // shows the preset counts as a normal selection.
        assertTrue(((CheckBox) ziekenhuis.findViewById(R.id.checkbox_filter_selected)).isChecked());
        tap(list, "Ziekenhuis");
        // Unticking the preset value lifts the filter, so all four locations are listed.
        assertEquals(ALL, locations(list));
        // The preset is selected again when the mode is shown again
        selectTab(list, 1);
        selectTab(list, 0);
        assertEquals(Arrays.asList("UMC Utrecht", "St. Antonius Ziekenhuis"), locations(list));

        // Tapping a location replaces the MapFragment in the detail frame with a WebViewFragment;
        // the page URL ends in the location's id.
        tap(list, "UMC Utrecht");
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) instanceof WebViewFragment);
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        assertEquals("http://localhost:" + ConferenceServer.PORT + "/api/locations/2.html",
                shadowOf(TestSupport.webView(detail.getView())).getLastLoadedUrl());
    }

    @Test
    public void aMapLinkThatHidesUnavailableBedGroupsLeavesOutALocationWhoseMatchingBedsAreAllFull() throws Exception {
        // The same link is followed twice, differing only in hide_unavailable, so the one location
        // left out depends on that flag alone.
        for (boolean hide : new boolean[]{true, false}) {
            DrawerActivity activity = TestSupport.openTab("Informatie");
            WebView webView = TestSupport.webView(activity.findViewById(R.id.masterFrameLayout));
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            // UMC Utrecht's internal medicine has no beds free; the geriatrics of St. Antonius are of unknown availability
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "conferenceapp://map/" + URLEncoder.encode("{\"base_url\":\""
                    + ConferenceServer.BASE_URL + "\",\"display_modes\":[{\"map_type\":\"bed_groups\",\"hide_filters\":false,\"hide_unavailable\":" + hide
                    + ",\"preset_filters\":[{\"key\":\"3\",\"value\":\"Interne geneeskunde\"},{\"key\":\"3\",\"value\":\"Geriatrie\"}]}]}", "UTF-8"));
            TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) instanceof MapFragment);
            // With hide true, the location whose only matching bed group is full is dropped, and a
            // group of unknown availability is kept; with hide false, both are listed.
            assertEquals(hide ? Arrays.asList("St. Antonius Ziekenhuis") : Arrays.asList("UMC Utrecht", "St. Antonius Ziekenhuis"), locations(list(activity)));
        }
    }

    @Test
    public void withTheDevicesLocationTheNearestComeFirst() {
        DrawerActivity activity = TestSupport.openTab("Locaties");
        // Without the permission the fragment asks for it and keeps the server's order
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Row 4 is the first location row, after the filters header, the two definitions and the
        // found header; it shows no distance because no location is known.
        assertEquals("Jaarbeurs Utrecht|Jaarbeursplein 6, Utrecht", rows(list(activity)).get(4));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Fix times are in milliseconds; the network fix at 2000 is newer than the GPS fix at
        // 1000.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.0862, 5.1797, 1000));
        // Nieuwegein, known later by another provider: the most recent one counts
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(52.03, 5.08, 2000));

        // The tab is opened again so that a new fragment reads the granted permission and the last
        // known locations.
        ListView list = list(TestSupport.openTab("Locaties"));
        assertEquals(Arrays.asList("St. Antonius Ziekenhuis", "Jaarbeurs Utrecht", "Hotel Centraal", "UMC Utrecht"), locations(list));
        // The expected text uses the same format call, so the decimal separator follows the
        // default locale just as the app's text does.
        assertEquals(String.format("St. Antonius Ziekenhuis|Koekoekslaan 1, Nieuwegein|(%.1f km)", 1.3), rows(list).get(4));
    }

    /**
     * Builds a fix with the given coordinates and time; the provider name given to the constructor
     * plays no part in the assertions.
     */
    private static android.location.Location location(double latitude, double longitude, long time) {
        android.location.Location location = new android.location.Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /** The list of the topmost MapFragment, once it shows its locations. */
    private static ListView list(DrawerActivity activity) {
        // A map opened from a link sits in the detail frame; if there is none, the tab's own
        // MapFragment in the master frame is used.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        if (fragment == null) fragment = activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout);
        ListView list = (ListView) ((MapFragment) fragment).mainContentView();
        // The found header appears only once the mode's filters and locations have loaded, so
        // callers get a list that is ready.
        assertTrue(TestSupport.idleUntilAnswered(() -> rows(list).contains("Gevonden locaties")));
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (List<String> row : TestSupport.rows(list)) rows.add(String.join("|", row));
        return rows;
    }

    private static List<String> locations(ListView list) {
        List<String> rows = rows(list);
        List<String> names = new ArrayList<>();
        // The header is assumed present, which list() ensures; if indexOf returned -1, the sublist
        // would start at row 0.
        for (String row : rows.subList(rows.indexOf("Gevonden locaties") + 1, rows.size())) {
            // The no-results row is skipped, so a filter that matches nothing gives an empty list;
            // each name is the text before the first bar.
            if (!row.startsWith("Geen resultaten")) names.add(row.split("\\|")[0]);
        }
        return names;
    }

    private static List<String> tabTitles(ListView list) {
        TabLayout tabs = tabs(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    private static TabLayout tabs(ListView list) {
        // The TabLayout is taken as the first child of the list's parent, and the cast throws if
        // the layout is arranged otherwise.
        return (TabLayout) ((ViewGroup) list.getParent()).getChildAt(0);
    }

    private static void selectTab(ListView list, int position) {
        tabs(list).getTabAt(position).select();
        // Each mode's first definition row, whose appearance shows that the mode's filters have
        // loaded.
        String first = position == 0 ? "Soort" : "Afdeling";
        assertTrue(TestSupport.idleUntilAnswered(() -> list.getVisibility() == View.VISIBLE && rows(list).contains(first)));
    }

    private void report(ListView list, boolean serverUp) {
        // Reset so that the wait below sees only the toast from this report and not an earlier
        // one.
        ShadowToast.reset();
        // The report button is on the last row, the no-results row; the row is built through the
        // adapter so it is reached even when off screen.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.reportNoResultsFoundButton).performClick();
        server.setDown(!serverUp);
        // Confirming the dialog's positive button sends the report and shows a toast for success
        // or failure.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // Brings the server back up so later steps are not affected.
        server.setDown(false);
    }
}
