/*
 * Click listener that passes any click on to the back press of the activity holding the given
 * StoryAddFragment.
 */
package app.ui.fragment;

import android.view.View;

public final class StoryAddBackListener implements View.OnClickListener {
    public final StoryAddFragment fragment;

    @Override
	public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public StoryAddBackListener(StoryAddFragment fragment) {
        this.fragment = fragment;
    }
}
