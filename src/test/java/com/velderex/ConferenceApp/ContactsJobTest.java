/*
 * Robolectric tests of the contacts tab, run against a ConferenceServer started for each test.
 * Each test logs in through the provider of the tab's first display mode. The tests drive the list
 * through search queries, taps on row texts, options-menu items, the filters dialog and the
 * display-mode tabs. They check the row texts, the URL loaded in the detail web view, which menu
 * items are visible, the stored statistics and the started intents. The last test counts receivers
 * of the contentAvailabilityChanged broadcast across the activity's lifecycle.
 */
package com.velderex.ConferenceApp;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.velderex.ConferenceApp.Activities.ContactsActivity;
import com.velderex.ConferenceApp.Activities.ConversationsActivity;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Providers.LoginProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conferenceserver.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the CONTACTS tab, logged in as Anna (user 1, contact 1) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {
    /**
     * Started in setUp and shut down in tearDown, so each test gets its own server.
     */
    private ConferenceServer server;
    private ContactsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
        // Logs in before the tab is opened, so the list is expected to load as the logged-in user.
        // The provider is taken from the tab's first contact display mode.
        TestSupport.logIn((LoginProvider) TestSupport.tab("Contacten").getContentItem().getContactDisplayModes().get(0).getProvider(),
                "anna@example.com", "welkom01");
        activity = TestSupport.openTab("Contacten");
        list = (ListView) activity.findViewById(R.id.contactsListView);
        // Every test starts from the same state: the three category headers, all collapsed. If
        // they never appear, the setup fails.
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Deelnemers", "Organisatie", "Sprekers"))));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The rows of the list (also those scrolled out of sight), while it is shown. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // A hidden list gives an empty result, so a wait on rows() keeps waiting until the list is
        // shown again. Rows scrolled out of sight are still included.
        if (list.isShown()) TestSupport.rows(list).forEach(rows::addAll);
        return rows;
    }

    private void tap(String row) {
        TestSupport.tap(list, row);
        TestSupport.idleFor(100);
    }

    private void search(String query) {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(query, false);
        // setQuery with submit false only changes the text. The checks that follow rely on the
        // list reacting to the text change alone.
        TestSupport.idleFor(600);
    }

    private void menu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(id, 0);
        TestSupport.idleFor(100);
    }

    private WebView detail() {
        // Returns the web view of whatever fragment fills the detail frame. With no fragment there
        // it throws, which is why the tests first wait for that fragment.
        return TestSupport.webView(activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout).getView());
    }

    @Test
    public void aKeywordAndAFilterNarrowTheContactsAndAContactOpensWithItsConversation() {
        // A one-letter query keeps all three headers. Adding a second letter drops the category
        // with no matching contact, leaving two headers.
        search("D");
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Deelnemers", "Organisatie", "Sprekers"))));
        search("Da");
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Deelnemers", "Sprekers"))));
        tap("Sprekers");
        // Tapping a header expands it in place, showing only the contacts that still match the
        // query.
        assertEquals(Arrays.asList("Deelnemers", "Sprekers", "Visser, Daan"), rows());
        // Clears the query, so that only the filter narrows the next result.
        search("");

        activity.findViewById(R.id.filtersButton).performClick();
        // Waits until the dialog's fields are present before reading the form.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Woonplaats")));
        Dialog filters = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(filters.getWindow().getDecorView()).contains("Organisatie"));
        ViewGroup form = (ViewGroup) filters.findViewById(R.id.mainLinearLayout);
        ((EditText) form.getChildAt(0).findViewById(R.id.valueEditText)).setText("Amsterdam");
        filters.findViewById(R.id.applyButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Deelnemers"))));
        // The reset button is shown while a filter is applied; after the reset at the end it is
        // hidden again.
        assertTrue(activity.findViewById(R.id.resetFiltersButton).isShown());

        tap("Deelnemers");
        tap("Jansen, Bram");
        assertTrue(TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) != null));
        // The detail page URL carries the tapped contact's id, 2.
        assertTrue(shadowOf(detail()).getLastLoadedUrl().endsWith("/api/contacts/2.html"));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // For another user's contact, the edit action is hidden and starting a conversation is
        // offered. The edit-page test checks the reverse for the user's own contact.
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertTrue(menu.findItem(R.id.action_start_conversation).isVisible());
        Cursor statistics = activity.openOrCreateDatabase("statistics", 0, null).rawQuery("SELECT resource_id, resource_type, referrer_type FROM statistics", null);
        assertTrue(statistics.moveToFirst());
        // Opening the contact from the list stored a statistic with resource id 2, resource type
        // "contact" and referrer type "category". Only the first row is read.
        assertEquals("2 contact category", statistics.getInt(0) + " " + statistics.getString(1) + " " + statistics.getString(2));

        menu(R.id.action_start_conversation);
        assertTrue(TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), conversation.getComponent().getClassName());
        // The conversation travels as a Serializable extra; its canonical id is 1.
        assertEquals(1, ((Conversation) conversation.getSerializableExtra("conversation")).getCanonicalID());

        // Pops the detail fragment so the list is shown again before the filters are reset.
        activity.getFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.resetFiltersButton).performClick();
        // Deelnemers and Sprekers stay open
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Deelnemers", "Jansen, Bram", "Visser, Daan", "Vries, Anna de",
                "Organisatie", "Sprekers", "Bakker, Carla", "Visser, Daan"))));
        assertFalse(activity.findViewById(R.id.resetFiltersButton).isShown());
    }

    @Test
    public void categoriesOpenAndCloseAndTheMenuSwitchesToAlphabeticOrderAndBack() {
        tap("Deelnemers");
        tap("Organisatie");
        // A contact is listed under each of its categories, in list-name order
        assertEquals(Arrays.asList("Deelnemers", "Jansen, Bram", "Visser, Daan", "Vries, Anna de", "Organisatie", "Vries, Anna de", "Sprekers"), rows());
        tap("Deelnemers");
        // Tapping an open header collapses it, while the other open header stays expanded.
        assertEquals(Arrays.asList("Deelnemers", "Organisatie", "Vries, Anna de", "Sprekers"), rows());

        menu(R.id.action_alphabetic);
        // Alphabetic mode drops the headers and lists each contact once, sorted by list name, even
        // a contact that belongs to two categories.
        assertEquals(Arrays.asList("Bakker, Carla", "Jansen, Bram", "Visser, Daan", "Vries, Anna de"), rows());
        // No photo: the placeholder stays
        ImageView photo = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.photoImageView);
        // getView(1, …) builds the second row afresh. A contact without thumbnails keeps the
        // no_photo mipmap.
        assertEquals(R.mipmap.no_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        menu(R.id.action_categorized);
        // Switching back restores the headers with the same one expanded as before.
        assertEquals(Arrays.asList("Deelnemers", "Organisatie", "Vries, Anna de", "Sprekers"), rows());

        ((TabLayout) activity.findViewById(R.id.displayModeTabLayout)).getTabAt(1).select();
        // The second display-mode tab lists organizations instead of contacts, sorted by name.
        // Tapping one loads that organization's HTML page in the detail frame.
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Hotel Centraal", "Jaarbeurs", "St. Antonius", "UMC Utrecht"))));
        tap("Jaarbeurs");
        assertTrue(TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) != null));
        assertTrue(shadowOf(detail()).getLastLoadedUrl().endsWith("/api/organizations/1.html"));
    }

    @Test
    public void theEditPageOfOnesOwnContactUpdatesTheListWithoutAReload() {
        tap("Organisatie");
        tap("Vries, Anna de");
        assertTrue(TestSupport.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) != null));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_start_conversation).isVisible());
        menu(R.id.action_edit);
        // The edit action loads the edit page of the user's own contact, id 1, into the same
        // detail frame.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(detail()).getLastLoadedUrl().endsWith("/api/contacts/1/edit.html")));

        // What the saved form's page calls: Anna renamed, in a new category instance; an unknown contact 9
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        // The JSON uses the keys ResultSet.fromJSON reads, "contact_categories" and "contacts".
        // The category ids 2 and 3 put the contact under both categories.
        String anna = "{\"id\":1,\"name\":\"Anna Smit\",\"list_name\":\"Smit, Anna\",\"user_id\":1,\"contact_category_ids\":[2,3],"
                + "\"can_edit\":true,\"can_start_conversation\":false,\"thumbnail_urls\":null}";
        // The second object differs only in its id, 9, and its list name.
        String other = anna.replace("\"id\":1", "\"id\":9").replace("Smit, Anna", "Nieuw, Contact");
        ((WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout)).objectsModified("{\"base_url\":\"" + base
                + "\",\"objects\":{\"contact_categories\":[{\"id\":2,\"name\":\"Organisatie\"},{\"id\":3,\"name\":\"Deelnemers\"}],"
                + "\"contacts\":[" + anna + "," + other + "]}}");
        activity.getFragmentManager().popBackStackImmediate();
        // Pops twice, once for the edit page and once for the detail page, to return to the list.
        activity.getFragmentManager().popBackStackImmediate();
        TestSupport.idleFor(300);
        // Still under the one expanded Organisatie header: the existing category instances are kept
        assertEquals(Arrays.asList("Deelnemers", "Organisatie", "Smit, Anna", "Sprekers"), rows());
        tap("Deelnemers");
        // The new list name moves the renamed contact within each category's sort order. The
        // unknown contact 9 does not appear anywhere.
        assertEquals(Arrays.asList("Deelnemers", "Jansen, Bram", "Smit, Anna", "Visser, Daan", "Organisatie", "Smit, Anna", "Sprekers"), rows());
    }

    @Test
    public void aListStoppedAndStartedAgainListensOnceAndNoLongerOnceDestroyed() {
        // Counted before the activity is built, so the final comparison shows that every receiver
        // the activity added is gone after it is destroyed.
        int before = TestSupport.receivers("contentAvailabilityChanged");
        ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class,
                TestSupport.tab("Contacten").createIntent(RuntimeEnvironment.getApplication())).setup();
        int listening = TestSupport.receivers("contentAvailabilityChanged");
        contacts.pause().stop().start().resume();
        // A stop followed by a start must not register a second receiver.
        assertEquals(listening, TestSupport.receivers("contentAvailabilityChanged"));
        contacts.pause().stop().destroy();
        assertEquals(before, TestSupport.receivers("contentAvailabilityChanged"));
    }
}
