/*
 * Supplies ViewPager pages and their titles from two parallel arrays set through setData(); until
 * then the pager has no pages. Only the current fragment is moved to the resumed state.
 */
package app.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ui.base.BaseFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private BaseFragment[] fragments;
    private String[] titles;

    public TabPagerAdapter(@NonNull final FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.length;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(final int position) {
        // titles must hold an entry for every fragment index, since it is read without a bounds or
        // null check.
        return titles[position];
    }

    @Override
    @NonNull
    public Fragment getItem(final int position) {
        return fragments[position];
    }

    public void setData(final BaseFragment[] fragments, final String[] titles) {
        this.fragments = null;
        this.titles = null;
        this.fragments = fragments;
        this.titles = titles;
        // Both arrays are replaced before the notify, so the pager reloads its pages and titles
        // from the new data.
        notifyDataSetChanged();
    }
}
