package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import okhttp3.OkHttpClient;

/**
 * Base of the providers that talk to the server.
 */
public class BaseProvider implements Provider {

    /**
     * Shared so that all clients use one connection pool and dispatcher.
     */
    private static OkHttpClient sharedClient;

    /**
     * A client that keeps the session cookies across restarts and sends the User-Agent and the
     * authentication token. The cookie jar is made anew on every call, so a jar cleared at logout
     * (RemoteContentProvider.clearCookies) is never shadowed by cookies cached in an older one.
     */
    @NonNull
    public static OkHttpClient buildOkHTTPClient(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        // Created once under the class lock, so concurrent first calls still share one client.
        synchronized (BaseProvider.class) {
            if (sharedClient == null) {
                sharedClient = new OkHttpClient();
            }
        }
        // Runs on every build, not only when the shared client is first made.
        UserAgentInterceptorWithToken.loadToken(applicationContext);

        // newBuilder keeps the shared pool and dispatcher; the cookie jar and interceptor belong
        // only to the returned client, never to sharedClient.
        return sharedClient.newBuilder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(applicationContext)))
                .addInterceptor(new UserAgentInterceptorWithToken(userAgent(applicationContext)))
                .build();
    }

    /**
     * For example "com.velderex.ConferenceApp/1.0 (Android 15)".
     */
    private static String userAgent(Context context) {
        // Stays empty when the package info or its versionName is missing, giving for example
        // "com.velderex.ConferenceApp/ (Android 15)".
        String version = "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                version = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
