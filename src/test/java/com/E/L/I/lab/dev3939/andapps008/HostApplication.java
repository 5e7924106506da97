/*
 * Application used by every test, clearing LocalBroadcastManager's cached singleton each time it
 * is created.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application of every test (robolectric.properties). Each test is a new process to the app:
 * the local broadcast manager, which Robolectric keeps from test to test, starts empty.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Nulling the static mInstance through reflection makes the next
        // LocalBroadcastManager.getInstance build a new manager with no receivers from an earlier
        // test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
