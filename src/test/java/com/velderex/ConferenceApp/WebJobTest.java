package com.velderex.ConferenceApp;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderex.ConferenceApp.Activities.WebActivity1;
import com.velderex.ConferenceApp.Activities.WebActivity2;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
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
import org.robolectric.shadows.ShadowLog;

import conferenceserver.ConferenceServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebJobTest {
    ConferenceServer server;

    @Before public void start() throws Exception { server = new ConferenceServer(); server.start(); }
    @After public void stop() throws Exception { server.shutdown(); }

    static WebView webView(Fragment f) { return (WebView) ((ViewGroup) f.getView().findViewById(R.id.web_view_frame_layout)).getChildAt(0); }

    void link(WebActivity1 a, WebView wv, String url) {
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        boolean r = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        TestSupport.idleFor(600);
        Fragment top = a.getFragmentManager().findFragmentById(R.id.detailFrameLayout);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("LINK " + url + " -> " + r + " started=" + shadowOf(a).getNextStartedActivity() + " detail=" + top + (top instanceof WebViewFragment ? " " + shadowOf(webView(top)).getLastLoadedUrl() : "")
            + " dialog=" + (d == null ? null : d.getClass().getSimpleName() + d.isShowing()) + " back=" + a.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void explore() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TabDefinition web = null, settings = null;
        for (TabDefinition t : Configuration.getInstance().getTabDefinitions(app)) {
            if (t.getTitle().equals("Informatie")) web = t;
            if (t.getTitle().equals("Instellingen")) settings = t;
        }
        Intent intent = web.createIntent(app);
        WebActivity1 activity = Robolectric.buildActivity(WebActivity1.class, intent).setup().get();
        TestSupport.idleFor(300);
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout);
        WebView wv = webView(f);
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl() + " " + shadowOf(wv).getLastAdditionalHttpHeaders());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        System.out.println("before finish: " + client.shouldOverrideUrlLoading(wv, "http://localhost:8776/x.html"));
        client.onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        String base = "http://localhost:8776/api/1.0.0/pages/";
        link(activity, wv, base + "programmaboekje.pdf");
        link(activity, wv, base + "plattegrond.png");
        activity.getFragmentManager().popBackStackImmediate();
        link(activity, wv, base + "over.html");
        System.out.println("finishing0 " + activity.isFinishing() + " saved " + activity.getFragmentManager().isStateSaved() + " destroyed " + activity.getFragmentManager().isDestroyed());
        System.out.println("before back " + activity.getFragmentManager().getBackStackEntryCount() + " support " + activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed(); TestSupport.idleFor(200);
        System.out.println("finishing " + activity.isFinishing());
        System.out.println("after back " + activity.getFragmentManager().getBackStackEntryCount());
        link(activity, wv, "mailto:secretariaat@example.com");
        link(activity, wv, "tel:+31301234567");
        link(activity, wv, "conferenceapp://login");
        link(activity, wv, "conferenceapp://changepassword");
        link(activity, wv, "conferenceapp://changepin");
        link(activity, wv, "conferenceapp://logout");
        link(activity, wv, "conferenceapp://map/%7B%22base_url%22%3A%22http%3A%2F%2Flocalhost%3A8776%22%2C%22display_modes%22%3A%5B%7B%22map_type%22%3A%22locations%22%2C%22hide_filters%22%3Afalse%2C%22hide_unavailable%22%3Afalse%7D%5D%7D");
        activity.getFragmentManager().popBackStackImmediate();
        link(activity, wv, "conferenceapp://resetpassword?reset_password_token=abc");
        link(activity, wv, "conferenceapp://whatever");
        Intent s = settings.createIntent(app);
        WebActivity2 a2 = Robolectric.buildActivity(WebActivity2.class, s).setup().get();
        TestSupport.idleFor(300);
        WebView wv2 = webView(a2.getFragmentManager().findFragmentById(R.id.masterFrameLayout));
        System.out.println("SETTINGS " + shadowOf(wv2).getLastLoadedUrl() + " " + shadowOf(wv2).getLastAdditionalHttpHeaders());
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) if (l.type >= android.util.Log.WARN) System.out.println("LOG " + l.tag + " " + l.msg);
    }
}
