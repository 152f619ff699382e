/*
 * Sizes an image view to its drawable's intrinsic aspect ratio, and can also cap that size at a
 * fraction of the size of an ancestor view. The constructor reads the settings once into final
 * fields: a bit-flag adjust mode, two ratios and an ancestor id. onMeasure first works out the
 * largest content box from the incoming measure specs minus padding. It then shrinks that box
 * using the matching ancestor, if there is one, and passes EXACTLY specs scaled from the drawable
 * to ImageView. It falls back to ImageView's own measuring when there is no drawable or an
 * intrinsic dimension is not positive.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Fraction of the reference view's width used as a cap, defaulting to 1.0; when both ratios
     * are 1.0 the ancestor lookup is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Set from bit 1 of the adjust attribute; when true, the height is derived from the width.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 2 of the adjust attribute; when true, the width is derived from the height.
     */
    private final boolean adjustHeight;
    private final int referenceViewId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The same integer is read twice and masked: adjust = 3 enables both modes, 1 only the
        // width mode, 2 only the height mode, and 0 leaves plain ImageView measuring.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // Leaving this attribute unset skips the ancestor lookup below.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // We're going to resize the ImageView to fit the image, but we also add the option
        // to constrain its size to a fraction of the size of another view.
        
        // Resize to fit the image dimensions, up to the max dimensions specified by the
        // layout params.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        // Content box left after padding, taken from the spec size whatever the spec mode is; for
        // example, a 500 px spec with 10 px padding on each side gives 480.
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        if (referenceViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            // Walks up the parent chain until it reaches a parent that is not a View; the break
            // below means only the nearest ancestor with the id is used.
            while (parent instanceof View) {
                if (((View)parent).getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = ((View)parent).getLayoutParams();
                    if (layoutParams != null) {
                        double width;
                        double height;
                        // A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall through to the measured size. For
                        // example, width 400 with ratio 0.5 and 20 px padding gives a cap of 180.
                        if (layoutParams.width > 0) {
                            width = layoutParams.width * widthRatio;
                        } else {
                            width = ((View)parent).getMeasuredWidth() * widthRatio;
                        }
                        width -= paddingWidth;
                        if (layoutParams.height > 0) {
                            height = layoutParams.height * heightRatio;
                        } else {
                            height = ((View)parent).getMeasuredHeight() * heightRatio;
                        }
                        height -= paddingHeight;
                        // The cap can only tighten the box, and a non-positive result such as a 0
                        // measured size is ignored.
                        if (width > 0 && maxWidth > width) maxWidth = width;
                        if (height > 0 && maxHeight > height) maxHeight = height;
                    }
                    break;
                }
                parent = ((View)parent).getParent();
            }
        }
        
        Drawable d = getDrawable();
 
        if (d != null) {
            // Both modes scale the drawable uniformly to fit the box. For example, a 200x100
            // drawable in a 480x300 box gives wr 2.4 and hr 3.0, so ratio 2.4 yields 480x240 plus
            // padding; the +.5 rounds to the nearest pixel.
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Math.abs keeps the scale non-negative even when padding exceeds the spec
                    // size.
                    double wr = Math.abs(maxWidth / w);
                    double hr = Math.abs(maxHeight / h);
                    double ratio = Math.min(wr, hr);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(w * ratio+.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(h * ratio+.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // The given width spec is kept and the height follows from maxWidth; for example,
                // maxWidth 480 with a 200x100 drawable gives a height of 240 plus padding.
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    super.onMeasure(
                        widthMeasureSpec, 
                        MeasureSpec.makeMeasureSpec(
                            (int)(maxWidth * h / w+.5) + paddingHeight, MeasureSpec.EXACTLY
                        )
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // The mirror of the width mode: the height spec is kept and the width becomes
                // maxHeight times w/h.
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(maxHeight * w / h+.5) + paddingWidth, MeasureSpec.EXACTLY
                        ),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // The adjust flags are both clear, so measuring follows the layout specs
                // unchanged.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
