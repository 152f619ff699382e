/*
 * Wraps a service for clients in the same process and holds it only weakly, so the binder does not
 * keep the service alive and get() may return null.
 */
package com.valrotra.ahmednufays;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service in this process to the screens that bind it.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
