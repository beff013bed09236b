/*
 * Shows a swipe-refreshable list of news items, push notifications or newsletter issues, with one
 * tab per configured display mode choosing which source fills the list. setDisplayModes stores the
 * modes, rebuilds the tabs through updateDisplayModes and then loads. loadContent uses the
 * selected tab position as an index into displayModes and asks that mode's provider for a result
 * set, which goes into the single shared adapter. Tab selection, pull-to-refresh, onStart and a
 * local "contentAvailabilityChanged" broadcast all call loadContent. Tapping a row may record a
 * statistic and opens the row's content in a WebViewFragment in the detail frame.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.NewsProvider;
import com.velderex.ConferenceApp.Providers.NewsletterProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.PushNotificationProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class NewsListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String NEWS_ITEM = "NEWS_ITEM";
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView newsListView;
    private TabLayout displayModeTabLayout;
    private NewsListAdapter newsListAdapter;
    private StatisticProvider statisticProvider;
    /**
     * Reloads the current tab on each local contentAvailabilityChanged broadcast; it is registered
     * only between onResume and onPause.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };
    /**
     * Tab i corresponds to displayModes index i because updateDisplayModes adds one tab per mode
     * in list order. Stays null until setDisplayModes or saved state supplies it.
     */
    @Nullable ArrayList<ConfigurationDefinition.NewsDisplayMode> displayModes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        newsListAdapter = new NewsListAdapter(getActivity());
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        // Null-checked in the click handler, so a missing statistic provider only skips recording
        // and the detail view still opens.
        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());
        displayModeTabLayout = (TabLayout) view.findViewById(R.id.displayModeTabLayout);
        // Only a change of tab reloads; reselecting or leaving a tab does nothing.
        displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadContent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        newsListView = (ListView) view.findViewById(R.id.newsListView);
        newsListView.setAdapter(newsListAdapter);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are read as NewsListAdapter.Item and handled below by their concrete model
                // type.
                NewsListAdapter.Item item = (NewsListAdapter.Item) newsListView.getItemAtPosition(position);

                if (statisticProvider != null) {
                    // For any item that is neither a NewsItem nor a PushNotification, such as a
                    // NewsletterIssue, the type stays null and no statistic is recorded.
                    int statisticID = 0;
                    String statisticType = null;
                    if (item instanceof NewsItem) {
                        statisticID = ((NewsItem) newsListView.getItemAtPosition(position)).getId();
                        statisticType = "newsItem";
                    } else if (item instanceof PushNotification) {
                        statisticID = ((PushNotification) newsListView.getItemAtPosition(position)).getCanonicalID();
                        statisticType = "pushNotification";
                    }

                    if (statisticType != null) {
                        // Recording is not waited on: success is ignored and a failure is only
                        // logged, so navigation below goes ahead either way.
                        statisticProvider.recordStatistic(getActivity(), statisticID, "news tab", statisticType, 0, "", "", new StatisticProvider.RecordStatisticListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(Provider.Error error) {
                                Log.d("Error", "onFailure at saving a statistic: " + error.getMessage());
                            }
                        });
                    }
                }

                FragmentManager fragmentManager = getFragmentManager();

                if (item instanceof PushNotification) {
                    // Empties the whole back stack first so only one detail fragment sits in the
                    // detail frame; popBackStackImmediate is synchronous, so the count drops on
                    // each pass.
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }

                    WebViewFragment detailFragment = new WebViewFragment();
                    WebViewFragment.Content webViewContent = WebViewFragment.Content.showPushNotificationContent((PushNotification) item);
                    detailFragment.setContent(webViewContent);
                    // Adding with addToBackStack lets Back remove the detail fragment again.
                    fragmentManager.beginTransaction().add(R.id.detailFrameLayout, detailFragment).addToBackStack(null).commit();
                }

                // Same clear-then-add sequence as for push notifications, using news item content.
                if (item instanceof NewsItem) {
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }

                    WebViewFragment detailFragment = new WebViewFragment();
                    WebViewFragment.Content webViewContent = WebViewFragment.Content.showNewsItemContent((NewsItem) item);
                    detailFragment.setContent(webViewContent);
                    fragmentManager.beginTransaction().add(R.id.detailFrameLayout, detailFragment).addToBackStack(null).commit();
                }

                // Newsletter issues open the same way, with newsletter issue content.
                if (item instanceof NewsletterIssue) {
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }

                    WebViewFragment detailFragment = new WebViewFragment();
                    WebViewFragment.Content webViewContent = WebViewFragment.Content.showNewsletterIssueContent((NewsletterIssue) item);
                    detailFragment.setContent(webViewContent);
                    fragmentManager.beginTransaction().add(R.id.detailFrameLayout, detailFragment).addToBackStack(null).commit();
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Restores the modes before updateDisplayModes builds tabs from them.
        if (savedInstanceState != null) {
            displayModes = (ArrayList<ConfigurationDefinition.NewsDisplayMode>) savedInstanceState.getSerializable("newsDisplayModes");
        }

        updateDisplayModes();

        // A pushNotificationID extra on the launching intent selects the tab of the first
        // PUSH_NOTIFICATION mode; tab i matches displayModes index i.
        if (displayModes != null && getActivity().getIntent().hasExtra("pushNotificationID")) {
            for (int i = 0; i < displayModes.size(); i++) {
                if (displayModes.get(i).getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.PUSH_NOTIFICATION) {
                    displayModeTabLayout.getTabAt(i).select();
                    break;
                }
            }
        }
        loadContent();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after the view has been attached, so getView() is non-null here and the
        // view check in loadContent passes.
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause so a paused fragment gets no reload
        // broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("contentAvailabilityChanged"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreateView reads back, so the modes survive a recreated
        // fragment.
        outState.putSerializable("newsDisplayModes", displayModes);
    }

    @Override
    public View mainContentView() {
        return getActivity().findViewById(R.id.newsListView);
    }

    @Override
    public void loadContent() {
        // Default load: shows the loading message and does not force a refresh.
        loadContent(true, false);
    }

    /**
     * forceRefresh is passed unchanged to the provider. In every branch a result hides the loader
     * and replaces the adapter content, a failure shows the error, and both stop the swipe
     * spinner.
     */
    public void loadContent(boolean showLoadingMessage, boolean forceRefresh) {
        if (getView() == null) {
            return;
        }
        // With no modes there is no provider to ask, so the call does nothing.
        if (displayModes == null || displayModes.size() == 0) {
            return;
        }
        if (showLoadingMessage) {
            showLoadingMessage();
        }

        // Example: with modes [NEWS, PUSH_NOTIFICATION] and the second tab selected, position 1
        // picks the push notification mode.
        ConfigurationDefinition.NewsDisplayMode newsDisplayMode = displayModes.get(displayModeTabLayout.getSelectedTabPosition());

        if (newsDisplayMode.getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.NEWS) {
            final NewsProvider provider = newsDisplayMode.getNewsProvider();
            // Only the news mode passes a category filter, taken from the mode.
            provider.getNews(getActivity(), forceRefresh, newsDisplayMode.getNewsCategories(), new NewsProvider.GetNewsListener() {
                @Override
                public void onSuccess(Provider.ResultSet resultSet) {
                    hideLoadingMessage();

                    swipeRefreshLayout.setRefreshing(false);

                    newsListAdapter.setContent(resultSet);
                }

                @Override
                public void onFailure(Provider.Error error) {
                    showError(error , provider);

                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else if (newsDisplayMode.getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.PUSH_NOTIFICATION) {
            final PushNotificationProvider provider = newsDisplayMode.getPushNotificationProvider();
            provider.getPushNotifications(getActivity(), forceRefresh, new PushNotificationProvider.GetPushNotificationsListener() {
                @Override
                public void onSuccess(Provider.ResultSet resultSet) {
                    hideLoadingMessage();

                    swipeRefreshLayout.setRefreshing(false);

                    newsListAdapter.setContent(resultSet);
                }

                @Override
                public void onFailure(Provider.Error error) {
                    showError(error, provider);

                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else if (newsDisplayMode.getNewsType() == ConfigurationDefinition.NewsDisplayMode.NewsType.NEWSLETTER) {
            final NewsletterProvider provider = newsDisplayMode.getNewsletterProvider();
            provider.getNewslettersIssues(getActivity(), forceRefresh, new NewsletterProvider.GetNewslettersListener() {
                @Override
                public void onSuccess(Provider.ResultSet resultSet) {
                    hideLoadingMessage();

                    swipeRefreshLayout.setRefreshing(false);

                    newsListAdapter.setContent(resultSet);
                }

                @Override
                public void onFailure(Provider.Error error) {
                    showError(error, provider);

                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh skips the loading overlay because the swipe spinner is already showing,
        // and it forces a refresh.
        loadContent(false, true);
    }

    /**
     * Returns early while the tab layout is not yet found, so setDisplayModes can run before the
     * view exists; onCreateView calls this again once the tabs are wired.
     */
    private void updateDisplayModes() {
        if (displayModeTabLayout == null) {
            return;
        }
        // Clears old tabs so repeated calls do not duplicate them.
        displayModeTabLayout.removeAllTabs();
        // No display modes set yet: nothing to show
        if (displayModes == null) {
            displayModeTabLayout.setVisibility(View.GONE);
            return;
        }
        boolean first = true;
        for (ConfigurationDefinition.NewsDisplayMode displayMode : displayModes) {
            TabLayout.Tab tab = displayModeTabLayout.newTab().setText(displayMode.getTitle());

            // Only the first added tab is selected, so a rebuilt strip starts on mode 0.
            displayModeTabLayout.addTab(tab, first);
            first = false;
        }
        // Applies the configured regular typeface by walking the tab strip, which is the
        // TabLayout's first child, and each tab view's children, changing every TextView.
        ViewGroup slidingTabStrip = (ViewGroup) displayModeTabLayout.getChildAt(0);

        for (int i = 0; i < slidingTabStrip.getChildCount(); ++i) {
            ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); ++j) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
                }
            }
        }

        // Hides the strip for zero or one mode; for example a single NEWS mode shows its list with
        // no tabs.
        displayModeTabLayout.setVisibility(displayModeTabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * A null list clears and hides the tabs, and the following load then does nothing.
     */
    public void setDisplayModes(@Nullable ArrayList<ConfigurationDefinition.NewsDisplayMode> displayModes) {
        this.displayModes = displayModes;

        updateDisplayModes();

        loadContent();
    }
}
