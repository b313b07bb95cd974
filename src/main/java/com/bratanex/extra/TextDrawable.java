/*
 * Draws a short text centred on a filled shape, used here for letter avatars. A staged builder
 * runs from builder() through toShape(), height and width, then toText() and build. The radius
 * passed to build turns the shape into a rounded rectangle before the drawable is made. The
 * constructor copies the builder settings into final fields and paints: the shape fill takes the
 * given colour and the optional border a darker shade of it. draw fills the shape, strokes the
 * border when its width is positive, then centres the text in the fixed size or, if none is set,
 * the bounds.
 */
package com.bratanex.extra;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Shape drawable that draws a centered text on a rect, rounded rect or oval,
 * with an optional border.
 **/
public class TextDrawable extends ShapeDrawable {
    public static TextStage builder()     { return new TextDrawableBuilder(); }
    private final Paint textPaint;
    private final Paint borderPaint;
    private final String text;
    private final int color;
    private final RectShape shape;
    private final int height;
    private final int width;
    private final float radius;
    private final int borderWidth;
    private final int fontSize;

    /**
     * ShapeDrawable receives the builder's shape as it is at this moment, so a radius set on the
     * builder afterwards does not change this drawable.
     */
    private TextDrawable( TextDrawableBuilder builder ) {
        super(builder.shape);
        height    = builder.height;
        width     = builder.width;
        radius    = builder.radius;
        shape     = builder.shape;
        // The builder sets upperCase to false and has no setter for it, so the text is drawn as
        // given.
        text      = builder.upperCase ? builder.text.toUpperCase() : builder.text;
        color     = builder.color;
        fontSize  = builder.fontSize;

        // text paint settings
        textPaint = new Paint();
        textPaint.setColor(builder.textColor);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(builder.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStrokeWidth(builder.borderWidth );

        // border paint settings
        borderWidth = builder.borderWidth;
        borderPaint = new Paint();
        borderPaint.setColor(darken( color ));
        borderPaint.setStyle( Paint.Style.STROKE );
        borderPaint.setStrokeWidth( borderWidth );

        // drawable paint color
        getPaint().setColor(color);
    }

    /**
     * One mutable object serves every builder stage, and each stage method returns this under a
     * narrower interface. Repeated builds from the same builder therefore share earlier settings.
     */
    public static class TextDrawableBuilder implements BuilderRoot, ShapeConfig, TextStage {
        private String text = "";
        private int color = Color.GRAY;
        public int textColor = Color.WHITE;
        private int borderWidth = 0;
        /**
         * Height and width of -1 mean no fixed size: draw then uses the bounds, and the intrinsic
         * size is reported as -1.
         */
        private int height = -1;
        private int width = -1;
        public float radius;
        private RectShape shape;
        private Typeface typeface;
        private int fontSize;
        private boolean bold;
        private boolean upperCase;

        private TextDrawableBuilder() {
            this.shape = new RectShape();
            this.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            // fontSize -1 makes draw derive the text size from the drawable size.
            this.fontSize = -1;
            this.bold = false;
            this.upperCase = false;
        }

        @Override
        public ShapeConfig toShape() {
            return this;
        }

        @Override
        public ShapeConfig height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public ShapeConfig width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public TextStage toText() {
            return this;
        }

        public TextDrawable buildSolid( String text, int color) {
            this.color = color;
            this.text = text;
            return new TextDrawable( this );
        }

        @Override
        public TextDrawable build(String text, int color, int radius) {
            setRadius(radius);
            return buildSolid(text, color);
        }

        /**
         * The eight outer radii are an x and y value for each corner, all set to radius, with no
         * inner hole; radius 15 rounds every corner by 15 px.
         */
        public BuilderRoot setRadius( int radius )  {
            this.radius = radius;
            float[] outerRadii = new float[8];
            for (int i = 0; i < outerRadii.length; i++) { outerRadii[i] = radius; }
            this.shape = new RoundRectShape(outerRadii, null, null);
            return this;
        }
    }

    /**
     * Scales each channel by 0.9 and truncates, so 0x80 becomes 115. Color.rgb makes the border
     * fully opaque whatever the alpha of the fill.
     */
    private int darken( int color ) {
        return Color.rgb((int) (0.9f * Color.red(color)),
                         (int) (0.9f * Color.green(color)),
                         (int) (0.9f * Color.blue(color)) );
    }

    // ############ draw methods ###############

    private void drawBorder(final Canvas canvas) {
        final RectF rect = new RectF(getBounds());
        // Insetting by half the stroke width keeps the centred stroke inside the bounds; integer
        // division makes a 3 px border inset by 1.
        rect.inset(borderWidth / 2, borderWidth / 2);
        if (shape instanceof OvalShape) { canvas.drawOval(rect, borderPaint); }
        else if (shape instanceof RoundRectShape) { canvas.drawRoundRect(rect, radius, radius, borderPaint); }
        else { canvas.drawRect(rect, borderPaint); }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        if (borderWidth > 0) { drawBorder(canvas); }
        // Translating to the bounds' corner makes the text coordinates relative to the drawable,
        // and restoreToCount undoes it for the caller.
        int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        int _width = width < 0 ? bounds.width() : width;
        int _height = height < 0 ? bounds.height() : height;
        // The default text size is half the shorter side, e.g. 43 px for an 86 px square.
        int fs = fontSize < 0 ? (Math.min(_width, _height) / 2) : fontSize;
        textPaint.setTextSize(fs);
        // Ascent is negative, so with ascent -40 and descent 10 the baseline sits 15 px below the
        // centre and the glyphs appear vertically centred.
        canvas.drawText(text, _width / 2, _height / 2
            - ((textPaint.descent() + textPaint.ascent()) / 2) , textPaint);
        canvas.restoreToCount(count);
    }

    @Override
    public int getIntrinsicWidth()  { return width;  }
    @Override
    public int getIntrinsicHeight() { return height; }
    @Override
    public int getOpacity()         { return PixelFormat.TRANSLUCENT; }
    /**
     * Alpha and colour filter reach only the text paint; the shape fill and border keep their own.
     */
    @Override
    public void setAlpha( int alpha ) { textPaint.setAlpha( alpha );  }
    @Override
    public void setColorFilter(ColorFilter cf) { textPaint.setColorFilter(cf); }

    /**
     * Stage that can go back to size settings or finish with build.
     */
    public interface TextStage {
        ShapeConfig toShape();
        TextDrawable build(String text, int color, int radius);
    }

    public interface ShapeConfig {
        ShapeConfig height(int height);
        ShapeConfig width(int width);
        TextStage toText();
    }

    public interface BuilderRoot { }
}
