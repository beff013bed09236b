/*
 * Programs tab activity: on first creation it builds a ProgramListFragment with the
 * ProgramProvider from the intent's "provider" extra and installs it as the master fragment.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.Fragments.ProgramListFragment;
import com.velderex.ConferenceApp.Providers.ProgramProvider;

/**
 * Programs tab: the programs, each opening its schedule.
 */
public class ProgramsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation; on recreation the fragment manager brings back the existing
        // fragment.
        if (savedInstanceState == null) {
            ProgramListFragment fragment = new ProgramListFragment();
            fragment.setProvider((ProgramProvider) getIntent().getSerializableExtra("provider"));
            setMasterFragment(fragment);
        }
    }
}
