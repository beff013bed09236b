/*
 * Robolectric tests that drive the Conversations tab end to end against a local ConferenceServer
 * started for each test. Each test opens the tab from its intent, logs in through the dialog and
 * opens a conversation in the detail pane. It then checks the chat input, the attachments, the
 * uploads, reconnection and the unread counts against what the server recorded. open() fills the
 * fields view, input and grid, which choose, pick and send then read, so a conversation must be
 * opened before those helpers run. Some tests hold the server object's lock so that an in-between
 * state can be asserted before the server answers.
 */
package com.velderex.ConferenceApp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;
import com.velderex.ConferenceApp.Activities.ConversationsActivity;
import com.velderex.ConferenceApp.Adapters.AttachmentAdapter;
import com.velderex.ConferenceApp.Activities.HomeActivity;
import com.velderex.ConferenceApp.Fragments.ConversationFragment;
import com.velderex.ConferenceApp.Fragments.ConversationListFragment;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conferenceserver.ConferenceServer;

import static com.velderex.ConferenceApp.TestSupport.idleFor;
import static com.velderex.ConferenceApp.TestSupport.idleUntil;
import static com.velderex.ConferenceApp.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsJobTest {

    /**
     * The text the detail pane shows while the socket is not connected; tests check that it comes
     * and goes together with the enabled state of the input.
     */
    private static final String CONNECTING = "Verbinding wordt gemaakt…";

    private ConferenceServer server;
    private ConversationsActivity activity;
    private View view;
    private EditText input;
    private GridView grid;
    /**
     * Holds the controller of every activity started through start() or restored in a test, so
     * that stopServer can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        TestSupport.freshStart();
        server = TestSupport.startServer();
        App.unreadMessagesCount = 0; // as at a fresh start of the app
    }

    @After
    public void stopServer() throws IOException {
        // The support library's LocalBroadcastManager outlives the test: its receivers must go
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        server.shutdown();
    }

    /**
     * Builds the activity with the given intent and runs Robolectric's setup(), which takes it
     * through create, start and resume. It records the controller for teardown and returns the
     * live activity.
     */
    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Opens the tab from its intent and logs in as a user would: "Log in", then the login dialog. */
    private ListView openTabAndLogIn() {
        // The intent comes from the "Gesprekken" tab definition, so the activity starts as it
        // would from the app's own tab.
        activity = start(ConversationsActivity.class, TestSupport.tab("Gesprekken").createIntent(RuntimeEnvironment.getApplication()));
        View list = activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout).getView();
        // Before login, the list fragment shows an error whose action button reads "Log in";
        // idleUntil runs the loopers until that text appears.
        assertTrue(idleUntil(() -> texts(list).contains("Log in")));
        list.findViewById(R.id.errorActionButton).performClick();
        // The dialog's root view is reached through its button so that the email and password
        // fields can be looked up in the same view.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.button).getRootView();
        ((EditText) dialog.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) dialog.findViewById(R.id.password)).setText("welkom01");
        dialog.findViewById(R.id.button).performClick();
        ListView listView = (ListView) list.findViewById(R.id.conversationsListView);
        // Login counts as done once both conversations of the test server are listed.
        assertTrue(idleUntil(() -> listView.getAdapter().getCount() == 2));
        return listView;
    }

    /**
     * Position 0 is the first listed conversation; in the first test that row is Bram Jansen,
     * whose page is conversation 1.
     */
    private void open(ListView listView, int position) {
        TestSupport.tap(listView, position);
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout) != null));
        view = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout).getView();
        input = (EditText) view.findViewById(R.id.message_edittext);
        grid = (GridView) view.findViewById(R.id.attachment_grid_view);
    }

    private void openConnected() {
        open(openTabAndLogIn(), 0);
        // The input is enabled only once the socket is connected, so this wait marks a live
        // conversation.
        assertTrue(idleUntil(input::isEnabled));
    }

    /** Taps the attachment button and the menu item; answers what the app asked for. */
    private Intent choose(int item) {
        view.findViewById(R.id.add_attachment_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item click is handed straight to the listener the app registered, as if the
        // user had chosen the item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // The returned intent is whatever the activity last started for a result: a picker or
        // camera request, or something else when a permission is still missing.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** A picker's answer: a content URI of a FileProvider (with name and size) or a file URI (no cursor). */
    private void pick(Intent request, String name, int size, boolean content) throws IOException {
        // The file is created in the app's external pictures directory and filled with size zero
        // bytes.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Files.write(file.toPath(), new byte[size]);
        // The count is taken before the answer is given, so the wait below detects exactly one
        // added attachment.
        int count = grid.getAdapter().getCount();
        // A content URI goes through the FileProvider under the provider_name authority; the other
        // choice is a plain file URI.
        Uri uri = content ? FileProvider.getUriForFile(activity, activity.getString(R.string.provider_name), file) : Uri.fromFile(file);
        // Delivers RESULT_OK with the URI as data, as if the picker had returned it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(idleUntil(() -> grid.getAdapter().getCount() == count + 1));
    }

    /**
     * Only fills the text and taps send; callers wait for the outcome themselves.
     */
    private void send(String text) {
        input.setText(text);
        view.findViewById(R.id.send_message_button).performClick();
    }

    @Test
    public void openConnectSendAndSeeTheMessageStoredAcknowledgedAndTheUnreadCount() {
        ListView listView = openTabAndLogIn();
        // Before the conversation is opened, its row shows the partner's name and one unread
        // message.
        assertEquals(Arrays.asList("Bram Jansen", "1 ongelezen bericht"), TestSupport.rows(listView).get(0));
        // Fetches the authentication token with PIN "1234", so the token header on the web view
        // can be compared with UserAgentInterceptorWithToken.getToken() below.
        TestSupport.getAuthToken((LoginProvider) TestSupport.tab("Gesprekken").getContentItem().getProvider(), "1234");

        synchronized (server) { // the server answers nothing while this holds it: the socket is still connecting
            open(listView, 0);
            assertFalse(input.isEnabled());
            assertTrue(texts(view).contains(CONNECTING));
        }
        WebView webView = TestSupport.webView(view);
        // The detail page is conversation 1's messages page, built on api_base_url.
        assertEquals(activity.getString(R.string.api_base_url) + "/api/conversations/1/messages.html", shadowOf(webView).getLastLoadedUrl());
        // The web view load carries the session cookie and the token as extra headers.
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("Cookie").contains("_conference_session="));
        assertEquals(UserAgentInterceptorWithToken.getToken(), shadowOf(webView).getLastAdditionalHttpHeaders().get("Authentication-token"));
        assertTrue(idleUntil(input::isEnabled));
        assertFalse(texts(view).contains(CONNECTING));

        send("Hallo Bram");
        // Sending disables the input until the server has acknowledged the message; the input is
        // then cleared and enabled again.
        assertFalse(input.isEnabled());
        assertTrue(idleUntil(() -> input.getText().length() == 0 && input.isEnabled()));
        // Index 3 is the fourth stored message: conversation 1 starts with three, as the
        // refused-upload test confirms.
        assertEquals("Hallo Bram", server.getMessages(1).get(3).get("text").getAsString());
        // The cable actions arrive in this order: join on connect, started_typing when the text is
        // set, send_message, then stopped_typing.
        assertEquals(Arrays.asList("join", "started_typing", "send_message", "stopped_typing"), server.getCableActions());

        // Joining read conversation 1; conversation 2 still has one unread message
        assertEquals(1, App.unreadMessagesCount);
        ListView drawer = (ListView) activity.findViewById(R.id.drawerListView);
        // The drawer row for the tab is found by the tab's position among the configured tab
        // definitions.
        int tab = Configuration.getInstance().getTabDefinitions(activity).indexOf(TestSupport.tab("Gesprekken"));
        assertTrue(TestSupport.rows(drawer).get(tab).contains("1 ongelezen bericht"));
        // The list row for conversation 1 updates later than the global count, hence the wait.
        assertTrue(idleUntil(() -> TestSupport.rows(listView).get(0).contains("Geen ongelezen berichten")));
    }

    @Test
    public void attachmentsFromPhotoCameraAndFileAreShownRemovedAndUploaded() throws IOException {
        openConnected();
        // The first attachment is a 3-byte photo given as a FileProvider content URI.
        pick(choose(R.id.choose_photo), "foto.png", 3, true);

        Intent camera = choose(R.id.choose_camera);
        // The camera request names its output URI in EXTRA_OUTPUT; the test writes 4 bytes there
        // as a camera would.
        try (OutputStream photo = activity.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.write(new byte[]{1, 2, 3, 4});
        }
        // RESULT_OK with null data, since the photo was already written to the requested URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // The file picker needs the storage permission first; a name without extension is kept
        assertFalse(Intent.ACTION_GET_CONTENT.equals(choose(R.id.choose_file).getAction()));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, the same menu item yields a picker for any type.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent file = choose(R.id.choose_file);
        assertEquals("*/*", file.getType());
        pick(file, "notities", 5, true);

        // Grid positions follow the order of adding: 0 is the photo, 1 the camera shot and 2 the
        // file without an extension.
        View picture = grid.getAdapter().getView(0, null, grid), other = grid.getAdapter().getView(2, null, grid);
        // The name may gain a numeric suffix, so both "foto.png" and "foto1.png" match.
        assertTrue(texts(picture).get(1).matches("foto\\d*\\.png"));
        assertNotNull(((ImageView) picture.findViewById(R.id.attachment_icon_image_view)).getDrawable());
        assertFalse(texts(picture).contains("Bestand"));
        assertTrue(texts(grid.getAdapter().getView(1, null, grid)).get(1).matches("Photo_.*\\.jpg"));
        assertEquals(Arrays.asList("Verwijder", "Bestand", "Attachment"), texts(other));
        other.findViewById(R.id.deleteIcon).performClick();
        // Deleting the file attachment leaves 3 - 1 = 2 attachments.
        assertEquals(2, grid.getAdapter().getCount());

        // Copied before sending because the adapter is emptied after the upload; the copy is used
        // to check that the local files are deleted.
        List<ConversationAttachment> attachments = new ArrayList<>(((AttachmentAdapter) grid.getAdapter()).getAttachments());
        send("Met bijlagen");
        View progress = view.findViewById(R.id.attachment_upload_progress_bar);
        // The progress bar shows at once on send and is hidden again when the upload is done.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(idleUntil(() -> grid.getAdapter().getCount() == 0 && input.getText().length() == 0));
        assertEquals(View.GONE, progress.getVisibility());
        JsonObject stored = server.getMessages(1).get(3); // with its attachments, as the subscription reported
        assertEquals("Met bijlagen", stored.get("text").getAsString());
        // Two attachments arrive, since the third was removed before sending.
        assertEquals(2, stored.getAsJsonArray("attachments").size());
        assertTrue(server.getCableActions().contains("uploaded_message_with_attachment"));
        // After a successful upload, the local file of each uploaded attachment no longer exists.
        for (ConversationAttachment attachment : attachments) assertFalse(attachment.getFile().exists());
    }

    @Test
    public void aRefusedUploadShowsItsErrorAndKeepsTheAttachments() throws IOException {
        openConnected();
        // The upload is one byte over MAX_UPLOAD_BYTES and given as a file URI, so the server
        // refuses it with status 413.
        pick(choose(R.id.choose_photo), "groot.jpg", (int) ConferenceServer.MAX_UPLOAD_BYTES + 1, false);
        File file = ((AttachmentAdapter) grid.getAdapter()).getAttachments().get(0).getFile();

        send("Te groot");
        assertTrue(idleUntil(() -> texts(view).contains("De server heeft een fout gemeld (413)")));
        assertEquals(View.GONE, view.findViewById(R.id.attachment_upload_progress_bar).getVisibility());
        assertTrue(input.isEnabled() && view.findViewById(R.id.send_message_button).isEnabled());
        // After the refusal, the attachment and its file are kept, and the server still holds only
        // the three messages conversation 1 started with.
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(file.exists());
        assertEquals(3, server.getMessages(1).size());

        // "Probeer opnieuw" reloads the page and connects again; the attachment is still there
        view.findViewById(R.id.errorActionButton).performClick();
        WebView webView = TestSupport.webView(view);
        // The shadow web view loads no page, so the test calls the client's start and finish
        // callbacks for the last URL to complete the reload.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(idleUntil(input::isEnabled));
        assertFalse(texts(view).contains("De server heeft een fout gemeld (413)"));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aLostConnectionDisablesTheInputUntilItIsBack() {
        openConnected();
        // Takes the server down while the conversation is connected; the app must disable input
        // and show the connecting text.
        server.setDown(true);
        assertTrue(idleUntil(() -> !input.isEnabled() && texts(view).contains(CONNECTING)));
        assertFalse(view.findViewById(R.id.send_message_button).isEnabled());
        server.setDown(false);
        // Gives the app 3.5 seconds of simulated time to retry before waiting for the input to
        // come back.
        idleFor(3500);
        assertTrue(idleUntil(input::isEnabled));
        assertFalse(texts(view).contains(CONNECTING));
    }

    @Test
    public void presentConversationOpensTheTabWithTheConversationOnTop() {
        HomeActivity home = start(HomeActivity.class, null);
        ((App) home.getApplication()).presentConversation(new Conversation(2, "Carla Bakker", 1), home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the test starts the
        // activity with that intent itself.
        activity = start(ConversationsActivity.class, intent);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout) instanceof ConversationListFragment);
        // The detail fragment is tagged "conversation_" followed by the conversation's id.
        android.app.Fragment detail = activity.getFragmentManager().findFragmentByTag("conversation_2");
        assertTrue(detail instanceof ConversationFragment);
        assertTrue(shadowOf(TestSupport.webView(detail.getView())).getLastLoadedUrl().endsWith("/api/conversations/2/messages.html"));
    }

    @Test
    public void aConversationRestoredFromItsSavedStateShowsItsInput() {
        openConnected();
        Bundle saved = new Bundle();
        // The last controller is the one openConnected started; its state is saved and a new
        // activity is set up from the same intent with that bundle.
        started.get(started.size() - 1).saveInstanceState(saved);
        ActivityController<ConversationsActivity> restored = Robolectric.buildActivity(ConversationsActivity.class, activity.getIntent()).setup(saved);
        started.add(restored);
        View restoredView = restored.get().getFragmentManager().findFragmentById(R.id.detailFrameLayout).getView();
        // After the restore, the chat input area must still be visible.
        assertEquals(View.VISIBLE, restoredView.findViewById(R.id.chatInputLayout).getVisibility());
    }

    @Test
    public void aConversationWithTwoContactsHasThemBoth() throws Exception {
        openTabAndLogIn();
        ConversationProvider provider = (ConversationProvider) TestSupport.tab("Gesprekken").getContentItem().getProvider();
        // Two contacts built locally, with user ids 2 and 3.
        Provider.ResultSet contacts = Provider.ResultSet.fromJSON(new JSONObject("{\"contact_categories\": [{\"id\": 3, \"name\": \"Deelnemers\"}], \"contacts\": ["
                + "{\"id\": 2, \"name\": \"Bram Jansen\", \"list_name\": \"Jansen, Bram\", \"user_id\": 2, \"can_edit\": false, \"can_start_conversation\": true, \"contact_category_ids\": [3]},"
                + "{\"id\": 4, \"name\": \"Carla Bakker\", \"list_name\": \"Bakker, Carla\", \"user_id\": 3, \"can_edit\": false, \"can_start_conversation\": true, \"contact_category_ids\": [3]}]}"), ConferenceServer.BASE_URL);
        // A one-element array lets the anonymous listener store the result that the lambda below
        // reads.
        final Provider.ResultSet[] answer = {null};
        provider.startConversation(activity, contacts.getContacts(), new ConversationProvider.StartConversationListener() {
            public void onSuccess(Provider.ResultSet resultSet) { answer[0] = resultSet; }
            public void onFailure(Provider.Error error) { throw new AssertionError(error.getMessage()); }
        });
        assertTrue(idleUntil(() -> answer[0] != null));
        // The new conversation's participants are 1 together with the two contacts' user ids 2 and
        // 3.
        assertEquals(Arrays.asList(1, 2, 3), server.getParticipants(answer[0].getConversations().get(0).getCanonicalID()));
    }
}
