package com.valrotra.ahmednufays;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its number of columns to the width of its
 * parent RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /** Weak reference to our parent RecyclerView */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /** The number of spans of the RecyclerView's LayoutManager */
    protected int spanCount;

    /**
     * Default constructor for ColumnGridLayoutManager.
     *
     * @param context
     * @param spanCount the number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        // spanCount has no field initializer. If the super constructor calls setSpanCount(), the
        // value recorded by the override below is kept.
        super(context, spanCount);
    }

    /**
     * Computes the spanCount we should use for our RecyclerView. Returns initialSpanCount
     * when there is no parent RecyclerView, when its width is 0 (a listener then updates the
     * spanCount after the next layout pass) or when ScreenUtils.isTablet() is false.
     * Otherwise it tries the span counts from initialSpanCount upwards and returns the one
     * whose column width is closest to the screen width divided by initialSpanCount.
     *
     * @param initialSpanCount used to initialize span estimation
     * @return computed spanCount
     */
    protected final int computeSpanCount(int initialSpanCount)
    {
        // Without an attached RecyclerView, the starting count is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();

        if(recyclerView == null)
            return initialSpanCount;

        // After a layout that still leaves the width at 0, another listener is registered.
        if(recyclerView.getWidth() == 0)
        {
            // width of recyclerView is 0; register a listener to correct the spanCount
            // after first layout pass
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return initialSpanCount;
        }
        else
        {
            // width of recyclerView is already available, do a quick estimation
            Context context = recyclerView.getContext();

            // initialSpanCount must be positive, because it divides the screen width below.
            if(!ScreenUtils.isTablet(context))
                return initialSpanCount;

            int w = recyclerView.getWidth();

            int sw = ScreenUtils.getScreenWidth(context);
            // Worked example: with a screen width of 800 and initialSpanCount 2, the target column
            // width is 400.
            int expectedColumnWidth = sw / initialSpanCount;
            int bestSpanCount = initialSpanCount;
            int minimumDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;

            // This tries at most 9 counts, from initialSpanCount to initialSpanCount + 8. With w
            // 1280 and a target of 400: count 2 gives d 240, count 3 gives d 26, and count 4 gives
            // d 80, which is worse, so the loop stops with 3.
            for(int i = 0; i < 9; i++)
            {
                int sc = initialSpanCount + i;
                int actualColumnWidth = w / sc;

                int d = Math.abs(actualColumnWidth - expectedColumnWidth);

                // The comparison is strict, so on a tie the smaller count is kept.
                if(d < minimumDifference)
                {
                    bestSpanCount = sc;
                    minimumDifference = d;
                }
                else if(d > lastDifference)
                {
                    // Increasing number of columns is less optimal
                    break;
                }

                lastDifference = d;
            }

            return bestSpanCount;
        }
    }

    /**
     * Implementation of the ViewTreeObserver.OnGlobalLayoutListener callback to update the spanCount
     * after a layout pass of the RecyclerView.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /** Stored reference to the calling RecyclerView */
        private RecyclerView recyclerView;

        /**
         * Stores a reference to the recyclerView to be updated.
         *
         * @param recyclerView the RecyclerView whose spanCount is to be updated.
         */
        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes this listener and recalculates the spanCount from the width of the
         * recyclerView.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            RecyclerView v = recyclerView;

            // The listener removes itself so it runs only once. Below API 16 the method has the
            // older name.
            if (Build.VERSION.SDK_INT < 16)
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The computed count bypasses the override below, so spanCount stays the initial count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Called when the RecyclerView is attached to a window; stores a reference to it
     * and computes the spanCount.
     *
     * @param view a {@link RecyclerView} instance
     */
    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        // The reference must be set before computeSpanCount(), which reads it.
        recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called when the {@link RecyclerView} is removed from the window; clears the
     * reference to the {@link RecyclerView}.
     *
     * @param view     a {@link RecyclerView} instance
     * @param recycler a {@link RecyclerView.Recycler} instance
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        // After detaching, computeSpanCount() returns its argument unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Override super setSpanCount proxy so that we capture the new spanCount when set from the
     * outside.
     *
     * @param spanCount the new spanCount
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
