package com.lannotra.murottal.mohamed.refaat.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for the app's own services, bound in the same process. Clients take the service from
 * serviceRef; the weak reference keeps a client from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
