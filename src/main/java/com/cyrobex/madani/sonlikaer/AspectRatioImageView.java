/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, deriving the height, the width or
 * both from the space the layout offers. The constructor reads the adjust flags, an optional
 * ancestor id and two ratios from XML once; onMeasure then uses them. That space is the measure
 * spec size minus padding, optionally capped by a fraction of the named ancestor's size. onMeasure
 * turns the result into EXACTLY specs and passes them to ImageView's onMeasure. With no drawable,
 * neither flag, or no usable intrinsic size, the original specs pass through unchanged.
 */
package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Fractions of the reference view's size used as caps; both default to 1, and when both are 1
     * the ancestor is not looked up at all.
     */
    private final double heightRatio;
    private final double widthRatio;
    private final int referenceViewId;

    /**
     * Two-argument form used for XML inflation; it passes defStyle 0, so no default style
     * attribute supplies values.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // adjust is a flag set: bit 1 adjusts the height and bit 2 the width. With both set,
        // the drawable is fitted inside both bounds.
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no reference view, and the ancestor cap below is skipped.
        referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Float attributes widened to double; a missing attribute yields 1.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        
        // Must follow every read, because a recycled TypedArray can no longer be queried.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        
        // Content bounds are the spec size minus padding, taken whatever the spec mode is.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
        
        // The ancestor lookup runs only with a reference id set and at least one ratio other than
        // 1.
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walk up the parents until the reference view is found, stopping at the window root
            ViewParent parent = getParent();
            while (parent instanceof View)
            {
                View view = (View) parent;
                if (view.getId() == referenceViewId)
                {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null)
                    {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead, which
                        // during this pass may still hold an earlier measurement or 0.
                        double referenceWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        // Example: reference width 1000, widthRatio 0.5 and horizontal padding 20
                        // give a target of 480.
                        double targetWidth = referenceWidth * widthRatio - paddingHorizontal;
                        double referenceHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        double targetHeight = referenceHeight * heightRatio - paddingVertical;
                        
                        // A target of 0 or less, such as from an unmeasured reference, leaves the
                        // bound unchanged, and a cap can only shrink a bound, never enlarge it.
                        if (targetWidth > 0)
                        {
                            if (width > targetWidth)
                            {
                                width = targetWidth;
                            }
                        }
                        if (targetHeight > 0)
                        {
                            if (height > targetHeight)
                            {
                                height = targetHeight;
                            }
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                }
                parent = view.getParent();
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null)
        {
            if (adjustHeight && adjustWidth)
            {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                
                if (dw <= 0 || dh <= 0)
                {
                    // No intrinsic size to scale from
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
                else
                {
                    // Each scale maps the drawable onto one bound, and the smaller one makes it
                    // fit both. Example: a 400x300 drawable in 200x300 bounds gives scales 0.5 and
                    // 1, so scale 0.5 and a 200x150 content size.
                    double hScale = Math.abs(width / dw);
                    double vScale = Math.abs(height / dh);
                    
                    double scale = Math.min(hScale, vScale);
                    
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int w = (int) ((dw * scale) + 0.5) + paddingHorizontal;
                    int h = (int) ((dh * scale) + 0.5) + paddingVertical;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    
                    return;
                }
                
            }
            else if (adjustHeight)
            {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                
                // Only the width is checked because it is the divisor of the ratio.
                if (dw <= 0)
                {
                    // No intrinsic size to scale from
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
                else
                {
                    // The width spec is kept, or the capped width, and the height follows it.
                    // Example: a 400x300 drawable at width 200 gives height 150 plus vertical padding.
                    double ratio = dh / dw;
                    double iw = width;
                    double ih = ratio * iw;
                    
                    int h = (int) (ih + 0.5) + paddingVertical;
                    int w = (int) (iw + 0.5) + paddingHorizontal;
                    
                    // The original width spec is kept unless the computed width is smaller than
                    // its size. Example: a spec of 300 with a capped width of 200 and no padding
                    // becomes EXACTLY 200, so the view does not exceed the cap.
                    super.onMeasure(w < widthSize ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) : widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    
                    return;
                }
            }
            else if (adjustWidth)
            {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                
                // Only the height is checked because it is the divisor of the ratio.
                if (dh <= 0)
                {
                    // No intrinsic size to scale from
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
                else
                {
                    // The height spec is kept, or the capped height, and the width follows it.
                    // Example: a 400x300 drawable at height 150 gives width 200 plus horizontal padding.
                    double ratio = dw / dh;
                    double ih = height;
                    double iw = ratio * ih;
                    
                    int w = (int) (iw + 0.5) + paddingHorizontal;
                    int h = (int) (ih + 0.5) + paddingVertical;
                    
                    // Mirrors the height-adjusting branch: the original height spec stays unless
                    // the computed height is smaller than its size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), h < heightSize ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) : heightMeasureSpec);
                    
                    return;
                }
            }
            else
            {
                // With a drawable but neither flag set, ImageView's own measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
