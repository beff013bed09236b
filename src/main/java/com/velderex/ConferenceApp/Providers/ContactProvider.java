package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Models.Filter;

import java.util.ArrayList;

public interface ContactProvider extends Provider {

    /**
     * Used for both contacts and organizations.
     */
    interface GetContactsListener {
        /**
         * Called with the contacts or the organizations, depending on the method used.
         */
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * getContactFilters returns no request, so its call cannot be cancelled.
     */
    interface GetContactFiltersListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * The returned request cancels the call; a cancelled call reports nothing.
     */
    Provider.Request getContacts(@NonNull Context context, boolean refresh, @Nullable String keyword, @Nullable ArrayList<Filter> filters, @NonNull GetContactsListener listener);

    /**
     * Same arguments and listener type as getContacts, answering organizations.
     */
    Provider.Request getOrganizations(@NonNull Context context, boolean refresh, @Nullable String keyword, @Nullable ArrayList<Filter> filters, @NonNull GetContactsListener listener);

    /**
     * Answers the filter definitions (ResultSet.getContactFilters) the contacts can be filtered on.
     */
    void getContactFilters(@NonNull Context context, boolean refresh, @NonNull GetContactFiltersListener listener);
}
