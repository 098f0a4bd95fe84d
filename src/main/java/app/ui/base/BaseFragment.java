/*
 * Base screen that finds its standard views, hosts nested child screens and releases what it
 * created when destroyed. createView inflates the layout once, and initViews takes the first
 * coordinator, app bar, collapsing toolbar, toolbar and fragment container found in it. It also
 * creates a loading view and a dialog and routes toolbar clicks into onNavigate. Child screens go
 * into the container through the child fragment manager, tagged with the back-stack count when
 * added, which is how getChildAt and getTopChildFragment find them. onAttach must run before most
 * calls, since they use the stored activity, and after onDestroy the fields are null.
 */
package app.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.activity.MainActivity;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import app.ui.search.SoftInputPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseFragment extends Fragment {
    /**
     * Set by createView and returned by getView, so initViews can scan it before the framework
     * holds the view.
     */
    public View rootView;
    private Context context;
    private MainActivity activity;
    public CoordinatorLayout coordinator;
    public AppBarLayout appBar;
    public CollapsingToolbarLayout collapsingToolbar;
    public MaterialToolbar toolbar;
    public FragmentContainerView fragmentContainer;
    public View divider;
    public LoadingView loadingView;
    public Dialog progressDialog;
    private Bundle state = new Bundle();
    /**
     * Kept so onDestroy can unregister each keyboard listener and release each repository.
     */
    private List<SoftInputPopup.OnKeyboardChangedListener> listeners = new ArrayList<>();
    private List<ApiRepository> repositories = new ArrayList<>();
    private Map<Object, ApiRepository> repositoriesByTag = new HashMap<>();
    /**
     * Counts onResume calls; only the first triggers onFirstResume.
     */
    private int resumeCount = 0;

    /**
     * Hook called from initViews with the toolbar's menu, before the click listeners are set;
     * empty here.
     */
    public void onCreateToolbarMenu(Menu menu) {

    }

    @Nullable
    private <T extends View> T findViewOfType(ViewGroup root, Class<T> viewClass) {
        if (viewClass.isInstance(root))
            return (T) root;
        else for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (viewClass.isInstance(v))
                return (T) v;
            if (v instanceof ViewGroup) {
                T found = findViewOfType((ViewGroup) v, viewClass);
                if (found != null)
                    return found;
            }
        }

        return null;
    }

    private void initViews() {
        // A set coordinator means the views were already found, so the scan is not repeated.
        if (!(getView() instanceof ViewGroup) || coordinator != null)
            return;

        ViewGroup root = (ViewGroup) getView();

        coordinator = findViewOfType(root, CoordinatorLayout.class);
        appBar = findViewOfType(root, AppBarLayout.class);
        collapsingToolbar = findViewOfType(root, CollapsingToolbarLayout.class);
        toolbar = findViewOfType(root, MaterialToolbar.class);
        fragmentContainer = findViewOfType(root, FragmentContainerView.class);
        // The divider is looked up by id, not by type; any of these fields stays null when the
        // layout lacks that view.
        divider = root.findViewById(R.id.divider_toolbar);

        loadingView = new LoadingView(root, null);
        // The screen starts out showing its content, not the loading state.
        loadingView.showContent();

        progressDialog = App.createLoadingDialog(getMainActivity());

        // Without a MaterialToolbar there is no menu hook and no navigation or item handling.
        if (toolbar != null) {
            onCreateToolbarMenu(toolbar.getMenu());
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
            toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));
        }
    }

    private void onNavigationClick(View view) {
        // Navigation clicks reach onNavigate as home-button presses, which by default go back.
        onNavigate(view.getId(), null, true);
    }

    private boolean onMenuItemSelected(MenuItem item) {
        onNavigate(item.getItemId(), item, false);
        return true;
    }

    @NonNull
    public MainActivity getMainActivity() {
        return activity;
    }

    public MenuItem addMenuItemRes(int id, int titleRes) {
        return addMenuItem(id, getString(titleRes));
    }

    public MenuItem addMenuItem(int id, String title) {
        // Returns null when the layout has no toolbar; added items are always shown as actions.
        if (toolbar != null) {
            MenuItem menuItem = toolbar.getMenu().add(0, id, 0, title);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return menuItem;
        }

        return null;
    }

    public void addListener(SoftInputPopup.OnKeyboardChangedListener listener) {
        // The local list skips duplicates and is what onDestroy unregisters from the activity's
        // popup.
        if (!listeners.contains(listener))
            listeners.add(listener);
        activity.getSoftInputPopup().addListener(listener);
    }

    public ApiRepository createRepository() {
        return createTaggedRepository(null);
    }

    public ApiRepository createTaggedRepository(Object tag) {
        // Every repository is kept for release in onDestroy; a tag also allows early release
        // through releaseRepository, and a repeated tag maps to the newest one.
        ApiRepository repository = ApiRepository.create(this);
        repositories.add(repository);
        if (tag != null)
            repositoriesByTag.put(tag, repository);
        return repository;
    }

    public boolean isAttachedWithChildren() {
        // True only while this fragment is neither detached nor being removed and its child back
        // stack has at least one entry.
        return !isDetached() && !isRemoving() && getBackStackCount() > 0;
    }

    public void releaseRepository(Object tag) {
        // Releases the repository but leaves it in both collections; an unknown tag does nothing.
        ApiRepository repository = repositoriesByTag.get(tag);
        if (repository != null)
            repository.release();
    }

    @NonNull
    public Context getAttachedContext() {
        return context;
    }

    public final View createView(@LayoutRes int layoutRes, ViewGroup parent) {
        // Inflates only on the first call, without attaching to the parent; later calls return the
        // same view.
        if (rootView == null) {
            rootView = activity.getLayoutInflater().inflate(layoutRes, parent, false);
            initViews();
        }
        return rootView;
    }

    public <T extends View> List<T> findViewsOfType(ViewGroup root, Class<T> viewClass) {
        // Unlike findViewOfType this collects every match, but it does not look inside a matching
        // group: searching for LinearLayout finds an outer one and none nested in it.
        List<T> viewsList = new ArrayList<>();
        if (viewClass.isInstance(root))
            viewsList.add((T) root);
        else for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (viewClass.isInstance(v))
                viewsList.add((T) v);
            else if (v instanceof ViewGroup)
                viewsList.addAll(findViewsOfType((ViewGroup) v, viewClass));
        }

        return viewsList;
    }

    public int getBackStackCount() {
        return getChildFragmentManager().getBackStackEntryCount();
    }

    public Bundle getState() {
        return state;
    }

    public BaseFragment getTopChildFragment() {
        // With two back-stack entries this looks up tag "1"; with none, getChildAt returns null.
        return getChildAt(getBackStackCount() -1);
    }

    public BaseFragment getChildAt(int index) {
        // Tags are the back-stack count when the child was added, so the index matches that tag; a
        // child that is not a BaseFragment makes the cast throw.
        return getBackStackCount() > 0? (BaseFragment) getChildFragmentManager().findFragmentByTag(Integer.toString(index)) : null;
    }

    public BaseFragment getGrandParentScreen() {
        // Throws NullPointerException when there is no parent fragment.
        return (BaseFragment) getParentFragment().getParentFragment();
    }

    public BaseFragment getParentScreen() {
        return (BaseFragment) getParentFragment();
    }

    public void pressBack() {
        activity.onBackPressed();
    }

    public boolean isFirstResumed() {
        // True from the first onResume until a second one happens.
        return resumeCount == 1;
    }

    public boolean handleBackPressed() {
        // Back goes to the deepest screen with child entries. The top child is asked first; if it
        // has no children of its own it returns true and one entry is popped here. Either way
        // false is returned while this screen has children.
        if (isAttachedWithChildren()) {
            if (getTopChildFragment().handleBackPressed())
                popChildFragments(false);
            //don't let parent fragment manager to handle this event!
            return false;
        }

        // True means this screen has no children to pop, so the caller may handle back itself.
        return true;
    }

    public void onFirstResume() {

    }

    /**
     * The default only handles the navigation button, by going back; menu items do nothing unless
     * a subclass overrides this.
     */
    public void onNavigate(int viewId, @Nullable MenuItem menuItem, boolean isHomeButton) {
        if (isHomeButton)
            pressBack();
    }

    public void popChildBackStack(String backStackName) {
        if (isAttachedWithChildren() && !isDetached() && !isRemoving())
            getChildFragmentManager().popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public @Nullable
    View getView() {
        // Returns the view made by createView even before the framework has stored one.
        if (rootView != null)
            return rootView;
        return super.getView();
    }

    public void popChildFragments(boolean popRootFragment) {
        if (isAttachedWithChildren() && !isDetached() && !isRemoving()) {
            // True pops the whole child back stack; false pops only the top entry.
            if (popRootFragment)
                getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            else getChildFragmentManager().popBackStack();
        }
    }

    public void setIntArgument(String key, int value) {
        state.putInt(key, value);
    }

    public void setLongArgument(String key, long value) {
        state.putLong(key, value);
    }

    public void setStringArgument(String key, String value) {
        state.putString(key, value);
    }

    public void setBooleanArgument(String key, boolean value) {
        state.putBoolean(key, value);
    }

    public void clearArguments() {
        state.clear();
    }

    public void removeListener(SoftInputPopup.OnKeyboardChangedListener listener) {
        listeners.remove(listener);
        activity.getSoftInputPopup().removeListener(listener);
    }

    public void removeSelf() {
        activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The activity must be a MainActivity or this cast throws; activity and context stay set
        // until onDestroy.
        this.activity = (MainActivity) requireActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are unregistered and repositories released before the fields are nulled;
        // afterwards, calls that use state, listeners, repositories or activity throw
        // NullPointerException.
        for (SoftInputPopup.OnKeyboardChangedListener l:listeners)
            activity.getSoftInputPopup().removeListener(l);
        for (ApiRepository r:repositories)
            r.release();
        // Tagged repositories are also in the list, so these get release called a second time.
        for (Object r:repositoriesByTag.keySet())
            releaseRepository(r);
        rootView = null;
        coordinator = null;
        appBar = null;
        collapsingToolbar = null;
        toolbar = null;
        fragmentContainer = null;
        divider = null;
        loadingView = null;
        // A dialog that is showing is dismissed so it does not outlive the screen.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        context = null;
        activity = null;
        state.clear();
        state = null;
        listeners.clear();
        listeners = null;
        repositories.clear();
        repositories = null;
        repositoriesByTag.clear();
        repositoriesByTag = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counted after super, so onFirstResume runs on the first resume only.
        resumeCount++;
        if (isFirstResumed())
            onFirstResume();
    }

    public void removeCurrentParent() {
        // Removes the parent screen, not this fragment, from the activity's manager.
        activity.getSupportFragmentManager().beginTransaction().remove(getParentScreen()).commit();
    }

    public void setTitle(String title) {
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    public final void addFragment(Fragment fragment) {
        showFragment(fragment, null, true);
    }

    public final void addFragmentToStack(Fragment fragment, @Nullable String tag) {
        showFragment(fragment, tag, true);
    }

    public void showFragment(Fragment screen, @Nullable String tag, boolean saveToStack) {
        // A screen without its own container hands the request up to the nearest ancestor that has
        // one; with neither a parent nor a container, nothing happens.
        if (getParentScreen() != null && fragmentContainer == null)
            //no container of our own: the parent screen hosts the fragment
            getParentScreen().showFragment(screen, tag, saveToStack);
        else if (fragmentContainer != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // The tag is the back-stack count before this add, such as "0" for the first child;
            // with saveToStack false the count does not grow, so the next add gets the same tag.
            ft.add(fragmentContainer.getId(), screen, Integer.toString(getBackStackCount()));
            ft.setReorderingAllowed(true);
            // Hides the current top child so only the new screen shows; popping the entry shows it
            // again.
            if (getTopChildFragment() != null)
                ft.hide(getTopChildFragment());
            if (saveToStack)
                ft.addToBackStack(tag);
            ft.commit();
        }
    }

    public final void showFragmentOptional(Fragment screen, boolean saveToStack) {
        showFragment(screen, null, saveToStack);
    }

    public boolean onToolbarItemClick(MenuItem menuItem) {
        // Every toolbar item click goes to onNavigate with isHomeButton false.
        onMenuItemSelected(menuItem);
        return true;
    }

    /**
     * The default handles no event and returns false.
     */
    public boolean onEvent(int eventType, Object param) {
        return false;
    }
}
