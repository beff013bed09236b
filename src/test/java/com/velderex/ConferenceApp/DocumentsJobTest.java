/*
 * Robolectric tests of the Documents tab against a local ConferenceServer started before each test
 * and shut down after it. They cover the list grouped by category, the expanding of categories,
 * the menu that switches between categorized and alphabetic order, and the opening of HTML pages
 * in the detail pane or of PDFs in a viewer. They also cover the statistic recorded on opening,
 * error screens and display-mode tabs. DocumentListAdapter and DocumentProvider are also exercised
 * directly with local data. openDocumentsTab sets the fields activity and list, which rows, tap,
 * screen and menuIcon read, so it runs first in the tests that use them.
 */
package com.velderex.ConferenceApp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.DocumentsActivity;
import com.velderex.ConferenceApp.Adapters.DocumentListAdapter;
import com.velderex.ConferenceApp.Fragments.DocumentListFragment;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.DocumentProvider;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import conferenceserver.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {
    /**
     * The collapsed top-level rows of the server's documents in categorized order; the tests use
     * them to tell that the list has loaded.
     */
    private static final List<String> CATEGORIES = Arrays.asList("Algemeen", "Praktische informatie", "Richtlijnen");

    private ConferenceServer server;
    private DocumentsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void openDocumentsTab() {
        activity = TestSupport.openTab("Documenten");
        list = (ListView) activity.findViewById(R.id.documentsListView);
        // Waits until exactly the three collapsed category headers are listed.
        assertTrue(TestSupport.idleUntil(() -> rows(list.getAdapter()).equals(CATEGORIES)));
    }

    /** The titles of the list's rows: category headers and documents. */
    private static List<String> rows(Adapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Every item is either a Document or a Document.Category; any other item type would
            // fail the cast.
            rows.add(item instanceof Document ? ((Document) item).getTitle() : ((Document.Category) item).getTitle());
        }
        return rows;
    }

    private void tap(String row) {
        // Clicks the first row with that title, then lets 100 ms of looper time pass for the click
        // to take effect.
        shadowOf(list).performItemClick(rows(list.getAdapter()).indexOf(row));
        TestSupport.idleFor(100);
    }

    private List<String> screen() {
        return TestSupport.texts(activity.findViewById(R.id.masterFrameLayout));
    }

    private int menuIcon(int id) {
        // Reads the drawable resource the action item's icon was created from, which tells a
        // selected order icon from an unselected one.
        return shadowOf(((ActionMenuItemView) activity.getWindow().getDecorView().findViewById(id)).getItemData().getIcon()).getCreatedFromResId();
    }

    @Test
    public void documentsTabListsByCategoryAndOpensADocumentsPageRecordingAStatistic() {
        openDocumentsTab();
        assertEquals("Documenten", activity.getTitle().toString());

        tap("Richtlijnen");
        // Tapping a category expands it, inserting its documents right after its header.
        assertEquals(Arrays.asList("Algemeen", "Praktische informatie", "Richtlijnen", "Richtlijn sepsis"), rows(list.getAdapter()));
        tap("Richtlijn sepsis");
        // Waits until a web view exists in the detail pane.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.webView(activity.findViewById(R.id.detailFrameLayout)) != null));
        WebView page = TestSupport.webView(activity.findViewById(R.id.detailFrameLayout));
        assertEquals(activity.getString(R.string.api_base_url) + "/api/documents/6.html", shadowOf(page).getLastLoadedUrl());

        try (Cursor row = activity.openOrCreateDatabase("statistics", Activity.MODE_PRIVATE, null)
                .rawQuery("SELECT resource_id, resource_type, referrer_type, referrer_data FROM statistics", null)) {
            // The newest row describes this opening: resource 6, type "information", with the
            // category "Richtlijnen" as referrer because the document was opened from that
            // category.
            assertTrue(row.moveToLast());
            assertEquals(6, row.getInt(0));
            assertEquals(Arrays.asList("information", "category", "Richtlijnen"), Arrays.asList(row.getString(1), row.getString(2), row.getString(3)));
        }
    }

    @Test
    public void categoriesOpenAndCloseAndTheMenuSwitchesToAlphabeticOrderAndBack() {
        openDocumentsTab();
        // At first the categorized order is marked as selected.
        assertEquals(R.drawable.order_categorized_selected, menuIcon(R.id.action_categorized));
        assertEquals(R.drawable.order_alphabetic, menuIcon(R.id.action_alphabetic));

        tap("Algemeen");
        assertEquals(Arrays.asList("Algemeen", "Huisregels", "Praktische informatie", "Richtlijnen"), rows(list.getAdapter()));
        // A second tap on the same category collapses it again.
        tap("Algemeen");
        assertEquals(CATEGORIES, rows(list.getAdapter()));
        tap("Richtlijnen");

        // The list is laid out anew at once, before the reload has answered
        synchronized (server) {
            activity.getWindow().getDecorView().findViewById(R.id.action_alphabetic).performClick();
            // While the server is held, the alphabetic list already shows all four documents.
            assertEquals(Arrays.asList("Huisregels", "Programmaboekje", "Richtlijn sepsis", "Routebeschrijving"), rows(list.getAdapter()));
        }
        // Once the reload answers, the alphabetic list is the same.
        assertTrue(TestSupport.idleUntil(() -> rows(list.getAdapter()).equals(
                Arrays.asList("Huisregels", "Programmaboekje", "Richtlijn sepsis", "Routebeschrijving"))));
        assertEquals(R.drawable.order_categorized, menuIcon(R.id.action_categorized));
        assertEquals(R.drawable.order_alphabetic_selected, menuIcon(R.id.action_alphabetic));

        // A PDF is handed to App.loadPDF, which opens it in a viewer
        tap("Programmaboekje");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The PDF is requested as document 3 with a .pdf extension on api_base_url.
        assertEquals(activity.getString(R.string.api_base_url) + "/api/documents/3.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());

        activity.getWindow().getDecorView().findViewById(R.id.action_categorized).performClick();
        // Back in categorized order, Richtlijnen is still expanded because it was opened before
        // the switch.
        assertTrue(TestSupport.idleUntil(() -> rows(list.getAdapter()).equals(
                Arrays.asList("Algemeen", "Praktische informatie", "Richtlijnen", "Richtlijn sepsis"))));
        assertEquals(R.drawable.order_categorized_selected, menuIcon(R.id.action_categorized));
    }

    @Test
    public void onlyTheModesTypeIsListedAndUncategorizedDocumentsStandUnderAlgemeen() throws Exception {
        // Local data: category titles in mixed case, document 1 in categories 1 and 2, document 2
        // without a category, and documents 3 and 4 of type "y".
        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(new JSONObject("{\"document_categories\": ["
                + "{\"id\": 1, \"title\": \"b-lijst\"}, {\"id\": 2, \"title\": \"A-lijst\"}, {\"id\": 3, \"title\": \"c-lijst\"}],"
                + "\"documents\": ["
                + "{\"id\": 1, \"title\": \"zeta\", \"document_type\": \"x\", \"content_url\": \"1.html\", \"document_category_ids\": [1, 2]},"
                + "{\"id\": 2, \"title\": \"Alfa\", \"document_type\": \"x\", \"content_url\": \"2.html\", \"document_category_ids\": []},"
                + "{\"id\": 3, \"title\": \"beta\", \"document_type\": \"y\", \"content_url\": \"3.html\", \"document_category_ids\": [3]},"
                + "{\"id\": 4, \"title\": \"Delta\", \"document_type\": \"y\", \"content_url\": \"4.html\", \"document_category_ids\": []}]}"), "http://server");
        DocumentListAdapter adapter = new DocumentListAdapter(Robolectric.buildActivity(Activity.class).get());
        // This mode lists type "x" only, which is documents 1 and 2.
        adapter.setContent(resultSet, new Document.DisplayMode("X", "x", null));

        // Categories sort by title ignoring case; one holding only documents of another type is left out
        assertEquals(Arrays.asList("A-lijst", "Algemeen", "b-lijst"), rows(adapter));
        // Expanding from the last header to the first keeps the indices of the headers still to be
        // expanded valid; going forward would shift them.
        for (int i = 2; i >= 0; i--) adapter.toggleCategoryExpansion((Document.Category) adapter.getItem(i));
        // zeta appears under both of its categories, and Alfa stands under Algemeen.
        assertEquals(Arrays.asList("A-lijst", "zeta", "Algemeen", "Alfa", "b-lijst", "zeta"), rows(adapter));

        adapter.setDisplayOrder(DocumentListAdapter.DisplayOrder.ALPHABETIC);
        // updateItems rebuilds the rows after the order change; the alphabetic list shows only the
        // type "x" documents, without headers.
        adapter.updateItems();
        assertEquals(Arrays.asList("Alfa", "zeta"), rows(adapter));
    }

    @Test
    public void authenticationAndNetworkErrorsShowTheirMessageAndButtonAndPullToRefreshReloads() {
        openDocumentsTab();
        TabLayout modes = (TabLayout) activity.findViewById(R.id.displayModeTabLayout);

        // The protocols are PIN-protected: without a session the server asks to log in
        modes.getTabAt(1).select();
        assertTrue(TestSupport.idleUntil(() -> screen().containsAll(Arrays.asList("Om deze inhoud te bekijken dient u eerst in te loggen", "Log in"))));
        // While the login error is shown, the list is hidden.
        assertEquals(View.GONE, list.getVisibility());
        modes.getTabAt(0).select();
        assertTrue(TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && rows(list.getAdapter()).equals(CATEGORIES)));

        server.setDown(true);
        ((DocumentListFragment) activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout)).onRefresh();
        assertTrue(TestSupport.idleUntil(() -> screen().contains("Probeer opnieuw")));
        assertTrue(screen().contains("Er kon geen verbinding worden gemaakt met de server. Controleer uw internetverbinding."));

        server.setDown(false);
        // The retry button reloads once the server is back.
        activity.findViewById(R.id.masterFrameLayout).findViewById(R.id.errorActionButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && !screen().contains("Probeer opnieuw")));
        assertEquals(CATEGORIES, rows(list.getAdapter()));
    }

    @Test
    public void modesSetAgainShowTheirTabsOnceThereIsMoreThanOne() {
        openDocumentsTab();
        DocumentListFragment fragment = (DocumentListFragment) activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout);
        TabLayout modes = (TabLayout) activity.findViewById(R.id.displayModeTabLayout);
        ArrayList<Document.DisplayMode> all = TestSupport.tab("Documenten").getContentItem().getDocumentDisplayModes();
        fragment.setDisplayModes(new ArrayList<>(all.subList(0, 1)));
        // With a single mode the tab bar stays hidden; with all three modes set again it shows
        // three tabs.
        assertEquals(View.GONE, modes.getVisibility());
        fragment.setDisplayModes(all);
        assertEquals(3, modes.getTabCount());
        assertEquals(View.VISIBLE, modes.getVisibility());
    }

    @Test
    public void documentsOfTwoTypesHoldBothTypes() {
        DocumentProvider provider = TestSupport.tab("Documenten").getContentItem().getDocumentDisplayModes().get(0).getProvider();
        // Logs in and gets the PIN token first, since protocols are PIN-protected.
        TestSupport.logIn((LoginProvider) provider, "anna@example.com", "welkom01");
        TestSupport.getAuthToken((LoginProvider) provider, "1234");
        final Provider.ResultSet[] answer = {null};
        provider.getDocuments(Robolectric.buildActivity(Activity.class).get(), false, new String[]{"information", "protocols"}, new DocumentProvider.GetDocumentsListener() {
            public void onSuccess(Provider.ResultSet resultSet) { answer[0] = resultSet; }
            public void onFailure(Provider.Error error) { throw new AssertionError(error.getMessage()); }
        });
        assertTrue(TestSupport.idleUntil(() -> answer[0] != null));
        HashSet<String> types = new HashSet<>();
        for (Document document : answer[0].getDocuments()) types.add(document.getDocumentType());
        // A request for two types returns documents of both types.
        assertEquals(new HashSet<>(Arrays.asList("information", "protocols")), types);
    }
}
