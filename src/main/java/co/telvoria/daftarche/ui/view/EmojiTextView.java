package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view whose links (vendor mentions such as "@alias", web addresses,
 * e-mail addresses and phone numbers) can be tapped once a linkify listener is set. The tapped
 * link reaches the listener as this view's tag.
 */
public class EmojiTextView extends AppCompatTextView {

    /**
     * A vendor mention: "@" and the vendor's alias (at least 4 letters, digits, underscores or inner
     * dots, as in "@dr.ahmadi").
     */
    public static final Pattern LINK_PATTERN = Pattern.compile("(?<![A-Za-z0-9_.])@[A-Za-z0-9_][A-Za-z0-9_.]{2,}[A-Za-z0-9_]");

    private static final Pattern PHONE_PATTERN = Pattern.compile("(?<![\\d+])(?:\\+98|0)\\d{10}(?!\\d)");

    private View.OnClickListener linkifyListener;

    public EmojiTextView(@NonNull Context context) {
        super(context);
    }

    public EmojiTextView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the links of the text, now and after each setText, call the listener with this view.
     */
    public void setLinkifyListener(View.OnClickListener listener) {
        this.linkifyListener = listener;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (linkifyListener != null && !TextUtils.isEmpty(text)) {
            super.setText(linkify(text), BufferType.SPANNABLE);
        } else {
            super.setText(text, type);
        }
    }

    private CharSequence linkify(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        for (LinkSpan span : spannable.getSpans(0, spannable.length(), LinkSpan.class)) {
            spannable.removeSpan(span);
        }
        // Earlier patterns win where matches overlap, so the "@" of an e-mail address is no mention
        // and a mention's dotted alias is no web address.
        Pattern[] patterns = {Patterns.EMAIL_ADDRESS, LINK_PATTERN, Patterns.WEB_URL, PHONE_PATTERN};
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(spannable);
            while (matcher.find()) {
                if (spannable.getSpans(matcher.start(), matcher.end(), LinkSpan.class).length == 0) {
                    spannable.setSpan(new LinkSpan(matcher.group()), matcher.start(), matcher.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    /**
     * A touch on a link is taken here; any other touch goes on to the row under the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (linkifyListener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            LinkSpan link = findLink(event);
            if (link != null) {
                if (action == MotionEvent.ACTION_UP) {
                    link.onClick(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private LinkSpan findLink(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        LinkSpan[] links = ((Spanned) getText()).getSpans(offset, offset, LinkSpan.class);
        return links.length > 0 ? links[0] : null;
    }

    private class LinkSpan extends ClickableSpan {
        private final String url;

        LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (linkifyListener != null) {
                setTag(url);
                linkifyListener.onClick(EmojiTextView.this);
            }
        }
    }
}
