package com.torvalin.dangdutkoploreligi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that releases its adapter when it is detached from its window.
 */
public class DetachingRecyclerView
        extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swaps the {@link Adapter} out for <code>null</code> once the view leaves its window.
     */
    @Override public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Passing true also recycles the current item views. After reattaching, the list stays
        // empty until an adapter is set again.
        swapAdapter(null, true);

    }

}
