/*
 * Touch listener for the story pager that hands each event to the player's dispatchTouch and
 * always returns false, leaving the event unconsumed.
 */
package app.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

public final class StoryTouchListener implements View.OnTouchListener {
    public final StoryPlayerFragment storyPlayer;

    public StoryTouchListener(final StoryPlayerFragment storyPlayer) {
        super();
        this.storyPlayer = storyPlayer;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        this.storyPlayer.dispatchTouch(view, motionEvent);
        return false;
    }
}
