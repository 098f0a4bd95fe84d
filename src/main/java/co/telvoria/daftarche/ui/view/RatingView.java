/*
 * Wraps an AppCompatRatingBar centred in a frame and forwards its rating changes to a listener
 * that receives this wrapper rather than the inner bar. The XML attributes are read once in the
 * constructor and applied to the bar.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * A star rating bar whose change listener receives this view. From XML it reads
 * android:numStars (5), android:rating, android:stepSize (1) and android:isIndicator.
 */
public class RatingView extends FrameLayout {

    // Sorted by attribute id, as obtainStyledAttributes requires.
    private static final int[] ATTRS = {android.R.attr.numStars, android.R.attr.rating,
            android.R.attr.stepSize, android.R.attr.isIndicator};

    private final AppCompatRatingBar ratingBar;
    private OnRatingBarChangeListener listener;

    public RatingView(@NonNull Context context) {
        this(context, null);
    }

    public RatingView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        ratingBar = new AppCompatRatingBar(context);
        // Indexes 0 to 3 follow the ATTRS order. The defaults are 5 stars, step 1, rating 0 and
        // not an indicator.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        ratingBar.setNumStars(a.getInt(0, 5));
        ratingBar.setStepSize(a.getFloat(2, 1f));
        ratingBar.setRating(a.getFloat(1, 0f));
        ratingBar.setIsIndicator(a.getBoolean(3, false));
        a.recycle();
        addView(ratingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The listener field is read at each change, so a listener set later still gets calls.
        // Rating changes made from code also arrive here, with fromUser false.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (listener != null) {
                listener.onRatingChanged(this, rating, fromUser);
            }
        });
    }

    public float getRating() {
        return ratingBar.getRating();
    }

    public void setRating(float rating) {
        ratingBar.setRating(rating);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnRatingBarChangeListener {
        void onRatingChanged(RatingView view, float rating, boolean fromUser);
    }
}
