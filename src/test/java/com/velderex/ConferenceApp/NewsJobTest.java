/*
 * Robolectric tests that check the news screen and push messages against a local ConferenceServer,
 * which is started fresh before each test and shut down after it. Most tests open a tab through
 * TestSupport and then run the main looper until the list, the detail pane or the server reaches
 * the expected state. They then compare list rows, detail URLs, rows in the app's statistics
 * database, posted notifications or the server's push registrations. The default time zone is
 * replaced for each test and restored afterwards, because the list rows format their dates in it.
 * The last three tests work on a provider, the JSON parser or the fragment directly.
 */
package com.velderex.ConferenceApp;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.velderex.ConferenceApp.Activities.NewsActivity;
import com.velderex.ConferenceApp.Fragments.NewsListFragment;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.NewsProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import conferenceserver.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {

    private ConferenceServer server;
    private Application app;
    /**
     * Captured when JUnit creates the instance, which happens before startServer replaces the
     * default, so stopServer puts back the zone that was active before this test.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The conference's time zone, in which the list shows the dates
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        // TestSupport.freshStart runs before the server starts, so every test begins from the same
        // app state.
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Restoring the zone here keeps the changed default from leaking into later test classes
        // that run in the same JVM.
        TimeZone.setDefault(timeZone);
    }

    /**
     * Turns each row's texts into one string joined by " | ". A row with a title and a date
     * becomes "title | date", and a row with one text stays just that text, as the newsletter rows
     * show.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (List<String> row : TestSupport.rows(list)) rows.add(String.join(" | ", row));
        return rows;
    }

    private static boolean showsFirst(ListView list, String title) {
        // The count check makes the result false on an empty list instead of failing on get(0).
        // Used as a wait condition, it also proves that the list has switched to the newly
        // selected tab's data.
        return list.getCount() > 0 && rows(list).get(0).startsWith(title);
    }

    /** Taps the row and returns the URL that the detail's web view was asked to load. */
    private static String open(NewsActivity activity, ListView list, int position) {
        TestSupport.tap(list, position);
        // The detail fragment appears only after the tap's fragment transaction has run on the
        // main looper, so the lookup has to wait for it.
        TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) != null);
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        assertTrue(detail instanceof WebViewFragment);
        // The shadow reports the URL handed to loadUrl without actually loading it.
        return shadowOf(TestSupport.webView(detail.getView())).getLastLoadedUrl();
    }

    private List<String> recordedStatistics() {
        List<String> recorded = new ArrayList<>();
        // Opens the app's own "statistics" database directly, so the test can see what a tap
        // recorded before anything is submitted to the server.
        SQLiteDatabase database = app.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);
        // Ordering by primary_key keeps the result order stable. Each row becomes "type id", for
        // example "newsItem 3". The try-with-resources closes the cursor.
        try (Cursor cursor = database.rawQuery("SELECT resource_type, resource_id FROM statistics ORDER BY primary_key", null)) {
            while (cursor.moveToNext()) recorded.add(cursor.getString(0) + " " + cursor.getInt(1));
        }
        return recorded;
    }

    @Test
    public void theTabsListTheirItemsAndATapOpensItsPageAndRecordsAStatistic() {
        NewsActivity activity = TestSupport.openTab("Nieuws");
        assertEquals("Nieuws", activity.getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.displayModeTabLayout);
        ListView list = (ListView) activity.findViewById(R.id.newsListView);
        assertEquals(Arrays.asList("Nieuws", "Meldingen", "Nieuwsbrieven"), TestSupport.texts(tabs));

        // Waits until the server's answer has filled the list; until then the first row cannot
        // show this title.
        assertTrue(TestSupport.idleUntilAnswered(() -> showsFirst(list, "Inschrijving geopend")));
        // The four news items appear in date order, each with its date formatted in the time zone
        // set in startServer.
        assertEquals(Arrays.asList("Inschrijving geopend | Monday, 3 November 2025 10:00", "Nieuwe website | Thursday, 20 November 2025 12:00",
                "Sprekers bekend | Monday, 1 December 2025 09:00", "Ledenvergadering | Friday, 5 December 2025 19:30"), rows(list));
        // Position 2 is the third row. Its detail loads news item 3's HTML page from the server.
        assertEquals(ConferenceServer.BASE_URL + "/api/news/3.html", open(activity, list, 2));

        // Waiting for this tab's own first title keeps the check from passing on the previous
        // tab's rows.
        tabs.getTabAt(1).select();
        assertTrue(TestSupport.idleUntilAnswered(() -> showsFirst(list, "Zaalwijziging keynote")));
        assertEquals(Arrays.asList("Zaalwijziging keynote | Monday, 8 December 2025 08:45", "Lunch verlengd | Tuesday, 9 December 2025 12:15"), rows(list));
        assertEquals(ConferenceServer.BASE_URL + "/api/notifications/2.html", open(activity, list, 1));

        tabs.getTabAt(2).select();
        assertTrue(TestSupport.idleUntilAnswered(() -> showsFirst(list, "Nieuwsbrief november")));
        // Newsletter rows carry only a title, so no " | date" part is joined on.
        assertEquals(Arrays.asList("Nieuwsbrief november", "Nieuwsbrief december"), rows(list));
        assertEquals(ConferenceServer.BASE_URL + "/api/newsletter_issues/2.html", open(activity, list, 1));
        // Only the one detail is shown: Back returns to the list
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        // A news item and a push notification are recorded, a newsletter issue is not
        assertEquals(Arrays.asList("newsItem 3", "pushNotification 2"), recordedStatistics());
    }

    @Test
    public void aDeliveredPushMessageShowsANotificationWhoseTapOpensThePushNotificationTab() {
        Bundle message = new Bundle();
        message.putString("push_notification_id", "2");
        message.putString("title", "Lunch verlengd");
        message.putString("message", "De lunch duurt vandaag een kwartier langer.");
        // Builds the data bundle that a push message carries and hands it to PushListenerService
        // under the sender "conference".
        GcmListenerService.deliver(app, PushListenerService.class, "conference", message);

        // The shadow NotificationManager lists every notification posted so far; exactly one is
        // expected.
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Lunch verlengd", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent is what a tap on the notification would launch.
        Intent tapped = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), tapped.getComponent().getClassName());
        // The push id reaches NewsActivity under a different extra name, "pushNotificationID".
        assertEquals("2", tapped.getStringExtra("pushNotificationID"));

        // setup() runs the activity through its lifecycle with the tapped intent, which should
        // select tab 1, the notifications tab.
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, tapped).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.displayModeTabLayout);
        ListView list = (ListView) activity.findViewById(R.id.newsListView);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(TestSupport.idleUntilAnswered(() -> showsFirst(list, "Zaalwijziging keynote")));
    }

    @Test
    public void theDeviceTokenIsRegisteredAtTheStartAndAgainWhenTheUserIdChanges() throws Exception {
        // Fetches the same token the app registered, so it can be compared with the server's
        // registration map.
        String token = InstanceID.getInstance(app).getToken(app.getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // App.onCreate asked for it; it reaches the server once the main looper runs
        assertTrue(TestSupport.idleUntil(() -> server.getPushRegistrations().equals(Collections.singletonMap(token, 0))));

        // The configured push notification provider is used as a LoginProvider, so logging in and
        // out through it changes the registered user id.
        LoginProvider provider = (LoginProvider) Configuration.getInstance().getPushNotificationProvider(app);
        TestSupport.logIn(provider, "anna@example.com", "welkom01");
        // After the login the same token is registered again, now mapped to user id 1 instead of
        // 0.
        assertTrue(TestSupport.idleUntil(() -> server.getPushRegistrations().equals(Collections.singletonMap(token, 1))));

        provider.logOut(app);
        // Logging out registers the token again with user id 0, which leaves a single entry as at
        // the start.
        assertTrue(TestSupport.idleUntil(() -> server.getPushRegistrations().equals(Collections.singletonMap(token, 0))));
    }

    @Test
    public void newsOfSeveralCategoriesHoldsEachCategorysItems() {
        NewsProvider provider = TestSupport.tab("Nieuws").getContentItem().getNewsDisplayModes().get(0).getNewsProvider();
        // A one-element array lets the anonymous listener hand back the result, since it cannot
        // assign a local variable.
        final Provider.ResultSet[] answer = {null};
        // Asks for categories 1 and 3 only; a failure is turned into an AssertionError that
        // carries the provider's message.
        provider.getNews(app, false, new String[]{"1", "3"}, new NewsProvider.GetNewsListener() {
            public void onSuccess(Provider.ResultSet resultSet) { answer[0] = resultSet; }
            public void onFailure(Provider.Error error) { throw new AssertionError(error.getMessage()); }
        });
        assertTrue(TestSupport.idleUntil(() -> answer[0] != null));
        List<String> titles = new ArrayList<>();
        for (NewsItem item : answer[0].getNewsItems()) titles.add(item.getTitle());
        // Only the items of those two categories come back, still in date order.
        assertEquals(Arrays.asList("Nieuwe website", "Ledenvergadering"), titles);
    }

    @Test
    public void anItemWithAMalformedDateIsLeftOutAndTheOthersAreKept() throws Exception {
        // The item dated "morgen" cannot be parsed. Only that item is dropped, and the well-dated
        // one survives.
        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(new JSONObject("{\"news_item_categories\": [{\"id\": 1, \"title\": \"Algemeen\"}],"
                + "\"news_items\": [{\"id\": 1, \"title\": \"Kapot\", \"date\": \"morgen\", \"news_item_category_id\": 1},"
                + "{\"id\": 2, \"title\": \"Heel\", \"date\": \"2025-11-03T10:00:00+01:00\", \"news_item_category_id\": 1}]}"), ConferenceServer.BASE_URL);
        assertEquals(1, resultSet.getNewsItems().size());
        assertEquals("Heel", resultSet.getNewsItems().get(0).getTitle());
    }

    @Test
    public void modesThatAreUnsetLeaveNoTabs() {
        NewsActivity activity = TestSupport.openTab("Nieuws");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.displayModeTabLayout);
        ((NewsListFragment) activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout)).setDisplayModes(null);
        assertEquals(0, tabs.getTabCount());
        assertEquals(View.GONE, tabs.getVisibility());
    }
}
