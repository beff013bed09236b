/*
 * Defines what every provider shares: a cancellable request handle, a failure type and a container
 * for parsed models. Error extends Throwable and carries a Domain, an optional code and a
 * user-facing text beside the technical message. Static factories build each kind of Error.
 * ResultSet holds one list per model type, each starting empty. Its fromJSON fills only the lists
 * whose keys are present, and hands the partly filled ResultSet to each model parser so that later
 * lists can refer to earlier ones.
 */
package com.velderex.ConferenceApp.Providers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.androidnetworking.error.ANError;
import com.velderex.ConferenceApp.Models.Attribute;
import com.velderex.ConferenceApp.Models.BedGroup;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common ground of all content providers. Providers are Serializable because fragments keep them
 * in Bundles and intents.
 */
public interface Provider extends Serializable {

    /**
     * Handle of a running call that can be cancelled; a cancelled call reports nothing.
     */
    interface Request {
        void cancel();
    }

    /**
     * A failure reported to a listener. The domain tells the fragments what the user can do about
     * it (retry, log in, download); the friendly message is the Dutch text shown to the user.
     */
    class Error extends Throwable {
        /**
         * Each failure belongs to exactly one domain. The three DOWNLOAD_ values separate three
         * cases: content that is missing, a download that failed, and a download still running.
         */
        public enum Domain {
            APPLICATION,
            NETWORK,
            AUTHENTICATION,
            DOWNLOAD_NEEDED,
            DOWNLOAD_FAILED,
            DOWNLOAD_IN_PROGRESS
        }

        /**
         * All three fields are final and set only in the constructor, so an Error never changes
         * after it is built.
         */
        @NonNull private final Domain domain;
        /**
         * Null for application and download errors, because their factories pass no code.
         * Authentication errors keep the server code here, and network errors keep the library's
         * error detail.
         */
        @Nullable private final String code;
        @NonNull private final String friendlyMessage;

        /**
         * message goes to Throwable and is what getMessage returns. friendlyMessage is kept apart
         * and read through getFriendlyMessage.
         */
        public Error(@NonNull Domain domain, @Nullable String code, @NonNull String message, @NonNull String friendlyMessage) {
            super(message);
            this.domain = domain;
            this.code = code;
            this.friendlyMessage = friendlyMessage;
        }

        /**
         * The message is already meant for the user, so it is also the friendly message.
         */
        public static Error applicationError(@NonNull String message) {
            // The code is left null, so an application error can be told apart from others only by
            // its domain.
            return new Error(Domain.APPLICATION, null, message, message);
        }

        /**
         * The code is the server's, e.g. "invalid_session" or "user_pin_not_set".
         */
        public static Error authenticationError(@NonNull String code) {
            // Maps the server code to one of four fixed friendly texts. The code itself is stored
            // unchanged and repeated in the technical message; for example, "invalid_session"
            // takes the third branch and yields the message "Authentication error:
            // invalid_session".
            String friendlyMessage;
            if ("user_pin_not_set".equals(code)) {
                friendlyMessage = "U dient een pincode aan te maken.";
            } else if ("missing_authentication_token".equals(code) || "invalid_authentication_token".equals(code)) {
                friendlyMessage = "Om deze inhoud te bekijken dient u eerst uw pincode in te voeren.";
            } else if ("invalid_session".equals(code)) {
                friendlyMessage = "Om deze inhoud te bekijken dient u eerst in te loggen";
            } else {
                // Any other code falls through to this general text. A null code does too, because
                // each comparison is written as constant.equals(code).
                friendlyMessage = "U heeft geen toegang tot deze inhoud";
            }
            return new Error(Domain.AUTHENTICATION, code, "Authentication error: " + code, friendlyMessage);
        }

