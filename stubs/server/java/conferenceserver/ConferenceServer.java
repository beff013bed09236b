/*
 * Stand-in for the conference's backend server, which can't be had here. A small working server on
 * okhttp3's MockWebServer: the JSON API under /api/1.0.0/ that RemoteContentProvider calls, the HTML
 * pages the web views load, the offline package and the ActionCable socket at /cable, every answer
 * computed from the seed data (stubs/server/seed.json) and the request. Plain JVM code (no android.*)
 * so that it runs inside Robolectric's sandbox as well as from a start class in the same JVM.
 */
package conferenceserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class ConferenceServer {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT;
    /** A message upload whose request body is larger than this is refused with HTTP 413. */
    public static final long MAX_UPLOAD_BYTES = 1024 * 1024;
    static final String SESSION_COOKIE = "_conference_session";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** The live data: the seed, changed by the requests (passwords, PINs, contacts, messages). */
    final JsonObject data;
    private final MockWebServer server = new MockWebServer();
    private final Pages pages = new Pages(this);
    final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> resetTokens = new HashMap<>();
    private final List<JsonObject> statistics = new ArrayList<>();
    private final Map<String, Integer> pushRegistrations = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<String> cableActions = new ArrayList<>();
    private final List<Cable> cables = new ArrayList<>();
    private volatile boolean down;

    public ConferenceServer() throws IOException {
        this(new File("stubs/server/seed.json"));
    }

    public ConferenceServer(File seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }

            @Override
            public MockResponse peek() {
                return down ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
            }
        });
        // MockWebServer logs every request; the start command's output is the app's screen
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.start(PORT);
    }

    public void shutdown() throws IOException {
        setDown(true);
        server.shutdown();
    }

    /** While down every connection is dropped at once (a network error for the app) and open sockets are cut. */
    public synchronized void setDown(boolean down) {
        this.down = down;
        if (down) {
            for (Cable cable : new ArrayList<>(cables)) cable.socket.close(1001, null); // a server-side socket has no call to cancel
            cables.clear();
        }
    }

    /** Submitted statistic rows, each with the submission's "user" and "device_type" added. */
    public synchronized List<JsonObject> getStatistics() { return new ArrayList<>(statistics); }

    /** Device token to user id, as last registered. */
    public synchronized Map<String, Integer> getPushRegistrations() { return new LinkedHashMap<>(pushRegistrations); }

    /** No-results reports: {"result_type", "filters": [{"key", "value"}], "user_id"}. */
    public synchronized List<JsonObject> getReports() { return new ArrayList<>(reports); }

    /** Messages of a conversation: {"id", "user_id", "text", "date", "attachments": [file names]}. */
    public synchronized List<JsonObject> getMessages(int conversationId) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement m : find("conversations", conversationId).getAsJsonArray("messages")) messages.add(m.getAsJsonObject().deepCopy());
        return messages;
    }

    /** Ids of the conversation's participants (user ids). */
    public synchronized List<Integer> getParticipants(int conversationId) {
        return ints(find("conversations", conversationId).getAsJsonArray("participant_ids"));
    }

    /** Actions received on the ActionCable socket, in order ("join", "send_message", ...). */
    public synchronized List<String> getCableActions() { return new ArrayList<>(cableActions); }

    /** Makes a password-reset token for the user with this e-mail address (what the mailed link carries). */
    public synchronized String issueResetToken(String email) {
        JsonObject user = userByEmail(email);
        if (user == null) return null;
        String token = UUID.randomUUID().toString();
        resetTokens.put(token, id(user));
        return token;
    }

    // MARK: - Dispatch

    synchronized MockResponse handle(RecordedRequest request) {
        if (down) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        Req q = new Req(request);
        if (q.path.equals(Collections.singletonList("cable"))) return new MockResponse().withWebSocketUpgrade(new Cable(q.user));
        if (q.path.equals(Arrays.asList("statistieken", "user.json"))) return json(200, obj("user", q.user != null ? q.user : 0));
        MockResponse response = q.path.size() > 2 && q.path.get(0).equals("api") && q.path.get(1).equals("1.0.0") ? api(q, q.path.subList(2, q.path.size())) : null;
        if (response == null) response = pages.handle(q);
        return response != null ? response : new MockResponse().setResponseCode(404).setBody("Niet gevonden");
    }

    private MockResponse api(Req q, List<String> p) {
        String joined = String.join("/", p);
        if (p.get(0).equals("search") && p.size() == 2) return search(q, p.get(1));
        if (joined.startsWith("notifications/register/gcm/") && p.size() == 4 && q.is("POST")) {
            String userId = q.p("user_id");
            pushRegistrations.put(p.get(3), userId != null ? Integer.parseInt(userId) : 0);
            return answer("ok");
        }
        switch (q.method() + " " + route(p)) {
            case "POST session": return login(q);
            case "POST session/set_pin": return setPin(q);
            case "POST session/auth_token": return authToken(q);
            case "POST session/change_pin": return changePin(q);
            case "POST session/change_password": return changePassword(q);
            case "POST session/reset_password": return resetPassword(q);
            case "GET documents": return documents(q);
            case "GET events": return events(q);
            case "GET programs":
                return answer("ok", "programs", data.get("programs"), "program_categories", used("program_categories", "program_category_ids", items("programs")));
            case "GET programs/#/schedule": return schedule(q, Integer.parseInt(p.get(1)));
            case "GET news": return news(q);
            case "GET notifications": return answer("ok", "push_notifications", data.get("push_notifications"));
            case "GET newsletter_issues": return answer("ok", "newsletter_issues", data.get("newsletter_issues"));
            case "GET contacts": return contacts(q);
            case "GET contacts/filters":
                return q.user == null ? notAuthenticated("invalid_session") : answer("ok", "contact_filters", data.get("contact_filters"));
            case "GET organizations": return organizations(q);
            case "GET locations":
                return answer("ok", "attributes", data.get("attributes"), "locations", data.get("locations"), "bed_groups", data.get("bed_groups"));
            case "POST locations/report_no_results_found": return report(q);
            case "POST statistics": return submitStatistics(q);
            case "GET conversations": return conversations(q);
            case "POST conversations": return startConversation(q);
            case "POST conversations/#/messages": return uploadMessage(q, Integer.parseInt(p.get(1)));
            default: return null;
        }
    }

    /** The path with numeric segments replaced by "#" ("3.html" becomes "#.html"). */
    static String route(List<String> path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path) sb.append(sb.length() > 0 ? "/" : "").append(s.replaceFirst("^\\d+(?=$|\\.[a-z]+$)", "#"));
        return sb.toString();
    }

    // MARK: - Session, PIN and password

    private MockResponse login(Req q) {
        JsonObject credentials = q.json != null && q.json.has("user") ? q.json.getAsJsonObject("user") : new JsonObject();
        JsonObject user = userByEmail(str(credentials, "email"));
        String password = str(credentials, "password");
        if (user == null || password == null || !password.equals(str(user, "password"))) return answer("error");

        String session = UUID.randomUUID().toString();
        sessions.put(session, id(user));
        JsonObject o = obj("status", "ok", "user_id", id(user));
        if (str(user, "pin") == null) o.addProperty("code", "user_pin_not_set");
        return json(200, o).addHeader("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Max-Age=2592000; HttpOnly");
    }

    private MockResponse setPin(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        JsonObject user = find("users", q.user);
        if (str(user, "pin") != null) return answer("pin_already_set");
        return savePin(user, q.p("pin"));
    }

    private MockResponse changePin(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        JsonObject user = find("users", q.user);
        String password = q.json != null ? str(q.json, "password") : null;
        if (password == null || !password.equals(str(user, "password"))) return answer("invalid password");
        return savePin(user, str(q.json, "pin"));
    }

    private MockResponse savePin(JsonObject user, String pin) {
        if (pin == null || !pin.matches("\\d{4,}")) return answer("invoerfouten", "message", "De pincode moet uit minstens vier cijfers bestaan");
        user.addProperty("pin", pin);
        tokens.values().removeAll(Collections.singleton(id(user)));
        return answer("ok", "auth_token", issueToken(id(user)));
    }

    private MockResponse authToken(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        String pin = str(find("users", q.user), "pin");
        if (pin == null || !pin.equals(q.p("pin"))) return answer("invalid pin");
        return answer("ok", "auth_token", issueToken(q.user));
    }

    private String issueToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    private MockResponse changePassword(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        JsonObject user = find("users", q.user);
        String oldPassword = q.p("old_password"), newPassword = q.p("new_password");
        if (isEmpty(oldPassword) || isEmpty(newPassword)) return answer("missing password");
        if (!oldPassword.equals(str(user, "password"))) return answer("invalid password");
        return savePassword(user, newPassword);
    }

    private MockResponse resetPassword(Req q) {
        Integer userId = resetTokens.get(String.valueOf(q.p("reset_password_token")));
        if (userId == null) return answer("invalid token");
        String newPassword = q.p("new_password");
        if (isEmpty(newPassword)) return answer("missing password");
        if (newPassword.length() >= 6) resetTokens.remove(q.p("reset_password_token"));
        return savePassword(find("users", userId), newPassword);
    }

    private MockResponse savePassword(JsonObject user, String password) {
        if (password.length() < 6) return answer("invoerfouten", "message", "Het nieuwe wachtwoord moet minstens 6 tekens lang zijn");
        user.addProperty("password", password);
        return answer("ok");
    }

    /** Null when the request carries a valid PIN token of its session's user, else the code the app knows. */
    String pinCheck(Req q) {
        if (q.user == null) return "invalid_session";
        if (str(find("users", q.user), "pin") == null) return "user_pin_not_set";
        String token = q.raw.getHeader("Authentication-token");
        if (isEmpty(token)) return "missing_authentication_token";
        return q.user.equals(tokens.get(token)) ? null : "invalid_authentication_token";
    }

    boolean isProtected(JsonObject document) {
        for (JsonElement type : data.getAsJsonArray("protected_document_types")) {
            if (type.getAsString().equals(str(document, "document_type"))) return true;
        }
        return false;
    }

    // MARK: - Content

    private MockResponse documents(Req q) {
        List<String> types = q.all("document_types");
        String pinError = pinCheck(q);
        List<JsonObject> documents = new ArrayList<>();
        for (JsonObject d : items("documents")) {
            boolean wanted = types.isEmpty() ? (pinError == null || !isProtected(d)) : types.contains(str(d, "document_type"));
            if (!wanted) continue;
            if (isProtected(d) && pinError != null) return notAuthenticated(pinError);
            documents.add(d);
        }
        return answer("ok", "documents", documents, "document_categories", used("document_categories", "document_category_ids", documents));
    }

    private MockResponse events(Req q) {
        String group = q.p("event_target_group");
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject e : items("events")) {
            if (group == null || strings(e.getAsJsonArray("target_groups")).contains(group)) events.add(e);
        }
        return answer("ok", "user_group_filter_collection", data.get("user_groups"), "events", events);
    }

    private MockResponse schedule(Req q, int programId) {
        JsonObject program = find("programs", programId);
        if (program == null) return new MockResponse().setResponseCode(404);
        List<JsonObject> sections = new ArrayList<>(), programItems = new ArrayList<>();
        Set<Integer> sectionIds = new LinkedHashSet<>();
        for (JsonObject s : items("program_item_sections")) {
            if (s.get("program_id").getAsInt() == programId && sectionIds.add(id(s))) sections.add(s);
        }
        for (JsonObject i : items("program_items")) {
            if (sectionIds.contains(i.get("program_item_section_id").getAsInt())) programItems.add(i);
        }
        List<JsonObject> programs = Collections.singletonList(program);
        return answer("ok", "program_categories", used("program_categories", "program_category_ids", programs), "programs", programs,
                "program_item_sections", sections, "program_items", programItems);
    }

    private MockResponse news(Req q) {
        List<String> categories = q.all("categories");
        List<JsonObject> news = new ArrayList<>();
        for (JsonObject n : items("news_items")) {
            JsonObject category = find("news_item_categories", n.get("news_item_category_id").getAsInt());
            boolean match = categories.isEmpty();
            for (String c : categories) match |= c.equals(String.valueOf(id(category))) || c.equalsIgnoreCase(str(category, "title"));
            if (match) news.add(n);
        }
        return answer("ok", "news_item_categories", data.get("news_item_categories"), "news_items", news);
    }

    private MockResponse contacts(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        List<JsonObject> contacts = new ArrayList<>();
        for (JsonObject c : items("contacts")) {
            if (matches(q, c, q.p("keyword"), "name", "list_name")) contacts.add(contactJSON(c, q.user));
        }
        return answer("ok", "contact_categories", used("contact_categories", "contact_category_ids", contacts), "contacts", contacts);
    }

    private MockResponse organizations(Req q) {
        List<JsonObject> organizations = new ArrayList<>();
        for (JsonObject o : items("organizations")) {
            if (matches(q, o, q.p("keyword"), "name")) organizations.add(o);
        }
        return answer("ok", "organization_categories", used("organization_categories", "organization_category_ids", organizations),
                "organizations", organizations);
    }

    /** The keyword is found in one of the fields, and each filters[key] value in the item's field key. */
    private boolean matches(Req q, JsonObject item, String keyword, String... fields) {
        boolean found = isEmpty(keyword);
        for (String field : fields) found |= contains(str(item, field), keyword);
        for (Map.Entry<String, List<String>> param : q.params.entrySet()) {
            Matcher m = Pattern.compile("filters\\[(.+)]").matcher(param.getKey());
            if (m.matches() && !isEmpty(param.getValue().get(0)) && !contains(str(item, m.group(1)), param.getValue().get(0))) return false;
        }
        return found;
    }

    /** A contact as the app reads it, with what the asking user may do with it. */
    JsonObject contactJSON(JsonObject contact, Integer userId) {
        JsonObject o = contact.deepCopy();
        Integer contactUser = contact.get("user_id").isJsonNull() ? null : contact.get("user_id").getAsInt();
        o.addProperty("can_edit", userId != null && find("users", userId).get("contact_id").getAsInt() == id(contact));
        o.addProperty("can_start_conversation", userId != null && contactUser != null && !contactUser.equals(userId));
        String photo = "api/contacts/" + id(contact) + "/photo.png?scale=";
        o.add("thumbnail_urls", contact.get("photo").getAsBoolean() ? obj("1", photo + 1, "2", photo + 2, "3", photo + 3) : JsonNull.INSTANCE);
        return o;
    }

    private MockResponse search(Req q, String query) {
        List<String> contentTypes = q.all("content_types[]"), documentTypes = q.all("document_types[]");
        JsonObject rs = obj("status", "ok");
        if (contentTypes.contains("documents")) {
            List<JsonObject> documents = new ArrayList<>();
            for (JsonObject d : items("documents")) {
                if ((documentTypes.isEmpty() || documentTypes.contains(str(d, "document_type"))) && (!isProtected(d) || pinCheck(q) == null)
                        && (contains(str(d, "title"), query) || contains(str(d, "body"), query))) documents.add(d);
            }
            rs.add("document_categories", used("document_categories", "document_category_ids", documents));
            rs.add("documents", GSON.toJsonTree(documents));
        }
        if (contentTypes.contains("program_items")) {
            List<JsonObject> programItems = new ArrayList<>(), sections = new ArrayList<>(), programs = new ArrayList<>();
            for (JsonObject i : items("program_items")) {
                if (!contains(str(i, "title"), query) && !contains(str(i, "description"), query)) continue;
                programItems.add(i);
                JsonObject section = find("program_item_sections", i.get("program_item_section_id").getAsInt());
                if (!sections.contains(section)) sections.add(section);
                JsonObject program = find("programs", section.get("program_id").getAsInt());
                if (!programs.contains(program)) programs.add(program);
            }
            rs.add("program_categories", used("program_categories", "program_category_ids", programs));
            rs.add("programs", GSON.toJsonTree(programs));
            rs.add("program_item_sections", GSON.toJsonTree(sections));
            rs.add("program_items", GSON.toJsonTree(programItems));
        }
        if (contentTypes.contains("contacts") && q.user != null) {
            List<JsonObject> contacts = new ArrayList<>();
            for (JsonObject c : items("contacts")) {
                if (contains(str(c, "name"), query)) contacts.add(contactJSON(c, q.user));
            }
            rs.add("contact_categories", used("contact_categories", "contact_category_ids", contacts));
            rs.add("contacts", GSON.toJsonTree(contacts));
        }
        return json(200, rs);
    }

    // MARK: - Recorded submissions

    private MockResponse report(Req q) {
        List<JsonObject> filters = new ArrayList<>();
        for (int i = 0; q.p("filters[" + i + "][key]") != null; i++) filters.add(obj("key", q.p("filters[" + i + "][key]"), "value", q.p("filters[" + i + "][value]")));
        reports.add(obj("result_type", q.p("result_type"), "filters", filters, "user_id", q.user));
        return answer("ok");
    }

    private MockResponse submitStatistics(Req q) {
        if (q.json == null || !q.json.has("statistics")) return json(400, obj("status", "error"));
        for (JsonElement row : q.json.getAsJsonArray("statistics")) {
            JsonObject statistic = row.getAsJsonObject().deepCopy();
            statistic.add("user", q.json.get("user"));
            statistic.add("device_type", q.json.get("device_type"));
            statistics.add(statistic);
        }
        return answer("ok");
    }

    // MARK: - Conversations

    private MockResponse conversations(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        List<JsonObject> conversations = new ArrayList<>();
        for (JsonObject c : items("conversations")) {
            if (ints(c.getAsJsonArray("participant_ids")).contains(q.user)) conversations.add(conversationJSON(c, q.user));
        }
        return answer("ok", "conversations", conversations);
    }

    private MockResponse startConversation(Req q) {
        if (q.user == null) return notAuthenticated("invalid_session");
        Set<Integer> participants = new LinkedHashSet<>(Collections.singleton(q.user));
        for (String userId : q.all("conversation[user_ids][]")) {
            if (!userId.matches("\\d+") || find("users", Integer.parseInt(userId)) == null) return answer("error");
            participants.add(Integer.parseInt(userId));
        }
        if (participants.size() < 2) return answer("error");

        JsonObject conversation = null;
        for (JsonObject c : items("conversations")) {
            if (new LinkedHashSet<>(ints(c.getAsJsonArray("participant_ids"))).equals(participants)) conversation = c;
        }
        if (conversation == null) {
            conversation = obj("id", nextId("conversations"), "participant_ids", participants, "read", new JsonObject(), "messages", new JsonArray());
            data.getAsJsonArray("conversations").add(conversation);
        }
        return answer("ok", "conversations", Collections.singletonList(conversationJSON(conversation, q.user)));
    }

    private MockResponse uploadMessage(Req q, int conversationId) {
        if (q.user == null) return notAuthenticated("invalid_session");
        JsonObject conversation = find("conversations", conversationId);
        if (conversation == null || !ints(conversation.getAsJsonArray("participant_ids")).contains(q.user)) return json(403, obj("status", "error"));
        if (q.raw.getBodySize() > MAX_UPLOAD_BYTES) return json(413, obj("status", "error", "message", "De bijlagen zijn te groot"));
        String text = "";
        List<String> attachments = new ArrayList<>();
        for (String[] part : multipart(String.valueOf(q.raw.getHeader("Content-Type")), q.raw.getBody().clone().readByteArray())) {
            if (part[0].equals("conversation_message[text]")) text = part[2];
            else if (part[0].startsWith("conversation_message[attachments]")) attachments.add(part[1]);
        }
        addMessage(conversation, q.user, text, attachments);
        return answer("ok");
    }

    JsonObject conversationJSON(JsonObject conversation, int userId) {
        StringBuilder title = new StringBuilder();
        for (Integer participant : ints(conversation.getAsJsonArray("participant_ids"))) {
            if (participant != userId) title.append(title.length() > 0 ? ", " : "").append(userName(participant));
        }
        return obj("id", id(conversation), "title", title.toString(), "unread_messages_count", unread(conversation, userId));
    }

    String userName(int userId) {
        for (JsonObject c : items("contacts")) {
            if (!c.get("user_id").isJsonNull() && c.get("user_id").getAsInt() == userId) return str(c, "name");
        }
        return str(find("users", userId), "email");
    }

    private void addMessage(JsonObject conversation, int userId, String text, List<String> attachments) {
        int messageId = 1;
        for (JsonObject c : items("conversations")) {
            for (JsonElement m : c.getAsJsonArray("messages")) messageId = Math.max(messageId, id(m.getAsJsonObject()) + 1);
        }
        conversation.getAsJsonArray("messages").add(obj("id", messageId, "user_id", userId, "text", text,
                "date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()), "attachments", attachments));
        markRead(conversation, userId);
    }

    private int unread(JsonObject conversation, int userId) {
        JsonObject read = conversation.getAsJsonObject("read");
        int readUpTo = read.has("" + userId) ? read.get("" + userId).getAsInt() : 0, count = 0;
        for (JsonElement m : conversation.getAsJsonArray("messages")) {
            if (id(m.getAsJsonObject()) > readUpTo && m.getAsJsonObject().get("user_id").getAsInt() != userId) count++;
        }
        return count;
    }

    private int totalUnread(int userId) {
        int count = 0;
        for (JsonObject c : items("conversations")) {
            if (ints(c.getAsJsonArray("participant_ids")).contains(userId)) count += unread(c, userId);
        }
        return count;
    }

    private void markRead(JsonObject conversation, int userId) {
        JsonArray messages = conversation.getAsJsonArray("messages");
        if (messages.size() > 0) conversation.getAsJsonObject("read").addProperty("" + userId, id(messages.get(messages.size() - 1).getAsJsonObject()));
    }

    // MARK: - ActionCable

    /** One socket connection; its user comes from the session cookie of the upgrade request. */
    private final class Cable extends WebSocketListener {
        final Integer user;
        WebSocket socket;
        final Map<String, Integer> subscriptions = new HashMap<>();

        Cable(Integer user) { this.user = user; }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (ConferenceServer.this) {
                socket = webSocket;
                cables.add(this);
            }
            webSocket.send("{\"type\":\"welcome\"}");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (ConferenceServer.this) {
                cableCommand(this, JsonParser.parseString(text).getAsJsonObject());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            onFailure(webSocket, null, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (ConferenceServer.this) {
                cables.remove(this);
            }
        }
    }

    private void cableCommand(Cable cable, JsonObject frame) {
        String identifier = str(frame, "identifier"), command = str(frame, "command");
        JsonObject channel = JsonParser.parseString(identifier).getAsJsonObject();
        if ("subscribe".equals(command)) {
            JsonObject conversation = "ConversationsChannel".equals(str(channel, "channel")) && channel.has("conversation_id")
                    ? find("conversations", channel.get("conversation_id").getAsInt()) : null;
            boolean confirmed = conversation != null && cable.user != null && ints(conversation.getAsJsonArray("participant_ids")).contains(cable.user);
            if (confirmed) cable.subscriptions.put(identifier, id(conversation));
            cable.socket.send(obj("identifier", identifier, "type", confirmed ? "confirm_subscription" : "reject_subscription").toString());
        } else if ("unsubscribe".equals(command)) {
            cable.subscriptions.remove(identifier);
        } else if ("message".equals(command) && cable.subscriptions.containsKey(identifier)) {
            JsonObject action = JsonParser.parseString(str(frame, "data")).getAsJsonObject();
            JsonObject conversation = find("conversations", cable.subscriptions.get(identifier));
            String name = String.valueOf(str(action, "action"));
            cableActions.add(name);
            switch (name) {
                case "join":
                    markRead(conversation, cable.user);
                    sendUnreadCount(cable, identifier);
                    break;
                case "started_typing":
                case "stopped_typing":
                    for (Cable other : cables) {
                        for (Map.Entry<String, Integer> s : other.subscriptions.entrySet()) {
                            if (other != cable && s.getValue() == id(conversation)) other.socket.send(cableMessage(s.getKey(), name, cable.user).toString());
                        }
                    }
                    break;
                case "send_message":
                    addMessage(conversation, cable.user, String.valueOf(str(action, "text")), Collections.<String>emptyList());
                    acknowledge(conversation, cable.user);
                    break;
                case "uploaded_message_with_attachment":
                    acknowledge(conversation, cable.user);
                    break;
            }
        }
    }

    /** Every subscriber of the conversation hears the acknowledgement and its own new unread count. */
    private void acknowledge(JsonObject conversation, int sender) {
        for (Cable cable : cables) {
            for (Map.Entry<String, Integer> s : cable.subscriptions.entrySet()) {
                if (s.getValue() != id(conversation)) continue;
                markRead(conversation, cable.user);
                cable.socket.send(cableMessage(s.getKey(), "acknowledgement", sender).toString());
                sendUnreadCount(cable, s.getKey());
            }
        }
    }

    private void sendUnreadCount(Cable cable, String identifier) {
        cable.socket.send(obj("identifier", identifier, "message", obj("message", "updated_unread_messages_count", "user_id", cable.user,
                "unread_conversation_messages_count", totalUnread(cable.user))).toString());
    }

    private static JsonObject cableMessage(String identifier, String message, int userId) {
        return obj("identifier", identifier, "message", obj("message", message, "user_id", userId));
    }

    // MARK: - Requests and answers

    /** A request with its path segments, query and form (or JSON) parameters and its session's user. */
    final class Req {
        final RecordedRequest raw;
        final List<String> path = new ArrayList<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final JsonObject json;
        final Integer user;
        final String base;

        Req(RecordedRequest raw) {
            this.raw = raw;
            HttpUrl url = raw.getRequestUrl();
            for (String segment : url.encodedPathSegments()) if (!segment.isEmpty()) path.add(decode(segment));
            for (String name : url.queryParameterNames()) params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(url.queryParameterValues(name));
            String type = String.valueOf(raw.getHeader("Content-Type")), body = raw.getBody().clone().readUtf8();
            JsonObject json = null;
            if (type.startsWith("application/json") && !body.isEmpty()) {
                json = JsonParser.parseString(body).getAsJsonObject();
            } else if (type.startsWith("application/x-www-form-urlencoded") && !body.isEmpty()) {
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            this.json = json;
            Integer user = null;
            for (String cookie : String.valueOf(raw.getHeader("Cookie")).split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) user = sessions.get(kv[1]);
            }
            this.user = user;
            String host = raw.getHeader("Host");
            base = host != null ? "http://" + host : BASE_URL;
        }

        String method() { return raw.getMethod(); }
        boolean is(String method) { return method.equals(raw.getMethod()); }
        String p(String key) { List<String> v = params.get(key); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> all(String key) { return params.containsKey(key) ? params.get(key) : Collections.<String>emptyList(); }
    }

    static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /** An object of the given keys and values (JSON elements, strings, numbers, booleans, lists or null). */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    /** The app's answer {"status": status, key: value, ...}. */
    static MockResponse answer(String status, Object... keysAndValues) {
        JsonObject o = obj(keysAndValues);
        o.addProperty("status", status);
        return json(200, o);
    }

    static MockResponse notAuthenticated(String code) {
        return answer("not_authenticated", "code", code);
    }

    /** Multipart parts as {name, file name or null, value}. */
    static List<String[]> multipart(String contentType, byte[] body) {
        List<String[]> parts = new ArrayList<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0];
        for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = chunk.substring(0, split), value = chunk.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            parts.add(new String[]{name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)});
        }
        return parts;
    }

    // MARK: - Data helpers

    List<JsonObject> items(String key) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) items.add(e.getAsJsonObject());
        return items;
    }

    JsonObject find(String key, int id) {
        for (JsonObject o : items(key)) if (id(o) == id) return o;
        return null;
    }

    private int nextId(String key) {
        int next = 1;
        for (JsonObject o : items(key)) next = Math.max(next, id(o) + 1);
        return next;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : items("users")) if (email != null && email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    /** The categories (of list key) that the items name in their idsKey. */
    JsonElement used(String key, String idsKey, List<JsonObject> items) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonObject item : items) ids.addAll(ints(item.getAsJsonArray(idsKey)));
        List<JsonObject> categories = new ArrayList<>();
        for (JsonObject c : items(key)) if (ids.contains(id(c))) categories.add(c);
        return GSON.toJsonTree(categories);
    }

    static List<Integer> ints(JsonArray a) {
        List<Integer> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsInt());
        return l;
    }

    static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    static int id(JsonObject o) { return o.get("id").getAsInt(); }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    static boolean contains(String text, String part) {
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
