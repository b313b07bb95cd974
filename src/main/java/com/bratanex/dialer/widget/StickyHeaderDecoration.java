/*
 * Draws section headers over a RecyclerView and reserves room for them, using the sticky-headers
 * library's helpers. The constructors chain: the public one creates a linear orientation provider,
 * a dimension calculator, a header renderer, a header view cache and a position calculator that
 * shares the adapter, cache, provider and calculator. getItemOffsets adds space before each item
 * that starts a new header group. onDrawOver then draws headers into that space, plus any header
 * the position calculator reports as sticky for a visible child. clearCache invalidates the
 * provider so header views are not reused after content changes.
 */
package com.bratanex.dialer.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.timehop.stickyheadersrecyclerview.util.LinearLayoutOrientationProvider;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.caching.HeaderViewCache;
import com.timehop.stickyheadersrecyclerview.rendering.HeaderRenderer;
import com.timehop.stickyheadersrecyclerview.HeaderPositionCalculator;
import com.timehop.stickyheadersrecyclerview.caching.HeaderProvider;
import com.timehop.stickyheadersrecyclerview.calculation.DimensionCalculator;
import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final OrientationProvider orientationProvider;
    private final StickyRecyclerHeadersAdapter adapter;
    private final HeaderRenderer drawer;
    private final DimensionCalculator offsetCalculator;
    /**
     * Bounds are kept per adapter position, created on first draw and never removed here, so later
     * frames reuse the Rect for positions already seen.
     */
    private final SparseArray<Rect> headerRects = new SparseArray();
    private final HeaderPositionCalculator policy;
    private final HeaderProvider viewProvider;
    /**
     * Scratch rect that applyOffsets fills with the header's margins, reused across calls instead
     * of being allocated each time.
     */
    private final Rect tempRect = new Rect();

    private StickyHeaderDecoration(StickyRecyclerHeadersAdapter adapter, HeaderRenderer drawer,
                                   OrientationProvider orientationProvider,
                                   DimensionCalculator offsetCalculator,
                                   HeaderProvider viewProvider, HeaderPositionCalculator policy) {
        this.adapter = adapter;
        this.viewProvider = viewProvider;
        this.orientationProvider = orientationProvider;
        this.drawer = drawer;
        this.offsetCalculator = offsetCalculator;
        this.policy = policy;
    }

    private StickyHeaderDecoration(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider,
                                   DimensionCalculator offsetCalculator, HeaderRenderer drawer,
                                   HeaderProvider viewProvider) {
        this(adapter, drawer, orientationProvider, offsetCalculator, viewProvider,
                new HeaderPositionCalculator(adapter, viewProvider, orientationProvider, offsetCalculator));
    }

    private StickyHeaderDecoration(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider,
                                   DimensionCalculator offsetCalculator) {
        this(adapter, orientationProvider, offsetCalculator, new HeaderRenderer(orientationProvider),
                new HeaderViewCache(adapter, orientationProvider));
    }

    /**
     * Uses LinearLayoutOrientationProvider, a fresh DimensionCalculator, and a HeaderViewCache as the view
     * pool.
     */
    public StickyHeaderDecoration(StickyRecyclerHeadersAdapter adapter) {
        this(adapter, new LinearLayoutOrientationProvider(), new DimensionCalculator());
    }

    /**
     * Reserves the header's full size plus its margins on one side of the item: the top for
     * vertical layouts, the left otherwise. For example, a 48 px header with 8 px top and 4 px
     * bottom margins gives rect.top = 60.
     */
    private void applyOffsets(Rect rect, View view, int orientation) {
        offsetCalculator.initMargins(tempRect, view);
        // 1: vertical orientation
        if (orientation == 1) {
            rect.top = view.getHeight() + tempRect.top + tempRect.bottom;
        } else {
            rect.left = view.getWidth() + tempRect.left + tempRect.right;
        }
    }

    /**
     * Fetches from the provider, which is the HeaderViewCache when the public constructor is used.
     */
    public View getHeaderView(RecyclerView recyclerView, int position) {
        return viewProvider.getHeader(recyclerView, position);
    }

    /**
     * Invalidates the provider; with the default HeaderViewCache, this discards cached header
     * views.
     */
    public void clearCache() {
        viewProvider.invalidate();
    }

    /**
     * 确定条目偏移量
     *
     * @param rect   输出条目偏移量;
     * @param view   当前条目
     * @param parent recycleview
     * @param state  数据状态/数据变化
     */
    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        // super sets all four offsets to 0, so items without a new header get no extra space.
        super.getItemOffsets(rect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // -1 is RecyclerView.NO_POSITION, as for a child whose adapter position is unknown; such
        // items get no header space.
        if (position == -1) {
            return;
        }
        // The layout direction is passed on so the calculator can judge group starts for reversed
        // lists as well.
        if (policy.hasNewHeader(position, orientationProvider.isReverseLayout(parent))) {
            View header = getHeaderView(parent, position);
            int orientation = orientationProvider.getOrientation(parent);
            applyOffsets(rect, header, orientation);
        }
    }

    /**
     * 绘制条目
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int count = parent.getChildCount();
        // Nothing is drawn when there are no children or when adapter.getItemCount() is not positive.
        if (count <= 0 || adapter.getItemCount() <= 0) {
            return;
        }
        // Walks the visible children in layout order and skips any child without an adapter
        // position.
        for (int layoutPos = 0; layoutPos < count; layoutPos++) {
            View child = parent.getChildAt(layoutPos);
            int adapterPos = parent.getChildAdapterPosition(child);
            if (adapterPos == -1) {
                continue;
            }
            // The sticky result is also passed to initHeaderBounds. A header is drawn when the
            // child's header sticks or when the child starts a new group.
            boolean hasNewHeader = policy.hasStickyHeader(child, orientationProvider.getOrientation(parent), adapterPos);
            if (hasNewHeader || policy.hasNewHeader(adapterPos, orientationProvider.isReverseLayout(parent))) {
                View header = viewProvider.getHeader(parent, adapterPos);
                // Reused bounds are recomputed every frame by initHeaderBounds before drawing, so
                // stale values never reach the renderer.
                Rect headerOffset = headerRects.get(adapterPos);
                if (headerOffset == null) {
                    headerOffset = new Rect();
                    headerRects.put(adapterPos, headerOffset);
                }
                policy.initHeaderBounds(headerOffset, parent, header, child, hasNewHeader);
                drawer.drawHeader(parent, c, header, headerOffset);
            }
        }
    }
}
