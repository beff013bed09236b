package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velderex.ConferenceApp.Models.Filter;

import java.util.List;

public interface LocationProvider extends Provider {

    /**
     * Answers getLocations: the locations, their bed groups and the attributes all come in one
     * result set.
     */
    interface GetLocationsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Answers reportNoResultsFound. Success carries nothing; only a failure brings data, as a
     * Provider.Error.
     */
    interface ReportNoResultsFoundListener {
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    /**
     * Answers the locations with their bed groups and attributes.
     */
    void getLocations(@NonNull Context context, boolean refresh, @NonNull GetLocationsListener listener);

    /**
     * Reports that no location (or bed group) matched the filters; resultType is the model name.
     */
    void reportNoResultsFound(@NonNull Context context, String resultType, List<Filter> filters, @NonNull ReportNoResultsFoundListener listener);
}
