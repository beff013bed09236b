package com.velderex.ConferenceApp.Models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.PushNotificationProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push notification the user received, listed in the news tab.
 */
public class PushNotification extends CanonicallyIdentifiable implements NewsListAdapter.Item, Serializable {
    private String title;
    private Date date;

    /**
     * Asks the push service for this device's token and registers it with the configured push
     * notification provider, which sends it to the server with the current user id. The token
     * request may block, so it runs off the main thread; the registration runs on the main looper.
     */
    public static void handleRegistration(@NonNull Context context) {
        // The application context is held because the thread and the posted runnable outlive the
        // caller; an activity passed in is not kept.
        final Context applicationContext = context.getApplicationContext();
        final PushNotificationProvider provider = Configuration.getInstance().getPushNotificationProvider(applicationContext);
        // Without a configured provider no token is requested at all.
        if (provider == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The app itself is the entity allowed to send to this device.
                    final String token = InstanceID.getInstance(applicationContext)
                            .getToken(applicationContext.getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    // The provider is called on the main thread, never on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            provider.registerForPushNotifications(applicationContext, token);
                        }
                    });
                } catch (Exception e) {
                    Log.e(App.DEBUG_TAG, "Unable to get a push notification token: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @NonNull
    static public ArrayList<PushNotification> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        // Notifications that fail to parse are skipped; an element that is not an object ends the
        // loop early.
        ArrayList<PushNotification> pushNotifications = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                PushNotification pushNotification = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                if (pushNotification != null) {
                    pushNotifications.add(pushNotification);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushNotifications;
    }

    /**
     * The date is ISO 8601; a malformed date rejects the notification, as in NewsItem.
     */
    @Nullable
    static public PushNotification fromJSON(JSONObject jsonPushNotification, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonPushNotification.getInt("id");
            String title = jsonPushNotification.getString("title");
            // A date Joda cannot parse throws IllegalArgumentException, caught below with the JSON
            // errors.
            Date date = new DateTime(jsonPushNotification.getString("date")).toDate();
            return new PushNotification(id, title, date);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PushNotification(int id, String title, Date date) {
        // The id is stored as the canonical id.
        this.canonicalID = id;
        this.title = title;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }
}
