/*
 * Parses schedule sections from JSON. Each section links to a Program through "program_id" in the
 * result set's programs, so programs must be loaded before sections, and sections before the
 * program items that refer to them. A section whose program is missing, or whose fields or date
 * fail to parse, becomes null and is skipped.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Adapters.ScheduleListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramItemSection extends CanonicallyIdentifiable implements ScheduleListAdapter.Item, Serializable {
    private int canonicalID;
    private String title;
    private Date date;
    private boolean expandedByDefault;
    private Program program;

    @Nullable
    static public ArrayList<ProgramItemSection> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<ProgramItemSection> programItemSections = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonProgramItemSection = jsonArray.getJSONObject(i);
                ProgramItemSection programItemSection = fromJSON(jsonProgramItemSection, resultSet, urlBase);
                if (programItemSection != null) {
                    programItemSections.add(programItemSection);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return programItemSections;
    }

    @Nullable
    static public ProgramItemSection fromJSON(JSONObject jsonProgramItemSection, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonProgramItemSection.getInt("id");
            String title = jsonProgramItemSection.getString("title");
            String dateString = jsonProgramItemSection.getString("date");
            // Parsed as ISO 8601 by Joda. A malformed value throws IllegalArgumentException, which
            // is caught below, so that the section is skipped.
            Date date = new DateTime(dateString).toDate();
            // A missing or non-boolean "expanded_by_default" throws JSONException and drops the
            // section, so the key is required.
            boolean expandedByDefault = jsonProgramItemSection.getBoolean("expanded_by_default");
            int programID = jsonProgramItemSection.getInt("program_id");
            Program program = CanonicallyIdentifiable.findByCanonicalID(programID, resultSet.getPrograms());

            // A null here means no loaded program has this id; the id is logged and the section is
            // left out.
            if (program == null) {
                Log.e(App.DEBUG_TAG, "Unable to deserialize scheduleItem, program with id " + programID + " not found");
                return null;
            }

            return new ProgramItemSection(id, title, date, expandedByDefault, program);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ProgramItemSection(int canonicalID, String title, Date date, boolean expandedByDefault, Program program) {
        // canonicalID is this class's own field, and the overridden getCanonicalID returns it.
        this.canonicalID = canonicalID;
        this.title = title;
        this.date = date;
        this.expandedByDefault = expandedByDefault;
        this.program = program;
    }

    @Override
    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public boolean isExpandedByDefault() {
        return expandedByDefault;
    }

    public Program getProgram() {
        return program;
    }
}
