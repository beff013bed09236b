/*
 * Shows the locations of the selected display mode in a list, with one tab for each mode given to
 * setDisplayModes. Selecting a tab, receiving one of the two local broadcasts, and
 * onActivityCreated each call loadContent. loadContent asks the mode's LocationProvider for a
 * result set and passes it to the adapter with the mode and its filter flag. Tapping a row toggles
 * a filter definition or a filter value, or opens a location's page above the list. On Android M
 * and later, location permission is asked for once per fragment instance, and the newest known
 * device position becomes the adapter's distance target.
 */
package com.velderex.ConferenceApp.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.velderex.ConferenceApp.Activities.DrawerActivity;
import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.AttributeValue;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import java.util.ArrayList;

/**
 * Locations (or the locations of bed groups) of the selected display mode, one tab per mode, with
 * the filters unless the mode hides them. When the app may read the device's location the list is
 * sorted by distance to it; otherwise it keeps the server's order.
 */
public class MapFragment extends BaseFragment {
    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to this
     * fragment's own permission request.
     */
    private static final int LOCATION_PERMISSION_REQUESTCODE = 10;

    /**
     * Null until setDisplayModes is called or the saved state is restored; the selected tab
     * position indexes this list, so updateDisplayModes must rebuild the tabs whenever it changes.
     */
    @Nullable private ArrayList<ConfigurationDefinition.LocationDisplayMode> displayModes;
    private LocationListAdapter locationListAdapter;
    private TabLayout displayModeTabLayout;
    private ListView locationsListView;
    /**
     * Not put in the saved state, so a recreated fragment may ask again if the permission is still
     * missing.
     */
    private boolean locationPermissionRequested = false;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the fragment is
     * paused cause no reload.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // BaseFragment adds its loading and error views to the root, which must be a FrameLayout
        FrameLayout view = new FrameLayout(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        view.addView(linearLayout);

        displayModeTabLayout = new TabLayout(getActivity());
        linearLayout.addView(displayModeTabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        locationsListView = new ListView(getActivity());
        // Height 0 with weight 1 lets the list take all the height the tab bar leaves.
        linearLayout.addView(locationsListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        locationListAdapter = new LocationListAdapter(getActivity());
        locationsListView.setAdapter(locationListAdapter);
        locationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = locationListAdapter.getItem(position);
                // The adapter mixes filter definitions, filter values and locations in one list;
                // the type of the tapped item picks the action.
                if (item instanceof Filter.Definition) {
                    locationListAdapter.toggleFilterDefinition(position);
                } else if (item instanceof AttributeValue) {
                    locationListAdapter.toggleFilterSelection(position);
                } else if (item instanceof Location) {
                    // Show the location's page
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setContent(WebViewFragment.Content.showLocationContent((Location) item));
                    // The page is added, not replaced, so the list stays underneath and Back
                    // returns to it as it was.
                    getFragmentManager().beginTransaction().add(((DrawerActivity) getActivity()).getContentFragmentFrameLayoutResourceID(), webViewFragment)
                            .addToBackStack(null).commit();
                }
            }
        });

        // Only a change of selection reloads; tapping the tab that is already selected does
        // nothing.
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

        // Restored before updateDisplayModes so the tabs are rebuilt from the saved modes; the
        // cast holds because onSaveInstanceState stores this same list under this key.
        if (savedInstanceState != null) {
            displayModes = (ArrayList<ConfigurationDefinition.LocationDisplayMode>) savedInstanceState.getSerializable("locationDisplayModes");
        }
        updateDisplayModes();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only now is there a view and a loading view: selecting the first tab above loaded nothing
        loadContent();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ask once for the device's location, to sort the locations by distance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationPermissionRequested && !mayReadLocation()) {
            // Set before the request is made, so no later onStart asks again, even if the user
            // denies.
            locationPermissionRequested = true;
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUESTCODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("contentAvailabilityChanged");
        intentFilter.addAction("objectsModified");
        // Both actions trigger loadContent through broadcastReceiver while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null list is saved as null; after restoring, updateDisplayModes then hides the tab bar
        // and loadContent does nothing.
        outState.putSerializable("locationDisplayModes", displayModes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not checked here; updateTarget checks the permission again, so a
        // denial leaves the target unchanged.
        if (requestCode == LOCATION_PERMISSION_REQUESTCODE) {
            updateTarget();
        }
    }

