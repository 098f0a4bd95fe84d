package app.ui.fragment;

import android.view.View;

/**
 * Click listener that passes a back press to the main activity of its SupportFragment, so the tap
 * acts like Back.
 */
public final class SupportBackListener implements View.OnClickListener {
    public final SupportFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public SupportBackListener(SupportFragment fragment) {
        this.fragment = fragment;
    }
}