        /**
         * Only the details of the network error are kept, so the error stays serializable.
         */
        public static Error networkError(@NonNull ANError error) {
            // The library's error detail chooses the friendly text and also becomes the Error's
            // code, so callers can branch on values such as "connectionError" through getCode.
            String detail = error.getErrorDetail();
            String friendlyMessage;
            if ("connectionError".equals(detail)) {
                friendlyMessage = "Er kon geen verbinding worden gemaakt met de server. Controleer uw internetverbinding.";
            } else if ("responseFromServerError".equals(detail)) {
                // This is the only branch that shows the status code to the user; for example, a
                // server reply with status 500 gives a text ending in "(500)".
                friendlyMessage = "De server heeft een fout gemeld (" + error.getErrorCode() + ")";
            } else if ("parseError".equals(detail)) {
                friendlyMessage = "De server heeft een ongeldig antwoord gegeven";
            } else {
                friendlyMessage = "Er is een onbekende fout opgetreden";
            }
            // Combines the detail, the status code and the library message, for example "Network
            // error: parseError (0): …". Only these strings are kept, not the ANError itself.
            String message = "Network error: " + detail + " (" + error.getErrorCode() + "): " + error.getMessage();
            return new Error(Domain.NETWORK, detail, message, friendlyMessage);
        }

        /**
         * Download errors carry no code.
         */
        public static Error downloadNeededError() {
            return new Error(Domain.DOWNLOAD_NEEDED, null, "Download needed", "Data niet aanwezig");
        }

        /**
         * The reason appears only in the technical message. The friendly text is the same for
         * every reason.
         */
        public static Error downloadFailedError(@NonNull String reason) {
            return new Error(Domain.DOWNLOAD_FAILED, null, "Download failed: " + reason, "Het downloaden van de gegevens is mislukt");
        }

        public static Error downloadInProgressError() {
            return new Error(Domain.DOWNLOAD_IN_PROGRESS, null, "Download in progress", "Gegevens worden opgehaald");
        }

        @NonNull
        public Domain getDomain() {
            return domain;
        }

        @Nullable
        public String getCode() {
            return code;
        }

        @NonNull
        public String getFriendlyMessage() {
            return friendlyMessage;
        }
    }

    /**
     * All models of one response. Every list is empty unless the response held it.
     */
    class ResultSet implements Serializable {
        /**
         * The fields are package-private and assigned directly by fromJSON. Each starts as an
         * empty list, so a list whose key is absent from the response stays empty rather than
         * null.
         */
        ArrayList<Attribute> attributes = new ArrayList<>();
        ArrayList<Location> locations = new ArrayList<>();
        ArrayList<BedGroup> bedGroups = new ArrayList<>();
        ArrayList<Organization.Category> organizationCategories = new ArrayList<>();
        ArrayList<Organization> organizations = new ArrayList<>();
        ArrayList<Contact.Category> contactCategories = new ArrayList<>();
        ArrayList<Contact> contacts = new ArrayList<>();
        ArrayList<Filter.Definition> contactFilters = new ArrayList<>();
        ArrayList<Document.Category> documentCategories = new ArrayList<>();
        ArrayList<Document> documents = new ArrayList<>();
        ArrayList<UserGroupFilterCollectionItem> userGroupFilterCollection = new ArrayList<>();
        ArrayList<Event> events = new ArrayList<>();
        ArrayList<Program.Category> programCategories = new ArrayList<>();
        ArrayList<Program> programs = new ArrayList<>();
        ArrayList<ProgramItemSection> programItemSections = new ArrayList<>();
        ArrayList<ProgramItem> programItems = new ArrayList<>();
        ArrayList<NewsItem.Category> newsItemCategories = new ArrayList<>();
        ArrayList<NewsItem> newsItems = new ArrayList<>();
        ArrayList<NewsletterIssue> newsletterIssues = new ArrayList<>();
        ArrayList<PushNotification> pushNotifications = new ArrayList<>();
        ArrayList<Conversation> conversations = new ArrayList<>();

        /**
         * Creates a ResultSet whose lists are all empty; fromJSON starts from one of these.
         */
        public ResultSet() {
        }

