package app.ui.fragment;

import android.view.View;

/**
 * Click listener that passes a back press to the main activity of its SearchFragment, so the tap
 * acts like Back.
 */
public final class SearchBackListener implements View.OnClickListener {
    public final SearchFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public SearchBackListener(SearchFragment fragment) {
        this.fragment = fragment;
    }
}
