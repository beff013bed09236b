package com.velderex.ConferenceApp.Providers;

/**
 * A provider whose pages a WebViewFragment shows; the fragment checks it for the other provider
 * kinds (login, locations, conversations) to handle the app links in those pages.
 */
public interface WebContentProvider extends Provider {
}
