/*
 * Events tab activity: on first creation it builds an EventListFragment with the EventProvider
 * passed in the intent's "provider" extra and installs it as the master fragment.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.Fragments.EventListFragment;
import com.velderex.ConferenceApp.Providers.EventProvider;

/**
 * Events tab.
 */
public class EventsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation, because the fragment manager restores the fragment on
        // recreation.
        if (savedInstanceState == null) {
            EventListFragment fragment = new EventListFragment();
            fragment.setProvider((EventProvider) getIntent().getSerializableExtra("provider"));
            setMasterFragment(fragment);
        }
    }
}
