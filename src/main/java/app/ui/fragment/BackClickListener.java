/*
 * Click listener that forwards a tap to the back-press handling of the activity that owns the
 * given settings fragment.
 */
package app.ui.fragment;

import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    public final UserSettingsFragment fragment;

    @Override
    public final void onClick(View it) {
        fragment.getMainActivity().onBackPressed();
    }

    public BackClickListener(UserSettingsFragment fragment) {
        this.fragment = fragment;
    }


}
