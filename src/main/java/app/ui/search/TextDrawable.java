/*
 * Builds a letter-avatar drawable: a filled oval or rounded rectangle of one colour with a text
 * string centred on it. The Builder collects the text colour, typeface, size and bold flag.
 * buildRound or buildRoundRect then passes that config into the constructor, which copies it into
 * a separate text paint. The text size is set on each draw, so a drawable with no fixed size
 * scales its text to whatever bounds it is given.
 */
package app.ui.search;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A round or rounded-rect drawable of one colour with a text (a letter avatar) centred on it.
 * Built through builder(): the config part sets the text's look, then buildRound or
 * buildRoundRect picks the shape.
 */
public class TextDrawable extends ShapeDrawable {

    /**
     * This is kept apart from the shape's own paint, so the fill colour and the text colour never
     * affect each other.
     */
    private final Paint textPaint;
    private final String text;
    private final int fontSize;

    private TextDrawable(Builder builder, Shape shape, String text, int color) {
        super(shape);
        this.text = text;
        this.fontSize = builder.fontSize;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Without a font size the text takes half the smaller side.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f);
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down to
        // centre the glyphs. For example, with centerY 50, ascent -40 and descent 10 the baseline
        // is 50 + 15 = 65.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // The shape paint and the text paint are faded together; without the second call, the text
        // would stay opaque while the circle faded.
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    public static class Builder {
        private int textColor = Color.WHITE;
        private Typeface font = Typeface.DEFAULT;
        /**
         * A value of -1, or any value of 0 or less, means draw() picks half the smaller side of
         * the bounds.
         */
        private int fontSize = -1;
        private boolean bold;

        private Builder() {
        }

        /**
         * Both beginConfig and endConfig return the same builder and change nothing; they only
         * group the config calls in a chain.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        /**
         * In pixels.
         */
        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }

        /**
         * radius is the corner radius in pixels.
         */
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            // RoundRectShape takes an x and a y radius for each of the four corners, eight values
            // in all. The null inner rectangle and radii make a filled shape with no hole.
            float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
            return new TextDrawable(this, new RoundRectShape(radii, null, null), text, color);
        }
    }
}
