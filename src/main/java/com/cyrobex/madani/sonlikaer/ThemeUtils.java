package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from themes, and derives readable and blended colours.
 */
final class ThemeUtils {

  /**
   * Near-black used for text on light colours.
   */
  private static final int DARK_TEXT_COLOR = 0xFF212121;

  /**
   * The colour a theme colour attribute resolves to in the context's theme, 0 when unset.
   */
  static int resolveColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  /**
   * The resource id a reference attribute (such as a theme overlay) points to, 0 when unset.
   */
  static int resolveThemeValue(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  /**
   * The toolbar background colour (colorPrimary) in the context's theme with the given theme
   * applied on top.
   */
  static int resolveTheme(Context context, int themeResId) {
    return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
  }

  /**
   * White on dark colours, near-black on light ones, by perceived brightness.
   */
  static int contrastColor(int color) {
    int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    return brightness >= 150 ? DARK_TEXT_COLOR : Color.WHITE;
  }

  /**
   * The half-and-half mix of two colours, alpha included.
   */
  static int blendColor(int a, int b) {
    return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2,
        (Color.red(a) + Color.red(b)) / 2,
        (Color.green(a) + Color.green(b)) / 2,
        (Color.blue(a) + Color.blue(b)) / 2);
  }
}
