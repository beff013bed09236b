package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Implemented by LocalContentProvider, which answers from downloaded files instead of the server.
 */
public interface DocumentProvider extends Provider {

    interface GetDocumentsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Answers the documents (and their categories) of the given types; null means all types.
     */
    void getDocuments(@NonNull Context context, boolean refresh, String[] documentTypes, @NonNull GetDocumentsListener listener);
}
