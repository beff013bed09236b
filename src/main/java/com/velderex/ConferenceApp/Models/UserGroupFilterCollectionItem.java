/*
 * Parses user groups from server JSON into title/value pairs. The array parser keeps each element
 * the single-object parser accepts and skips the ones it rejects. Both fields are set only by the
 * constructor.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user group the events can be filtered on: the title is shown, the value is sent to the server.
 */
public class UserGroupFilterCollectionItem implements Serializable {
    private String title;
    private String value;

    @NonNull
    static public ArrayList<UserGroupFilterCollectionItem> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        // Always returned, even when an element that is not an object ends the loop early; the
        // items before it are kept.
        ArrayList<UserGroupFilterCollectionItem> items = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                UserGroupFilterCollectionItem item = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    @Nullable
    static public UserGroupFilterCollectionItem fromJSON(JSONObject jsonItem, Provider.ResultSet resultSet, String urlBase) {
        try {
            // Both keys are required. A missing one throws JSONException, the method returns null,
            // and the array parser skips that element.
            return new UserGroupFilterCollectionItem(jsonItem.getString("title"), jsonItem.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UserGroupFilterCollectionItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
