package com.velderex.ConferenceApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.Providers.BaseProvider;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import conferenceserver.ConferenceServer;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the Robolectric tests: the main looper is paused, and the networking replacement answers from
 * OkHttp's threads, so tests run the main looper until what they wait for has happened.
 */
public final class TestSupport {

    /**
     * Only static helpers, so no instances.
     */
    private TestSupport() {}

    /**
     * As at a start of the app: Configuration and LocalBroadcastManager outlive a test in the sandbox, so earlier tests' receivers
     * would react, and FileProvider would keep the folders of an earlier test's app.
     */
    public static void freshStart() {
        ReflectionHelpers.setStaticField(Configuration.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache is set to an empty map, not null, because FileProvider reads and locks it.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    public static ConferenceServer startServer() throws IOException {
        ConferenceServer server = new ConferenceServer();
        server.start();
        return server;
    }

    /** The tab with this title, from the app's configuration. */
    public static TabDefinition tab(String title) {
        for (TabDefinition tab : Configuration.getInstance().getTabDefinitions(RuntimeEnvironment.getApplication())) {
            if (tab.getTitle().equals(title)) return tab;
        }
        throw new AssertionError("no tab " + title);
    }

    /** The activity of the tab with this title, built from the tab's intent as the home screen opens it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openTab(String title) {
        Intent intent = tab(title).createIntent(RuntimeEnvironment.getApplication());
        try {
            // The intent's component names the activity class, and setup() brings it to resumed.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as LoginDialog does: the provider's login, then (in the answer, so its broadcast is handled here) the authenticated flag. */
    public static void logIn(LoginProvider provider, String email, String password) {
        Context app = RuntimeEnvironment.getApplication();
        boolean[] answered = {false};
        provider.login(app, email, password, new LoginProvider.LoginListener() {
            // Setting the flag inside the answer makes its broadcast run on the main looper while
            // idleUntil runs.
            public void onSuccess() { provider.setUserIsAuthenticated(app, true); answered[0] = true; }
            public void onFailure(Provider.Error error) { onSuccess(); } // also user_pin_not_set: logged in, without a PIN
        });
        // If there is no answer within ten seconds, the test fails.
        assertTrue(idleUntil(() -> answered[0]));
    }

    /** Asks the provider for the token with the PIN, as PINDialog does. */
    public static void getAuthToken(LoginProvider provider, String pin) {
        boolean[] done = {false};
        provider.getAuthToken(RuntimeEnvironment.getApplication(), pin, new LoginProvider.LoginListener() {
            public void onSuccess() { done[0] = true; }
            // Any failure to get the token fails the test.
            public void onFailure(Provider.Error error) { throw new AssertionError(error.getMessage()); }
        });
        assertTrue(idleUntil(() -> done[0]));
    }

    /** How many receivers are registered for the broadcast. */
    public static int receivers(String action) {
        // This reads LocalBroadcastManager's private mActions map by field name.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mActions");
        // An action that was never registered counts 0.
        return actions.containsKey(action) ? actions.get(action).size() : 0;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle() runs only what is due now. Answers posted from other threads arrive during
            // the sleep, and the next round runs them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as the condition not being met.
                return false;
            }
        }
        return false;
    }

    /**
     * As idleUntil, and besides no request of the app is running and no answer waits on the main looper: where answers to
     * earlier requests could still come and show other content, the condition is certain to stay.
     */
    public static boolean idleUntilAnswered(BooleanSupplier condition) {
        return idleUntil(() -> {
            // sharedClient is null when no request has been made yet.
            OkHttpClient client = ReflectionHelpers.getStaticField(BaseProvider.class, "sharedClient");
            return (client == null || client.dispatcher().runningCallsCount() == 0)
                    && shadowOf(Looper.getMainLooper()).isIdle() && condition.getAsBoolean();
        });
    }

    /** Runs the main looper for the given time, past the delays (such as a search pause) that the app posts. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round advances looper time by 50 ms but waits at least 20 ms of wall time, so
            // looper time runs ahead. For example, idleFor(300) makes at most 15 rounds, which is
            // at most 750 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /** The texts of each of the list's rows, also of those scrolled out of sight. */
    public static List<List<String>> rows(AdapterView<?> list) {
        List<List<String>> rows = new ArrayList<>();
        // getView with no convertView builds every row, including rows scrolled out of sight.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    public static void tap(AdapterView<?> list, int position) {
        // A freshly built row view is passed as the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the first of the list's rows that shows the text. */
    public static void tap(AdapterView<?> list, String text) {
        List<List<String>> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    /** The first WebView under the view, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // The search is depth-first in child order, and a view that is not a ViewGroup has no
        // children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, and empty texts are skipped.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
