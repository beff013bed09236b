/*
 * Models filters as key/value pairs, and the definitions that describe what can be filtered, both
 * parsed from server JSON arrays. Filter.fromJSON checks for both keys before reading them.
 * Definition splits parsing into an array method that skips the entries its single-object method
 * rejects. A definition's predefined values come from an optional array, so a free text definition
 * ends up with an empty list rather than null.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter the user (or a display mode preset) applies: a key and the value it must have.
 */
public class Filter implements Serializable {
    private String key;
    private String value;

    /**
     * Always returns a list; entries without key or value are skipped.
     */
    @NonNull
    public static ArrayList<Filter> fromJSON(@NonNull JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        // Always returned, even when parsing stops early.
        ArrayList<Filter> filters = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonFilter = jsonArray.getJSONObject(i);
                // Entries missing either key are skipped rather than failing the loop. Any other
                // JSONException, such as an element that is not an object, ends the loop and keeps
                // the filters read so far.
                if (jsonFilter.has("key") && jsonFilter.has("value")) {
                    filters.add(new Filter(jsonFilter.getString("key"), jsonFilter.getString("value")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filters;
    }

    /**
     * Leaves key and value null until the setters are called.
     */
    public Filter() {
    }

    public Filter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * What can be filtered on: the key, the label shown to the user and, for choice filters, the
     * values to choose from (empty for free text filters).
     */
    public static class Definition implements LocationListAdapter.Item, Serializable {
        private String key;
        private String label;
        private ArrayList<String> predefinedValues;

        @NonNull
        public static ArrayList<Definition> fromJSON(@NonNull JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
            ArrayList<Definition> definitions = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Null results (definitions lacking key or label) are skipped. An element that
                    // is not an object ends the loop with the definitions read so far.
                    Definition definition = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                    if (definition != null) {
                        definitions.add(definition);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return definitions;
        }

        /**
         * key and label are required; predefined_values may be absent.
         */
        @Nullable
        public static Definition fromJSON(@NonNull JSONObject jsonDefinition, Provider.ResultSet resultSet, String urlBase) {
            try {
                // Created before anything is read, so when predefined_values is absent the
                // definition gets an empty list. For example, ["a","b"] gives two choices and no
                // array gives zero.
                ArrayList<String> predefinedValues = new ArrayList<>();
                // optJSONArray returns null both when the key is missing and when its value is not
                // an array, so either case counts as having no choices.
                JSONArray jsonValues = jsonDefinition.optJSONArray("predefined_values");
                if (jsonValues != null) {
                    for (int i = 0; i < jsonValues.length(); i++) {
                        // A JSONException while reading a value rejects the whole definition, not
                        // only that value.
                        predefinedValues.add(jsonValues.getString(i));
                    }
                }
                // getString throws when key or label is missing, so the method returns null for
                // such a definition.
                return new Definition(jsonDefinition.getString("key"), jsonDefinition.getString("label"), predefinedValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public Definition(String key, String label, ArrayList<String> predefinedValues) {
            this.key = key;
            this.label = label;
            // The list is stored as given. getPredefinedValues returns this same list object, so a
            // change made through either reference shows in both.
            this.predefinedValues = predefinedValues;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public ArrayList<String> getPredefinedValues() {
            return predefinedValues;
        }
    }
}
