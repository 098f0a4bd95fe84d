/*
 * Hosts the main screen. A three-page ViewPager2 is linked to a TabLayout, a toolbar menu opens a
 * popup, and two floating buttons open search and channel screens. The channel button's tag holds
 * a Boolean, set through event 2, that gates whether tab changes and event 0 may show or hide that
 * button. onEvent takes numbered events with typed data, onFirstResume picks the starting page
 * from connectivity, and handleBackPressed consults the current page's fragment first. Views are
 * bound in onViewCreated and released in onDestroy. The delayed page switch and event 1 check
 * viewPager for null before using it.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.LiveDataModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapter.PagerFragmentAdapter;
import app.ui.base.BaseFragment;

public class MainFragment extends BaseFragment {

    /**
     * These values are page positions in the pager and indexes into tabTitles.
     */
    public static final int TAB_CONTACTS = 0;
    public static final int TAB_SUGGESTION = 1;
    public static final int TAB_MY = 2;
    /**
     * Counts reselections of the TAB_MY tab. After the tenth it is set to -1000. Selecting another
     * tab resets only positive values, so the token toast cannot fire again until 1010 more
     * reselections.
     */
    public int reselectCount = 0;
    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private FloatingActionButton searchButton;
    private FloatingActionButton channelButton;
    private PagerFragmentAdapter pagerAdapter;
    private String[] tabTitles;

    /**
     * Gives the tab and its view the same fixed id for each known position, so they can be found
     * by id whatever order the tabs are created in.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(tabTitles[position]);
        if (position == TAB_CONTACTS) {
            tab.setId(R.id.tab_contacts);
            tab.view.setId(R.id.tab_contacts);
        } else if (position == TAB_SUGGESTION) {
            tab.setId(R.id.tab_suggestion);
            tab.view.setId(R.id.tab_suggestion);
        } else if (position == TAB_MY) {
            tab.setId(R.id.tab_my);
            tab.view.setId(R.id.tab_my);
        }
    }

    private void onSearchClick(View view) {
        getMainActivity().addFragment(new SearchFragment(), null, true);
    }

    private void onChannelClick(View view) {
        getMainActivity().addFragment(new ChannelFragment("-1"), null, true);
    }

    private void showMyTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(MainFragment.TAB_MY, true);
        }
    }

    private void onStateEvent(LiveDataModel state) {
        if (viewPager.getCurrentItem() != TAB_MY) {
            // The page switch is delayed 250 ms rather than done inside the event callback; it is
            // skipped if onDestroy has dropped the pager by then.
            App.getMainHandler().postDelayed(() -> showMyTab(), 250);
        }
    }

    private void onPopupItemClick(PopupWindow window, View view, BaseModel model, int position, boolean longClick) {
        // The change-city item appended in onViewCreated is the popup's only row, so position 0 is
        // that item.
        if (!(model instanceof ItemModel)) return;
        window.dismiss();
        if (position == 0) {
            getMainActivity().addFragment(new ChangeCityFragment(), null, true);
        }
    }

    private boolean onMenuItemSelected(PopupWindow window, MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.item_more) {

            // Places the popup at the top start of the screen, 8dp in from the side and 8dp below
            // the status bar.
            window.showAtLocation(
                    coordinatorLayout,
                    Gravity.START | Gravity.TOP,
                    App.dpToPx(8.0F),
                    App.getStatusBarHeight() + App.dpToPx(8.0F));
            return true;
        } else if (id == R.id.item_search) {
            // Reuses the search button's click handler, so the menu item and the button open the
            // same screen.
            searchButton.performClick();
            return true;
        } else if (id == R.id.item_my) {
            getMainActivity().addFragment(new MyFragment(), null, true);
            return true;
        }
        return false;
    }

    /**
     * Event 0 expects a Boolean (show or hide the channel button, only when its tag is true),
     * event 1 an Integer page position, and event 2 a Boolean stored as that tag. True means the
     * event was handled.
     */
    @Override
    public boolean onEvent(int event, Object data) {
        if (event == 0) {
            if ((Boolean) data) {
                if (channelButton.getTag() != null && (Boolean) channelButton.getTag()) {
                    channelButton.show();
                }
            } else {
                if (channelButton.getTag() != null && (Boolean) channelButton.getTag()) {
                    channelButton.hide();
                }
            }
            return true;
        } else if (event == 1) {
            if (viewPager != null) {
                viewPager.setCurrentItem((Integer) data, true);
            }
            return true;
        } else if (event == 2) {
            boolean isContact = (Boolean) data;
            channelButton.setTag(isContact);
            // Shows the button at once only on the contacts page. On other pages the tab listener
            // shows it when contacts is selected.
            if (isContact && viewPager.getCurrentItem() == TAB_CONTACTS) {
                channelButton.show();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        // Finds the current page's fragment by the tag "f" plus the current position. If that
        // fragment returns true and the page is not suggestion, the pager moves to suggestion and
        // false is returned. Every other case returns true.
        final BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
        if (fragment != null && fragment.handleBackPressed() && viewPager.getCurrentItem() != TAB_SUGGESTION) {
            viewPager.setCurrentItem(TAB_SUGGESTION, true);
            return false;
        }
        return true;
    }

    @Override
    public void onFirstResume() {
        super.onFirstResume();
        // Two separate checks are made. For example, when isNetworkConnected is true but
        // hasInternet is false, the suggestion page chosen here is replaced by contacts below.
        // Both switches skip animation.
        if (App.isNetworkConnected()) {
            viewPager.setCurrentItem(TAB_SUGGESTION, false);
        } else {
            viewPager.setCurrentItem(TAB_CONTACTS, false);
        }
        if (!App.hasInternet() && viewPager.getCurrentItem() == TAB_SUGGESTION) {
            viewPager.setCurrentItem(TAB_CONTACTS, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        searchButton = view.findViewById(R.id.fab_search);
        channelButton = view.findViewById(R.id.fab_channel);

        pagerAdapter = new PagerFragmentAdapter(this);
        tabTitles = new String[]{getString(R.string.contacts), getString(R.string.suggestion), getString(R.string.pezeshks)};

        // The popup is built once per view with a single change-city row, and refresh runs after
        // the append so the row is displayed.
        final PopupWindow window = App.createCategoryPopup(getMainActivity());
        final BinderAdapter adapter = App.getPopupAdapter(window);
        adapter.appendItem(new ItemModel(getString(R.string.changeCity), true));

        adapter.refresh();
        adapter.setListener((itemView, model, position, isSwitch) -> onPopupItemClick(window, itemView, model, position, isSwitch));
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(window, item));

        // With three pages, a limit of 3 keeps every page's fragment alive, so handleBackPressed's
        // tag lookup finds the page the user is on.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter.addTab(0, TAB_CONTACTS);
        pagerAdapter.addTab(1, TAB_SUGGESTION);
        pagerAdapter.addTab(2, TAB_MY);
        viewPager.setAdapter(pagerAdapter);

        // TabLayoutMediator.attach needs the pager's adapter already set, so this must follow
        // setAdapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> this.configureTab(tab, position)).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A reselect streak is broken by switching tabs, but the negative value left after
                // a trigger is kept.
                if (reselectCount > 0) {
                    reselectCount = 0;
                }
                if (tab.getPosition() == TAB_CONTACTS) {
                    if (channelButton.getTag() != null && (Boolean) channelButton.getTag()) {
                        channelButton.show();
                    }
                } else {
                    if (channelButton.getTag() != null && (Boolean) channelButton.getTag()) {
                        channelButton.hide();
                    }
                }
                // Swiping is disabled while the suggestion page is shown, so leaving it takes a
                // tab tap.
                viewPager.setUserInputEnabled(tab.getPosition() != TAB_SUGGESTION);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the last tab ten times shows the stored push token and copies it
                if (tab.getPosition() == TAB_MY) {
                    reselectCount++;
                    if (reselectCount == 10) {
                        reselectCount = -1000;
                        Toast.makeText(getAttachedContext(), "FB=>\n" + App.getPrefString("fbToken"), Toast.LENGTH_LONG).show();
                        // The toast shows whatever getPrefString returned, but only a non-null
                        // token is copied to the clipboard.
                        if (App.getPrefString("fbToken") != null) {
                            App.copyToClipboard(App.getPrefString("fbToken"));
                        }
                    }
                }
            }
        });

        searchButton.setOnClickListener(this::onSearchClick);
        channelButton.setOnClickListener(this::onChannelClick);
        // LiveData replays its last value to a new observer: an event sent before this view existed is an old one.
        LiveDataModel earlier = App.specialitySelected.getValue();
        // The comparison is by reference, so only an object other than the one present at view
        // creation triggers onStateEvent.
        App.specialitySelected.observe(getViewLifecycleOwner(), state -> { if (state != earlier) onStateEvent(state); });
    }

    @Override
    public void onDestroy() {
        // The view references are cleared here, which the delayed showMyTab and event 1 rely on
        // through their null checks.
        super.onDestroy();
        coordinatorLayout = null;
        toolbar = null;
        tabLayout = null;
        viewPager = null;
        searchButton = null;
        channelButton = null;
        pagerAdapter = null;
        tabTitles = null;
    }
}
