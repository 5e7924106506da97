/*
 * Checks that HomeActivity's list has one row per SCREENS entry, in order, each row being the
 * string whose resource id sits at index 1 of that entry.
 */
package com.E.L.I.lab.dev3939.andapps008;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsTheScreensInTheBuild() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.screen_list);
        assertEquals(HomeActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            // SCREENS holds Object arrays, so the id has to be cast to Integer before getString.
            assertEquals(home.getString((Integer) HomeActivity.SCREENS[i][1]), list.getAdapter().getItem(i));
        }
    }
}
