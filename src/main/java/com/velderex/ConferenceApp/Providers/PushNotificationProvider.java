package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

public interface PushNotificationProvider extends Provider {

    /**
     * Answers getPushNotifications with the result set's push notification list.
     */
    interface GetPushNotificationsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Tells the server which device token to send the user's notifications to.
     */
    void registerForPushNotifications(@NonNull Context context, @NonNull String deviceToken);

    /**
     * refresh is passed like the other providers' get calls.
     */
    void getPushNotifications(@NonNull Context context, boolean refresh, @NonNull GetPushNotificationsListener listener);
}
