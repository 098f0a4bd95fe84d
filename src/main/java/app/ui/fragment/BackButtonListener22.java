package app.ui.fragment;

import android.view.View;

/**
 * Sends a click on the held SupportFragment's view to the main activity's back handling.
 */
public final class BackButtonListener22 implements View.OnClickListener {
    public final SupportFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public BackButtonListener22(SupportFragment fragment) {
        this.fragment = fragment;
    }
}
