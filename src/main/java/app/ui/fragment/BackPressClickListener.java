/*
 * Forwards a click on its view to the main activity of the given ChannelFragment as a back press,
 * closing that screen.
 */
package app.ui.fragment;

import android.view.View;

public final class BackPressClickListener implements View.OnClickListener {
    public final ChannelFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public BackPressClickListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }
}
