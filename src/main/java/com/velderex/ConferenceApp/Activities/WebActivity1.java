/*
 * Web tab activity: on first creation it reads the WebViewFragment content from the intent and
 * gives the fragment both that content and the content's own provider before installing it.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.Fragments.WebViewFragment;

/**
 * Web tab (and, as WebActivity2, the settings tab): shows its content in a WebViewFragment.
 */
public class WebActivity1 extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation, because the fragment manager restores the fragment on
        // recreation.
        if (savedInstanceState == null) {
            WebViewFragment.Content content = (WebViewFragment.Content) getIntent().getSerializableExtra("content");
            WebViewFragment fragment = new WebViewFragment();
            fragment.setContent(content);
            // The provider comes from the content itself, so a single extra carries both.
            fragment.setProvider(content.getProvider());
            setMasterFragment(fragment);
        }
    }
}
