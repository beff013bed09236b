/*
 * Builds newsletter issues from JSON for the newsletter and news lists. The array form collects
 * whatever the object form returns and skips nulls, and the object form reads an id, a title and a
 * content URL.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.Adapters.NewsletterIssueListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsletterIssue implements Serializable, NewsletterIssueListAdapter.Item, NewsListAdapter.Item {

    /**
     * Kept as given in the JSON "id"; the class does not extend CanonicallyIdentifiable, so this
     * field is its only copy of the id.
     */
    private int canonicalID;
    private String title;
    private String contentURL;

    public NewsletterIssue(int canonicalID, String title, String contentURL) {
        this.canonicalID = canonicalID;
        this.title = title;
        this.contentURL = contentURL;
    }

    @NonNull
    static public ArrayList<NewsletterIssue> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<NewsletterIssue> newsletterIssues = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonNewsletterIssue = jsonArray.getJSONObject(i);
                NewsletterIssue newsletterIssue = fromJSON(jsonNewsletterIssue, resultSet, urlBase);
                if (newsletterIssue != null) {
                    newsletterIssues.add(newsletterIssue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newsletterIssues;
    }

    @Nullable
    static public NewsletterIssue fromJSON(JSONObject jsonNewsletterIssue, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonNewsletterIssue.getInt("id");
            String title = jsonNewsletterIssue.getString("title");
            // Stored verbatim: unlike Location, no urlBase is prefixed, so the value is used
            // exactly as it appears in the JSON.
            String contentURL = jsonNewsletterIssue.getString("content_url");
            return new NewsletterIssue(id, title, contentURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getContentURL() {
        return contentURL;
    }
}
