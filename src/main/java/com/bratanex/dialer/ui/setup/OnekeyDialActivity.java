/*
 * Lets the user assign a contact's phone number to each of nine speed-dial keys and keeps each
 * choice in the dialer database cache. onCreate binds the nine key cells and queues a handler
 * message. That message's refreshGrid sizes the cells once the grid has a height, then fills them
 * from saved rows. Tapping keys 2 to 9 opens the phone picker, and onActivityResult shows the
 * result through bindSlot and saves it. A long tap switches to an edit mode where taps clear a
 * slot instead, until Done is tapped; key 1, at index 0, ignores both taps and long taps.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.SelectPhonesActivity;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.extra.TextDrawable;
import com.bratanex.util.LogUtil;

public class OnekeyDialActivity extends android.support.v7.app.AppCompatActivity {

	private GridLayout gridLayout;
	/**
	 * Per-key views, indexed 0 to 8 for keys 1 to 9 and filled in onCreate from keyViewIds.
	 */
	private RelativeLayout[] keyLayouts = new RelativeLayout[9];
	private TextView[] nameViews = new TextView[9];
	private TextView[] numberViews = new TextView[9];
	private TextView[] badgeViews = new TextView[9];
	private ImageView[] avatarViews = new ImageView[9];
	private TextView doneView;
	
	/**
	 * Sizes are in pixels; the cell and avatar sizes stay 0 until refreshGrid has run.
	 */
	private int primaryColor, cellWidth, cellHeight, avatarWidth, avatarHeight, avatarBorder;
	/**
	 * Five runs of nine ids: key cells, names, numbers, avatars and badges. onCreate reads slot ix
	 * at offsets ix, ix+9, ix+18, ix+27 and ix+36, so the order within each run must follow the
	 * keys.
	 */
	private int[] keyViewIds = new int[] {
			R.id.rlKey1, R.id.rlKey2, R.id.rlKey3,
			R.id.rlKey4, R.id.rlKey5, R.id.rlKey6,
			R.id.rlKey7, R.id.rlKey8, R.id.rlKey9,
			R.id.tvOne1, R.id.tvOne2, R.id.tvOne3,
			R.id.tvOne4, R.id.tvOne5, R.id.tvOne6,
			R.id.tvOne7, R.id.tvOne8, R.id.tvOne9,
			R.id.tvKey1, R.id.tvKey2, R.id.tvKey3,
			R.id.tvKey4, R.id.tvKey5, R.id.tvKey6,
			R.id.tvKey7, R.id.tvKey8, R.id.tvKey9,
			R.id.ivOne1, R.id.ivOne2, R.id.ivOne3,
			R.id.ivOne4, R.id.ivOne5, R.id.ivOne6,
			R.id.ivOne7, R.id.ivOne8, R.id.ivOne9,
			R.id.tvBadge1, R.id.tvBadge2, R.id.tvBadge3,
			R.id.tvBadge4, R.id.tvBadge5, R.id.tvBadge6,
			R.id.tvBadge7, R.id.tvBadge8, R.id.tvBadge9
	};
	/**
	 * True while long-tap edit mode is on; taps then clear slots instead of picking a number.
	 */
	private boolean editMode = false;
	/**
	 * Slot index of the last pressed key, read again in onActivityResult to decide which slot the
	 * picked number belongs to.
	 */
	private int selectedIndex;
	private final int pickRequestCode = 101;
	private final int secondaryRequestCode = 103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onekey_dial);
		
		View ivBack = findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		primaryColor = getResources().getColor(R.color.colorPrimary);
		avatarBorder = LogUtil.dipToPx(getApplicationContext(), 3.0F);
		doneView = (TextView)findViewById(R.id.tvDone);
		doneView.setVisibility(View.GONE);
		
		gridLayout = (GridLayout)findViewById(R.id.glGrid);
		
		for (int ix = 0; ix < 9; ++ix) {
			keyLayouts[ix] = (RelativeLayout)findViewById(keyViewIds[ix]);
			nameViews[ix] = (TextView)findViewById(keyViewIds[ix + 9]);
			numberViews[ix] = (TextView)findViewById(keyViewIds[ix + 18]);
			avatarViews[ix] = (ImageView)findViewById(keyViewIds[ix + 27]);
			badgeViews[ix] = (TextView)findViewById(keyViewIds[ix + 36]);
			// The tag carries the slot index so the shared listener code can tell which key was
			// pressed.
			keyLayouts[ix].setTag(Integer.valueOf(ix));
			keyLayouts[ix].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent();
					selectedIndex = Integer.valueOf
							(v.getTag().toString()).intValue();
					// Index 0 is excluded in both branches, so key 1 can neither be picked nor
					// cleared here.
					if (editMode && selectedIndex > 0) {
						DialerDatabase database = new DialerDatabase(getApplicationContext());
						database.open();
						// Slots are stored under the key digit, which is the index plus one, so
						// index 4 is stored under "5". The slot is then blanked with contact id
						// -1, which shows the add icon.
						database.deleteCache(6, Integer.toString(selectedIndex + 1));
						database.close();
						bindSlot(selectedIndex, "", "", -1L);
					} else if (selectedIndex > 0) {
						intent.setClass(OnekeyDialActivity.this, SelectPhonesActivity.class);
						intent.putExtra("mode", 3);
						startActivityForResult(intent, pickRequestCode);
					}
				}
			});
			keyLayouts[ix].setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean ok = false;
					selectedIndex = Integer.valueOf
							(v.getTag().toString()).intValue();
					// Only a long tap outside edit mode is consumed; in every other case it
					// returns false, so the press is not consumed.
					if (!editMode && selectedIndex > 0) {
						editMode = true;
						doneView.setVisibility(View.VISIBLE);
						// Badges of keys 2 to 9 switch to the delete icon; index 0 keeps its
						// badge.
						for (int ix = 1; ix < 9; ++ix) {
							badgeViews[ix].setText("");
							badgeViews[ix].setBackgroundResource(R.drawable.ic_delete);
						}
						ok = true;
					}
					return ok;
				}
			});
		}
		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode) {
					editMode = false;
					v.setVisibility(View.GONE);
					// Puts the key numbers back, e.g. index 2 shows "3" again.
					for (int ix = 1; ix < 9; ++ix) {
						badgeViews[ix].setText(Integer.toString(ix + 1));
						badgeViews[ix].setBackgroundResource(R.drawable.key_circle);
					}
				}
			}
		});
		
		// The grid has no height yet in onCreate, so sizing and loading are left to refreshGrid,
		// reached through the handler.
		handler.sendEmptyMessage(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == pickRequestCode) {
				if (data != null) {
					String name = data.getStringExtra("name");
					String number = data.getStringExtra("number");
					long contactId = data.getLongExtra("contact", -1L);
					
					// Shows the pick first, then replaces any saved row for that key; deleting
					// before adding keeps one row per key.
					bindSlot(selectedIndex, name, number, contactId);
					
					DialerDatabase database = new DialerDatabase(getApplicationContext());
					database.open();
					String ix = Integer.toString(selectedIndex + 1);
					// Saved as id//number//name, the form refreshGrid splits back; the name is
					// read as the third part, so a name containing // comes back only up to it.
					String content = contactId + "//" + number + "//" + name;
					database.deleteCache(6, ix);
					database.addCache(6, ix, content, null);
					database.close();
				}
			}
		}
	}

	private void bindSlot(int ix, String name, String number, long contactId) {
		// The number is shown in the national form produced by PhoneNumberLocator.
		number = PhoneNumberLocator.toNationalNumber(number);
		// A positive id loads the contact photo from the contacts provider, resized to the avatar
		// size. Until the photo arrives, the avatar shows the name's first character, so the name
		// must then be non-empty. Otherwise the add icon is shown with the given texts.
		if (contactId > 0) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			nameViews[ix].setText(name);
			numberViews[ix].setText(number);
			Picasso.with(getApplicationContext())
					.load(uri).placeholder(TextDrawable.builder().build(
							name.substring(0, 1), primaryColor, avatarBorder))
					.resize(avatarWidth, avatarHeight)
	        		.into(avatarViews[ix]);
		} else {
			avatarViews[ix].setImageResource(R.drawable.ic_add_c);
			nameViews[ix].setText(name);
			numberViews[ix].setText(number);
		}
	}

	/**
	 * Message -1 runs refreshGrid, which posts -1 again for as long as the grid has no height.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				refreshGrid();
				break;
			default:
				break;
			}
		}
	};
	
	// Waits until the grid has been laid out, then sizes the cells and loads the saved slots.
	private void refreshGrid() {
		// A height below 1 means layout has not happened yet, so the message is re-posted and the
		// check repeats on a later pass of the main loop.
		cellHeight = gridLayout.getHeight();
		if (cellHeight < 1) {
			handler.sendEmptyMessage(-1);
		} else {
			// Example: a 1080 px wide screen, a 1500 px grid, and dipToPx giving 72 for 24 and 384
			// for 128. These yield cells of (1080-72)/3 = 336 by (1500-384)/3 = 372.
			cellWidth = getResources().getDisplayMetrics().widthPixels;
			int ext = LogUtil.dipToPx(getApplicationContext(), 24.0F);
			cellWidth = (cellWidth - ext) / 3;
			cellHeight = (cellHeight - LogUtil.dipToPx
					(getApplicationContext(), 128.0F)) / 3;
			for (int ix = 0; ix < 9; ++ix) {
				ViewGroup.LayoutParams lp = keyLayouts[ix].getLayoutParams();
				lp.width = cellWidth;
				lp.height = cellHeight;
				keyLayouts[ix].setLayoutParams(lp);
			}
			// Avatars are square, with both sides taken from the cell width: 336 minus 6 dp (18 px
			// at the same scale as above) gives 318.
			int d = LogUtil.dipToPx(getApplicationContext(), 6.0F);
			avatarWidth = cellWidth - d;
			avatarHeight = cellWidth - d;
			
			DialerDatabase database = new DialerDatabase(getApplicationContext());
			database.open();
			Cursor cursor = database.queryCache(6);
			if (cursor != null) {
				int ix;
				String key, value, cn;
				String[] splits;
				while (cursor.moveToNext()) {
					key = cursor.getString(1);
					// Only keys '1' to '9' (0x31 to 0x39) are used, and key "5" fills index 4.
					// Rows whose value splits into fewer than three parts are ignored.
					if (key.length() == 1 && key.charAt(0) >= 0x31 && key.charAt(0) <= 0x39) {
						value = cursor.getString(4);
						LogUtil.logError("Acme.OneKey", key + ": " + value);
						splits = value.split("//");
						if (splits.length >= 3) {
							cn = splits[0];
							ix = Integer.parseInt(key);
							bindSlot(ix - 1, splits[2], splits[1], Long.parseLong(cn));
						}
					}
				}
				cursor.close();
			}
			database.close();
		}
	}
}
