/*
 * Shows server or local HTML pages in one WebView and turns link taps into app actions. A caller
 * builds a Content value with one of its factory methods and passes it to setContent. loadContent
 * then maps the content type and context to a URL, copies persisted OkHttp cookies into the
 * WebView cookie store, adds cookie, token and capability headers, and loads the page. loadContent
 * does nothing until onCreateOptionsMenu has created the menu items and set fullyInitialized, so
 * the first real load usually starts from there. After the first page finishes loading, tapped
 * links are intercepted: app-scheme links trigger login, logout, map, conversation or dialog
 * actions, PDFs go to the App, and other links open in a new WebViewFragment on the back stack.
 * Page script can call back through the JavaScript bridge named android, and local broadcasts
 * trigger reloads.
 */
package com.velderex.ConferenceApp.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with a single WebView instance to which HTML content can be loaded
 */
public class WebViewFragment extends BaseFragment {

    /**
     * Set to the URL that loadContent loads, and refreshed from the WebView before each tapped
     * link is handled. A tapped link equal to it, ignoring case, is passed to the base
     * WebViewClient instead of opening a new fragment.
     */
    @Nullable private String currentURL;

    /**
     * Built in code by prepareView and added to the layout's frame, not inflated from XML.
     */
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu and null before then. loadContent hides all three and then
     * shows only those that fit the content, so it must not run before the menu exists.
     */
    MenuItem editMenuItem, startConversationMenuItem, addToCalendarMenuItem;

    App app;

    /**
     * Pending single-Uri callback for the file chooser path below Lollipop. It is set by the
     * openFileChooser overloads and answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri> _uploadValueCallback;

    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code for the single-Uri chooser path. It must differ from REQUEST_SELECT_FILE
     * because onActivityResult uses the code to pick the callback.
     */
    private static final int FILECHOOSER_REQUESTCODE = 3;

    /**
     * Vertical offset read from saved state. onPageFinished applies it once and resets it to 0, so
     * later page loads do not jump to the old position.
     */
    private int restoreScrollY = 0;

    /**
     * Set only after onCreateOptionsMenu has assigned the menu items; loadContent returns early
     * while it is false.
     */
    private boolean fullyInitialized = false;
    /**
     * False until onPageFinished first runs. While false, shouldOverrideUrlLoading lets the
     * WebView follow navigations itself, so redirects during the initial load stay in this view.
     * onCreateOptionsMenu resets it before it reloads.
     */
    private boolean hasFinishedLoading = false;

    /**
     * Content to load into the WebView
     */
    public static class Content implements Serializable {

        /**
         * Type of content context
         */
        public enum Context {

            /**
             * Show a content item
             */
            SHOW,

            /**
             * Show a content edit view
             */
            EDIT,

            /**
             * Show an evaluation view
             */
            EVALUATE
        }

        /**
         * Type of content to show
         */
        public enum ContentType {

            /**
             * Content to load is specified by URL
             */
            URL,

            /**
             * Document to load
             */
            DOCUMENT,

            /**
             * Event to load
             */
            EVENT,

            /**
             * Schedule item to load
             */
            SCHEDULE_ITEM,

            /**
             * News item to load
             */
            NEWS_ITEM,

            /**
             * Push notification to load
             */
            PUSH_NOTIFICATION,

            /**
             * Contact to load
             */
            CONTACT,

            /**
             * Newsletter issue to load
             */
            NEWSLETTER_ISSUE,

            /**
             * Organization to load
             */
            ORGANIZATION,

            /**
             * Location to load
             */
            LOCATION,
            
            /**
             * Settings to load
             */
            SETTINGS
        }

        /**
         * contentType and context together choose the URL template in loadContent. Content is
         * written to the saved-instance Bundle, so every field value it holds has to be
         * serializable for that write to succeed.
         */
        @Nullable private ContentType contentType;
        @Nullable private Content.Context context;

        /**
         * Each factory fills exactly one of these payload fields, the one that matches
         * contentType; loadContent reads only that one.
         */
        @Nullable private String url;
        @Nullable private Document document;
        @Nullable private Event event;
        @Nullable private ProgramItem programItem;
        @Nullable private NewsItem newsItem;
        @Nullable private PushNotification pushNotification;
        @Nullable private Contact contact;
        @Nullable private NewsletterIssue newsletterIssue;
        @Nullable private Organization organization;
        @Nullable private Location location;
        @Nullable private ConfigurationDefinition.SettingsSource settingsSource;

        /**
         * Checked for LoginProvider and LocationProvider when app-scheme links are handled, and
         * handed to the new fragments that tapped links open.
         */
        @Nullable private WebContentProvider provider;

        /**
         * Construct a content object to load content by URL
         * @param url URL to load
         * @param provider provider object for the WebView (if any)
         * @return new WebContent object
         */
        public static Content showURLContent(String url, WebContentProvider provider) {
            // Only this factory and showSettingsContent set a provider, so pages opened from links
            // keep the parent's login and map handling.
            return new Content(ContentType.URL, Context.SHOW, url, null, null, null,
                    null, null, null, null, null,
                    null, null, provider);
        }

