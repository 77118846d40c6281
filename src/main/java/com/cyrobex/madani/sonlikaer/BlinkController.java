package com.cyrobex.madani.sonlikaer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis on the main thread while blinking is set. The owner starts it
 * by posting blinkRunnable and setting blinking, and stops it by removing blinkRunnable.
 */
class BlinkController {

  boolean blinking = false;
  final Handler handler = new Handler(Looper.getMainLooper());
  long delayMillis = 500;
  final Runnable blinkRunnable;

  BlinkController(final Runnable action) {
    blinkRunnable = new Runnable() {
      @Override
      public void run() {
        if (blinking) {
          action.run();
          handler.postDelayed(this, delayMillis);
        }
      }
    };
  }
}
