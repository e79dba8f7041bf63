package com.mivorio.dev531981.app560581;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself, so binding works only in the same process.
 * The reference is weak: get() can yield null once the service is gone, and callers check for it.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
