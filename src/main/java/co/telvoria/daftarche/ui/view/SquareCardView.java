/*
 * A MaterialCardView that always measures itself as a square whose side is the larger of the two
 * offered spec sizes. The incoming spec modes are ignored.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

public class SquareCardView extends MaterialCardView {
    public SquareCardView(@NonNull Context context) {
        super(context);
    }

    public SquareCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        {
            int denominator = 1;
            int numerator = 1;

            int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

            // With numerator and denominator both 1, calculatedHeight equals originalHeight. A 300
            // by 500 offer becomes 500 by 500, while a 400 by 200 offer becomes 400 by 400.
            int calculatedHeight = (int) ((originalHeight * denominator) + 0.5);

            int finalWidth, finalHeight;

            if (originalWidth < calculatedHeight) {
                finalWidth = calculatedHeight;
                finalHeight = originalHeight;
            } else {
                finalWidth = originalWidth;
                finalHeight = (int) ((originalWidth / numerator) + 0.5);
            }

            // Both sides are passed as EXACTLY, so the card lays out its children at the square
            // size. A height spec of size 0, as UNSPECIFIED often brings, leaves the width as the
            // side.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
        }
    }
}
