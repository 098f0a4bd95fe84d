/*
 * Draws a fixed-size story avatar: a ring of arc segments around a circular picture. The picture
 * is either a Base64 image loaded through Glide or a colored oval with up to two lines of text.
 * setImageUris and setText are alternatives, and each one cancels the pending Glide target and
 * clears the other's state. The visited flag sets the ring's segment count and color in onDraw.
 * StoryCache keeps visited flags in SharedPreferences, keyed by image URL, but this view uses it
 * only through clearCache.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.telvoria.daftarche.App;


import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class StoryView extends View {

    public static final int DEFAULT_RING_SIZE = 36;
    public static final int DEFAULT_STROKE_WIDTH = 2;
    public static final int DEFAULT_PADDING = 2;

    public static final int START_ANGLE = 270;
    private int width;
    private int height;
    private int arcInset;
    private int bitmapOffset;

    private Resources resources;
    private String imageUri = "";

    private int segmentCount = 1;

    /**
     * prefs and editor are static, so each new StoryCache, including the one built for every
     * StoryView, replaces the shared pair. All instances then work on the same preference file. A
     * key never marked reads as false.
     */
    public static class StoryCache {

        private static final String PREF_NAME = "storyview_cache_pref";
        private static final int PREF_VERSION = 1;
        private static SharedPreferences prefs;
        private static SharedPreferences.Editor editor;

        public StoryCache(Context context) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
            editor.apply();
        }

        public void clear() {
            editor.clear();
            editor.apply();
        }

        public boolean isVisited(String imageUrl) {
            return prefs.getBoolean(imageUrl, false);
        }

        public void markVisited(String imageUrl) {
            editor.putBoolean(imageUrl, true);
            editor.apply();
        }
    }

    public static final String UNVISITED_COLOR = "#FFF44336";
    public static final String VISITED_COLOR = "#33009988";
    /**
     * Static and mutable, so every StoryView shares it. updateSegments rewrites it at the start of
     * each onDraw before it is read.
     */
    public static int gapAngle = 6;
    private int ringSize;
    private int strokeWidth;
    private int padding;
    private int unvisitedColor;
    private int visitedColor;
    private Paint strokePaint;

    private Bitmap bitmap;
    private CustomTarget<Bitmap> target;

    private String text = "";
    private TextPaint textPaint;
    private StaticLayout textLayout;

    /**
     * Reused on every draw; only its coordinates are reset.
     */
    private RectF arcRect = new RectF();
    private int sweepAngle;
    private Rect bitmapBounds;

    public StoryView(Context context) {
        super(context);
        initDefaults();
        initPaints(context);
    }

    /**
     * With one segment the gap is 0 and the sweep is 360, giving a closed ring. With 30 segments
     * each takes 12 degrees: a 6 degree arc, then a 6 degree gap.
     */
    private void updateSegments(int segmentCount) {
        if (segmentCount == 1) gapAngle = 0;
        else gapAngle = 6;
        sweepAngle = (360 / segmentCount) - (gapAngle / 2);
    }

    /**
     * The index is not used, so all segments share one color, and only the visited flag chooses
     * it.
     */
    private int getSegmentColor(int index) {
        return visited ? visitedColor : unvisitedColor;
    }

    private void initPaints(Context context) {
        // Every constructor reaches this method, so each view creates its own StoryCache over the
        // shared static preferences.
        cache = new StoryCache(context);
        resources = context.getResources();

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(App.dpToPx(8.0F));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(App.getShabnamTypeface());
    }

    // The image is given as a Base64 string and decoded before loading
    private void loadImage() {
        // The bitmap is requested at width×width. When it arrives it replaces bitmap and triggers
        // a redraw. Once the loader clears it, bitmap lets go of it, as the loader may reuse it.
        target = Glide.with(this)
                .asBitmap()
                .circleCrop()
                .apply(new RequestOptions().override(width, width))
                .load(decodeBase64(imageUri))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        StoryView.this.bitmap = resource;
                        invalidate();
                    }

                    // Glide also calls this when setText or setImageUris clear target, so the old
                    // bitmap is dropped before the new content is set.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        StoryView.this.bitmap = null;
                        invalidate();
                    }
                });
    }

    /**
     * The view's side comes from the dp constants, not the layout. At density 1 it is (2 + 2 + 36)
     * × 1.5 = 60. arcInset is then 1, half the stroke, which keeps the whole stroke inside the
     * edge. The bitmap area spans 4 to 56, which is 52px square.
     */
    private void computeBounds() {
        width = height = (int) ((strokeWidth + padding + ringSize) * 1.5f);

        arcInset = strokeWidth / 2;
        bitmapOffset = strokeWidth + padding;
        bitmapBounds = new Rect(
                bitmapOffset,
                bitmapOffset,
                width - bitmapOffset,
                height - bitmapOffset
        );
    }

    /**
     * Only the single-argument constructor calls this. The other two constructors repeat the same
     * assignments inline.
     */
    private void initDefaults() {
        ringSize = App.dpToPx(DEFAULT_RING_SIZE);
        strokeWidth = App.dpToPx(DEFAULT_STROKE_WIDTH);
        padding = App.dpToPx(DEFAULT_PADDING);
        unvisitedColor = Color.parseColor(UNVISITED_COLOR);
        visitedColor = Color.parseColor(VISITED_COLOR);

        computeBounds();
    }

    /**
     * Paints the drawable into a new ARGB_8888 bitmap of the given size. setText passes half the
     * screen width, and onDraw then scales the result down into bitmapBounds.
     */
    public Bitmap renderDrawable(GradientDrawable d, int width, int height) {
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(mutableBitmap);
        d.setBounds(0, 0, width, height);
        d.draw(drawCanvas);

        return mutableBitmap;
    }

    private boolean visited = false;

    public boolean isVisited() {
        return visited;
    }

    public void clearCache() {
        cache.clear();
    }


    /**
     * Any exception during decoding yields null, and so do bytes that
     * BitmapFactory cannot decode.
     */
    public Bitmap decodeBase64(String input) {
        try {
            byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        strokePaint.setColor(unvisitedColor);
        strokePaint.setStrokeWidth(strokeWidth);

        // A visited story shows one closed ring, otherwise 30 segments
        segmentCount = visited ? 1 : 30;
        updateSegments(segmentCount);

        // Canvas angles run clockwise from the 3 o'clock position, so 270 is the top. Unvisited
        // rings start at 273 and draw 6° arcs every 12°. A visited ring has a gap of 0 and draws
        // one 360° arc from 270.
        int start = START_ANGLE + gapAngle / 2;

        for (int i = 0; i < segmentCount; i++) {
            strokePaint.setColor(getSegmentColor(i));
            arcRect.set(arcInset, arcInset, width - arcInset, height - arcInset);
            canvas.drawArc(arcRect, start, sweepAngle - gapAngle / 2, false, strokePaint);
            start += sweepAngle + gapAngle / 2;
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bitmapBounds, null);
        }

        // The clip bounds give the vertical center for the text. The 6dp left shift matches the
        // layout width of width minus 12dp, leaving 6dp on each side.
        Rect bounds = canvas.getClipBounds();

        // Only setText makes text non-empty, and it builds textLayout at the same time.
        // setImageUris clears both together.
        if (App.isNonBlankString(text)) {
            canvas.save();

            // The layout height is halved with integer division. With a center of 30 and a layout
            // height of 21, the text starts at y 20.
            float y_space = (bounds.centerY() - (textLayout.getHeight()) / 2);

            canvas.translate(App.dpToPx(6.0F), y_space);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingStart() + width + getPaddingEnd();
        int desiredHeight = getPaddingTop() + height + getPaddingBottom();
        // The desired size is the fixed ring size plus padding. For example, 60 plus 8 on each
        // side gives 76, which resolveSizeAndState keeps under an AT_MOST 100 spec and replaces
        // under EXACTLY.
        int widthSpecLocal = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        int heightSpecLocal = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(widthSpecLocal, heightSpecLocal);
    }

    public void setText(String text, String color) {
        // Cancelling first keeps a late image load from replacing the text oval.
        Glide.with(this).clear(target);

        this.text = text;
        imageUri = null;
        bitmap = null;

        GradientDrawable gradientDrawable = new GradientDrawable();

        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setSize(App.getScreenWidth() / 2, App.getScreenWidth() / 2);
        // An empty color string picks a color derived from the text. Otherwise the string goes to
        // Color.parseColor.
        if (TextUtils.isEmpty(color)) gradientDrawable.setColor(App.colorForKey(text));
        else gradientDrawable.setColor(Color.parseColor(color));

        bitmap = renderDrawable(gradientDrawable, App.getScreenWidth() / 2, App.getScreenWidth() / 2);

        // The text wraps to the view width minus 12dp, which is 48px for the 60px view at density
        // 1. API 23 and above use the builder, which caps the text at two lines and ellipsizes the
        // end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width - App.dpToPx(12.0F))
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0, 1)
                    .setIncludePad(false)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setEllipsizedWidth(width - App.dpToPx(12.0F))
                    .setMaxLines(2)
                    .build();
        else
            textLayout = new StaticLayout(text, 0, text.length(), textPaint, width - App.dpToPx(12.0F), Layout.Alignment.ALIGN_CENTER, 1,
                    0, false,
                    TextUtils.TruncateAt.END, width - App.dpToPx(12.0F)
            );

        invalidate();
    }

    /**
     * Text and its layout are cleared, and the ring is redrawn without a picture until the Glide
     * target delivers the bitmap.
     */
    public void setImageUris(String imageUri) {
        Glide.with(this).clear(target);
        this.imageUri = imageUri;
        this.text = null;
        this.textLayout = null;

        bitmap = null;

        invalidate();
        loadImage();
    }

    public StoryCache cache;

    /**
     * This changes only the drawing; the flag is not written to the cache.
     */
    public void setVisited(boolean value) {
        visited = value;
        invalidate();
    }

    /**
     * Sets the same defaults as initDefaults, after initPaints. Neither step reads the other's
     * fields, so the order does not matter.
     */
    public StoryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
        ringSize = App.dpToPx(DEFAULT_RING_SIZE);
        strokeWidth = App.dpToPx(DEFAULT_STROKE_WIDTH);
        padding = App.dpToPx(DEFAULT_PADDING);
        unvisitedColor = Color.parseColor(UNVISITED_COLOR);
        visitedColor = Color.parseColor(VISITED_COLOR);

        computeBounds();
    }

    public StoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
        ringSize = App.dpToPx(DEFAULT_RING_SIZE);
        strokeWidth = App.dpToPx(DEFAULT_STROKE_WIDTH);
        padding = App.dpToPx(DEFAULT_PADDING);
        unvisitedColor = Color.parseColor(UNVISITED_COLOR);
        visitedColor = Color.parseColor(VISITED_COLOR);

        computeBounds();
    }
}
