/*
 * Robolectric tests for the documents tab's offline display mode and for the search that relies on
 * its downloaded data, each run against a fresh local server. openOfflineDocuments stores the
 * activity in a field that screen, list, listed and tapErrorButton all read, so every test calls
 * it before using them. A download starts when the error layout's action button is pressed. The
 * tests then drive the main looper through TestSupport or a ShadowLooper, and check the progress
 * texts, the listed documents, the local file URLs, the PDF viewer intent, a failed download's
 * retry and the search results.
 */
package com.velderex.ConferenceApp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.velderex.ConferenceApp.Activities.DocumentsActivity;
import com.velderex.ConferenceApp.Activities.SearchActivity;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.Models.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conferenceserver.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    private ConferenceServer server;
    /**
     * Stays null until openOfflineDocuments runs.
     */
    private DocumentsActivity documents;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the documents tab and selects its offline display mode. */
    private void openOfflineDocuments() {
        documents = TestSupport.openTab("Documenten");
        // The first mode's documents have come, so that no late answer of the server fills the offline mode's list
        assertTrue(TestSupport.idleUntil(this::listed));
        TabLayout modes = (TabLayout) documents.findViewById(R.id.displayModeTabLayout);
        // Tab 2, the third one, is the offline mode; its text is checked after selecting it, so a
        // reordered tab bar fails here.
        modes.getTabAt(2).select();
        assertEquals("Offline", modes.getTabAt(2).getText().toString());
        // Before any download, the offline mode shows an error layout that offers "Download nu"
        // instead of a list.
        assertTrue(TestSupport.idleUntil(() -> screen().containsAll(Arrays.asList("Data niet aanwezig", "Download nu"))));
    }

    private List<String> screen() {
        // Collects the texts under the master frame only, so the detail pane's texts never match.
        return TestSupport.texts(documents.findViewById(R.id.masterFrameLayout));
    }

    private ListView list() {
        return (ListView) documents.findViewById(R.id.documentsListView);
    }

    private boolean listed() {
        // True only when the list is visible and its adapter holds exactly three entries, so a
        // list that is hidden or still filling does not count.
        return list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() == 3;
    }

    private void tapErrorButton() {
        // The button is looked up inside the master frame, the same place the error texts are read
        // from.
        documents.findViewById(R.id.masterFrameLayout).findViewById(R.id.errorActionButton).performClick();
    }

    @Test
    public void offlineModeDownloadsThePackageAndListsTheDocumentsFromLocalFiles() throws Exception {
        openOfflineDocuments();
        // The ShadowLooper lets the test run the main looper one task at a time, so it can see
        // every screen update the download posts.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // While the test holds the server's lock the package waits, so the start of the download is shown
        synchronized (server) {
            tapErrorButton();
            // Runs the queued tasks so the 0 % text is on screen while the server still holds back
            // the package.
            looper.idle();
            assertTrue(screen().contains("Gegevens worden opgehaald (0 %)"));
        }
        // One task at a time: the last percentage is shown before the unpacked documents are
        List<String> progress = new ArrayList<>();
        // Bounded to ten seconds. When no task is queued the loop sleeps briefly so the background
        // download can post more. Each distinct progress text is kept once, in the order first
        // seen.
        for (long end = System.currentTimeMillis() + 10000; !listed() && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
            for (String text : screen()) if (text.startsWith("Gegevens worden opgehaald") && !progress.contains(text)) progress.add(text);
        }
        assertTrue(listed());
        // The first progress text seen is 0 % and the last is 100 %, which proves progress was
        // shown from start to finish.
        assertEquals("Gegevens worden opgehaald (0 %)", progress.get(0));
        assertEquals("Gegevens worden opgehaald (100 %)", progress.get(progress.size() - 1));

        // The package holds the documents that need no PIN: the information documents
        Adapter rows = list().getAdapter();
        // Row 0 is a Document.Category, not a Document.
        assertEquals("Algemeen", ((Document.Category) rows.getItem(0)).getTitle());
        shadowOf(list()).performItemClick(0);
        // Clicks row 0 and then row 1. The wait that follows covers the detail web view, which
        // appears asynchronously.
        shadowOf(list()).performItemClick(1);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.webView(documents.findViewById(R.id.detailFrameLayout)) != null));
        String url = shadowOf(TestSupport.webView(documents.findViewById(R.id.detailFrameLayout))).getLastLoadedUrl();
        // The detail loads a local file URL that ends in /offline/documents/2.html, not a server
        // URL.
        assertTrue(url, url.startsWith("file:") && url.endsWith("/offline/documents/2.html"));
        // Reads that file from disk through its URI and checks its text, which proves the page was
        // unpacked locally.
        assertTrue(new String(Files.readAllBytes(new File(URI.create(url)).toPath()), "UTF-8").contains("Badges zijn altijd zichtbaar te dragen."));
    }

    @Test
    public void anOfflinePdfOpensInAViewerThroughTheFileProvider() {
        openOfflineDocuments();
        tapErrorButton();
        assertTrue(TestSupport.idleUntil(this::listed));
        TestSupport.tap(list(), "Praktische informatie");
        // Taps by row text: first the category, then the PDF document inside it.
        TestSupport.tap(list(), "Programmaboekje");
        // getNextStartedActivity returns the intent the activity launched for the PDF.
        Intent viewer = shadowOf(documents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        // The content URI's authority must be the app's provider_name string, and the
        // read-permission flag lets the outside viewer open it.
        assertEquals(documents.getString(R.string.provider_name), viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFailedDownloadOffersToTryAgainWhichDownloadsOnceMore() {
        openOfflineDocuments();
        // While the server is down the download fails, so the error layout offers a retry instead
        // of the list.
        server.setDown(true);
        tapErrorButton();
        assertTrue(TestSupport.idleUntil(() -> screen().containsAll(Arrays.asList("Het downloaden van de gegevens is mislukt", "Probeer opnieuw"))));
        // The list stays hidden while the error layout is shown.
        assertEquals(View.GONE, list().getVisibility());

        server.setDown(false);
        // Pressing the same button after the server is back starts the download again and fills
        // the list.
        tapErrorButton();
        assertTrue(TestSupport.idleUntil(this::listed));
    }

    @Test
    public void searchBeforeTheDownloadNamesTheTabToDownloadAndAfterItFindsTheLocalDocuments() {
        SearchActivity search = TestSupport.openTab("Zoeken");
        SearchView searchView = (SearchView) search.findViewById(R.id.searchView);
        searchView.setQuery("trein", false);
        // Lets 500 ms pass on the looper before waiting for the dialog, which tells the user to
        // download the data through the Documenten tab.
        TestSupport.idleFor(500);
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Gegevens vereist", "Om te kunnen zoeken zullen een aantal gegevens gedownload moeten worden. "
                + "Download deze via de Documenten tab.", "Ok"), TestSupport.texts(dialog.getWindow().getDecorView()));
        // Dismissed here so the later check can show that no new dialog replaced it.
        dialog.dismiss();

        openOfflineDocuments();
        tapErrorButton();
        assertTrue(TestSupport.idleUntil(this::listed));

        // The offline source finds "trein" in the text of the downloaded page of Routebeschrijving
        searchView.setQuery("", false);
        // Clearing the query first makes the second call a new query text instead of a repeat.
        searchView.setQuery("trein", false);
        TestSupport.idleFor(500);
        ListView results = (ListView) search.findViewById(R.id.listView);
        assertTrue(TestSupport.idleUntil(() -> {
            Adapter adapter = results.getAdapter();
            // The loop stops one short of the end because it reads entry i + 1. It returns false
            // when the "Informatie (offline)" header is missing or is the last entry.
            for (int i = 0; i + 1 < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof SearchListAdapter.Header && ((SearchListAdapter.Header) item).getTitle().equals("Informatie (offline)")) {
                    Object next = adapter.getItem(i + 1);
                    // The entry right after the header must be the Routebeschrijving document with
                    // a file: URL, which shows it comes from the download and not from the server.
                    return next instanceof Document && ((Document) next).getTitle().equals("Routebeschrijving")
                            && ((Document) next).getContentURL().startsWith("file:");
                }
            }
            return false;
        }));
        // The latest dialog is still the dismissed first one, so this second search opened no new
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }
}
