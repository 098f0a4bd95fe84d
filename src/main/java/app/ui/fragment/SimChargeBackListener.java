/*
 * Click listener that forwards every tap to onBackPressed of the activity returned by the given
 * SimChargeFragment's getMainActivity.
 */
package app.ui.fragment;

import android.view.View;

public final class SimChargeBackListener implements View.OnClickListener {
    public final SimChargeFragment fragment;

    public SimChargeBackListener(SimChargeFragment simChargeFragment) {
        this.fragment = simChargeFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }
}
