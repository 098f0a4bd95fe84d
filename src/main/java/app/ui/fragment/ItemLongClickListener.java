/*
 * Forwards a long press on a view to the fragment's onOptionLongClick, along with the option fixed
 * when the listener was built.
 */
package app.ui.fragment;

import android.view.View;

import app.model.VendorOptionModel;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final VendorDetailFragment host;

    public final VendorOptionModel item;

    public ItemLongClickListener(VendorDetailFragment host, VendorOptionModel item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
       this.host.onOptionLongClick(this.item, view);
        // Returning true marks the long press as consumed.
        return true;
    }
}
