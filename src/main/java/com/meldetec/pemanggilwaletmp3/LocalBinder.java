/*
 * Lets a client bound in the same process call the service directly, typed by T, without
 * marshalling.
 */
package com.meldetec.pemanggilwaletmp3;

import android.os.Binder;

/**
 * Hands the service that created it to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
