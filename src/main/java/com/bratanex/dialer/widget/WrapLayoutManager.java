/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException and logs it through
 * LogUtil instead of letting it propagate. The constructors only forward to the superclass.
 */
package com.bratanex.dialer.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.bratanex.util.LogUtil;

public class WrapLayoutManager extends LinearLayoutManager {
	public WrapLayoutManager(Context context) {
		super(context);
	}

	public WrapLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public WrapLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			// If the exception is thrown, the rest of this layout pass is skipped and only the log
			// entry records it.
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			LogUtil.logErrorThrowable("BrataNex.LayoutMgr", "WrapLayoutManager.onLayoutChildren", e);
		}
	}
}
