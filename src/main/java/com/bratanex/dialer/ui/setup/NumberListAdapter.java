/*
 * Fills a RecyclerView list from LocaleDb rows that match a dialing prefix. loadItems builds
 * either one row per province, each added once, or the area codes of one chosen region, and
 * onBindViewHolder draws them and highlights the row at selectedPos. loadItems only refills the
 * list, so callers need notifyDataSetChanged, or setSelectedPosition which calls it, before the
 * rows show. Row clicks are not handled here: each one is posted to the Handler given to the
 * constructor, with the row index, number and label.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.LocaleDb;
import com.bratanex.dialer.tele.number.AreaCodes;

import java.util.ArrayList;
import java.util.List;

class NumberListAdapter extends RecyclerView.Adapter {
	/**
	 * Index of the highlighted row; -1 highlights none.
	 */
	private int selectedPos = -1;
	private int textColor;
	private int activeColor;
	private Context context;
	private List<NumberItem> items;
	private Handler handler;

	NumberListAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		activeColor = context.getResources().getColor(R.color.colorPrimary);
		textColor = context.getResources().getColor(R.color.colorPrimaryText);
		items = new ArrayList();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text2_list, parent, false);
		return new ItemHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ItemHolder holder = (ItemHolder) viewHolder;
		// The click listener reads this to know its row, so it is refreshed on every bind as
		// holders are recycled across positions.
		holder.position = position;
		holder.titleView.setText(items.get(position).label);
		holder.valueView.setText(items.get(position).number);
		// The reset branch runs only for a holder that was highlighted, so a recycled holder that
		// never was keeps its inflated colors; -1 as a color is opaque white.
		if (position == selectedPos) {
			holder.titleView.setTextColor(-1);
			holder.rowView.setBackgroundResource(R.color.colorPrimary);
			holder.selected = true;
		} else if (holder.selected) {
			holder.titleView.setTextColor(textColor);
			holder.rowView.setBackgroundResource(0);
			holder.selected = false;
		}

	}

	// Lists the regions for a dialing prefix, or the area codes of one region when it is given.
	void loadItems(String prefix, String region) {
		items.clear();
		LocaleDb db = new LocaleDb(context);
		db.open2();
		Cursor cursor = db.queryPrefix(prefix);
		int prefixLength = prefix.length();

		while (cursor.moveToNext()) {
			String fullCode = cursor.getString(0);
			if (fullCode.startsWith(prefix)) {
				// code is the part after the prefix: prefix "0086" and full code "008610" give
				// code "10", and below, number "010".
				String code = fullCode.substring(prefixLength);
				if (!code.startsWith("400") && !code.startsWith("800") && code.length() >= 2) {
					// Only for prefix 0086, a code is left out when its first three digits, or the
					// whole code if shorter, begin any AreaCodes.prefixes entry.
					if ("0086".equals(prefix)) {
						String head = code.length() > 3 ? code.substring(0, 3) : code;
						int index;
						for (index = 0; index < AreaCodes.prefixes.length
								&& !AreaCodes.prefixes[index].startsWith(head); index++) {
						}
						if (index < AreaCodes.prefixes.length) {
							continue;
						}
					}

					String number = "0" + code;
					String location = cursor.getString(9);
					// Drops everything up to the first space (char 32); with no space indexOf
					// gives -1, start is 0 and the text is kept whole.
					int start = location.indexOf(32) + 1;
					if (start > 0) {
						location = location.substring(start);
					}

					// Province mode: the label is the first two characters, or three for names
					// starting 黑龙 or 内蒙; a province is added only if no existing label starts with
					// it, and its number stays empty.
					if (region == null) {
						String province;
						if (!location.startsWith("黑龙") && !location.startsWith("内蒙")) {
							province = location.substring(0, 2);
						} else {
							province = location.substring(0, 3);
						}

						boolean found = true;
						int i = 0;

						while (true) {
							if (i >= items.size()) {
								found = false;
								break;
							}

							if (items.get(i).label.startsWith(province)) {
								break;
							}

							++i;
						}

						if (!found) {
							items.add(new NumberItem("", province));
						}
						continue;
					}

					// Region mode: only locations starting with the region are listed, labelled
					// with the rest of the name; a location equal to the region keeps its full
					// name.
					if (location.startsWith(region)) {
						if (location.length() > region.length()) {
							location = location.substring(region.length());
						}

						items.add(new NumberItem(number, location));
					}
				}
			}
		}
		cursor.close();
		db.close();
	}

	void setSelectedPosition(int position) {
		if (position >= 0 || selectedPos < 0) {
		}

		selectedPos = position;
		notifyDataSetChanged();
	}

	private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
		int position;
		View rowView;
		TextView titleView;
		TextView valueView;
		boolean selected;

		ItemHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			valueView = (TextView) view.findViewById(R.id.tvValue);
			rowView = view.findViewById(R.id.rlItem);
			rowView.setOnTouchListener(this);
			rowView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			Message message = new Message();
			message.what = -1;
			message.arg1 = position;
			// The handler gets what = -1, the row index in arg1, and number and label joined by
			// "//".
			message.obj = ((NumberItem) items.get(position)).number + "//" + ((NumberItem) items.get(position)).label;
			handler.sendMessage(message);
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Actions 0, 1 and 3 are MotionEvent down, up and cancel, so the row is tinted only
			// while pressed; returning false lets the click listener still fire.
			if (event.getAction() == 0) {
				view.setBackgroundResource(R.color.colorPrimaryLight);
			} else if (event.getAction() == 1 || event.getAction() == 3) {
				view.setBackgroundResource(0);
			}

			return false;
		}
	}

	private class NumberItem {
		String label;
		String number;

		/**
		 * Province rows carry an empty number; region rows carry the "0"-prefixed code.
		 */
		NumberItem(String number, String label) {
			this.number = number;
			this.label = label;
		}
	}
}
