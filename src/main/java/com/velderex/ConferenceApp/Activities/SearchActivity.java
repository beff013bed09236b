/*
 * Search tab activity: on first creation it builds a SearchFragment, hands it the search sources
 * carried in the starting intent, and installs it as the master fragment.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Fragments.SearchFragment;

import java.util.ArrayList;

/**
 * Search tab: searches all its sources at once.
 */
public class SearchActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation because the fragment manager restores the fragment, and adding
        // another would duplicate it.
        if (savedInstanceState == null) {
            SearchFragment fragment = new SearchFragment();
            fragment.setSearchSources((ArrayList<ConfigurationDefinition.SearchSource>) getIntent().getSerializableExtra("searchSources"));
            setMasterFragment(fragment);
        }
    }
}
