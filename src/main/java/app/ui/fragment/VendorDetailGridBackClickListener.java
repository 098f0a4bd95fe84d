/*
 * A click listener that hands a tap to the main activity of the grid screen it holds, as a back
 * press.
 */
package app.ui.fragment;

import android.view.View;

public final class VendorDetailGridBackClickListener implements View.OnClickListener {
    public final VendorDetailGridFragment fragment;

    @Override
    public final void onClick(final View view) {
        // This is the same handling that the system back key triggers.
        this.fragment.getMainActivity().onBackPressed();
    }

    public VendorDetailGridBackClickListener(final VendorDetailGridFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
