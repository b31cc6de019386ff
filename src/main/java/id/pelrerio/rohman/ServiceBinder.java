package id.pelrerio.rohman;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: serviceRef reaches the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
