/*
 * A view click listener that sends each click to the back-press handling of the activity holding
 * the given city selector fragment.
 */
package app.ui.fragment;

import android.view.View;

public final class NavBackClickListener implements View.OnClickListener {
    public final CitySelectorFragment fragment;

    @Override
    public final void onClick(final View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public NavBackClickListener(final CitySelectorFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
