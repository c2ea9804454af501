/*
 * Gives a client in the same process the service object itself: the client casts the binder it
 * gets from onBind and calls getService.
 */
package com.lanlarix.ost.naruto.songs;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands the bound client the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
