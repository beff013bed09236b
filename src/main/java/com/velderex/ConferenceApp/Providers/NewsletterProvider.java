/*
 * Declares one asynchronous fetch of newsletter issues, answered with a ResultSet or a
 * Provider.Error.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

public interface NewsletterProvider extends Provider {

    interface GetNewslettersListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getNewslettersIssues(@NonNull Context context, boolean refresh, @NonNull GetNewslettersListener listener);
}