        /**
         * Construct a content object to load a document
         * @param document document to load
         * @return new WebContent object
         */
        public static Content showDocumentContent(Document document) {
            return new Content(ContentType.DOCUMENT, Context.SHOW, null, document, null, null,
                    null, null, null, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to load an event
         * @param event event to load
         * @return new WebContent object
         */
        public static Content showEventContent(Event event) {
            return new Content(ContentType.EVENT, Context.SHOW, null, null, event, null,
                    null, null, null, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to load a schedule item
         * @param programItem schedule item to load
         * @return new WebContent object
         */
        public static Content showScheduleItemContent(ProgramItem programItem) {
            // SHOW context; for it loadContent builds the schedule page URL and also makes the
            // add-to-calendar menu item visible.
            return new Content(ContentType.SCHEDULE_ITEM, Context.SHOW, null, null, null, programItem,
                    null, null, null, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to load a news item
         * @param newsItem news item to load
         * @return new WebContent object
         */
        public static Content showNewsItemContent(NewsItem newsItem) {
            return new Content(ContentType.NEWS_ITEM, Context.SHOW, null, null, null, null,
                    newsItem, null, null, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to load a push notification
         * @param pushNotification push notification to load
         * @return new WebContent object
         */
        public static Content showPushNotificationContent(PushNotification pushNotification) {
            return new Content(ContentType.PUSH_NOTIFICATION, Context.SHOW, null, null, null, null,
                    null, pushNotification, null, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to load a contact
         * @param contact contact to load
         * @return new WebContent object
         */
        public static Content showContactContent(Contact contact) {
            return new Content(ContentType.CONTACT, Context.SHOW, null, null, null, null,
                    null, null, contact, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to show a contact edit view
         * @param contact contact to edit
         * @return new WebContent object
         */
        public static Content editContactContent(Contact contact) {
            // Same contact payload as showContactContent. The EDIT context makes loadContent load
            // the contact's edit page and leaves every menu item hidden.
            return new Content(ContentType.CONTACT, Context.EDIT, null, null, null, null,
                    null, null, contact, null, null,
                    null, null, null);
        }

        /**
         * Construct a content object to show a newsletter issue
         * @param newsletterIssue newsletter issue
         * @return new WebContent object
         */
        public static Content showNewsletterIssueContent(NewsletterIssue newsletterIssue) {
            return new Content(ContentType.NEWSLETTER_ISSUE, Context.SHOW, null, null, null, null,
                    null, null, null, newsletterIssue, null,
                    null, null, null);
        }

        /**
         * Construct a content object to show an organization
         * @param organization organization
         * @return new WebContent object
         */
        public static Content showOrganizationContent(Organization organization) {
            return new Content(ContentType.ORGANIZATION, Context.SHOW, null, null, null, null,
                    null, null, null, null, organization,
                    null, null, null);
        }

        /**
         * Construct a content object to show a location
         * @param location location
         * @return new WebContent object
         */
        public static Content showLocationContent(Location location) {
            return new Content(ContentType.LOCATION, Context.SHOW, null, null, null, null,
                    null, null, null, null, null,
                    location, null, null);
        }
        
        /**
         * The provider is taken from the settings source and cast to WebContentProvider. The cast
         * throws ClassCastException if it is not one, and a null settingsSource throws
         * NullPointerException here.
         */
        public static Content showSettingsContent(ConfigurationDefinition.SettingsSource settingsSource) {
            return new Content(ContentType.SETTINGS, Context.SHOW, null, null, null, null,
                    null, null, null, null, null,
                    null, settingsSource, (WebContentProvider) settingsSource.getProvider());
        }

        /**
         * Private so that all construction goes through the factories, which keep contentType,
         * context and the filled payload field in step.
         */
        private Content(ContentType contentType, Context context, @Nullable String url, @Nullable Document document, @Nullable Event event,
                        @Nullable ProgramItem programItem, @Nullable NewsItem newsItem, @Nullable PushNotification pushNotification, @Nullable Contact contact,
                        @Nullable NewsletterIssue newsletterIssue, @Nullable Organization organization, @Nullable Location location,
                        @Nullable ConfigurationDefinition.SettingsSource settingsSource, @Nullable WebContentProvider provider) {
            this.contentType = contentType;
            this.context = context;
            this.url = url;
            this.document = document;
            this.event = event;
            this.programItem = programItem;
            this.newsItem = newsItem;
            this.pushNotification = pushNotification;
            this.contact = contact;
            this.newsletterIssue = newsletterIssue;
            this.organization = organization;
            this.location = location;
            this.settingsSource = settingsSource;
            this.provider = provider;
        }

        @Nullable
        public ContentType getContentType() {
            return contentType;
        }

        @Nullable
        public Context getContext() {
            return context;
        }

        @Nullable
        public String getUrl() {
            return url;
        }

        @Nullable
        public Document getDocument() {
            return document;
        }

        @Nullable
        public Event getEvent() {
            return event;
        }

        @Nullable
        public ProgramItem getProgramItem() {
            return programItem;
        }

        @Nullable
        public NewsItem getNewsItem() {
            return newsItem;
        }

        @Nullable
        public PushNotification getPushNotification() {
            return pushNotification;
        }

        @Nullable
        public Contact getContact() {
            return contact;
        }

        @Nullable
        public NewsletterIssue getNewsletterIssue() {
            return newsletterIssue;
        }

        @Nullable
        public Organization getOrganization() {
            return organization;
        }

        @Nullable
        public Location getLocation() {
            return location;
        }

        @Nullable
        public ConfigurationDefinition.SettingsSource getSettingsSource() { return settingsSource; }

        @Nullable
        public WebContentProvider getProvider() {
            return provider;
        }

        /**
         * Lets a caller replace the provider after construction; the fragment's own provider field
         * is separate from this one.
         */
        public void setProvider(@Nullable WebContentProvider provider) {
            this.provider = provider;
        }
    }
    
    // MARK: - Variables

    @Nullable private Content content;


    /**
     * Fragment-level provider, separate from the one inside Content. Only startConversation reads
     * it, casting it to ConversationProvider; it is set through setProvider.
     */
    @Nullable private WebContentProvider provider;


    public WebViewFragment() {
        super();
        // Retained instance: the fragment object and its fields, including content and provider,
        // survive activity recreation, while onCreateView still runs again and builds a new
        // WebView.
        this.setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach (activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        // A saved Content replaces whatever setContent stored. The saved scroll offset is applied
        // later in onPageFinished, once the page has content to scroll.
        if (savedInstanceState != null) {
            this.content = (Content) savedInstanceState.getSerializable("content");
            this.restoreScrollY = savedInstanceState.getInt("scrollY");
        }


        return this.prepareView(view);
    }

    /**
     * Built as "name=value; " pairs with a trailing separator, for example cookies a=1 and b=2
     * give "a=1; b=2; ". loadContent sends it as the Cookie header.
     */
    protected String cookieString = "";
    /**
     * Loads the persisted cookies for the API base URL, builds cookieString from them and stores
     * each one in the WebView CookieManager under the base host. Unlike loadContent, it does not
     * clear the WebView's existing cookies first.
     */
    protected void makeCookieString() {
        // A fresh jar is built over SharedPreferences on each call, so it reads whatever the HTTP
        // client has persisted up to now.
        ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));

        try {
            URL url = new URL(getActivity().getResources().getString(R.string.api_base_url));
            HttpUrl httpUrl = HttpUrl.get(url);
            List<Cookie> persistedCookies = cookieJar.loadForRequest(httpUrl);

            StringBuilder cookieStringBuilder = new StringBuilder();
            for (Cookie persistedCookie : persistedCookies) {
                cookieStringBuilder.append(persistedCookie.name());
                cookieStringBuilder.append("=");
                cookieStringBuilder.append(persistedCookie.value());
                cookieStringBuilder.append("; ");
            }

            this.cookieString = cookieStringBuilder.toString();

            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are set one per call, each as a single name=value pair, under the host of
            // the base URL.
            for (Cookie persistedCookie : persistedCookies) {
                cookieManager.setCookie(url.getHost(), persistedCookie.name() + "=" + persistedCookie.value());
            }
            // Writes the cookies to persistent storage before the WebView makes requests. Lollipop
            // and later use flush; older versions use CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        } catch (MalformedURLException e) {
            Log.e(App.DEBUG_TAG, "Error: unable to load cookies for url " + getActivity().getResources().getString(R.string.api_base_url));
            e.printStackTrace();
        }
    }


    protected View prepareView(View view)
    {
        // Needed so that onCreateOptionsMenu runs; that callback sets fullyInitialized and
        // triggers the first load.
        this.setHasOptionsMenu(true);

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.web_view_frame_layout);

        // Create WebView
        this.webView = new WebView(getActivity());
        // The WebView fills the frame in both directions.
        frameLayout.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Pages are laid out at their declared viewport width and zoomed out to fit the screen.
        // Pinch zoom works without the on-screen zoom buttons.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this fragment to page script as window.android. From API 17, only methods marked
        // @JavascriptInterface (objectsModified and close) can be called.
        this.webView.addJavascriptInterface(this, "android");

        this.webView.setWebViewClient(new WebViewClient()
        {
            // Don't load external links inline
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Records the page shown at the moment of the tap, so the same-URL check further
                // down compares against it.
                currentURL = webView.getUrl();

                if (!WebViewFragment.this.hasFinishedLoading) {
                    // Let the WebView load the URL itself until the first page has finished loading
                    return false;
                }

                // App-scheme links never load in the WebView. The prefix is removed and the rest
                // is split into a command and an argument.
                if (url.startsWith(getActivity().getResources().getString(R.string.url_scheme) + "://")) {
                    // Handle internal URL

                    String internalURL = url.replace(getResources().getString(R.string.url_scheme) + "://", "");
                    // Splits at the first '/', '?' or '&' into at most two parts. For example
                    // "map?%7B...%7D" gives ["map", "%7B...%7D"], and "login" gives ["login"], so
                    // comps[1] exists only when an argument follows.
                    String[] comps = internalURL.split("[/?&]", 2);
                    // Commands are matched case-insensitively. The login, logout, changepassword
                    // and changepin commands do nothing unless the content's provider is a
                    // LoginProvider; content is assumed non-null on this path.
                    if (comps[0].equalsIgnoreCase("login")) {
                        // Show login dialog
                        if (content.getProvider() != null && content.getProvider() instanceof LoginProvider) {
                            LoginProvider loginProvider = (LoginProvider) content.getProvider();
                            loginProvider.showLoginDialog(getActivity());
                        }
                    } else if (comps[0].equalsIgnoreCase("logout")) {
                        // Log out
                        if (content.getProvider() != null && content.getProvider() instanceof LoginProvider) {
                            LoginProvider loginProvider = (LoginProvider) content.getProvider();
                            loginProvider.logOut(getActivity());
                        }
                    } else if (comps[0].equalsIgnoreCase("map")) {
                        // Show map
                        if (!(content.getProvider() instanceof LocationProvider)) {
                            WebContentProvider invalidProvider = content.getProvider();
                            Log.e(App.DEBUG_TAG, "Unable to show map, web content provider does not implement LocationProvider: " + ( (invalidProvider != null) ? invalidProvider.toString() : "null"));
                            return true;
                        }

                        MapFragment mapFragment = new MapFragment();

                        // The argument is URL-encoded JSON with base_url and display_modes. If
                        // decoding or parsing fails, the stack trace is printed and the map still
                        // opens, with no display modes set.
                        if (comps.length > 1) {
                            // Parse JSON
                            try {
                                String jsonString = URLDecoder.decode(comps[1], "utf-8");
                                JSONObject jsonObject = new JSONObject(jsonString);
                                String baseURL = jsonObject.getString("base_url");
                                JSONArray jsonDisplayModes = jsonObject.getJSONArray("display_modes");

                                mapFragment.setDisplayModes(ConfigurationDefinition.LocationDisplayMode.fromJSON(jsonDisplayModes, new Provider.ResultSet(), baseURL, getActivity()));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Added on top of the current content inside DrawerActivity's content
                        // frame and put on the back stack, so Back returns to this page. The cast
                        // requires the host to be a DrawerActivity.
                        getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), mapFragment).addToBackStack(null).commit();
                    } else if (comps[0].equalsIgnoreCase("start-conversation")) {
                        startConversation();
                    } else if (comps[0].equalsIgnoreCase("changepassword")) {
                        // Show change password dialog
                        if (content.getProvider() != null && content.getProvider() instanceof LoginProvider) {
                            LoginProvider loginProvider = (LoginProvider) content.getProvider();
                            loginProvider.showChangePasswordDialog(getActivity(), ChangePasswordDialog.ChangePasswordContext.CHANGE, null);
                        }
                    } else if (comps[0].equalsIgnoreCase("changepin")) {
                        // Show PIN reset dialog
                        if (content.getProvider() != null && content.getProvider() instanceof LoginProvider) {
                            LoginProvider loginProvider = (LoginProvider) content.getProvider();
                            loginProvider.showPINDialog(getActivity(), PINDialog.PINContext.RESET);
                        }
                    } else {
                        // Any other command goes to the activity as the full, unstripped URL.
                        DrawerActivity activity = (DrawerActivity) getActivity();
                        activity.handleURL(url);
                    }

                    // Every app-scheme URL is consumed here, whether or not an action ran.
                    return true;
                }

                // A link back to the page being shown goes to the base class, which lets the
                // WebView load it in place.
                if (url.equalsIgnoreCase(currentURL)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Matching is on the lowercased end of the whole URL, so a query string defeats
                // it. For example "a.PDF" matches the PDF branch, but "a.pdf?x=1" falls through to
                // the last branch.
                String lowerCaseURL = url.toLowerCase();
                if (lowerCaseURL.endsWith(".pdf")) {
                    App app = (App) getActivity().getApplication();
                    // PDFs are not rendered in the WebView; App.loadPDF handles them.
                    app.loadPDF(getActivity(), url);
                }
                else if (lowerCaseURL.endsWith(".jpg")
                        || lowerCaseURL.endsWith(".jpeg")
                        || lowerCaseURL.endsWith(".png")
                        || lowerCaseURL.endsWith(".gif")
                        || lowerCaseURL.endsWith(".bmp")) {
                    // Image links open in a separate WebViewFragment that reuses the current
                    // content's provider.
                    WebViewFragment webViewFragment = new WebViewFragment();

                    WebContentProvider linkProvider = content.getProvider();
                    webViewFragment.setContent(Content.showURLContent(url, linkProvider));

                    getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), webViewFragment).addToBackStack(null).commit();
                }
                else if (url != null && url.startsWith("mailto:")) {
                    // mailto links open the mail app with ACTION_VIEW. tel links open the dialer
                    // with ACTION_DIAL, which fills in the number without placing the call.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (url != null && url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else
                {
                    // Load HTTP/HTTPS links in new WebView Fragment
                    WebViewFragment webViewFragment = new WebViewFragment();

                    // Any other link, usually http or https, opens in a new fragment. content is
                    // null-checked here before its provider is passed on.
                    webViewFragment.setContent(Content.showURLContent(url, (content != null) ? content.getProvider() : null));

                    getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), webViewFragment).addToBackStack(null).commit();
                }

                // After the first load, a tapped link never changes this WebView's page unless it
                // is the same URL.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shows the loading indicator at each page start; onPageFinished hides it through
                // superHideLoadingMessage.
                showLoadingMessage();
                super.onPageStarted(view, url, favicon);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                // The WebView calls this on a background thread, so the message change is posted
                // to the UI thread. Only a main-frame POST, such as a form submission, changes the
                // message, and only on Lollipop and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame() && "POST".equals(request.getMethod())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingMessage("Gegevens worden verstuurd…");
                        }
                    });
                }

                // Returning the base result lets the WebView fetch the resource normally.
                return super.shouldInterceptRequest(view, request);
            }

            // The platform calls this only on newer API levels, which is why the lint check is
            // suppressed.
            @SuppressLint("NewApi")
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // It fires for any failing resource, not only the main page. A 403 that carries an
                // ErrorCode header is reported as an authentication error through the content's
                // provider and stops loading; other HTTP errors are left to the page.
                if(errorResponse.getStatusCode() == 403 && errorResponse.getResponseHeaders().containsKey("ErrorCode")) {
                    String errorCode = errorResponse.getResponseHeaders().get("ErrorCode");
                    showError(Provider.Error.authenticationError(errorCode), content.getProvider());
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Calls the base class's hide method directly.
                superHideLoadingMessage();

                // Restore saved scroll position
                if (restoreScrollY > 0) {
                    view.scrollTo(0, restoreScrollY);
                    restoreScrollY = 0;
                }

                // From now on, shouldOverrideUrlLoading intercepts tapped links.
                hasFinishedLoading = true;
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient()
        {
            // Legacy file chooser callback
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                // Update message
                _uploadValueCallback = uploadMsg;
                // This overload accepts any file type; the two overloads below accept only images.
                // These methods are not part of the public WebChromeClient API, which is why they
                // carry no @Override.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // The result comes back to onActivityResult under FILECHOOSER_REQUESTCODE.
                startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_REQUESTCODE);
            }

            // Legacy file chooser callback
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType,
                                        String capture) {
                // Update message
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // The accept type and capture arguments are ignored; the chooser always asks for
                // an image.
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_REQUESTCODE);
            }

            // Legacy file chooser callback
            public void openFileChooser(ValueCallback<Uri> uploadMsg){
                // Update message
                _uploadValueCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Same image chooser for the overload that passes only the callback.
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_REQUESTCODE);
            }

            // Lollipop and later. Only one multi-file request can be pending, held in
            // uploadValueCallback.
            @SuppressLint("NewApi")
            @Override
            public boolean onShowFileChooser(WebView view,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams){
                // Cancel any pending request first
                if (uploadValueCallback != null) {
                    // Answering null tells the WebView the earlier pick was cancelled; without an
                    // answer the WebView will not open another chooser.
                    uploadValueCallback.onReceiveValue(null);
                    uploadValueCallback = null;
                }
                uploadValueCallback = filePathCallback;

                // The intent is built from the accept types and modes that the page's file input
                // requested.
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Answered in onActivityResult under REQUEST_SELECT_FILE.
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the intent, the callback is dropped and false is
                    // returned, so the WebView does not wait for a result.
                    uploadValueCallback = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

        });

        return view;
    }

