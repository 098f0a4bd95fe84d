/*
 * Click listener that, on any click, gets the main activity of the CommentManagerFragment it was
 * built with and calls onBackPressed there; the clicked view is ignored.
 */
package app.ui.fragment;

import android.view.View;

/**
 * Navigates back from the given fragment when clicked.
 */
public final class CommentManagerBackClickListener implements View.OnClickListener {
    public final CommentManagerFragment fragment;

    @Override
    public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public CommentManagerBackClickListener(CommentManagerFragment fragment) {
        this.fragment = fragment;
    }
}
