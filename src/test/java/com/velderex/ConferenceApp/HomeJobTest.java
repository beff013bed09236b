/*
 * Robolectric test that opens the home activity, checks its tab list against the configured tab
 * definitions and follows a tap into the activity that the tap starts. No server is started; setUp
 * only calls TestSupport.freshStart. Robolectric records a started activity instead of launching
 * it, so the recorded intent is fed into a new ProgramsActivity by hand.
 */
package com.velderex.ConferenceApp;

import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.HomeActivity;
import com.velderex.ConferenceApp.Activities.ProgramsActivity;
import com.velderex.ConferenceApp.Fragments.ProgramListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    @Test
    public void homeListsTheTabsAndATapOpensTheTabsActivityWithItsFragment() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.getApplication() instanceof App);

        // The tab list is taken as the first child of the master frame.
        ListView tabs = (ListView) ((ViewGroup) home.findViewById(R.id.masterFrameLayout)).getChildAt(0);
        List<ConfigurationDefinition.TabDefinition> definitions = Configuration.getInstance().getTabDefinitions(home);
        // Counts the definitions not hidden from home; shown is the expected row index for each
        // and, at the end, the expected adapter size, so a hidden definition must leave no row.
        int shown = 0;
        for (ConfigurationDefinition.TabDefinition definition : definitions) {
            if (!definition.getHideInHomeTab()) {
                assertTrue(TestSupport.rows(tabs).get(shown).contains(definition.getTitle()));
                shown++;
            }
        }
        assertEquals(shown, tabs.getAdapter().getCount());
        // At least one definition is hidden from the home list, so the getHideInHomeTab check
        // above actually leaves something out.
        assertTrue(shown < definitions.size());

        TestSupport.tap(tabs, "Programma");

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ProgramsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Programma", started.getStringExtra("title"));

        // The intent carries the title extra, which the new activity shows as its title.
        ProgramsActivity activity = Robolectric.buildActivity(ProgramsActivity.class, started).setup().get();
        assertEquals("Programma", activity.getTitle().toString());
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.masterFrameLayout);
        assertTrue(fragment instanceof ProgramListFragment);
        // The fragment must have built at least one text, so an empty program view fails.
        assertFalse(TestSupport.texts(fragment.getView()).isEmpty());
    }
}
