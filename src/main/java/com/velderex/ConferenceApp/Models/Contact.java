/*
 * Builds contacts and their categories from server JSON. The array parser keeps every contact its
 * object parser returns and drops the null results. The object parser resolves each category ID
 * against the categories already parsed into the result set, so contacts share those instances,
 * and it turns each thumbnail path into a URL based on urlBase. Contacts sort by list name and
 * categories by name, both ignoring case.
 */
package com.velderex.ConferenceApp.Models;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Adapters.ContactListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person in the contact list and in search results. Sorted by list name ("Berg, Jan van den").
 */
public class Contact extends CanonicallyIdentifiable implements ContactListAdapter.Item, SearchListAdapter.Item, Comparable<Contact>, Serializable {
    /**
     * name is returned by getTitle for display, and listName is the sort key.
     */
    private String name;
    private String listName;
    /**
     * 0 when the server sends no user_id or sends null.
     */
    private int userID;
    private boolean canEdit;
    private boolean canStartConversation;
    /**
     * Thumbnail URLs by scale (1, 2 or 3 pixels per density unit); empty when there is no photo.
     */
    private HashMap<Integer, String> thumbnailURLs;
    private ArrayList<Category> categories;

    @NonNull
    static public ArrayList<Contact> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<Contact> contacts = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Contact contact = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                if (contact != null) {
                    contacts.add(contact);
                }
            }
        } catch (JSONException e) {
            // A malformed array element ends the loop here; contacts parsed before it are kept and
            // the ones after it are lost.
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Contact categories must be parsed into resultSet first; an unknown category ID rejects the
     * contact. user_id and thumbnail_urls may be absent or null.
     */
    @Nullable
    static public Contact fromJSON(JSONObject jsonContact, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonContact.getInt("id");
            String name = jsonContact.getString("name");
            String listName = jsonContact.getString("list_name");
            // isNull is true both for a missing key and for JSON null, so both give 0.
            int userID = jsonContact.isNull("user_id") ? 0 : jsonContact.getInt("user_id");
            boolean canEdit = jsonContact.getBoolean("can_edit");
            boolean canStartConversation = jsonContact.getBoolean("can_start_conversation");

            HashMap<Integer, String> thumbnailURLs = new HashMap<>();
            // optJSONObject gives null for a missing key or a value that is not an object; the map
            // then stays empty.
            JSONObject jsonThumbnails = jsonContact.optJSONObject("thumbnail_urls");
            if (jsonThumbnails != null) {
                Iterator<String> scales = jsonThumbnails.keys();
                while (scales.hasNext()) {
                    String scale = scales.next();
                    String path = jsonThumbnails.getString(scale);
                    String url = urlBase.startsWith("http") ? urlBase + "/" + path : Uri.fromFile(new File(urlBase, path)).toString();
                    // A scale key that is not a number throws NumberFormatException, which is
                    // caught below and rejects the whole contact.
                    thumbnailURLs.put(Integer.parseInt(scale), url);
                }
            }

            ArrayList<Category> categories = new ArrayList<>();
            JSONArray jsonCategoryIDs = jsonContact.getJSONArray("contact_category_ids");
            for (int i = 0; i < jsonCategoryIDs.length(); i++) {
                int categoryID = jsonCategoryIDs.getInt(i);
                // Returns the result set's own instance, which keeps the sharing that Category's
                // identity comparison relies on.
                Category category = CanonicallyIdentifiable.findByCanonicalID(categoryID, resultSet.getContactCategories());
                if (category == null) {
                    Log.e(App.DEBUG_TAG, "Unable to deserialize contact, category with id " + categoryID + " not found");
                    return null;
                }
                categories.add(category);
            }

            return new Contact(id, name, listName, userID, canEdit, canStartConversation, thumbnailURLs, categories);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Contact(int id, String name, String listName, int userID, boolean canEdit, boolean canStartConversation,
                   HashMap<Integer, String> thumbnailURLs, ArrayList<Category> categories) {
        // canonicalID is inherited from CanonicallyIdentifiable and holds the server ID.
        this.canonicalID = id;
        this.name = name;
        this.listName = listName;
        this.userID = userID;
        this.canEdit = canEdit;
        this.canStartConversation = canStartConversation;
        this.thumbnailURLs = thumbnailURLs;
        this.categories = categories;
    }

    @NonNull
    @Override
    public String getTitle() {
        return name;
    }

    public String getListName() {
        return listName;
    }

    /**
     * The URL of the photo for the given scale, or null when the contact has no photo in that
     * scale (Picasso then keeps the placeholder).
     */
    @Nullable
    public String getThumbnail(int scale) {
        return thumbnailURLs.get(scale);
    }

    /**
     * The user account behind the contact, 0 when the contact is not a user.
     */
    public int getUserID() {
        return userID;
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public boolean getCanStartConversation() {
        return canStartConversation;
    }

    /**
     * The list itself, not a copy: ContactListAdapter swaps category instances in it.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    @Override
    public int compareTo(@NonNull Contact another) {
        // Ignores case, so "berg, jan" and "Berg, Jan" compare equal; the ID is not used to break
        // ties.
        return listName.compareToIgnoreCase(another.getListName());
    }

    /**
     * Contact category. Compared by identity, so contacts of one result set share the instance
     * of a category.
     */
    static public class Category extends CanonicallyIdentifiable implements ContactListAdapter.Item, Comparable<Category>, Serializable {
        private String name;

        @NonNull
        static public ArrayList<Category> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
            ArrayList<Category> categories = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Category category = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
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
        static public Category fromJSON(JSONObject jsonCategory, Provider.ResultSet resultSet, String urlBase) {
            try {
                // Both id and name are required; if either is missing, the result is null and the
                // array parser skips the category.
                return new Category(jsonCategory.getInt("id"), jsonCategory.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public Category(int id, String name) {
            this.canonicalID = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public int compareTo(@NonNull Category another) {
            // Ignores case, like Contact.compareTo.
            return name.compareToIgnoreCase(another.getName());
        }
    }
}
