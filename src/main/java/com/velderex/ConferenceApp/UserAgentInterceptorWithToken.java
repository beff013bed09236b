package com.velderex.ConferenceApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's User-Agent to every request and, when the user has one, the authentication
 * token that the server hands out after the PIN has been entered.
 */
public class UserAgentInterceptorWithToken implements Interceptor {
    /**
     * The preferences file and the key share one name.
     */
    private static final String PREFERENCES_NAME = "authenticationToken";
    private static final String TOKEN_KEY = "authenticationToken";

    /**
     * In-memory copy of the stored token; "" when there is none. loadToken fills it after a
     * restart.
     */
    private static String token = "";

    private final String userAgent;

    public UserAgentInterceptorWithToken(@NonNull String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any User-Agent already set, instead of adding a second one.
        Request.Builder builder = chain.request().newBuilder()
                .header("User-Agent", userAgent);
        String currentToken = getToken();
        // An empty token means there is none, and then no header is sent rather than an empty one.
        if (!currentToken.equals("")) {
            builder.header("Authentication-token", currentToken);
        }
        return chain.proceed(builder.build());
    }

    /**
     * Reads the stored token; App calls this at start, so getToken works without a Context.
     */
    public static void loadToken(@NonNull Context context) {
        // Uses the application context, so no activity stays referenced.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token = preferences.getString(TOKEN_KEY, "");
    }

    /**
     * The current token, "" when there is none.
     */
    @NonNull
    public static String getToken() {
        return token;
    }

    /**
     * Stores the token ("" removes it) so it survives restarts, and tells the app that the content
     * it may see has changed.
     */
    public static void setTokenAndNotifyContentAvailabilityChanged(@NonNull String newToken, @NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        // Only act when the token has changed: a logout answering every failed load would otherwise reload forever
        loadToken(applicationContext);
        // Compares against the stored token that was just reloaded, not only the in-memory copy.
        if (token.equals(newToken)) return;
        token = newToken;
        // apply writes in the background. The in-memory token is already updated, so the next
        // request uses the new one.
        applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(TOKEN_KEY, newToken)
                .apply();

        // Sent only after a real change. The tests count the receivers of this action.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("contentAvailabilityChanged"));
    }
}
