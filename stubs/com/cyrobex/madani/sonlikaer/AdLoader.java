// Stand-in: ads are not rebuilt. It loads nothing and leaves the ad layout empty (GONE).
package com.cyrobex.madani.sonlikaer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {

  static void load(Activity activity, LinearLayout layout) {
    layout.setVisibility(View.GONE);
  }

  static void reset() {
  }
}
