package com.bratanex.dialer.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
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
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.widget.layoutmgr.LayoutManager;
import com.bratanex.extra.TextDrawable;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.NameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ContactListAdapter extends RecyclerView.Adapter {
    private class ContactItem {
        long rawContactId;
        long contactId;
        String displayName;
        String number;
        String sortKey;
        String initial;
        String locationLabel;
        int avatarColor;
        Uri photoUri;
        boolean checked;
        boolean isHeader;
        int sectionIndex;

        ContactItem(long rawId, long contactId, String displayName,
                    String number, String sortKey, String locationLabel) {
            this.rawContactId = rawId;
            this.contactId = contactId;
            this.displayName = displayName;
            this.number = number;
            this.sortKey = sortKey;
            this.locationLabel = locationLabel != null ? locationLabel : "";

            if (sortKey == null || sortKey.length() <= 0) {
                this.initial = "?";
            } else {
                this.initial = sortKey.substring(0, 1);
            }

            avatarColor = avatarColors[items.size() % avatarColors.length];
            this.photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            this.checked = false;
            this.isHeader = false;
        }
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView titleView;
        ImageView iconView;
        TextView phoneView;
        TextView descView;
        ImageView checkView;
        View rowView;
        int position;
        int sectionIndex = -1;

        ContactViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.iconView = (ImageView) view.findViewById(R.id.ivIcon);
            if (this.iconView != null) {
                if (listMode == 0 || listMode == 2) {
                    this.checkView = (ImageView) view.findViewById(R.id.ivWeixin);
                } else {
                    this.phoneView = (TextView) view.findViewById(R.id.tvPhone);
                    this.checkView = (ImageView) view.findViewById(R.id.ivChkb);
                }
                this.descView = (TextView) view.findViewById(R.id.tvDesc);
                this.rowView = view.findViewById(R.id.rlItem);
                this.rowView.setOnTouchListener(itemTouchListener);
                this.rowView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            int actualPos = resolvePosition(position);
            if (actualPos >= 0) {
                if (items.get(actualPos).rawContactId == -1) {
                    Message msg = new Message();
                    msg.what = -2;
                    msg.arg1 = position;
                    callbackHandler.sendMessage(msg);
                } else if (!"GM00000000".equals(items.get(actualPos).number)) {
                    items.get(actualPos).checked = !items.get(actualPos).checked;
                    notifyDataSetChanged();

                    Message msg = new Message();
                    msg.what = -1;
                    msg.arg1 = position;
                    callbackHandler.sendMessage(msg);
                }
            }
        }
    }

    private Context context;
    private int iconWidth;
    private int iconHeight;
    private int iconRadius;
    private int listMode;
    private Handler callbackHandler;
    private List<ContactItem> items;
    private List<Integer> filteredIndices;
    private int textColor;
    private String filterQuery;

    private int[] avatarColors = new int[] {
            Color.rgb(128, 128, 255),
            Color.rgb(51, 189, 255),
            Color.rgb(0, 226, 0),
            Color.rgb(0, 236, 236),
            -1,
            -1
    };

    private View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == 0) {
                view.setBackgroundResource(R.color.colorPrimaryLight);
            } else if (event.getAction() == 1 || event.getAction() == 3) {
                view.setBackgroundResource(0);
            }
            return false;
        }
    };

    ContactListAdapter(Context context, Handler handler) {
        this.context = context;
        this.callbackHandler = handler;

        Resources r = context.getResources();
        this.iconWidth = r.getDimensionPixelSize(R.dimen.iconWidthNormal);
        this.iconHeight = r.getDimensionPixelSize(R.dimen.iconHeightNormal);
        this.iconRadius = r.getDimensionPixelSize(R.dimen.iconRadiusNormal) / 6;

        if (this.items == null) {
            this.items = new ArrayList();
        }
        this.textColor = this.context.getResources().getColor(R.color.colorPrimaryText);
        this.avatarColors[4] = r.getColor(R.color.colorAccent);
        this.avatarColors[5] = r.getColor(R.color.colorDialerCall);
    }

    // Letters sort before non-letter names; otherwise plain string order.
    private int compareNames(String a, String b) {
        if (a.charAt(0) >= 'A' && b.charAt(0) < 'A') return -1;
        if (a.charAt(0) < 'A' && b.charAt(0) >= 'A') return 1;
        return a.compareTo(b);
    }

    // Adds the index, preceded by its section header when a new initial starts.
    private void addWithHeader(List<Integer> list, int actualIndex) {
        if (list.size() == 0 || items.get(actualIndex).initial.charAt(0) !=
                items.get(list.get(list.size() - 1)).initial.charAt(0)) {
            for (int i = actualIndex - 1; i >= 0; i--) {
                if (items.get(i).isHeader) {
                    list.add(i);
                    break;
                }
            }
        }
        list.add(actualIndex);
    }

    private boolean matchesAny(String number, ArrayList<String> patterns) {
        boolean found = false;
        for (int j = 0; j < patterns.size(); j++) {
            if (PhoneNumberLocator.isSameNumber(number, patterns.get(j))) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Uses the part after the first comma and capitalizes its first letter.
    private String normalizeName(String name) {
        if (name == null) return null;

        int i = name.indexOf(',') + 1;
        if (i >= 1 && i < name.length()) {
            if (name.charAt(i) == ' ') {
                i++;
            }
            name = name.substring(i);
        }

        if (name.charAt(0) >= 'a' && name.charAt(0) <= 'z') {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    // Maps an adapter position to an index in items; -2 or -1 when out of range.
    private int resolvePosition(int position) {
        if (filteredIndices != null) {
            if (position < 0 || position >= filteredIndices.size()) {
                return -2;
            }
            position = filteredIndices.get(position);
        }

        if (position < 0 || position >= items.size()) {
            return -1;
        }
        return position;
    }

    private void updateSectionIndices() {
        int currentSection = 0;
        for (int k = 0; k < filteredIndices.size(); k++) {
            int actualIdx = filteredIndices.get(k);
            if (items.get(actualIdx).isHeader) {
                currentSection = k;
            }
            items.get(actualIdx).sectionIndex = currentSection;
        }
    }

    // Rebuilds the header rows: one per distinct initial. Returns the number of headers.
    private int insertHeaders() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isHeader) {
                items.remove(i);
            } else {
                items.get(i).sectionIndex = -1;
            }
        }

        int offset = 0;
        char prevInitial = '\u0000';
        int headerPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (i + offset >= items.size()) break;

            char initial = items.get(i + offset).initial.charAt(0);
            if (initial != prevInitial) {
                headerPos = i + offset;
                ContactItem headerItem = new ContactItem(-2, -2,
                        items.get(i + offset).initial, "", items.get(i + offset).initial, "");
                headerItem.isHeader = true;
                headerItem.sectionIndex = headerPos;

                items.add(i + offset, headerItem);
                offset++;
                prevInitial = initial;
            }
            items.get(i + offset).sectionIndex = headerPos;
        }
        return offset;
    }

    @Override
    public int getItemCount() {
        return filteredIndices != null ? filteredIndices.size() : items.size();
    }

    int indexOfLetter(char letter) {
        for (int i = 0; i < items.size(); i++) {
            if (letter == items.get(i).sortKey.charAt(0)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        int actualPos = resolvePosition(position);
        if (items.get(actualPos).isHeader) {
            return 1;
        }
        if (items.get(actualPos).rawContactId != -1 || !"GM00000000".equals(items.get(actualPos).number)) {
            return 0;
        }
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact_header, parent, false));
        } else if (viewType == 2) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_text_go_list, parent, false));
        } else if (listMode == 0 || listMode == 2) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact_list, parent, false));
        } else {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_phone_list, parent, false));
        }
    }

    void loadPhoneLocations(Context context) {
        HashMap<String, String> areaMap = new HashMap();
        DialerDatabase db = new DialerDatabase(context);
        db.open();
        Cursor cursor = db.queryCache(1);
        while (cursor.moveToNext()) {
            areaMap.put(cursor.getString(1), cursor.getString(4));
        }
        cursor.close();
        db.close();

        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader && items.get(i).number != null) {
                items.get(i).locationLabel = PhoneNumberLocator.getLocation(context, items.get(i).number, areaMap);
            }
        }
    }

    void loadContacts(Context context, long contactCount, ArrayList<Integer> excludeIds,
                      ArrayList<String> filterPrefixes) {
        items.clear();
        Cursor cursor;
        String displayName;
        boolean isPhoneNumber = false;

        if (listMode == 1 || listMode == 3 || listMode == 5 || listMode == 6) {
            String[] projection = new String[] {"contact_id", "display_name", "data1", "raw_contact_id"};
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null, "contact_id");
            isPhoneNumber = true;
        } else {
            String[] projection = new String[] {"contact_id", "display_name", "account_type", "_id"};
            cursor = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    projection, "deleted=0", null, "contact_id");
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                displayName = null;
                String number = null;

                if (isPhoneNumber) {
                    number = cursor.getString(2);
                    if (number == null || number.length() < 1) continue;
                    number = PhoneNumberLocator.normalizeNumber(number, ' ');
                    if (filterPrefixes != null && matchesAny(number, filterPrefixes)) {
                        continue;
                    }
                } else {
                    String accountType = cursor.getString(2);
                    if ("com.tencent.mm.account".equalsIgnoreCase(accountType)) continue;
                }

                displayName = cursor.getString(1);
                if (excludeIds != null && excludeIds.contains(cursor.getInt(0))) continue;

                String normalized = NameUtil.parseName(displayName, "", true);
                normalized = normalizeName(normalized);
                if (normalized == null || normalized.length() <= 0) continue;

                // Names not starting with A-Z go into the "#" section.
                char firstChar = normalized.charAt(0);
                if (firstChar < 'A' || firstChar > 'Z') {
                    normalized = "#" + normalized;
                }

                long contactId = cursor.getLong(0);
                long rawId = cursor.getLong(3);

                int insertPos = 0;
                while (insertPos < items.size() && compareNames(normalized,
                        normalizeName(items.get(insertPos).sortKey)) >= 0) {
                    insertPos++;
                }

                items.add(insertPos, new ContactItem(rawId, contactId, displayName, number, normalized, null));
            }
            cursor.close();
        }

        // Meeting modes get a leading "pick group" entry.
        if (listMode == 5 || listMode == 6) {
            String goText = context.getResources().getString(R.string.str_meeting_grp_pick);
            items.add(0, new ContactItem(-1, -1, goText, "GM00000000", " ", null));
        }

        insertHeaders();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder vh = (ContactViewHolder) holder;
        vh.position = position;
        int actualPos = resolvePosition(position);
        if (actualPos < 0) return;

        if (items.get(actualPos).isHeader) {
            vh.titleView.setText(items.get(actualPos).displayName);
        } else {
            Picasso.with(context).load(items.get(actualPos).photoUri)
                    .placeholder(TextDrawable.builder().build(items.get(actualPos).displayName.substring(0, 1),
                            items.get(actualPos).avatarColor, iconRadius))
                    .resize(iconWidth, iconHeight)
                    .transform(new CircleTransformation())
                    .into(vh.iconView);

            vh.titleView.setTextColor(textColor);
            vh.titleView.setText(items.get(actualPos).displayName);
            if (vh.phoneView != null) {
                vh.phoneView.setText(items.get(actualPos).number);
            }
            vh.descView.setText(items.get(actualPos).locationLabel);

            if (listMode == 2 || listMode == 3) {
                vh.checkView.setImageResource(0);
            } else if (items.get(actualPos).rawContactId == -1 && "GM00000000".equals(items.get(actualPos).number)) {
                vh.checkView.setImageResource(R.drawable.action_go);
            } else if (items.get(actualPos).checked) {
                vh.checkView.setImageResource(R.drawable.check_on);
            } else {
                vh.checkView.setImageResource(R.drawable.check_off);
            }
        }

        if (vh.sectionIndex != items.get(actualPos).sectionIndex) {
            LayoutManager.LayoutParams params =
                    (LayoutManager.LayoutParams) vh.itemView.getLayoutParams();
            if (params != null) {
                params.setFirstPosition(items.get(actualPos).sectionIndex);
                vh.itemView.setLayoutParams(params);
                vh.sectionIndex = items.get(actualPos).sectionIndex;
            }
        }
    }

    // Narrows the current result when the query extends the previous one.
    public void filter(String query) {
        if (query == null || query.length() < 1) {
            filteredIndices = null;
            filterQuery = null;
        } else if (NumberFilter.isDialNumber(query)) {
            if (filteredIndices == null || filterQuery == null || !query.startsWith(filterQuery)) {
                if (filteredIndices != null) {
                    filteredIndices.clear();
                } else {
                    filteredIndices = new ArrayList();
                }
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).isHeader &&
                            NumberFilter.matchType(null, items.get(i).displayName, query, false) > 0) {
                        addWithHeader(filteredIndices, i);
                    }
                }
            } else {
                ArrayList<Integer> temp = new ArrayList();
                for (int k = 0; k < filteredIndices.size(); k++) {
                    int idx = filteredIndices.get(k);
                    if (!items.get(idx).isHeader &&
                            NumberFilter.matchType(null, items.get(idx).displayName, query, false) > 0) {
                        addWithHeader(temp, idx);
                    }
                }
                filteredIndices = temp;
            }
        } else if (filteredIndices == null || filterQuery == null || !query.startsWith(filterQuery)) {
            if (filteredIndices != null) {
                filteredIndices.clear();
            } else {
                filteredIndices = new ArrayList();
            }
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isHeader &&
                        NumberFilter.matchesName(items.get(i).number, items.get(i).displayName, query)) {
                    addWithHeader(filteredIndices, i);
                }
            }
        } else {
            ArrayList<Integer> temp = new ArrayList();
            for (int k = 0; k < filteredIndices.size(); k++) {
                int idx = filteredIndices.get(k);
                if (!items.get(idx).isHeader &&
                        NumberFilter.matchesName(items.get(idx).number, items.get(idx).displayName, query)) {
                    addWithHeader(temp, idx);
                }
            }
            filteredIndices = temp;
        }

        if (query != null && query.length() > 0) {
            filterQuery = query;
        } else {
            filterQuery = null;
        }

        if (filteredIndices != null) {
            updateSectionIndices();
        } else {
            insertHeaders();
        }
    }

    void setAllChecked(boolean checked) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader && !"GM00000000".equals(items.get(i).number)) {
                items.get(i).checked = checked;
            }
        }
    }

    String getStickyHeader(int position, int totalCount) {
        String headerText = "";
        if (position >= 0) {
            if (!items.get(position).isHeader && items.get(position).initial.charAt(0) != ' ') {
                headerText = headerText + items.get(position).initial;
            } else {
                if ("".length() < 1 || "".charAt(0) != ' ') {
                    for (int i = 0; i < totalCount; i++) {
                        if (items.get(i + position).isHeader &&
                                items.get(i + position).initial.charAt(0) != ' ') {
                            return headerText + items.get(i + position).initial;
                        }
                    }
                }
            }
        }
        return headerText;
    }

    void setListMode(int mode) {
        this.listMode = mode;
    }

    int countContacts() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).contactId >= 0) {
                count++;
            }
        }
        return count;
    }

    String getDisplayName(int position) {
        int actualPos = resolvePosition(position);
        return actualPos >= 0 ? items.get(actualPos).displayName : null;
    }

    int countChecked() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                count++;
            }
        }
        return count;
    }

    String getNumber(int position) {
        int actualPos = resolvePosition(position);
        return actualPos >= 0 ? items.get(actualPos).number : null;
    }

    long getContactId(int position) {
        int actualPos = resolvePosition(position);
        return actualPos >= 0 ? items.get(actualPos).contactId : -1;
    }

    ArrayList<Integer> getCheckedContactIds() {
        ArrayList<Integer> ids = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader) {
                int id = (int) items.get(i).contactId;
                if (items.get(i).checked && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    ArrayList<Integer> getCheckedRawIds() {
        ArrayList<Integer> ids = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader) {
                int id = (int) items.get(i).rawContactId;
                if (items.get(i).checked && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    ArrayList<String> getCheckedEntries() {
        ArrayList<String> entries = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHeader && items.get(i).checked) {
                entries.add(items.get(i).displayName + "," + items.get(i).number);
            }
        }
        return entries;
    }
}
