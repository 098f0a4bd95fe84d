package app.ui.search.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A shape cut out of a dimmed overlay, so what lies under it shows through. The canvas must be
 * a software layer or a saved layer for the cut to be transparent.
 */
public abstract class Highlight {

    protected final Paint paint;

    protected Highlight() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public abstract void draw(Canvas canvas);
}
