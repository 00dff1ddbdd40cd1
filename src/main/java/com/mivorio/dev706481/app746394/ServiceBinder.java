/*
 * Hands clients a Binder that holds its service only weakly.
 */
package com.mivorio.dev706481.app746394;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service's onBind returns: its clients take the service from serviceRef. */
public class ServiceBinder<S> extends Binder
{
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<S>(service);
    }
}
