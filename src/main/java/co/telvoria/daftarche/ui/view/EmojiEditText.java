/*
 * Edit text in the app typeface that applies emoji spans on every text change, sized 15 dp and
 * measured with the current font metrics.
 */
package co.telvoria.daftarche.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import co.telvoria.daftarche.App;

import app.ui.search.ViewUtils;

@SuppressLint("AppCompatCustomView")
public class EmojiEditText extends EditText {
	public EmojiEditText(Context context) {
		super(context);
		init();
	}
	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Setting the current text again runs onTextChanged, so text set from the layout also gets
		// emoji spans.
		setText(getText());
		setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		ViewUtils.applyEmojiSpans(text, getPaint().getFontMetricsInt(), App.dpToPx(15f), false);
	}
}
