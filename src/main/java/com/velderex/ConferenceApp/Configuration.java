/*
 * Builds and holds the app-wide configuration as a lazily created singleton. One
 * RemoteContentProvider, made on first need from the api_base_url string, serves push
 * notifications, statistics and every remote tab. getTabDefinitions builds the display modes,
 * search sources and web content on its first call, caches the resulting tab list, and returns the
 * same list to the drawer, the home screen, App and handleURL.
 */
package com.velderex.ConferenceApp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Fragments.WebViewFragment;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.LocalContentProvider;
import com.velderex.ConferenceApp.Providers.PushNotificationProvider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Configuration of this app: its tabs, all served by the conference server at
 * R.string.api_base_url (and, for offline documents, by content downloaded from it).
 */
public class Configuration extends DefaultConfiguration {
    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static Configuration instance;

    /**
     * Built from the application context, so holding it here does not keep any activity alive.
     */
    @Nullable private RemoteContentProvider remoteContentProvider;

    /**
     * Built once, so that every caller sees the same tabs and providers.
     */
    @Nullable private ArrayList<TabDefinition> tabDefinitions;

    public static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    private RemoteContentProvider getRemoteContentProvider(Context context) {
        if (remoteContentProvider == null) {
            // Only the first caller's context matters, and later calls return the same provider.
            remoteContentProvider = new RemoteContentProvider(context.getApplicationContext(), context.getString(R.string.api_base_url));
        }
        return remoteContentProvider;
    }

    @Override
    public boolean getAllowReportNoResultsFound() {
        return true;
    }

    @Override
    public boolean getAllowUserRegistration() {
        return true;
    }

    @Nullable
    @Override
    public PushNotificationProvider getPushNotificationProvider(Context context) {
        // The push notification provider and the statistic provider are the same object as the one
        // behind the tabs.
        return getRemoteContentProvider(context);
    }

    @Nullable
    @Override
    public StatisticProvider getStatisticProvider(Context context) {
        return getRemoteContentProvider(context);
    }

