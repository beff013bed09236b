// Small replacement of the ActionCable client library (com.hosopy.actioncable), written for this
// project: speaks the ActionCable protocol over an OkHttp WebSocket.
package com.hosopy.actioncable;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Consumer {

    public static class Options {
        /** Sent with the WebSocket handshake, e.g. Cookie and Origin. */
        public Map<String, String> headers = new HashMap<>();
        /** Connect again, after a few seconds, when the connection is lost. */
        public boolean reconnection = false;
    }

    /**
     * The library's Options also has settings for the number of reconnection attempts and for the
     * delay between them; here the delay is fixed at three seconds, and lost() schedules another
     * attempt after every lost connection for as long as the connection is wanted.
     */
    private static final long RECONNECTION_DELAY_MILLIS = 3000;
    private static final OkHttpClient client = new OkHttpClient();

    private final URI uri;
    private final Options options;
    private final Subscriptions subscriptions = new Subscriptions(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Subscription> all = new ArrayList<>();
    /** Subscriptions the server confirmed on the current connection. */
    private final List<Subscription> confirmed = new ArrayList<>();
    private WebSocket webSocket;
    private boolean welcomed;
    private boolean wanted;

    Consumer(URI uri, Options options) {
        this.uri = uri;
        this.options = options;
    }

    public Subscriptions getSubscriptions() {
        return subscriptions;
    }

    public synchronized void connect() {
        wanted = true;
        if (webSocket != null) {
            return;
        }
        Request.Builder request = new Request.Builder().url(uri.toString());
        for (Map.Entry<String, String> header : options.headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        webSocket = client.newWebSocket(request.build(), new Listener());
    }

    public synchronized void disconnect() {
        wanted = false;
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
    }

    synchronized void add(Subscription subscription) {
        all.add(subscription);
        if (welcomed) {
            subscribe(subscription);
        }
    }

    synchronized void send(Subscription subscription, String command) {
        if (confirmed.contains(subscription)) {
            webSocket.send(command);
        } else {
            subscription.pending.add(command);
        }
    }

    private void subscribe(Subscription subscription) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "subscribe");
        command.addProperty("identifier", subscription.identifier);
        webSocket.send(command.toString());
    }

    private Subscription find(String identifier) {
        JsonElement parsed = JsonParser.parseString(identifier);
        for (Subscription subscription : all) {
            if (JsonParser.parseString(subscription.identifier).equals(parsed)) {
                return subscription;
            }
        }
        return null;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs on OkHttp's threads; every callback goes to the main looper. */
    private class Listener extends WebSocketListener {

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String type = message.has("type") ? message.get("type").getAsString() : null;
            synchronized (Consumer.this) {
                if (socket != webSocket) {
                    return; // a connection that was replaced
                }
                if ("welcome".equals(type)) {
                    welcomed = true;
                    for (Subscription subscription : all) {
                        subscribe(subscription);
                    }
                    return;
                }
                if (!message.has("identifier")) {
                    return; // ping, disconnect
                }
                final Subscription subscription = find(message.get("identifier").getAsString());
                if (subscription == null) {
                    return;
                }
                if ("confirm_subscription".equals(type)) {
                    confirmed.add(subscription);
                    for (String command : subscription.pending) {
                        socket.send(command);
                    }
                    subscription.pending.clear();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (subscription.onConnected != null) {
                                subscription.onConnected.call();
                            }
                        }
                    });
                } else if ("reject_subscription".equals(type)) {
                    all.remove(subscription);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (subscription.onRejected != null) {
                                subscription.onRejected.call();
                            }
                        }
                    });
                } else if (message.has("message")) {
                    final JsonElement data = message.get("message");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (subscription.onReceived != null) {
                                subscription.onReceived.call(data);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            for (final Subscription subscription : lost(socket)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (subscription.onDisconnected != null) {
                            subscription.onDisconnected.call();
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            final ActionCableException e = new ActionCableException(t);
            for (final Subscription subscription : lost(socket)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (subscription.onFailed != null) {
                            subscription.onFailed.call(e);
                        }
                    }
                });
            }
        }

        /** Forgets the connection, plans a new one if wanted, and returns who must be told. */
        private List<Subscription> lost(WebSocket socket) {
            synchronized (Consumer.this) {
                if (socket != webSocket) {
                    return new ArrayList<>();
                }
                webSocket = null;
                welcomed = false;
                confirmed.clear();
                if (wanted && options.reconnection) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (wanted) {
                                connect();
                            }
                        }
                    }, RECONNECTION_DELAY_MILLIS);
                }
                return new ArrayList<>(all);
            }
        }
    }
}
