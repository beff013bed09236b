package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

public interface NewsProvider extends Provider {

    /**
     * Answers getNews with the items in the result set's news item list.
     */
    interface GetNewsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Answers the news items of the given categories; null means all categories.
     */
    void getNews(@NonNull Context context, boolean refresh, String[] categories, @NonNull GetNewsListener listener);
}
