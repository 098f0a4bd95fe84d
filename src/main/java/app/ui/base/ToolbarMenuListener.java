/*
 * Passes toolbar menu clicks to the owning fragment's onToolbarItemClick and always returns true,
 * so the toolbar treats every click as handled.
 */
package app.ui.base;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    public final BaseFragment fragment;

    public ToolbarMenuListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        fragment.onToolbarItemClick(item);
        return true;
    }
}
