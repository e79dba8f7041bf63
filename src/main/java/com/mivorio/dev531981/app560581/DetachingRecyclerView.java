/*
 * A RecyclerView that, once removed from its window, clears its adapter with swapAdapter(null,
 * true), so a detached list no longer keeps the adapter or its views attached.
 */
package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that clears its reference to its Adapter when detached from window.
 */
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
        super.onDetachedFromWindow();
        // The super call runs first so the normal detach handling completes; passing true recycles
        // the existing child views instead of keeping them.
        swapAdapter(null, true);
    }
}
