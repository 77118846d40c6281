/*
 * Runs the app headless as a demo: starts Audio487430 with a launcher intent, lays its window out
 * at 720x2560 and prints the title, the laid-out track rows and the control bar. If a play button
 * is visible it presses it, lets 3 seconds of clock time pass through the Host and prints the bar
 * again. It prints only and asserts nothing.
 */
package com.cyrobex.madani.sonlikaer;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start command: launches the player screen as the launcher would, prints what it shows,
 * lets the service play a moment and prints the control bar again. Run with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    // Created before the activity so its bindings and service starts are served.
    Host host = new Host();
    String pkg = RuntimeEnvironment.getApplication().getPackageName();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(pkg, pkg + ".Audio487430");
    Audio487430 activity = Robolectric.buildActivity(Audio487430.class, intent).setup().get();
    host.pump();

    View decor = activity.getWindow().getDecorView();
    // Measure and layout make the RecyclerView create its rows; before that it has no children to
    // print.
    decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 720, 2560);

    Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
    // Falls back to the activity title when there is no toolbar or it has no title.
    CharSequence title = toolbar != null && toolbar.getTitle() != null ? toolbar.getTitle() : activity.getTitle();
    System.out.println("== " + title + " ==");
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    // The count is the adapter's, but only rows laid out within the 2560 height are printed.
    int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    System.out.println(count + " tracks (> marks the current one):");
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // An activated row is shown with "> "; positions are printed from 1.
      System.out.println((row.isActivated() ? "> " : "  ") + (list.getChildAdapterPosition(row) + 1) + ". " + texts(row));
    }
    printBar(activity);

    View play = activity.findViewById(R.id.play);
    if (play != null && play.getVisibility() == View.VISIBLE) {
      System.out.println("(pressing play)");
      play.performClick();
    }
    host.pump();
    host.advance(3000);
    System.out.println("(3 seconds later)");
    printBar(activity);
  }

  private static void printBar(Audio487430 activity) {
    View play = activity.findViewById(R.id.play);
    View pause = activity.findViewById(R.id.pause);
    // pause wins over play when both are visible; "none" when neither is.
    String button = pause != null && pause.getVisibility() == View.VISIBLE ? "pause"
        : play != null && play.getVisibility() == View.VISIBLE ? "play" : "none";
    System.out.println("Control bar: [" + text(activity, R.id.track_title) + "] "
        + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
        + ", button shown: " + button);
  }

  private static String text(Audio487430 activity, int id) {
    TextView view = (TextView)activity.findViewById(id);
    // "-" stands for a view the layout does not have.
    return view == null ? "-" : view.getText().toString();
  }

  /** The visible, non-empty texts of a row, in layout order. */
  private static String texts(View view) {
    // An invisible or gone view adds nothing, and neither does any view under it.
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      return ((TextView)view).getText().toString();
    }
    StringBuilder sb = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++) {
        String s = texts(group.getChildAt(i));
        if (s.length() > 0) {
          // Non-empty parts are joined with " | " in child order.
          sb.append(sb.length() > 0 ? " | " : "").append(s);
        }
      }
    }
    return sb.toString();
  }
}
