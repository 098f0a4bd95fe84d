/*
 * Clears a circle, fixed at construction by its centre and radius, out of the overlay with the
 * inherited clearing paint.
 */
package app.ui.search.highlight;

import android.graphics.Canvas;

public class CircleHighlight extends Highlight {

    private final float centerX;
    private final float centerY;
    private final float radius;

    public CircleHighlight(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
