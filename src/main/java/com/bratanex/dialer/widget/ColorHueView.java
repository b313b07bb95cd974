/*
 * Paints a swatch chosen by an integer mode. Modes 0 to 4 fill the content area with one entry of
 * basicColors, 5 draws eight bands from hueColors, 6 draws 256 grey bands, 7 draws a vertical hue
 * gradient, and 8 draws a horizontal hue gradient revealed from the left up to a percentage level.
 * onMeasure sets contentRect from the padding and the measured size, and onDraw reads it, so the
 * view must be measured before it draws anything sized properly. The gradient Shader is built
 * lazily in onDraw and cached until setMode drops it.
 */
package com.bratanex.dialer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorHueView extends View {
	/**
	 * Indexed directly by mode for modes 0 to 4; entry 0 is also the backdrop drawn under the mode
	 * 8 gradient.
	 */
	private int[] basicColors = new int[] {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
	private int screenWidth;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * One colour per band in mode 5, top to bottom; onDraw always splits the height into 8 bands,
	 * matching this length.
	 */
	private int[] hueColors = new int[] {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint shaderPaint;
	private Shader shader;
	private RectF contentRect;
	private RectF cellRect;
	private int mode;
	private int borderColor = Color.WHITE;
	private int strokeWidth = 1;
	private int level;

    public ColorHueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
		shaderPaint = new Paint();
		
		// The padding fields are still 0 here, so this rectangle only holds zeros until onMeasure
		// overwrites all four edges.
		contentRect = new RectF(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// The banded modes use only the left and right of cellRect; top and bottom are rewritten
		// for each band.
		cellRect = new RectF(0, 0, screenWidth, screenWidth);
    }
    
    /**
     * Builds 361 colours with full saturation and value, with hue running down from 360 at index 0
     * to 0 at index 360. Both ends are therefore the same hue, and the gradient covers a full
     * circle.
     */
    private int[] buildHueColors() {
    	int[] arrColor = new int[359 + 2];
		int n = 0;
		for (int j = arrColor.length - 1; j >= 0; j--, n++)
			arrColor[n] = Color.HSVToColor(new float[]{j, 1, 1});
    	return arrColor;
    }

	public int getMode() {
		return mode;
	}

	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    
        if (mode < 5) {		// basic rect
			fillPaint.setColor(basicColors[mode]);
			canvas.drawRect(contentRect, fillPaint);
        } else if (mode == 5) {		// basic hue
	        // Example: a 400px-tall content area gives bands 50px high, at 0, 50, 100 and so on up
	        // to 400.
	        float h = (contentRect.bottom - contentRect.top) / 8f;
	    	for (int j = 0; j < 8; j++) {
	    		cellRect.top = j * h;
	    		cellRect.bottom = (j + 1) * h;
	    		fillPaint.setColor(hueColors[j]);
	        	canvas.drawRect(cellRect, fillPaint);
	    	}
		} else if (mode == 6) {		// grey scale
			// Each band's grey level is its index, so the top band has level 0 and the bottom band
			// has level 255.
			float h = (contentRect.bottom - contentRect.top) / 256f;
			int grey;
	    	for (int j = 0; j < 256; j++) {
	    		cellRect.top = j * h;
	    		cellRect.bottom = (j + 1) * h;
	    		grey = j;
	    		fillPaint.setColor(Color.rgb(grey, grey, grey));
	        	canvas.drawRect(cellRect, fillPaint);
	    	}
		} else if (mode == 7) {
			// The cached shader is reset only by setMode, so it keeps the contentRect geometry
			// from the first draw in this mode.
			if (shader == null) {
				shader = new LinearGradient(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom, buildHueColors()
						, null, Shader.TileMode.CLAMP);
				shaderPaint.setShader(shader);
			}
        	canvas.drawRect(contentRect, shaderPaint);
		} else if (mode == 8) {		// hue gradient filled up to the current level
			fillPaint.setColor(basicColors[0]);
        	canvas.drawRect(contentRect, fillPaint);
			
			if (shader == null) {
				shader = new LinearGradient(contentRect.left, contentRect.top, contentRect.right, contentRect.top, buildHueColors()
						, null, Shader.TileMode.CLAMP);
				shaderPaint.setShader(shader);
			}
			// contentRect is reused by later draws, so its right edge is trimmed temporarily and
			// then restored. Example: with left 10, right 310 and level 25, the drawn right edge
			// is 10 + 300 * 25 / 100 = 85.
			float rightSave = contentRect.right;
			contentRect.right = contentRect.left + (contentRect.right - contentRect.left) * level / 100f;
        	canvas.drawRect(contentRect, shaderPaint);
			contentRect.right = rightSave;
		}
        strokePaint.setColor(borderColor);
		// Adding the right and bottom padding back gives the measured width and height;
		// subtracting 1 keeps the border on the last pixel column and row.
		canvas.drawRect(0, 0, contentRect.right + paddingRight - 1, contentRect.bottom + paddingBottom - 1, strokePaint);
    }
    
    /**
     * Only an EXACTLY spec is honoured; AT_MOST and UNSPECIFIED fall back to the screen width and
     * a 300px height.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();
		
		int widthSize;
		int heightSize;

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
			heightSize = 300;
			break;
		}

		contentRect.left = paddingLeft;
		contentRect.top = paddingTop;
		contentRect.right = widthSize - paddingRight;
		contentRect.bottom = heightSize - paddingBottom;
		
		setMeasuredDimension(widthSize, heightSize);
    }

	public void setLevel(int level) {
		// Negative levels become 0 before the redraw.
		this.level = level < 0 ? 0 : level;
		invalidate();
	}
	
	public void setMode(int idx) {
		// Changing mode restarts the level at 0 and forces the shader to be rebuilt with the new
		// mode's gradient direction.
		level = 0;
		mode = idx;
		shader = null;
		invalidate();
	}
}
