/*
 * Draws and handles an on-screen keypad that builds up a typed string, keyin, and reports each
 * change by storing it as the view's tag and calling the registered click listener. recalcLayout
 * turns the size setting, pad mode, screen width and density into key sizes, spacing and text
 * sizes. onDraw uses these to rebuild keyRects on every draw and paint the keys, and onTouchEvent
 * hit-tests against those rectangles, so touches only find keys after a draw. Pad mode 0 is a
 * 12-key phone pad with long-press actions timed through a Handler; pad mode 1 is a 37-key
 * letter-and-digit layout that includes a paste key.
 */
package com.bratanex.dialer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bratanex.util.LogUtil;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.ui.setup.SetupOptions;

import java.util.ArrayList;
import java.util.List;

public class DialpadView extends View {
	/**
	 * Holds one dimension per pad size 0 to 2; setPadSize keeps padSize inside this range, and
	 * recalcLayout reads the pad height from it.
	 */
	public static int[] keyHeightResIds = new int[] {R.dimen.dialpad_height, R.dimen.dialpad_height_1
		, R.dimen.dialpad_height_2};

	private Context context;
	private Drawable keyBackground;
	private Drawable letterBackground;
	private Drawable pressedBackground;
	private int letterPadding;
	/**
	 * Text entered so far. It is null before the first key and after clearKeyin, and it is copied
	 * into the view tag whenever it changes.
	 */
	private String keyin;
	private boolean compact = false;

	private int theme;
	private int padMode;
	private int padKeySize, keyWidth, keyHeight, keyGap, keySpacing, keyTextSize, letterTextSize;
	private int primaryTextColor;
	private int secondaryTextColor;
	private int accentColor;
	private int leftMargin, padSize;
	private int iconColor;
	/**
	 * Index into keyRects of the highlighted key, or -1 when none. It is set on ACTION_DOWN and
	 * cleared on release, cancel, moving off the key, a long-press action or a layout
	 * recalculation.
	 */
	private int pressedIndex;
	private int paddingLeft;
	private int paddingTop;
	private int screenWidth, screenDpi, viewWidth;
	private long pressTime;
	private List<Rect> keyRects;
	private Paint paint;
	/**
	 * Message code of the latest long-press timer; the handler ignores messages whose code
	 * differs.
	 */
	private int longClickMessage;
	private String pasteHint;
	private String longClickKey;
	private OnClickListener clickListener;
	private OnLongClickListener longClickListener;

