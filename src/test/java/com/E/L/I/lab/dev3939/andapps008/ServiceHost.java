/*
 * Shadows the context implementation so started and bound services behave as on a device. The
 * first startService or bindService for a component builds the service through Robolectric, runs
 * its create step and keeps it in a static map keyed by class name. Every start and bind is posted
 * to the main looper, so it runs only when the test idles the looper. stopService removes the
 * instance and calls onDestroy, and get() hands tests the live instance. The map is cleared
 * whenever RuntimeEnvironment's application changes, which gives each test fresh services.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host part that Android does and Robolectric does not: a started or bound service is created once,
 * on the main thread, and gets its intents (onStartCommand) and its binder (onBind handed to the
 * ServiceConnection), as the system would deliver them. Every test has it (robolectric.properties).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    /**
     * Static, so one instance per service class serves every context in the run until
     * forThisApplication clears it.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services: each onStartCommand gets the next id, starting from 1 after a reset.
     */
    private static int startId;
    // Robolectric runs no @Resetter of a shadow added by configuration: a new application starts afresh.
    private static Application application;

    /**
     * Starts the radio stand-in on the port the track lists name, streaming the audio screen's first
     * track; waits while another run on this machine holds the port.
     */
    public static StationServer startStation() throws IOException, InterruptedException {
        // A failed bind waits 500 ms before the next try; the 600th retry rethrows the
        // BindException, about 300 s in all.
        for (int tries = 0; ; tries++) {
            try {
                StationServer station = new StationServer(StationServer.PORT, new File("src/main/assets/Audio76696/track1.mp3"));
                station.start();
                return station;
            } catch (BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Starts a station server on a free port that answers every request with 404, so it has no
     * status page; counts the requests in asked.
     */
    public static HttpServer startServerWithoutStatusPage(AtomicInteger asked) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> type) {
        // Checking the application first means an instance left over from an earlier test is never
        // returned.
        forThisApplication();
        return (T) services.get(type.getName());
    }

    public static void reset() {
        services.clear();
        startId = 0;
    }

    private static void forThisApplication() {
        if (application != RuntimeEnvironment.getApplication()) {
            reset();
            application = RuntimeEnvironment.getApplication();
        }
    }

    static Service service(ComponentName component) {
        forThisApplication();
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                // A class name that is not a Service subclass makes asSubclass throw
                // ClassCastException, which is not wrapped.
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    protected ComponentName startService(final Intent intent) {
        super.startService(intent); // still recorded for getNextStartedService
        post(new Runnable() {
            @Override
            public void run() {
                // The service is looked up or built when the post runs, on the main thread, and
                // the id is taken then, so ids follow the order the posts run.
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        });
        return intent.getComponent();
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        forThisApplication();
        // Returns false if the service was never created or was already stopped; a later start
        // builds a fresh instance.
        Service service = services.remove(intent.getComponent().getClassName());
        if (service != null) service.onDestroy();
        return service != null;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        post(new Runnable() {
            @Override
            public void run() {
                // Unlike Android, which calls onBind once per intent and reuses the binder, this
                // calls onBind on every bind.
                IBinder binder = service(intent.getComponent()).onBind(intent);
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    /**
     * Unbinding does nothing here: the service stays in the map, and neither onUnbind nor
     * onServiceDisconnected is called.
     */
    @Implementation
    protected void unbindService(ServiceConnection connection) {
    }
}
