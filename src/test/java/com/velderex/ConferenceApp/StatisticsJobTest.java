/*
 * Robolectric tests of usage statistics. Taps on news items and programs are stored as rows in the
 * app's statistics SQLite database, and a later App.onCreate submits them to the local conference
 * server, which keeps what it receives. Each test compares the stored rows, read in insertion
 * order, with the server's rows. Before each restart it waits past a second so the rows are dated
 * before the submission. Tests take the server down to make a submit fail, or hold its lock to
 * delay the user-id lookup that a tap starts for a logged-in user whose kept id was reset.
 */
package com.velderex.ConferenceApp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conferenceserver.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobTest {

    /**
     * Started per test; getStatistics gives what was submitted, while setDown and its lock shape
     * the answers.
     */
    private ConferenceServer server;
    private App app;

    @Before
    public void startServer() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Runs after the application is read, so the configuration is built again for this test.
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Taps the first row of the tab's list whose item is of the given class. */
    private void tapFirst(String tab, int listId, Class<?> itemClass) {
        // openTab builds the tab's activity afresh, so each call searches a new list.
        ListView list = (ListView) TestSupport.openTab(tab).findViewById(listId);
        // The list fills from the server's answer, so the looper is run until it has rows.
        assertTrue(TestSupport.idleUntil(() -> list.getCount() > 0));
        tapFirst(list, itemClass);
    }

    private void tapFirst(ListView list, Class<?> itemClass) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows whose item is of another class are passed over; when none matches, the
            // AssertionError names the class.
            if (itemClass.isInstance(list.getAdapter().getItem(i))) {
                TestSupport.tap(list, i);
                // 200 ms lets the tap's statistics row be written before the caller reads the
                // database.
                TestSupport.idleFor(200);
                return;
            }
        }
        throw new AssertionError("no " + itemClass.getSimpleName());
    }

    private List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase database = app.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);
        // Ordering by primary_key gives the rows in the order they were stored; the try closes the
        // cursor.
        try (Cursor cursor = database.rawQuery("SELECT resource_type, resource_id, user_id FROM statistics ORDER BY primary_key", null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " user " + cursor.getInt(2));
        }
        return rows;
    }

    private List<String> serverRows() {
        List<String> rows = new ArrayList<>();
        for (JsonObject row : server.getStatistics()) {
            // Each submitted row reads as type, id, data, user and device type, for example
            // newsItem 1 news tab user 0 android.
            rows.add(row.get("resource_type").getAsString() + " " + row.get("resource_id").getAsInt() + " " + row.get("resource_data").getAsString()
                    + " user " + row.get("user").getAsInt() + " " + row.get("device_type").getAsString());
        }
        return rows;
    }

    /** The next start of the app: App.onCreate submits what is stored. */
    private void restart() {
        // Rows are deleted only when dated before the submission's second
        TestSupport.idleFor(1100);
        // Calling onCreate on the same application runs its start-up submit again.
        app.onCreate();
    }

    @Test
    public void tapsOnAFreshInstallAreSubmittedAtTheNextStartAndThenDeleted() throws Exception {
        // App.onCreate of this fresh install found nothing to send
        tapFirst("Nieuws", R.id.newsListView, NewsItem.class);
        tapFirst("Programma", R.id.programListView, Program.class);
        // Both taps are stored with user 0, and nothing reaches the server before the next start.
        assertEquals(Arrays.asList("newsItem 1 user 0", "program 1 user 0"), storedRows());
        assertTrue(server.getStatistics().isEmpty());

        restart();
        // The submit runs in the background, so the looper is run until the stored rows are gone;
        // the server then shows each row with its source tab and device type.
        assertTrue(TestSupport.idleUntil(() -> storedRows().isEmpty()));
        assertEquals(Arrays.asList("newsItem 1 news tab user 0 android", "program 1 program tab user 0 android"), serverRows());
    }

    @Test
    public void aFailedSubmitKeepsTheRowsForTheNext() throws Exception {
        tapFirst("Nieuws", R.id.newsListView, NewsItem.class);

        server.setDown(true);
        ShadowLog.clear();
        // The restart's submit fails against the down server and logs under the start tag.
        restart();
        // until the submit has failed, so that it can't reach the server once it is up again
        assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("start").stream().anyMatch(log -> log.msg.startsWith("onResponse: No"))));
        // The failed submit leaves the stored row in place.
        assertEquals(Arrays.asList("newsItem 1 user 0"), storedRows());

        server.setDown(false);
        // With the server up again, this start sends the kept row and then deletes it.
        restart();
        assertTrue(TestSupport.idleUntil(() -> storedRows().isEmpty()));
        assertEquals(Arrays.asList("newsItem 1 news tab user 0 android"), serverRows());
    }

    @Test
    public void anAuthenticatedUserWhoseIdIsNotKeptGetsItFromTheServerForTheStatistics() throws Exception {
        // The statistics provider is the one logged in, so its session is the one the taps and
        // submits use.
        LoginProvider provider = (LoginProvider) Configuration.getInstance().getStatisticProvider(app);
        TestSupport.logIn(provider, "anna@example.com", "welkom01");
        ListView news = (ListView) TestSupport.openTab("Nieuws").findViewById(R.id.newsListView);
        assertTrue(TestSupport.idleUntil(() -> news.getCount() > 0));
        // An install that kept only the session and the authenticated flag, not the user id
        app.getSharedPreferences("userId", Context.MODE_PRIVATE).edit().putInt("userId", 0).commit();

        // The tap's lookup of the id (held by the server's lock) still records user 0, then stores the id the server knows
        synchronized (server) {
            tapFirst(news, NewsItem.class);
        }
        // Once the lock is released the server's answer stores user id 1 in the preferences, while
        // the row written during the tap keeps user 0.
        assertTrue(TestSupport.idleUntil(() -> RemoteContentProvider.getUserIdFromPreferences(app) == 1));
        assertEquals(Arrays.asList("newsItem 1 user 0"), storedRows());

        restart();
        assertTrue(TestSupport.idleUntil(() -> storedRows().isEmpty()));
        // The server's row shows user 1, although the stored row held user 0.
        assertEquals(Arrays.asList("newsItem 1 news tab user 1 android"), serverRows());

        // Logged out, the statistics are sent without a user
        provider.logOut(app);
        tapFirst("Nieuws", R.id.newsListView, NewsItem.class);
        restart();
        assertTrue(TestSupport.idleUntil(() -> storedRows().isEmpty()));
        // Index 1 is the row from this second submit; index 0 is the earlier one.
        assertEquals("newsItem 1 news tab user 0 android", serverRows().get(1));
    }
}
