package com.torvalin.dangdutkoploreligi;

import android.os.Binder;

/**
 * Hands a service to clients bound to it in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * @return the bound service
     */
    public T getService() {
        return service;
    }
}
