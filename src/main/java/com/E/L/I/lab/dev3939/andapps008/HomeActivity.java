/*
 * Builds the start screen's list from the SCREENS table: each row's string resource becomes a list
 * title, and a tap starts the activity class in the same row. It also tells its AndromoActivity
 * base that it is a top-level screen with a toolbar and no parent, and reports "Home" and the app
 * name for analytics.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the screens by title and opens the one chosen. */
public class HomeActivity extends AndromoActivity {

    /** Each screen with its title; a screen joins here when it comes into the build. */
    static final Object[][] SCREENS = {
            {Facebook19093.class, R.string.Facebook19093_activity_title},
            {Audio76696.class, R.string.Audio76696_activity_title},
            {Radio114951.class, R.string.Radio114951_activity_title},
            {Radio127574.class, R.string.Radio127574_activity_title},
            {Radio8250.class, R.string.Radio8250_activity_title},
            {Radio115059.class, R.string.Radio115059_activity_title},
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Column 1 must hold an Integer resource id; any other type fails this cast when the
            // screen opens.
            titles[i] = getString((Integer) SCREENS[i][1]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes SCREENS directly, which works because titles were
                // built in the same order and length; column 0 must hold a Class.
                startActivity(new Intent(HomeActivity.this, (Class<?>) SCREENS[position][0]));
            }
        });
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // This is an empty array, not null, because the home screen has no parent screens.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
