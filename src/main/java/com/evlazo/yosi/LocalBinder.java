package com.evlazo.yosi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, without keeping the service alive. */
public class LocalBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
