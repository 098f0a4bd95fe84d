package app.ui.fragment;

import android.view.View;

/**
 * Forwards the click to the host activity's back press for ChangeCityFragment.
 */
public final class BackClickListenerB implements View.OnClickListener {
    public final ChangeCityFragment fragment;

    @Override // android.view.View.OnClickListener
	public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public BackClickListenerB(ChangeCityFragment fragment) {
        this.fragment = fragment;
    }
}
