package app.ui.fragment;

import android.view.View;

/**
 * Forwards the click to the host activity's back press for StoryAddFragment.
 */
public final class BackClickListener3 implements View.OnClickListener {
    public final StoryAddFragment fragment;

    @Override // android.view.View.OnClickListener
	public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public BackClickListener3(StoryAddFragment fragment) {
        this.fragment = fragment;
    }
}
