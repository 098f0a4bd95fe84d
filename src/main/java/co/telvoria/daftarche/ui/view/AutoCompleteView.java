/*
 * Text field that shows suggestions in the app typeface with a custom drop-down. Outside a
 * TextInputLayout it acts like a picker, where releasing a touch opens the full list instead of
 * editing.
 */
package co.telvoria.daftarche.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.android.material.textfield.TextInputLayout;

@SuppressLint("AppCompatCustomView")
public class AutoCompleteView extends AutoCompleteTextView {
	private OnClickListener clickListener = null;

	public AutoCompleteView(Context context) {
		super(context);
		init();
	}
	public AutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public AutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init(){
		setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
		setDropDownVerticalOffset(App.dpToPx(4f));
		// The drop-down height is two thirds of the screen height, so a 1920 px screen gives 1280
		// px.
		setDropDownHeight((int)(App.getScreenHeight() / 1.5f));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setElevation(0f);
			setStateListAnimator(null);
		}

		// Posted so the background is set only after construction completes.
		post(this::applyDropDownBackground);
	}

	private void applyDropDownBackground() {
		setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.autocomplete_dropdown));
	}

	@Override
	public boolean enoughToFilter() {
		return !(getParent() instanceof TextInputLayout) || super.enoughToFilter();
	}

	public OnClickListener getOnClickListener() { return clickListener; }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		if (getParent() instanceof TextInputLayout)
			return super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP && getAdapter() != null) {
			showDropDown();
			return false;
		}

		if (getOnClickListener() != null && event.getAction() == MotionEvent.ACTION_UP) {
			getOnClickListener().onClick(this);
			return false;
		}

		return true;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}
}
