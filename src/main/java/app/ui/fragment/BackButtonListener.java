/*
 * Forwards a click on its view to the main activity of the given StoryFragment as a back press.
 */
package app.ui.fragment;

import android.view.View;

public final class BackButtonListener implements View.OnClickListener {
    public final StoryFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public BackButtonListener(StoryFragment fragment) {
        this.fragment = fragment;
    }
}
