/*
 * Parses organizations and their categories from JSON for the contact and search lists. Categories
 * are parsed first, on their own. Each organization then resolves the ids in
 * "organization_category_ids" against the result set's organization categories, so those must be
 * loaded before organizations. Both types are Comparable: organizations compare by name and
 * categories by title.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Adapters.ContactListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Organization extends CanonicallyIdentifiable implements ContactListAdapter.Item, Serializable, Comparable<Organization>, SearchListAdapter.Item {
    /**
     * Package-private, unlike the other fields. It holds the resolved categories in the order
     * their ids appear in the JSON.
     */
    ArrayList<Category> categories;
    /**
     * Declared here as well as in the base class. getCanonicalID is overridden to return this
     * field, which the constructor sets.
     */
    private int canonicalID;
    private String name;
    private String contentURL;

    @NonNull
    static public ArrayList<Organization> fromJSON(@NonNull JSONArray jsonArray, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
        ArrayList<Organization> organizations = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject organizationJSON = jsonArray.getJSONObject(i);
                Organization organization = fromJSON(organizationJSON, resultSet, urlBase);
                if (organization != null) {
                    organizations.add(organization);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return organizations;
    }

    @Nullable
    static public Organization fromJSON(@NonNull JSONObject jsonOrganization, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
        try {
            int id = jsonOrganization.getInt("id");
            String name = jsonOrganization.getString("name");
            String contentURL = jsonOrganization.getString("content_url");
            JSONArray jsonCategoryIDs = jsonOrganization.getJSONArray("organization_category_ids");
            ArrayList<Category> categories = new ArrayList<>();
            // One lookup per id, in array order. A repeated id adds the same category twice, and
            // an empty id array gives an organization with no categories.
            for (int i = 0; i < jsonCategoryIDs.length(); i++) {
                int canonicalCategoryID = jsonCategoryIDs.getInt(i);
                Category category = CanonicallyIdentifiable.findByCanonicalID(canonicalCategoryID, resultSet.getOrganizationCategories());
                categories.add(category);
            }
            return new Organization(id, name, contentURL, categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Organization(int canonicalID, @NonNull String name, @NonNull String contentURL, @NonNull ArrayList<Category> categories) {
        this.canonicalID = canonicalID;
        this.name = name;
        this.categories = categories;
        this.contentURL = contentURL;
    }

    @Override
    @NonNull
    public String getTitle() {
        return name;
    }

    @Override
    public int compareTo(@NonNull Organization rhs) {
        return name.compareTo(rhs.getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public int getCanonicalID() {
        return canonicalID;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public String getContentURL() {
        return contentURL;
    }

    /**
     * Like its outer class, Category keeps its own canonicalID field and returns it from the
     * overridden getCanonicalID.
     */
    static public class Category extends CanonicallyIdentifiable implements Comparable<Category>, Serializable, ContactListAdapter.Item {

        @NonNull
        static public ArrayList<Category> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
            ArrayList<Category> organizationCategories = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonOrgCategory = jsonArray.getJSONObject(i);
                    Category organizationCategory = fromJSON(jsonOrgCategory, resultSet, urlBase);
                    if (organizationCategory != null) {
                        organizationCategories.add(organizationCategory);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return organizationCategories;
        }

        @Nullable
        static public Category fromJSON(JSONObject jsonOrgCategory, Provider.ResultSet resultSet, String urlBase) {
            try {
                int id = jsonOrgCategory.getInt("id");
                String title = jsonOrgCategory.getString("title");
                return new Category(id, title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        private int canonicalID;
        private String title;

        public Category(int canonicalID, @NonNull String title) {
            this.canonicalID = canonicalID;
            this.title = title;
        }

        @Override
        public int compareTo(@NonNull Category rhs) {
            return title.compareTo(rhs.getTitle());
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int getCanonicalID() {
            return canonicalID;
        }
    }
}
