package com.cyrobex.madani.sonlikaer;

/**
 * Null-safe comparison.
 */
final class ObjectUtils {

  /**
   * True when both are null or a equals b.
   */
  static boolean equal(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }
}
