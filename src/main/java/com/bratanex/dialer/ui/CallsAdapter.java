/*
 * Backs a RecyclerView call log list whose rows come from a master list of call entries. Adapter
 * positions are mapped to entries by resolveIndex through an optional text-filter index list and
 * an optional call-kind index list. When a text filter is active, extra rows for cached spam
 * numbers from two parallel lists follow the filtered rows. Touches and clicks do not act
 * directly: they are sent as Message codes to the owner's Handler, carrying the position and the x
 * of the last touch-down. Spam lookup JSON responses are split into records, cached in
 * DialerDatabase and written onto matching entries as tags. initIndex must run before
 * addIndexedCall or indexOfKey, and setSpamNumbers walks filteredIndices, so a text filter must be
 * in place before it gets a non-empty map.
 */
package com.bratanex.dialer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.contacts.NumberFilter;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.TextDrawable;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.CircleTransformation;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

// Call log list adapter with text filtering and cached spam numbers.
class CallsAdapter extends RecyclerView.Adapter
{
	private Context context;
	/**
	 * Receives every click, long-click and touch-down message the rows produce.
	 */
	private Handler handler;
	/**
	 * Master list; every value held in filteredIndices, typeFilteredIndices and numberIndex is an
	 * index into it.
	 */
	private List<CallEntry> calls;
	/**
	 * When true, a click toggles the entry's checked flag and the trailing icon shows a check box
	 * instead of sending a message.
	 */
	private boolean selectMode;
	/**
	 * Last non-empty filter text, or null with no filter; filter compares new text against it to
	 * narrow the old result, and bindHighlightText highlights it.
	 */
	private String filterText;
	/**
	 * Taken from NumberFilter.isDialNumber on the latest filter text; it picks matchType versus
	 * matchesName in filter and the highlight style in bindHighlightText.
	 */
	private boolean phoneticSearch;
	private String unknownLabel, pstnLabel, voipLabel;

	/**
	 * iconRadius is a sixth of the radius dimension and is handed to TextDrawable for the letter
	 * avatars.
	 */
	private int iconWidth, iconHeight, iconRadius;
	private Uri defaultAvatar;
	private Drawable callInIcon, callOutIcon, missedIcon, blockIcon,
			voicemailIcon;
	private int primaryTextColor, missedColor;
	private int defaultAvatarColor;
	/**
	 * Left x of the ivSpr view, read once on the first touch or click that finds it; taps left of
	 * it and right of it send different message codes.
	 */
	private int sprLeft;

	/**
	 * Chooses the row layout and whether avatars are loaded with Picasso.
	 */
	private boolean iconMode = true;
	/**
	 * Six slots picked by index modulo 6; the constructor fills the last two from resources.
	 */
	private int[] avatarColors =
	{ Color.rgb(0x80, 0x80, 0xff), Color.rgb(0x33, 0xbd, 0xff),
			Color.rgb(0, 0xe2, 0), Color.rgb(0, 0xec, 0xec), -1, -1 };
	/**
	 * Passed to updateTypeFilter at the end of every filter call; any value of zero or less leaves
	 * no kind filter.
	 */
	private int filterType = -1;
	/**
	 * Both lists are null when their filter is off; typeFilteredIndices, when set, wins over
	 * filteredIndices in every position lookup.
	 */
	private List<Integer> filteredIndices, typeFilteredIndices;
	/**
	 * Parallel lists of equal length: element i of spamInfos is the label for number i of
	 * spamNumbers, shown at position filteredIndices.size() + i.
	 */
	private List<String> spamInfos, spamNumbers;
	/**
	 * Positions currently pressed, added on touch-down and removed on up or cancel; a long press
	 * is ignored while two or more are held.
	 */
	private HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
	private boolean showSimTag;
	/**
	 * Shared by all rows: the x of the most recent ACTION_DOWN, read later by onClick and
	 * onLongClick.
	 */
	private int downX;
	/**
	 * Maps a number string to the calls index of the last entry added with it, so a repeated
	 * number points to its newest entry.
	 */
	private HashMap<String, Integer> numberIndex;

	/**
	 * Time of the last click reaching onClick, used for the 800 ms repeat guard.
	 */
	private long lastClickTime = 0;
	/**
	 * Side channel from parseSpamRecord to parseSpamResponse: the number of the record just
	 * parsed.
	 */
	private String lastNumber;
	/**
	 * Counts every record found in the last response, including records that failed to parse.
	 */
	private int spamCount;

