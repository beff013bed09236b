/*
 * Defines what an app configuration must supply: fonts, two feature flags, an attachment size
 * limit, optional push and statistic providers, and the list of tabs, plus the value types that
 * describe each tab's content. A tab is a TabDefinition wrapping a ContentItem, and
 * TabDefinition.createIntent turns that pair into an Intent for the matching activity, copying the
 * item's payload (a provider, display modes, search or settings sources, or web content) into
 * extras. ContentItem and NewsDisplayMode fill only the payload that matches their type, so
 * callers should check the type before reading a getter. The display mode and source classes are
 * declared Serializable, which fits their use as Intent extras, and LocationDisplayMode can also
 * be built from a JSON array.
 */
package com.velderex.ConferenceApp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velderex.ConferenceApp.Activities.ContactsActivity;
import com.velderex.ConferenceApp.Activities.ConversationsActivity;
import com.velderex.ConferenceApp.Activities.DocumentsActivity;
import com.velderex.ConferenceApp.Activities.EventsActivity;
import com.velderex.ConferenceApp.Activities.HomeActivity;
import com.velderex.ConferenceApp.Activities.MapActivity;
import com.velderex.ConferenceApp.Activities.NewsActivity;
import com.velderex.ConferenceApp.Activities.ProgramsActivity;
import com.velderex.ConferenceApp.Activities.SearchActivity;
import com.velderex.ConferenceApp.Activities.WebActivity1;
import com.velderex.ConferenceApp.Activities.WebActivity2;
import com.velderex.ConferenceApp.Activities.WebActivity3;
import com.velderex.ConferenceApp.Activities.WebActivity4;
import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Providers.ContactProvider;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.EventProvider;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.NewsProvider;
import com.velderex.ConferenceApp.Providers.NewsletterProvider;
import com.velderex.ConferenceApp.Providers.ProgramProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.PushNotificationProvider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.Providers.SearchProvider;
import com.velderex.ConferenceApp.Providers.SettingsProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class definition of the app configuration. This file is for setting up the tabs of the application.
 */
public interface ConfigurationDefinition {
    /**
     * Interface fields are implicitly public static final, so this is one compile-time constant
     * shared by every implementation; an implementing class can hide it but cannot override it.
     */
    boolean disableLogin = false;

    @Nullable Typeface getRegularTypeface(Context context);
    @Nullable Typeface getMediumTypeface(Context context);
    @Nullable Typeface getBoldTypeface(Context context);
    @Nullable Typeface getIconTypeface(Context context);
    @Nullable Typeface getIconSolidTypeface(Context context);

    @Nullable boolean getAllowReportNoResultsFound();

    @Nullable boolean getAllowUserRegistration();

    int getConversationMessageAttachmentSizeLimit();

    @Nullable PushNotificationProvider getPushNotificationProvider(Context context);

    @Nullable StatisticProvider getStatisticProvider(Context context);

    /**
     * Each returned entry describes one tab; callers turn it into a launchable Intent with
     * TabDefinition.createIntent.
     */
    @NonNull
    List<TabDefinition> getTabDefinitions(Context context);

    /**
     * Pairs a tab's title, image and optional description with the ContentItem that decides which
     * screen opens, plus an optional activity class that replaces that screen while keeping the
     * extras chosen for the content type.
     */
    class TabDefinition {
        @NonNull private String title;
        @NonNull private String image;
        @NonNull private ContentItem contentItem;
        /**
         * The three-argument constructor stores an empty string here rather than null.
         */
        @Nullable private String description;
        /**
         * False unless a five- or six-argument constructor sets it; read back through
         * getHideInHomeTab.
         */
        private boolean hideInHomeTab;
        /**
         * Null from every constructor except the six-argument one; when set, createIntent
         * retargets the Intent to this class after the content-type extras are added.
         */
        private Class<?> activityClass;

        /**
         * Full constructor; each shorter one ends here through a chain of this(...) calls that
         * fill in defaults.
         */
        public TabDefinition(@NonNull String title, @NonNull String image,
                             @NonNull ContentItem contentItem, @NonNull String description,
                             boolean hideInHomeTab, Class<?> activityClass) {
            this.title = title;
            this.image = image;
            this.contentItem = contentItem;
            this.description = description;
            this.hideInHomeTab = hideInHomeTab;
            this.activityClass = activityClass;
        }

