/*
 * Deserializes schedule entries from JSON for the schedule and search lists. Each entry is
 * attached to a ProgramItemSection found by "program_item_section_id" in the result set, so
 * sections must be loaded first. An entry whose section is missing, or whose fields or date cannot
 * be parsed, is dropped. Entries compare by date, so sorting a list of them puts them in time
 * order.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Adapters.ScheduleListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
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

/**
 * Does not extend CanonicallyIdentifiable; the id lives in its own canonicalID field and is read
 * through a plain getter.
 */
public class ProgramItem implements ScheduleListAdapter.Item, SearchListAdapter.Item, Comparable<ProgramItem>, Serializable {
    private int canonicalID;
    private String title;
    private Date date;
    private boolean hideDateTime;
    private boolean canEvaluate;
    private String type;
    private ProgramItemSection programItemSection;

    @Nullable
    static public ArrayList<ProgramItem> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<ProgramItem> programItems = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonProgramItem = jsonArray.getJSONObject(i);
                ProgramItem programItem = fromJSON(jsonProgramItem, resultSet, urlBase);
                if (programItem != null) {
                    programItems.add(programItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return programItems;
    }

    @Nullable
    static public ProgramItem fromJSON(JSONObject jsonProgramItem, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonProgramItem.getInt("id");
            String title = jsonProgramItem.getString("title");
            String dateString = jsonProgramItem.getString("date");
            // Joda parses ISO 8601 with its offset. A malformed date throws
            // IllegalArgumentException, which is caught below, so that the item is skipped.
            Date date = new DateTime(dateString).toDate();
            // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case.
            // Anything else throws JSONException, and the entry is skipped.
            boolean hideDateTime = jsonProgramItem.getBoolean("hide_date_time");
            boolean canEvaluate = jsonProgramItem.getBoolean("can_evaluate");
            String type = jsonProgramItem.getString("type");
            int programItemSectionID = jsonProgramItem.getInt("program_item_section_id");

            ProgramItemSection programItemSection = CanonicallyIdentifiable.findByCanonicalID(programItemSectionID, resultSet.getProgramItemSections());
            // Null means no loaded section has this id. The error log records the id, and the
            // entry is left out rather than built with no section.
            if (programItemSection == null) {
                Log.e(App.DEBUG_TAG, "Unable to deserialize programItem, program item section with id " + programItemSectionID + " not found");
                return null;
            }

            return new ProgramItem(id, title, date, hideDateTime, canEvaluate, type, programItemSection);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ProgramItem(int canonicalID, String title, Date date, boolean hideDateTime, boolean canEvaluate, String type, ProgramItemSection programItemSection) {
        this.canonicalID = canonicalID;
        this.title = title;
        this.date = date;
        this.hideDateTime = hideDateTime;
        this.canEvaluate = canEvaluate;
        this.type = type;
        this.programItemSection = programItemSection;
    }

    @Override
    public int compareTo(ProgramItem another) {
        return date.compareTo(another.getDate());
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public boolean getHideDateTime() {
        return hideDateTime;
    }

    public boolean getCanEvaluate() {
        return canEvaluate;
    }

    public String getType() {
        return type;
    }

    public ProgramItemSection getProgramItemSection() {
        return programItemSection;
    }
}
