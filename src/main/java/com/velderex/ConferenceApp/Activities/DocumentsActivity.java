/*
 * Documents tab activity: on first creation it creates a DocumentListFragment, passes it the
 * document display modes from the starting intent, and installs it as the master fragment.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.Fragments.DocumentListFragment;
import com.velderex.ConferenceApp.Models.Document;

import java.util.ArrayList;

/**
 * Documents tab: the documents of its display modes.
 */
public class DocumentsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation because the fragment manager restores the fragment, and adding it
        // again would duplicate it.
        if (savedInstanceState == null) {
            DocumentListFragment fragment = new DocumentListFragment();
            fragment.setDisplayModes((ArrayList<Document.DisplayMode>) getIntent().getSerializableExtra("documentDisplayModes"));
            setMasterFragment(fragment);
        }
    }
}