        public TabDefinition(@NonNull String title, @NonNull String image,
                             @NonNull ContentItem contentItem, @NonNull String description,
                             boolean hideInHomeTab) {
            // Leaves activityClass null, so createIntent opens the activity chosen by the content
            // type.
            this(title, image, contentItem, description, hideInHomeTab, null);
        }

        public TabDefinition(@NonNull String title, @NonNull String image,
                             @NonNull ContentItem contentItem, @NonNull String description) {
            this(title, image, contentItem, description, false, null);
        }

        public TabDefinition(@NonNull String title, @NonNull String image, @NonNull ContentItem contentItem) {
            // Example: new TabDefinition(t, i, item) becomes (t, i, item, "", false) and then (t,
            // i, item, "", false, null).
            this(title, image, contentItem, "", false);
        }

        /**
         * Switches on the content item's type to pick the activity class and the one extra that
         * screen reads, then adds the title and applies the activityClass override. For example,
         * an EVENTS tab with no override yields an Intent for EventsActivity carrying the extras
         * "provider" and "title".
         */
        @NonNull
        public Intent createIntent(Context context){
            Intent intent;

            // Every ContentType constant has its own case, so the default branch is reached only
            // if a constant is added without a matching case.
            switch (this.contentItem.getContentType()) {
                case HOME:
                    intent = new Intent(context, HomeActivity.class);
                    // OR-ing onto getFlags() keeps any flags already present; every case except
                    // default adds this same flag.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    break;

                case DOCUMENTS:
                    intent = new Intent(context, DocumentsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("documentDisplayModes", this.contentItem.getDocumentDisplayModes());
                    break;

                case EVENTS:
                    intent = new Intent(context, EventsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // Same "provider" key as the PROGRAMS and CONVERSATIONS cases; all three read
                    // the one shared provider field of the content item.
                    intent.putExtra("provider", this.contentItem.getProvider());
                    break;

                case PROGRAMS:
                    intent = new Intent(context, ProgramsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("provider", this.contentItem.getProvider());
                    break;

                case NEWS:
                    intent = new Intent(context, NewsActivity.class);
                    intent.putExtra("newsDisplayModes", this.contentItem.getNewsDisplayModes());
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    break;

                case CONTACTS:
                    intent = new Intent(context, ContactsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("contactDisplayModes", this.contentItem.getContactDisplayModes());
                    break;

                case LOCATIONS:
                    intent = new Intent(context, MapActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("locationDisplayModes", this.contentItem.getLocationDisplayModes());
                    break;

                case SEARCH:
                    intent = new Intent(context, SearchActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("searchSources", this.contentItem.getSearchSources());
                    break;

                case WEB:
                    // WEB tabs open WebActivity1 and pass the WebViewFragment.Content through
                    // unchanged; the six-argument constructor is the way to open a different web
                    // activity.
                    intent = new Intent(context, WebActivity1.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("content", this.contentItem.getWebViewContent());
                    break;

                case CONVERSATIONS:
                    intent = new Intent(context, ConversationsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    intent.putExtra("provider", this.contentItem.getProvider());
                    break;

                case SETTINGS:
                    // SETTINGS reuses a web activity, WebActivity2, rather than a screen of its
                    // own.
                    intent = new Intent(context, WebActivity2.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // Only the first settings source becomes content; an empty settingsSources
                    // list makes get(0) throw IndexOutOfBoundsException, and a null one throws
                    // NullPointerException.
                    intent.putExtra("content", WebViewFragment.Content.showSettingsContent(this.contentItem.getSettingsSources().get(0)));
                    break;

                default:
                    // An Intent with no target component; it can still launch if activityClass is
                    // set below, otherwise only the warning records what happened.
                    intent = new Intent();
                    // TabDefinition defines no toString, so this logs Object's default form (class
                    // name and hash) rather than the title.
                    Log.w(App.DEBUG_TAG, String.format("Unable to create intent for TabDefinition %s", this));
            }
            // Added after the switch so every branch, including default, carries the tab title.
            intent.putExtra("title", this.title);

            // Runs last so the flags and extras chosen for the content type are kept and only the
            // target changes. Example: a WEB tab built with WebActivity3 keeps its "content" extra
            // but opens WebActivity3 instead of WebActivity1.
            if (this.activityClass != null) {
                intent.setClass(context, this.activityClass);
            }

            return intent;
        }

        @NonNull
        public String getTitle() { return this.title; }
        @NonNull public String getImage() { return this.image; }
        @NonNull public ContentItem getContentItem() { return this.contentItem; }
        @Nullable public String getDescription() { return this.description; }
        public boolean getHideInHomeTab() { return this.hideInHomeTab; }

        /**
         * Describes what a tab shows. The constructor is private, so items come only from the
         * static factories, and each factory sets contentType and at most one payload field; HOME
         * carries none.
         */
        public static class ContentItem {
            /**
             * The four web activity classes.
             */
            private static ArrayList<Class<?>> webActivityClasses = new ArrayList<>(
                    Arrays.asList(WebActivity1.class, WebActivity2.class, WebActivity3.class, WebActivity4.class)
            );

            /**
             * Each constant has a matching case in TabDefinition.createIntent, which needs a new
             * case whenever a constant is added here.
             */
            public enum ContentType {
                HOME,
                DOCUMENTS,
                EVENTS,
                PROGRAMS,
                NEWS,
                CONTACTS,
                LOCATIONS,
                SEARCH,
                WEB,
                CONVERSATIONS,
                SETTINGS,
            }

            @NonNull ContentType contentType;
            /**
             * Set only by the events, programs and conversations factories and stored as the base
             * Provider type, so the concrete subtype depends on which factory built the item.
             */
            @Nullable Provider provider;
            @Nullable ArrayList<Document.DisplayMode> documentDisplayModes;
            @Nullable ArrayList<NewsDisplayMode> newsDisplayModes;
            @Nullable ArrayList<SearchSource> searchSources;
            @Nullable WebViewFragment.Content webViewContent;
            @Nullable ArrayList<ContactDisplayMode> contactDisplayModes;
            @Nullable ArrayList<LocationDisplayMode> locationDisplayModes;
            /**
             * createIntent reads only the first element of this list.
             */
            @Nullable ArrayList<SettingsSource> settingsSources;

            /**
             * HOME needs no payload, so every other field stays null.
             */
            public static ContentItem homeContentItem() {
                return new ContentItem(ContentType.HOME,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            public static ContentItem documentsContentItem(@NonNull ArrayList<Document.DisplayMode> documentDisplayModes) {
                return new ContentItem(
                        ContentType.DOCUMENTS,
                        null,
                        documentDisplayModes,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            public static ContentItem eventsContentItem(EventProvider provider) {
                return new ContentItem(
                        ContentType.EVENTS,
                        provider,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            public static ContentItem programsContentItem(ProgramProvider provider) {
                return new ContentItem(
                        ContentType.PROGRAMS,
                        provider,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            /**
             * Unlike the other list factories, this one accepts null, which is stored and later
             * sent as the "newsDisplayModes" extra.
             */
            public static ContentItem newsContentItem(@Nullable ArrayList<NewsDisplayMode> newsDisplayModes) {
                return new ContentItem(
                        ContentType.NEWS,
                        null,
                        null,
                        newsDisplayModes,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            public static ContentItem contactsContentItem(@NonNull ArrayList<ContactDisplayMode> contactDisplayModes) {
                return new ContentItem(
                        ContentType.CONTACTS,
                        null,
                        null,
                        null,
                        null,
                        null,
                        contactDisplayModes,
                        null,
                        null
                );
            }

            public static ContentItem locationsContentItem(@NonNull ArrayList<LocationDisplayMode> locationDisplayModes) {
                return new ContentItem(
                        ContentType.LOCATIONS,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        locationDisplayModes,
                        null
                );
            }

            public static ContentItem searchContentItem(@NonNull ArrayList<SearchSource> searchSources) {
                return new ContentItem(
                        ContentType.SEARCH,
                        null,
                        null,
                        null,
                        searchSources,
                        null,
                        null,
                        null,
                        null
                );
            }

            public static ContentItem webContentItem(WebViewFragment.Content webViewContent) {
                return new ContentItem(
                        ContentType.WEB,
                        null,
                        null,
                        null,
                        null,
                        webViewContent,
                        null,
                        null,
                        null
                );
            }

            public static ContentItem conversationsContentItem(@NonNull ConversationProvider provider){
                return new ContentItem(
                        ContentType.CONVERSATIONS,
                        provider,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }

            /**
             * createIntent uses only element 0 of this list, so it must hold at least one source.
             */
            public static ContentItem settingsContentItem(@NonNull ArrayList<SettingsSource> settingsSources) {
                return new ContentItem(
                        ContentType.SETTINGS,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        settingsSources
                );
            }

            /**
             * Parameter order matters: the differently typed lists reject a swapped list at
             * compile time, but a null literal fits any slot, so each factory's nulls must line up
             * with this order.
             */
            private ContentItem(
                    @NonNull ContentType contentType,
                    @Nullable Provider provider,
                    @Nullable ArrayList<Document.DisplayMode> documentDisplayModes,
                    @Nullable ArrayList<NewsDisplayMode> newsDisplayModes,
                    @Nullable ArrayList<SearchSource> searchSources,
                    @Nullable WebViewFragment.Content webViewContent,
                    @Nullable ArrayList<ContactDisplayMode> contactDisplayModes,
                    @Nullable ArrayList<LocationDisplayMode> locationDisplayModes,
                    @Nullable ArrayList<SettingsSource> settingsSources
            ) {
                this.contentType = contentType;
                this.provider = provider;
                this.documentDisplayModes = documentDisplayModes;
                this.newsDisplayModes = newsDisplayModes;
                this.searchSources = searchSources;
                this.webViewContent = webViewContent;
                this.contactDisplayModes = contactDisplayModes;
                this.locationDisplayModes = locationDisplayModes;
                this.settingsSources = settingsSources;
            }

            @NonNull public ContentType getContentType() { return this.contentType; }
            @Nullable public Provider getProvider() { return this.provider; }
            @Nullable public ArrayList<Document.DisplayMode> getDocumentDisplayModes() { return this.documentDisplayModes; }
            @Nullable public ArrayList<NewsDisplayMode> getNewsDisplayModes() { return this.newsDisplayModes; }
            @Nullable public ArrayList<SearchSource> getSearchSources() { return this.searchSources; }
            @Nullable public WebViewFragment.Content getWebViewContent() { return this.webViewContent; }
            @Nullable public ArrayList<ContactDisplayMode> getContactDisplayModes() { return this.contactDisplayModes; }
            @Nullable public ArrayList<LocationDisplayMode> getLocationDisplayModes() { return this.locationDisplayModes; }
            @Nullable public ArrayList<SettingsSource> getSettingsSources() { return this.settingsSources; }
        }
    }

    /**
     * Describes one news view; each factory sets newsType and only the provider that matches it,
     * leaving the other providers null, so check getNewsType before choosing a provider getter.
     */
    class NewsDisplayMode implements Serializable {
        public enum NewsType {
            NEWS,
            PUSH_NOTIFICATION,
            NEWSLETTER,
        }
        @NonNull String title;
        @NonNull NewsType newsType;
        @Nullable NewsProvider newsProvider;
        @Nullable PushNotificationProvider pushNotificationProvider;
        /**
         * Set only by the NEWS factory, and it may be null even there.
         */
        @Nullable String[] newsCategories;
        @Nullable NewsletterProvider newsletterProvider;

        public static NewsDisplayMode newsItemDisplayMode(@NonNull String title,
                                                          @NonNull NewsProvider newsProvider,
                                                          @Nullable String[] newsCategories){
            return new NewsDisplayMode(title, NewsType.NEWS, newsProvider, null, newsCategories, null);
        }
        public static NewsDisplayMode pushNotificationDisplayMode(@NonNull String title,
                                                                  @NonNull PushNotificationProvider pushNotificationProvider){
            return new NewsDisplayMode(title, NewsType.PUSH_NOTIFICATION, null, pushNotificationProvider, null, null);
        }
        public static NewsDisplayMode newsletterDisplayMode(@NonNull String title,
                                                            @NonNull NewsletterProvider newsletterProvider){
            return new NewsDisplayMode(title, NewsType.NEWSLETTER, null, null, null, newsletterProvider);
        }

        /**
         * Private, so the three factories are the only way to create an instance and the pairing
         * of type and provider always holds.
         */
        private NewsDisplayMode(@NonNull String title,
                                @NonNull NewsType newsType,
                                @Nullable NewsProvider newsProvider,
                                @Nullable PushNotificationProvider pushNotificationProvider,
                                @Nullable String[] newsCategories,
                                @Nullable NewsletterProvider newsletterProvider){
            this.title = title;
            this.newsType = newsType;
            this.newsProvider = newsProvider;
            this.pushNotificationProvider = pushNotificationProvider;
            this.newsCategories = newsCategories;
            this.newsletterProvider = newsletterProvider;
        }

        @NonNull public String getTitle() { return this.title; }
        @NonNull public NewsType getNewsType() { return this.newsType; }
        @Nullable public PushNotificationProvider getPushNotificationProvider() { return this.pushNotificationProvider; }
        @Nullable public NewsProvider getNewsProvider() { return this.newsProvider; }
        @Nullable public NewsletterProvider getNewsletterProvider() { return this.newsletterProvider; }
        @Nullable public String[] getNewsCategories() { return this.newsCategories; }
    }

    /**
     * Title, kind (contacts or organizations), ordering and provider for one contacts view.
     */
    class ContactDisplayMode implements Serializable {
        public enum ContactType {
            CONTACTS,
            ORGANIZATIONS,
        }
        public enum Order {
            CATEGORIZED,
            ALPHABETIC,
        }

        private String title;
        private ContactType contactType;
        private Order order;
        private ContactProvider provider;

        public ContactDisplayMode(@NonNull String title, @NonNull ContactType contactType, @NonNull Order order, @NonNull ContactProvider provider) {
            this.title = title;
            this.order = order;
            this.contactType = contactType;
            this.provider = provider;
        }

        public String getTitle() { return this.title; }

        public ContactProvider getProvider() {
            return this.provider;
        }

        public ContactType getContactType() { return this.contactType; }

        /**
         * order is the only field with a setter, so it is the one value that can change after
         * construction.
         */
        public void setOrder(Order order) { this.order = order; }

        public Order getOrder() { return this.order; }
    }

    /**
     * Settings for one map view, built either directly in code or from JSON by the two fromJSON
     * methods below.
     */
    class LocationDisplayMode implements Serializable {
        public enum LocationType {
            LOCATIONS,
            BED_GROUPS,
        }

        @NonNull private String title;
        @NonNull private LocationType locationType;
        @NonNull private LocationProvider locationProvider;
        @NonNull private List<Filter> presetFilters;
        private boolean hideFilters;
        private boolean hideUnavailable;

        /**
         * Parses each element with the single-object fromJSON and drops entries that return null.
         * A JSONException from getJSONObject, such as a non-object element, ends the loop and
         * returns what was parsed so far. Example: [valid, object missing hide_filters, valid]
         * gives two modes, while [valid, 5, valid] gives one.
         */
        @NonNull
        public static ArrayList<LocationDisplayMode> fromJSON(@NonNull JSONArray displayModes,
                                                              Provider.ResultSet resultSet,
                                                              String remoteContentURL,
                                                              Context context){
            ArrayList<LocationDisplayMode> locationDisplayModes = new ArrayList<>();

            try {
                for (int i = 0; i < displayModes.length(); i++) {
                    LocationDisplayMode displayMode = LocationDisplayMode.fromJSON(displayModes.getJSONObject(i), resultSet, remoteContentURL, context);
                    if (displayMode != null) {
                        locationDisplayModes.add(displayMode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return locationDisplayModes;
        }

        /**
         * Returns null if map_type, hide_filters or hide_unavailable is missing or of the wrong
         * type; preset_filters is optional. The title is always empty, and each call creates its
         * own RemoteContentProvider from remoteContentURL.
         */
        @Nullable
        public static LocationDisplayMode fromJSON(@NonNull JSONObject json,
                                                   Provider.ResultSet resultSet,
                                                   String remoteContentURL,
                                                   Context context){
            try {
                // Exactly "bed_groups" gives BED_GROUPS; any other string, including a differently
                // cased one, gives LOCATIONS.
                LocationType locationType = json.getString("map_type").equals("bed_groups") ? LocationType.BED_GROUPS : LocationType.LOCATIONS;

                ArrayList<Filter> presetFilters = new ArrayList<>();
                // The nested try makes preset_filters optional: if the key is missing or not an
                // array, or Filter.fromJSON throws JSONException, the empty list created above is
                // kept.
                try {
                    presetFilters = Filter.fromJSON(json.getJSONArray("preset_filters"), resultSet, remoteContentURL);
                } catch (JSONException ignored) {}

                // Both flags are required, and a missing one makes the whole entry null;
                // org.json's getBoolean also accepts the strings true and false.
                boolean hideFilters = json.getBoolean("hide_filters");
                boolean hideUnavailable = json.getBoolean("hide_unavailable");

                // resultSet reaches only the filters, and context is used only to build this
                // provider.
                return new LocationDisplayMode("", locationType, new RemoteContentProvider(context, remoteContentURL), presetFilters, hideFilters, hideUnavailable);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        public LocationDisplayMode(@NonNull String title,
                                   @NonNull LocationType locationType,
                                   @NonNull LocationProvider locationProvider,
                                   @NonNull List<Filter> presetFilters,
                                   boolean hideFilters,
                                   boolean hideUnavailable){
            this.title = title;
            this.locationType = locationType;
            this.locationProvider = locationProvider;
            this.presetFilters = presetFilters;
            this.hideFilters = hideFilters;
            this.hideUnavailable = hideUnavailable;
        }

        /**
         * Convenience form with no preset filters and both hide flags false; the filter list is a
         * fresh mutable ArrayList.
         */
        public LocationDisplayMode(@NonNull String title, @NonNull LocationType locationType, @NonNull LocationProvider locationProvider) {
            this(title, locationType, locationProvider, new ArrayList<Filter>(), false, false);
        }

        @NonNull public String getTitle() { return this.title; }
        @NonNull public LocationType getLocationType() { return this.locationType; }
        @NonNull public LocationProvider getLocationProvider() { return this.locationProvider; }
        @NonNull public List<Filter> getPresetFilters() { return this.presetFilters; }
        public boolean getHideFilters() { return this.hideFilters; }
        public boolean getHideUnavailable() { return this.hideUnavailable; }
    }

    /**
     * Pairs one search provider with the kinds of content to search; lists of these reach the
     * search screen through the "searchSources" extra.
     */
    class SearchSource implements Serializable {
        @NonNull SearchProvider provider;
        /**
         * Inside SearchSource, ContentItem resolves to the nested SearchSource.ContentItem below,
         * not TabDefinition.ContentItem.
         */
        @NonNull ArrayList<ContentItem> contentItems;

        public SearchSource(@NonNull SearchProvider provider, @NonNull ArrayList<ContentItem> contentItems) {
            this.provider = provider;
            this.contentItems = contentItems;
        }

        @NonNull public SearchProvider getProvider() { return this.provider; }
        @NonNull public ArrayList<ContentItem> getContentItems() { return this.contentItems; }

        /**
         * Private constructor plus factories: only DOCUMENTS items carry document types, while
         * program items and contacts carry null.
         */
        public static class ContentItem implements Serializable {
            public enum ContentType implements Serializable {
                DOCUMENTS,
                PROGRAM_ITEMS,
                CONTACTS,
            }

            @NonNull ContentType contentType;
            @Nullable ArrayList<DocumentType> documentTypes;

            public static ContentItem documentsSearchSource(@NonNull ArrayList<DocumentType> documentTypes) {
                return new ContentItem(ContentType.DOCUMENTS, documentTypes);
            }
            public static ContentItem programItemsSearchSource() {
                return new ContentItem(ContentType.PROGRAM_ITEMS, null);
            }
            public static ContentItem contactsSearchSource() {
                return new ContentItem(ContentType.CONTACTS, null);
            }

            private ContentItem(@NonNull ContentType contentType, @Nullable ArrayList<DocumentType> documentTypes){
                this.contentType = contentType;
                this.documentTypes = documentTypes;
            }

            @NonNull public ContentType getContentType() { return this.contentType; }
            @Nullable public ArrayList<DocumentType> getDocumentTypes() { return this.documentTypes; }

            public static class DocumentType implements Serializable {
                private String name;
                private String label;

                public DocumentType(String name, String label) {
                    this.name = name;
                    this.label = label;
                }

                public String getName() { return this.name; }

                public String getLabel() { return this.label; }
            }
        }
    }

    /**
     * Title plus provider for one settings page, wrapped by
     * WebViewFragment.Content.showSettingsContent when a SETTINGS tab opens.
     */
    class SettingsSource implements Serializable {
        @NonNull String title;
        @NonNull SettingsProvider provider;

        public SettingsSource(@NonNull String title, @NonNull SettingsProvider provider) {
            this.title = title;
            this.provider = provider;
        }

        @NonNull public String getTitle() { return title; }
        @NonNull public SettingsProvider getProvider() { return this.provider; }
    }
}
