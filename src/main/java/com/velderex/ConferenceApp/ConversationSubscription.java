package com.velderex.ConferenceApp;

import com.google.gson.JsonObject;
import com.hosopy.actioncable.Channel;
import com.hosopy.actioncable.Consumer;
import com.hosopy.actioncable.Subscription;

/**
 * Subscription to the ConversationsChannel of one conversation; each method performs the channel
 * action of the same name on the server.
 */
public class ConversationSubscription extends Subscription {

    public ConversationSubscription(Consumer consumer, Channel channel) {
        super(consumer, channel);
    }

    public void join() {
        perform("join");
    }

    public void startedTyping() {
        perform("started_typing");
    }

    public void stoppedTyping() {
        perform("stopped_typing");
    }

    /**
     * The text goes in the "text" property of the action's data; the other actions send no data.
     */
    public void sendMessage(String message) {
        JsonObject data = new JsonObject();
        data.addProperty("text", message);
        perform("send_message", data);
    }

    /**
     * Tells the other participants that a message with attachments was uploaded through the API.
     */
    public void uploadedMessageWithAttachment() {
        perform("uploaded_message_with_attachment");
    }
}
