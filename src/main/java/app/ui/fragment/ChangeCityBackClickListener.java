/*
 * Click listener that sends any click, whichever view it came from, to the back press of the
 * activity behind the given ChangeCityFragment.
 */
package app.ui.fragment;

import android.view.View;

public final class ChangeCityBackClickListener implements View.OnClickListener {
    public final ChangeCityFragment fragment;

    @Override
	public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public ChangeCityBackClickListener(ChangeCityFragment fragment) {
        this.fragment = fragment;
    }
}
