/*
 * A RecyclerView that, when it leaves its window, swaps in a null adapter and recycles its current
 * item views, so a detached view no longer holds the old adapter.
 */
package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // RecyclerView finishes its own detach before the adapter is dropped; if the view is
        // attached again, it shows nothing until an adapter is set.
        super.onDetachedFromWindow();

        // Free adapter resources
        swapAdapter(null, true);
    }
}
