/*
 * Shows the schedule of one program, fetched from a ProgramProvider by the program's canonical id,
 * in a swipe-refreshable list. Section rows expand or collapse in the adapter, and item rows open
 * a WebViewFragment in the detail frame. setContent supplies the provider and program, and
 * loadContent runs only once both a provider and a view exist. If the program is missing,
 * loadContent pops the top back-stack entry instead of fetching. Reloads come from onStart and
 * pull-to-refresh.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velderex.ConferenceApp.Adapters.ScheduleListAdapter;
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Providers.ProgramProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

public class ScheduleFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ProgramProvider provider;
    private Program program;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView scheduleListView;
    private ScheduleListAdapter scheduleListAdapter;

    // Retained so the selected program survives configuration changes.
    public ScheduleFragment() {
        super();
        setRetainInstance(true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        scheduleListAdapter = new ScheduleListAdapter(getActivity());
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);
        scheduleListView = (ListView) view.findViewById(R.id.scheduleListView);
        scheduleListView.setAdapter(scheduleListAdapter);
        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are either section headers or program items; any other item type is
                // ignored.
                ScheduleListAdapter.Item item = (ScheduleListAdapter.Item) scheduleListView.getItemAtPosition(position);
                if (item instanceof ProgramItemSection) {
                    ProgramItemSection section = (ProgramItemSection) item;
                    scheduleListAdapter.toggleSectionExpansion(section);
                } else if (item instanceof ProgramItem) {
                    ProgramItem programItem = (ProgramItem) item;
                    FragmentManager fragmentManager = getFragmentManager();

                    // Pops entries while a fragment tagged "webview" is still found, so at most
                    // one schedule detail view remains.
                    while (fragmentManager.findFragmentByTag("webview") != null) {
                        fragmentManager.popBackStackImmediate();
                    }

                    WebViewFragment webViewFragment = new WebViewFragment();

                    WebViewFragment.Content webViewContent = WebViewFragment.Content.showScheduleItemContent(programItem);

                    webViewFragment.setContent(webViewContent);

                    // The "webview" tag is what the loop above searches for.
                    fragmentManager.beginTransaction().add(R.id.detailFrameLayout, webViewFragment, "webview").addToBackStack(null).commit();
                }
            }
        });

        if (savedInstanceState != null) {
            // Restores both values; the load waits for onStart.
            provider = (ProgramProvider) savedInstanceState.getSerializable("provider");
            program = (Program) savedInstanceState.getSerializable("program");
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        loadContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("program", program);
        outState.putSerializable("provider", provider);
    }

    @Override
    public View mainContentView() {
        return getActivity().findViewById(R.id.main_view);
    }

    @Override
    public void loadContent() {
        loadContent(true, false);
    }

    public void loadContent(boolean showLoadingMessage, boolean forceRefresh) {
        if (provider == null || getView() == null) {
            return;
        }
        if (showLoadingMessage) {
            showLoadingMessage();
        }
        // Without a program there is nothing to fetch, so the top back-stack entry is popped at
        // once.
        if (program == null) {
            getFragmentManager().popBackStackImmediate();
        } else {
            // A result hides the loader and fills the adapter, a failure shows the error, and both
            // stop the swipe spinner.
            provider.getProgram(getActivity(), forceRefresh, program.getCanonicalID(), new ProgramProvider.GetScheduleListener() {
                @Override
                public void onSuccess(Provider.ResultSet resultSet) {
                    hideLoadingMessage();

                    swipeRefreshLayout.setRefreshing(false);

                    scheduleListAdapter.setContent(resultSet);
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
        // Pull-to-refresh skips the overlay and forces a refresh from the provider.
        loadContent(false, true);
    }

    /**
     * ProgramListFragment calls this before the fragment is attached, so the load here is skipped
     * and happens in onStart.
     */
    public void setContent(ProgramProvider provider, Program program) {
        this.provider = provider;
        this.program = program;

        loadContent();
    }
}
