/*
 * Click listener that forwards every tap to onBackPressed of the activity returned by the given
 * VendorDetailFragment's getMainActivity.
 */
package app.ui.fragment;

import android.view.View;

public final class VendorDetailBackListener implements View.OnClickListener {
    public final VendorDetailFragment fragment;

    public VendorDetailBackListener(VendorDetailFragment vendorDetailFragment) {
        this.fragment = vendorDetailFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }
}
