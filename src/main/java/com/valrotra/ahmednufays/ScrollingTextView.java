package com.valrotra.ahmednufays;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can scroll without being focused.
 * <p>
 * This text view always reports being focused, which the marquee requires in order to
 * actually scroll. Focus changes are only passed on to TextView when focus is gained.
 */
public class ScrollingTextView extends TextView {

  /**
   * Constructor.
   * @param context Context.
   */
  public ScrollingTextView(final Context context) {
    super(context);
  }

  /**
   * Constructor.
   * @param context Context.
   * @param attrs   Attribute set.
   */
  public ScrollingTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor.
   * @param context  Context.
   * @param attrs    Attribute set.
   * @param defStyle Default/styled attributes.
   */
  public ScrollingTextView(final Context context, final AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Always returns true.
   * @return Always true.
   */
  @Override
  public boolean isFocused() {
    // The marquee scrolls only while the view reports focus, so always reporting it keeps the text
    // scrolling without real focus.
    return true;
  }

  /**
   * Passes the focus change on to TextView only when focus is gained.
   *
   * @param focused Whether gaining focus.
   * @param direction If focus was moved, the movement direction.
   * @param previouslyFocusedRect If focus was moved, the previously focused position.
   */
  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

    // Only forward focus changes if focus is actually gained
    if (focused) {
      // Focus loss is not passed on, so TextView never sees it and keeps the marquee running.
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(final boolean hasWindowFocus) {
    if (hasWindowFocus) {
      // Losing window focus is likewise withheld, so the marquee continues while the window is
      // unfocused.
      super.onWindowFocusChanged(hasWindowFocus);
    }
  }
}
