/*
 * Measures an AspectRatioImageView with EXACTLY specs and compares the measured size with worked
 * numbers. Each view gets a drawable of a chosen intrinsic size, padding of 10 on each side and an
 * adjust attribute naming the side or sides it may change. The reference-view case first nests the
 * view two levels under a FrameLayout with the referenced id, then moves it into an activity
 * window where no ancestor has that id.
 */
package com.cyrobex.madani.sonlikaer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView measures as the examples in its comments say (padding 10 on each side). */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * Every expected size below is the content size plus 20, from the padding of 10 set on each side
   * here.
   */
  private static AspectRatioImageView view(AttributeSetBuilder attrs, int width, int height) {
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    view.setImageDrawable(drawable);
    view.setPadding(10, 10, 10, 10);
    return view;
  }

  private static AttributeSetBuilder adjust(String flags) {
    return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags);
  }

  /**
   * Both specs are EXACTLY, so an expected value that differs from the given one shows the view
   * overriding the parent's exact size.
   */
  private static void measure(View view, int width, int height, int expectedWidth, int expectedHeight) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    assertEquals(expectedWidth, view.getMeasuredWidth());
    assertEquals(expectedHeight, view.getMeasuredHeight());
  }

  @Test
  public void adjustBothFitsDrawableInBothBounds() {
    // 200x100 in 300x300: scale 1.5, so 300x150 plus padding
    measure(view(adjust("height|width"), 200, 100), 320, 320, 320, 170);
  }

  @Test
  public void adjustOneSideFollowsTheOther() {
    // 400x300: width 200 gives height 150, height 150 gives width 200
    measure(view(adjust("height"), 400, 300), 220, 500, 220, 170);
    // Height 170 less 20 padding leaves 150, and 150 * 400 / 300 = 200, plus 20 gives the width
    // 220.
    measure(view(adjust("width"), 400, 300), 500, 170, 220, 170);
  }

  @Test
  public void referenceViewCapsTheSpace() {
    // widthRatio 0.5 and referenceView tie the available width to the FrameLayout with id
    // recycler.
    AttributeSetBuilder attrs = adjust("height|width").addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.referenceView, "@id/recycler");
    AspectRatioImageView view = view(attrs, 200, 100);
    FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
    reference.setId(R.id.recycler);
    // The 400 in the expected 180 below comes from this layout width; the reference itself is not
    // measured here.
    reference.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
    FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
    reference.addView(middle);
    middle.addView(view);
    // 400 * 0.5 - 20 = 180 wide, so 180x90 plus padding
    measure(view, 500, 500, 200, 110);

    // With no ancestor of that id, the search ends at the window and the space is not capped.
    middle.removeView(view);
    // setContentView puts the view under the window's content frame, none of whose ancestors has
    // the id recycler.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    // Same result as the uncapped 200x100 case in the first test.
    measure(view, 320, 320, 320, 170);
  }
}
