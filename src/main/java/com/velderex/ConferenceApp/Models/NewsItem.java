/*
 * Deserializes news items and their categories from JSON for the news list. Categories are parsed
 * on their own. Each news item then links to one category by looking up "news_item_category_id"
 * among the result set's news item categories, so those must be in the result set before items are
 * parsed. An item whose category is missing, or whose fields or date fail to parse, becomes null
 * and is dropped from the list.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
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
 * Keeps its id in its own field rather than in the canonical ID base class that Category uses.
 */
public class NewsItem implements NewsListAdapter.Item, Serializable {
    private int id;
    private String title;
    private Date postTime;
    private Category category;

    @Nullable
    static public ArrayList<NewsItem> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<NewsItem> newsItems = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonNewsItem = jsonArray.getJSONObject(i);
                NewsItem newsItem = fromJSON(jsonNewsItem, resultSet, urlBase);
                if (newsItem != null) {
                    newsItems.add(newsItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newsItems;
    }

    @Nullable
    static public NewsItem fromJSON(JSONObject jsonNewsItem, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonNewsItem.getInt("id");
            String title = jsonNewsItem.getString("title");
            String postTimeString = jsonNewsItem.getString("date");
            // Joda parses an ISO 8601 string here. A malformed date raises
            // IllegalArgumentException, which is caught below, so that one item is dropped.
            Date postTime = new DateTime(postTimeString).toDate();
            int categoryID = jsonNewsItem.getInt("news_item_category_id");
            // Yields null when no loaded category carries this id. The check below then logs the
            // id and drops the item instead of building one with no category.
            Category category = CanonicallyIdentifiable.findByCanonicalID(categoryID, resultSet.getNewsItemCategories());

            if (category == null) {
                Log.e(App.DEBUG_TAG, "Unable to deserialize news item, category with id " + categoryID + " not found");
                return null;
            }

            return new NewsItem(id, title, postTime, category);

        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NewsItem(int id,
                    String title,
                    Date postTime,
                    Category category) {
        this.id = id;
        this.title = title;
        this.postTime = postTime;
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getPostTime() {
        return postTime;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Stores its id in the inherited canonicalID, the value that the news item lookup by category
     * id is run against.
     */
    static public class Category extends CanonicallyIdentifiable implements NewsListAdapter.Item, Serializable {
        private String title;

        public Category(int id, String title) {
            this.canonicalID = id;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Nullable
        static public ArrayList<Category> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
            ArrayList<NewsItem.Category> categories = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonCategory = jsonArray.getJSONObject(i);
                    NewsItem.Category category = fromJSON(jsonCategory, resultSet, urlBase);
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
        static public NewsItem.Category fromJSON(JSONObject jsonCategory, Provider.ResultSet resultSet, String urlBase) {
            try {
                int id = jsonCategory.getInt("id");
                String title = jsonCategory.getString("title");
                return new NewsItem.Category(id, title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
