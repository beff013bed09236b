package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velderex.ConferenceApp.Activities.ContactsActivity;
import com.velderex.ConferenceApp.Activities.DocumentsActivity;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import conferenceserver.ConferenceServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    ConferenceServer server;

    @Before public void start() throws Exception { server = new ConferenceServer(); server.start(); }
    @After public void stop() throws Exception { server.shutdown(); }

    static TabDefinition tab(String title) {
        for (TabDefinition t : Configuration.getInstance().getTabDefinitions(RuntimeEnvironment.getApplication())) if (t.getTitle().equals(title)) return t;
        return null;
    }

    static String dialogTexts() { Dialog d = ShadowDialog.getLatestDialog(); return d == null ? "none" : d.getClass().getSimpleName() + " " + d.isShowing() + " " + TestSupport.texts(d.getWindow().getDecorView()); }

    static android.webkit.WebView webView(Activity a) {
        return (android.webkit.WebView) ((android.view.ViewGroup) a.findViewById(R.id.web_view_frame_layout)).getChildAt(0);
    }

    static void open(Activity a, String url) {
        android.webkit.WebView w = webView(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        TestSupport.idleFor(300);
    }

    @Test
    public void exploreSearch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        com.velderex.ConferenceApp.Providers.LoginProvider lp = (com.velderex.ConferenceApp.Providers.LoginProvider) Configuration.getInstance().getStatisticProvider(app);
        final boolean[] done = {false};
        lp.login(app, "anna@example.com", "welkom01", new com.velderex.ConferenceApp.Providers.LoginProvider.LoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure(com.velderex.ConferenceApp.Providers.Provider.Error e) { done[0] = true; }
        });
        TestSupport.idleUntil(() -> done[0]);
        lp.setUserIsAuthenticated(app, true);
        Activity search = Robolectric.buildActivity(com.velderex.ConferenceApp.Activities.SearchActivity.class, tab("Zoeken").createIntent(app)).setup().get();
        TestSupport.idleFor(500);
        ((android.widget.SearchView) search.findViewById(R.id.searchView)).setQuery("an", false);
        TestSupport.idleFor(1500);
        System.out.println("Q1 " + TestSupport.texts(search.findViewById(R.id.masterFrameLayout)));
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("logout"));
        TestSupport.idleFor(1500);
        System.out.println("Q2 " + lp.userIsAuthenticated(app) + " " + TestSupport.texts(search.findViewById(R.id.masterFrameLayout)));
    }

    @Test
    public void explore2() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Activity settings = Robolectric.buildActivity(com.velderex.ConferenceApp.Activities.WebActivity2.class, tab("Instellingen").createIntent(app)).setup().get();
        TestSupport.idleFor(500);
        System.out.println("S1 " + shadowOf(webView(settings)).getLastLoadedUrl());
        open(settings, "conferenceapp://login");
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("S2 " + dialogTexts());
        ((EditText) d.findViewById(R.id.email)).setText("bram@example.com");
        ((EditText) d.findViewById(R.id.password)).setText("welkom02");
        d.findViewById(R.id.button).performClick();
        TestSupport.idleFor(1000);
        System.out.println("S3 " + dialogTexts());
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.PIN)).setText("4321");
        d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(300);
        System.out.println("S4 " + dialogTexts());
        ((EditText) d.findViewById(R.id.PIN)).setText("4320");
        d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(300);
        System.out.println("S5 " + dialogTexts());
        System.out.println("S5b " + TestSupport.texts(d.getWindow().getDecorView()));
        ((EditText) d.findViewById(R.id.PIN)).setText("4321");
        d.findViewById(R.id.button_action).performClick();
        ((EditText) d.findViewById(R.id.PIN)).setText("4321");
        d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1500);
        System.out.println("S6 " + d.isShowing() + " token=" + UserAgentInterceptorWithToken.getToken() + " auth=" + Configuration.getInstance().getStatisticProvider(app).getClass());
        // change pin
        open(settings, "conferenceapp://changepin");
        d = ShadowDialog.getLatestDialog();
        System.out.println("P1 " + dialogTexts());
        ((EditText) d.findViewById(R.id.password)).setText("welkom02");
        ((EditText) d.findViewById(R.id.PIN)).setText("5555");
        d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1500);
        System.out.println("P2 " + d.isShowing() + " token=" + UserAgentInterceptorWithToken.getToken() + " " + dialogTexts());
        // change password
        open(settings, "conferenceapp://changepassword");
        d = ShadowDialog.getLatestDialog();
        System.out.println("C1 " + dialogTexts());
        EditText in = (EditText) d.findViewById(R.id.text_input);
        in.setText("fout"); d.findViewById(R.id.button_action).performClick();
        in.setText("nieuw123"); d.findViewById(R.id.button_action).performClick();
        in.setText("nieuw124"); d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(300);
        System.out.println("C2 " + ShadowToast.getTextOfLatestToast() + " " + dialogTexts());
        in.setText("fout"); d.findViewById(R.id.button_action).performClick();
        in.setText("nieuw123"); d.findViewById(R.id.button_action).performClick();
        in.setText("nieuw123"); d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1000);
        System.out.println("C3 " + ShadowToast.getTextOfLatestToast() + " " + dialogTexts());
        in.setText("welkom02"); d.findViewById(R.id.button_action).performClick();
        in.setText("nieuw123"); d.findViewById(R.id.button_action).performClick();
        in.setText("nieuw123"); d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1000);
        System.out.println("C4 " + d.isShowing());
        // reset link
        String token = server.issueResetToken("bram@example.com");
        ((com.velderex.ConferenceApp.Activities.DrawerActivity) settings).handleURL("conferenceapp://resetpassword?reset_password_token=" + token);
        d = ShadowDialog.getLatestDialog();
        System.out.println("R1 " + dialogTexts());
        in = (EditText) d.findViewById(R.id.text_input);
        in.setText("kort"); d.findViewById(R.id.button_action).performClick();
        in.setText("kort"); d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1000);
        System.out.println("R2 " + ShadowToast.getTextOfLatestToast() + " " + dialogTexts());
        in.setText("langgenoeg"); d.findViewById(R.id.button_action).performClick();
        in.setText("langgenoeg"); d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1000);
        System.out.println("R3 " + d.isShowing());
        // logout
        Activity contacts = Robolectric.buildActivity(ContactsActivity.class, tab("Contacten").createIntent(app)).setup().get();
        TestSupport.idleFor(1000);
        System.out.println("L1 " + TestSupport.texts(contacts.findViewById(R.id.masterFrameLayout)));
        open(settings, "conferenceapp://logout");
        TestSupport.idleFor(1000);
        System.out.println("L2 " + TestSupport.texts(contacts.findViewById(R.id.masterFrameLayout)) + " token=" + UserAgentInterceptorWithToken.getToken() + " uid=" + RemoteContentProvider.getUserIdFromPreferences(app));
        System.out.println("L3 " + shadowOf(webView(settings)).getLastLoadedUrl() + " " + shadowOf(webView(settings)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void explore() {
        Activity activity = Robolectric.buildActivity(ContactsActivity.class, tab("Contacten").createIntent(RuntimeEnvironment.getApplication())).setup().get();
        TestSupport.idleFor(1000);
        View master = activity.findViewById(R.id.masterFrameLayout);
        System.out.println("A " + TestSupport.texts(master));
        activity.findViewById(R.id.errorActionButton).performClick();
        TestSupport.idleFor(300);
        System.out.println("B " + dialogTexts());
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) d.findViewById(R.id.password)).setText("fout");
        d.findViewById(R.id.button).performClick();
        TestSupport.idleFor(1000);
        System.out.println("C toast " + ShadowToast.getTextOfLatestToast() + " " + dialogTexts());
        ((EditText) d.findViewById(R.id.password)).setText("welkom01");
        d.findViewById(R.id.button).performClick();
        TestSupport.idleFor(1000);
        System.out.println("D " + dialogTexts() + " uid=" + RemoteContentProvider.getUserIdFromPreferences(activity));
        System.out.println("E " + TestSupport.texts(master));
        d.findViewById(R.id.forgotPasswordButton).performClick();
        System.out.println("F " + shadowOf(activity).getNextStartedActivity());
        d.findViewById(R.id.registerButton).performClick();
        System.out.println("F2 " + shadowOf(activity).getNextStartedActivity());

        // documents protocols
        Activity docs = Robolectric.buildActivity(DocumentsActivity.class, tab("Documenten").createIntent(RuntimeEnvironment.getApplication())).setup().get();
        TestSupport.idleFor(1000);
        android.support.design.widget.TabLayout tl = (android.support.design.widget.TabLayout) docs.findViewById(R.id.displayModeTabLayout);
        tl.getTabAt(1).select();
        TestSupport.idleFor(1000);
        System.out.println("G " + TestSupport.texts(docs.findViewById(R.id.masterFrameLayout)));
        docs.findViewById(R.id.errorActionButton).performClick();
        TestSupport.idleFor(300);
        System.out.println("H " + dialogTexts());
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.PIN)).setText("9999");
        d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1000);
        System.out.println("I " + dialogTexts());
        ((EditText) d.findViewById(R.id.PIN)).setText("1234");
        d.findViewById(R.id.button_action).performClick();
        TestSupport.idleFor(1000);
        System.out.println("J " + d.isShowing() + " token=" + UserAgentInterceptorWithToken.getToken());
        System.out.println("K " + TestSupport.texts(docs.findViewById(R.id.masterFrameLayout)));
    }
}
