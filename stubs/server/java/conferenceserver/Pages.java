/*
 * Part of the stand-in conference server (see ConferenceServer): the HTML pages that the app's web
 * views load, contact photos, PDFs and the offline package, generated from the live data.
 */
package conferenceserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static conferenceserver.ConferenceServer.id;
import static conferenceserver.ConferenceServer.obj;
import static conferenceserver.ConferenceServer.ints;
import static conferenceserver.ConferenceServer.str;

final class Pages {

    private final ConferenceServer s;

    Pages(ConferenceServer server) {
        this.s = server;
    }

    MockResponse handle(ConferenceServer.Req q) {
        List<String> p = q.path;
        int id = p.size() > 2 ? number(p.get(2)) : 0;
        switch (q.method() + " " + ConferenceServer.route(p)) {
            case "GET api/programs/#/schedule/#.html": {
                JsonObject item = s.find("program_items", number(p.get(4)));
                JsonObject section = item == null ? null : s.find("program_item_sections", item.get("program_item_section_id").getAsInt());
                if (section == null || section.get("program_id").getAsInt() != id) return null;
                String when = item.get("hide_date_time").getAsBoolean() ? "" : "<p>" + date(item) + "</p>";
                return html(str(item, "title"), when + "<p>" + esc(str(section, "title")) + " &ndash; "
                        + esc(str(s.find("programs", id), "title")) + "</p><p>" + esc(str(item, "description")) + "</p>");
            }
            case "GET api/news/#.html": return textPage(s.find("news_items", number(p.get(2))), true);
            case "GET api/notifications/#.html": return textPage(s.find("push_notifications", number(p.get(2))), true);
            case "GET api/newsletter_issues/#.html": return textPage(s.find("newsletter_issues", number(p.get(2))), false);
            case "GET api/events/#.html": {
                JsonObject event = s.find("events", number(p.get(2)));
                if (event == null) return null;
                List<String> groups = new ArrayList<>();
                for (JsonObject g : s.items("user_groups")) {
                    if (ConferenceServer.strings(event.getAsJsonArray("target_groups")).contains(str(g, "value"))) groups.add(esc(str(g, "title")));
                }
                return html(str(event, "title"), "<p>" + date(event) + "</p><p>Voor: " + String.join(", ", groups) + "</p><p>" + esc(str(event, "body")) + "</p>");
            }
            case "GET api/organizations/#.html": return organization(q, s.find("organizations", number(p.get(2))));
            case "GET api/locations/#.html": return location(s.find("locations", number(p.get(2))));
            case "GET api/documents/#.html":
            case "GET api/documents/#.pdf": {
                JsonObject document = s.find("documents", number(p.get(2)));
                if (document == null || !str(document, "content_url").endsWith("/" + p.get(2))) return null;
                String error = s.isProtected(document) ? s.pinCheck(q) : null;
                if (error != null) return forbidden(error);
                return p.get(2).endsWith(".pdf") ? pdf(document) : html(str(document, "title"), "<p>" + esc(str(document, "body")) + "</p>");
            }
            case "GET api/contacts/#.html": return contact(q, s.find("contacts", number(p.get(2))));
            case "GET api/contacts/#/edit.html":
            case "POST api/contacts/#/edit.html": return editContact(q, s.find("contacts", id));
            case "GET api/contacts/#/photo.png": {
                String scale = q.p("scale");
                return s.find("contacts", id) == null ? null : png(48 * (scale != null ? Integer.parseInt(scale) : 1), id);
            }
            case "GET api/conversations/#/messages.html": return messages(q, s.find("conversations", id));
            case "GET api/1.0.0/settings.html": return settings(q);
            case "GET api/1.0.0/pages/info.html": return info(q);
            case "GET api/1.0.0/pages/over.html":
                return html("Over het congres", "<p>Het jaarcongres van de vereniging, dit jaar in de Jaarbeurs Utrecht.</p>");
            case "GET api/1.0.0/pages/programmaboekje.pdf":
                return pdf(obj("title", "Programmaboekje", "body", "Het programma van beide congresdagen."));
            case "GET api/1.0.0/pages/plattegrond.png": return png(200, 0);
            case "GET api/1.0.0/offline/package.zip": return offlinePackage();
            case "GET gebruiker/wachtwoord/new":
                return html("Wachtwoord vergeten", "<form method=\"post\" action=\"/gebruiker/wachtwoord\"><p>E-mailadres: "
                        + "<input type=\"email\" name=\"email\"></p><p><input type=\"submit\" value=\"Verstuur\"></p></form>");
            case "POST gebruiker/wachtwoord": {
                String token = s.issueResetToken(q.p("email"));
                if (token == null) return html("Wachtwoord vergeten", "<p>Dit e-mailadres is onbekend.</p>");
                return html("Wachtwoord vergeten", "<p>Er is een e-mail verstuurd naar " + esc(q.p("email")) + " met deze link:</p><p><a href=\""
                        + scheme(q) + "://resetpassword?reset_password_token=" + token + "\">Wachtwoord opnieuw instellen</a></p>");
            }
            case "GET gebruiker/inschrijven":
                return html("Inschrijven", "<p>Inschrijven voor het congres kan via het secretariaat: "
                        + "<a href=\"mailto:secretariaat@example.com\">secretariaat@example.com</a>.</p>");
            default: return null;
        }
    }

