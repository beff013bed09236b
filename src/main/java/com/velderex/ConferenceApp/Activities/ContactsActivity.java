/*
 * Contacts tab activity: on first creation it builds a ContactListFragment, gives it the contact
 * display modes carried in the starting intent, and installs it as the master fragment through
 * DrawerActivity.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Fragments.ContactListFragment;

import java.util.ArrayList;

/**
 * Contacts tab: contacts and organizations.
 */
public class ContactsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself, so adding another here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            ContactListFragment fragment = new ContactListFragment();
            // A missing extra yields null here, since getSerializableExtra returns null for an
            // absent key.
            fragment.setContactDisplayModes((ArrayList<ConfigurationDefinition.ContactDisplayMode>) getIntent().getSerializableExtra("contactDisplayModes"));
            setMasterFragment(fragment);
        }
    }
}
