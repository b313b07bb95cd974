package com.bratanex.dialer.widget.layoutmgr;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A vertical list whose rows carry the adapter position of their section's first row (the
 * section header) in their layout params. The adapters set it when they bind a row.
 */
public class LayoutManager extends LinearLayoutManager {

	public LayoutManager(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new SectionLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
		return new SectionLayoutParams(c, attrs);
	}

	// a row's own params keep their section when they are copied
	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		SectionLayoutParams params = lp instanceof ViewGroup.MarginLayoutParams
				? new SectionLayoutParams((ViewGroup.MarginLayoutParams) lp) : new SectionLayoutParams(lp);
		if (lp instanceof LayoutParams)
			params.firstPosition = ((LayoutParams) lp).firstPosition;
		return params;
	}

	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
		return lp instanceof LayoutParams;
	}

	public static class LayoutParams extends RecyclerView.LayoutParams {
		// adapter position of the section's header row, -1 until set
		int firstPosition = -1;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public void setFirstPosition(int position) {
			firstPosition = position;
		}

		public int getFirstPosition() {
			return firstPosition;
		}
	}

	// the same params under the name some adapters use
	public static class SectionLayoutParams extends LayoutParams {
		public SectionLayoutParams(int width, int height) {
			super(width, height);
		}

		public SectionLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public SectionLayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public SectionLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public void setSectionStart(int position) {
			setFirstPosition(position);
		}
	}
}