    private MockResponse textPage(JsonObject item, boolean dated) {
        if (item == null) return null;
        return html(str(item, "title"), (dated ? "<p>" + date(item) + "</p>" : "") + "<p>" + esc(str(item, "body")) + "</p>");
    }

    private MockResponse organization(ConferenceServer.Req q, JsonObject organization) {
        if (organization == null) return null;
        StringBuilder body = new StringBuilder("<p>").append(esc(titles("organization_categories", organization.getAsJsonArray("organization_category_ids"))))
                .append("</p><p>").append(esc(str(organization, "city"))).append("</p><ul>");
        for (JsonObject location : s.items("locations")) {
            if (location.get("organization_id").getAsInt() == id(organization)) {
                body.append("<li><a href=\"/").append(str(location, "content_url")).append("\">").append(esc(str(location, "name"))).append("</a></li>");
            }
        }
        body.append("</ul><p><a href=\"").append(mapURL(q, "[{\"map_type\":\"locations\",\"hide_filters\":false,\"hide_unavailable\":false}]"))
                .append("\">Toon alle locaties op de kaart</a></p>");
        return html(str(organization, "name"), body.toString());
    }

    private MockResponse location(JsonObject location) {
        if (location == null) return null;
        StringBuilder body = new StringBuilder("<p>").append(esc(str(location, "address1"))).append("<br>");
        if (str(location, "address2") != null) body.append(esc(str(location, "address2"))).append("<br>");
        body.append(esc(str(location, "postal_code"))).append(" ").append(esc(str(location, "city"))).append("</p>")
                .append("<p>Organisatie: ").append(esc(str(s.find("organizations", location.get("organization_id").getAsInt()), "name"))).append("</p>")
                .append(attributeList(location.getAsJsonArray("attribute_values")));
        for (JsonObject bedGroup : s.items("bed_groups")) {
            if (bedGroup.get("location_id").getAsInt() != id(location)) continue;
            String current = str(bedGroup, "current_capacity");
            body.append("<h2>").append(esc(str(bedGroup, "name"))).append("</h2><p>Beschikbaar: ").append(current != null ? current : "onbekend")
                    .append(" van ").append(str(bedGroup, "maximum_capacity")).append("</p>").append(attributeList(bedGroup.getAsJsonArray("attribute_values")));
        }
        return html(str(location, "name"), body.toString());
    }

    private String attributeList(JsonArray values) {
        StringBuilder list = new StringBuilder("<ul>");
        for (JsonElement v : values) {
            JsonObject value = v.getAsJsonObject();
            list.append("<li>").append(esc(str(s.find("attributes", value.get("attribute_id").getAsInt()), "label"))).append(": ")
                    .append(esc(str(value, "value"))).append("</li>");
        }
        return list.append("</ul>").toString();
    }

    private MockResponse contact(ConferenceServer.Req q, JsonObject contact) {
        if (contact == null) return null;
        if (q.user == null) return forbidden("invalid_session");
        JsonObject c = s.contactJSON(contact, q.user);
        StringBuilder body = new StringBuilder();
        if (c.get("thumbnail_urls").isJsonObject()) body.append("<p><img src=\"/").append(str(c.getAsJsonObject("thumbnail_urls"), "2")).append("\" width=\"96\"></p>");
        body.append("<p>").append(esc(titles("contact_categories", contact.getAsJsonArray("contact_category_ids")))).append("</p>")
                .append("<p>").append(esc(str(contact, "organization"))).append(", ").append(esc(str(contact, "city"))).append("</p>")
                .append("<p><a href=\"mailto:").append(esc(str(contact, "email"))).append("\">").append(esc(str(contact, "email"))).append("</a><br>")
                .append("<a href=\"tel:").append(esc(str(contact, "phone"))).append("\">").append(esc(str(contact, "phone"))).append("</a></p>");
        if (c.get("can_start_conversation").getAsBoolean()) {
            body.append("<p><a href=\"").append(scheme(q)).append("://start-conversation\">Stuur een bericht</a></p>");
        }
        if (c.get("can_edit").getAsBoolean()) body.append("<p><a href=\"/api/contacts/").append(id(contact)).append("/edit.html\">Gegevens wijzigen</a></p>");
        return html(str(contact, "name"), body.toString());
    }

