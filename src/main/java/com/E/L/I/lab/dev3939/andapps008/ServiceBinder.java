/*
 * The binder holds the service weakly, so serviceRef.get() may return null once the service is
 * collected; check the result before using it.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Local binder that hands a bound caller the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
