package app.ui.fragment;

import android.view.View;

public final class ItemLongClickListener2 implements View.OnLongClickListener {
    public final VendorDetailFragment fragment;

    public ItemLongClickListener2(VendorDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.fragment.onAddressLongClick(view);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
