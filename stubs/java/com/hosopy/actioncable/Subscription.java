// Small replacement of the ActionCable client library (com.hosopy.actioncable), written for this
// project: one channel subscription. Its callbacks are called on the main looper.
package com.hosopy.actioncable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Subscription {

    public interface ConnectedCallback {
        void call();
    }

    public interface DisconnectedCallback {
        void call();
    }

    public interface FailedCallback {
        void call(ActionCableException e);
    }

    public interface ReceivedCallback {
        void call(JsonElement data);
    }

    public interface RejectedCallback {
        void call();
    }

    private final Consumer consumer;
    final String identifier;
    ConnectedCallback onConnected;
    DisconnectedCallback onDisconnected;
    FailedCallback onFailed;
    ReceivedCallback onReceived;
    RejectedCallback onRejected;
    /** Commands performed before the server confirmed the subscription. */
    final List<String> pending = new ArrayList<>();

    public Subscription(Consumer consumer, Channel channel) {
        this.consumer = consumer;
        this.identifier = channel.toIdentifier();
    }

    public void onConnected(ConnectedCallback callback) {
        onConnected = callback;
    }

    public void onDisconnected(DisconnectedCallback callback) {
        onDisconnected = callback;
    }

    public void onFailed(FailedCallback callback) {
        onFailed = callback;
    }

    public void onReceived(ReceivedCallback callback) {
        onReceived = callback;
    }

    public void onRejected(RejectedCallback callback) {
        onRejected = callback;
    }

    public void perform(String action) {
        perform(action, new JsonObject());
    }

    /**
     * Calls the channel's action on the server with the given data. Sent once the subscription
     * is confirmed, so it may be called right after connect().
     */
    public void perform(String action, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", action);
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            payload.add(entry.getKey(), entry.getValue());
        }
        JsonObject command = new JsonObject();
        command.addProperty("command", "message");
        command.addProperty("identifier", identifier);
        command.addProperty("data", payload.toString());
        consumer.send(this, command.toString());
    }
}
