/*
 * Recognises emoji sequences in text and wraps each one in a span that draws it at a fixed pixel
 * size. Lines keep the height of caller-supplied metrics, so emoji don't stretch them. emojiEnd is
 * the single scanner: containsEmoji uses it to test text, applyEmojiSpans to place spans, and both
 * call isEmojiCodePoint and isTextDefaultSymbol to decide where a sequence starts. toEmojiText
 * uses the same tests to add variation selectors to symbols that would otherwise show as text.
 * refreshLayout and updateLayout separately force a re-measure and redraw of a view tree.
 */
package app.ui.search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

/**
 * Emoji helpers for the channel's chat input and emoji panel, and layout refreshes. Emoji are
 * drawn as text in the system font; applyEmojiSpans only sizes them.
 */
public class ViewUtils {

    private static final int VARIATION_SELECTOR = 0xFE0F;
    private static final int ZERO_WIDTH_JOINER = 0x200D;
    private static final int KEYCAP = 0x20E3;

    /**
     * Lays out and redraws every view under the group again, for example after a theme or
     * footer change.
     */
    public static void refreshLayout(ViewGroup group) {
        // Nested groups are walked depth-first, so every leaf and every group is updated once, and
        // each group comes after its children.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                refreshLayout((ViewGroup) child);
            } else {
                updateLayout(child);
            }
        }
        updateLayout(group);
    }

    public static void updateLayout(View view) {
        // requestLayout schedules a new measure and layout pass, and invalidate schedules a
        // redraw; a size change needs both.
        view.requestLayout();
        view.invalidate();
    }

    /**
     * The emoji panel's first page (recent) has no grid, so there is nothing to fill in.
     */
    public static void onFirstPage() {
    }

    /**
     * Adds the emoji presentation selector after symbols that would otherwise show as plain
     * text, e.g. "\u2764" becomes "\u2764\uFE0F".
     */
    public static String toEmojiText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length() + 2);
        // Steps one code point at a time, so surrogate pairs are copied whole and never split.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            builder.appendCodePoint(cp);
            int next = i < text.length() ? text.codePointAt(i) : -1;
            // next is -1 past the end, which matches none of these tests. A symbol already
            // followed by a selector, keycap mark or skin tone gets nothing more.
            boolean selected = next == VARIATION_SELECTOR || next == KEYCAP || isSkinTone(next);
            if (isTextDefaultSymbol(cp) && !selected) {
                builder.append((char) VARIATION_SELECTOR);
            }
        }
        return builder.toString();
    }

    /**
     * Same as applyEmojiSpans, but hands text without emoji back untouched.
     */
    public static CharSequence processText(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        // The same instance comes back, not a copy, when there is nothing to span.
        if (text == null || text.length() == 0 || !containsEmoji(text)) {
            return text;
        }
        return applyEmojiSpans(text, fontMetrics, size, createNew);
    }

    /**
     * Sizes every emoji of the text to size pixels, keeping the line height of fontMetrics. A
     * Spannable text is spanned in place unless createNew is set; other text is copied.
     */
    public static CharSequence applyEmojiSpans(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        if (text == null) {
            return null;
        }
        // A SpannableString copy is made when createNew is set or the text can't carry spans;
        // otherwise the caller's text is changed in place.
        Spannable spannable = !createNew && text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        // Old EmojiSpans are removed first, so running this again on the same text doesn't stack
        // spans. Spans of other types stay.
        for (EmojiSpan span : spannable.getSpans(0, spannable.length(), EmojiSpan.class)) {
            spannable.removeSpan(span);
        }
        int i = 0;
        while (i < spannable.length()) {
            int end = emojiEnd(spannable, i);
            // Each matched sequence gets exactly one span, and scanning resumes at its end, so
            // spans never overlap.
            if (end > i) {
                spannable.setSpan(new EmojiSpan(fontMetrics, size), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                // No emoji starts here, so the scan moves on by one whole code point to stay off
                // the low half of a surrogate pair.
                i += Character.charCount(Character.codePointAt(spannable, i));
            }
        }
        return spannable;
    }

    private static boolean containsEmoji(CharSequence text) {
        for (int i = 0; i < text.length(); i += Character.charCount(Character.codePointAt(text, i))) {
            if (emojiEnd(text, i) > i) {
                return true;
            }
        }
        return false;
    }

    /**
     * The end of the emoji sequence starting at start, or start when none starts there.
     */
    private static int emojiEnd(CharSequence text, int start) {
        int cp = Character.codePointAt(text, start);
        int i = start + Character.charCount(cp);
        int next = i < text.length() ? Character.codePointAt(text, i) : -1;
        boolean keycap = (cp == '#' || cp == '*' || (cp >= '0' && cp <= '9')) && (next == KEYCAP
                || next == VARIATION_SELECTOR && i + 1 < text.length() && text.charAt(i + 1) == KEYCAP);
        if (!keycap && !isEmojiCodePoint(cp) && !(isTextDefaultSymbol(cp) && (next == VARIATION_SELECTOR || isSkinTone(next)))) {
            return start;
        }
        // Two regional indicators form one flag; each is a surrogate pair, so the end is start +
        // 4. Without this case, the second indicator would start a span of its own.
        boolean regionalPair = isRegionalIndicator(cp) && isRegionalIndicator(next);
        if (regionalPair) {
            return i + Character.charCount(next);
        }
        // The loop takes selectors, keycap marks, skin tones and tag characters (E0020–E007F) that
        // follow the start. After a joiner it takes whatever code point comes next, then keeps
        // going, so joined sequences become one span. A joiner that is the last char is left out.
        while (i < text.length()) {
            next = Character.codePointAt(text, i);
            if (next == VARIATION_SELECTOR || next == KEYCAP || isSkinTone(next)
                    || (next >= 0xE0020 && next <= 0xE007F)) {
                i += Character.charCount(next);
            } else if (next == ZERO_WIDTH_JOINER && i + 1 < text.length()) {
                int joined = Character.codePointAt(text, i + 1);
                i += 1 + Character.charCount(joined);
            } else {
                break;
            }
        }
        return i;
    }

    private static boolean isSkinTone(int cp) {
        return cp >= 0x1F3FB && cp <= 0x1F3FF;
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /**
     * Code points that show as emoji on their own.
     */
    private static boolean isEmojiCodePoint(int cp) {
        // Skin tones are cut out of the big range, so a stray tone modifier never starts an emoji
        // by itself.
        return (cp >= 0x1F000 && cp <= 0x1FAFF && !isSkinTone(cp))
                || cp == 0x231A || cp == 0x231B || (cp >= 0x23E9 && cp <= 0x23EC) || cp == 0x23F0 || cp == 0x23F3
                || (cp >= 0x25FD && cp <= 0x25FE) || (cp >= 0x2614 && cp <= 0x2615) || (cp >= 0x2648 && cp <= 0x2653)
                || cp == 0x267F || cp == 0x2693 || cp == 0x26A1 || (cp >= 0x26AA && cp <= 0x26AB)
                || (cp >= 0x26BD && cp <= 0x26BE) || (cp >= 0x26C4 && cp <= 0x26C5) || cp == 0x26CE || cp == 0x26D4
                || cp == 0x26EA || (cp >= 0x26F2 && cp <= 0x26F3) || cp == 0x26F5 || cp == 0x26FA || cp == 0x26FD
                || cp == 0x2705 || (cp >= 0x270A && cp <= 0x270B) || cp == 0x2728 || cp == 0x274C || cp == 0x274E
                || (cp >= 0x2753 && cp <= 0x2755) || cp == 0x2757 || (cp >= 0x2795 && cp <= 0x2797) || cp == 0x27B0
                || cp == 0x27BF || (cp >= 0x2B1B && cp <= 0x2B1C) || cp == 0x2B50 || cp == 0x2B55;
    }

    /**
     * Symbols that show as plain text unless a variation selector follows them.
     */
    private static boolean isTextDefaultSymbol(int cp) {
        boolean symbol = cp == 0xA9 || cp == 0xAE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || (cp >= 0x2194 && cp <= 0x21AA) || (cp >= 0x2300 && cp <= 0x23FF)
                || cp == 0x24C2 || (cp >= 0x25AA && cp <= 0x27BF) || (cp >= 0x2934 && cp <= 0x2935)
                || (cp >= 0x2B05 && cp <= 0x2B07) || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
        // BMP symbols that isEmojiCodePoint already covers are excluded here. The listed
        // supplementary code points all lie inside isEmojiCodePoint's big range too, so emojiEnd
        // spans them anyway, while toEmojiText still gives them a selector.
        return symbol && !isEmojiCodePoint(cp)
                || cp == 0x1F170 || cp == 0x1F171 || cp == 0x1F17E || cp == 0x1F17F || cp == 0x1F202 || cp == 0x1F237
                || (cp >= 0x1F321 && cp <= 0x1F32C) || cp == 0x1F336 || cp == 0x1F37D || (cp >= 0x1F396 && cp <= 0x1F39F)
                || (cp >= 0x1F3CB && cp <= 0x1F3CE) || (cp >= 0x1F3D4 && cp <= 0x1F3DF) || (cp >= 0x1F3F3 && cp <= 0x1F3F7 && cp != 0x1F3F4)
                || cp == 0x1F43F || cp == 0x1F441 || cp == 0x1F4FD || (cp >= 0x1F549 && cp <= 0x1F54A)
                || (cp >= 0x1F56F && cp <= 0x1F5FA && cp != 0x1F57A && cp != 0x1F595 && cp != 0x1F596 && cp != 0x1F5A4)
                || (cp >= 0x1F6CB && cp <= 0x1F6CF && cp != 0x1F6CC) || (cp >= 0x1F6E0 && cp <= 0x1F6F3 && cp != 0x1F6EB && cp != 0x1F6EC);
    }

    /**
     * Draws its emoji as text at a fixed size, centred on the line, without changing the line's
     * height.
     */
    private static class EmojiSpan extends ReplacementSpan {
        /**
         * May be null, in which case getSize leaves the line metrics as the layout measured them.
         */
        private final Paint.FontMetricsInt fontMetrics;
        private final int size;

        EmojiSpan(Paint.FontMetricsInt fontMetrics, int size) {
            this.fontMetrics = fontMetrics;
            this.size = size;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Copying the given metrics into fm makes the line as tall as the surrounding text,
            // not as the emoji size would make it.
            if (fm != null && fontMetrics != null) {
                fm.ascent = fontMetrics.ascent;
                fm.descent = fontMetrics.descent;
                fm.top = fontMetrics.top;
                fm.bottom = fontMetrics.bottom;
                fm.leading = fontMetrics.leading;
            }
            float textSize = paint.getTextSize();
            // The paint is shared with the rest of the layout, so its size is changed only to
            // measure and is restored right after.
            paint.setTextSize(size);
            float width = paint.measureText(text, start, end);
            paint.setTextSize(textSize);
            // Rounded up so the space reserved is never narrower than the measured glyphs.
            return (int) Math.ceil(width);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float textSize = paint.getTextSize();
            paint.setTextSize(size);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Centres the glyph box between top and bottom. For example, with top 0, bottom 60,
            // ascent -30 and descent 8: 30 - (-11) = 41.
            float baseline = (top + bottom) / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, start, end, x, baseline, paint);
            // Restored after drawing so text drawn after the span keeps its own size.
            paint.setTextSize(textSize);
        }
    }
}
