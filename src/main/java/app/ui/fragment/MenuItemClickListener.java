/*
 * Forwards every toolbar menu click to the StoryFragment's onMenuItem and returns true for all of
 * them, whatever item was clicked.
 */
package app.ui.fragment;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final StoryFragment fragment;

    public MenuItemClickListener(StoryFragment storyFragment) {
        this.fragment = storyFragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        this.fragment.onMenuItem(menuItem);
        return true;
    }
}