	/**
	 * Loads labels, sizes, type icons and colors once, so binding only reads fields.
	 */
	CallsAdapter(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
		if (calls == null)
			calls = new ArrayList<CallEntry>();
		selectMode = false;
		unknownLabel = context.getResources().getString(
				R.string.str_unknown_number);
		pstnLabel = context.getResources().getString(R.string.str_tele_pstn);
		voipLabel = context.getResources().getString(R.string.str_tele_voip);

		iconWidth = context.getResources().getDimensionPixelSize(
				R.dimen.iconWidthCalls);
		iconHeight = context.getResources().getDimensionPixelSize(
				R.dimen.iconHeightCalls);
		// For example a 60 px radius dimension gives an iconRadius of 10.
		iconRadius = context.getResources().getDimensionPixelSize(
				R.dimen.iconRadiusCalls) / 6;

		// Resource URI for the shared default picture that resolveAvatar returns for entries with
		// no contact name.
		defaultAvatar = Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.drawable.default_icon);
		// Arrow icons are 26 dp on screens wider than 1080 px and 22 dp otherwise; every type icon
		// gets these bounds.
		int arrowSize = context.getResources().getDisplayMetrics().widthPixels > 1080 ? LogUtil
				.dipToPx(context, 26) : LogUtil.dipToPx(context, 22);
		callInIcon = this.context.getResources().getDrawable(
				R.drawable.call_in);
		callInIcon.setBounds(0, 0, arrowSize, arrowSize);
		callOutIcon = this.context.getResources().getDrawable(
				R.drawable.call_out);
		callOutIcon.setBounds(0, 0, arrowSize, arrowSize);
		missedIcon = this.context.getResources().getDrawable(
				R.drawable.call_missed);
		missedIcon.setBounds(0, 0, arrowSize, arrowSize);
		blockIcon = this.context.getResources().getDrawable(R.drawable.ic_block_r);
		blockIcon.setBounds(0, 0, arrowSize, arrowSize);
		voicemailIcon = this.context.getResources().getDrawable(R.drawable.ic_vomail_r);
		voicemailIcon.setBounds(0, 0, arrowSize, arrowSize);
		primaryTextColor = this.context.getResources().getColor(
				R.color.colorPrimaryText);
		missedColor = this.context.getResources().getColor(
				R.color.colorPrimaryRed);
		defaultAvatarColor = Color.argb(0xff, 0xe1, 0xe1, 0xe1);
		// Fills the two trailing color slots, so the accent and call colors also rotate into
		// avatars.
		avatarColors[4] = context.getResources().getColor(R.color.colorAccent);
		avatarColors[5] = context.getResources().getColor(
				R.color.colorDialerCall);
	}

	/**
	 * One call log row; callCount rises when addCall merges a repeat of the last entry instead of
	 * appending.
	 */
	private class CallEntry
	{
		int callType, callKind, callCount, labelColor;
		String contactName, displayName, number, description, spamLabel,
				spamSeparator;
		long callTime;
		int simId;
		int avatarColor;
		boolean isSpamCall, checked;
		Uri photoUri;
		boolean isLocalPhoto;

		/**
		 * Derives displayName: the contact name when known, otherwise a formatted number, with
		 * unknownLabel when the result is empty.
		 */
		CallEntry(int callType, int callKind, String contactName, String number,
				long callTime, int simId, String spamInfo, String description)
		{
			this.callType = callType;
			this.callCount = 1;
			this.callKind = callKind;
			this.contactName = contactName;
			if (contactName == null)
			{
				// With numbers hidden, the China-style format is tried first; a null result or one
				// equal to the raw number falls through to formatNumber.
				if (TeleConfig.isHideInNumber())
					displayName = PhoneNumberLocator.formatForChina(number);
				// The else belongs to the inner if, so both formatNumber branches run only when
				// displayName is still null or the raw number; callType 90 or an available tele
				// service, without the ext being ready, formats the number with its ext prefix
				// stripped.
				if (displayName == null || number.equals(displayName))
					if ((callType == 90 || TeleConfig.isTeleAvailable())
							&& !PstnConfig.isExtReady())
						displayName = PhoneNumberLocator.formatNumber(
								CallsAdapter.this.context,
								PstnHelper.stripExtPrefix(number), ' ');
					else
						displayName = PhoneNumberLocator.formatNumber(
								CallsAdapter.this.context, number, ' ');
				avatarColor = defaultAvatarColor;
			}
			else
			{
				displayName = contactName;
				// The color slot comes from the list size before this entry is added, so the
				// seventh entry added (size 6) gets avatarColors[0].
				avatarColor = avatarColors[calls.size() % avatarColors.length];
			}
			this.number = number;
			this.callTime = callTime;
			this.simId = simId;
			// Description is never null after this, so later startsWith calls and concatenation
			// need no null check.
			this.description = description == null ? "" : description;
			checked = false;
			// An empty contact name also ends up here and is shown as unknownLabel.
			if (displayName.length() < 1)
				displayName = unknownLabel;

			photoUri = null;
			isLocalPhoto = false;
			applySpamTag(spamInfo);
		}

		/**
		 * Accepts only tags starting with "[SPAMCALL:" and not "[SPAMCALL:0/0"; a rejected tag
		 * clears only the separator, and spamLabel and labelColor keep the values they already
		 * had.
		 */
		void applySpamTag(String spamTag)
		{
			spamSeparator = "";
			if (spamTag != null && spamTag.length() >= 10
					&& spamTag.startsWith("[SPAMCALL:")
					&& !spamTag.startsWith("[SPAMCALL:0/0"))
			{
				// The formatted string's first character chooses the color and the rest becomes
				// the label; "0null" counts as no label.
				String tagString = PhoneSpamLookup.formatSpamInfo(spamTag, 0);
				if ("0null".equals(tagString))
					tagString = null;
				if (tagString != null)
				{
					// A first character in "1239B" gives red, one in "457" the accent color, and
					// any other the call background color; "4xyz" would show label "xyz" in the
					// accent color.
					if ("1239B".indexOf(tagString.charAt(0)) >= 0)
						labelColor = CallsAdapter.this.context.getResources()
								.getColor(R.color.colorPrimaryRed);
					else if ("457".indexOf(tagString.charAt(0)) >= 0)
						labelColor = CallsAdapter.this.context.getResources()
								.getColor(R.color.colorAccent);
					else
						labelColor = CallsAdapter.this.context.getResources()
								.getColor(R.color.colorCallBg);
					spamLabel = tagString.substring(1);
					// The space is placed before the description so label and description are kept
					// apart on screen.
					spamSeparator = " ";
				}
			}
		}
	}

	/**
	 * Caches the looked-up photo URI on the entry; a null lookup is not cached, so it is retried
	 * on each bind. Entries with no contact always get the default picture.
	 */
	private Uri resolveAvatar(CallEntry call)
	{
		if (call.photoUri != null)
			return call.photoUri;
		if (call.contactName == null)
			return defaultAvatar;
		call.photoUri = ContactLookup.resolveContactUri(context,
				call.contactName, call.number);
		call.isLocalPhoto = call.photoUri != null
				&& !call.photoUri.toString().startsWith("http://");
		return call.photoUri;
	}

	private class CallViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener
	{
		TextView timeView, simView, titleView, descView, spamView;
		ImageView typeIcon, moreIcon, avatarView;
		/**
		 * Updated on every bind, as holders are reused for other positions.
		 */
		int position;
		View rowView;

		CallViewHolder(View itemView)
		{
			super(itemView);
			typeIcon = (ImageView) itemView.findViewById(R.id.ivType);
			titleView = (TextView) itemView.findViewById(R.id.tvTitle);
			timeView = (TextView) itemView.findViewById(R.id.tvTime);
			spamView = (TextView) itemView.findViewById(R.id.tvSpam);
			descView = (TextView) itemView.findViewById(R.id.tvDesc);
			moreIcon = (ImageView) itemView.findViewById(R.id.ivMore);
			simView = (TextView) itemView.findViewById(R.id.tvSimX);
			avatarView = (ImageView) itemView.findViewById(R.id.ivIcon);

			// The bound position is also put in the row's tag, because the shared touch listener
			// has only the view to go by.
			rowView = itemView.findViewById(R.id.rlItem);
			rowView.setOnClickListener(this);
			rowView.setOnLongClickListener(this);
			rowView.setOnTouchListener(touchListener);
		}

		/**
		 * In select mode toggles the entry and redraws the list; otherwise sends code -1 for a tap
		 * left of sprLeft or -5 for one at or right of it, with the position, downX and the row's
		 * top.
		 */
		@Override
		public void onClick(View v)
		{
			if (position >= 0 && position < getItemCount())
			{
				try
				{
					if (selectMode)
					{
						int index = resolveIndex(position);
						if (index >= 0)
							calls.get(index).checked = !calls.get(index).checked;
						CallsAdapter.this.notifyDataSetChanged();
					}
					else
					{
						// Reads the divider position from the clicked row when the touch listener
						// has not yet found it.
						if (sprLeft <= 0)
						{ // obtain left position from list
							View spr = v.findViewById(R.id.ivSpr);
							if (spr != null)
								sprLeft = spr.getLeft();
						}
						long thisClickTime = System.currentTimeMillis();
						// Checked in both directions, so a clock that moved back also counts;
						// clicks at 1000 and 1500 ms are 500 ms apart and the second is dropped,
						// yet still becomes the new lastClickTime.
						if (thisClickTime - lastClickTime > 800
								|| lastClickTime - thisClickTime > 800)
						{
							Message msg = new Message();
							msg.what = downX < sprLeft ? -1
									: -5;
							msg.arg1 = position;
							msg.arg2 = downX;
							msg.obj = v.getTop();
							handler.sendMessage(msg);
						}
						else
							LogUtil.logInfo("Acme.CallsAdapter",
									"WARN: double click ignored. "
											+ (thisClickTime - lastClickTime));
						lastClickTime = thisClickTime;
					}
				}
				catch (Exception e)
				{
					// Logs position and list size together, as the two can drift apart while the
					// list changes.
					LogUtil.logErrorThrowable("Acme.CallsAdapter",
							"Exception: " + position + ">" + calls.size(), e);
				}
			}
			else
				LogUtil.logError("Acme.CallsAdapter", "position=" + position
						+ " > size=" + getItemCount());
		}

		/**
		 * Sends code -2 only for a row that resolves to a non-empty number, and never in select
		 * mode or while two or more rows are pressed.
		 */
		@Override
		public boolean onLongClick(View v)
		{
			LogUtil.logDebug("Acme.CallsAdapter", "onLongClick: keys="
					+ selectedPositions.size());
			if (position >= 0 && position < getItemCount())
			{
				if (selectMode || selectedPositions.size() >= 2)
				{
					// do nothing
				}
				else
				{
					String number = null;
					int index = resolveIndex(position);
					if (index >= 0)
					{
						number = calls.get(index).number;
					}
					else if (index == -2)
					{
						// A -2 result marks a spam row; its offset into the spam lists is position
						// minus the filtered count.
						index = position - filteredIndices.size();
						if (spamInfos != null && index >= 0
								&& index < spamInfos.size())
							number = spamNumbers.get(index);
					}
					if (number != null && number.length() > 0)
					{
						Message msg = new Message();
						msg.what = -2;
						msg.arg1 = position;
						msg.arg2 = downX;
						handler.sendMessage(msg);
					}
				}
			}
			else
				LogUtil.logError("Acme.CallsAdapter", "position=" + position
						+ ", size=" + getItemCount());
			// Always consumes the event, so a long press is not followed by onClick.
			return true;
		}
	}

	/**
	 * The kind filter's size wins; otherwise filtered rows plus spam rows, or the whole list; 5
	 * filtered hits and 2 spam numbers give 7 rows, with positions 5 and 6 being spam rows.
	 */
	@Override
	public int getItemCount()
	{
		return typeFilteredIndices != null ? typeFilteredIndices.size()
				: filteredIndices != null ? spamInfos == null ? filteredIndices
						.size() : filteredIndices.size() + spamInfos.size()
						: calls.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// A single row type, so any holder can be reused for any position, spam rows included.
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType)
	{
		// iconMode only affects holders created from now on; setIconMode redraws so rows are bound
		// again.
		if (iconMode)
		{
			return new CallViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_dialer_call_icon, parent, false));
		}
		else
			return new CallViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_dialer_call, parent, false));
	}

	/**
	 * Stores the position in the holder and row tag first, because the click and touch handlers
	 * read them back.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		CallViewHolder callViewHolder = (CallViewHolder) holder;
		callViewHolder.position = position;
		callViewHolder.rowView.setTag(position);
		// A -1 result leaves the row as it was last bound; only -2 gets the spam-row layout.
		int index = resolveIndex(position);
		if (index < 0)
		{
			if (index == -2 && spamInfos != null)
			{
				// For example 5 filtered hits and position 6 give offset 1 into spamInfos and
				// spamNumbers.
				index = position - filteredIndices.size();
				if (index >= 0 && index < spamInfos.size())
				{
					callViewHolder.titleView.setTextColor(primaryTextColor);
					// Spam rows always highlight their description, like contact rows.
					bindHighlightText(callViewHolder, spamInfos.get(index),
							spamNumbers.get(index), true);
					callViewHolder.spamView.setText("");
					callViewHolder.timeView.setText("12:36");
					// Time, type icon and SIM tag are cleared or hidden here, and the main path
					// sets them back, because holders move between row kinds.
					callViewHolder.timeView.setVisibility(View.INVISIBLE);
					callViewHolder.typeIcon.setImageDrawable(null);
					callViewHolder.simView.setVisibility(View.GONE);
					callViewHolder.moreIcon
							.setImageResource(R.drawable.action_go);
					// The letter avatar uses the first character of the label and a color chosen
					// by offset modulo 6.
					if (iconMode)
						Picasso
								.with(context)
								.load(ContactLookup
										.resolveContactUri(context,
												spamInfos.get(index),
												spamNumbers.get(index)))
								.config(Bitmap.Config.RGB_565)
								.placeholder(
										TextDrawable
												.builder()
												.build(spamInfos
														.get(index)
														.substring(0, 1),
														avatarColors[index
																% avatarColors.length],
														iconRadius))
								.resize(iconWidth, iconHeight)
								.transform(new CircleTransformation())
								.into(callViewHolder.avatarView);
				}
			}
			// Spam rows end here; everything below assumes a real entry.
			return;
		}

		// load or set avatar
		if (iconMode)
			Picasso
					.with(context)
					.load(resolveAvatar(calls.get(index)))
					.config(Bitmap.Config.RGB_565)
					.placeholder(
							TextDrawable
									.builder()
									.build(calls.get(index).displayName
											.substring(0, 1),
											calls.get(index).avatarColor,
											iconRadius)).resize(iconWidth,
							iconHeight).transform(new CircleTransformation())
					.into(callViewHolder.avatarView);

		// set spam tag and name,
		// highlight matched text
		callViewHolder.spamView.setTextColor(calls.get(index).labelColor);
		// Kind 3 is the same kind that gets the missed-call icon below, and its title is drawn in
		// the missed color.
		callViewHolder.spamView.setText(calls.get(index).spamLabel);
		if (calls.get(index).callKind == 3)
			callViewHolder.titleView.setTextColor(missedColor);
		else
			callViewHolder.titleView.setTextColor(primaryTextColor);
		String explainText = null;
		// With no filter the title is the name plus a count when above one, such as "Name (3)".
		if (filterText == null)
		{ // append call count info.
			int callCount = calls.get(index).callCount;
			if (callCount <= 1)
				explainText = calls.get(index).displayName;
			else
				explainText = calls.get(index).displayName + " (" + callCount
						+ ")";
			callViewHolder.titleView.setText(explainText);
			// A set spam separator makes the text start with a space, so HTML rendering of a
			// description starting with '<' happens only when there is no spam label.
			explainText = calls.get(index).spamSeparator
					+ calls.get(index).description;
			if (explainText.length() < 1 || explainText.charAt(0) != '<')
				callViewHolder.descView.setText(explainText);
			else
				callViewHolder.descView.setText(Html.fromHtml(explainText));
		}
		else
			bindHighlightText(callViewHolder, calls.get(index).displayName,
					calls.get(index).spamSeparator
							+ calls.get(index).description,
					calls.get(index).contactName != null);

		// set call time
		callViewHolder.timeView.setText(TimeUtils
				.formatTimeOrDate(calls.get(index).callTime));
		// Set back to visible because spam-row binding hides it.
		callViewHolder.timeView.setVisibility(View.VISIBLE);

		// determine SIM type for this call
		if (!showSimTag || calls.get(index).callType < 0)
			callViewHolder.simView.setVisibility(View.GONE);
		else
		{
			callViewHolder.simView.setText(getTypeLabel(calls.get(index).callType));
			callViewHolder.simView.setVisibility(View.VISIBLE);
		}

		// The trailing icon is a check box in select mode and the go arrow otherwise.
		if (selectMode)
		{
			if (calls.get(index).checked)
				callViewHolder.moreIcon.setImageResource(R.drawable.check_on);
			else
				callViewHolder.moreIcon.setImageResource(R.drawable.check_off);
		}
		else
			callViewHolder.moreIcon.setImageResource(R.drawable.action_go);

		// determine image for call type
		switch (calls.get(index).callKind)
		{
			// Kinds 1, 2, 3, 5 and 6 get the in, out, missed, block and voicemail icons; any other
			// kind clears the icon.
			case 1:
				callViewHolder.typeIcon.setImageDrawable(callInIcon);
				break;
			case 2:
				callViewHolder.typeIcon.setImageDrawable(callOutIcon);
				break;
			case 3:
				callViewHolder.typeIcon.setImageDrawable(missedIcon);
				break;
			case 5:
				callViewHolder.typeIcon.setImageDrawable(blockIcon);
				break;
			case 6:
				callViewHolder.typeIcon.setImageDrawable(voicemailIcon);
				break;
			default:
				callViewHolder.typeIcon.setImageDrawable(null);
		}
	}

	/**
	 * Phonetic mode tries a loose match, then an initials match, then plain text. Otherwise a
	 * direct substring hit is highlighted, and highlightMatch is tried when there is none.
	 */
	private void bindHighlightText(CallViewHolder holder, String name,
			String desc, boolean lightDesc)
	{
		if (phoneticSearch)
		{
			Spanned spanned = NumberFilter.highlightLoose(name, filterText);
			if (spanned != null)
				holder.titleView.setText(spanned);
			else
			{
				spanned = NumberFilter.highlightInitials(name, filterText);
				if (spanned != null)
					holder.titleView.setText(spanned);
				else
					holder.titleView.setText(name);
			}
		}
		else
		{
			// Only the name is upper-cased, so a direct hit needs filterText to match the
			// upper-case form.
			int matchIndex = name.toUpperCase().indexOf(filterText);
			if (matchIndex >= 0)
				holder.titleView.setText(NumberFilter.highlight(name,
						matchIndex, filterText.length()));
			else
			{
				Spanned spanned = NumberFilter.highlightMatch(name, filterText);
				if (spanned != null)
					holder.titleView.setText(spanned);
				else
					holder.titleView.setText(name);
			}
		}
		// Descriptions are only ever loosely highlighted, whatever the search mode.
		if (lightDesc)
		{
			Spanned spanned = NumberFilter.highlightLoose(desc, filterText);
			if (spanned != null)
				holder.descView.setText(spanned);
			else
				holder.descView.setText(desc);
		}
		else
			holder.descView.setText(desc);
	}

	/**
	 * Parses one record; a negative type or any JSON error returns null. lastNumber is set before
	 * the other fields are read, so it can change even when null is returned.
	 */
	private String parseSpamRecord(String response)
	{
		try
		{
			JSONObject queryInfo = new JSONObject(response);
			int type = queryInfo.getInt("type");
			if (type >= 0)
			{
				lastNumber = queryInfo.getString("number").trim();
				String info = queryInfo.getString("name").trim();
				String spam = queryInfo.getString("info").trim();
				int count = queryInfo.getInt("count");
				if (count < 0)
					count = 0;
				// Fields "info" then "name" go in that order, so type 2, count 15, info "x", name
				// "y" give "[SPAMCALL:2/15]x//y".
				String markTag = "[SPAMCALL:" + type + "/"
						+ (count < 0 ? 0 : count) + "]" + spam + "//" + info;
				DialerDatabase db = new DialerDatabase(context);
				db.open();
				// Deleting before adding keeps one kind-4 cache row per number.
				db.deleteCache(4, lastNumber); // delete old records
				db.addCache(4, lastNumber, markTag, null);
				db.close();
				return markTag;
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return null;
	}

	/**
	 * Handles only responses starting with return_code 0. Each record runs from an occurrence of
	 * {"number":" to the next '}', so a '}' inside a value cuts the record and its parse fails.
	 */
	void parseSpamResponse(String response)
	{
		if (response == null || !response.startsWith("{\"return_code\":0,"))
			return;

		int fromIndex = 0;
		int start, end;
		spamCount = 0;
		while ((start = response.indexOf("{\"number\":\"", fromIndex)) >= 0
				&& (end = response.indexOf('}', start)) >= 0)
		{
			// Applies the tag to the entry with the number parseSpamRecord just stored in
			// lastNumber.
			String markTag = parseSpamRecord(response.substring(start, end + 1));
			if (markTag != null)
				updateCallInfo(lastNumber, markTag);
			fromIndex = end + 1;
			spamCount++;
		}
	}

	/**
	 * Kind 1 keeps entries flagged isSpamCall and kind 2 keeps the rest; any other positive kind
	 * gives an empty list, and zero or less removes the filter.
	 */
	private void updateTypeFilter(int callKind)
	{
		if (callKind <= 0)
		{
			typeFilteredIndices = null;
			return;
		}

		if (typeFilteredIndices == null)
			typeFilteredIndices = new ArrayList<Integer>();
		else
			typeFilteredIndices.clear();
		// When a text filter exists, only its hits are checked, so both filters stack; spam rows
		// never appear under a kind filter.
		if (filteredIndices == null)
			for (int i = 0; i < calls.size(); i++)
			{
				if (callKind == 1 && calls.get(i).isSpamCall)
					typeFilteredIndices.add(i);
				else if (callKind == 2 && !calls.get(i).isSpamCall)
					typeFilteredIndices.add(i);
			}
		else
			for (int i = 0; i < filteredIndices.size(); i++)
			{
				if (callKind == 1
						&& calls.get(filteredIndices.get(i)).isSpamCall)
					typeFilteredIndices.add(filteredIndices.get(i));
				else if (callKind == 2
						&& !calls.get(filteredIndices.get(i)).isSpamCall)
					typeFilteredIndices.add(filteredIndices.get(i));
			}
	}

	/**
	 * Redraws only on an actual change.
	 */
	void setShowSimTag(boolean showTag)
	{
		if (showTag != showSimTag)
		{
			showSimTag = showTag;
			notifyDataSetChanged();
		}
	}

	/**
	 * Follows the full list in stored order and ignores every filter.
	 */
	List<String> getNumbers()
	{
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < calls.size(); i++)
			numbers.add(calls.get(i).number);
		return numbers;
	}

	/**
	 * Entries without a contact add null.
	 */
	List<String> getNames()
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < calls.size(); i++)
			names.add(calls.get(i).contactName);
		return names;
	}

	void setIconMode(boolean useIcon)
	{
		if (useIcon != iconMode)
		{
			iconMode = useIcon;
			notifyDataSetChanged();
		}
	}

	// returns number for the given position
	String getNumberAt(int position)
	{
		String number = null;
		int index = resolveIndex(position);
		if (index >= 0)
			number = calls.get(index).number;
		else if (index == -2)
		{ // for cached spam numbers
			// The bounds check uses spamNumbers, which always has the same size as spamInfos.
			index = position - filteredIndices.size();
			if (spamInfos != null && index >= 0 && index < spamNumbers.size())
				number = spamNumbers.get(index);
		}
		return number;
	}

	// returns name for the given position
	String getNameAt(int position)
	{
		String name = null;
		int index = resolveIndex(position);
		if (index >= 0)
			name = calls.get(index).contactName;
		else if (index == -2)
		{ // for cached spam numbers
			index = position - filteredIndices.size();
			if (spamInfos != null && index >= 0 && index < spamNumbers.size())
				name = spamInfos.get(index);
		}
		return name;
	}

	// returns the Avatar color for the given position
	int getAvatarColor(int position)
	{
		int avatarColor = -1;
		int index = resolveIndex(position);
		if (index >= 0)
			avatarColor = calls.get(index).avatarColor;
		else if (index == -2)
		{ // for cached spam numbers
			index = position - filteredIndices.size();
			if (spamInfos != null && index >= 0 && index < spamNumbers.size())
				avatarColor = avatarColors[index % avatarColors.length];
		}
		return avatarColor;
	}

	/**
	 * Spam rows and invalid positions return -1.
	 */
	int getTypeAt(int position)
	{
		int callType = -1;
		int index = resolveIndex(position);
		if (index >= 0)
			callType = calls.get(index).callType;
		return callType;
	}

	/**
	 * Returns null for a null or empty number, otherwise a possibly empty list of calls indices,
	 * which equal adapter positions only with no filter active.
	 */
	List<Integer> findPositions(String number)
	{
		List<Integer> positions = null;
		if (number == null || number.length() < 1)
			;
		else
		{
			positions = new ArrayList<Integer>();
			for (int i = 0; i < calls.size(); i++)
				if (PhoneNumberLocator.isSameNumber(number, calls.get(i).number))
					positions.add(i);
		}
		return positions;
	}

	/**
	 * Returns the first matching calls index under isSameNumber, or -1.
	 */
	int indexOfNumber(String number)
	{
		if (number == null || number.length() < 1)
			return -1;
		else
			for (int i = 0; i < calls.size(); i++)
				if (PhoneNumberLocator.isSameNumber(number, calls.get(i).number))
					return i;
		return -1;
	}

	/**
	 * Exact string lookup in numberIndex, unlike the isSameNumber scans; it needs initIndex to
	 * have run.
	 */
	int indexOfKey(String key)
	{
		Integer index = numberIndex.get(key);
		return index == null ? -1 : index;
	}

	/**
	 * First match wins; -1 for no match or an empty number.
	 */
	int getTypeByNumber(String number)
	{
		if (number == null || number.length() < 1)
			;
		else
			for (int i = 0; i < calls.size(); i++)
				if (PhoneNumberLocator.isSameNumber(number, calls.get(i).number))
					return calls.get(i).callType;
		return -1;
	}

	/**
	 * 90 gives the PSTN label, the two SIM sub IDs give "1" and "2", and 91 and up give "SIP" plus
	 * (type - 90), so 93 gives "SIP3"; anything else gives "?".
	 */
	private String getTypeLabel(int callType)
	{
		return callType == 90 ? pstnLabel
				: callType == SimHelper.sim1SubId ? "1"
						: callType == SimHelper.sim2SubId ? "2"
								: callType >= 91 ? "SIP"
										+ (callType - 91 + 1)
										: "?";
	}

	/**
	 * Returns a calls index, -1 for nothing, or -2 for any position past the filtered hits while
	 * no kind filter is set; with 5 hits, position 6 gives -2, and the caller then uses 6 - 5 = 1.
	 */
	public int resolveIndex(int position)
	{
		int index = -1;
		if (typeFilteredIndices != null)
		{
			if (position >= 0 && position < typeFilteredIndices.size())
				index = typeFilteredIndices.get(position);
			// Kind-filter indices come straight from the calls list, so only the position range is
			// checked.
			return index;
		}
		else if (filteredIndices == null)
			index = position;
		else if (position >= 0 && position < filteredIndices.size())
			index = filteredIndices.get(position);
		else
			// cached spam number index
			return -2;
		if (index < 0 || index >= calls.size())
			index = -1;
		return index;
	}

	/**
	 * Empty text removes the text filter. Text that extends the previous filter text narrows the
	 * previous hits instead of scanning every entry, then the kind filter is rebuilt on the
	 * result.
	 */
	public void filter(boolean fullMatch, String text)
	{
		// Pressed marks are cleared because positions change meaning once the rows change.
		selectedPositions.clear();
		if (text == null || text.length() < 1)
			filteredIndices = null;
		else
		{
			phoneticSearch = NumberFilter.isDialNumber(text);
			if (phoneticSearch)
			{
				// Narrowing depends on filterText still holding the old text, which is why
				// filterText is updated only after matching.
				if (filteredIndices != null && filterText != null
						&& text.startsWith(filterText))
				{ // narrow the previous result
					List<Integer> newIndices = new ArrayList<Integer>();
					int index;
					for (int i = 0; i < filteredIndices.size(); i++)
					{
						index = filteredIndices.get(i);
						// Skips indices left over from a list that has since shrunk.
						if (index < calls.size())
						{
							if (NumberFilter.matchType(calls.get(index).number,
									calls.get(index).contactName, text,
									fullMatch) > 0)
								newIndices.add(index);
						}
					}
					filteredIndices = newIndices;
				}
				else
				{
					if (filteredIndices == null)
						filteredIndices = new ArrayList<Integer>();
					else
						filteredIndices.clear();
					for (int i = 0; i < calls.size(); i++)
					{
						if (NumberFilter.matchType(calls.get(i).number,
								calls.get(i).contactName, text, fullMatch) > 0)
							filteredIndices.add(i);
					}
				}
			}
			else
			{ // just name....
				if (filteredIndices != null && filterText != null
						&& text.startsWith(filterText))
				{ // filter sub string.
					List<Integer> newIndices = new ArrayList<Integer>();
					int index;
					for (int i = 0; i < filteredIndices.size(); i++)
					{
						index = filteredIndices.get(i);
						if (index < calls.size())
							if (NumberFilter.matchesName(calls.get(index).number,
									calls.get(index).contactName, text))
								newIndices.add(index);
					}
					filteredIndices = newIndices;
				}
				else
				{
					if (filteredIndices == null)
						filteredIndices = new ArrayList<Integer>();
					else
						filteredIndices.clear();
					for (int i = 0; i < calls.size(); i++)
					{
						if (NumberFilter.matchesName(calls.get(i).number,
								calls.get(i).contactName, text))
						{
							filteredIndices.add(i);
						}
					}
				}
			}
			if (filteredIndices != null && filteredIndices.isEmpty())
				;
		}

		if (text == null || text.length() <= 0)
			filterText = null;
		else
			filterText = text;

		// Rebuilt on every filter call, because its indices are taken from filteredIndices.
		updateTypeFilter(filterType);
	}

	/**
	 * Keeps the map's order and skips numbers already shown among the filtered hits, so a number
	 * is not listed twice. The text from the last "//" on is dropped, so "abc//def" becomes "abc";
	 * a "//" at index 0 leaves the text whole.
	 */
	void setSpamNumbers(LinkedHashMap<String, String> numbers)
	{
		if (numbers == null || numbers.isEmpty())
		{
			spamInfos = null;
			spamNumbers = null;
			return;
		}
		spamInfos = new ArrayList<String>();
		spamNumbers = new ArrayList<String>();
		String number;
		Iterator<String> iter = numbers.keySet().iterator();
		while (iter.hasNext())
		{
			number = iter.next();
			for (int i = 0; i < filteredIndices.size(); i++)
				if (PhoneNumberLocator.isSameNumber(number,
						calls.get(filteredIndices.get(i)).number))
				{
					number = null; // do not add
					break;
				}
			if (number != null)
			{
				String info = numbers.get(number);
				int tailIndex = info.lastIndexOf("//");
				if (tailIndex > 0)
					info = info.substring(0, tailIndex);
				spamInfos.add(info);
				spamNumbers.add(number);
			}
		}
	}

	/**
	 * Updates only the first entry that matches the number, or the number with the area code in
	 * front, and returns true for it.
	 */
	boolean updateCallInfo(String number, String info)
	{
		if (number == null || number.length() < 1)
			return false;
		boolean matched;
		String nameInfo;
		for (int i = 0; i < calls.size(); i++)
		{
			matched = PhoneNumberLocator.isSameNumber(number,
					calls.get(i).number);
			if (!matched)
				matched = number.equals(PstnConfig.getAreaCode()
						+ calls.get(i).number);
			if (matched)
			{
				if (info != null && info.length() > 10)
				{
					// A missing "//" gives -1 + 2 = 1 and is skipped; for "[SPAMCALL:2/15]x//y" it
					// gives 18, so the name is "y" and the tag passed on is "[SPAMCALL:2/15]x//".
					int infoStart = info.indexOf("//") + 2;
					if (infoStart > 2)
					{
						nameInfo = info.substring(infoStart);
						if (nameInfo.length() > 0
								&& !"null".equalsIgnoreCase(nameInfo))
						{
							// The number is put in the description so it stays visible once the
							// title shows a looked-up name.
							if (!calls.get(i).description.startsWith(number))
								calls.get(i).description = number + " "
										+ calls.get(i).description;
							// A contact's own name is never replaced by the looked-up name.
							if (calls.get(i).contactName == null)
							{
								if (nameInfo.contains("\\u"))
									nameInfo = StringUtil
											.unescapeUnicode(nameInfo);
								calls.get(i).displayName = nameInfo;
							}
						}
						info = info.substring(0, infoStart);
					}
				}
				calls.get(i).applySpamTag(info); // update exist item.
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run before addIndexedCall or clearIndex, which use numberIndex without a null check.
	 */
	void initIndex()
	{
		if (numberIndex == null)
			numberIndex = new HashMap<String, Integer>();
		else
			numberIndex.clear();
	}

	void clearIndex()
	{
		numberIndex.clear();
	}

	/**
	 * The entry's avatar color is chosen from the list size before the add.
	 */
	void addIndexedCall(int callType, int callKind, String contactName,
			String number, long callTime, int simId, String spamInfo,
			String description)
	{
		calls.add(new CallEntry(callType, callKind, contactName, number,
				callTime, simId, spamInfo, description));
		numberIndex.put(number, calls.size() - 1);
	}

	/**
	 * position is a calls index, checked against the full list. The old photo is evicted from
	 * Picasso's cache so it is fetched again.
	 */
	void updateCallName(int position, String name)
	{
		if (position < 0 || position >= calls.size())
			return;

		if (calls.get(position).photoUri != null)
			Picasso.with(context).invalidate(calls.get(position).photoUri);
		calls.get(position).contactName = name;
		if (name == null)
		{
			// Same formatting rule as the CallEntry constructor for entries without a contact.
			if ((calls.get(position).callType == 90
					|| TeleConfig.isTeleAvailable()) && !PstnConfig.isExtReady())
				calls.get(position).displayName = PhoneNumberLocator
						.formatNumber(
								context,
								PstnHelper
										.stripExtPrefix(calls.get(position).number),
								' ');
			else
				calls.get(position).displayName = PhoneNumberLocator
						.formatNumber(context, calls.get(position).number, ' ');
			// Removes the number and one following character, so with number "555" the description
			// "555 x" becomes "x", and "555" alone becomes empty.
			if (calls.get(position).description.startsWith(calls.get(position).number))
			{
				int nLength = calls.get(position).number.length();
				if (calls.get(position).description.length() > nLength)
					nLength++;
				calls.get(position).description = calls.get(position).description
						.substring(nLength);
			}
		}
		else
		{
			// A named entry gets "number: " in front of its description unless it already starts
			// with the number.
			calls.get(position).displayName = name;
			if (!calls.get(position).description
					.startsWith(calls.get(position).number))
				calls.get(position).description = calls.get(position).number + ": "
						+ calls.get(position).description;
		}
		if (calls.get(position).displayName.length() < 1)
			calls.get(position).displayName = unknownLabel;
	}

	/**
	 * A call of the same kind and number as the last entry only raises its count; otherwise a new
	 * entry copies name, description and spam tag fields from the entry at calls index position.
	 */
	void addCall(int position, int callType, int callKind, String number,
			long time, int simId)
	{
		int lastIndex = calls.size() - 1;
		if (callKind == calls.get(lastIndex).callKind
				&& number.equals(calls.get(lastIndex).number))
			calls.get(lastIndex).callCount++;
		else
		{

			CallEntry entry = new CallEntry(callType, callKind,
					calls.get(position).contactName, number, time, simId, null,
					calls.get(position).description);
			// The spam fields are copied by hand because the entry was built with a null spam tag.
			entry.spamSeparator = calls.get(position).spamSeparator;
			entry.labelColor = calls.get(position).labelColor;
			entry.spamLabel = calls.get(position).spamLabel;
			calls.add(entry);
		}
	}

	/**
	 * Only the entries are removed; the filter and index lists are left as they are.
	 */
	public void clearCalls()
	{
		calls.clear();
		notifyDataSetChanged();
	}

	/**
	 * Fills names from EntAdapter for entries without a contact and returns how many were filled;
	 * it does not redraw, so the caller must refresh the list.
	 */
	int fillMissingNames()
	{
		int count = 0;
		for (int i = 0; i < calls.size(); i++)
			if (calls.get(i).contactName == null)
			{
				String number = calls.get(i).number;
				String name = EntAdapter.findNameByNumber(number);
				if (name != null)
				{
					count++;
					if (!calls.get(i).description.startsWith(number))
						calls.get(i).description = number + ": "
								+ calls.get(i).description;
					calls.get(i).contactName = name;
					calls.get(i).displayName = name;
				}
			}
		return count;
	}

	/**
	 * Shared by every row; the row's tag holds the position set in onBindViewHolder.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Object tag = v.getTag();
			int position = tag == null ? -1 : (Integer) tag;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// ACTION_DOWN arrives before the click, so onClick and onLongClick see this
				// touch's x.
				downX = (int) event.getX();
				if (sprLeft <= 0)
				{
					View spr = v.findViewById(R.id.ivSpr);
					if (spr != null)
						sprLeft = spr.getLeft();
				}
				if (position >= 0)
					selectedPositions.put(position, 1);
				// Only a touch left of the divider gets the pressed background.
				if (downX < sprLeft)
					v.setBackgroundResource(R.color.colorPrimaryLight);
				handler.sendEmptyMessage(-3);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				v.setBackgroundResource(0);
				if (position >= 0)
					selectedPositions.remove(position);
			}
			// Returning false lets the click and long-click listeners still receive the event.
			return false;
		}
	};
}
