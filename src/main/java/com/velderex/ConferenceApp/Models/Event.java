/*
 * Turns the server's JSON events into Event objects. The array parser calls the single-object
 * parser for each element and keeps only its non-null results, so one bad entry is dropped without
 * losing the others. Each event holds an id (the canonical id), a title, a date and a content URL,
 * all set once by the constructor; the class has no setters.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
 * An event (course, meeting) in the events list. Its content URL is kept as received, relative to
 * the server's base URL; WebViewFragment prefixes it.
 */
public class Event extends CanonicallyIdentifiable implements Serializable {
    private String title;
    private Date date;
    private String contentURL;

    @NonNull
    static public ArrayList<Event> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        // Always returned, even when parsing stops partway, so callers never get null.
        ArrayList<Event> events = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A JSONException here means an element is not an object; it ends the loop, so the
                // entries before it are kept and those after it are lost.
                Event event = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                if (event != null) {
                    events.add(event);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * The date is ISO 8601; a malformed date rejects the event, as in ProgramItem.
     */
    @Nullable
    static public Event fromJSON(JSONObject jsonEvent, Provider.ResultSet resultSet, String urlBase) {
        try {
            // Each getter throws JSONException when its key is missing, so an event without id,
            // title, date or content_url is rejected.
            int id = jsonEvent.getInt("id");
            String title = jsonEvent.getString("title");
            // Joda's DateTime parses an ISO string such as "2017-05-04T09:00:00+02:00" and throws
            // IllegalArgumentException on a malformed one. The catch below turns that into null.
            Date date = new DateTime(jsonEvent.getString("date")).toDate();
            String contentURL = jsonEvent.getString("content_url");
            return new Event(id, title, date, contentURL);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Event(int id, String title, Date date, String contentURL) {
        this.canonicalID = id;
        this.title = title;
        this.date = date;
        this.contentURL = contentURL;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public String getContentURL() {
        return contentURL;
    }
}
