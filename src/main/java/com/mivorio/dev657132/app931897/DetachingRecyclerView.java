/*
 * A RecyclerView that drops its adapter each time it is detached from the window. Its three
 * constructors only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev657132.app931897;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Release the adapter once the view leaves the window.
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes the current child views and recycles them rather than keeping them
        // for a later adapter.
        swapAdapter(null, true);
    }

}