    private static final String[] CONTACT_FIELDS = {"name", "email", "phone", "city", "organization"};

    /** The form to change one's own contact; saving it tells the app the changed contact and closes the page. */
    private MockResponse editContact(ConferenceServer.Req q, JsonObject contact) {
        if (contact == null) return null;
        if (q.user == null) return forbidden("invalid_session");
        if (!s.contactJSON(contact, q.user).get("can_edit").getAsBoolean()) return new MockResponse().setResponseCode(403).setBody("Geen toegang");
        if (q.is("POST")) {
            for (String field : CONTACT_FIELDS) if (!ConferenceServer.isEmpty(q.p(field))) contact.addProperty(field, q.p(field));
            List<JsonObject> contacts = Collections.singletonList(s.contactJSON(contact, q.user));
            JsonObject modified = obj("base_url", q.base, "objects",
                    obj("contact_categories", s.used("contact_categories", "contact_category_ids", contacts), "contacts", contacts));
            return html("Opgeslagen", "<p>Uw gegevens zijn opgeslagen.</p><script>android.objectsModified(JSON.stringify("
                    + new Gson().toJson(modified) + "));android.close();</script>");
        }
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"/api/contacts/" + id(contact) + "/edit.html\">");
        for (String field : CONTACT_FIELDS) {
            form.append("<p>").append(field).append(": <input name=\"").append(field).append("\" value=\"").append(esc(str(contact, field))).append("\"></p>");
        }
        return html("Gegevens wijzigen", form.append("<p><input type=\"submit\" value=\"Opslaan\"></p></form>").toString());
    }

    private MockResponse messages(ConferenceServer.Req q, JsonObject conversation) {
        if (conversation == null) return null;
        if (q.user == null) return forbidden("invalid_session");
        if (!ints(conversation.getAsJsonArray("participant_ids")).contains(q.user)) return new MockResponse().setResponseCode(403).setBody("Geen toegang");
        StringBuilder body = new StringBuilder();
        for (JsonElement m : conversation.getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            int sender = message.get("user_id").getAsInt();
            body.append("<div class=\"").append(sender == q.user ? "own" : "other").append("\"><p><b>").append(esc(s.userName(sender)))
                    .append("</b> ").append(date(message)).append("</p><p>").append(esc(str(message, "text"))).append("</p>");
            for (JsonElement a : message.getAsJsonArray("attachments")) body.append("<p>Bijlage: ").append(esc(a.getAsString())).append("</p>");
            body.append("</div>");
        }
        return html(s.conversationJSON(conversation, q.user).get("title").getAsString(), body.toString());
    }

    private MockResponse settings(ConferenceServer.Req q) {
        String scheme = scheme(q), capabilities = String.valueOf(q.raw.getHeader("Capabilities"));
        StringBuilder body = new StringBuilder();
        if (q.user == null) {
            body.append("<p>U bent niet ingelogd.</p><ul><li><a href=\"").append(scheme).append("://login\">Inloggen</a></li>")
                    .append("<li><a href=\"/gebruiker/wachtwoord/new\">Wachtwoord vergeten</a></li></ul>");
        } else {
            JsonObject user = s.find("users", q.user);
            body.append("<p>Ingelogd als ").append(esc(s.userName(q.user))).append(" (").append(esc(str(user, "email"))).append(")</p><ul>");
            if (capabilities.contains("change_password")) body.append("<li><a href=\"").append(scheme).append("://changepassword\">Wachtwoord wijzigen</a></li>");
            if (capabilities.contains("change_pin") && str(user, "pin") != null) body.append("<li><a href=\"").append(scheme).append("://changepin\">Pincode wijzigen</a></li>");
            body.append("<li><a href=\"").append(scheme).append("://logout\">Uitloggen</a></li></ul>");
        }
        return html("Instellingen", body.toString());
    }

    private MockResponse info(ConferenceServer.Req q) {
        String scheme = scheme(q);
        return html("Informatie", "<ul>"
                + "<li><a href=\"programmaboekje.pdf\">Programmaboekje (PDF)</a></li>"
                + "<li><a href=\"plattegrond.png\">Plattegrond</a></li>"
                + "<li><a href=\"over.html\">Over het congres</a></li>"
                + "<li><a href=\"mailto:secretariaat@example.com\">Mail het secretariaat</a></li>"
                + "<li><a href=\"tel:+31301234567\">Bel het secretariaat</a></li>"
                + "<li><a href=\"" + mapURL(q, "[{\"map_type\":\"locations\",\"hide_filters\":false,\"hide_unavailable\":false,"
                        + "\"preset_filters\":[{\"key\":\"1\",\"value\":\"Ziekenhuis\"}]},{\"map_type\":\"bed_groups\",\"hide_filters\":false,\"hide_unavailable\":true}]")
                + "\">Ziekenhuizen en bedden op de kaart</a></li>"
                + "<li><a href=\"" + scheme + "://login\">Inloggen</a></li>"
                + "<li><a href=\"" + scheme + "://logout\">Uitloggen</a></li>"
                + "<li><a href=\"" + scheme + "://changepassword\">Wachtwoord wijzigen</a></li>"
                + "<li><a href=\"" + scheme + "://changepin\">Pincode wijzigen</a></li>"
                + "</ul>");
    }

    /** Documents that need no PIN, with their pages, as the offline package LocalContentProvider unpacks. */
    private MockResponse offlinePackage() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<JsonObject> documents = new ArrayList<>();
            for (JsonObject d : s.items("documents")) {
                if (s.isProtected(d)) continue;
                JsonObject document = d.deepCopy();
                String url = str(d, "content_url"), file = "documents/" + url.substring(url.lastIndexOf('/') + 1);
                document.addProperty("content_url", file);
                documents.add(document);
                zip.putNextEntry(new ZipEntry(file));
                zip.write(file.endsWith(".pdf") ? pdfBytes(d) : page(str(d, "title"), "<p>" + esc(str(d, "body")) + "</p>").getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("content.json"));
            zip.write(obj("document_categories", s.used("document_categories", "document_category_ids", documents), "documents", documents)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "application/zip").setBody(new Buffer().write(bytes.toByteArray()));
    }

    // MARK: - Helpers

    private String titles(String key, JsonArray ids) {
        List<String> titles = new ArrayList<>();
        for (Integer categoryId : ints(ids)) {
            JsonObject category = s.find(key, categoryId);
            titles.add(category.has("title") ? str(category, "title") : str(category, "name"));
        }
        return String.join(", ", titles);
    }

    /** The app's own URL scheme, as the web view names it in its X-App-URL-Scheme header. */
    private static String scheme(ConferenceServer.Req q) {
        String scheme = q.raw.getHeader("X-App-URL-Scheme");
        return scheme != null ? scheme : "conferenceapp";
    }

    private static String mapURL(ConferenceServer.Req q, String displayModes) {
        try {
            return scheme(q) + "://map/" + URLEncoder.encode("{\"base_url\":\"" + q.base + "\",\"display_modes\":" + displayModes + "}", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(String segment) {
        String digits = segment.replaceFirst("\\..*$", "");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
    }

    private static String date(JsonObject item) {
        return str(item, "date").substring(0, 16).replace('T', ' ');
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static MockResponse html(String title, String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page(title, body));
    }

    /** What a web view gets for content behind a login or PIN: 403 with the code in the ErrorCode header. */
    private static MockResponse forbidden(String code) {
        return html("Geen toegang", "<p>Om deze inhoud te bekijken dient u eerst in te loggen.</p>").setResponseCode(403).setHeader("ErrorCode", code);
    }

    private static MockResponse pdf(JsonObject document) {
        return new MockResponse().setHeader("Content-Type", "application/pdf").setBody(new Buffer().write(pdfBytes(document)));
    }

    /** A one-page PDF with the document's title and text. */
    static byte[] pdfBytes(JsonObject document) {
        String text = "BT /F1 18 Tf 50 780 Td (" + pdfText(str(document, "title")) + ") Tj /F1 11 Tf 0 -30 Td (" + pdfText(str(document, "body")) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        return String.valueOf(text).replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static final int[] COLOURS = {0x5b8def, 0xe8684a, 0x58b368, 0xf2b134, 0x9b6bd3};

    /** A square PNG of one colour (chosen by the seed) and the given size. */
    static MockResponse png(int size, int seed) {
        int rgb = COLOURS[seed % COLOURS.length];
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < size; y++) {
                    deflater.write(0);
                    for (int x = 0; x < size; x++) deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            new DataOutputStream(header).writeInt(size);
            new DataOutputStream(header).writeInt(size);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(content.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        data.write(typeBytes);
        data.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        data.writeInt((int) crc.getValue());
    }
}
