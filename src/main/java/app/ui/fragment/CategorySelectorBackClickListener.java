/*
 * Click listener that hands any click to the back press of the activity holding the given
 * CategorySelectorFragment.
 */
package app.ui.fragment;

import android.view.View;

public final class CategorySelectorBackClickListener implements View.OnClickListener {
    public final CategorySelectorFragment fragment;

    @Override
	public final void onClick(View view) {
        fragment.getMainActivity().onBackPressed();
    }

    public CategorySelectorBackClickListener(CategorySelectorFragment fragment) {
        this.fragment = fragment;
    }
}
