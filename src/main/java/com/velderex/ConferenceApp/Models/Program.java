/*
 * Parses programs and their categories from JSON for the program list. Categories are built
 * without reference to anything else. Each program then resolves every id in
 * "program_category_ids" against the result set's program categories, so categories must be loaded
 * first. A program is built only if all of its category ids resolve, and a single unknown id
 * discards the whole program.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Adapters.ProgramListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program extends CanonicallyIdentifiable implements ProgramListAdapter.Item, Serializable {
    private int id;
    private String title;
    private ArrayList<Category> categories;

    @Nullable
    static public ArrayList<Program> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<Program> programs = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonProgram = jsonArray.getJSONObject(i);
                Program program = fromJSON(jsonProgram, resultSet, urlBase);
                if (program != null) {
                    programs.add(program);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return programs;
    }

    @Nullable
    static public Program fromJSON(JSONObject jsonProgram, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonProgram.getInt("id");
            String title = jsonProgram.getString("title");
            ArrayList<Category> categories = new ArrayList<>();
            JSONArray jsonCategoryIDs = jsonProgram.getJSONArray("program_category_ids");
            for (int i = 0; i < jsonCategoryIDs.length(); i++) {
                int categoryID = jsonCategoryIDs.getInt(i);
                // A null result means no loaded category has this id. Returning null here drops
                // the whole program rather than keeping it with a shorter list, so a built program
                // never holds a null category.
                Category category = CanonicallyIdentifiable.findByCanonicalID(categoryID, resultSet.getProgramCategories());

                if (category == null) {
                    Log.e(App.DEBUG_TAG, "Unable to deserialize program, category with id " + categoryID + " not found");
                    return null;
                }

                categories.add(category);
            }

            return new Program(id, title, categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Program(int id, String title, ArrayList<Category> categories) {
        // Stored in the canonicalID inherited from CanonicallyIdentifiable, which getCanonicalID
        // reads through the base class.
        this.canonicalID = id;
        this.title = title;
        this.categories = categories;
    }

    @Override
    public int getCanonicalID() {
        return super.getCanonicalID();
    }

    @Override
    public String getTitle() {
        return title;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Unlike Program, Category declares its own canonicalID and overrides getCanonicalID, so
     * getCanonicalID returns the value its constructor sets.
     */
    static public class Category extends CanonicallyIdentifiable implements ProgramListAdapter.Item, Serializable {
        private int canonicalID;
        private String title;

        @Nullable
        static public ArrayList<Category> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet) {
            ArrayList<Category> categories = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonCategory = jsonArray.getJSONObject(i);
                    Category category = fromJSON(jsonCategory, resultSet);
                    if (category != null) {
                        categories.add(category);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return categories;
        }

        @Nullable
        static public Category fromJSON(JSONObject jsonCategory, Provider.ResultSet resultSet) {
            try {
                int id = jsonCategory.getInt("id");
                String title = jsonCategory.getString("title");
                return new Category(id, title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public Category(int id, String title) {
            this.canonicalID = id;
            this.title = title;
        }

        @Override
        public int getCanonicalID() {
            return canonicalID;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
