package com.velderex.ConferenceApp;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velderex.ConferenceApp.Activities.HomeActivity;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import conferenceserver.ConferenceServer;


/**
 * The start: runs the stand-in conference server, launches the app's HomeActivity under Robolectric (the host), and
 * prints what the home screen shows, then opens each tab from it and prints what that tab shows. Run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ConferenceServer server = new ConferenceServer();
        server.start();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            System.out.println("== " + home.getTitle());
            ListView tabs = (ListView) ((ViewGroup) home.findViewById(R.id.masterFrameLayout)).getChildAt(0);
            for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
                System.out.println(TestSupport.texts(tabs.getAdapter().getView(i, null, tabs)));
            }

            for (TabDefinition tab : Configuration.getInstance().getTabDefinitions(home)) {
                if (tab.getHideInHomeTab()) continue;
                Intent intent = tab.createIntent(home);
                if (intent.getComponent() == null || intent.getComponent().getClassName().equals(HomeActivity.class.getName())) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
                TestSupport.idleFor(1500);
                System.out.println("== " + tab.getTitle() + " (" + activityClass.getSimpleName() + ")");
                System.out.println(TestSupport.texts(controller.get().findViewById(R.id.masterFrameLayout)));
            }
        } finally {
            server.shutdown();
        }
    }
}
