package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online and whether downloads may use the connection. Needs no
 * Context: it reaches the application through android.app.ActivityThread.
 */
final class NetworkChecker {

  /**
   * True when the active network is connected.
   */
  static boolean isAvailable() {
    NetworkInfo info = connectivity().getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * True when the active network is connected and not metered, so downloads may run.
   */
  static boolean isAllowed() {
    return isAvailable() && !connectivity().isActiveNetworkMetered();
  }

  private static ConnectivityManager connectivity() {
    return (ConnectivityManager)application().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * The running application, for the static helpers that have no Context of their own.
   */
  static Context application() {
    try {
      return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    } catch (Exception e) {
      throw new IllegalStateException("No application context", e);
    }
  }
}
