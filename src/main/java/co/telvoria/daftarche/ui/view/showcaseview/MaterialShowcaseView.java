/*
 * Shows a one-off tip over an activity: the whole window is dimmed except for a hole around a
 * target view, with a title, a text and a dismiss button placed beside the hole. The Builder fills
 * in a private instance. show() checks the single-use record in shared preferences and posts
 * attach() on the decor view after the configured delay. attach() measures the target relative to
 * the decor, builds the highlight and the text position, and adds the view, which onDraw then
 * paints. dismiss() records the id, removes the view (after a fade if enabled) and runs the
 * listener once.
 */
package co.telvoria.daftarche.ui.view.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.telvoria.daftarche.App;

import app.ui.search.highlight.CircleHighlight;
import app.ui.search.highlight.Highlight;
import app.ui.search.highlight.RoundRectHighlight;
import app.ui.search.showcase.ShowcaseConfig;

/**
 * A tip laid over the whole activity: the screen is dimmed except for a hole around the target
 * view, with a title, a text and a dismiss button. A single-use tip is shown until it has been
 * dismissed once; that is remembered across launches.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "showcase_prefs";
    /**
     * Dims with black at about 87% opacity (alpha 0xDD of 0xFF).
     */
    private static final int DIM_COLOR = 0xDD000000;
    private static final long FADE_DURATION = 300L;

    private final LinearLayout textLayout;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView dismissView;

    private View target;
    private boolean rectangleShape;
    private boolean fadeAnimation;
    private boolean dismissOnTouch;
    private long delay;
    private String singleUseId;
    private Runnable dismissListener;
    private Highlight highlight;
    private boolean dismissed;

    private MaterialShowcaseView(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default; without this call neither the dim nor the
        // highlight would appear.
        setWillNotDraw(false);
        // Clickable so that the overlay, not the screen below, receives every touch that reaches
        // it.
        setClickable(true);

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = App.dpToPx(24);
        textLayout.setPadding(padding, 0, padding, 0);

        titleView = createText(context, 20, Color.WHITE, Typeface.BOLD);
        contentView = createText(context, 16, Color.WHITE, Typeface.NORMAL);
        dismissView = createText(context, 16, 0xFFFFD54F, Typeface.BOLD);
        dismissView.setPadding(padding, App.dpToPx(12), padding, App.dpToPx(12));
        // The button always dismisses, whether or not dismiss-on-touch is set.
        dismissView.setOnClickListener(v -> dismiss());
        textLayout.addView(titleView);
        textLayout.addView(contentView);
        textLayout.addView(dismissView);
        addView(textLayout);
    }

    private static TextView createText(Context context, int sizeSp, int color, int style) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(App.getShabnamTypeface(), style);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, App.dpToPx(4), 0, App.dpToPx(4));
        return view;
    }

    public static boolean hasFired(Context context, String id) {
        // Each tip id has its own key, "fired_" plus the id; an id that was never recorded reads
        // as false.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("fired_" + id, false);
    }

    public static void setFired(Context context, String id) {
        // apply() writes in the background, so a hasFired check right after this call already sees
        // the in-memory value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("fired_" + id, true).apply();
    }

    /**
     * Takes the delay and the dismiss-on-touch setting of a sequence.
     */
    public void setConfig(ShowcaseConfig config) {
        // Without this call the delay stays 0 and dismiss-on-touch stays off.
        this.delay = config.getDelay();
        this.dismissOnTouch = config.isDismissOnTouch();
    }

    public void setDismissListener(Runnable listener) {
        this.dismissListener = listener;
    }

    /**
     * Shows the tip after the configured delay. Returns false, showing nothing, when there is no
     * target or a single-use tip was already dismissed.
     */
    public boolean show(Activity activity) {
        // Returns false when there is no target, or when a single-use id is already recorded; a
        // tip without an id is shown every time.
        if (target == null || (singleUseId != null && hasFired(activity, singleUseId))) {
            return false;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Returns true as soon as the attach is posted. If the activity is finishing when the
        // delay ends, nothing is added, and the listener is never called.
        decor.postDelayed(() -> {
            if (!activity.isFinishing()) {
                attach(decor);
            }
        }, delay);
        return true;
    }

    private void attach(ViewGroup decor) {
        int[] targetLocation = new int[2];
        int[] decorLocation = new int[2];
        // Both locations are in window coordinates, so the difference gives the target's offset
        // inside the decor view, which is where this view is added.
        target.getLocationInWindow(targetLocation);
        decor.getLocationInWindow(decorLocation);
        float left = targetLocation[0] - decorLocation[0];
        float top = targetLocation[1] - decorLocation[1];
        float margin = App.dpToPx(8);
        // Example at a density where 8 dp equals 8 px: a 200x50 target at (100, 300) gives a hole
        // of (92, 292, 308, 358).
        RectF hole = new RectF(left - margin, top - margin,
                left + target.getWidth() + margin, top + target.getHeight() + margin);
        if (rectangleShape) {
            highlight = new RoundRectHighlight(hole, App.dpToPx(8));
        } else {
            // The circle covers the longer side. In the example, width 216 and height 66 give
            // radius 108 around the centre (200, 325).
            float radius = Math.max(hole.width(), hole.height()) / 2f;
            highlight = new CircleHighlight(hole.centerX(), hole.centerY(), radius);
            // The hole is widened to the circle's bounding square, (92, 217, 308, 433) in the
            // example, so the texts are placed clear of the circle and not just of the target.
            hole.set(hole.centerX() - radius, hole.centerY() - radius, hole.centerX() + radius, hole.centerY() + radius);
        }

        // The texts go below the hole when it is in the upper half, else above it.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (hole.centerY() < decor.getHeight() / 2f) {
            params.gravity = Gravity.TOP;
            // In a 1000 px high decor the example's centre, 325, is in the upper half, so the
            // texts start 16 dp below 433.
            params.topMargin = (int) hole.bottom + App.dpToPx(16);
        } else {
            params.gravity = Gravity.BOTTOM;
            // Measured from the decor's bottom edge, so the bottom of the texts sits 16 dp above
            // the hole's top.
            params.bottomMargin = decor.getHeight() - (int) hole.top + App.dpToPx(16);
        }
        textLayout.setLayoutParams(params);

        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (fadeAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_DURATION);
        }
    }

    public void dismiss() {
        // Guards against a button click and a tap both arriving, which would otherwise record the
        // id and run the listener twice.
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (singleUseId != null) {
            setFired(getContext(), singleUseId);
        }
        if (fadeAnimation) {
            // With the fade, the view is removed only when the animation ends. The listener below
            // runs before that, while the view is still fading out.
            animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(this::removeFromParent);
        } else {
            removeFromParent();
        }
        if (dismissListener != null) {
            dismissListener.run();
        }
    }

    private void removeFromParent() {
        // Does nothing when the view was never attached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dim and the highlight are drawn into an offscreen layer. This lets the highlight's
        // drawing change the dim pixels themselves before the layer is composited over the screen.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        if (highlight != null) {
            highlight.draw(canvas);
        }
        canvas.restoreToCount(layer);
    }

    /**
     * Touches never reach the screen below; with dismiss-on-touch any tap dismisses the tip.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting dismisses, so one tap dismisses once and not on each event of
        // the gesture.
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        // Returning true consumes every event, including when dismiss-on-touch is off.
        return true;
    }

    public static class Builder {
        /**
         * The view is created in the constructor and changed in place by each setter; build()
         * returns that same instance every time.
         */
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangleShape = true;
            return this;
        }

        public Builder setTitleText(String title) {
            view.titleView.setText(title);
            // An empty or null title hides the title row, so the content moves up. The content and
            // the button stay visible even when their texts are empty.
            view.titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
            return this;
        }

        public Builder setContentText(String content) {
            view.contentView.setText(content);
            return this;
        }

        public Builder setDismissText(String dismissText) {
            view.dismissView.setText(dismissText);
            return this;
        }

        public Builder useFadeAnimation() {
            view.fadeAnimation = true;
            return this;
        }

        /**
         * Shows the tip only until it has been dismissed once.
         */
        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
