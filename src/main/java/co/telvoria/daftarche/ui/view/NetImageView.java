/*
 * An image view that loads a picture with Glide into itself, either from a Uri or, when none is
 * set, from a URL string. The setters only store state and return the view for chaining. A load
 * starts on each attach, or when scheduleLoad is called, and it is posted to the main handler.
 * onMeasure stores the size that later serves both as Glide's override size and as the radius for
 * the circular placeholder. Until the image arrives, a light gray shape is shown, or a tile with
 * the title's first letter when a title is set.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.ui.search.TextDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class NetImageView extends AppCompatImageView {

    private int ratioWidth;
    private int ratioHeight;
    private int imageSize;

    private int horizontalPadding;

    private int titleSize;
    private String title;

    private String url;
    private Uri uri;

    private int measuredWidth;
    private int measuredHeight;

    private int roundCornerSize;
    private boolean circleCrop;

    public NetImageView(@NonNull Context context) {
        this(context, null);
    }

    public NetImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ratioWidth = 1;
        ratioHeight = 1;

        imageSize = -1;

        horizontalPadding = 0;

        titleSize = App.dpToPx(26.0F);
        title = null;

        // Until setUrl or a related setter runs, the URL comes from a JVM system property, with
        // the built-in address as the fallback.
        url = System.getProperty("daftarche.imageBaseUrl", "http://api.app.example//img/");
        uri = null;

        roundCornerSize = 8;
        circleCrop = false;

        if (attrs != null) {
            // The indexes are positions in R.styleable.NetImageView. Index 1 holds the width
            // ratio, 0 the height ratio, 2 the fixed image size and 3 the horizontal padding. Any
            // reordering of that declaration changes which value each line reads.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NetImageView);
            ratioWidth = typedArray.getInt(1, ratioWidth);
            ratioHeight = typedArray.getInt(0, ratioHeight);
            imageSize = typedArray.getDimensionPixelSize(2, imageSize);
            horizontalPadding = typedArray.getDimensionPixelSize(3, horizontalPadding);

            typedArray.recycle();
        }

        // This check runs only here, after super has applied the XML attributes. Calling
        // setAdjustViewBounds later does not change the scale type.
        applyAdjustBounds();
    }

    private void loadUri() {

        RequestBuilder<Drawable> glide = Glide
                .with(this)
                .load(uri)
                .apply(new RequestOptions().override(measuredWidth, measuredHeight))
                .transition(DrawableTransitionOptions.withCrossFade());

        // Circle crop takes precedence over rounded corners. The default corner size of 8 is used
        // as raw pixels, while setRoundCorner converts its argument from dp. The FIT_XY branch is
        // reached only after setRoundCorner(0). There the image gets no crop, so the view
        // stretches it.
        if (circleCrop) {
            glide.transform(new CenterCrop(), new CircleCrop())
                    .placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        } else if (roundCornerSize > 0) {
            glide.transform(new CenterCrop(), new RoundedCorners(roundCornerSize))
                    .placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        } else if (getScaleType() == ScaleType.FIT_XY) {
            glide.placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        } else {
            glide.transform(new CenterCrop())
                    .placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        }

        glide.into(this);
    }

    /**
     * This builds the same request chain as loadUri, with the url string as the source. A change
     * to one branch needs the same change in the other.
     */
    private void loadUrl() {
        RequestBuilder<Drawable> glide = Glide
                .with(this)
                .load(url)
                .apply(new RequestOptions().override(measuredWidth, measuredHeight))
                .transition(DrawableTransitionOptions.withCrossFade());

        if (circleCrop) {
            glide.transform(new CenterCrop(), new CircleCrop())
                    .placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        } else if (roundCornerSize > 0) {
            glide.transform(new CenterCrop(), new RoundedCorners(roundCornerSize))
                    .placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        } else if (getScaleType() == ScaleType.FIT_XY) {
            glide.placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        } else {
            glide.transform(new CenterCrop())
                    .placeholder(TextUtils.isEmpty(title) ? getPHolder() : getAvatarPHolder());
        }

        glide.into(this);
    }

    private void applyAdjustBounds() {
        if (getAdjustViewBounds()) {
            setScaleType(ScaleType.FIT_XY);
        }
    }

    /**
     * The same clear(this) call is made on detach. The uri takes precedence over url. A view
     * detached before this posted call runs loads nothing; attaching it again schedules the load.
     */
    private void load() {
        if (!isAttachedToWindow()) return;
        // Cancels whatever request this view still holds before a new one starts, so an earlier
        // load cannot land over the new image.
        Glide.with(this).clear(this);
        if (uri != null) {
            loadUri();
        } else {
            loadUrl();
        }
    }

    // Placeholder showing the first letter of the title
    private Drawable getAvatarPHolder() {
        // A title of spaces only has no letter to show, so it gets the plain placeholder.
        if (title.trim().isEmpty()) return getPHolder();
        // This is called only when the title is non-empty. The letter comes from the trimmed
        // title, so "  book" shows "b", but App.colorForKey receives the untrimmed title.
        if (circleCrop) {
            return TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(App.getDimaTypeface())
                    .fontSize(titleSize)
                    .bold().endConfig()
                    .buildRound(title.trim().substring(0, 1), App.colorForKey(title));
        } else {
            return TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(App.getDimaTypeface())
                    .fontSize(titleSize)
                    .bold().endConfig()
                    .buildRoundRect(title.trim().substring(0, 1), App.colorForKey(title), roundCornerSize);
        }
    }

    /**
     * A new GradientDrawable is built on each call. In circle mode the corner radius is half the
     * measured height, so a height of 100 gives a radius of 50. Before the first measure it is 0.
     */
    private Drawable getPHolder() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.mutate();

        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getResources().getColor(R.color.ltGray));
        drawable.setCornerRadius(roundCornerSize);
        if (circleCrop) {
            drawable.setCornerRadius(measuredHeight / 2.f);
        }

        return drawable;
    }

    public void scheduleLoad() {
        // The load runs later on the main thread. It finds the latest setter values, and it does
        // nothing if the view is not attached by then.
        App.getMainHandler().post(this::load);
    }

    public NetImageView setCircleCrop(boolean circleCrop) {
        this.circleCrop = circleCrop;
        return this;
    }

    /**
     * The argument is in dp and is stored in pixels. It sets both the image's corner transform and
     * the placeholder's radius.
     */
    public NetImageView setRoundCorner(int roundCornerSize) {
        this.roundCornerSize = App.dpToPx(roundCornerSize);
        return this;
    }

    public NetImageView setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public NetImageView setUrl(String url) {
        // Passing a null title clears any earlier title, so the placeholder falls back to the
        // plain gray shape. The title size also resets to 26dp.
        setUrlWithTitle(url, null);
        return this;
    }

    public NetImageView setUrlWithTitle(String url, String title) {
        return setUrlTitleAndSize(url, title, App.dpToPx(26.0F));
    }

    public NetImageView setUrlTitleAndSize(String url, String title, int titleSize) {
        this.url = url;
        this.title = title;
        this.titleSize = titleSize;
        // Clearing uri lets this url be used, since load prefers uri. setUri, in turn, leaves url
        // untouched.
        this.uri = null;

        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleLoad();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the request when the view leaves the window. onAttachedToWindow schedules a
        // fresh load when the view returns.
        Glide.with(this).clear(this);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This path leaves measuredWidth and measuredHeight at their previous values, which are 0
        // if the view never took the branch below. Those fields feed the Glide override size and
        // the circular placeholder.
        if (getAdjustViewBounds()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // An imageSize of -1 means the view fills the offered width less horizontalPadding, so a
        // 400px spec with 32px padding gives 368. The height spec is not consulted.
        if (imageSize == -1)
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        else
            measuredWidth = imageSize;

        // Height follows the configured width:height ratio
        measuredHeight = App.scaleToRatio(ratioWidth, ratioHeight, measuredWidth);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Takes effect at the next measure pass; nothing here requests one.
     */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }
}
