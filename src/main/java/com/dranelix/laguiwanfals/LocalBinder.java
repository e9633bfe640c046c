/*
 * Hands the service to clients in the same process through a weak reference, whose get() returns
 * null once the service has been collected.
 */
package com.dranelix.laguiwanfals;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's own services: a client in the same process reads the service from
 * serviceReference. The reference is weak, so a bound client does not keep a destroyed service.
 */
public class LocalBinder extends Binder {
  public final WeakReference<Service> serviceReference;

  public LocalBinder(Service service) {
    serviceReference = new WeakReference<>(service);
  }
}
