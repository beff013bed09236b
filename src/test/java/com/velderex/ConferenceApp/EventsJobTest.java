/*
 * Robolectric tests of the events tab, run against a ConferenceServer that is started before each
 * test and shut down after it. Each test first calls openTab, which stores the activity in a field
 * that eventList, titles, chooseGroup and groups all read. Rows are read as lists of texts through
 * TestSupport.rows. Waits go through TestSupport.idleUntilAnswered, and a test fails if the
 * awaited state never appears. The first test covers the listing, the group filter and opening a
 * detail page. The second covers a pull-to-refresh that fails and a retry that keeps the chosen
 * group.
 */
package com.velderex.ConferenceApp;

import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.velderex.ConferenceApp.Activities.EventsActivity;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conferenceserver.ConferenceServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsJobTest {
    /**
     * A new server is made for every test, and the second test switches it down and up again with
     * setDown.
     */
    private ConferenceServer server;
    /**
     * Set by openTab; every helper below reads it, so calling one before openTab throws a
     * NullPointerException.
     */
    private EventsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The EVENTS tab as the home screen opens it, once its list and the reload that filling the groups starts have answered. */
    private void openTab() {
        activity = TestSupport.openTab("Evenementen");
        // The condition asks for a non-empty adapter, so an empty answer from the server fails the
        // assertion instead of passing on an empty list.
        assertTrue(TestSupport.idleUntilAnswered(() -> eventList().getAdapter().getCount() > 0));
    }

    private ListView eventList() {
        return (ListView) activity.findViewById(R.id.eventListView);
    }

    /** The titles (first line of each row) of the listed events. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only the first text of each row is kept; the second text holds the date and is checked
        // on its own in the first test.
        for (List<String> row : TestSupport.rows(eventList())) titles.add(row.get(0));
        return titles;
    }

    /** Chooses the spinner's row with this text and waits until every reload it starts has answered. */
    private void chooseGroup(String title, List<String> expected) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.user_group_spinner);
        List<List<String>> rows = TestSupport.rows(spinner);
        // Every row whose texts contain the title is selected in turn, so with duplicates the last
        // match wins; with no match the selection stays and the wait below fails unless the list
        // already equals expected.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(title)) spinner.setSelection(i);
        // Waiting on the exact titles means a list still showing the previous group's events does
        // not end the wait.
        assertTrue(TestSupport.idleUntilAnswered(() -> titles().equals(expected)));
    }

    private List<String> groups() {
        List<String> groups = new ArrayList<>();
        // Every text of every spinner row is appended in order, so a row with several texts adds
        // several entries.
        TestSupport.rows((Spinner) activity.findViewById(R.id.user_group_spinner)).forEach(groups::addAll);
        return groups;
    }

    @Test
    public void eventsTabFiltersOnAUserGroupAndOpensAnEvent() throws Exception {
        openTab();
        List<String> all = Arrays.asList("Welkomstreceptie", "Masterclass echografie", "Workshop wondzorg", "Studentenborrel");
        assertEquals(all, titles());
        List<String> firstRow = TestSupport.rows(eventList()).get(0);
        assertEquals(2, firstRow.size());
        // The first argument is the assertion message, so a failure prints the actual second line.
        assertTrue(firstRow.get(1), firstRow.get(1).contains("9 June 2026"));
        assertEquals(Arrays.asList("Alle gebruikersgroepen", "Artsen", "Verpleegkundigen", "Studenten"), groups());

        chooseGroup("Verpleegkundigen", Arrays.asList("Welkomstreceptie", "Workshop wondzorg"));
        chooseGroup("Alle gebruikersgroepen", all);

        TestSupport.tap(eventList(), 1);
        TestSupport.idleFor(100);
        // Row index 1 is the second event, which opens as a WebViewFragment in the detail frame;
        // its page URL ends in 2.html.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) instanceof WebViewFragment);
        WebView webView = TestSupport.webView(activity.findViewById(R.id.detailFrameLayout));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://localhost:" + ConferenceServer.PORT + "/api/events/2.html", url);
        // The page is fetched separately over HTTP because Robolectric's shadow WebView records
        // the URL it was given but does not load the content.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page.contains("Masterclass echografie") && page.contains("Voor: Artsen"));
    }

    @Test
    public void aReloadKeepsTheChosenGroupAndANetworkErrorOffersARetry() throws Exception {
        openTab();
        List<String> doctors = Arrays.asList("Welkomstreceptie", "Masterclass echografie");
        chooseGroup("Artsen", doctors);

        // With the server down, the refresh below fails and the master frame shows the error view
        // with its retry button.
        server.setDown(true);
        // The refresh starts by calling the SwipeRefreshLayout's private mListener through
        // reflection, which runs the same callback a swipe gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.container))).onRefresh();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(activity.findViewById(R.id.masterFrameLayout)).contains("Probeer opnieuw")));

        server.setDown(false);
        activity.findViewById(R.id.errorActionButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> {
            List<String> shown = TestSupport.texts(activity.findViewById(R.id.masterFrameLayout));
            // Neither the retry text nor the loading text may be shown, so the retried load has
            // finished before the titles are compared.
            return !shown.contains("Probeer opnieuw") && !shown.contains("Inhoud wordt geladen");
        }));
        assertEquals(doctors, titles());
        // The groups come from the first answer only; later answers do not add them again
        assertEquals(Arrays.asList("Alle gebruikersgroepen", "Artsen", "Verpleegkundigen", "Studenten"), groups());
    }
}
