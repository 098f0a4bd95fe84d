/*
 * Toolbar navigation click listener that sends a back press to the main activity of the
 * VendorManagerStep2Fragment it was built with.
 */
package app.ui.fragment;

import android.view.View;

public final class VendorManagerStep2NavigationClickListener implements View.OnClickListener {

    public final VendorManagerStep2Fragment fragment;

    public VendorManagerStep2NavigationClickListener(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        this.fragment = vendorManagerStep2Fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }
}
