/*
 * Clears a rounded rectangle out of the overlay with the inherited clearing paint; moving the
 * caller's RectF afterwards has no effect, since it is copied.
 */
package app.ui.search.highlight;

import android.graphics.Canvas;
import android.graphics.RectF;

public class RoundRectHighlight extends Highlight {

    private final RectF rect;
    private final float cornerRadius;

    public RoundRectHighlight(RectF rect, float cornerRadius) {
        this.rect = new RectF(rect);
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }
}
