/*
 * Backs a RecyclerView contact list. loadContacts reads contacts from the Contacts provider into
 * one items list, kept sorted by parsed name, and inserts a synthetic header item before each run
 * of names that share a first letter. While setFilter is active, filteredIndexes maps each adapter
 * position to an item index, headers included, so every position must go through toItemIndex
 * before items is read. Bound rows show an avatar, a highlighted name, and a selection tick or
 * weixin icon, and taps are forwarded to the handler as messages. Each item's sectionPosition
 * tells the section LayoutManager where its header sits, and it is recomputed whenever headers or
 * the filter change.
 */
package com.bratanex.dialer.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.extra.TextDrawable;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * items holds three kinds of entries: real contacts (contactId >= 0), group entries that
 * loadContacts adds at the top (contactId -1 or -2), and header items (isHeader, contactId -2).
 * Most counting and selection methods tell them apart by the sign of contactId.
 */
class ContactsAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Receives what codes -1 (open) and -2 (long press), each with the item index in arg1, and -5
     * (selection changed) from ContactViewHolder.
     */
    private Handler handler; //handler for sending messages
    private List<ContactItem> items;
    /**
     * Null when no filter is active, and then adapter positions equal item indexes. When set, its
     * entries are item indexes in display order, including the header placed before each matched
     * section.
     */
    private List<Integer> filteredIndexes; //a list of integer index in ContactItem array
    private int textColor;
    /**
     * Avatar placeholder colors. The constructor replaces the two -1 slots from resources before
     * any item is created.
     */
    private int[] avatarColors = new int[] { Color.rgb(128, 128, 255), Color.rgb(51, 189, 255), Color.rgb(0, 226, 0), Color.rgb(0, 236, 236), -1, -1 };
    private boolean selectionMode; //is in selection (multi-choice) mode
    /**
     * Last non-empty filter. setFilter uses it to decide whether a new filter only narrows the
     * previous result.
     */
    private String filterText; //store the filter string
    /**
     * True when NumberFilter.isDialNumber accepted the filter. It selects the dial-pad style
     * matching and highlighting paths.
     */
    private boolean filterByPinyin;

    ContactsAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.iconWidthNormal);
        iconHeight = context.getResources().getDimensionPixelSize(R.dimen.iconHeightNormal);
        // The corner radius of the letter placeholder is one sixth of the normal icon radius
        // dimension.
        iconRadius = context.getResources().getDimensionPixelSize(R.dimen.iconRadiusNormal) / 6;
        if (items == null)
            items = new ArrayList<ContactItem>();
        selectionMode = false;
        textColor = this.context.getResources().getColor(R.color.colorPrimaryText);
        // ContactItem reads avatarColors when it is constructed, so these slots must be filled
        // before any loadContacts call.
        avatarColors[4] = context.getResources().getColor(R.color.colorAccent);
        avatarColors[5] = context.getResources().getColor(R.color.colorDialerCall);
    }

    /**
     * 比较两个名字字符串并决定其相对排序，以字母开头的名字排在其他名字之前
     */
    private int compareName(String s1, String s2) {
        // Both strings must be non-empty. Any first char at or above 'A' counts as a letter, so
        // the '#' prefix from loadContacts and the ' ' of group entries sort after names. For
        // example, "#123" against "Bob" returns 1. Otherwise String.compareTo decides, which is
        // case-sensitive.
        if (s1.charAt(0) >= 'A' && s2.charAt(0) < 'A') {
            return -1;
        }

        if (s1.charAt(0) < 'A' && s2.charAt(0) >= 'A') {
            return 1;
        }
        return s1.compareTo(s2);
    }

    /**
     * Sets isWeixin on the item matching either the row's CONTACT_ID or the contact ID that
     * ContactCache derives from the row's DATA1. Only the first match per row is flagged, which is
     * enough because loadContacts keeps one item per contact ID.
     */
    private void markWeixinContacts(Context context) {
        // get all contacts that have the weixin chat data
        ContentResolver cr = context.getContentResolver();
        Cursor cc = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1 }, ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile'", null, null);
        if (cc != null) {
            while (cc.moveToNext()) {
                long cid1 = cc.getLong(1);
                long cid2 = ContactCache.getContactId(context, cc.getString(2));

                boolean found = false;
                for (int i = 0; i < items.size(); i++) {
                    if (cid1 == items.get(i).contactId || cid2 == items.get(i).contactId) {
                        items.get(i).isWeixin = true;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
            }
            cc.close();
        }
    }

    /**
     * Appends an item index to a filtered list. It first adds the nearest header above that index
     * when the list is empty or the previous entry has a different initial. Example: with headers
     * at 0 (A) and 3 (B), adding 5 and then 6 to an empty list gives [3, 5, 6].
     */
    private void addWithSectionHeader(List<Integer> list, int index) {
        if (0 == list.size() || items.get(index).initial.charAt(0) != items.get(list.get(list.size() - 1)).initial.charAt(0)) {
            for (int i = index - 1; i >= 0; i--) {
                if (items.get(i).isHeader) {
                    list.add(i);
                    break;
                }
            }
        }
        list.add(index);
    }

    /**
     * if the name contains comma that separates family name and first name of English names,
     * then return the name section after the comma. Otherwise, return the name itself.
     * @param input The input display name
     * @return The display name (if with comma, the name after comma) with first letter capitalized
     */
    private String toDisplayName(String input) {
        // Example: in "smith, john" the comma is at 5, so start is 6, the space moves it to 7, and
        // the result is "John". A comma as the last char, or no comma at all (indexOf gives -1, so
        // start is 0), keeps the whole input. The output must be non-empty because charAt(0) is
        // read.
        String output = null;
        if (null != input) {
            int start = input.indexOf(',') + 1;
            if (start >= 1 && start < input.length()) {
                if (' ' == input.charAt(start)) {
                    start++;
                }
                output = input.substring(start);
            } else {
                output = input;
            }
            if (output.charAt(0) >= 'a' && output.charAt(0) <= 'z') {
                output = Character.toUpperCase(output.charAt(0)) + output.substring(1);
            }
        }
        return output;
    }

    /**
     * Converts an adapter item position to an item index in the items array.
     * Must always use this method when converting an adapter position to an item index!!! Or all goes wrong!
     * @param position The adapter list item position
     * @return The item index, -2 if outside the filtered list, -1 if outside the items
     */
    private int toItemIndex(int position) {
        // A caller that indexes items with the result must handle the negative values first, as
        // onBindViewHolder does.
        if (null != filteredIndexes) {
            if (position < filteredIndexes.size() && position >= 0) {
                position = filteredIndexes.get(position);
            } else {
                return -2;
            }
        }
        if (position < items.size() && position >= 0) {
            return position;
        }
        return -1;
    }

    /**
     * Updates section header positions of all contact items after refiltering.
     */
    private void updateHeaderPositions() {
        // Here sectionPosition becomes a position inside filteredIndexes, which is an adapter
        // position, not an item index. Entries before the first header get 0. Because these values
        // are overwritten, clearing the filter calls insertSectionHeaders to restore item-index
        // positions.
        int latest = 0;
        for (int i = 0; i < filteredIndexes.size(); i++) {
            if (items.get(filteredIndexes.get(i)).isHeader) {
                latest = i;
            }
            items.get(filteredIndexes.get(i)).sectionPosition = latest;
        }
    }

    /**
     * inserts empty ContactItem objects into the contact items list as section headers.
     * @return The number of increased items
     */
    private int insertSectionHeaders() {
        int i;
        // Old headers are removed walking backward, so each removal leaves the lower, still
        // unvisited indexes unchanged.
        for (i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isHeader) {
                items.remove(i);
            } else {
                items.get(i).sectionPosition = -1; //invalidate the old section position values
            }
        }
        i = 0;
        int inc = 0;
        // Starting from '\0' makes the first item open a section.
        char curr = '\0';
        char prev;
        int lastHeaderPosition = 0;
        // i counts original items and inc counts the headers inserted so far, so i + inc is the
        // current item's index. Example: [Ann, Amy, Bob] becomes [H(A), Ann, Amy, H(B), Bob] with
        // sectionPosition 0, 0, 0, 3, 3, and the method returns 2.
        while (i < items.size() && i + inc < items.size()) {
            if ((prev = items.get(i + inc).initial.charAt(0)) != curr) {
                lastHeaderPosition = i + inc;
                curr = prev;
                // A header is a copy of the item's initial used as both name and pinyin, with
                // contactId and dataId set to -2.
                items.add(i + inc, new ContactItem(-2, items.get(i + inc).initial, "", items.get(i + inc).initial, -2));
                items.get(i + inc).isHeader = true;
                items.get(i + inc).sectionPosition = lastHeaderPosition;
                inc++;
            }
            items.get(i + inc).sectionPosition = lastHeaderPosition;
            i++;
        }
        return inc;
    }

    /**
     * Searches the unfiltered items, so the result is an item index and not an adapter position
     * while a filter is active. A header's pinyin is its initial and the header precedes its
     * section, so a match lands on the header. Returns -1 when no item starts with the letter.
     */
    public int indexOfLetter(char letter) {
        for (int i = 0; i < items.size(); i++) {
            if (letter == items.get(i).pinyin.charAt(0)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 selects the header layout in onCreateViewHolder, and 0 selects the contact row.
        position = toItemIndex(position);
        return items.get(position).isHeader ? 1 : 0;
    }

    /**
     * Rebuilds items from scratch and returns its size, headers and group entries included. A
     * negative groupIdTemp reads all non-deleted raw contacts. Otherwise it reads the
     * group-membership data rows of that group.
     */
    int loadContacts(Context context, long groupIdTemp) {
        System.currentTimeMillis();
        items.clear();
        contactsLoaded = false;
        // if the input groupId is valid, retrieve only contacts in the group, otherwise return all contacts
        ContentResolver cr = context.getContentResolver();
        Cursor cc = null;
        if (groupIdTemp < 0) {
            cc = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.DELETED + "=0", null, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
        } else {
            cc = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME_PRIMARY, "account_type", ContactsContract.Data._ID }, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupIdTemp, null, ContactsContract.CommonDataKinds.Phone.DATA1);
        }
        if (null != cc) {
            while (cc.moveToNext()) {
                String dispName = cc.getString(1), accountType = cc.getString(2);
                // Rows from the two listed account types are not shown.
                if (null != accountType && ("com.tencent.mm.account".equals(accountType) || "com.tencent.mobileqq.account".equals(accountType))) {
                    continue;
                }
                String pinyin = toDisplayName(NameUtil.parseName(dispName, "", true));
                if (null == pinyin || 0 >= pinyin.length()) {
                    continue;
                }
                // Names that do not start with A–Z get a '#' prefix, so they share the '#' section
                // and compareName sorts them after lettered names.
                if (pinyin.charAt(0) < 'A' || pinyin.charAt(0) > 'Z') {
                    pinyin = '#' + pinyin;
                }
                long cidv = cc.getLong(0);
                // Several rows can share one CONTACT_ID, and only the first row seen per contact
                // is kept.
                boolean already = false;
                for (int ii = 0; ii < items.size(); ii++) {
                    if (cidv == items.get(ii).contactId) {
                        already = true;
                        break;
                    }
                }
                if (!already) {
                    // Insertion sort: t is the first item that sorts after the new name, so equal
                    // names keep query order. Every insert scans the list, so a load is quadratic
                    // in the contact count.
                    int t = 0;
                    for (; t < items.size(); t++) {
                        if (compareName(pinyin, toDisplayName(items.get(t).pinyin)) < 0) {
                            break;
                        }
                    }
                    items.add(t, new ContactItem(cidv, dispName, "", pinyin, cc.getLong(3)));
                }
            }
            cc.close();
        }

        // Both weixin passes run before the group entries and headers exist. This second pass
        // matches on CONTACT_ID alone.
        markWeixinContacts(context);
        cc = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1 }, ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile'", null, null);
        if (cc != null) {
            while (cc.moveToNext()) {
                long cid2 = cc.getLong(0);
                for (int i = 0; i < items.size(); i++) {
                    if (cid2 == items.get(i).contactId) {
                        items.get(i).isWeixin = true;
                        break;
                    }
                }
            }
            cc.close();
        }

        // Only the full list gets the group entry (contactId -1) at the top. With
        // SetupOptions.pendingSetup, a second entry (contactId -2) is placed above it. Their
        // pinyin " " gives them a shared ' ' header, and because they are inserted after sorting
        // they stay first.
        if (groupIdTemp < 0) {
            String name = context.getResources().getString(R.string.str_group);
            items.add(0, new ContactItem(-1, name, "", " ", -1));
            if (SetupOptions.pendingSetup) {
                name = context.getResources().getString(R.string.str_meeting_grp);
                items.add(0, new ContactItem(-2, name, "", " ", -2));
            }
        }

        // Must follow all insertions, because it derives headers and sectionPosition from the
        // final order.
        insertSectionHeaders();
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows and contact rows use different layouts. ContactViewHolder wires its
        // listeners only when the inflated layout contains an ivIcon view.
        return viewType == 1 ? new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_header, parent, false))
                : new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder mholder = (ContactViewHolder) holder;
        // The raw adapter position is kept for the click handlers, which translate it through
        // toItemIndex at click time.
        mholder.position = position;
        position = toItemIndex(position);
        if (position < 0) {
            return;
        }

        if (items.get(position).isHeader) {
            mholder.titleView.setText(items.get(position).displayName);
        } else {
            // The placeholder letter is the name's first char. The exception is that, among the
            // first three items, a name equal to that two-character literal shows its second char.
            // Images are decoded as RGB_565, resized to the icon dimensions and cropped to a
            // circle.
            Picasso.with(context).load(items.get(position).photoUri).config(Bitmap.Config.RGB_565).placeholder(
                    TextDrawable.builder().build(position <= 2 && "分组".equals(items.get(position).displayName) ? items.get(position).displayName.substring(1, 2) : items.get(position).displayName.substring(0, 1), items.get(position).color, iconRadius)).resize(iconWidth, iconHeight).transform(new CircleTransformation()).into(mholder.avatarView);
            mholder.titleView.setTextColor(textColor);
            if (null != filterText) {
                // Dial-pad filters try a loose highlight, then an initials highlight, and
                // otherwise show the plain name.
                if (filterByPinyin) {
                    Spanned str;
                    if (null != (str = NumberFilter.highlightLoose(items.get(position).displayName, filterText))) {
                        mholder.titleView.setText(str);
                    } else if (null != (str = NumberFilter.highlightInitials(items.get(position).displayName, filterText))) {
                        mholder.titleView.setText(str);
                    } else {
                        mholder.titleView.setText(items.get(position).displayName);
                    }
                } else {
                    int mstart;
                    Spanned str;
                    // The substring search runs on the upper-cased name, and its start index plus
                    // the filter length give the highlighted range. Otherwise
                    // NumberFilter.highlightMatch is tried before falling back to the plain name.
                    if (0 <= (mstart = items.get(position).displayName.toUpperCase().indexOf(filterText))) {
                        mholder.titleView.setText(NumberFilter.highlight(items.get(position).displayName, mstart, filterText.length()));
                    } else if (null != (str = NumberFilter.highlightMatch(items.get(position).displayName, filterText))) {
                        mholder.titleView.setText(str);
                    } else {
                        mholder.titleView.setText(items.get(position).displayName);
                    }
                }
            } else {
                mholder.titleView.setText(items.get(position).displayName);
            }
            // In selection mode the icon slot shows a tick state. Entries with a negative
            // contactId cannot be selected, so their slot is INVISIBLE and keeps its space;
            // outside selection mode GONE removes the space.
            if (selectionMode) {
                if (items.get(position).selected) {
                    mholder.weixinView.setImageResource(R.drawable.check_on);
                    mholder.weixinView.setVisibility(View.VISIBLE);
                } else if (items.get(position).contactId >= 0) {
                    mholder.weixinView.setImageResource(R.drawable.check_off);
                    mholder.weixinView.setVisibility(View.VISIBLE);
                } else {
                    mholder.weixinView.setVisibility(View.INVISIBLE);
                }
            } else if (items.get(position).isWeixin) {
                mholder.weixinView.setImageResource(R.drawable.icon_weixin);
                mholder.weixinView.setVisibility(View.VISIBLE);
            } else {
                mholder.weixinView.setVisibility(View.GONE);
            }
        }

        // lastSpan caches the section start last written to this recycled view, so layout params
        // are reassigned only when the item's section changes. Negative (invalidated) positions
        // are skipped.
        if (mholder.lastSpan != items.get(position).sectionPosition) {
            LayoutManager.SectionLayoutParams lp = (LayoutManager.SectionLayoutParams) mholder.itemView.getLayoutParams();
            if (null != lp && items.get(position).sectionPosition >= 0) {
                lp.setSectionStart(items.get(position).sectionPosition);
                mholder.itemView.setLayoutParams(lp);
                mholder.lastSpan = items.get(position).sectionPosition;
            }
        }
    }

    @Override
    public int getItemCount() {
        // With a filter active, the count includes the header entries kept in filteredIndexes.
        int numContacts = null == filteredIndexes ? items.size() : filteredIndexes.size();
        return numContacts;
    }

    /**
     * 进行增量数据更新处理
     * @param card
     */
    void updateContact(VCard card) {
        if (null == card) {
            return;
        }
        // Removes the first item whose contactId equals card.dataId and invalidates its cached
        // photo. Unless sortMarker is 'D', it then re-adds an item named card.revision at its
        // sorted place, with card.dataId as contactId and card.contactId as dataId.
        long toDelete = card.dataId, contactId = card.contactId;
        // loop and remove the contact with the same ID
        for (int p = 0; p < items.size(); p++) {
            if (toDelete == items.get(p).contactId) {
                if (items.get(p).photoUri != null) {
                    Picasso.with(context).invalidate(items.get(p).photoUri);
                }
                items.remove(p);
                break;
            }
        }

        // add the updated contact
        if (card.sortMarker != 'D') {
            String name = card.revision;
            String pinyin = toDisplayName(NameUtil.parseName(name, "", true));
            if (null != pinyin && 0 < pinyin.length()) {
                int t = 0;
                for (; t < items.size(); t++) {
                    // Group entries and headers are passed over so they cannot stop the scan. The
                    // new item lands before the first contact that sorts after it.
                    if (items.get(t).contactId < 0 || items.get(t).isHeader) {
                    } else if (compareName(pinyin, toDisplayName(items.get(t).pinyin)) < 0) {
                        break;
                    }
                }
                items.add(t, new ContactItem(toDelete, name, "", pinyin, contactId));
                LogUtil.logDebug("Dialer.ContactsAdapter", "addto: t=" + t + ", py=" + pinyin + ", next=" + toDisplayName(items.get(t).pinyin));
            }
        }

        // Rebuilds all headers, which also drops the header of a section that became empty.
        insertSectionHeaders();
    }

    /**
     * Update the filter setup
     * @param filter
     */
    public void setFilter(String filter) {
        // A filter of one or more characters selects the matching mode, and a null or empty filter
        // clears filtering.
        if (null != filter && filter.length() >= 1) {
            filterByPinyin = NumberFilter.isDialNumber(filter);
            if (filterByPinyin) {
                // When the new filter extends the previous one, only the currently filtered
                // entries are rechecked. Header entries are skipped, and addWithSectionHeader
                // re-adds them before the first match of each section.
                if (null != filteredIndexes && null != filterText && filter.startsWith(filterText)) {
                    // A further filtering. Just filter from existing filters (minimize the number of items to process)
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    for (int p : filteredIndexes) {
                        if (items.get(p).isHeader) {
                        } else if (NumberFilter.matchType(null, items.get(p).displayName, filter, false) > 0) {
                            addWithSectionHeader(newList, p);
                        }
                    }
                    filteredIndexes = newList;
                } else {
                    // Otherwise every item is rechecked, and an existing list is cleared in place
                    // rather than replaced.
                    if (null != filteredIndexes) {
                        filteredIndexes.clear();
                    } else {
                        filteredIndexes = new ArrayList<Integer>();
                    }
                    for (int p = 0; p < items.size(); p++) {
                        if (items.get(p).isHeader) {
                        } else if (NumberFilter.matchType(null, items.get(p).displayName, filter, false) > 0) {
                            addWithSectionHeader(filteredIndexes, p);
                        }
                    }
                }
            } else {
                // Text filters follow the same narrowing rule, matching with
                // NumberFilter.matchesName on phone number and display name.
                if (null != filteredIndexes && null != filterText && filter.startsWith(filterText)) {
                    ArrayList<Integer> newList = new ArrayList<Integer>();
                    for (int p : filteredIndexes) {
                        if (items.get(p).isHeader) {
                        } else if (NumberFilter.matchesName(items.get(p).phoneNumber, items.get(p).displayName, filter)) {
                            addWithSectionHeader(newList, p);
                        }
                    }
                    filteredIndexes = newList;
                } else {
                    if (null != filteredIndexes) {
                        filteredIndexes.clear();
                    } else {
                        filteredIndexes = new ArrayList<Integer>();
                    }
                    for (int p = 0; p < items.size(); p++) {
                        if (items.get(p).isHeader) {
                        } else if (NumberFilter.matchesName(items.get(p).phoneNumber, items.get(p).displayName, filter)) {
                            addWithSectionHeader(filteredIndexes, p);
                        }
                    }
                }
            }
            // only update the filter str if it's not empty
            if (filter.length() > 0) {
                filterText = filter;
            } else {
                filterText = null;
            }
        } else {
            filteredIndexes = null;
            filterText = null;
        }

        // A filtered list gets section positions that are adapter positions. Clearing the filter
        // rebuilds the headers, so positions become item indexes again.
        if (null != filteredIndexes) {
            updateHeaderPositions();
        } else {
            insertSectionHeaders();
        }
    }

    public void setAllChecked(boolean checked) {
        // only items with non-negative contact IDs are affected
        for (int i = 0; i < items.size(); i++) {
            // No notify call is made here, so the caller must refresh the views.
            if (items.get(i).contactId >= 0) {
                items.get(i).selected = checked;
            }
        }
    }

    private boolean contactsLoaded;

    /**
     * Does nothing when the mode is unchanged. Enabling selects only the item whose item index
     * equals highlight, so a negative value selects none. Disabling leaves the selected flags as
     * they are. No notify call is made.
     */
    public void setSelectionMode(boolean enabled, int highlight) {
        if (enabled == selectionMode) {
            return;
        }
        selectionMode = enabled;
        for (int i = 0; i < items.size(); i++) {
            if (selectionMode) {
                items.get(i).selected = i == highlight;
            }
        }
    }

    /**
     * position is an item index checked against items, not against the filtered list. Headers and
     * out-of-range values give null.
     */
    String getNameAt(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position).isHeader ? null : items.get(position).displayName;
    }

    /**
     * Returns the initial of the item at start. If that item is a header or a ' ' group entry, it
     * returns the initial of the first lettered header among the count items from start. Example:
     * starting on the ' ' header with count 5 returns the next letter header's initial if it lies
     * within those 5. An empty string means start < 0 or no such header in range.
     */
    String getSectionLetter(int start, int count) {
        String letters = "";
        if (start < 0)
          return letters;
        int end = start + count - 1;
        if (items.get(start).isHeader || items.get(start).initial.charAt(0) == ' ') {
            if (0 >= letters.length() || letters.charAt(0) == ' ')
                for (int i = 0; i < count; i++) {
                    if (items.get(start + i).isHeader && items.get(start + i).initial.charAt(0) != ' ') {
                        letters = letters + items.get(start + i).initial;
                        break;
                    }
                }
        } else {
            letters += items.get(start).initial;
        }
        return letters;
    }

    int getContactCount() {
        int count = 0;
        // With a filter active this is the length of filteredIndexes, header entries included.
        // Otherwise only non-header items with non-negative contact IDs are counted.
        if (null != filteredIndexes) {
            count = filteredIndexes.size();
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isHeader) {
                } else {
                    if (items.get(i).contactId >= 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * position is an item index. Headers and out-of-range values give -1, while group entries
     * return their own negative IDs.
     */
    long getContactIdAt(int position) {
        if (position < 0 || position >= items.size()) {
            return -1;
        }
        return items.get(position).isHeader ? -1 : items.get(position).contactId;
    }

    /**
     * Distinct contact IDs of all non-header items, including the negative IDs of group entries,
     * each cast to int. The contains check makes this quadratic.
     */
    ArrayList<Integer> getContactIds() {
        ArrayList<Integer> idset = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader) {
                int id = (int) items.get(i).contactId;
                if (!idset.contains(id)) {
                    idset.add(id);
                }
            }
        }
        return idset;
    }

    /**
     * Each dataId passes through an int cast before being boxed as Long, so only values within int
     * range come back unchanged. Duplicates are dropped.
     */
    ArrayList<Long> getSelectedDataIds() {
        ArrayList<Long> list = new ArrayList<Long>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader) {
                long id = (int) items.get(i).dataId;
                if (items.get(i).selected && !list.contains(id)) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * Distinct contactIds of selected non-header items, cast to int.
     */
    ArrayList<Integer> getSelectedContactIds() {
        ArrayList<Integer> idset = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader) {
                int id = (int) items.get(i).contactId;
                if (items.get(i).selected && !idset.contains(id)) {
                    idset.add(id);
                }
            }
        }
        return idset;
    }

    /**
     * Counts items with a non-negative contactId, which excludes headers and group entries. The
     * filter is ignored.
     */
    int getRealContactCount() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).contactId >= 0) {
                count++;
            }
        }
        return count;
    }

    int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            // Same rule as getRealContactCount, restricted to selected items.
            if (items.get(i).contactId >= 0 && items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Non-static inner class, because its constructor reads the adapter's items and avatarColors.
     * contactId -1 marks the group entry, and -2 marks the setup entry and headers. pinyin holds
     * the sort key, and initial is its first char, or '?' when pinyin is empty.
     */
    private class ContactItem {
        public boolean selected, isHeader;
        public long contactId, dataId;
        public int sectionPosition;
        public String displayName;
        public String phoneNumber;
        public String pinyin;
        public String initial;
        public int color;
        public Uri photoUri;
        public boolean isWeixin;

        ContactItem(long contId, String dispName, String phoneNum, String rawName, long did) {
            contactId = contId;
            dataId = did;
            displayName = dispName;
            phoneNumber = phoneNum;
            pinyin = rawName;

            if (null != pinyin && 0 < pinyin.length()) {
                initial = pinyin.substring(0, 1);
            } else {
                initial = "?";
            }

            // The color is picked by the list size at construction time, so colors cycle through
            // the six entries in insertion order. For example, an item created while items holds 7
            // entries gets avatarColors[1].
            color = avatarColors[items.size() % avatarColors.length];
            // A photo URI is built for every item, including those with negative IDs.
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            selected = false;
            isHeader = false;
        }
    }

    private int iconWidth, iconHeight, iconRadius;

    /**
     * Tints the row on press and clears it on release or cancel. Returning false lets the click
     * and long-click listeners still receive the gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }
            return false;
        }
    };

    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView; //label and display name
        public ImageView avatarView; //contact photo
        public TextView descView; //phone number
        public ImageView weixinView; //icon to indicate whether have weixin contact
        public View itemLayout;
        /**
         * Adapter position from the last bind, not an item index.
         */
        public int position;
        /**
         * The initial -1 makes the first bind set the section start.
         */
        public int lastSpan = -1;

        @Override
        public void onClick(View v) {
            // In selection mode a tap toggles selection for real contacts only and redraws every
            // row so ticks and counts update. Otherwise the item index is sent so the contact can
            // be opened.
            if (selectionMode) {
                int pos = toItemIndex(position);
                if (items.get(pos).contactId >= 0) {
                    items.get(pos).selected = !items.get(pos).selected;
                }
                notifyDataSetChanged();
                // -5: the selection has changed
                handler.sendEmptyMessage(-5);
            } else {
                Message msg = new Message();
                // -1: open the contact at the item index
                msg.what = -1;
                msg.arg1 = toItemIndex(position);
                handler.sendMessage(msg);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true even in selection mode, which consumes the long press so no click
            // follows it.
            if (!selectionMode) {
                Message msg = new Message();
                // -2: long click on the item index
                msg.what = -2;
                msg.arg1 = toItemIndex(position);
                handler.sendMessage(msg);
            }
            return true;
        }

        ContactViewHolder(View root) {
            super(root);
            titleView = (TextView) root.findViewById(R.id.tvTitle);
            avatarView = (ImageView) root.findViewById(R.id.ivIcon);
            // Views and listeners are wired only when the layout has ivIcon. Otherwise descView,
            // weixinView and itemLayout stay null and the row ignores taps.
            if (null != avatarView) {
                descView = (TextView) root.findViewById(R.id.tvDesc);
                weixinView = (ImageView) root.findViewById(R.id.ivWeixin);
                itemLayout = root.findViewById(R.id.rlItem);
                itemLayout.setOnTouchListener(touchListener);
                itemLayout.setOnClickListener(this);
                itemLayout.setOnLongClickListener(this);
            }
        }
    }

}
