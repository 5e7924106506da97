/*
 * Turns a bundled asset into track tags off the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and returns readTags's result, or null when the
 * source is refused. onPostExecute then hands that result, possibly null, to the callback on the
 * main thread.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate asks the subclass for its content, sets up the toolbar, the Up
 * button to the parent screen and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether the parent screen can be reached with Up. */
    public static class ThemeHelper {
        /**
         * Only AndromoActivity screens have a parent list; the theme argument is not consulted.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) return false;
            return findParent((AndromoActivity) activity) != null;
        }
    }

    /**
     * Created on the thread that builds the activity, so posted runnables run there after the
     * current lifecycle callback returns.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Gets the toolbar's background and text colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's content must be in place before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up is shown only when the subclass reports the parent as reachable; the press
                // itself is still resolved by findParent.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // Delivered after the screen's onCreate has built its views, as a palette result would be.
                final int swatch = themeColor(R.attr.colorPrimary);
                final int textSwatch = themeColor(android.R.attr.textColorPrimaryInverse);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the screen finished before the posted runnable ran.
                        if (!isFinishing()) onToolbarSwatchReady(swatch, textSwatch);
                    }
                });
            }
        }
        // Logged on every onCreate, with or without a toolbar, including when the activity is
        // recreated.
        Analytics.trackScreenEvent(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every onStart, so a screen returning to the foreground asks for the ad load
        // again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    /**
     * setTitle also updates the support action bar's title when one is set.
     */
    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Inflates nothing itself; screens inflate their menu and hand it on. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // No menu is inflated here, and the result is the caller's show flag, so the screen
        // decides whether the menu appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Without a parent class, the press falls through to the default handling below.
            Class<?> parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
                // screens above it instead of stacking a new copy; finish then removes this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        // The attribute must resolve to a colour value; a drawable or any other type gives -1.
        if (getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    // the first class of the parent array that exists and is not this screen
    static Class<?> findParent(AndromoActivity activity) {
        // Names are tried in order, and a null array means there is no parent.
        String[] names = activity.getParentClassNamesArray();
        if (names == null) return null;
        for (String name : names) {
            try {
                Class<?> parent = Class.forName(name);
                // A name for this screen's own class is skipped, so a screen that lists itself
                // falls through to the next entry.
                if (parent != activity.getClass()) return parent;
            } catch (ClassNotFoundException e) {
                // not part of this app
            }
        }
        return null;
    }
}
