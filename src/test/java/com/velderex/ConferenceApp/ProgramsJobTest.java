/*
 * Robolectric tests for the program tab, each run against a fresh local server with the default
 * time zone set to the conference's and restored in tearDown. They cover the program list with its
 * inert headers, a program's schedule, an item's web page and its calendar insert, the recorded
 * statistics, the row colours, section state across reloads, retry after network errors and the
 * parsing of malformed dates. openTab stores the activity in a field that master, openProgram and
 * pullToRefresh read, so each test calls it first. Changes to the server's availability are made
 * through setDown before the action that should fail or succeed.
 */
package com.velderex.ConferenceApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.ProgramsActivity;
import com.velderex.ConferenceApp.Fragments.ProgramListFragment;
import com.velderex.ConferenceApp.Fragments.ScheduleFragment;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Providers.Provider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import conferenceserver.ConferenceServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramsJobTest {
    private ConferenceServer server;
    /**
     * Saved in setUp before the default is replaced, and restored in tearDown.
     */
    private TimeZone timeZone;
    private ProgramsActivity activity;

    @Before
    public void setUp() throws Exception {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        TimeZone.setDefault(timeZone);
    }

    /** The PROGRAMS tab as the home screen opens it, once its list has loaded (or failed). */
    private void openTab() {
        activity = TestSupport.openTab("Programma");
        // Waits for either the loaded list or the retry button, so openTab also returns when the
        // server is down, as the network error test needs.
        assertTrue(TestSupport.idleUntil(() -> master().contains("Congres") || master().contains("Probeer opnieuw")));
    }

    private List<String> master() {
        return TestSupport.texts(activity.findViewById(R.id.masterFrameLayout));
    }

    private static void tap(ListView list, String text) {
        TestSupport.tap(list, text);
        // The pause after the tap gives the resulting fragment change or list update time to run
        // on the looper.
        TestSupport.idleFor(100);
    }

    private void openProgram(String title) {
        tap((ListView) activity.findViewById(R.id.programListView), title);
        // The schedule counts as loaded only when its list exists, the loading text is gone and
        // more than one text is shown.
        assertTrue(TestSupport.idleUntil(() -> activity.findViewById(R.id.scheduleListView) != null && !master().contains("Inhoud wordt geladen")
                && master().size() > 1));
    }

    /** Pulls the list down: what the SwipeRefreshLayout does with its listener. */
    private void pullToRefresh() throws Exception {
        // Reflection reads the private mListener field of SwipeRefreshLayout and calls its
        // onRefresh directly instead of simulating a drag. This depends on that field's name in
        // the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.container))).onRefresh();
    }

    @Test
    public void programTabLeadsToAnItemsPageThatGoesIntoTheCalendar() throws Exception {
        openTab();
        // Category headers such as "Congres" and "Pre-congres" are listed with the programs below
        // them.
        assertEquals(Arrays.asList("Congres", "Dag 1 - woensdag", "Dag 2 - donderdag", "Pre-congres", "Workshops"), master());

        openProgram("Dag 1 - woensdag");
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout) instanceof ScheduleFragment);
        // The morning section starts out open, with a time row before each item title. The
        // afternoon section shows only its header.
        assertEquals(Arrays.asList("Ochtendprogramma", "09:00", "Opening door de voorzitter", "09:30", "Keynote: de zorg van morgen",
                "Middagprogramma"), master());

        tap((ListView) activity.findViewById(R.id.scheduleListView), "Keynote: de zorg van morgen");
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("webview") != null);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) instanceof WebViewFragment);
        WebView webView = TestSupport.webView(activity.findViewById(R.id.detailFrameLayout));
        String url = shadowOf(webView).getLastLoadedUrl();
        // The detail page is served from the local server under the program's id and the item's
        // id.
        assertEquals("http://localhost:" + ConferenceServer.PORT + "/api/programs/1/schedule/2.html", url);
        // Fetches the page directly over HTTP to check that the server renders the item's title
        // and speaker into it.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page.contains("Keynote: de zorg van morgen") && page.contains("Prof. Carla Bakker"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_evaluate).isVisible());
        menu.performIdentifierAction(R.id.action_evaluate, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog that the evaluate action opens should lead to a calendar insert.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Keynote: de zorg van morgen", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time must be the item's start, 09:30 at UTC+2, in epoch milliseconds.
        assertEquals(org.joda.time.DateTime.parse("2026-06-10T09:30:00+02:00").getMillis(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void headersAreInertAndOpeningAProgramRecordsAStatistic() {
        openTab();
        ListView list = (ListView) activity.findViewById(R.id.programListView);
        // Row 0 is a header and is disabled in the adapter; row 1 is a program and is enabled.
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));
        tap(list, "Pre-congres");
        // Tapping a header leaves the program list in the master frame.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout) instanceof ProgramListFragment);

        openProgram("Workshops");
        // What the next start of the app does with the statistics recorded meanwhile
        Configuration.getInstance().getStatisticProvider(activity).submitStatistic(activity);
        assertTrue(TestSupport.idleUntil(() -> !server.getStatistics().isEmpty()));
        assertEquals(1, server.getStatistics().size());
        // The one statistic names program 3, the Workshops program, with the title of the header
        // above its row as referrer_data.
        assertEquals(3, server.getStatistics().get(0).get("resource_id").getAsInt());
        assertEquals("program", server.getStatistics().get(0).get("resource_type").getAsString());
        assertEquals("Pre-congres", server.getStatistics().get(0).get("referrer_data").getAsString());
    }

    @Test
    public void itemRowsShowTheStartTimeUnlessHiddenAndAColourByType() {
        openTab();
        openProgram("Workshops");
        // Workshops has one section and one item and no time row, because that item's start time
        // is hidden.
        assertEquals(Arrays.asList("Dinsdagmiddag", "Workshop echografie"), master());

        // Returns to the program list so a second program can be opened.
        activity.getFragmentManager().popBackStackImmediate();
        TestSupport.idleUntil(() -> master().contains("Congres"));
        openProgram("Dag 1 - woensdag");
        ListView schedule = (ListView) activity.findViewById(R.id.scheduleListView);
        tap(schedule, "Middagprogramma");
        // Rows are built fresh through getView with no view to reuse. A row without a colour view,
        // a section header, records 0.
        int[] colours = new int[schedule.getAdapter().getCount()];
        for (int i = 0; i < colours.length; i++) {
            View colour = schedule.getAdapter().getView(i, null, schedule).findViewById(R.id.colorView);
            colours[i] = colour == null ? 0 : ((ColorDrawable) colour.getBackground()).getColor();
        }
        int red = activity.getResources().getColor(R.color.colorConferenceAppRed);
        int purple = activity.getResources().getColor(R.color.colorConferenceAppPurple);
        int blue = activity.getResources().getColor(R.color.colorConferenceAppBlue);
        // Ochtendprogramma: text, session; Middagprogramma: session, break
        assertTrue(Arrays.equals(new int[]{0, red, purple, 0, purple, blue}, colours));
    }

    @Test
    public void sectionsKeepTheirStateAcrossReloadsAndClosedOnesLeaveOutTheirItems() throws Exception {
        openTab();
        openProgram("Dag 1 - woensdag");
        ListView schedule = (ListView) activity.findViewById(R.id.scheduleListView);
        // Each tap on a section header toggles it: the open morning section closes and the closed
        // afternoon section opens.
        tap(schedule, "Ochtendprogramma");
        tap(schedule, "Middagprogramma");
        List<String> toggled = Arrays.asList("Ochtendprogramma", "Middagprogramma", "13:30", "Parallelsessie sepsis", "17:00", "Borrel");
        assertEquals(toggled, master());

        server.setDown(true);
        // A failed refresh replaces the schedule with the error layout, so "Borrel" disappears.
        pullToRefresh();
        assertTrue(TestSupport.idleUntil(() -> master().contains("Probeer opnieuw")));
        assertFalse(master().contains("Borrel"));
        server.setDown(false);
        activity.findViewById(R.id.errorActionButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> master().contains("Borrel")));
        // After the retry reload the sections are still toggled exactly as before the failure.
        assertEquals(toggled, master());
    }

    @Test
    public void aNetworkErrorOffersARetryThatReloadsTheList() throws Exception {
        // The server is down before the tab opens, so the very first load fails.
        server.setDown(true);
        openTab();
        assertTrue(master().contains("Er kon geen verbinding worden gemaakt met de server. Controleer uw internetverbinding."));
        assertTrue(master().contains("Probeer opnieuw"));

        server.setDown(false);
        activity.findViewById(R.id.errorActionButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> master().contains("Workshops")));
        // A successful retry hides the error layout again.
        assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());

        server.setDown(true);
        pullToRefresh();
        // A refresh that fails while the list is shown brings the error layout back.
        assertTrue(TestSupport.idleUntil(() -> activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aSectionOrItemWithAMalformedDateIsLeftOutAndTheOthersAreKept() throws Exception {
        // The section with an empty date and the item dated "10 juni" are both dropped. The
        // section and item with valid dates are kept.
        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(new JSONObject("{\"program_categories\": [{\"id\": 1, \"title\": \"Congres\"}],"
                + "\"programs\": [{\"id\": 1, \"title\": \"Dag 1\", \"program_category_ids\": [1]}],"
                + "\"program_item_sections\": ["
                + "{\"id\": 1, \"title\": \"Kapot\", \"date\": \"\", \"expanded_by_default\": true, \"program_id\": 1},"
                + "{\"id\": 2, \"title\": \"Ochtend\", \"date\": \"2026-06-10T09:00:00+02:00\", \"expanded_by_default\": true, \"program_id\": 1}],"
                + "\"program_items\": ["
                + "{\"id\": 1, \"title\": \"Kapot\", \"date\": \"10 juni\", \"hide_date_time\": false, \"can_evaluate\": false, \"type\": \"text\", \"program_item_section_id\": 2},"
                + "{\"id\": 2, \"title\": \"Opening\", \"date\": \"2026-06-10T09:00:00+02:00\", \"hide_date_time\": false, \"can_evaluate\": false, \"type\": \"text\", \"program_item_section_id\": 2}]}"),
                ConferenceServer.BASE_URL);
        assertEquals(1, resultSet.getProgramItemSections().size());
        assertEquals("Ochtend", resultSet.getProgramItemSections().get(0).getTitle());
        assertEquals(1, resultSet.getProgramItems().size());
        assertEquals("Opening", resultSet.getProgramItems().get(0).getTitle());
    }
}
