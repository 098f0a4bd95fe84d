/*
 * Forwards a long click on a view to the fragment's address handler. It always returns true, which
 * marks the long click as consumed.
 */
package app.ui.fragment;

import android.view.View;

public final class AddressLongClickListener implements View.OnLongClickListener {
    public final VendorDetailFragment fragment;

    public AddressLongClickListener(VendorDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.fragment.onAddressLongClick(view);
        return true;
    }
}
