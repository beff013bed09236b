/*
 * Locations tab activity: on first creation it builds a MapFragment, gives it the location display
 * modes from the starting intent, and installs it as the master fragment.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Fragments.MapFragment;

import java.util.ArrayList;

/**
 * Locations tab: locations and bed groups.
 */
public class MapActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation, when the fragment manager restores the fragment along with its
        // state.
        if (savedInstanceState == null) {
            MapFragment fragment = new MapFragment();
            fragment.setDisplayModes((ArrayList<ConfigurationDefinition.LocationDisplayMode>) getIntent().getSerializableExtra("locationDisplayModes"));
            setMasterFragment(fragment);
        }
    }
}
