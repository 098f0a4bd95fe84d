/*
 * Click listener that forwards every tap to onBackPressed of the activity returned by the given
 * VendorManagerStep2Fragment's getMainActivity.
 */
package app.ui.fragment;

import android.view.View;

public final class ScreenBackListener implements View.OnClickListener {
    public final VendorManagerStep2Fragment fragment;

    public ScreenBackListener(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        this.fragment = vendorManagerStep2Fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }
}
