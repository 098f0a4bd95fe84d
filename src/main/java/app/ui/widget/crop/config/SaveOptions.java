/*
 * Holds where and how a cropped bitmap is to be written: a required destination Uri, plus a
 * compress format and quality that default through the Builder. The fields are final and set only
 * by build(), so an instance never changes after it is made.
 */
package app.ui.widget.crop.config;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Where and how a cropped image is written: the destination Uri, the compress format and the
 * quality (0-100).
 */
public class SaveOptions {

    private final Uri destination;
    private final Bitmap.CompressFormat format;
    private final int quality;

    private SaveOptions(Builder builder) {
        this.destination = builder.destination;
        this.format = builder.format;
        this.quality = builder.quality;
    }

    public Uri getDestination() {
        return destination;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public int getQuality() {
        return quality;
    }

    public static class Builder {
        private final Uri destination;
        /**
         * With PNG, which is lossless, Bitmap.compress ignores the quality value.
         */
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        /**
         * Used as given; setQuality stores whatever number it gets, with no range check.
         */
        private int quality = 90;

        public Builder(Uri destination) {
            this.destination = destination;
        }

        public Builder setFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public SaveOptions build() {
            return new SaveOptions(this);
        }
    }
}
