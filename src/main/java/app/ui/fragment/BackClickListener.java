package app.ui.fragment;

import android.view.View;

/**
 * Routes a click to the host activity's back handling, as if Back were pressed.
 */
public final class BackClickListener implements View.OnClickListener {
    public final UserSettingsFragment activity;

    @Override
    public final void onClick(View it) {
        activity.getMainActivity().onBackPressed();
    }

    public BackClickListener(UserSettingsFragment activity) {
        this.activity = activity;
    }


}
