/*
 * Shows a thin bar across the top of the screen, added through the window manager above other
 * windows. The bar displays a call time and opens the full in-call screen when a touch on it ends.
 * The view and its layout parameters are built once in the constructor, and setShown adds or
 * removes that same view. The shown flag keeps the window manager from receiving a second add, or
 * a removal of a view it does not hold.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;

public class InCallBar {

	private View      view;
	private TextView  timeText;

	private WindowManager windowManager = null; 
	private WindowManager.LayoutParams lp = null;
	
	private boolean shown = false;
	
	private Context context;
	
	public InCallBar(Context ctx) {
		context = ctx;
		setup();
	}
	
	private void setup() {
		LayoutInflater inf = LayoutInflater.from(context);
	    view = inf.inflate(R.layout.pop_incall_bar, null);
	    
		timeText = (TextView) (view.findViewById(R.id.tvTime));
		
		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		lp = new WindowManager.LayoutParams();
		// A system-level window type places the bar above ordinary app windows. The not-focusable
		// and not-touch-modal flags let key events and touches outside the bar reach the windows
		// behind it.
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;		
		lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		lp.gravity 	 = Gravity.TOP | Gravity.LEFT;											
    	lp.x = 0;    
    	lp.y = 0;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;    	
		// The height is 25 dp converted to pixels for this screen.
		lp.height = LogUtil.dipToPx(context.getApplicationContext(), 25f);
		lp.format = 1;    	
    	
    	View rl = view.findViewById(R.id.rlInCallBar);
    	rl.setOnTouchListener(new View.OnTouchListener() {								
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			// Acts on ACTION_UP only, and returning false leaves the event unconsumed.
    			// openFullScreen already hides the bar, so the following setShown(false) finds
    			// shown false and does nothing.
    			if (event.getAction() == MotionEvent.ACTION_UP) {
    				openFullScreen();
    				setShown(false);
    			}
    			return false;
    			}
    		});
		
	}
	
	public void setTime(String time) {
		timeText.setText(time);
	}
	
	public void setShown(boolean flg) {
		if (flg) {
			if (!shown) windowManager.addView(view, lp);
			shown = true;
		} else {
			if (shown) windowManager.removeView(view);
			shown = false;
		}
	}
	
	public boolean isShown() {
		return shown;
	}

	/**
	 * Hides the bar first so it does not sit over the activity. Any failure to start the activity
	 * is logged and swallowed. NEW_TASK is required because the stored context need not be an
	 * activity.
	 */
	public void openFullScreen() {
		if (shown) setShown(false);
		try {
			Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), InCallWindow.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			LogUtil.logException("ZiTEL.InCallBar", e);
		}
	}
}
