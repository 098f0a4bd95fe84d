/*
 * Decodes the chosen image at a reduced size and draws it fitted inside a 16 dp margin, dimming
 * everything outside the crop frame and outlining the frame. centredFrame computes the frame in
 * bitmap pixels from the current aspect ratio, which Config changes and apply() installs. save()
 * decodes the same Uri again, at up to 4096 pixels, on a worker thread. It cuts out the frame
 * computed the same way and compresses it to the destination. The result or any error is posted to
 * the main thread, where the listeners are read.
 */
package co.telvoria.daftarche.ui.view.crop;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.widget.crop.AspectRatio;
import app.ui.widget.crop.config.SaveOptions;

/**
 * Shows an image with a crop frame of the configured aspect ratio, as large as fits and centred
 * on the image. save() writes that part of the full image to the options' Uri in the background
 * and reports the Uri, or the failure, on the main thread.
 */
public class CropIwaView extends View {

    /**
     * Caps on the longer side: decode doubles the sample size until the image is at or under
     * these.
     */
    private static final int MAX_PREVIEW_SIDE = 2048;
    private static final int MAX_SAVE_SIDE = 4096;

    private AspectRatio aspectRatio = new AspectRatio(1, 1);
    /**
     * Declared after aspectRatio, so Config's pendingRatio starts from the 1:1 ratio rather than
     * null.
     */
    private final Config config = new Config();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();

    /**
     * Kept so that save() can decode the image again at a larger size than the preview bitmap.
     */
    private Uri imageUri;
    private Bitmap bitmap;
    private SaveCompleteListener saveCompleteListener;
    private ErrorListener errorListener;

    public CropIwaView(@NonNull Context context) {
        this(context, null);
    }

    public CropIwaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public Config getConfig() {
        return config;
    }

    public void setCropSaveCompleteListener(SaveCompleteListener listener) {
        this.saveCompleteListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * A failure to read the image goes to the error listener.
     */
    public void setImageUri(Uri uri) {
        imageUri = uri;
        // Cleared first, so after a failed read onDraw draws nothing instead of the previous
        // image.
        bitmap = null;
        try {
            bitmap = decode(uri, MAX_PREVIEW_SIDE);
        } catch (Exception e) {
            deliverError(e);
        }
        invalidate();
    }

    public void save(SaveOptions options) {
        // The Uri and ratio are captured at call time, so a new image or an apply() while the save
        // runs does not change its output.
        final Uri source = imageUri;
        final AspectRatio ratio = aspectRatio;
        new Thread(() -> {
            try {
                Bitmap full = decode(source, MAX_SAVE_SIDE);
                // The frame comes from the full bitmap's size, with the same ratio and centring as
                // the preview frame, so both cover the same part of the image up to rounding.
                Rect crop = centredFrame(full.getWidth(), full.getHeight(), ratio);
                Bitmap cropped = Bitmap.createBitmap(full, crop.left, crop.top, crop.width(), crop.height());
                Uri destination = options.getDestination();
                // The stream is closed before success is posted. A false from compress becomes an
                // IOException and so reaches the error listener.
                try (OutputStream out = openOutput(destination)) {
                    if (!cropped.compress(options.getFormat(), options.getQuality(), out)) {
                        throw new IOException("Cannot write " + destination);
                    }
                }
                mainHandler.post(() -> {
                    if (saveCompleteListener != null) {
                        saveCompleteListener.onCroppedRegionSaved(destination);
                    }
                });
            } catch (Throwable e) {
                deliverError(e);
            }
        }, "CropIwaView-save").start();
    }

    private void deliverError(Throwable e) {
        // Posted to the main thread even when called from it, so the error listener runs after
        // setImageUri has returned.
        mainHandler.post(() -> {
            if (errorListener != null) {
                errorListener.onError(e);
            }
        });
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        // file Uris are written directly; other Uris go through the content resolver, which can
        // return null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = getContext().getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        return out;
    }

    /**
     * Decodes the image at most maxSide pixels on its longer side, turned upright by its EXIF
     * orientation.
     */
    private Bitmap decode(Uri uri, int maxSide) throws IOException {
        if (uri == null) {
            throw new IOException("No image");
        }
        ContentResolver resolver = getContext().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // When the data is not a decodable image, the bounds pass leaves outWidth and outHeight
        // negative.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode " + uri);
        }
        int sampleSize = 1;
        // Example: for a 5000x3000 image with maxSide 2048, the loop tries 5000, 2500, then 1250.
        // sampleSize ends at 4, and the bitmap is about 1250x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
            sampleSize *= 2;
        }
        // Fresh options, so the real decode is not another bounds-only pass.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded;
        try (InputStream in = resolver.openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode " + uri);
        }
        // The rotation comes from a third read of the Uri and is applied after sampling, so for 90
        // and 270 the returned width and height are swapped.
        int rotation = readRotation(resolver, uri);
        if (rotation == 0) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }

    private static int readRotation(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotations are handled; any other orientation value, including
            // mirrored ones, leaves the image as decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Exception ignored) {
            // Images without EXIF data are taken as upright.
        }
        return 0;
    }

    /**
     * The largest frame of the ratio inside width×height, centred.
     */
    private static Rect centredFrame(int width, int height, AspectRatio ratio) {
        int frameWidth = width;
        // Example: 1000x800 at 16:9 gives a frame 563 high, which fits, so the frame is 1000x563
        // with top 118. At 1:1, a frame 1000 high does not fit, so it becomes 800x800 with left
        // 100.
        int frameHeight = Math.round(width * (float) ratio.getHeight() / ratio.getWidth());
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = Math.round(height * (float) ratio.getWidth() / ratio.getHeight());
        }
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // The image is scaled, down or up, by the smaller of the width and height ratios, so it
        // fits inside a 16 dp margin centred in the view.
        float padding = 16 * getResources().getDisplayMetrics().density;
        float availableWidth = getWidth() - 2 * padding;
        float availableHeight = getHeight() - 2 * padding;
        float scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2f;
        imageRect.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, imageRect, null);

        // The frame is computed in bitmap pixels and mapped through the same scale and offset as
        // the image.
        Rect frame = centredFrame(bitmap.getWidth(), bitmap.getHeight(), aspectRatio);
        frameRect.set(left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale);
        // Four strips dim the image around the frame. The top and bottom strips span the full
        // image width and the side strips only the frame's height, so no area is dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, dimPaint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect, framePaint);
    }

    /**
     * Changes take effect on apply().
     */
    public class Config {
        /**
         * Starts at the view's initial 1:1 ratio; setAspectRatio changes only this value until
         * apply().
         */
        private AspectRatio pendingRatio = aspectRatio;

        public Config setAspectRatio(AspectRatio ratio) {
            this.pendingRatio = ratio;
            return this;
        }

        public void apply() {
            // Redraws with the new frame; a save already running keeps the ratio it captured.
            aspectRatio = pendingRatio;
            invalidate();
        }
    }

    public interface SaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }
}
