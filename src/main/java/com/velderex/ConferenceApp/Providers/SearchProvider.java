package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.ConfigurationDefinition;

import java.util.ArrayList;

public interface SearchProvider extends Provider {

    /**
     * Answers search; the hits of every included content item come together in one result set.
     */
    interface SearchListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Thrown by a search over local content that has not been downloaded yet; it names the
     * provider whose download is needed.
     */
    class DatabaseNotFoundException extends Exception {
        /**
         * Kept so that whoever catches the exception knows which provider's download is needed.
         */
        private LocalContentProvider localContentProvider;

        public DatabaseNotFoundException(@NonNull LocalContentProvider localContentProvider) {
            super("Local content has not been downloaded");
            this.localContentProvider = localContentProvider;
        }

        public LocalContentProvider getLocalContentProvider() {
            return localContentProvider;
        }
    }

    /**
     * Searches the given content items for the query. May return null when there is nothing to
     * cancel.
     */
    @Nullable
    Provider.Request search(@NonNull Context context, boolean refresh, @NonNull String query, @NonNull ArrayList<ConfigurationDefinition.SearchSource.ContentItem> includedContentItems, @NonNull SearchListener listener) throws DatabaseNotFoundException;
}
