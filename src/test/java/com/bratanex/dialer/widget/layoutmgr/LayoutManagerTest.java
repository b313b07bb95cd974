package com.bratanex.dialer.widget.layoutmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {

	// rows 0 and 3 head two sections; each row records its section's first position
	@Test
	public void rowsKeepTheirSectionStart() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		LayoutManager lm = new LayoutManager(activity);
		list.setLayoutManager(lm);
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				// inflated into the list, as the app's adapters do, so the rows get the manager's params
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent, false)) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
				((TextView) vh.itemView).setText("row " + position);
				LayoutManager.SectionLayoutParams lp = (LayoutManager.SectionLayoutParams) vh.itemView.getLayoutParams();
				lp.setSectionStart(position < 3 ? 0 : 3);
				vh.itemView.setLayoutParams(lp);
			}

			@Override
			public int getItemCount() {
				return 6;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(0, lm.findFirstVisibleItemPosition());
		assertEquals(5, lm.findLastVisibleItemPosition());
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			assertTrue(child.getLayoutParams() instanceof LayoutManager.LayoutParams);
			int pos = list.getChildAdapterPosition(child);
			assertEquals(pos < 3 ? 0 : 3, ((LayoutManager.LayoutParams) child.getLayoutParams()).getFirstPosition());
		}
		// a copy made from a row's params keeps the section
		LayoutManager.LayoutParams copy = (LayoutManager.LayoutParams) lm.generateLayoutParams(list.getChildAt(4).getLayoutParams());
		assertEquals(3, copy.getFirstPosition());
	}
}
