/*
 * Supplies ViewPager2 pages in one of two modes: a fixed array of fragments given to the
 * constructor, or a list of tabs whose action code picks the fragment to create. When an array is
 * given, it alone sets the page count and the pages, and added tabs are ignored.
 */
package app.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import androidx.annotation.NonNull;

import app.model.ActionModel;
import app.ui.base.BaseFragment;
import app.ui.fragment.SuggestionFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.ContactsFragment;

import java.util.ArrayList;
import java.util.List;

public class PagerFragmentAdapter extends FragmentStateAdapter {

    public static final int TYPE_CONTACTS = 0;
    public static final int TYPE_SUGGESTION = 1;
    public static final int TYPE_SEARCH = 2;
    public static final int TYPE_FOURTH = 3;

    private final BaseFragment[] fragments;
    private final List<ActionModel> tabs = new ArrayList<>();

    public PagerFragmentAdapter(@NonNull final Fragment fragment) {
        this(fragment, null);
    }

    public PagerFragmentAdapter(@NonNull final Fragment fragment, final BaseFragment[] fragments) {
        super(fragment);
        this.fragments = fragments;
    }

    @Override
    @NonNull
    public Fragment createFragment(final int position) {
        if (fragments != null) {
            // The same fragment instance from the array is returned each time this position is
            // created.
            return fragments[position];
        } else {
            // TYPE_FOURTH and any unknown action fall through to a plain BaseFragment.
            switch (tabs.get(position).getAction()) {
                case TYPE_CONTACTS:
                    return new ContactsFragment();

                case TYPE_SUGGESTION:
                    return new SuggestionFragment();

                case TYPE_SEARCH:
                    return new SearchFragment();

                default:
                    return new BaseFragment();
            }
        }
    }

    /**
     * Only appends the tab and sends no change notification, so tabs should be added before the
     * pager reads the count.
     */
    public void addTab(final int title, final int action) {
        tabs.add(new ActionModel(title, action));
    }

    @Override
    public int getItemCount() {
        if (fragments != null) {
            return fragments.length;
        } else {
            return tabs.size();
        }
    }

    @Override
    public long getItemId(final int position) {
        return super.getItemId(position);
    }
}
