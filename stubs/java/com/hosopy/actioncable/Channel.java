// Small replacement of the ActionCable client library (com.hosopy.actioncable), written for this
// project: a channel name with its parameters, which together identify a subscription.
package com.hosopy.actioncable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Channel {

    private final JsonObject identifier = new JsonObject();

    public Channel(String name) {
        identifier.addProperty("channel", name);
    }

    public void addParam(String key, Object value) {
        identifier.add(key, new Gson().toJsonTree(value));
    }

    /** The identifier as the server receives it, e.g. {"channel":"ConversationsChannel","conversation_id":5}. */
    String toIdentifier() {
        return identifier.toString();
    }
}
