/*
 * Draws a rounded track plus a filled part whose width is the fraction of the duration that has
 * run. A main-thread Handler reposts a tick about every 16 ms while running. Running time is the
 * time banked before the last pause plus uptime since the last resume, so paused time does not
 * count. start resets that state and resumes, and pause banks time and stops the ticks. The tick
 * that reaches full clamps progress to 1, stops, and runs the finished listener; detaching from
 * the window pauses the bar.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The progress bar of a story: it fills from the start edge over the story's duration, can be
 * paused and resumed, and runs its finished listener when full.
 */
public class StoryPlayerProgressView extends View {

    private static final long FRAME_MS = 16L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    private float progress;
    private long durationMs;
    private long elapsedBeforePause;
    private long resumedAt;
    private boolean running;
    private Runnable onFinishedListener;

    public StoryPlayerProgressView(@NonNull Context context) {
        this(context, null);
    }

    public StoryPlayerProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setColor(0xFFFFFFFF);
    }

    public void setOnFinishedListener(Runnable listener) {
        this.onFinishedListener = listener;
    }

    /**
     * Starts filling from empty; the bar is full after durationMs of running time.
     */
    public void start(long durationMs) {
        // Kept at least 1 ms, so the division in tick never divides by zero and resume can read
        // durationMs > 0 as started.
        this.durationMs = Math.max(1, durationMs);
        elapsedBeforePause = 0;
        progress = 0f;
        // Cleared so that resume below restarts ticking even when a run was already going.
        running = false;
        resume();
    }

    public void pause() {
        if (running) {
            // Banks the time run since the last resume.
            elapsedBeforePause += SystemClock.uptimeMillis() - resumedAt;
            running = false;
            handler.removeCallbacks(tick);
        }
    }

    /**
     * Goes on from where pause() stopped; does nothing before start() or once full.
     */
    public void resume() {
        if (!running && durationMs > 0 && progress < 1f) {
            resumedAt = SystemClock.uptimeMillis();
            running = true;
            // Removing any pending tick first keeps a single tick chain alive.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    private void tick() {
        if (!running) {
            return;
        }
        long elapsed = elapsedBeforePause + SystemClock.uptimeMillis() - resumedAt;
        // Example: with a 5000 ms duration, 2000 ms run before a pause and 1000 ms after resuming
        // give 3000 / 5000 = 0.6.
        progress = Math.min(1f, (float) elapsed / durationMs);
        invalidate();
        if (progress >= 1f) {
            // Stops the chain. resume then refuses to run because progress is 1, until start
            // resets it.
            running = false;
            if (onFinishedListener != null) {
                onFinishedListener.run();
            }
        } else {
            handler.postDelayed(tick, FRAME_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached bar keeps its progress but stays paused until resume or start is called.
        pause();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        float filled = getWidth() * progress;
        // Right-to-left layouts fill from the right edge.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            rect.set(getWidth() - filled, 0, getWidth(), getHeight());
        } else {
            rect.set(0, 0, filled, getHeight());
        }
        canvas.drawRoundRect(rect, radius, radius, progressPaint);
    }
}
