/*
 * Computes an image matrix that scales the drawable uniformly to cover the padded content area,
 * centres it horizontally and pins it to the top. The matrix is recomputed whenever the image or
 * the view size changes.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scales its image to fill the view, centred horizontally and cut off at the bottom only, so
 * the top of the image always shows.
 */
public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(@NonNull Context context) {
        this(context, null);
    }

    public TopCropImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is what makes setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            // Before layout, or without an intrinsic size, there is nothing to fit; the matrix is
            // computed again on the next size or image change.
            return;
        }
        // Example: a 400x300 area and a 200x400 image give max(2, 0.75) = 2. The image becomes
        // 400x800 with x offset 0, and its lower 500 pixels fall outside.
        float scale = Math.max((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Only x is shifted; y stays 0, so the image's top edge lines up with the view's.
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f, 0);
        setImageMatrix(matrix);
    }
}
