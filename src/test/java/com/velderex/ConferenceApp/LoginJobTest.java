/*
 * Robolectric tests of signing in, PIN entry, password change and reset, and logout, each run
 * against a ConferenceServer started for the test. Tabs are reached through TestSupport.openTab,
 * dialogs are taken as the latest one shown, and submit fills fields by id and presses a button.
 * Settings actions are triggered by tapLink, which hands app-scheme links to the settings
 * WebView's client. Session state lives in four places: the cookie persisted for the API base URL,
 * the token held by UserAgentInterceptorWithToken, the stored user id and the provider's
 * authenticated flag. loggedOut requires all four to be cleared.
 */
package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.Activities.ContactsActivity;
import com.velderex.ConferenceApp.Activities.DocumentsActivity;
import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.Activities.SearchActivity;
import com.velderex.ConferenceApp.Activities.WebActivity2;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Fragments.ContactListFragment;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import conferenceserver.ConferenceServer;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 13: login, PIN, password and logout, from the tabs and the settings page against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * The message a tab shows when its content needs a login first.
     */
    private static final String LOGIN_MESSAGE = "Om deze inhoud te bekijken dient u eerst in te loggen";
    private ConferenceServer server;
    /**
     * Robolectric's application, used for preferences, strings, local broadcasts and the cookie
     * store.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private LoginProvider provider() {
        // The configured statistic provider is cast to LoginProvider, and the cast throws if the
        // configuration returns another type.
        return (LoginProvider) Configuration.getInstance().getStatisticProvider(app);
    }

    private static boolean shows(Activity activity, String text) {
        return TestSupport.texts(activity.findViewById(R.id.masterFrameLayout)).contains(text);
    }

    /** Whether the search tab's list, while shown, holds a row with this text (also out of sight). */
    private static boolean found(Activity search, String text) {
        ListView list = (ListView) search.findViewById(R.id.listView);
        // A row matches only if it holds exactly this one text, and a hidden list never counts.
        return list.isShown() && TestSupport.rows(list).contains(Collections.singletonList(text));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean dialogShows(String text) {
        // A dialog that has been dismissed counts as not showing the text, even if its views still
        // hold it.
        return dialog().isShowing() && TestSupport.texts(dialog().getWindow().getDecorView()).contains(text);
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue(TestSupport.idleUntil(condition));
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text ends the wait
        // if no newer toast has appeared since.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the texts into the dialog's fields (id, text, id, text ...), then presses the button. */
    private static void submit(Dialog dialog, int button, Object... fields) {
        // Fields come in pairs of an Integer view id and a String text; an odd count indexes past
        // the array end.
        for (int i = 0; i < fields.length; i += 2) ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        dialog.findViewById(button).performClick();
        // Idles for 100 ms so the click's effects can appear before the caller checks them.
        TestSupport.idleFor(100);
    }

    /** Taps an app-scheme link on the settings page, as its WebView asks the fragment to load it. */
    private static void tapLink(Activity settings, String url) {
        WebView webView = TestSupport.webView(settings.findViewById(R.id.masterFrameLayout));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // The client must claim the link by returning true, so the WebView does not try to load it
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        TestSupport.idleFor(100);
    }

    private DocumentsActivity protocols() {
        DocumentsActivity documents = TestSupport.openTab("Documenten");
        ((TabLayout) documents.findViewById(R.id.displayModeTabLayout)).getTabAt(1).select();
        return documents;
    }

    /** No session cookie, token, user id or authenticated flag is left. */
    private boolean loggedOut() {
        return !hasSessionCookie() && UserAgentInterceptorWithToken.getToken().isEmpty()
                && RemoteContentProvider.getUserIdFromPreferences(app) == 0 && !provider().userIsAuthenticated(app);
    }

    private boolean hasSessionCookie() {
        HttpUrl url = HttpUrl.get(app.getString(R.string.api_base_url));
        // A new jar built over the same shared preferences reads the cookies the app persisted for
        // the API base URL.
        return !new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(app)).loadForRequest(url).isEmpty();
    }

    @Test
    public void theContactsTabAsksForALoginAndShowsTheContactsAfterARightOne() {
        ContactsActivity contacts = TestSupport.openTab("Contacten");
        // The contacts tab needs a login and shows the message together with a login button.
        waitFor(() -> shows(contacts, LOGIN_MESSAGE) && shows(contacts, "Log in"));
        contacts.findViewById(R.id.errorActionButton).performClick();
        Dialog login = dialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());

        // A wrong password keeps the dialog open and leaves no session cookie.
        submit(login, R.id.button, R.id.email, "anna@example.com", R.id.password, "fout");
        toast("Gebruikersnaam of wachtwoord onjuist");
        assertTrue(login.isShowing() && !hasSessionCookie());

        // Only the password is typed again; the email from the first attempt stays in its field.
        submit(login, R.id.button, R.id.password, "welkom01");
        waitFor(() -> !login.isShowing() && shows(contacts, "Deelnemers"));
        assertTrue(hasSessionCookie() && RemoteContentProvider.getUserIdFromPreferences(app) == 1);

        // Both buttons are pressed on the dialog after it has closed, and each starts a browser
        // view intent.
        submit(login, R.id.forgotPasswordButton);
        submit(login, R.id.registerButton);
        // Intents are read in the order they were started: register first, then the
        // forgotten-password page.
        for (String page : new String[]{"/gebruiker/inschrijven", "/gebruiker/wachtwoord/new"}) {
            Intent browser = shadowOf(contacts).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.api_base_url) + page, browser.getAction() + " " + browser.getDataString());
        }
    }

    @Test
    public void aLoginWithoutPinLeadsToCreatingOneWhichThenOpensThePinContent() {
        tapLink(TestSupport.openTab("Instellingen"), "conferenceapp://login");
        submit(dialog(), R.id.button, R.id.email, "bram@example.com", R.id.password, "welkom02");
        // An account without a PIN is asked to create one right after logging in.
        waitFor(() -> dialog() instanceof PINDialog && dialogShows("Maak een pincode van 4 cijfers aan."));
        Dialog pin = dialog();

        submit(pin, R.id.button_action, R.id.PIN, "4321");
        assertTrue(dialogShows("Voer uw nieuwe pincode nogmaals in ter bevestiging."));
        // A confirmation that differs from the first entry fails, and creation starts over at the
        // first prompt.
        submit(pin, R.id.button_action, R.id.PIN, "4322");
        assertTrue(dialogShows("De ingevoerde pincodes komen niet overheen, probeer het opnieuw."));
        assertTrue(TestSupport.texts(pin.getWindow().getDecorView()).contains("Maak een pincode van 4 cijfers aan."));

        submit(pin, R.id.button_action, R.id.PIN, "4321");
        submit(pin, R.id.button_action, R.id.PIN, "4321");
        // A token is held only once the two entries match.
        waitFor(() -> !pin.isShowing() && !UserAgentInterceptorWithToken.getToken().isEmpty());
        DocumentsActivity documents = protocols();
        waitFor(() -> shows(documents, "Protocollen SEH"));
    }

    @Test
    public void pinContentAsksForThePinAndAForgottenPinIsResetWithThePassword() {
        TestSupport.logIn(provider(), "anna@example.com", "welkom01");
        DocumentsActivity documents = protocols();
        // A logged-in user without a token sees the PIN prompt on PIN content.
        waitFor(() -> shows(documents, "Voer PIN in"));
        documents.findViewById(R.id.errorActionButton).performClick();
        assertTrue(dialog() instanceof PINDialog && dialogShows("Voer uw pincode in."));
        // only the PIN dialog was opened, no login dialog under it
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof LoginDialog);
        Dialog pin = dialog();

        submit(pin, R.id.button_action, R.id.PIN, "9999");
        waitFor(() -> dialogShows("Pincode is onjuist"));
        // A wrong PIN keeps the dialog open and gives no token.
        assertTrue(pin.isShowing() && UserAgentInterceptorWithToken.getToken().isEmpty());

        // The forgot button turns the same dialog into reset mode and shows its password field.
        submit(pin, R.id.button_forgot);
        assertTrue(TestSupport.texts(pin.getWindow().getDecorView()).contains("Vul uw wachtwoord en een nieuwe pincode in."));
        assertEquals(View.VISIBLE, pin.findViewById(R.id.password).getVisibility());
        submit(pin, R.id.button_action, R.id.password, "fout", R.id.PIN, "2468");
        waitFor(() -> dialogShows("Wachtwoord onjuist"));
        // With the right password the new PIN is set and the protocols load.
        submit(pin, R.id.button_action, R.id.password, "welkom01", R.id.PIN, "2468");
        waitFor(() -> !pin.isShowing() && shows(documents, "Protocollen SEH"));
    }

    /** Enters each text in the password dialog's field and presses its button. */
    private static void steps(Dialog dialog, String... inputs) {
        // Each input answers the dialog's prompt of the moment, so their order follows the
        // dialog's steps.
        for (String input : inputs) submit(dialog, R.id.button_action, R.id.text_input, input);
    }

    @Test
    public void thePasswordIsChangedWithTheOldOneAndResetWithTheLinksToken() {
        TestSupport.logIn(provider(), "bram@example.com", "welkom02");
        WebActivity2 settings = TestSupport.openTab("Instellingen");
        tapLink(settings, "conferenceapp://changepassword");
        Dialog change = dialog();
        assertTrue(change instanceof ChangePasswordDialog && dialogShows("Voer uw huidige wachtwoord in."));
        // Non-matching new passwords send the dialog back to its first prompt.
        steps(change, "welkom02", "nieuw123", "nieuw124");
        toast("De ingevoerde wachtwoorden komen niet overeen, probeer het opnieuw.");
        assertTrue(dialogShows("Voer uw huidige wachtwoord in."));
        // A wrong current password is reported only after all three inputs, and the dialog then
        // starts over as well.
        steps(change, "fout", "nieuw123", "nieuw123");
        toast("Wachtwoord onjuist");
        assertTrue(dialogShows("Voer uw huidige wachtwoord in."));
        steps(change, "welkom02", "nieuw123", "nieuw123");
        waitFor(() -> !change.isShowing());

        String token = server.issueResetToken("bram@example.com");
        ((DrawerActivity) settings).handleURL("conferenceapp://resetpassword?reset_password_token=" + token);
        Dialog reset = dialog();
        // A new dialog, not the closed change dialog, asks for the new password.
        assertTrue(reset != change && dialogShows("Kies een nieuw wachtwoord."));
        steps(reset, "kort", "kort");
        // A password too short is refused with this toast, and the dialog starts over.
        toast("Het nieuwe wachtwoord moet minstens 6 tekens lang zijn");
        assertTrue(dialogShows("Kies een nieuw wachtwoord."));
        steps(reset, "gewijzigd1", "gewijzigd1");
        waitFor(() -> !reset.isShowing());
    }

    @Test
    public void logoutByLinkByBroadcastOrByTheServerClearsTheSessionAndEveryTabReloads() throws Exception {
        TestSupport.logIn(provider(), "anna@example.com", "welkom01");
        // A PIN is entered so a token is held before the tabs open.
        TestSupport.getAuthToken(provider(), "1234");
        waitFor(() -> !UserAgentInterceptorWithToken.getToken().isEmpty());
        ContactsActivity contacts = TestSupport.openTab("Contacten");
        SearchActivity search = TestSupport.openTab("Zoeken");
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Bram", false);
        // Idles for 600 ms so the search started by the query can run before the wait below.
        TestSupport.idleFor(600);
        waitFor(() -> shows(contacts, "Deelnemers") && found(search, "Bram Jansen"));

        tapLink(TestSupport.openTab("Instellingen"), "conferenceapp://logout");
        // The logout link clears all four parts of the session and makes the contacts tab ask for
        // a login again.
        waitFor(() -> loggedOut() && shows(contacts, LOGIN_MESSAGE));
        // The search tab searches again, without the contacts it found while logged in
        waitFor(() -> found(search, "Personen") && !found(search, "Bram Jansen"));

        TestSupport.logIn(provider(), "anna@example.com", "welkom01");
        waitFor(() -> shows(contacts, "Deelnemers"));
        // A local broadcast with the action logout has the same effect as the logout link.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("logout"));
        waitFor(() -> loggedOut() && shows(contacts, LOGIN_MESSAGE));

        TestSupport.logIn(provider(), "anna@example.com", "welkom01");
        waitFor(() -> shows(contacts, "Deelnemers"));
        // The server forgets every session; the tab's next load answers invalid_session
        server.shutdown();
        // The new server holds no sessions, so the cookie the app still holds is no longer valid.
        server = new ConferenceServer();
        server.start();
        ((ContactListFragment) contacts.getFragmentManager().findFragmentById(R.id.masterFrameLayout)).onRefresh();
        waitFor(() -> loggedOut() && shows(contacts, LOGIN_MESSAGE));
    }
}
