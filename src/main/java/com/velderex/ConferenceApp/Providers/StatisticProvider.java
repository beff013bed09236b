package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

public interface StatisticProvider extends Provider {

    /**
     * Answers recordStatistic only; submitStatistic reports nothing back.
     */
    interface RecordStatisticListener {
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    /**
     * Stores one use of a resource (what was opened, and from where) until the next submission.
     */
    void recordStatistic(@NonNull Context context, int resourceId, @NonNull String resourceData, @NonNull String resourceType, int referrerId, @NonNull String referrerType, @NonNull String referrerData, @NonNull RecordStatisticListener listener);

    /**
     * Sends the stored statistics to the server.
     */
    void submitStatistic(@NonNull Context context);
}