    @NonNull
    @Override
    public ArrayList<TabDefinition> getTabDefinitions(Context context) {
        // The context is used only on the first call; afterwards the cached list is returned as
        // is.
        if (tabDefinitions != null) {
            return tabDefinitions;
        }

        RemoteContentProvider provider = getRemoteContentProvider(context);
        String apiBaseURL = context.getString(R.string.api_base_url);
        // A new local provider is made on each build, but the build runs once. It receives the
        // same base URL as the remote provider.
        LocalContentProvider localContentProvider = new LocalContentProvider(context.getApplicationContext(), apiBaseURL);

        // The "Offline" mode asks for the same "information" type as the first mode, but from the
        // local provider.
        ArrayList<Document.DisplayMode> documentDisplayModes = new ArrayList<>(Arrays.asList(
                new Document.DisplayMode("Informatie", "information", provider),
                new Document.DisplayMode("Protocollen", "protocols", provider),
                new Document.DisplayMode("Offline", "information", localContentProvider)
        ));

        ArrayList<NewsDisplayMode> newsDisplayModes = new ArrayList<>(Arrays.asList(
                NewsDisplayMode.newsItemDisplayMode("Nieuws", provider, null),
                NewsDisplayMode.pushNotificationDisplayMode("Meldingen", provider),
                NewsDisplayMode.newsletterDisplayMode("Nieuwsbrieven", provider)
        ));

        // People are shown categorized, while organizations are shown alphabetically.
        ArrayList<ContactDisplayMode> contactDisplayModes = new ArrayList<>(Arrays.asList(
                new ContactDisplayMode("Personen", ContactDisplayMode.ContactType.CONTACTS, ContactDisplayMode.Order.CATEGORIZED, provider),
                new ContactDisplayMode("Organisaties", ContactDisplayMode.ContactType.ORGANIZATIONS, ContactDisplayMode.Order.ALPHABETIC, provider)
        ));

        ArrayList<LocationDisplayMode> locationDisplayModes = new ArrayList<>(Arrays.asList(
                new LocationDisplayMode("Locaties", LocationDisplayMode.LocationType.LOCATIONS, provider),
                new LocationDisplayMode("Bedden", LocationDisplayMode.LocationType.BED_GROUPS, provider)
        ));

        ArrayList<SearchSource.ContentItem.DocumentType> documentTypes = new ArrayList<>(Arrays.asList(
                new SearchSource.ContentItem.DocumentType("information", "Informatie"),
                new SearchSource.ContentItem.DocumentType("protocols", "Protocollen")
        ));
        // Only the information type is searched offline, matching the "Offline" documents mode.
        ArrayList<SearchSource.ContentItem.DocumentType> offlineDocumentTypes = new ArrayList<>(Arrays.asList(
                new SearchSource.ContentItem.DocumentType("information", "Informatie (offline)")
        ));
        // Two sources are searched together: the remote one covers documents, program items and
        // contacts, and the local one covers offline documents.
        ArrayList<SearchSource> searchSources = new ArrayList<>(Arrays.asList(
                new SearchSource(provider, new ArrayList<>(Arrays.asList(
                        SearchSource.ContentItem.documentsSearchSource(documentTypes),
                        SearchSource.ContentItem.programItemsSearchSource(),
                        SearchSource.ContentItem.contactsSearchSource()
                ))),
                new SearchSource(localContentProvider, new ArrayList<>(Arrays.asList(
                        SearchSource.ContentItem.documentsSearchSource(offlineDocumentTypes)
                )))
        ));

        // With the constants 1, 0 and 0 in API, this gives apiBaseURL +
        // "/api/1.0.0/pages/info.html".
        String infoPageURL = apiBaseURL + "/api/" + API.MAJOR_VERSION + "." + API.MINOR_VERSION + "." + API.REVISION + "/pages/info.html";

        ArrayList<SettingsSource> settingsSources = new ArrayList<>(Arrays.asList(new SettingsSource("Instellingen", provider)));

        // Images are glyphs of the icon font (DefaultConfiguration.getIconTypeface)
        tabDefinitions = new ArrayList<>(Arrays.asList(
                new TabDefinition("Home", "\uf015", TabDefinition.ContentItem.homeContentItem(), "", true),
                new TabDefinition("Documenten", "\uf15c", TabDefinition.ContentItem.documentsContentItem(documentDisplayModes), "Informatie en protocollen"),
                new TabDefinition("Evenementen", "\uf133", TabDefinition.ContentItem.eventsContentItem(provider), "Bijeenkomsten en cursussen"),
                new TabDefinition("Programma", "\uf073", TabDefinition.ContentItem.programsContentItem(provider), "Het programma van het congres"),
                new TabDefinition("Nieuws", "\uf1ea", TabDefinition.ContentItem.newsContentItem(newsDisplayModes), "Nieuws, meldingen en nieuwsbrieven"),
                new TabDefinition("Contacten", "\uf2b9", TabDefinition.ContentItem.contactsContentItem(contactDisplayModes), "Personen en organisaties"),
                new TabDefinition("Locaties", "\uf3c5", TabDefinition.ContentItem.locationsContentItem(locationDisplayModes), "Locaties en beschikbare bedden"),
                new TabDefinition("Zoeken", "\uf002", TabDefinition.ContentItem.searchContentItem(searchSources), "Zoek in documenten, programma en contacten"),
                new TabDefinition("Informatie", "\uf05a", TabDefinition.ContentItem.webContentItem(WebViewFragment.Content.showURLContent(infoPageURL, provider)), "Praktische informatie"),
                new TabDefinition("Gesprekken", "\uf086", TabDefinition.ContentItem.conversationsContentItem(provider), "Uw gesprekken met andere deelnemers"),
                new TabDefinition("Instellingen", "\uf013", TabDefinition.ContentItem.settingsContentItem(settingsSources), "Account en voorkeuren")
        ));

        // Callers all get this same list object, so changing it would change the tabs everywhere.
        // The list order is the drawer order, and HomeActivity filters it.
        return tabDefinitions;
    }
}
