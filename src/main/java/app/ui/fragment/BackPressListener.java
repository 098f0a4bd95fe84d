/*
 * Click listener holding a RatingFragment that, on any click, calls onBackPressed on that
 * fragment's main activity and ignores the clicked view.
 */
package app.ui.fragment;

import android.view.View;

/**
 * Navigates back from the given fragment when clicked.
 */
public final class BackPressListener implements View.OnClickListener {
    public final RatingFragment fragment;

    @Override
    public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public BackPressListener(RatingFragment fragment) {
        this.fragment = fragment;
    }
}
