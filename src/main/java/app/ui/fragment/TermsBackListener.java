package app.ui.fragment;

import android.view.View;

/**
 * Click listener that passes a back press to the main activity of its TermsFragment, so a tap acts
 * like Back.
 */
public final class TermsBackListener implements View.OnClickListener {
    public final TermsFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public TermsBackListener(TermsFragment fragment) {
        this.fragment = fragment;
    }
}
