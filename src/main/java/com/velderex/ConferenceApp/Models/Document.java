/*
 * Builds documents and their categories from server JSON. The object parser turns content_url into
 * an absolute URL and resolves each category ID against the categories already parsed into the
 * result set, returning null for any document it cannot parse. The array parser drops those null
 * results. DisplayMode groups the title, document type and provider of one tab, and Category sorts
 * by title ignoring case.
 */
package com.velderex.ConferenceApp.Models;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Adapters.DocumentListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.DocumentProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document (protocol, guideline ...) of a document type, in zero or more categories. Its
 * content URL is absolute: on the server, or a file URL for downloaded content.
 */
public class Document extends CanonicallyIdentifiable implements DocumentListAdapter.Item, SearchListAdapter.Item, Serializable {
    private String title;
    private String documentType;
    private String contentURL;
    /**
     * Filled with the result set's shared category instances when parsed; setCategories can
     * replace the whole list later.
     */
    private List<Category> categories;

    @NonNull
    static public ArrayList<Document> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<Document> documents = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Document document = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                if (document != null) {
                    documents.add(document);
                }
            }
        } catch (JSONException e) {
            // A malformed array element ends the loop here; documents parsed before it are kept
            // and the ones after it are lost.
            e.printStackTrace();
        }
        return documents;
    }

    /**
     * Document categories must be parsed into resultSet first; an unknown category ID rejects the
     * document. content_url is relative to urlBase, which is either the server's base URL or a
     * local directory (then it becomes a file URL, as in Location).
     */
    @Nullable
    static public Document fromJSON(JSONObject jsonDocument, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonDocument.getInt("id");
            String title = jsonDocument.getString("title");
            String documentType = jsonDocument.getString("document_type");
            String contentURL;
            if (urlBase.startsWith("http")) {
                contentURL = urlBase + "/" + jsonDocument.getString("content_url");
            } else {
                contentURL = Uri.fromFile(new File(urlBase, jsonDocument.getString("content_url"))).toString();
            }

            ArrayList<Category> categories = new ArrayList<>();
            JSONArray jsonCategoryIDs = jsonDocument.getJSONArray("document_category_ids");
            for (int i = 0; i < jsonCategoryIDs.length(); i++) {
                int categoryID = jsonCategoryIDs.getInt(i);
                // Returns the result set's own instance, so documents share their category
                // objects.
                Category category = CanonicallyIdentifiable.findByCanonicalID(categoryID, resultSet.getDocumentCategories());
                if (category == null) {
                    Log.e(App.DEBUG_TAG, "Unable to deserialize document, category with id " + categoryID + " not found");
                    return null;
                }
                categories.add(category);
            }

            return new Document(id, title, documentType, contentURL, categories);
        } catch (JSONException e) {
            // A missing required key or a wrong type ends here, and the array parser then skips
            // this document.
            e.printStackTrace();
        }
        return null;
    }

    public Document(int id, String title, String documentType, String contentURL, List<Category> categories) {
        this.canonicalID = id;
        this.title = title;
        this.documentType = documentType;
        this.contentURL = contentURL;
        this.categories = categories;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getContentURL() {
        return contentURL;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Accepts any List, while fromJSON stores an ArrayList.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Document category, sorted by title. Compared by identity, so the documents of one result
     * set share the instance of a category.
     */
    static public class Category extends CanonicallyIdentifiable implements DocumentListAdapter.Item, Comparable<Category>, Serializable {
        private String title;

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
                // Document categories use the key "title", unlike contact categories, which use
                // "name".
                return new Category(jsonCategory.getInt("id"), jsonCategory.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public Category(int id, String title) {
            this.canonicalID = id;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int compareTo(@NonNull Category another) {
            // Ignores case; two categories with equal titles compare as 0 whatever their IDs.
            return title.compareToIgnoreCase(another.getTitle());
        }
    }

    /**
     * One tab of the documents screen: the documents of one type, from one provider.
     */
    static public class DisplayMode implements Serializable {
        private String title;
        private String documentType;
        /**
         * Serialized together with the mode, so serializing a DisplayMode also needs the provider
         * to be serializable.
         */
        private DocumentProvider provider;

        public DisplayMode(@NonNull String title, @NonNull String documentType, @NonNull DocumentProvider provider) {
            this.title = title;
            this.documentType = documentType;
            this.provider = provider;
        }

        public String getTitle() {
            return title;
        }

        public String getDocumentType() {
            return documentType;
        }

        public DocumentProvider getProvider() {
            return provider;
        }
    }
}
