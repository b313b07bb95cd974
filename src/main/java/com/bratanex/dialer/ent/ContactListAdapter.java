/*
 * Shows a group's members as a sectioned RecyclerView list. loadContacts reads a member string
 * from a DialerDatabase cache row and inserts each member in sort-key order, then rebuildHeaders
 * puts one header entry before each run of equal index letters in the shared contacts list. filter
 * builds filteredIndexes, a list of contacts indexes covering the matching members plus their
 * headers, and resolveIndex turns every adapter position into a contacts index through it whenever
 * it is set. Each entry's groupIndex is the adapter position of its header, which onBindViewHolder
 * hands to the custom LayoutManager's params. Taps and long presses go back to the caller as
 * Handler messages.
 */
package com.bratanex.dialer.ent;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactCache;
import com.bratanex.dialer.contacts.NumberFilter;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.extra.TextDrawable;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.NameUtil;

import java.util.ArrayList;
import java.util.List;

class ContactListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ContactItem> contacts = null;
    /**
     * Null means unfiltered; otherwise each element is an index into contacts, headers included,
     * in display order.
     */
    private List<Integer> filteredIndexes = null;   // for filtering mode
	private boolean selectionMode;
	private int iconWidth;
	private int iconHeight;
	private int iconRadius;
	private int primaryTextColor;
    /**
     * Colors for the letter icons, picked by ContactItem in rotation; the constructor replaces the
     * two -1 slots with the theme's primary and accent colors.
     */
    private int[] headerColors = {-1, -1, Color.rgb(103, 253, 146), Color.rgb(149, 103, 251),
            Color.rgb(129, 255, 102), Color.CYAN};
    private Handler handler;
    /**
     * Previous non-empty filter text; filter narrows the current result instead of rescanning
     * every contact when the new text starts with it.
     */
    private String lastFilter;
	/**
	 * Highlights the row while it is pressed and clears it on release or cancel; returning false
	 * leaves the event to the click and long-click listeners.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.color.colorPrimaryLight);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(0);
			}
			return false;
		}
	};

    ContactListAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

		iconWidth = context.getResources().getDimensionPixelSize(R.dimen.iconWidthNormal);
		iconHeight = context.getResources().getDimensionPixelSize(R.dimen.iconHeightNormal);
		// The radius given to the placeholder letter drawable is an eighth of the configured
		// dimension.
		iconRadius = context.getResources().getDimensionPixelSize(R.dimen.iconRadiusNormal) / 8;

		// contacts is always null at this point because of its field initializer, so a fresh list
		// is created.
		if (contacts == null)
			contacts = new ArrayList<>();

		// A null filteredIndexes puts the adapter in unfiltered mode, where adapter positions
		// equal contacts indexes.
		filteredIndexes = null;	
		
		primaryTextColor = this.context.getResources().getColor(R.color.colorPrimaryText);
		headerColors[0] = context.getResources().getColor(R.color.colorPrimary);
		headerColors[1] = context.getResources().getColor(R.color.colorAccent);
    }
	
	// compare the sort keys of two contacts,
    // keys starting with a char below 'A' are placed after the others
	private int compareSortKeys(String a, String b) {
		int c;
		// Both keys must be non-empty. For example, 'Bob' against '#5551': 'B' is at least 'A' and
		// '#' is below it, so the result is -1 and Bob sorts first; two letter keys fall back to
		// String.compareTo, so case matters.
		if (a.charAt(0) >= 'A' && b.charAt(0) < 'A')
			c = -1;
		else if (a.charAt(0) < 'A' && b.charAt(0) >= 'A')
			c = 1;
		else
			c = a.compareTo(b);
		return c;
	}

    // add this item to container if its group letter changed
    private void addWithHeader(List<Integer> container, int index) {
        // add a group header if changed
        if (container.size() == 0 || contacts.get(index).indexLetter.charAt(0) !=
                contacts.get(container.get(container.size() - 1)).indexLetter.charAt(0)) {
            // find the group header for this contact
            for (int i = index - 1; i >= 0; i--) {
                // Walks back from index to the nearest header, which rebuildHeaders places before
                // every letter group. Example: with [A header, Alice, Amy, B header, Bob] and
                // matches Amy then Bob, the container becomes 0, 2, 3, 4.
                if (contacts.get(i).header) {
                    container.add(i);
                    break;
                }
            }
        }
        container.add(index);
    }
	
	// convert the position in adapter to contacts list index
	private int resolveIndex(int position) {
		// -2 marks a position outside the filtered list and -1 one outside contacts;
		// onBindViewHolder and onClick treat any negative result alike.
		if (filteredIndexes != null) {
			if (position >= 0 && position < filteredIndexes.size())
				position = filteredIndexes.get(position);
            else
                return -2;
		}
		if (position < 0 || position >= contacts.size())
			position = -1;
		return position;
	}
	
	/**
	 * Keeps only the text after the first comma and one following space, then capitalises a
	 * lowercase ASCII first letter. 'smith, john' becomes 'John', while 'smith,' becomes 'Smith,'
	 * because nothing follows the comma.
	 */
	private String formatDisplayName(String displayName) {
		if (displayName == null)
			return null;
		int pos = displayName.indexOf(',');
		int pos1 = pos + 1;
		if (pos1 >= 1 && pos1 < displayName.length()) {
			if (displayName.charAt(pos1) == ' ')
				pos1++;
			displayName = displayName.substring(pos1);
		}
		if (displayName.length() > 0 &&	
				displayName.charAt(0) >= 'a' && displayName.charAt(0) <= 'z') {
			displayName = Character.toUpperCase(displayName.charAt(0)) +
							displayName.substring(1);
		}
		return displayName;
	}

    // rebuild filteredIndexes for group header indexes
    private void assignGroupIndexes() {
        // In filter mode, groupIndex holds the position within filteredIndexes of the closest
        // header above, which is an adapter position. For example, filtered 0, 2, 3, 4 gives Amy
        // group 0, and both the B header and Bob group 2.
        int headerIndex = 0;
        for (int i = 0; i < filteredIndexes.size(); i++) {
            int idx = filteredIndexes.get(i);
            if (contacts.get(idx).header)
                headerIndex = i;
            contacts.get(idx).groupIndex = headerIndex;
        }
    }

    // rebuild headers, this function used when filter mode exit
    // return : count of the added headers
    private int rebuildHeaders() {
        // The walk goes backward so that removals don't shift entries not yet visited; every
        // remaining contact gets its groupIndex reset.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            if (contacts.get(i).header)
                contacts.remove(i);
            else
                contacts.get(i).groupIndex = -1;
        }
        int headerCount = 0;
        char lastLetter = 0;
        int groupIndex = 0;
        // i counts non-header entries and i + headerCount is their current position as headers are
        // inserted. One header is made per run of equal letters, so the list must already be in
        // letter order to get one header per letter. For example, [Alice, Amy, Bob] gives an A
        // header at 0, with Alice and Amy in group 0, and a B header at 3, with Bob in group 3.
        for (int i = 0; i < contacts.size() && i + headerCount < contacts.size(); i++) {
            // add group header
            char c = contacts.get(i + headerCount).indexLetter.charAt(0);
            if (c != lastLetter) {
                lastLetter = c;
                groupIndex = i + headerCount;
                // Headers carry -2 ids and use the letter as both display name and sort key, so
                // findLetterPosition reaches a header before its members.
                ContactItem group = new ContactItem(-2, -2, contacts.get(i + headerCount).indexLetter,
                        "", contacts.get(i + headerCount).indexLetter, "");
                group.header = true;
                group.groupIndex = groupIndex;
                contacts.add(i + headerCount, group);
                headerCount++;
            }
            contacts.get(i + headerCount).groupIndex = groupIndex;
        }
        return headerCount;
    }

	@Override
	public int getItemCount() {
		return filteredIndexes != null ? filteredIndexes.size() : contacts.size();
	}
	
	// get contact item index by passing a header char
	public int findLetterPosition(char c) {
		// The scan runs over contacts directly, so the result is a contacts index; it equals an
		// adapter position only when no filter is set.
		for (int i = 0; i < contacts.size(); i++) {
			if (c == contacts.get(i).sortKey.charAt(0))
				return i;
		}
		return -1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// 1 marks a header row and 0 a contact row; onCreateViewHolder picks the layout from this
		// value.
		int index = resolveIndex(position);
		return contacts.get(index).header ? 1 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		if (viewType == 1) {	// header
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_contact_header, parent, false);
		}
		else {	// normal item
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_phone_list, parent, false);
		}
		// One holder class serves both layouts; its constructor tells them apart by whether an
		// icon view exists.
		ContactViewHolder vh = new ContactViewHolder(v);
        return vh;
	}
	
	void loadContacts(Context context, String groupRawId) {
		ContactItem item;
		contacts.clear();
		
		String groupId = null;
		String membersStr = null;
		DialerDatabase dialerDb = new DialerDatabase(context);
		dialerDb.open();
		// Reads the group's cache row, where columns 1 and 4 give the group id and the member
		// string; without a row both stay null, nothing is added and the list ends up empty.
		Cursor cursor = dialerDb.queryCacheById(8, groupRawId);
		if (cursor != null) {
			groupId = cursor.getString(1);
			membersStr = cursor.getString(4);
			cursor.close();
		}
		dialerDb.close();
		ArrayList<String> memberList = GroupHelper.parseMembers(membersStr);
		if (groupId != null && memberList != null) {
			memberList.remove(0);
			for (int i = 0; i < memberList.size(); i++) {
				// Each member is split at its first comma into name and phone, the same format
				// getNamePhoneList writes. Without a comma the whole string serves as both, and
				// members with an empty phone are skipped.
				int pos = memberList.get(i).indexOf(',');
				String name;
				String phone;
				if (pos < 0) {
					name = memberList.get(i);
					phone = memberList.get(i);
				}
				else {
					name = memberList.get(i).substring(0, pos);
					phone = memberList.get(i).substring(pos + 1);
				}
				if (phone.length() < 1)
					continue;
				long contactId = ContactCache.getContactId(context, phone);
				String sortKey = formatDisplayName(NameUtil.parseName(name, "", true));
				if (sortKey != null) {
					// add to proper position according to the letter
					int pos2 = 0;
					if (sortKey.length() > 0) {
						// keys not starting with 'A'..'Z' are marked with '#'
						if (sortKey.charAt(0) < 'A' || sortKey.charAt(0) > 'Z')
							sortKey = "#" + sortKey;
						// Insertion sort: the new contact goes before the first existing key that
						// compares greater, so it lands after any equal keys and '#' keys collect
						// at the end. Stored keys are passed through formatDisplayName again
						// before the comparison. An empty key skips the search and lands at
						// position 0.
						for (; pos2 < contacts.size(); pos2++) {
							String name2 = formatDisplayName(contacts.get(pos2).sortKey);
							if (compareSortKeys(sortKey, name2) < 0)
								break;
						}
					}
					// The raw name, not the formatted key, becomes the display name; rawContactId
					// is -1 for every loaded member.
					item = new ContactItem(-1, contactId, name, phone, sortKey, null);
					contacts.add(pos2, item);
				}
			}
		}

        // add group header item for normal layout manager
        rebuildHeaders();
	}
	
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder vh = (ContactViewHolder) holder;
        // The adapter position is kept in the holder so the click handlers can resolve it later.
        vh.position = position;
		int index = resolveIndex(position);
		if (index < 0)
			return;
		if (contacts.get(index).header) {
			vh.titleView.setText(contacts.get(index).displayName);
		}
		else {
			// The photo comes from the Contacts URI built from contactId. Until it loads, a letter
			// drawable of the first display-name character is shown, and the result is resized and
			// cut to a circle.
			Picasso.with(context)
				.load(contacts.get(index).photoUri)
				.placeholder(TextDrawable.builder().build(contacts.get(index).displayName.
						substring(0, 1), contacts.get(index).letterColor, iconRadius))
				.resize(iconWidth, iconHeight)
				.transform(new CircleTransformation())
				.into(vh.iconView);
			vh.titleView.setTextColor(primaryTextColor);
			vh.titleView.setText(contacts.get(index).displayName);
			if (vh.phoneView != null)
				vh.phoneView.setText(contacts.get(index).phone);
            vh.descView.setText(contacts.get(index).description);
			// Check icons show only in selection mode; resource 0 clears the image otherwise.
			if (selectionMode) {
				if (contacts.get(index).checked) {
					vh.checkView.setImageResource(R.drawable.check_on);
				}
				else {
					vh.checkView.setImageResource(R.drawable.check_off);
				}
			}
			else {
				vh.checkView.setImageResource(0);
			}
		}
        // if the group changed, point the layout params to the new group header
        if (vh.groupIndex != contacts.get(index).groupIndex) {
            // The cast reaches the row's root view, not the holder's own itemView field. Params
            // are reset only when the row changes group, and the holder's initial -1 makes the
            // first bind set them.
            LayoutManager.LayoutParams lp = (LayoutManager.LayoutParams)((RecyclerView.ViewHolder) vh).itemView.getLayoutParams();
            if (lp != null) {
                lp.setFirstPosition(contacts.get(index).groupIndex);
                ((RecyclerView.ViewHolder) vh).itemView.setLayoutParams(lp);
                vh.groupIndex = contacts.get(index).groupIndex;
            }
        }
    }

    /**
     * Applies to every entry, headers included, and ignores any filter; no views are refreshed
     * here.
     */
    void setAllChecked(boolean checked) {
        for (int i = 0; i < contacts.size(); i++)
            contacts.get(i).checked = checked;
    }

    /**
     * Acts only when the mode changes. Entering checks only the entry whose contacts index equals
     * position and unchecks all the others; leaving keeps the checks as they are.
     */
    public void setSelectionMode(boolean enter, int position) {
		if (enter != selectionMode) {
			selectionMode = enter;
			for (int i = 0; i < contacts.size(); i++) {
				if (selectionMode)
					contacts.get(i).checked = (i == position);
			}
		}
    }
	
	/**
	 * Compares against every contact, filtered out or not, using PhoneNumberLocator.isSameNumber
	 * rather than string equality.
	 */
	boolean hasPhoneNumber(String phone) {
		for (int i = 0; i < contacts.size(); i++) {
			if (!contacts.get(i).header &&
					PhoneNumberLocator.isSameNumber(phone, contacts.get(i).phone)) {
				return true;
			}
		}
		return false;
	}

    // filter the contacts by dial number or name, an empty filter clears it
    public void filter(String filter) {
        // Null or empty text leaves filter mode; the final step then rebuilds the headers over the
        // full list.
        if (filter == null || filter.length() < 1) {
            filteredIndexes = null;
            lastFilter = null;
        }
        else {
            // dial number
            if (NumberFilter.isDialNumber(filter)) {
                // we can filter the former result if the last filter is its prefix
                if (filteredIndexes != null && lastFilter != null && filter.startsWith(lastFilter)) {
                    // Refining re-tests only the previous matches, which relies on every contact
                    // that matches the longer text also matching its prefix.
                    ArrayList<Integer> newSet = new ArrayList<>();
                    for (int i = 0; i < filteredIndexes.size(); i++) {
                        int idx = filteredIndexes.get(i);
                        // must filter a contact not header
                        if (!contacts.get(idx).header &&
                                NumberFilter.matchType(null, contacts.get(idx).displayName, filter, false) > 0)
                            addWithHeader(newSet, idx);
                    }
                    filteredIndexes = newSet;
                }
                else {
                    // A full rescan reuses the existing list object when there is one.
                    if (filteredIndexes != null)
                        filteredIndexes.clear();
                    else
                        filteredIndexes = new ArrayList<>();
                    // go through all contacts
                    for (int i = 0; i < contacts.size(); i++) {
                        // must filter a contact not header
                        if (!contacts.get(i).header &&
                                NumberFilter.matchType(null, contacts.get(i).displayName, filter, false) > 0)
                            addWithHeader(filteredIndexes, i);
                    }
                }
            }
            else {  // name filter
                if (filteredIndexes != null && lastFilter != null && filter.startsWith(lastFilter)) {
                    ArrayList<Integer> newSet = new ArrayList<>();
                    for (int i = 0; i < filteredIndexes.size(); i++) {
                        int idx = filteredIndexes.get(i);
                        // must filter a contact not header
                        if (!contacts.get(idx).header &&
                                NumberFilter.matchesName(contacts.get(idx).phone, contacts.get(idx).displayName, filter))
                            addWithHeader(newSet, idx);
                    }
                    filteredIndexes = newSet;
                }
                else {
                    if (filteredIndexes != null)
                        filteredIndexes.clear();
                    else
                        filteredIndexes = new ArrayList<>();
                    // go through all contacts
                    for (int i = 0; i < contacts.size(); i++) {
                        // must filter a contact not header
                        if (!contacts.get(i).header &&
                                NumberFilter.matchesName(contacts.get(i).phone, contacts.get(i).displayName, filter))
                            addWithHeader(filteredIndexes, i);
                    }
                }
            }
            // Remembered so the next call can refine this result.
            if (filter.length() > 0)
                lastFilter = filter;
            else
                lastFilter = null;
        }

        // Filtered entries get adapter-space group indexes, while unfiltered mode restores the
        // headers and contacts-space indexes. The RecyclerView is not notified here.
        if (filteredIndexes != null)
            assignGroupIndexes();
        else
            rebuildHeaders();
    }
	
	// get the index letter of the first visible group
	String getSectionLetter(int firstVisibleItem, int visibleItemCount) {
		// firstVisibleItem is used directly as a contacts index. A contact row yields its own
		// letter; otherwise the visible range is scanned for the first header, so a header at the
		// top yields its own letter. An empty string comes back for a negative index or when
		// nothing matches, and space letters are skipped.
		String result = "";
		if (firstVisibleItem >= 0) {
			if (!contacts.get(firstVisibleItem).header &&
					contacts.get(firstVisibleItem).indexLetter.charAt(0) != ' ') {
				result += contacts.get(firstVisibleItem).indexLetter;
			}
			else {	// find till end
				char lastLetter = result.length() > 0 ? result.charAt(0) : 0;
				if (result.length() <  1 || lastLetter != ' ') {
					for (int i = 0; i < visibleItemCount; i++) {
						if (contacts.get(i + firstVisibleItem).header &&
								contacts.get(i + firstVisibleItem).indexLetter.charAt(0) != ' ') {
							result += contacts.get(i + firstVisibleItem).indexLetter;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	int getRealContactCount() {
		int count = 0;
		// Headers and items with a negative contactId are left out; in filter mode only the
		// filtered entries are counted.
		if (filteredIndexes != null) {
			for (int i = 0; i < filteredIndexes.size(); i++) {
				int idx = filteredIndexes.get(i);
				if (!contacts.get(idx).header && contacts.get(idx).contactId >= 0)
					count++;
			}
		}
		else {
			for (int i = 0; i < contacts.size(); i++) {
				if (!contacts.get(i).header && contacts.get(i).contactId >= 0)
					count++;
			}
		}
		return count;
	}

	/**
	 * Counts over the whole list and ignores any filter.
	 */
	int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < contacts.size(); i++)
			if (contacts.get(i).checked)
				count++;
		return count;
	}
	
	// list of "displayName,phone" format strings
	public ArrayList<String> getNamePhoneList() {
		// Headers are skipped; each string has the form that loadContacts splits at the first
		// comma.
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).header)
				continue;
			list.add(contacts.get(i).displayName + "," + contacts.get(i).phone);
		}
		return list;
	}

	// get distinct phone list
	public ArrayList<String> getDistinctPhones() {
		// Phones are compared as exact strings, so the same number written differently appears
		// more than once; the order of first occurrence is kept.
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).header)
				continue;
			String phone = contacts.get(i).phone;
			if (!list.contains(phone))
				list.add(phone);
		}
		return list;
	}
	
	int removeCheckedContacts() {
		int cnt = 0;
		// The walk goes backward so that removals don't shift unvisited entries. All headers are
		// dropped here and recreated by rebuildHeaders, and only removed contacts are counted.
		for (int i = contacts.size() - 1; i >= 0; i--) {
			if (contacts.get(i).header)
				contacts.remove(i);
			else if (contacts.get(i).checked) {
				contacts.remove(i);
				cnt++;
			}
		}

        // add group header item for normal layout manager
        rebuildHeaders();
		return cnt;
	}

	/**
	 * One list entry, either a member or a letter header; as an inner class, its constructor can
	 * read the adapter's contacts and headerColors.
	 */
	private class ContactItem {
		long rawContactId;
		long contactId;
		String displayName;
		String phone;
		String sortKey;
		String indexLetter;
		String description;
		Uri photoUri;
		int letterColor;		// color value for the letter icon
        int groupIndex;         // group index we belonged to
		
		// fields for selection mode
		boolean checked;
		boolean header;
		
		ContactItem(long rawContactId, long contactId, String displayName, String phone,
                String sortKey, String description) {
			this.rawContactId = rawContactId;
			this.contactId = contactId;
			this.displayName = displayName;
			this.phone = phone;
			// A null or empty name falls back to the phone.
			if (displayName == null || displayName.length() < 1)
				this.displayName = phone;
			this.sortKey = sortKey;
			this.description = (description == null ? "" : description);
			// indexLetter is the first character of the sort key, or '?' when there is no key.
			if (sortKey != null && sortKey.length() > 0) {
				this.indexLetter = sortKey.substring(0, 1);
			}
			else {
				this.indexLetter = "?";
			}
			// Colors rotate by the list size at construction time: with six colors, an entry
			// created while the list holds 7 entries gets headerColors[1].
			letterColor = headerColors[contacts.size() % headerColors.length];
			photoUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, this.contactId);
			checked = false;
			header = false;
		}
	}
	
	/**
	 * Holds the views of either layout; header rows leave every view except titleView null and get
	 * no listeners. The itemView field names the rlItem child and hides RecyclerView.ViewHolder's
	 * root itemView.
	 */
	private class ContactViewHolder extends RecyclerView.ViewHolder
										implements View.OnClickListener, 
										View.OnLongClickListener {
		TextView titleView;
		ImageView iconView;
		TextView phoneView;
		TextView descView;
		ImageView checkView;
		View itemView;
		/**
		 * Adapter position set by onBindViewHolder.
		 */
		int position;
        /**
         * Last group index written into the layout params; it stays -1 until the first bind sets
         * them.
         */
        int groupIndex = -1;
		
		ContactViewHolder(View v) {
			super(v);
			titleView = (TextView)v.findViewById(R.id.tvTitle);
			iconView = (ImageView)v.findViewById(R.id.ivIcon);
			if (iconView != null) {	// normal contact item
				phoneView = (TextView)v.findViewById(R.id.tvPhone);
				checkView = (ImageView)v.findViewById(R.id.ivChkb);
                descView = (TextView)v.findViewById(R.id.tvDesc);
				itemView = v.findViewById(R.id.rlItem);
				itemView.setOnTouchListener(touchListener);
				itemView.setOnClickListener(this);
				itemView.setOnLongClickListener(this);
			}
		}
		
		@Override
		public void onClick(View v) {		// on item clicked
			// Uses the position stored at bind time and ignores taps that no longer resolve to a
			// contact.
			int index = resolveIndex(position);
			if (index < 0)
				return;
			// In selection mode, the tap toggles the check and redraws every row before the caller
			// is told.
			if (selectionMode) {
				contacts.get(index).checked = !contacts.get(index).checked;
				ContactListAdapter.this.notifyDataSetChanged();
			}
			// A message with what -1 carries the adapter position, the contact id cast to int, and
			// the phone as obj.
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = position;
			msg.arg2 = (int)contacts.get(index).contactId;
			msg.obj = contacts.get(index).phone;
			handler.sendMessage(msg);
		}

		@Override
		public boolean onLongClick(View v) {		// on item long clicked
			// A long press sends what -2 with only the adapter position, and returning true
			// consumes the event.
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = position;
			handler.sendMessage(msg);
			return true;
		}
	}
}
