/*
 * Declares two asynchronous fetches: the list of programs, and the schedule of one program chosen
 * by its id. Each fetch reports through its own listener, with a ResultSet or a Provider.Error.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

public interface ProgramProvider extends Provider {

    interface GetProgramsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    interface GetScheduleListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getPrograms(@NonNull Context context, boolean refresh, @NonNull GetProgramsListener listener);

    /**
     * Answers the schedule of one program: its sections and items.
     */
    void getProgram(@NonNull Context context, boolean refresh, int programId, @NonNull GetScheduleListener listener);
}
