/*
 * RecyclerView that lets go of its adapter whenever it is detached from its window, so the adapter
 * and its views are not kept alive by a detached list.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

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
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the existing child views into the pool before the null adapter is
		// set.
		swapAdapter(null, true);
	}
}