    @Override
    public View mainContentView() {
        return locationsListView;
    }

    @Override
    public void loadContent() {
        // Returns early, without showing the loading view, when there is no view yet (as during
        // onCreateView), no modes, or no selected tab.
        if (getView() == null || displayModes == null || displayModes.isEmpty() || displayModeTabLayout.getSelectedTabPosition() < 0) {
            return;
        }

        showLoadingMessage();

        // Tabs are added in list order, so the selected position is also the index of its mode.
        final ConfigurationDefinition.LocationDisplayMode displayMode = displayModes.get(displayModeTabLayout.getSelectedTabPosition());
        final LocationProvider provider = displayMode.getLocationProvider();
        provider.getLocations(getActivity(), false, new LocationProvider.GetLocationsListener() {
            @Override
            public void onSuccess(Provider.ResultSet resultSet) {
                hideLoadingMessage();
                // The mode and filter flag are set before the result set, and each successful load
                // then refreshes the distance target.
                locationListAdapter.setLocationDisplayMode(displayMode);
                locationListAdapter.setFiltersEnabled(!displayMode.getHideFilters());
                locationListAdapter.setResultSet(resultSet);
                updateTarget();
            }

            @Override
            public void onFailure(Provider.Error error) {
                showError(error, provider);
            }
        });
    }

    private void updateDisplayModes() {
        // The tab bar is null before onCreateView; an earlier setDisplayModes only stores the
        // list, and onCreateView builds the tabs from it later.
        if (displayModeTabLayout == null) {
            return;
        }

        displayModeTabLayout.removeAllTabs();
        if (displayModes == null) {
            displayModeTabLayout.setVisibility(View.GONE);
            return;
        }

        boolean isFirst = true;
        for (ConfigurationDefinition.LocationDisplayMode displayMode : displayModes) {
            // The modes of a page's map link have no title: name the tab after what it lists
            String title = !displayMode.getTitle().isEmpty() ? displayMode.getTitle()
                    : displayMode.getLocationType() == ConfigurationDefinition.LocationDisplayMode.LocationType.BED_GROUPS ? "Bedden" : "Locaties";
            // Only the first tab is added as selected, so the first mode is the one that loads.
            displayModeTabLayout.addTab(displayModeTabLayout.newTab().setText(title), isFirst);
            isFirst = false;
        }
        // With a single mode the tab bar is hidden, but its tab still exists and is selected, so
        // loadContent still finds position 0.
        displayModeTabLayout.setVisibility(displayModes.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private boolean mayReadLocation() {
        // Either permission is enough; with only coarse access, the last known position may be
        // less precise.
        return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the device's most recent known location as the distance target of the list.
     */
    private void updateTarget() {
        if (getActivity() == null || !mayReadLocation()) {
            return;
        }

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location lastKnownLocation = null;
        // Looks only at enabled providers and keeps the newest cached fix. For example, fixes with
        // times 1000 and 2000 give the one at 2000.
        for (String locationProvider : locationManager.getProviders(true)) {
            android.location.Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null && (lastKnownLocation == null || location.getTime() > lastKnownLocation.getTime())) {
                lastKnownLocation = location;
            }
        }

        // No new fix is requested; with no cached fix the previous target stays in place.
        if (lastKnownLocation != null) {
            locationListAdapter.setTarget(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        }
    }

    /**
     * Works before and after the view exists; rebuilding the tabs selects the first mode again,
     * and once the view exists that reloads through the tab listener.
     */
    public void setDisplayModes(@Nullable ArrayList<ConfigurationDefinition.LocationDisplayMode> displayModes) {
        this.displayModes = displayModes;
        updateDisplayModes();
    }
}
