/*
 * Robolectric tests of the search tab. Each test starts from a reset configuration and a local
 * conference server, opens the tab's SearchActivity, types queries into its SearchView, and runs
 * the paused main looper past the typing pause. It then reads the grouped result titles from the
 * list's adapter. Taps on results are checked in two ways: through the URL loaded into the detail
 * WebViewFragment or the started PDF intent, and through the rows the app writes to its statistics
 * database. Other tests call the tab's SearchProvider directly, hold the server's lock to keep a
 * request running, or feed hand-made result sets to a SearchListAdapter to check its grouping.
 */
package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.velderex.ConferenceApp.Activities.SearchActivity;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.ConfigurationDefinition.SearchSource;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.SearchProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conferenceserver.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    /**
     * Started before each test and shut down after it; tests also lock it or set it down to delay
     * or fail its answers.
     */
    private ConferenceServer server;
    /**
     * Its content item's first search source supplies the provider used both for login and for
     * direct searches.
     */
    private TabDefinition tab;
    /**
     * Set by openTab together with the two views below, so openTab must run before search, tap,
     * detailURL or statistics.
     */
    private SearchActivity activity;
    private SearchView searchView;
    private ListView list;

    @Before
    public void start() throws Exception {
        // Must run before the tab lookup below, which reads the configuration singleton that this
        // resets.
        TestSupport.freshStart();
        server = TestSupport.startServer();
        tab = TestSupport.tab("Zoeken");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void openTab() {
        activity = TestSupport.openTab("Zoeken");
        searchView = (SearchView) activity.findViewById(R.id.searchView);
        list = (ListView) activity.findViewById(R.id.listView);
    }

    /** Types the query and waits past the 400 ms pause until the search has answered (the loading message is gone). */
    private List<String> search(String query) {
        // Passing false does not submit, so the search starts only from the app's reaction to the
        // changed text.
        searchView.setQuery(query, false);
        // Advancing the paused looper's clock is what lets the posted delayed search run; a real
        // wait alone would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        View loading = activity.findViewById(R.id.masterFrameLayout).findViewById(R.id.loadingLayout);
        // Answers arrive from OkHttp's threads, so the looper is run repeatedly until the loading
        // layout hides; the assert fails after ten seconds without it.
        assertTrue(TestSupport.idleUntil(() -> loading.getVisibility() != View.VISIBLE));
        return titles(list.getAdapter());
    }

    private static List<String> titles(android.widget.Adapter adapter) {
        List<String> titles = new ArrayList<>();
        // Group labels, placeholders and results are all SearchListAdapter.Item rows, so the list
        // holds them mixed in display order.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((SearchListAdapter.Item) adapter.getItem(i)).getTitle());
        return titles;
    }

    private void tap(String title) {
        // The same position is passed as position and as id, with no row view; a title not shown
        // gives -1.
        int i = titles(list.getAdapter()).indexOf(title);
        list.performItemClick(null, i, i);
        // 300 ms lets the detail fragment be replaced and its WebView start loading before
        // detailURL reads it.
        TestSupport.idleFor(300);
    }

    private String detailURL() {
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        // The tapped result must have put a WebViewFragment in the detail pane; its first
        // WebView's last loaded URL is what the tap opened.
        assertTrue(detail instanceof WebViewFragment);
        return shadowOf(TestSupport.webView(detail.getView())).getLastLoadedUrl();
    }

    /** The statistics recorded on this device, each as "resource_type resource_id resource_data referrer_id referrer_data". */
    private List<String> statistics() {
        List<String> rows = new ArrayList<>();
        // Mode 0 is Context.MODE_PRIVATE; the ids are read as integers, so a row reads like
        // information 6 search tab 1 Richtlijnen.
        Cursor c = activity.openOrCreateDatabase("statistics", 0, null).rawQuery(
                "SELECT resource_type, resource_id, resource_data, referrer_id, referrer_data FROM statistics", null);
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getString(4));
        c.close();
        return rows;
    }

    private void logIn() {
        // Login and search go through the same provider, so its session applies to the searches
        // that follow.
        TestSupport.logIn((LoginProvider) tab.getContentItem().getSearchSources().get(0).getProvider(), "anna@example.com", "welkom01");
    }

    @Test
    public void searchFromTheTabGroupsTheResultsAndOpensAResultsPage() {
        openTab();
        // A one-letter query leaves the list without any rows, not even group labels.
        assertEquals(Arrays.asList(), search("s"));

        searchView.setQuery("sepsis", false);
        // Only 300 ms of the pause has passed, so no search has run yet; the further 100 ms starts
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
        // Each group is a label followed by its results or a placeholder, in the configured order;
        // without a login the Personen group shows only its placeholder.
        assertEquals(Arrays.asList("Informatie", "Richtlijn sepsis", "Protocollen", "Geen resultaten gevonden", "Programma", "Parallelsessie sepsis",
                "Personen", "Geen resultaten gevonden"),
                titles(list.getAdapter()));
        // the offline source has not been downloaded yet
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Texts are collected from the whole decor view, so the message is found among all shown
        // TextViews of the dialog.
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains(
                "Om te kunnen zoeken zullen een aantal gegevens gedownload moeten worden. Download deze via de Documenten tab."));

        tap("Richtlijn sepsis");
        // A document result opens its HTML page from the server in the detail pane.
        assertEquals(ConferenceServer.BASE_URL + "/api/documents/6.html", detailURL());
        assertEquals(Arrays.asList("information 6 search tab 1 Richtlijnen"), statistics());
    }

    @Test
    public void contactsAreSearchedWhenLoggedInAndAPdfGoesToThePdfViewer() {
        openTab();
        logIn();
        List<String> titles = search("an");
        // Only the slice from the Personen label to the end is compared, since other groups also
        // match the query.
        assertEquals(Arrays.asList("Personen", "Anna de Vries", "Bram Jansen", "Daan Visser"), titles.subList(titles.indexOf("Personen"), titles.size()));
        tap("Bram Jansen");
        assertEquals(ConferenceServer.BASE_URL + "/api/contacts/2.html", detailURL());
        // Referrer id 3 and data Deelnemers are stored for a contact, against 1 and Richtlijnen
        // for the document in the first test.
        assertEquals(Arrays.asList("contact 2 search tab 3 Deelnemers"), statistics());

        search("programmaboekje");
        tap("Programmaboekje");
        // A PDF result is handed to another app by an intent with the PDF MIME type instead of the
        // detail pane, so the contact's page stays shown below.
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals(ConferenceServer.BASE_URL + "/api/documents/3.pdf", pdf.getDataString());
        assertEquals(ConferenceServer.BASE_URL + "/api/contacts/2.html", detailURL());
    }

    @Test
    public void aProgramItemResultOpensItsScheduleItemAndAnUncategorizedDocumentOpensItsPage() {
        openTab();
        List<String> titles = search("borrel");
        // The slice between the Programma and Personen labels holds just the program items
        // matching the query.
        assertEquals(Arrays.asList("Programma", "Borrel"), titles.subList(titles.indexOf("Programma"), titles.indexOf("Personen")));
        tap("Borrel");
        // A program item opens the schedule entry of its program, here entry 4 of program 1.
        assertEquals(ConferenceServer.BASE_URL + "/api/programs/1/schedule/4.html", detailURL());

        search("badges");
        tap("Huisregels");
        assertEquals(ConferenceServer.BASE_URL + "/api/documents/2.html", detailURL());
        // The second row, after the Borrel tap, ends in referrer id 0 and empty referrer data for
        // the document shown outside any category.
        assertEquals("information 2 search tab 0 ", statistics().get(1));
    }

    @Test
    public void theServerIsAskedOnlyForTheSourcesContentAndDocumentTypes() throws Exception {
        openTab();
        logIn();
        SearchProvider provider = tab.getContentItem().getSearchSources().get(0).getProvider();
        final Provider.ResultSet[] answer = {null};
        // One documents source limited to the information type is passed, even though the user is
        // logged in and contacts could be searched.
        provider.search(activity, false, "e", new ArrayList<>(Arrays.asList(SearchSource.ContentItem.documentsSearchSource(
                new ArrayList<>(Arrays.asList(new SearchSource.ContentItem.DocumentType("information", "Informatie")))))), new SearchProvider.SearchListener() {
            public void onSuccess(Provider.ResultSet resultSet) { answer[0] = resultSet; }
            public void onFailure(Provider.Error error) { }
        });
        // The listener is called from the looper, so the test idles until answer[0] is set;
        // onFailure leaves it null and the assert then fails.
        assertTrue(TestSupport.idleUntil(() -> answer[0] != null));
        // All four documents have the asked type, and the empty contact and program lists show
        // that the unnamed content kinds are not fetched.
        assertEquals(4, answer[0].getDocuments().size());
        for (Document document : answer[0].getDocuments()) assertEquals("information", document.getDocumentType());
        assertTrue(answer[0].getContacts().isEmpty());
        assertTrue(answer[0].getProgramItems().isEmpty());
    }

    @Test
    public void aNewQueryCancelsTheRunningRequestAndAFailedSearchIsLogged() throws Exception {
        openTab();
        // While the test holds the server's lock its answers wait, so the first search is still running
        synchronized (server) {
            searchView.setQuery("sepsis", false);
            // 500 ms passes the pause, so the sepsis request is sent and its answer waits on the
            // held lock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            searchView.setQuery("huisregels", false);
            // The second query, still under the lock, replaces the first; leaving the block lets
            // the server answer both.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // task by task, so that the old query's answer (had it come) would be seen before the new one replaces it
        // for two seconds at least, and until the new query's answer has come
        long start = System.currentTimeMillis();
        // Runs at most ten seconds and at least two, and after two seconds it stops as soon as the
        // list has rows.
        while (System.currentTimeMillis() < start + 10000 && (System.currentTimeMillis() < start + 2000 || list.getAdapter().getCount() == 0)) {
            // Sleeping while idle gives OkHttp's threads time to post answers; runOneTask handles
            // one message so each adapter state is checked.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // The cancelled sepsis query's result must not appear at any step.
            assertFalse(titles(list.getAdapter()).contains("Richtlijn sepsis"));
        }
        // Index 1 is the first result under the first group's label.
        assertEquals("Huisregels", titles(list.getAdapter()).get(1));

        // With the server down the search fails: the list stays empty but shown, and an error is
        // logged under App.DEBUG_TAG.
        server.setDown(true);
        // Cleared first so that log entries from the earlier searches cannot satisfy the check.
        ShadowLog.clear();
        assertEquals(Arrays.asList(), search("reanimatie"));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(list.isShown());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(App.DEBUG_TAG)) {
            // The flag stays true once any error entry carries the search failure prefix.
            logged |= item.type == Log.ERROR && item.msg.startsWith("Error while searching: ");
        }
        assertTrue(logged);
    }

    @Test
    public void theAdapterGroupsResultsByLabelInTheSourcesOrder() throws Exception {
        // A plain activity serves as the context, since the adapter is tested without the search
        // screen.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        SearchProvider provider = tab.getContentItem().getSearchSources().get(0).getProvider();
        // Three sources share the provider: the first names contacts, program items and two
        // document types, the second repeats Protocollen with an upper-case type and adds forms,
        // and the third names only news.
        ArrayList<SearchSource> sources = new ArrayList<>(Arrays.asList(
                new SearchSource(provider, new ArrayList<>(Arrays.asList(
                        SearchSource.ContentItem.contactsSearchSource(),
                        SearchSource.ContentItem.programItemsSearchSource(),
                        SearchSource.ContentItem.documentsSearchSource(new ArrayList<>(Arrays.asList(
                                new SearchSource.ContentItem.DocumentType("information", "Informatie"),
                                new SearchSource.ContentItem.DocumentType("protocols", "Protocollen"))))))),
                new SearchSource(provider, new ArrayList<>(Arrays.asList(
                        SearchSource.ContentItem.documentsSearchSource(new ArrayList<>(Arrays.asList(
                                new SearchSource.ContentItem.DocumentType("PROTOCOLS", "Protocollen"),
                                new SearchSource.ContentItem.DocumentType("forms", "Formulieren"))))))),
                new SearchSource(provider, new ArrayList<>(Arrays.asList(
                        SearchSource.ContentItem.documentsSearchSource(new ArrayList<>(Arrays.asList(
                                new SearchSource.ContentItem.DocumentType("news", "Nieuws"))))))))
        );
        // Answer for the first source: one protocols and one information document, with no
        // contacts key.
        Provider.ResultSet first = Provider.ResultSet.fromJSON(new JSONObject("{\"documents\": ["
                + "{\"id\": 1, \"title\": \"Triage\", \"document_type\": \"protocols\", \"content_url\": \"1.html\", \"document_category_ids\": []},"
                + "{\"id\": 2, \"title\": \"Route\", \"document_type\": \"information\", \"content_url\": \"2.html\", \"document_category_ids\": []}],"
                + "\"program_items\": []}"), "http://localhost");
        // Answer for the second source, with a local base path: one more protocols document.
        Provider.ResultSet second = Provider.ResultSet.fromJSON(new JSONObject("{\"documents\": ["
                + "{\"id\": 3, \"title\": \"Triage (offline)\", \"document_type\": \"protocols\", \"content_url\": \"3.html\", \"document_category_ids\": []}]}"), "/tmp");

        SearchListAdapter adapter = new SearchListAdapter(context);
        adapter.setSearchSources(sources);
        // Trace: Informatie gets Route from the first set; the single Protocollen label gets
        // Triage from the first set and Triage (offline) from the second, the upper-case PROTOCOLS
        // type matching protocols; Formulieren has no match and shows the placeholder.
        adapter.setResultSets(new ArrayList<>(Arrays.asList(first, second, null)));
        // a source's results are shown only once every source before it has answered; the third has not
        assertEquals(Arrays.asList("Personen", "Geen resultaten gevonden", "Programma", "Geen resultaten gevonden", "Informatie", "Route", "Protocollen", "Triage", "Triage (offline)",
                "Formulieren", "Geen resultaten gevonden"), titles(adapter));
        // Label rows have view type 0, and placeholder rows such as row 1 have type 1.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        // A label row's view shows the label as its first text.
        assertEquals("Personen", TestSupport.texts(adapter.getView(0, null, new ListView(context))).get(0));

        // With the first set missing nothing is shown, although the later sets are present.
        adapter.setResultSets(new ArrayList<>(Arrays.asList(null, second, first)));
        assertEquals(0, adapter.getCount());
    }
}
