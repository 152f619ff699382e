/*
 * Paints a drawable from layout attributes over the edge strips that system window insets cover,
 * such as behind translucent bars. fitSystemWindows stores the insets and enables drawing, and
 * draw then paints four strips on top of the children, so nothing extra appears before insets
 * arrive.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();

  private Rect systemInsets;
  private OnInsetsCallback insetsCallback;


  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readScrimAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readScrimAttributes(context, attrs, defStyleAttr);
  }

  private void readScrimAttributes(Context ctx, AttributeSet attrs, int defStyle){
    TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if(a == null) return;
    // First attribute of the styleable is the scrim drawable
    scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Drawing starts off and is switched on only by fitSystemWindows when a drawable exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if (systemInsets != null && scrimDrawable != null){
      //Only draw Scrim around the Window. For Translucent Status and Navbars
      int saved = canvas.save();
      // Shifting by the scroll offset keeps the strips on the visible edges; restoreToCount undoes
      // the shift for later drawing.
      canvas.translate(getScrollX(), getScrollY());

      //Top Scrim
      scrimBounds.set(0, 0, width, systemInsets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      //Bottom Scrim
      scrimBounds.set(0, height - systemInsets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      //Left Scrim
      scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
      // Side strips run between the top and bottom strips so corners are painted once; with a
      // 1080x1920 view and insets top 63, bottom 126, left 0, this strip is (0, 63, 0, 1794),
      // which is empty.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      //Right Scrim
      scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(saved);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    //Save the insets
    systemInsets = new Rect(insets);

    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true marks the insets as consumed by this view; the posted invalidation redraws
    // the strips at their new sizes.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null){
      // Lets the drawable request redraws of this view while attached; onDetachedFromWindow clears
      // the link again.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null){
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback callback){
    this.insetsCallback = callback;
  }

  public interface OnInsetsCallback {
  }
}
