/*
 * Click listener that sends a back press to the main activity of the VendorManagerFragment it
 * holds, whichever view was clicked.
 */
package app.ui.fragment;

import android.view.View;

public final class VendorManagerBackClickListener implements View.OnClickListener {
    public final VendorManagerFragment fragment;

    public VendorManagerBackClickListener(VendorManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }
}