	public DialpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenDpi = context.getResources().getDisplayMetrics().densityDpi;
		letterPadding = LogUtil.dipToPx(this.context, 12.0f);
		theme = 0;
		keyRects = new ArrayList<Rect>();
		viewWidth = screenWidth;
		primaryTextColor = this.context.getResources().getColor(R.color.colorPrimaryText);
		secondaryTextColor = this.context.getResources().getColor(R.color.colorSecondaryText);
		accentColor = this.context.getResources().getColor(SetupOptions.primaryColorRes);
		iconColor = this.context.getResources().getColor(R.color.colorTextIcons);
		pasteHint = this.context.getResources().getString(R.string.str_long_click_paste);
		keyBackground = this.context.getResources().getDrawable(R.drawable.key_1);
		pressedBackground = this.context.getResources().getDrawable(R.drawable.key_hi);
		letterBackground = keyBackground;
		padSize = 0;
		padMode = -1;
		setPadMode(0);
	}
	
	/**
	 * Derives every size from the pad height resource. Example for pad mode 0 with padKeySize 640
	 * and viewWidth 1080: keyGap is 20, keyWidth is (1080 - 80) / 3 = 333, leftMargin is (1080 -
	 * 353 * 3 - 20) / 2 = 0, and keyHeight is (640 - 100) / 4 = 135.
	 */
	private void recalcLayout() {
		pressedIndex = -1;
		padKeySize = context.getResources().getDimensionPixelSize(keyHeightResIds[padSize]);
		
		// At density 420 the height is scaled by 480/420; compact mode then shrinks it to 88%.
		if (screenDpi == 420)
			padKeySize = padKeySize * 480 / 420;
		if (compact)
			padKeySize = padKeySize * 88 / 100;

		keyGap = padKeySize / 32;
		if (padMode == 1) {
			keySpacing = LogUtil.dipToPx(context, 3.0f);
			// Ten columns with eleven gaps, matching the widest row of the letter layout drawn in
			// onDraw.
			keyWidth = (viewWidth - keySpacing * 11) / 10;
			leftMargin = (viewWidth - (keyWidth + keySpacing) * 10 - keySpacing) / 2;
			keyTextSize = 33;
			letterTextSize = 22;
		} else {
			keySpacing = keyGap;
			keyWidth = (viewWidth - keySpacing * 4) / 3;
			leftMargin = (viewWidth - (keyWidth + keySpacing) * 3 - keySpacing) / 2;
			keyTextSize = 44;
			letterTextSize = 20;
		}
		// In both modes, four key rows and five gaps share the pad height.
		keyHeight = (padKeySize - keyGap * 5) / 4;
		// Text sizes scale in bands of screen width. Example: at 1080px the numeric pad's sizes 44
		// and 20 become 44 + 26 = 70 and 20 + 12 = 32, using integer division.
		if (screenWidth > 1280) {
			keyTextSize += keyTextSize * 12 / 10;
			letterTextSize += letterTextSize * 12 / 10;
		} else if (screenWidth > 1000) {
			keyTextSize += keyTextSize * 6 / 10;
			letterTextSize += letterTextSize * 6 / 10;
		} else if (screenWidth > 700) {
			keyTextSize += keyTextSize / 8;
			letterTextSize += letterTextSize / 8;
		} else {
			if (screenWidth < 500) {
				keyTextSize -= keyTextSize / 4;
				letterTextSize -= letterTextSize / 4;
			} else if (screenWidth < 600) {
				keyTextSize -= keyTextSize / 6;
				letterTextSize -= letterTextSize / 6;
			}
		}
	}
	
	/**
	 * Replaces keyin entirely rather than appending to it. If the clip has a comma after its first
	 * character, only the text after the first comma is kept before
	 * PhoneSpamLookup.stripNonDialChars runs. An empty or absent clip leaves everything unchanged.
	 */
	private void pasteFromClipboard() {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence clipText = clipboard.getText();
		if (clipText != null && clipText.length() > 0) {
			String str = clipText.toString();
			int idx = str.indexOf(',');
			if (idx > 0)
				str = str.substring(idx + 1);
			str = PhoneSpamLookup.stripNonDialChars(str);
			keyin = str;
			setTag(keyin);
			if (clickListener != null)
				clickListener.onClick(this);
			pressedIndex = -1;
			invalidate();
		}
	}
	
	/**
	 * The message code is the press time modulo 10000, so it always falls in 0 to 9999, and the
	 * message fires after 800 ms. Earlier timers stay queued, but storing the new code makes the
	 * handler skip any of their messages whose code differs.
	 */
	private void setLongClickTimer(long pressTime) {
		longClickMessage = (int) (pressTime % 10000);
		handler.sendEmptyMessageDelayed(longClickMessage, 800);
	}

	/**
	 * A timer message triggers handleKeyPress only when its code matches the latest one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == longClickMessage) {
				handleKeyPress();
			}
		}
	};
	
	public void clearKeyin() {
		keyin = null;
		setTag(null);
	}

	public void setTheme(int theme, boolean compact) {
		this.compact = compact;
		// Themes outside 0 to 2 keep the current colours and backgrounds, but compact still
		// changes and the layout is still recomputed.
		if (theme >= 0 && theme <= 2) {
			this.theme = theme;
			if (this.theme == 0) {
				primaryTextColor = context.getResources().getColor(R.color.colorPrimaryText);
				secondaryTextColor = context.getResources().getColor(R.color.colorSecondaryText);
				keyBackground = context.getResources().getDrawable(compact ? R.drawable.key_2 : R.drawable.key_1);
				letterBackground = keyBackground;
			} else if (this.theme == 1) {
				primaryTextColor = context.getResources().getColor(R.color.colorTextIcons);
				secondaryTextColor = context.getResources().getColor(R.color.colorLightBg);
				keyBackground = context.getResources().getDrawable(R.drawable.key_1b);
				letterBackground = keyBackground;
			} else if (this.theme == 2) {
				primaryTextColor = context.getResources().getColor(R.color.colorPrimaryText);
				secondaryTextColor = context.getResources().getColor(R.color.colorSecondaryText);
				keyBackground = context.getResources().getDrawable(compact ? R.drawable.key_2 : R.drawable.key_1);
				// Theme 2 draws the key backgrounds at alpha 160 out of 255.
				keyBackground.setAlpha(160);
				letterBackground = keyBackground;
			}
		}
		recalcLayout();
	}
	
	/**
	 * Long-press action, run by the timer 800 ms after a press. It does nothing once the key has
	 * been released, because release resets pressedIndex to -1. In pad mode 0, '0' appends '+',
	 * '#' pastes from the clipboard, and any other key is stored for the long-click listener to
	 * read through getLongClickKey. Clearing pressedIndex afterwards stops ACTION_UP from also
	 * typing the key.
	 */
	public void handleKeyPress() {
		if (pressedIndex >= 0) {
			if (padMode != 0)
				return;	// handle it in action_up
			long pressTicks = System.currentTimeMillis() - pressTime;
			String key = "123456789*0#<>]}.".substring(pressedIndex, pressedIndex + 1);
			char c = key.charAt(0);
			if ("0".equals(key)) {
				if (keyin == null)
					keyin = "+";
				else
					keyin += "+";
				setTag(keyin);
				if (clickListener != null)
					clickListener.onClick(this);
			} else if (c == '#') {
				pasteFromClipboard();
			} else {
				longClickKey = key;
				if (longClickListener != null)
					longClickListener.onLongClick(this);
			}
			pressedIndex = -1;
			invalidate();
		}
	}
	
	public int getKeyHeight() {
		return keyHeight;
	}
	
	public String getKeyin() {
		return keyin;
	}
	
	/**
	 * X offset of the first key column, the same left edge from which onDraw lays out keys.
	 */
	public int getLeftSpace() {
		return paddingLeft + keySpacing + leftMargin;
	}
	
	public String getLongClickKey() {
		return longClickKey;
	}
	
	public int getPadMode() {
		return padMode;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
		// Read on every draw, so a change to SetupOptions.primaryColorRes shows at the next
		// redraw.
		accentColor = context.getResources().getColor(SetupOptions.primaryColorRes);
		iconColor = -1;
        paint.setStyle(Paint.Style.STROKE);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(keyTextSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ty is the baseline offset from the top of a text line and th is the line height; adding
		// (keyHeight - th) / 2 later centres one line vertically in a key.
		float ty = 0 - fm.ascent;
		float th = fm.descent - fm.ascent + fm.leading;
		float keyItemTextWidth = paint.measureText("9");
        paint.setTextSize(letterTextSize);
		// The block is a digit width, the padding and a three-letter sample; tx centres that
		// block, less one more letterPadding, inside a key so the digit and its letters sit side
		// by side.
		float letterItemTextWidth = paint.measureText("wxy");
		letterItemTextWidth += letterPadding + keyItemTextWidth;
		float tx = (keyWidth - letterItemTextWidth - letterPadding) / 2.0f;
        paint.setTextSize(keyTextSize);
		paint.setAntiAlias(true);

		// Rebuilt on every draw in the same order that onTouchEvent uses, so key indices match
		// positions in the key strings.
		keyRects.clear();
        int top = paddingTop + keyGap;
        int left = paddingLeft + keySpacing + leftMargin;
        // Compact pads shift every key up by a quarter of the gap.
        if (compact)
        	top -= keyGap >> 2;
        if (padMode == 0) {
			// Three columns by four rows: i % 3 is the column and i / 3 is the row, so i 4 lands
			// in column 1, row 1.
			for (int i = 0; i < 12; i++) {
				Rect rect = new Rect();
				if (i < 12) {
					rect.left = left + (keyWidth + keySpacing) * (i % 3);
					rect.top = top + i / 3 * (keyHeight + keyGap);
				} else {
					int offset = (i - 12) * 3 + 2;
					rect.left = keyRects.get(offset).right + keySpacing;
					rect.top = keyRects.get(offset).top;
				}
				rect.right = rect.left + keyWidth;
				rect.bottom = rect.top + keyHeight;
				keyRects.add(rect);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (i == pressedIndex) {
					pressedBackground.setBounds(rect);
					pressedBackground.draw(canvas);
					paint.setColor(iconColor);
				} else {
					keyBackground.setBounds(rect);
					keyBackground.draw(canvas);
					paint.setColor(primaryTextColor);
				}
				String key = "123456789*0#<>]}.".substring(i, i + 1);
		        paint.setTextSize(keyTextSize);
				float textWidth = paint.measureText(key);
				float textLeft = rect.left + tx;
				float textTop = rect.top + ty + (keyHeight - th) / 2.0f;
				canvas.drawText(key, textLeft, textTop, paint);
				// Digits 2 to 9 get letter groups. Keys 2 to 6 take three letters each starting at
				// (i - 1) * 3, so key '2' (i 1) gets ABC, while keys '7' and '9' take four letters
				// and '0' shows '+'. Key '1' (i 0) has no letters.
				if (i > 0 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
			        paint.setTextSize(keyTextSize * 48 / 100);
					if (i < 6)
						key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_".substring((i - 1) * 3, i * 3);
					else if (i == 6)
						key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_".substring(15, 19);
					else if (i == 7)
						key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_".substring(19, 22);
					else if (i == 8)
						key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_".substring(22, 26);
	                else if (key.charAt(0) == '0')
						key = "+";
					textLeft += textWidth + letterPadding;
					paint.setColor(secondaryTextColor);
					canvas.drawText(key, textLeft, textTop, paint);
				} else if (key.charAt(0) == '#') {
			        paint.setTextSize(keyTextSize * 48 / 100);
					textLeft += textWidth + letterPadding;
					paint.setColor(secondaryTextColor);
					canvas.drawText(pasteHint, textLeft, textTop, paint);
				}
			}
        } else if (padMode == 1) {
        	// Rows from the top are the digits 1 to 0 (i 26 to 35), then Q to P (0 to 9), then A
        	// to L (10 to 18) shifted right by half a key plus a gap. Next come Z to M (19 to 25)
        	// starting in the second column, with the paste key (36) in the column after M,
        	// aligned with key 8 above it.
        	for (int i = 0; i < 37; i++) {
				Rect rect = new Rect();
				if (i < 10) {
					rect.left = left + (keyWidth + keySpacing) * i;
					rect.top = top + keyHeight + keyGap;
				} else if (i < 19) {
					rect.left = left + (keyWidth + keySpacing) * (i - 10);
					rect.left += keyWidth / 2 + keySpacing;
					rect.top = top + (keyHeight + keyGap) * 2;
				} else if (i < 26) {
					rect.left = left + (keyWidth + keySpacing) * (i - 18);
					rect.top = top + (keyHeight + keyGap) * 3;
				} else if (i < 36) {
					rect.left = left + (keyWidth + keySpacing) * (i - 26);
					rect.top = top;
				} else if (i == 36) {
					rect.left = keyRects.get(8).left;
					rect.right = keyWidth + rect.left;
					rect.top = top + (keyHeight + keyGap) * 3;
				}
				if (i < 36)
					rect.right = rect.left + keyWidth;
				rect.bottom = rect.top + keyHeight;
				keyRects.add(rect);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (i == pressedIndex) {
					pressedBackground.setBounds(rect);
					pressedBackground.draw(canvas);
					paint.setColor(iconColor);
				} else if (i < 26) {
					keyBackground.setBounds(rect);
					keyBackground.draw(canvas);
					paint.setColor(primaryTextColor);
				} else {
					letterBackground.setBounds(rect);
					letterBackground.draw(canvas);
					paint.setColor(accentColor);
				}
				if (i < 36) {
					// Only the first 36 characters serve as labels and typed text; the paste key
					// instead draws pasteHint in the smaller letter size.
					String key = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890<_.".substring(i, i + 1);
			        paint.setTextSize(keyTextSize);
					float textWidth = paint.measureText(key);
					float textLeft = rect.left + (keyWidth - textWidth) / 2.0f;
					float textTop = rect.top + ty + (keyHeight - th) / 2.0f;
					canvas.drawText(key, textLeft, textTop, paint);
				} else if (i >= 36) {
					String key = pasteHint;
			        paint.setTextSize(letterTextSize);
					float textWidth = paint.measureText(key);
					float textLeft = rect.left + (rect.right - rect.left - textWidth) / 2.0f;
					float textTop = rect.top + ty + (keyHeight - th) / 2.0f;
					canvas.drawText(key, textLeft, textTop, paint);
				}
			}
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		
		int widthSize;
		int heightSize;

		// Non-EXACTLY specs fall back to the screen width and, for height, to the pad height from
		// the last layout.
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.EXACTLY:
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			break;
		default:
			widthSize = screenWidth;
			break;
		}
		
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		case MeasureSpec.EXACTLY:
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			break;
		default:
			heightSize = padKeySize;
			break;
		}

		// Widths of 100px or less leave viewWidth and the layout unchanged; otherwise the layout
		// is recomputed, which also clears any pressed key.
		if (widthSize > 100) {
			viewWidth = widthSize;
			recalcLayout();
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Moves and presses at or beyond the top or left edge are consumed without ending a press.
		if ((x <= 0 || y <= 0) && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
			return true;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (pressedIndex >= 0) {
				// Sliding off the pressed key cancels it, so releasing elsewhere types nothing.
				if (!keyRects.get(pressedIndex).contains(x, y)) {
					pressedIndex = -1;
					invalidate();
				}
			}
			return true;
		case MotionEvent.ACTION_DOWN:
			// Every key containing the point is checked, so if rectangles overlap the last one
			// wins; each hit restarts the long-press timer.
			for (int i = 0; i < keyRects.size(); i++) {
				if (keyRects.get(i).contains(x, y)) {
					pressTime = System.currentTimeMillis();
					setLongClickTimer(pressTime);
					pressedIndex = i;
					invalidate();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			for (int i = 0; i < keyRects.size(); i++) {
				if (keyRects.get(i).contains(x, y)) {
					// A key only counts if it was pressed at ACTION_DOWN and is still under the
					// finger; a long press that already ran has cleared pressedIndex, so nothing
					// is typed twice.
					if (i != pressedIndex)
						continue;
					// Index 36 exists only in pad mode 1, where it is the paste key.
					if (i == 36) {
						pasteFromClipboard();
						break;
					} else if (padMode == 0 && clickListener != null) {
						if (i == 12) {
							if (keyin == null || keyin.length() < 1)
								break;
							if (keyin.length() == 1)
								keyin = "";
							else
								keyin = keyin.substring(0, keyin.length() - 1);
						} else {
							String key = "123456789*0#<>]}.".substring(i, i + 1);
							// pressTime now holds how long the key was held; a '0' released after
							// more than 800 ms types '+'.
							pressTime = System.currentTimeMillis() - pressTime;
							if (pressTime > 800 && "0".equals(key))
								key = "+";
							if (keyin == null)
								keyin = key;
							else
								keyin += key;
						}
						// The listener sees the new text through the view tag or getKeyin.
						setTag(keyin);
						clickListener.onClick(this);
						if (i > 12) {
							if (keyin != null && keyin.length() > 0) {
								if (keyin.length() == 1)
									keyin = "";
								else
									keyin = keyin.substring(0, keyin.length() - 1);
							}
						}
					} else if (padMode == 1 && clickListener != null) {
						// Pad mode 1 appends the label character, digits included.
						if (keyin == null)
							keyin = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890<_.".substring(i, i + 1);
						else
							keyin += "QWERTYUIOPASDFGHJKLZXCVBNM1234567890<_.".substring(i, i + 1);
						setTag(keyin);
						clickListener.onClick(this);
					}
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Release falls through to here, so both release and cancel clear the highlight.
			if (pressedIndex != -1) {
				pressedIndex = -1;
				invalidate();
			}
			return true;
		}
		return true;
	}

	/**
	 * Sets the text without notifying the click listener.
	 */
	public void setKeyin(String str) {
		keyin = str;
		setTag(keyin);
	}
	
    @Override
    public void setOnClickListener(View.OnClickListener l) {
    	clickListener = l;
    }
    
    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
    	longClickListener = l;    	
    }

	/**
	 * Calls with the current mode are ignored; the constructor starts from -1 so that its
	 * setPadMode(0) always lays out the pad.
	 */
	public void setPadMode(int idx) {
		if (padMode != idx) {
			padMode = idx;
			recalcLayout();
			invalidate();
		}
	}
	
	public void setPadSize(int size) {
		// Sizes outside 0 to 2, or equal to the current size, are ignored, which keeps the index
		// into keyHeightResIds in range.
		if (size == padSize || size < 0 || size > 2)
			return;
		padSize = size;
		recalcLayout();
	}
}
