/*
 * Prints what the app shows instead of asserting it. It starts a local conference server, builds
 * HomeActivity, and prints its title and the texts of each row of its tab list. It then builds
 * each tab's activity from the tab's own intent and prints the texts under its master frame, plus
 * the URL of any WebView. Tabs hidden from the home tab, and intents with no component or pointing
 * back at HomeActivity, are skipped. A tab showing a Log in button is logged in through its
 * dialog, and the search tab gets a query first. The server is shut down in a finally block even
 * when a tab throws.
 */
package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.HomeActivity;
import com.velderex.ConferenceApp.Activities.SearchActivity;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import conferenceserver.ConferenceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stand-in conference server, launches the app's HomeActivity under Robolectric (the host), and
 * prints what the home screen shows, then opens each tab from it and prints what that tab shows. Run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ConferenceServer server = TestSupport.startServer();
        try {
            // setup() runs the activity through create, start and resume, so its views exist
            // before they are read.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            System.out.println("== " + home.getTitle());
            // The tab list is taken as the first child of the master frame.
            ListView tabs = (ListView) ((ViewGroup) home.findViewById(R.id.masterFrameLayout)).getChildAt(0);
            TestSupport.rows(tabs).forEach(System.out::println);

            for (TabDefinition tab : Configuration.getInstance().getTabDefinitions(home)) {
                if (tab.getHideInHomeTab()) continue;
                Intent intent = tab.createIntent(home);
                // These intents have no separate activity to build, so nothing would be printed
                // for them.
                if (intent.getComponent() == null || intent.getComponent().getClassName().equals(HomeActivity.class.getName())) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
                // 1500 ms of looper time lets the tab's network answers arrive before its views
                // are read.
                TestSupport.idleFor(1500);
                System.out.println("== " + tab.getTitle() + " (" + activityClass.getSimpleName() + ")");
                Activity activity = controller.get();
                View logIn = activity.findViewById(R.id.errorActionButton);
                // Only a shown errorActionButton whose text is Log in leads to the login; other
                // tabs are printed as they are.
                if (logIn != null && logIn.isShown() && "Log in".contentEquals(((Button) logIn).getText())) {
                    // Content behind a login: log in as the seed's first user, as the user would in the dialog
                    logIn.performClick();
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    ((EditText) dialog.findViewById(R.id.email)).setText("anna@example.com");
                    ((EditText) dialog.findViewById(R.id.password)).setText("welkom01");
                    dialog.findViewById(R.id.button).performClick();
                    TestSupport.idleFor(1500);
                    System.out.println("(logged in as anna@example.com)");
                }
                if (activity instanceof SearchActivity) {
                    // The search tab: search as the user would type it
                    ((SearchView) activity.findViewById(R.id.searchView)).setQuery("sepsis", false);
                    TestSupport.idleFor(1500);
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    // A dialog left by the search is closed, so its state does not carry over
                    // while the next tab is built.
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    System.out.println("(searched for \"sepsis\")");
                }
                System.out.println(TestSupport.texts(activity.findViewById(R.id.masterFrameLayout)));
                WebView webView = TestSupport.webView(activity.findViewById(R.id.masterFrameLayout));
                // Tabs whose content is a WebView also print the last URL it loaded.
                if (webView != null) System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
            }
        } finally {
            server.shutdown();
        }
    }
}
