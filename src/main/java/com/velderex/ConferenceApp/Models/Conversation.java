/*
 * Parses conversations from server JSON: the array parser keeps every conversation that parses,
 * and the object parser needs id, title and unread_messages_count, returning null if any of them
 * is missing or has the wrong type.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation of the user with one or more contacts. Its messages are shown by the server's
 * page, so only the title and the number of unread messages are kept here.
 */
public class Conversation extends CanonicallyIdentifiable implements Serializable {
    private String title;
    private int unreadMessagesCount;

    @NonNull
    static public ArrayList<Conversation> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Conversation conversation = fromJSON(jsonArray.getJSONObject(i), resultSet, urlBase);
                if (conversation != null) {
                    conversations.add(conversation);
                }
            }
        } catch (JSONException e) {
            // A malformed array element ends the loop here; conversations parsed before it are
            // kept and the ones after it are lost.
            e.printStackTrace();
        }
        return conversations;
    }

    @Nullable
    static public Conversation fromJSON(JSONObject jsonConversation, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonConversation.getInt("id");
            String title = jsonConversation.getString("title");
            int unreadMessagesCount = jsonConversation.getInt("unread_messages_count");
            // The count is stored as received and is not changed elsewhere in this class; a fresh
            // parse gives a new count.
            return new Conversation(id, title, unreadMessagesCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Conversation(int id, String title, int unreadMessagesCount) {
        this.canonicalID = id;
        this.title = title;
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public String getTitle() {
        return title;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }
}
