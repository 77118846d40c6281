package com.cyrobex.madani.sonlikaer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service it belongs to. The reference is weak, so a
 * client holding on to the binder does not keep a destroyed service alive.
 */
class LocalBinder<T> extends Binder {
  final WeakReference<T> serviceReference;

  LocalBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
