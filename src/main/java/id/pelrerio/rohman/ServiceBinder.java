/*
 * Wraps a service in a Binder so clients in the same process can call it directly.
 */
package id.pelrerio.rohman;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients; they reach the service through serviceRef. */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so the binder does not keep the service alive; get() gives null once the
     * service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