    /**
     * Starts a conversation with the shown contact and opens it; the page's start-conversation link
     * and the start-conversation menu item both call this.
     */
    private void startConversation() {
        // Start conversation with contact
        ConversationProvider conversationProvider = (ConversationProvider) provider;
        // The fragment-level provider is used, not the content's. Null means setProvider was never
        // called; the cast throws ClassCastException if another provider type was set.
        if (conversationProvider == null) {
            Log.e(App.DEBUG_TAG, "Unable to start conversation: provider not set or not an instance of ConversationProvider");
            return;
        }

        // Only CONTACT content starts a conversation; every other content type leaves the switch
        // with no effect.
        switch (content.getContentType()) {
            case CONTACT:
                // Start conversation with contact
                conversationProvider.startConversation(getActivity(), new ArrayList<>(Arrays.asList(content.getContact())), new ConversationProvider.StartConversationListener() {
                    @Override
                    public void onSuccess(Provider.ResultSet resultSet) {
                        ArrayList<Conversation> conversations = resultSet.getConversations();
                        // Only the first returned conversation is opened. A null or empty result
                        // does nothing.
                        if (conversations != null && !conversations.isEmpty()) {
                            Conversation conversation = conversations.get(0);

                            // The application object must be App to present the conversation;
                            // otherwise only a log entry is written.
                            if (getActivity().getApplication() instanceof App) {
                                App app = (App) getActivity().getApplication();

                                // Open conversation
                                app.presentConversation(conversation, getActivity());
                            } else {
                                Log.e(App.DEBUG_TAG, "Unable to present conversation: unable to locate App instance");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Provider.Error e) {
                        // Dialog
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Het gesprek kon niet worden gestart: " + e.getFriendlyMessage())
                                .setPositiveButton("Ok", null)
                                .create();
                        dialog.show();
                    }
                });
                break;
        }
    }

    /**
     * Called by page script on a WebView background thread. It parses {"base_url", "objects"} into
     * a ResultSet and broadcasts it locally as "objectsModified", which this fragment's own
     * receiver also receives. Malformed JSON is printed and dropped.
     */
    @JavascriptInterface
    public void objectsModified(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String baseURLString = jsonObject.getString("base_url");
            Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(jsonObject.getJSONObject("objects"), baseURLString);

            Intent intent = new Intent("objectsModified");
            intent.putExtra("base_url", baseURLString);
            intent.putExtra("objects", resultSet);

            // A local broadcast stays inside this app's process.
            LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext()).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by page script off the UI thread, so the pop is posted to the UI thread. It removes
     * the top back-stack entry, which is this fragment when it was the last one added with
     * addToBackStack.
     */
    @JavascriptInterface
    public void close() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments before this fragment's own menu
        // is inflated.
        menu.clear();

        inflater.inflate(R.menu.menu_web_view, menu);

        // The menu resource must contain all three item ids, or the listener calls below fail on
        // null.
        this.editMenuItem = menu.findItem(R.id.action_edit);
        this.editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Edit button pressed
                switch (content.getContentType()) {
                    case CONTACT:
                        // Show edit view
                        WebViewFragment webViewFragment = new WebViewFragment();
                        webViewFragment.setContent(Content.editContactContent(content.getContact()));

                        getFragmentManager().beginTransaction().add(R.id.detailFrameLayout, webViewFragment).addToBackStack(null).commit();
                        break;
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        this.startConversationMenuItem = menu.findItem(R.id.action_start_conversation);
        this.startConversationMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startConversation();
                return true;
            }
        });

