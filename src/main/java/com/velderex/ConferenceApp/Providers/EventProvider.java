package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;

/**
 * getEvents returns no request, so a running call cannot be cancelled by the caller.
 */
public interface EventProvider extends Provider {

    interface GetEventsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Answers the events for the user group (all events when null) and the user groups to choose from.
     */
    void getEvents(@NonNull Context context, @Nullable UserGroupFilterCollectionItem userGroupFilter, boolean refresh, @NonNull GetEventsListener listener);
}
