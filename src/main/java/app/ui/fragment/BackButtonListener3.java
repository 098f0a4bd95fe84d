package app.ui.fragment;

import android.view.View;

/**
 * Sends a click on the held SearchFragment's view to the main activity's back handling.
 */
public final class BackButtonListener3 implements View.OnClickListener {
    public final SearchFragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public BackButtonListener3(SearchFragment fragment) {
        this.fragment = fragment;
    }
}
