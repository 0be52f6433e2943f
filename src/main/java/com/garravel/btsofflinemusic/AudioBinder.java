package com.garravel.btsofflinemusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned to local clients. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 *
 * @param <T> the service class
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        super();
        serviceReference = new WeakReference<T>(service);
    }
}
