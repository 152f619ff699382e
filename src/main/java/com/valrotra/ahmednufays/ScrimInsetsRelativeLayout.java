/*
 * Paints a drawable from layout attributes over the edge strips of a relative layout that system
 * window insets cover. The constructors read the drawable, fitSystemWindows copies the insets and
 * turns drawing on, and draw paints top, bottom, left and right strips over the children. Without
 * insets or a drawable, the layout draws as usual.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();

  private Rect systemInsets;
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readScrimAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readScrimAttributes(context, attrs, defStyleAttr);
  }

  private void readScrimAttributes(Context ctx, AttributeSet attrs, int defStyle){
    // The drawable is taken from the ScrimInsetsFrameLayout styleable; when it is absent,
    // scrimDrawable stays null.
    TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if(a == null) return;
    // First attribute of the styleable is the scrim drawable
    scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Own drawing begins disabled; fitSystemWindows enables it only when a drawable exists.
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
      // Translating by the scroll position pins the strips to the visible edges; restoreToCount
      // reverts the translation.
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
      // Left and right strips lie between the top and bottom strips, so corners are covered once;
      // with a 1080x1920 view, top 63, bottom 126 and left 0, this strip is (0, 63, 0, 1794) and
      // draws nothing.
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

    // Returning true marks the insets consumed by this view; the posted invalidation redraws the
    // strips at the new sizes.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null){
      // Attaching sets this view as the drawable's callback so it can request redraws; detaching
      // removes it.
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
