package com.cyrobex.madani.sonlikaer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (notification ids, request codes) that differ on each call.
 */
final class IdGenerator {

  private static final AtomicInteger counter = new AtomicInteger(1);

  static int next() {
    return counter.getAndIncrement();
  }
}
