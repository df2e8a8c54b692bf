/*
 * Holds one service reference for the binder's lifetime; a client in the same process casts the
 * IBinder and calls getService.
 */
package com.mr.crazy.rivaljo2019;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind. It hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