        /**
         * Parses every list the response holds. The order matters: each model looks up the
         * categories (or program, or section) it refers to in the lists parsed before it.
         * baseURL is the server's base URL, or a local directory for downloaded content.
         */
        @NonNull
        public static ResultSet fromJSON(@NonNull JSONObject json, @NonNull String baseURL) {
            // This instance is passed to every parser while it is still being filled. A parser
            // sees the lists assigned above its own line, and empty lists for those assigned below
            // it.
            ResultSet resultSet = new ResultSet();
            JSONArray array;

            // org.json's optJSONArray returns null both for a missing key and for a value that is
            // not an array. Either case skips the parser and leaves the list empty.
            if ((array = json.optJSONArray("attributes")) != null)
                resultSet.attributes = Attribute.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("locations")) != null)
                resultSet.locations = Location.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("bed_groups")) != null)
                resultSet.bedGroups = BedGroup.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("organization_categories")) != null)
                resultSet.organizationCategories = Organization.Category.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("organizations")) != null)
                resultSet.organizations = Organization.fromJSON(array, resultSet, baseURL);
            // Contact categories must stay above contacts. If "contacts" were parsed first,
            // Contact.fromJSON would receive an empty contactCategories list.
            if ((array = json.optJSONArray("contact_categories")) != null)
                resultSet.contactCategories = Contact.Category.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("contacts")) != null)
                resultSet.contacts = Contact.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("contact_filters")) != null)
                resultSet.contactFilters = Filter.Definition.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("document_categories")) != null)
                resultSet.documentCategories = Document.Category.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("documents")) != null)
                resultSet.documents = Document.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("user_group_filter_collection")) != null)
                resultSet.userGroupFilterCollection = UserGroupFilterCollectionItem.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("events")) != null)
                resultSet.events = Event.fromJSON(array, resultSet, baseURL);
            // This is the only parser called without baseURL.
            if ((array = json.optJSONArray("program_categories")) != null)
                resultSet.programCategories = Program.Category.fromJSON(array, resultSet);
            if ((array = json.optJSONArray("programs")) != null)
                resultSet.programs = Program.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("program_item_sections")) != null)
                resultSet.programItemSections = ProgramItemSection.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("program_items")) != null)
                resultSet.programItems = ProgramItem.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("news_item_categories")) != null)
                resultSet.newsItemCategories = NewsItem.Category.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("news_items")) != null)
                resultSet.newsItems = NewsItem.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("newsletter_issues")) != null)
                resultSet.newsletterIssues = NewsletterIssue.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("push_notifications")) != null)
                resultSet.pushNotifications = PushNotification.fromJSON(array, resultSet, baseURL);
            if ((array = json.optJSONArray("conversations")) != null)
                resultSet.conversations = Conversation.fromJSON(array, resultSet, baseURL);

            // Keys not read above are ignored. A key present with an empty array produces whatever
            // the parser returns for zero elements.
            return resultSet;
        }

        /**
         * Each getter returns the field itself, not a copy, so changes made through it change this
         * ResultSet.
         */
        public ArrayList<Attribute> getAttributes() { return attributes; }
        public ArrayList<Location> getLocations() { return locations; }
        public ArrayList<BedGroup> getBedGroups() { return bedGroups; }
        public ArrayList<Organization.Category> getOrganizationCategories() { return organizationCategories; }
        public ArrayList<Organization> getOrganizations() { return organizations; }
        public ArrayList<Contact.Category> getContactCategories() { return contactCategories; }
        public ArrayList<Contact> getContacts() { return contacts; }
        public ArrayList<Filter.Definition> getContactFilters() { return contactFilters; }
        public ArrayList<Document.Category> getDocumentCategories() { return documentCategories; }
        public ArrayList<Document> getDocuments() { return documents; }
        public ArrayList<UserGroupFilterCollectionItem> getUserGroupFilterCollection() { return userGroupFilterCollection; }
        public ArrayList<Event> getEvents() { return events; }
        public ArrayList<Program.Category> getProgramCategories() { return programCategories; }
        public ArrayList<Program> getPrograms() { return programs; }
        public ArrayList<ProgramItemSection> getProgramItemSections() { return programItemSections; }
        public ArrayList<ProgramItem> getProgramItems() { return programItems; }
        public ArrayList<NewsItem.Category> getNewsItemCategories() { return newsItemCategories; }
        public ArrayList<NewsItem> getNewsItems() { return newsItems; }
        public ArrayList<NewsletterIssue> getNewsletterIssues() { return newsletterIssues; }
        public ArrayList<PushNotification> getPushNotifications() { return pushNotifications; }
        public ArrayList<Conversation> getConversations() { return conversations; }
    }
}
