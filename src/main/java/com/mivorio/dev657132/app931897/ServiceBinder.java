/*
 * Wraps a service in a Binder through a weak reference, so holding the binder does not by itself
 * keep the service object reachable.
 */
package com.mivorio.dev657132.app931897;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to the screens in the same process; they call
 * serviceReference.get(), which is null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }

}
