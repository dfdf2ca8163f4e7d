package com.BelleLor.sansinternet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local Binder that hands the bound service to its clients; the reference does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
