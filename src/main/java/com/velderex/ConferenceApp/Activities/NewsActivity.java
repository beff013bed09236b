package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Fragments.NewsListFragment;

import java.util.ArrayList;

/**
 * News tab: news items, push notifications and newsletters. Opened from a push notification it
 * carries the "pushNotificationID" extra, on which NewsListFragment selects the push
 * notifications.
 */
public class NewsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the list with its
        // display modes.
        if (savedInstanceState == null) {
            NewsListFragment fragment = new NewsListFragment();
            fragment.setDisplayModes((ArrayList<ConfigurationDefinition.NewsDisplayMode>) getIntent().getSerializableExtra("newsDisplayModes"));
            setMasterFragment(fragment);
        }
    }
}
