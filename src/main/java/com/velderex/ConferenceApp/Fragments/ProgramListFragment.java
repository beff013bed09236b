/*
 * Lists the programs from a ProgramProvider in a swipe-refreshable list. Tapping a program
 * replaces the master frame with a ScheduleFragment for that program, built on the same provider.
 * The provider comes from setProvider or from saved state, and loadContent does nothing until both
 * the provider and the view exist. onStart, pull-to-refresh and a local contentAvailabilityChanged
 * broadcast trigger reloads that put the provider's result set into the adapter.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velderex.ConferenceApp.Adapters.ProgramListAdapter;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Providers.ProgramProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

public class ProgramListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgramListAdapter programListAdapter;
    private ListView programListView;
    /**
     * Source of the program list. It is also handed to each ScheduleFragment and saved in instance
     * state as a Serializable.
     */
    private ProgramProvider provider;
    private StatisticProvider statisticProvider;
    /**
     * Registered only between onResume and onPause; each broadcast reloads the list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);
        programListAdapter = new ProgramListAdapter(getActivity());
        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        programListView = (ListView) view.findViewById(R.id.programListView);
        programListView.setAdapter(programListAdapter);
        programListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Program rows navigate; taps on other adapter item types are ignored.
                ProgramListAdapter.Item item = programListAdapter.getItem(position);
                if (item instanceof Program) {
                    Program program = (Program) item;

                    FragmentManager fragmentManager = getFragmentManager();

                    // Empties the back stack first so the new schedule does not stack on an
                    // earlier one.
                    while (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }

                    ScheduleFragment scheduleFragment = new ScheduleFragment();

                    // The new fragment has no view yet, so its own loadContent returns early here
                    // and the schedule loads in its onStart.
                    scheduleFragment.setContent(provider, program);

                    if (statisticProvider != null) {
                        // Reports the program's canonical id together with the id and title of its
                        // first category; a failure is only logged.
                        statisticProvider.recordStatistic(getActivity(), program.getCanonicalID(), "program tab", "program", program.getCategories().get(0).getCanonicalID(), "", program.getCategories().get(0).getTitle(), new StatisticProvider.RecordStatisticListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(Provider.Error error) {
                                Log.d("Error", "onFailure at saving a statistic: " + error.getMessage());
                            }
                        });
                    }

                    // Replacing the master frame removes this list, and addToBackStack lets Back
                    // bring it back.
                    fragmentManager.beginTransaction().replace(R.id.masterFrameLayout, scheduleFragment).addToBackStack(null).commit();
                }
            }
        });

        if (savedInstanceState != null) {
            // Restores only the provider; the load itself happens in onStart.
            provider = (ProgramProvider) savedInstanceState.getSerializable("provider");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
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
        outState.putSerializable("provider", provider);
    }

    @Override
    public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean showLoadingMessage, boolean forceRefresh) {
        // With no provider, or before the view exists, there is nothing to load into.
        if (provider == null || getView() == null) {
            return;
        }
        if (showLoadingMessage) {
            showLoadingMessage();
        }
        provider.getPrograms(getActivity(), forceRefresh, new ProgramProvider.GetProgramsListener() {
            @Override
            public void onSuccess(Provider.ResultSet resultSet) {
                hideLoadingMessage();

                swipeRefreshLayout.setRefreshing(false);

                programListAdapter.setResultSet(resultSet);
            }

            @Override
            public void onFailure(Provider.Error error) {
                showError(error, provider);

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        // No loading overlay because the swipe spinner is already visible; forceRefresh is passed
        // as true.
        loadContent(false, true);
    }

    /**
     * If the view does not exist yet, the load here is skipped and onStart performs it.
     */
    public void setProvider(ProgramProvider provider) {
        this.provider = provider;

        loadContent();
    }
}
