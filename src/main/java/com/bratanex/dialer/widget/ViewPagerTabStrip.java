/*
 * Horizontal strip of text tabs kept in step with a ViewPager. setViewPager needs a pager that
 * already has an adapter, and the adapter must also implement TabStyleProvider. It installs a page
 * listener and builds one tab per page, with the title and colors taken from the adapter. Tapping
 * a tab jumps the pager without animation. The pager's callbacks then mark the selected tab,
 * crossfade labels while scrolling and forward the selection to the optional PageSelectedListener.
 * Each label stacks a normal-colored and a selected-colored text view whose alphas always add up
 * to 1.
 */
package com.bratanex.dialer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewPagerTabStrip extends LinearLayout {
    private int tabTextSize;
    private PageChangeListener pageListener = new PageChangeListener();
    private ViewPager viewPager;
    private PageSelectedListener selectedListener;
    /**
     * A single params object shared by every tab: width wraps the tab and height fills the strip.
     */
    private LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

    /**
     * Marks only the child at position as selected. TabItemView forwards this to its label, which
     * snaps to fully selected or fully normal.
     */
    private void updateSelection(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
        }
    }

    /**
     * The click handler captures the index, so tab i moves the pager to page i. Inserting at
     * position keeps child index equal to page index, which updateSelection and onPageScrolled
     * rely on.
     */
    private void addTab(final int position, String label, int iconResId, int normalColor,
                        int selectedColor, int tabWidth) {
        TabItemView tabHolder = new TabItemView(getContext(), label, iconResId, normalColor,
                selectedColor, tabWidth);
        tabHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position);
            }
        });
        addView(tabHolder, position, itemParams);
    }

    /**
     * Clears the old tabs first so repeated calls don't duplicate them. The adapter must implement
     * TabStyleProvider or the cast throws, and every page title must be non-null for toString.
     */
    public void populateTabs() {
        removeAllViews();
        final int viewCount = viewPager.getAdapter().getCount();
        TabStyleProvider tsp = (TabStyleProvider) viewPager.getAdapter();
        for (int i = 0; i < viewCount; i++) {
            String label = viewPager.getAdapter().getPageTitle(i).toString();
            int iconResId = tsp.getIconResId(i);
            int normalColor = tsp.getNormalColor(i);
            int selectedColor = tsp.getSelectedColor(i);
            int tabWidth = tsp.getTabWidth(i);
            addTab(i, label, iconResId, normalColor, selectedColor, tabWidth);
        }
    }

    public void setCurrentItem(int position) {
        // false turns off smooth scrolling, so the pager switches directly, and onPageSelected
        // then updates the highlight.
        viewPager.setCurrentItem(position, false);
    }

    public void setOnPageSelected(PageSelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * Throws IllegalStateException without an adapter, because tabs are built from it right away.
     * setOnPageChangeListener replaces any listener the pager already had.
     */
    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        if (pager.getAdapter() != null) {
            pager.setOnPageChangeListener(pageListener);
            populateTabs();
        } else {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
    }

    protected ViewPagerTabStrip() {
        super(null);
    }

    public interface PageSelectedListener {
        void onTabSelected(int position);
    }

    public interface TabStyleProvider {
        int getIconResId(int position);

        int getNormalColor(int position);

        int getSelectedColor(int position);

        int getTabWidth(int position);
    }

    /**
     * Bridges pager callbacks to the strip; tabs is the enclosing strip instance.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        ViewPagerTabStrip tabs = ViewPagerTabStrip.this;

        @Override
        public void onPageSelected(int position) {
            tabs.updateSelection(position);
            if (tabs.selectedListener != null) {
                tabs.selectedListener.onTabSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * position is the left page and positionOffset is how far it has scrolled toward the next.
         * The left label fades from selected to normal while the right one does the reverse; at
         * 0.25, the left shows 0.75 selected and the next 0.25. The bounds check skips the
         * neighbor on the last page.
         */
        @Override
        @TargetApi(11)
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ViewPagerTabStrip.TabItemView v = (ViewPagerTabStrip.TabItemView) tabs.getChildAt(position);
            v.getContent().setAlpha(1.0F - positionOffset);

            if (position + 1 <= tabs.getChildCount() - 1) {
                v = (ViewPagerTabStrip.TabItemView) tabs.getChildAt(position + 1);
                v.getContent().setAlpha(positionOffset);
            }
        }
    }

    /**
     * Overlays two centered copies of the label: the normal one starts opaque, the selected one
     * transparent. The color arguments are resource ids resolved here, and the text size comes
     * from the outer strip's tabTextSize.
     */
    private class CrossfadeTextView extends FrameLayout {
        private String label;
        private TextView selectedText;
        private TextView normalText;

        @TargetApi(11)
        public CrossfadeTextView(Context context, String label, int normalColor,
                                 int selectedColor) {
            super(context);
            this.normalText = new TextView(context);
            this.selectedText = new TextView(context);
            this.normalText.setTextColor(getResources().getColor(normalColor));
            this.selectedText.setTextColor(getResources().getColor(selectedColor));
            this.normalText.setAlpha(1.0f);
            this.selectedText.setAlpha(0.0f);
            this.normalText.setText(label);
            this.selectedText.setText(label);
            this.normalText.setTextSize(tabTextSize);
            this.selectedText.setTextSize(tabTextSize);
            this.label = label;
            addView(this.normalText, 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            addView(this.selectedText, 1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        /**
         * Overrides View.setAlpha so alpha means how selected the label looks. selectedText gets
         * alpha and normalText gets 1 - alpha, so 0.3 gives 0.3 and 0.7; the frame's own alpha
         * stays unchanged.
         */
        @TargetApi(11)
        public void setAlpha(float alpha) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.normalText.setAlpha(1.0f - alpha);
                this.selectedText.setAlpha(alpha);
            } else {
                this.normalText.setAlpha((int) (1.0f - alpha));
                this.selectedText.setAlpha((int) alpha);
            }
        }

        /**
         * Snaps the crossfade fully to one end, undoing any partial value left from scrolling.
         */
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            setAlpha(selected ? 1.0f : 0.0f);
        }
    }

    /**
     * Holds one crossfading label, centered and filling the tab's height.
     */
    private class TabItemView extends RelativeLayout {
        private CrossfadeTextView content;

        public TabItemView(Context context, String label, int iconResId, int normalColor,
                           int selectedColor, int tabWidth) {
            super(context);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.content = new CrossfadeTextView(context, label, normalColor, selectedColor);
            addView(this.content, labelParams);
        }

        public ViewPagerTabStrip.CrossfadeTextView getContent() {
            return this.content;
        }

        /**
         * Passes selection to the label so that its crossfade follows updateSelection.
         */
        public void setSelected(boolean selected) {
            this.content.setSelected(selected);
        }
    }
}
