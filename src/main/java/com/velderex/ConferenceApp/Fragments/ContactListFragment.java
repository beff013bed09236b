/*
 * Shows a searchable, filterable list of contacts or organizations fetched from a ContactProvider,
 * and opens the tapped entry in a WebViewFragment placed in the detail frame. Every path that
 * changes what is shown (typing in the search field, closing the filters dialog, resetting
 * filters, switching a display-mode tab, swipe-to-refresh, a local broadcast, starting the
 * fragment, setting the provider or display modes) ends in loadContent, which reads the current
 * provider, keyword, filters and display mode and hands the result to the shared adapter.
 * setContactDisplayModes has to be called before the view is created, because onCreateView reads
 * the mode list and the current mode.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Adapters.ContactListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Dialogs.FiltersDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Providers.ContactProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class ContactListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView contactsListView;
    private ContactListAdapter contactListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    private Button filtersButton, resetFiltersButton;
    private ContactProvider provider;
    /**
     * Shared by the filters dialog, the reset button, each load request and the saved instance
     * state; the dialog's dismiss handler replaces the whole list rather than editing it.
     */
    private ArrayList<Filter> filters = new ArrayList<>();
    /**
     * At most one debounce timer is pending: each keystroke cancels the previous timer before
     * creating a new one.
     */
    private CountDownTimer reloadAfterSearchStringChangedTimer;
    private TabLayout displayModeTabLayout;
    /**
     * Tab positions match indices in this list, because tabs are added in list order and the tab
     * listener looks modes up by position.
     */
    private ArrayList<ConfigurationDefinition.ContactDisplayMode> contactDisplayModes;
    private ConfigurationDefinition.ContactDisplayMode currentDisplayMode;
    private MenuItem orderAlphabeticMenuItem;
    private MenuItem orderCategorizedMenuItem;
    private App app;
    private StatisticProvider statisticProvider;
    // statistic option
    private String selectedTab = "category";
    /**
     * Reloads the whole list from the provider when a "contentAvailabilityChanged" broadcast
     * arrives while the fragment is started.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };
    /**
     * Handles "objectsModified" broadcasts by passing the result set stored under the "objects"
     * extra to the adapter, which updates the shown items without a new provider request.
     */
    private BroadcastReceiver objectsModifiedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Provider.ResultSet resultSet = (Provider.ResultSet) intent.getSerializableExtra("objects");
            contactListAdapter.updateWithResultSet(resultSet);
        }
    };
    /**
     * The most recent request of each kind; loadContent cancels the previous one before issuing
     * its replacement, so only one request per contact type is outstanding from this fragment.
     */
    @Nullable
    private Provider.Request getContactsRequest, getOrganizationsRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the display-order menu is inflated and onCreateOptionsMenu is called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new adapter is built for each view, and it starts in the current display mode, which
        // setContactDisplayModes must already have set.
        contactListAdapter = new ContactListAdapter(getActivity());
        contactListAdapter.setDisplayMode(currentDisplayMode);

        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard; the reload is already driven by the
                // text-change debounce, and returning true marks the submit as handled.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (reloadAfterSearchStringChangedTimer != null) {
                    reloadAfterSearchStringChangedTimer.cancel();
                }

                // Debounces typing by 400 ms: typing "abc" quickly cancels the timers started for
                // "a" and "ab", so one load runs 400 ms after the last key.
                reloadAfterSearchStringChangedTimer = new CountDownTimer(400, 400) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        loadContent(true);
                    }
                };
                reloadAfterSearchStringChangedTimer.start();

                return true;
            }
        });
        // Finds the SearchView's internal text field through the platform's named resource id, so
        // its typeface can match the rest of the screen.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlateTextView = (TextView) searchView.findViewById(searchPlateId);
        searchPlateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));

        filtersButton = (Button) view.findViewById(R.id.filtersButton);
        filtersButton.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the current filters and the provider, and when it is
                // dismissed its filters replace this fragment's list and the content is reloaded.
                FiltersDialog filtersDialog = new FiltersDialog(getActivity(), filters);
                filtersDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        filters = ((FiltersDialog) dialog).getFilters();
                        loadContent();
                    }
                });
                filtersDialog.setProvider(provider);
                filtersDialog.show();
            }
        });

        displayModeTabLayout = (TabLayout) view.findViewById(R.id.displayModeTabLayout);
        // Tabs are shown only when there is more than one display mode; with a single mode the tab
        // bar is hidden and that mode stays current.
        if (contactDisplayModes.size() > 1) {
            for (ConfigurationDefinition.ContactDisplayMode contactDisplayMode : contactDisplayModes) {
                TabLayout.Tab tab = displayModeTabLayout.newTab();
                tab.setText(contactDisplayMode.getTitle());
                displayModeTabLayout.addTab(tab);
            }
            displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Switching tabs changes the mode, the provider taken from that mode and the
                    // adapter's mode together, then reloads, so the query always goes to the
                    // selected mode's provider.
                    currentDisplayMode = contactDisplayModes.get(tab.getPosition());
                    provider = currentDisplayMode.getProvider();
                    contactListAdapter.setDisplayMode(currentDisplayMode);
                    loadContent();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            displayModeTabLayout.setVisibility(View.GONE);
        }

        // Walks the TabLayout's first child, whose children are the tab views, and applies the
        // regular typeface to each TextView inside a tab.
        ViewGroup tabViewGroup = (ViewGroup) displayModeTabLayout.getChildAt(0);
        for (int i = 0; i < tabViewGroup.getChildCount(); i++) {
            ViewGroup tabViewChildGroup = (ViewGroup) tabViewGroup.getChildAt(i);
            for (int j = 0; j < tabViewChildGroup.getChildCount(); j++) {
                View tabViewChild = tabViewChildGroup.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
                }
            }
        }

        resetFiltersButton = (Button) view.findViewById(R.id.resetFiltersButton);
        resetFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the list in place and reloads; loadContent then hides this button because
                // the list is empty.
                filters.clear();
                loadContent();
            }
        });

        contactsListView = (ListView) view.findViewById(R.id.contactsListView);
        contactsListView.setAdapter(contactListAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ContactListAdapter.Item listItem = (ContactListAdapter.Item) adapterView.getItemAtPosition(i);
                // Tapping a category header only expands or collapses it in the adapter; tapping a
                // contact or organization opens its detail page.
                if (listItem instanceof Contact.Category) {
                    Contact.Category category = (Contact.Category) listItem;
                    contactListAdapter.toggleContactCategoryExpansion(category);
                } else if (listItem instanceof Organization.Category) {
                    Organization.Category category = (Organization.Category) listItem;
                    contactListAdapter.toggleOrganizationCategoryExpansion(category);
                } else if (listItem instanceof Contact) {
                    Contact contact = (Contact) listItem;
                    Log.d("ark", "onItemClick: " + contact.getTitle() + "    ----    " + selectedTab);
                    // A statistic is recorded only when a statistic provider is configured;
                    // failures are only logged and do not stop the detail page from opening.
                    if (statisticProvider != null) {
                        Log.d("ark", "onItemClick: " + contact.getTitle() + "    ----    " + selectedTab);
                        // The contact's first category is used for the statistic, so the contact
                        // is expected to have at least one category; selectedTab adds the current
                        // display order ("category" or "alphabetic").
                        Contact.Category category = contact.getCategories().get(0);
                        int categoryID = category.getCanonicalID();
                        statisticProvider.recordStatistic(getActivity(), contact.getCanonicalID(), "contacts tab", "contact", categoryID, selectedTab, category.getName(), new StatisticProvider.RecordStatisticListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(Provider.Error error) {
                                Log.d("Error", "onFailure at saving a statistic: " + error.getMessage());
                            }
                        });
                    }
                    //go to contact
                    FragmentManager fragmentManager = getFragmentManager();
                    // Pops every back-stack entry first, so a newly opened detail page replaces
                    // the old one instead of stacking on top of it, and Back removes only the
                    // current detail.
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }
                    WebViewFragment webViewFragment = new WebViewFragment();
                    // The provider is passed on only when it is also a WebContentProvider;
                    // otherwise the web view receives just the contact content.
                    if (provider instanceof WebContentProvider) {
                        webViewFragment.setProvider((WebContentProvider) provider);
                    }
                    webViewFragment.setContent(WebViewFragment.Content.showContactContent(contact));

                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                } else if (listItem instanceof Organization) {
                    // Opens organizations the same way as contacts, except that no statistic is
                    // recorded and no provider is handed to the web view.
                    Organization organization = (Organization) listItem;
                    FragmentManager fragmentManager = getFragmentManager();
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(WebViewFragment.Content.showOrganizationContent(organization));
                    fragmentManager.beginTransaction()
                            .add(R.id.detailFrameLayout, webViewFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        app = (App) getActivity().getApplicationContext();

        // Restores the saved provider (which replaces the one taken from the display mode), the
        // keyword and the filters; setQuery with submit true also triggers the text listener, so a
        // debounced reload follows the immediate one below.
        if (savedInstanceState != null) {
            provider = (ContactProvider) savedInstanceState.getSerializable("provider");

            String keyword = savedInstanceState.getString("keyword");
            if (keyword != null) {
                searchView.setQuery(keyword, true);
                searchView.clearFocus();
            }

            ArrayList<Filter> filters = (ArrayList<Filter>) savedInstanceState.getSerializable("filters");
            if (filters != null) {
                this.filters = filters;
            }
        }

        // Returns at once without loading if there is no provider yet.
        loadContent();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.display_order, menu);

        orderCategorizedMenuItem = menu.findItem(R.id.action_categorized);
        orderAlphabeticMenuItem = menu.findItem(R.id.action_alphabetic);
        // Syncs the menu icons and the statistic option with the adapter's order as soon as the
        // menu items exist.
        updateDisplayOrder();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered only while the fragment is started; reloading here picks up any
        // changes broadcast while it was stopped.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(objectsModifiedBroadcastReceiver, new IntentFilter("objectsModified"));

        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus to the fragment's root view each time the fragment resumes.
        getView().requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registered again, with a reload, at the next start
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(objectsModifiedBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the provider, the raw query text (even when shorter than two characters) and the
        // filters, so onCreateView can rebuild the same list after recreation.
        outState.putSerializable("provider", provider);
        outState.putString("keyword", searchView.getQuery().toString());
        outState.putSerializable("filters", filters);
    }

    @Override
    public View mainContentView() {
        return getView().findViewById(R.id.contactsListView);
    }

    @Override
    public void loadContent() {
        // Default entry point for the base class and every trigger in this fragment; it always
        // shows the loading message.
        loadContent(true);
    }

    public void loadContent(boolean displayLoadingMessage) {
        // Does nothing until both a provider and a view exist, so setting the provider or display
        // modes before the view is created only stores state, and onCreateView performs the first
        // load.
        if (provider == null || getView() == null) {
            return;
        }

        if (displayLoadingMessage) {
            showLoadingMessage();
        }

        // The reset button is shown only while at least one filter is active.
        resetFiltersButton.setVisibility(filters.size() > 0 ? View.VISIBLE : View.GONE);

        // Keywords shorter than two characters are sent as null: "a" searches with no keyword,
        // while "ab" searches for "ab".
        String keyword = searchView.getQuery().length() < 2 ? null : searchView.getQuery().toString();
        // Chooses the request from the current mode's contact type; the adapter receives contacts
        // or organizations to match, and any other type issues no request.
        switch (currentDisplayMode.getContactType()) {
            case CONTACTS:
                if (getContactsRequest != null) {
                    getContactsRequest.cancel();
                }
                getContactsRequest = provider.getContacts(getActivity(), false, keyword, filters, new ContactProvider.GetContactsListener() {
                    @Override
                    public void onSuccess(Provider.ResultSet resultSet) {
                        // On success the loading message is hidden, the swipe spinner is stopped
                        // and the adapter's contents are replaced with the result.
                        hideLoadingMessage();
                        swipeRefreshLayout.setRefreshing(false);
                        contactListAdapter.setContacts(resultSet.getContacts());
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        // On failure the error is shown through the base class with the provider
                        // that failed, and the swipe spinner is stopped so the user can pull
                        // again.
                        showError(error, provider);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                break;
            case ORGANIZATIONS:
                if (getOrganizationsRequest != null) {
                    getOrganizationsRequest.cancel();
                }
                getOrganizationsRequest = provider.getOrganizations(getActivity(), false, keyword, filters, new ContactProvider.GetContactsListener() {
                    @Override
                    public void onSuccess(Provider.ResultSet resultSet) {
                        hideLoadingMessage();
                        swipeRefreshLayout.setRefreshing(false);
                        contactListAdapter.setOrganizations(resultSet.getOrganizations());
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        showError(error, provider);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh runs the same full load, so the spinner stops in either callback; with
        // no provider or view it stays running.
        loadContent();
    }

    /**
     * Replaces the provider for the current mode and reloads, doing nothing else if the view does
     * not exist yet.
     */
    public void setProvider(ContactProvider provider) {
        this.provider = provider;
        loadContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are compared by identity with the references stored in onCreateOptionsMenu;
        // after the adapter's order changes, the icons and the statistic option are updated to
        // match.
        if (item == orderCategorizedMenuItem) {
            contactListAdapter.setDisplayOrder(ConfigurationDefinition.ContactDisplayMode.Order.CATEGORIZED);
            updateDisplayOrder();
        } else if (item == orderAlphabeticMenuItem) {
            contactListAdapter.setDisplayOrder(ConfigurationDefinition.ContactDisplayMode.Order.ALPHABETIC);
            updateDisplayOrder();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first mode becomes current and supplies the provider, so the list must not be empty; the
     * later tab listener relies on these same indices.
     */
    public void setContactDisplayModes(@NonNull ArrayList<ConfigurationDefinition.ContactDisplayMode> contactDisplayModes) {
        this.contactDisplayModes = contactDisplayModes;
        currentDisplayMode = contactDisplayModes.get(0);
        provider = currentDisplayMode.getProvider();
        loadContent();
    }

    private void updateDisplayOrder() {
        // Skipped until the options menu has been created; after that it also sets selectedTab,
        // the display-order value that contact-click statistics record.
        if (orderCategorizedMenuItem != null && orderAlphabeticMenuItem != null) {
            if (contactListAdapter.getDisplayOrder() == ConfigurationDefinition.ContactDisplayMode.Order.CATEGORIZED) {
                orderCategorizedMenuItem.setIcon(R.drawable.order_categorized_selected);
                orderAlphabeticMenuItem.setIcon(R.drawable.order_alphabetic);
                selectedTab = "category";
            } else {
                orderCategorizedMenuItem.setIcon(R.drawable.order_categorized);
                orderAlphabeticMenuItem.setIcon(R.drawable.order_alphabetic_selected);
                selectedTab = "alphabetic";
            }
        }
    }

}
