package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the titles of the app's activities.
 */
final class StringResolver {

  /**
   * The title of the activity at that index of R.array.activity_000_classes (the string named
   * after the class with "_activity_title" appended), or the app's name when there is none.
   */
  static String resolve(Context context, int activityIndex) {
    Resources res = context.getResources();
    String[] classes = res.getStringArray(R.array.activity_000_classes);
    if (activityIndex >= 0 && activityIndex < classes.length) {
      int id = res.getIdentifier(classes[activityIndex] + "_activity_title", "string", context.getPackageName());
      if (id != 0) {
        return res.getString(id);
      }
    }
    return context.getString(R.string.app_name);
  }
}
