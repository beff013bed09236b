package com.velderex.ConferenceApp;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.velderex.ConferenceApp.Activities.ContactsActivity;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import conferenceserver.ConferenceServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {
    ConferenceServer server;

    @Before public void start() throws Exception { server = new ConferenceServer(); server.start(); }
    @After public void stop() throws Exception { server.shutdown(); }

    @Test
    public void explore() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TabDefinition tab = null;
        for (TabDefinition t : Configuration.getInstance().getTabDefinitions(app)) if (t.getTitle().equals("Contacten")) tab = t;
        Intent intent = tab.createIntent(app);
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        TestSupport.idleFor(1500);
        View master = activity.findViewById(R.id.masterFrameLayout);
        System.out.println("LOGGED OUT: " + TestSupport.texts(master));
        final boolean[] done = {false};
        ((LoginProvider) tab.getContentItem().getContactDisplayModes().get(0).getProvider()).login(activity, "anna@example.com", "welkom01", new LoginProvider.LoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure(Provider.Error e) { System.out.println("ERR " + e.getMessage()); done[0] = true; }
        });
        TestSupport.idleUntil(() -> done[0]);
        ((LoginProvider) tab.getContentItem().getContactDisplayModes().get(0).getProvider()).setUserIsAuthenticated(activity, true);
        TestSupport.idleFor(1500);
        System.out.println("LOGGED IN: " + TestSupport.texts(master));
        ListView list = (ListView) activity.findViewById(R.id.contactsListView);
        System.out.println("count " + list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        TestSupport.idleFor(300);
        System.out.println("EXPANDED: " + TestSupport.texts(master));
        SearchView sv = (SearchView) activity.findViewById(R.id.searchView);
        sv.setQuery("an", false);
        TestSupport.idleFor(1500);
        System.out.println("KEYWORD: " + TestSupport.texts(master));
        activity.findViewById(R.id.filtersButton).performClick();
        TestSupport.idleFor(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG: " + TestSupport.texts(d.getWindow().getDecorView()));
    }

    @Test
    public void explore2() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TabDefinition tab = null;
        for (TabDefinition t : Configuration.getInstance().getTabDefinitions(app)) if (t.getTitle().equals("Contacten")) tab = t;
        final boolean[] done = {false};
        LoginProvider lp = (LoginProvider) tab.getContentItem().getContactDisplayModes().get(0).getProvider();
        lp.login(app, "anna@example.com", "welkom01", new LoginProvider.LoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailure(Provider.Error e) { done[0] = true; }
        });
        System.out.println("T-1 " + System.currentTimeMillis());
        TestSupport.idleUntil(() -> done[0]);
        System.out.println("T-2 " + System.currentTimeMillis());
        lp.setUserIsAuthenticated(app, true);
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, tab.createIntent(app)).setup().get();
        TestSupport.idleFor(1000);
        View master = activity.findViewById(R.id.masterFrameLayout);
        ListView list = (ListView) activity.findViewById(R.id.contactsListView);
        System.out.println("T0 " + System.currentTimeMillis());
        org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.action_alphabetic));
        TestSupport.idleFor(200);
        System.out.println("M1 " + TestSupport.texts(master));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            android.widget.ImageView iv = (android.widget.ImageView) v.findViewById(R.id.photoImageView);
            System.out.println("M2 " + TestSupport.texts(v) + " " + (iv == null ? null : org.robolectric.Shadows.shadowOf(iv.getDrawable()).getCreatedFromResId()));
        }
        System.out.println("T1 " + System.currentTimeMillis());
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.action_categorized));
        TestSupport.idleFor(200);
        System.out.println("M3 " + TestSupport.texts(master));
        // open anna (alphabetic index)
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.action_alphabetic));
        int anna = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof com.velderex.ConferenceApp.Models.Contact && ((com.velderex.ConferenceApp.Models.Contact) list.getAdapter().getItem(i)).getTitle().startsWith("Bram")) anna = i;
        list.performItemClick(null, anna, anna);
        TestSupport.idleFor(500);
        android.app.Fragment f = activity.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        System.out.println("D1 " + f);
        android.webkit.WebView w = (android.webkit.WebView) ((android.view.ViewGroup) f.getView().findViewById(R.id.web_view_frame_layout)).getChildAt(0);
        System.out.println("D2 " + org.robolectric.Shadows.shadowOf(w).getLastLoadedUrl());
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        System.out.println("D3 menu " + menu);
        activity.invalidateOptionsMenu();
        TestSupport.idleFor(200);
        System.out.println("T2 " + System.currentTimeMillis());
        m = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
        for (int i = 0; i < m.size(); i++) System.out.println("D4 " + m.getItem(i).getTitle() + " " + m.getItem(i).isVisible());
        android.database.sqlite.SQLiteDatabase db = activity.openOrCreateDatabase("statistics", 0, null);
        android.database.Cursor c = db.rawQuery("SELECT resource_id, resource_type, referrer_type, user_id FROM statistics", null);
        while (c.moveToNext()) System.out.println("ST " + c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3));
    }
}
