/*
 * Passes the typed service on to LocalBinder's constructor unchanged.
 */
package com.dranelix.laguiwanfals;

import android.app.Service;

/**
 * A LocalBinder for one kind of service.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {
  public ServiceBinder(T service) {
    super(service);
  }
}