        // The addToCalendarMenuItem field is bound to the action_evaluate item. Its handler offers
        // to add a SCHEDULE_ITEM to the calendar.
        this.addToCalendarMenuItem = menu.findItem(R.id.action_evaluate);
        this.addToCalendarMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Add to calendar button pressed
                switch (content.getContentType()) {
                    case SCHEDULE_ITEM:
                        // Ask before adding the item to the calendar
                        final ProgramItem programItem = content.getProgramItem();

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.add_to_calendar_dialog_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Add event
                                        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
                                        calendarIntent.setType("vnd.android.cursor.item/event");
                                        calendarIntent.putExtra(CalendarContract.Events.TITLE, programItem.getTitle());

                                        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, programItem.getDate().getTime());

                                        getActivity().startActivity(calendarIntent);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    // No action; the dialog dismisses itself.
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }).show();

                        break;
                }
                return true;
            }
        });

        // Menu items now exist, so loadContent may run.
        fullyInitialized = true;
        // A content height of zero means nothing has been rendered yet, so the content is loaded.
        // A WebView that already shows a page is not reloaded on each menu rebuild.
        if (webView.getContentHeight() <= 0) {
            hasFinishedLoading = false;
            loadContent();
        }
    }

    @Override
    public void onStart() {
        // Receivers are registered in onStart and removed in onDestroy.
        super.onStart();

        // Register for content availability changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contentAvailabilityChangedBroadcastReceiver,
                new IntentFilter("contentAvailabilityChanged"));

        // Register for objects modified
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(objectsModifiedBroadcastReceiver,
                new IntentFilter("objectsModified"));
    }

    @Override
    public void onDestroy() {
        // Unregistering removes every registration of each receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contentAvailabilityChangedBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(objectsModifiedBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreateView and loaded again once the menu is built.
        outState.putSerializable("content", content);

        // Save current scroll offset
        this.webView.computeScroll();
        outState.putInt("scrollY", this.webView.getScrollY());
        Log.d(App.DEBUG_TAG, "scroll: (" + this.webView.getScrollX() + ", " + this.webView.getScrollY() + ")");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lollipop and later use the Uri[] callback from onShowFileChooser; older versions use the
        // single-Uri callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(requestCode == REQUEST_SELECT_FILE) {
                if (uploadValueCallback == null)
                    return;
                // parseResult turns the result code and intent into the chosen Uris, or null when
                // the pick was cancelled. The callback is then cleared so that a new chooser can
                // open.
                uploadValueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadValueCallback = null;
            }
        } else {
            if(requestCode == FILECHOOSER_REQUESTCODE){
                if (_uploadValueCallback == null)
                    return;
                // A cancelled pick or a missing intent answers null, which tells the page that no
                // file was chosen.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                _uploadValueCallback.onReceiveValue(result);
                _uploadValueCallback = null;
            } else
                Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View mainContentView() {
        // The base class treats the WebView as this fragment's main content.
        return this.webView;
    }

    /**
     * Request code for the Lollipop-and-later chooser; it must differ from
     * FILECHOOSER_REQUESTCODE.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * At most one request is pending at a time. onShowFileChooser cancels the previous one before
     * it stores a new one.
     */
    public ValueCallback<Uri[]> uploadValueCallback;

    /**
     * Chooses the URL for the current content, syncs the persisted cookies into the WebView, and
     * loads the page with extra headers. Both setContent and the broadcast receivers call it.
     */
    @Override
    public void loadContent() {
        // setContent may call this before the view and menu exist. The content is kept and loaded
        // later from onCreateOptionsMenu.
        if (!this.fullyInitialized || getActivity() == null) {
            return;
        }

        // Clear current content of web view
        this.webView.loadUrl("about:blank");

        // Every item starts hidden; the switch below turns on only those that fit the content.
        this.editMenuItem.setVisible(false);
        this.startConversationMenuItem.setVisible(false);
        this.addToCalendarMenuItem.setVisible(false);

        if (this.content == null) {
            // No content to show
            return;
        }

        // Stays empty when a nested switch matches no context, for example a CONTACT in EVALUATE
        // context. new URL("") then throws MalformedURLException, so that load gets no cookies or
        // token.
        String contentURL = "";

        String baseURL = getActivity().getResources().getString(R.string.api_base_url);

        switch (this.content.getContentType()) {
            case URL:
                // URL, DOCUMENT, LOCATION and SETTINGS use the absolute URL from their payload;
                // the other types build a URL from the API base.
                contentURL = this.content.getUrl();
                break;
            case DOCUMENT:
                contentURL = this.content.getDocument().getContentURL();
                break;
            case EVENT:
                // The content path is joined to the base with a slash, so base B and path
                // "x/1.html" give "B/x/1.html".
                contentURL = baseURL + "/" + this.content.getEvent().getContentURL();
                break;
            case SCHEDULE_ITEM:
                ProgramItem programItem = this.content.getProgramItem();
                switch (this.content.getContext()) {
                    case SHOW:
                        // With program canonical ID 7 and item canonical ID 42, this gives
                        // "B/api/programs/7/schedule/42.html", and the calendar item becomes
                        // visible.
                        contentURL = baseURL + "/api/programs/" + Integer.toString(programItem.getProgramItemSection().getProgram().getCanonicalID()) + "/schedule/" + Integer.toString(programItem.getCanonicalID()) + ".html";
                        this.addToCalendarMenuItem.setVisible(true);
                        break;
                    case EVALUATE:
                        // Evaluation page for the schedule item; no menu item is shown for it.
                        contentURL = baseURL + "/api/schedule/" + Integer.toString(programItem.getCanonicalID()) + "/evaluate.html";
                        break;
                }

                break;
            case NEWS_ITEM:
                // News items are addressed by getId, not by a canonical ID.
                contentURL = baseURL + "/api/news/" + Integer.toString(this.content.getNewsItem().getId()) + ".html";
                break;
            case PUSH_NOTIFICATION:
                contentURL = baseURL + "/api/notifications/" + Integer.toString(this.content.getPushNotification().getCanonicalID()) + ".html";
                break;
            case CONTACT:
                Contact contact = this.content.getContact();
                switch (this.content.getContext()) {
                    case SHOW:
                        contentURL = baseURL + "/api/contacts/" + Integer.toString(contact.getCanonicalID()) + ".html";
                        // The edit and start-conversation items follow the contact's own
                        // permission flags.
                        if (contact.getCanEdit()) {
                            this.editMenuItem.setVisible(true);
                        }
                        if (contact.getCanStartConversation()) {
                            this.startConversationMenuItem.setVisible(true);
                        }
                        break;
                    case EDIT:
                        contentURL = baseURL + "/api/contacts/" + Integer.toString(contact.getCanonicalID()) + "/edit.html";
                        break;
                }

                break;
            case NEWSLETTER_ISSUE:
                contentURL = baseURL + "/" + this.content.getNewsletterIssue().getContentURL();
                break;
            case ORGANIZATION:
                contentURL = baseURL + "/" + this.content.getOrganization().getContentURL();
                break;
            case LOCATION:
                contentURL = this.content.getLocation().getContentURL();
                break;
            case SETTINGS:
                // The settings URL comes from the source's provider, not from the provider stored
                // in Content.
                contentURL = this.content.getSettingsSource().getProvider().settingsURL();
                break;
        }


        // Updated so that a tapped link to this same URL is left to the WebView.
        currentURL = contentURL;

        // Pass credentials to app in headers
        Map<String, String> extraHeaders = new HashMap<>();

        ClearableCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
        URL url;
        try {
            url = new URL(contentURL);
            // file: URLs get neither cookies nor the token.
            if (!url.getProtocol().equals("file")) {
                HttpUrl httpUrl = HttpUrl.get(url);
                // The jar returns only the persisted cookies whose domain and path match this URL.
                List<Cookie> persistedCookies = cookieJar.loadForRequest(httpUrl);

                StringBuilder cookieStringBuilder = new StringBuilder();
                for (Cookie persistedCookie : persistedCookies) {
                    cookieStringBuilder.append(persistedCookie.name());
                    cookieStringBuilder.append("=");
                    cookieStringBuilder.append(persistedCookie.value());
                    cookieStringBuilder.append("; ");
                }

                this.cookieString = cookieStringBuilder.toString();

                // Replace any cookies the WebView has stored with the persisted ones
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop and later remove cookies asynchronously and ignore the result;
                    // older versions remove them synchronously.
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {
                        }
                    });
                } else {
                    cookieManager.removeAllCookie();
                }

                // One cookie a call: the manager reads only the first of a "name=value; ..." string
                for (Cookie persistedCookie : persistedCookies) {
                    cookieManager.setCookie(url.getHost(), persistedCookie.name() + "=" + persistedCookie.value());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Written to storage before loadUrl, so the WebView's own cookie store matches
                    // the persisted jar.
                    cookieManager.flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }

                // Sent even when no cookies were persisted, in which case the value is empty.
                extraHeaders.put("Cookie", cookieString);

                // Token, only for the app's own server
                if (!UserAgentInterceptorWithToken.getToken().equals("") && url.getHost().equals(new URL(baseURL).getHost())) {
                    // The hosts must be equal exactly, so a subdomain of the base host gets no
                    // token. An empty token is never sent.
                    extraHeaders.put("Authentication-token", UserAgentInterceptorWithToken.getToken());
                }
            }


        } catch (MalformedURLException e) {
            Log.e(App.DEBUG_TAG, "Error: unable to load cookies for url " + contentURL);
            e.printStackTrace();
        }

        // Indicate capabilities
        extraHeaders.put("Capabilities", "change_password,change_pin");
        // Gives the server the app's URL scheme, which app-scheme links in the page use.
        extraHeaders.put("X-App-URL-Scheme", getActivity().getResources().getString(R.string.url_scheme));


        // Extra headers apply only to this top-level request, not to subresources or later
        // navigations, which is why cookies are also stored in the CookieManager.
        this.webView.loadUrl(contentURL, extraHeaders);
        // Transparent so that the fragment's layout background shows through any page area the
        // page leaves unpainted.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void superShowLoadingMessage(String message) {
        // Gives direct access to the base class's loading message.
        super.showLoadingMessage(message);
    }

    public void superHideLoadingMessage() {
        // Used by onPageFinished to hide the indicator that onPageStarted showed.
        super.hideLoadingMessage();
    }

    // MARK: - Public interface

    public void setContent(@Nullable Content content) {
        // Loads at once when the fragment is fully initialized; otherwise onCreateOptionsMenu
        // loads the content later.
        this.content = content;
        this.loadContent();
    }

    @Nullable
    public Object getContent() {
        // Returned as Object, so callers cast it to Content.
        return this.content;
    }

    public void setProvider(@Nullable WebContentProvider provider) {
        // Stored only for startConversation, which needs a ConversationProvider.
        this.provider = provider;
    }

    // MARK: - Broadcast receivers

    private BroadcastReceiver contentAvailabilityChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Any content-availability change reloads the current content, whatever the broadcast
            // carries.
            loadContent();
        }
    };

    private BroadcastReceiver objectsModifiedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // The ResultSet from objectsModified's broadcast, read back from the intent.
            Provider.ResultSet resultSet = (Provider.ResultSet) intent.getSerializableExtra("objects");

            if (content == null) {
                return;
            }

            // The WebView's actual URL, which hides the currentURL field inside this receiver.
            String currentURL = webView.getUrl();

            // Are any of these the currently shown location?
            List<Location> locations = resultSet.getLocations();

            // Reloads once for each modified location whose content URL matches the shown page,
            // ignoring case. Two matching locations cause two reloads.
            for (Location location : locations) {
                if (location.getContentURL().equalsIgnoreCase(currentURL)) {
                    loadContent();
                }
            }
        }
    };
}
