package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.Activities.ContactsActivity;
import com.velderex.ConferenceApp.Activities.ConversationsActivity;
import com.velderex.ConferenceApp.Activities.WebActivity1;
import com.velderex.ConferenceApp.Activities.WebActivity2;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Fragments.MapFragment;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Providers.LoginProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import conferenceserver.ConferenceServer;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebJobTest {
    /**
     * Base of the server's page URLs, e.g. PAGES + "info.html" is what the Informatie tab loads
     * first.
     */
    private static final String PAGES = ConferenceServer.BASE_URL + "/api/1.0.0/pages/";
    private ConferenceServer server;

    @Before
    public void start() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The fragment on top: the last one added to the detail frame, or the tab's own one. */
    private static Fragment top(Activity activity) {
        // Pages pushed over the tab land in the detail frame, so it is checked first; once it is
        // popped, the master frame's fragment is found again.
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        return detail != null ? detail : activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout);
    }

    private static WebView webView(Activity activity) {
        return TestSupport.webView(top(activity).getView());
    }

    /** Finishes loading the top page (a rebuilt options menu reloads it under Robolectric), then taps the link. */
    private static void follow(Activity activity, String url) {
        WebView webView = webView(activity);
        // Marking the current page as finished comes first: until then the client returns false
        // and lets the WebView follow links itself, as the first test shows. The assertTrue then
        // fails if the app declines the URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Lets posted work (fragment transactions, dialogs, intents) run before the caller checks
        // the result.
        TestSupport.idleFor(300);
    }

    private static void logIn(boolean withPIN) {
        // Logs in through the Gesprekken tab's LoginProvider. With withPIN it also gets an auth
        // token with PIN 1234, which the header checks on the Authentication-token need; the
        // contacts test logs in without it.
        LoginProvider provider = (LoginProvider) TestSupport.tab("Gesprekken").getContentItem().getProvider();
        TestSupport.logIn(provider, "anna@example.com", "welkom01");
        if (withPIN) TestSupport.getAuthToken(provider, "1234");
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives e.g. "ChangePasswordDialog [Voer uw huidige wachtwoord in. ..." for a showing
        // dialog, and "" when the latest one is closed.
        return dialog.isShowing() ? dialog.getClass().getSimpleName() + " " + TestSupport.texts(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void theWebTabLoadsItsPageWithCredentialsThenFollowsALinkAndAnAppSchemeURL() {
        logIn(true);
        // a second cookie of the server, kept beside the session
        HttpUrl serverURL = HttpUrl.get(ConferenceServer.BASE_URL);
        // A separate jar on the application context stores a second cookie. The test then expects
        // both it and the session cookie to reach the web view's CookieManager.
        new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()))
                .saveFromResponse(serverURL, Collections.singletonList(Cookie.parse(serverURL, "taal=nl; Path=/")));
        WebActivity1 activity = TestSupport.openTab("Informatie");
        WebView page = webView(activity);
        assertEquals(PAGES + "info.html", shadowOf(page).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        assertTrue(headers.get("Cookie").contains("_conference_session="));
        String cookies = CookieManager.getInstance().getCookie(serverURL.host());
        assertTrue(cookies, cookies.contains("_conference_session=") && cookies.contains("taal=nl"));
        // Only checks that a token exists and is sent as is; its value is not checked.
        assertFalse(UserAgentInterceptorWithToken.getToken().isEmpty());
        assertEquals(UserAgentInterceptorWithToken.getToken(), headers.get("Authentication-token"));
        assertEquals("change_password,change_pin", headers.get("Capabilities"));
        assertEquals("conferenceapp", headers.get("X-App-URL-Scheme"));

        // until the first page has loaded the web view follows links itself
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PAGES + "over.html"));
        follow(activity, PAGES + "over.html");
        assertEquals(PAGES + "over.html", shadowOf(webView(activity)).getLastLoadedUrl());
        // A followed link opens over the tab, so the master frame is hidden until the back stack
        // is popped.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.masterFrameLayout).getVisibility());
        // Back (what Activity.onBackPressed does on a device; Robolectric's only finishes the activity)
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.masterFrameLayout).getVisibility());

        // a page elsewhere is not sent the app's token; once closed, it no longer listens
        int listening = TestSupport.receivers("contentAvailabilityChanged");
        follow(activity, "https://www.example.org/route.html");
        assertEquals("https://www.example.org/route.html", shadowOf(webView(activity)).getLastLoadedUrl());
        // A host other than the server's gets no app token.
        assertFalse(shadowOf(webView(activity)).getLastAdditionalHttpHeaders().containsKey("Authentication-token"));
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals(listening, TestSupport.receivers("contentAvailabilityChanged"));

        // The app's scheme opens the login dialog instead of loading a page.
        follow(activity, "conferenceapp://login");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Formats action, data and MIME type, e.g. "android.intent.action.VIEW mailto:... null"
        // when no type is set. Each call takes the next started intent, so calls match links in
        // order.
        return intent.getAction() + " " + intent.getDataString() + " " + intent.getType();
    }

    @Test
    public void pdfImageMailAndPhoneLinksGoToTheirViewersAndAForbiddenAnswerShowsItsError() {
        WebActivity1 activity = TestSupport.openTab("Informatie");
        follow(activity, PAGES + "programmaboekje.pdf");
        assertEquals(Intent.ACTION_VIEW + " " + PAGES + "programmaboekje.pdf application/pdf", started(activity));
        // A PDF goes to an outside viewer and pushes no page, so the back stack stays empty.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        follow(activity, PAGES + "plattegrond.png");
        assertEquals(PAGES + "plattegrond.png", shadowOf(webView(activity)).getLastLoadedUrl());
        follow(activity, "mailto:secretariaat@example.com");
        assertEquals(Intent.ACTION_VIEW + " mailto:secretariaat@example.com null", started(activity));
        follow(activity, "tel:+31301234567");
        assertEquals(Intent.ACTION_DIAL + " tel:+31301234567 null", started(activity));
        // Only the image was pushed as a page; the mail and phone links started intents and left
        // the count at one.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        WebView view = webView(activity);
        Map<String, String> errorCode = Collections.singletonMap("ErrorCode", "invalid_session");
        // A 403 without an ErrorCode header and a 404 with invalid_session both leave the page
        // shown. Only a 403 with ErrorCode invalid_session replaces it with the login prompt,
        // checked below.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, null, new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", new HashMap<String, String>(), null));
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, null, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", errorCode, null));
        assertTrue(view.isShown());
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, null, new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", errorCode, null));
        assertTrue(TestSupport.texts(top(activity).getView()).containsAll(Arrays.asList("Om deze inhoud te bekijken dient u eerst in te loggen", "Log in")));
        assertFalse(view.isShown());
    }

    @Test
    public void theSettingsTabsAppSchemeURLsReachTheirActions() throws Exception {
        logIn(true);
        WebActivity2 activity = TestSupport.openTab("Instellingen");
        assertEquals(ConferenceServer.BASE_URL + "/api/1.0.0/settings.html", shadowOf(webView(activity)).getLastLoadedUrl());

        follow(activity, "conferenceapp://changepassword");
        assertTrue(dialogText().startsWith("ChangePasswordDialog [Voer uw huidige wachtwoord in."));
        follow(activity, "conferenceapp://changepin");
        assertTrue(dialogText().startsWith("PINDialog [Vul uw wachtwoord en een nieuwe pincode in."));

        // The server issues a real reset token, so this URL opens the dialog for choosing a new
        // password.
        follow(activity, "conferenceapp://resetpassword?reset_password_token=" + server.issueResetToken("bram@example.com"));
        assertTrue(dialogText().startsWith("ChangePasswordDialog [Kies een nieuw wachtwoord."));
        // The log is cleared so only warnings from the next two URLs count: a reset URL without a
        // token and an unknown path, in that order.
        ShadowLog.clear();
        follow(activity, "conferenceapp://resetpassword"); // without a token
        follow(activity, "conferenceapp://agenda/3");
        List<String> warnings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(App.DEBUG_TAG)) if (item.type == Log.WARN) warnings.add(item.msg);
        assertEquals(Arrays.asList("Unable to handle URL conferenceapp://resetpassword", "Unable to handle URL conferenceapp://agenda/3"), warnings);

        // Logout must empty the token and the provider's login state. The settings page then loads
        // again.
        follow(activity, "conferenceapp://logout");
        assertEquals("", UserAgentInterceptorWithToken.getToken());
        assertFalse(((LoginProvider) TestSupport.tab("Gesprekken").getContentItem().getProvider()).userIsAuthenticated(activity));
        // the page is loaded again, now without the credentials
        Map<String, String> headers = shadowOf(webView(activity)).getLastAdditionalHttpHeaders();
        // The Cookie header is present but empty, not left out.
        assertEquals("", headers.get("Cookie"));
        assertFalse(headers.containsKey("Authentication-token"));
    }

    @Test
    public void startConversationOnAContactPageOpensTheNewConversation() {
        logIn(false);
        ContactsActivity activity = TestSupport.openTab("Contacten");
        ListView list = (ListView) activity.findViewById(R.id.contactsListView);
        // Waits until the contacts list is shown and has rows before clicking.
        assertTrue(TestSupport.idleUntil(() -> list.isShown() && list.getAdapter().getCount() > 0));
        // Walks down the adapter, clicking each category row and the row titled Bram Jansen, until
        // a contact page is on top. Clicks are idled so the list can change before the next index
        // is read.
        for (int i = 0; !(top(activity) instanceof WebViewFragment); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Contact.Category || (item instanceof Contact && ((Contact) item).getTitle().equals("Bram Jansen"))) {
                list.performItemClick(null, i, i);
                TestSupport.idleFor(200);
            }
        }
        assertEquals(ConferenceServer.BASE_URL + "/api/contacts/2.html", shadowOf(webView(activity)).getLastLoadedUrl());

        follow(activity, "conferenceapp://start-conversation");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), started.getComponent().getClassName());
        // The new conversation is checked on the server side by its participant ids, 1 and 2.
        assertEquals(Arrays.asList(1, 2), server.getParticipants(((Conversation) started.getSerializableExtra("conversation")).getCanonicalID()));
    }

    @Test
    public void theMapURLOpensTheMapAndJavascriptReportsModifiedObjectsAndClosesThePage() throws Exception {
        WebActivity1 activity = TestSupport.openTab("Informatie");
        // The map URL carries a URL-encoded JSON config: the server base and one display mode
        // listing locations with filters hidden.
        follow(activity, "conferenceapp://map/" + URLEncoder.encode("{\"base_url\":\"" + ConferenceServer.BASE_URL
                + "\",\"display_modes\":[{\"map_type\":\"locations\",\"hide_filters\":true,\"hide_unavailable\":false}]}", "UTF-8"));
        // Waits for the map fragment and its "Gevonden locaties" row before reading the list.
        assertTrue(TestSupport.idleUntil(() -> top(activity) instanceof MapFragment && TestSupport.rows((ListView) ((MapFragment) top(activity)).mainContentView())
                .contains(Collections.singletonList("Gevonden locaties"))));
        ListView locations = (ListView) ((MapFragment) top(activity)).mainContentView();
        int i = 0;
        while (!(locations.getAdapter().getItem(i) instanceof Location)) i++;
        Location location = (Location) locations.getAdapter().getItem(i);
        locations.performItemClick(null, i, i);
        TestSupport.idleFor(300);
        WebViewFragment page = (WebViewFragment) top(activity);
        WebView view = webView(activity);
        assertEquals(location.getContentURL(), shadowOf(view).getLastLoadedUrl());

        // a reload passes a new header map
        Map<String, String> before = shadowOf(view).getLastAdditionalHttpHeaders();
        // A change to another id (this one plus one) must not reload. Each load passes a new
        // header map, so the same map instance means no load happened.
        page.objectsModified(modified(location.getCanonicalID() + 1));
        TestSupport.idleFor(200);
        assertSame(before, shadowOf(view).getLastAdditionalHttpHeaders());
        // A change to the shown location reloads the same URL with a new header map.
        page.objectsModified(modified(location.getCanonicalID()));
        TestSupport.idleFor(200);
        assertNotSame(before, shadowOf(view).getLastAdditionalHttpHeaders());
        assertEquals(location.getContentURL(), shadowOf(view).getLastLoadedUrl());

        // Closing the page pops it and brings back the map fragment.
        page.close();
        TestSupport.idleFor(200);
        assertTrue(top(activity) instanceof MapFragment);
    }

    /**
     * Builds the modified-objects JSON with one location; only its id and content_url path vary,
     * e.g. 7 gives "api/locations/7.html".
     */
    private static String modified(int locationID) {
        return "{\"base_url\":\"" + ConferenceServer.BASE_URL + "\",\"objects\":{\"locations\":[{\"id\":" + locationID + ",\"name\":\"L\",\"address1\":\"A\",\"postal_code\":\"P\","
                + "\"city\":\"C\",\"latitude\":52,\"longitude\":5,\"organization_id\":1,\"content_url\":\"api/locations/" + locationID + ".html\",\"attribute_values\":[]}]}}";
    }
}
