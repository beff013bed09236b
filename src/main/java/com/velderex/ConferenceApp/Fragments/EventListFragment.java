/*
 * Shows events from an EventProvider, filtered by the user group selected in a spinner. The
 * spinner's options are filled from the first successful result that carries filters. Reloads come
 * from onStart, setProvider, a spinner selection, pull-to-refresh (forced and without a loading
 * message), and contentAvailabilityChanged broadcasts while resumed. All of them pass through
 * loadContent(boolean, boolean), which waits until both a provider and a view exist. Tapping an
 * event empties the back stack and opens it in a WebViewFragment. The provider is kept across
 * recreation through the saved-state bundle.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.velderex.ConferenceApp.Adapters.EventListAdapter;
import com.velderex.ConferenceApp.Adapters.UserGroupAdapter;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;
import com.velderex.ConferenceApp.Providers.EventProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

public class EventListFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener
{
    private EventListAdapter eventListAdapter;
    private ListView eventListView;
    private UserGroupAdapter userGroupAdapter;
    private Spinner userGroupFilterSpinner;
    /**
     * While this is null, loadContent returns without fetching.
     */
    @Nullable private EventProvider provider;
    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadContent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        eventListAdapter = new EventListAdapter(getActivity());
        eventListView = (ListView) view.findViewById(R.id.eventListView);
        eventListView.setAdapter(eventListAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position maps directly to an adapter item. There is no category handling
                // here, unlike the document list.
                Event event = eventListAdapter.getItem(position);

                // Load the event in WebView
                FragmentManager fragmentManager = getFragmentManager();
                // popBackStackImmediate is synchronous, so this empties the back stack before the
                // new detail fragment is added, leaving it as the single Back step.
                while (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                }

                WebViewFragment fragment = new WebViewFragment();
                fragment.setContent(WebViewFragment.Content.showEventContent(event));
                fragmentManager.beginTransaction().add(R.id.detailFrameLayout, fragment).addToBackStack(null).commit();
            }
        });

        userGroupAdapter = new UserGroupAdapter(getActivity());
        userGroupFilterSpinner = (Spinner) view.findViewById(R.id.user_group_spinner);
        userGroupFilterSpinner.setAdapter(userGroupAdapter);
        userGroupFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Any selection, including one made as the spinner fills, reloads using the newly
                // selected filter.
                loadContent();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        if ( savedInstanceState != null )
        {
            // A restored provider replaces whatever was set through setProvider before the view
            // was created.
            provider = (EventProvider)savedInstanceState.getSerializable("provider");
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        loadContent();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("contentAvailabilityChanged"));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable("provider", provider);
    }

    @Override
    public View mainContentView()
    {
        // Returns null when the fragment is not attached to an activity.
        if ( getActivity() == null )
        {
            return null;
        }

        return getActivity().findViewById(R.id.eventListView);
    }

    @Override
    public void loadContent()
    {
        loadContent(true, false);
    }

    public void loadContent(boolean showLoadingMessage, boolean force)
    {
        // setProvider can run before onCreateView. The view check below then stops a load that
        // would touch views not yet created.
        if ( provider == null )
        {
            return;
        }

        if ( this.getView() == null )
        {
            return;
        }

        if ( showLoadingMessage )
        {
            showLoadingMessage();
        }

        // Before the filter list is filled the spinner has no items, so the selected filter passed
        // here is null.
        provider.getEvents(getActivity(),
                (UserGroupFilterCollectionItem)userGroupFilterSpinner.getSelectedItem(),
                force,
                new EventProvider.GetEventsListener()
                {

                    @Override
                    public void onSuccess(Provider.ResultSet resultSet)
                    {
                        hideLoadingMessage();
                        swipeRefreshLayout.setRefreshing(false);
                        eventListAdapter.setResultSet(resultSet);

                        // Only fill the filters while none are set yet
                        if ( userGroupAdapter.getUserGroupFilterCollection() == null ||
                                userGroupAdapter.getUserGroupFilterCollection().isEmpty())
                        {
                            userGroupAdapter.setUserGroupFilterCollection(
                                    resultSet.getUserGroupFilterCollection());
                        }
                    }

                    @Override
                    public void onFailure(Provider.Error error)
                    {
                        showError(error, provider);
                        // The spinner is stopped on failure too, so pull-to-refresh does not spin
                        // indefinitely.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onRefresh()
    {
        // No loading message is shown, because the refresh spinner is already visible. force is
        // true, so the provider is asked to refetch.
        loadContent(false, true);
    }

    public void setProvider(@Nullable EventProvider eventProvider)
    {
        this.provider = eventProvider;
        // Loads immediately, unlike ConversationListFragment.setProvider. If the view is not
        // created yet, the load is skipped and onStart performs it later.
        this.loadContent();
    }
}
