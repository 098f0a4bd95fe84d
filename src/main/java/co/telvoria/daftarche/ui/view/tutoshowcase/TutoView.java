/*
 * Draws a darkening overlay across the whole view, then each highlight shape on top in the order
 * added. Shapes live in a public list that the add methods append to. Nothing here redraws the
 * view after a change.
 */
package co.telvoria.daftarche.ui.view.tutoshowcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import app.ui.search.highlight.CircleHighlight;
import app.ui.search.highlight.Highlight;
import app.ui.search.highlight.RoundRectHighlight;

import java.util.ArrayList;
import java.util.List;

public class TutoView extends View {

	public static final int DEFAULT_OVERLAY_ALPHA = 200;

	public List<Highlight> shapes;

	/**
	 * Black at alpha 200 out of 255, about 78 percent opacity.
	 */
	public int overlayColor = Color.argb(DEFAULT_OVERLAY_ALPHA, 0, 0, 0);

	public TutoView(Context context) {
		super(context);
		initView();
	}

	public TutoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TutoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		shapes = new ArrayList<>();

		setDrawingCacheEnabled(true);

		// Draws into a software layer of its own, so the shapes paint into the same buffer as the
		// overlay.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void addCircle(CircleHighlight shape) {
		shapes.add(shape);
	}

	public void addRoundRect(RoundRectHighlight shape) {
		shapes.add(shape);
	}

	public int getOverlayColor() {
		return overlayColor;
	}

	public void setOverlayColor(int overlayColor) {
		this.overlayColor = overlayColor;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The overlay must be drawn first so the shapes paint over it.
		canvas.drawColor(overlayColor);

		for (Highlight shape : shapes) {
			shape.draw(canvas);
		}
	}
}
