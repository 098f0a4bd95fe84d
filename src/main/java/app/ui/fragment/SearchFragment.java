/*
 * Runs a search screen with a search box, a filter dialog and a two-page pager of result lists,
 * and passes user actions to the pages through a shared list of SearchListener callbacks. Typing
 * reaches each listener twice: onTextInput right away through SearchTextWatcher, and
 * onQueryChanged after a 500 ms debounce. A page therefore clears itself at once and loads only
 * when the text settles. Filter data is fetched from the API, and picking an item in the dialog
 * records its id, rebuilds the chips and broadcasts onFiltersChanged. Changing tab clears the
 * selections and broadcasts onTabChanged, while each ResultsFragment keeps its own query, filters
 * and paging state and loads pages through ApiRepository.search.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.viewpager2.widget.ViewPager2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.core.os.HandlerCompat;
import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.AutoCompleteView;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.LiveDataModel;
import app.model.LoadingModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapter.ItemListAdapter;
import app.ui.adapter.PagerFragmentAdapter;
import app.ui.adapters.BannerDelegate;
import app.ui.adapters.ListDelegate;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.TitleAdapter;
import app.ui.adapters.VendorAdapter;
import app.ui.base.BaseFragment;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment {

    /**
     * Pager positions. tabTitles puts the vendors string at 0 and the pezeshks string at 1 to
     * match, and onViewCreated opens the screen on TAB_SPECIALISTS.
     */
    public static final int TAB_VENDORS = 0;
    public static final int TAB_SPECIALISTS = 1;

    private FloatingActionButton filterButton;
    private Dialog filterDialog;
    /**
     * Shared by the tab and OK handlers to animate chip and layout changes; onViewCreated sets it
     * to 250 ms.
     */
    private AutoTransition transition = new AutoTransition();

    private PagerFragmentAdapter pagerAdapter;

    /**
     * One page per tab, created fresh in onViewCreated. The tab listener walks this array to reset
     * each page's scroll distance.
     */
    private ResultsFragment[] fragments;
    private ViewPager2 viewPager;
    private EditText searchEdit;
    private TabLayout tabLayout;

    private CoordinatorLayout coordinator;

    private MaterialToolbar toolbar;

    private HorizontalScrollView chipScroll;
    private ChipGroup chipGroup;
    /**
     * Becomes true only when the filter request succeeds. Until then the filter button calls
     * loadFilters again instead of opening the dialog.
     */
    private boolean filtersLoaded = false;

    /**
     * Each ResultsFragment adds one listener the first time it builds its view. The tab listener,
     * the text watcher, the debounced stream and the chip handlers all iterate it, and onDestroy
     * clears and nulls it.
     */
    private List<SearchListener> listeners = new ArrayList<>();
    /**
     * The filter dialog's field views and layouts are assigned only in loadFilters' onSuccess and
     * stay null before that. This is why onTabSelected checks categoryView before posting layout
     * changes.
     */
    private AutoCompleteView provinceView;
    private AutoCompleteView cityView;
    private AutoCompleteView categoryView;
    private AutoCompleteView subcategoryView;
    private ViewGroup itemLayout;
    private TextInputLayout categoryLayout;
    /**
     * Set in onTabSelected by comparing the tab's text with the pezeshks string. Pages read it
     * through isSpecialistTab for every request, and the OK handler uses it to skip the category
     * chip.
     */
    private boolean specialistTab = false;

    /**
     * Raw arrays from the filter response. The item click listeners index them by the dropdown
     * position, and the adapters are filled in array order.
     */
    private JsonArray provinces;
    private JsonArray categories;

    /**
     * Selected filter ids, where -1 means none. They are sent unchanged in every onFiltersChanged
     * and reset to -1 on each tab change.
     */
    private int selectedProvince = -1;
    private int selectedCity = -1;
    private int selectedCategory = -1;
    private int selectedSubcategory = -1;

    private String[] tabTitles;

    /**
     * Sort values start empty and are passed unchanged through every onFiltersChanged call made
     * here.
     */
    private String sortKey = "";
    private String sortRating = "";
    private String sortSave = "";
    private String sortSeen = "";
    /**
     * Received in onSubscribe of the debounced text stream; onDestroy disposes it so no further
     * query values are delivered.
     */
    private io.reactivex.rxjava3.disposables.Disposable disposable;

    /**
     * Event 0 comes from a page's scroll listener with a Boolean and shows or hides the filter
     * button. Every other type returns false, which leaves it unhandled here.
     */
    @Override
    public boolean onEvent(int type, Object object) {
        if (type == 0) {
            if ((boolean) object)
                filterButton.show();
            else
                filterButton.hide();
            return true;
        }
        return false;
    }

    /**
     * Looks up the child fragment tagged "f" plus the current pager position. ResultsFragment
     * always reports the back press as handled. So on a page other than TAB_SPECIALISTS this
     * switches to TAB_SPECIALISTS and returns false, and on TAB_SPECIALISTS, or when no fragment
     * is found, it returns true.
     */
    @Override
    public boolean handleBackPressed() {
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
        boolean handled;
        if (fragment != null) {
            handled = fragment.handleBackPressed();
            if (handled) {
                if (viewPager.getCurrentItem() != TAB_SPECIALISTS) {
                    viewPager.setCurrentItem(TAB_SPECIALISTS, true);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    /**
     * One page of results. It builds its whole view in code on the first onCreateView and keeps
     * its own query, filters, sorts, paging and request.
     */
    public static class ResultsFragment extends BaseFragment {

        private SearchFragment searchFragment;
        private BinderAdapter adapter;
        private BinderAdapter.PaginationScrollListener scrollListener;
        private LoadingView loadingView;
        private FrameLayout frameLayout;
        private RecyclerView recyclerView;
        private TextView emptyView;
        private ApiRepository apiRepository;
        /**
         * The query of the last request this page made, initially empty. onTextInput and
         * onQueryChanged compare new text against it.
         */
        private String query = "";

        /**
         * Copied from onFiltersChanged while the page is resumed, and reset to -1 and empty
         * strings by onTabChanged.
         */
        private int filterProvince = -1;
        private int filterCity = -1;
        private int filterCategory = -1;
        private int filterSubcategory = -1;

        private String sort = "";
        private String sortRating = "";
        private String sortSave = "";
        private String sortSeen = "";

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            // The view is built only while frameLayout is null, so later calls return the same
            // layout and the SearchListener below is registered once until onDestroy nulls
            // frameLayout.
            if (frameLayout == null) {

                // Assumes the parent screen is a SearchFragment; the cast fails otherwise.
                searchFragment = (SearchFragment) getParentScreen();

                Context context = null;

                if (container != null)
                    context = container.getContext();
                else
                    context = getAttachedContext();

                frameLayout = new FrameLayout(context);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                recyclerView = new RecyclerView(context);
                recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                recyclerView.setClipToPadding(false);
                // The divider gets a 76 dp inset on one side, with the two arguments swapped for
                // right-to-left layouts.
                recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView, App.dpToPx(App.isRtl() ? 0 : 76), App.dpToPx(App.isRtl() ? 76 : 0), false));
                frameLayout.addView(recyclerView);

                emptyView = new TextView(context);
                emptyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                emptyView.setText("متاسفیم نتیجه ای برای جستجوی شما پیدا نکردیم،اما سعی میکنیم بزودی مخاطب شما را داشته باشیم.");
                emptyView.setTextColor(getResources().getColor(R.color.gray));
                emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                emptyView.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
                // Starts hidden. loadResults hides it again before each request, and onSuccess
                // shows it only when the adapter reports no items.
                emptyView.setVisibility(View.GONE);

                frameLayout.addView(emptyView);

                // Registers one binder per kind of row the results can contain, then refreshes
                // once so the list starts empty.
                adapter = new BinderAdapter(recyclerView);
                adapter.registerBinder(new VendorAdapter());
                adapter.registerBinder(new BannerDelegate());
                adapter.registerBinder(new ListDelegate());
                adapter.registerBinder(new TitleAdapter());
                adapter.registerBinder(new LoadingDelegate());
                adapter.refresh();

                adapter.setListener((view, item, position, longClick) ->

                        onItemClick(view, item, position, longClick));

                // The loading view covers the frame for first-page loading and errors; its retry
                // reloads the page the scroll listener is on.
                loadingView = new LoadingView(frameLayout, null);
                loadingView.setOnRetryClick(view -> loadResults());

                // Later pages load here as the user scrolls. Page 0 is loaded by onResume, filter
                // changes and query changes, which is why loadPage skips it. onVisibilityChanged
                // is sent to the parent as event 0 to show or hide the filter button.
                recyclerView.addOnScrollListener(scrollListener = new BinderAdapter.PaginationScrollListener() {
                    @Override
                    public void onVisibilityChanged(boolean shown) {

                        getParentScreen().onEvent(0, shown);
                    }

                    @Override
                    public void loadPage(int page) {
                        if (page > 0)
                            loadResults();

                    }
                });

                // Registered in the parent's shared list, so every page receives every broadcast
                // and filters it by its own state.
                searchFragment.getListeners().add(new SearchListener() {

                    @Override
                    public void onFiltersChanged(int provinceId, int cityId, int categoryId, int subcategoryId,
                                                 String sort, String sortRating, String sortSave, String sortSeen) {
                        // A page that is not resumed ignores the change and keeps its old filters,
                        // so only the visible page reloads.
                        if (!isResumed())
                            return;

                        {
                            filterProvince = provinceId;
                            filterCity = cityId;
                            filterCategory = categoryId;
                            filterSubcategory = subcategoryId;

                            ResultsFragment.this.sort = sort;
                            ResultsFragment.this.sortRating = sortRating;
                            ResultsFragment.this.sortSave = sortSave;
                            ResultsFragment.this.sortSeen = sortSeen;

                            // Clearing and resetting to page 0 before loading makes loadResults
                            // show the full-screen loading view and request from the start.
                            adapter.getItems().clear();
                            adapter.refresh();
                            scrollListener.resetToPage(0);
                            loadResults();
                        }
                    }

                    @Override
                    public void onTabChanged(int pageNumber) {
                        filterProvince = -1;
                        filterCity = -1;
                        filterCategory = -1;
                        filterSubcategory = -1;
                        sort = "";
                        sortRating = "";
                        sortSave = "";
                        sortSeen = "";
                    }

                    @Override
                    public void onQueryChanged(String q) {

                        if (!isResumed())
                            return;

                        // Loads only when the settled text differs from the last requested query.
                        // For example, after "ab" has loaded, typing "c" and pausing sets query to
                        // "abc". onTextInput has already reset the page to 0, so the load starts
                        // from the top.
                        if (!TextUtils.equals(q, query)) {


                            query = q;

                            loadResults();

                        }
                    }

                    @Override
                    public void onTextInput(String q) {

                        if (!isResumed())
                            return;

                        // query is not updated here, so this compares against the last loaded
                        // query. The list is cleared and loading shown, but the request is left to
                        // onQueryChanged. Text back at the loaded query after such a clear (a letter
                        // typed and deleted within the pause) settles there as no change, so that
                        // query is loaded again here.
                        if (!TextUtils.equals(q, query)) {
                            // The list is cleared only when it shows something, which avoids a
                            // needless refresh on repeated keystrokes.
                            if (adapter.getItemCount() > 0) {
                                adapter.getItems().clear();
                                adapter.refresh();
                            }

                            // Resetting the page here makes the request later started by
                            // onQueryChanged fetch page 0 behind the full-screen loading view.
                            scrollListener.resetToPage(0);
                            loadingView.showLoading();
                            // A page of the earlier text still on its way no longer lands in the cleared list.
                            if (apiRepository != null) apiRepository.release();
                            apiRepository = null;
                        } else if (apiRepository == null)
                            loadResults();


                    }
                });
            }

            return frameLayout;
        }


        /**
         * LoadingModel items retry the load. A vendor's report view opens ReportFragment with the
         * current query and filters as JSON. A long press opens the quick-access contact
         * when it is non-blank. Any other tap opens the vendor's details.
         */
        private void onItemClick(View view, BaseModel item, int position, boolean longClick) {

            // A loading or error footer row is a LoadingModel, so tapping it retries the current
            // page.
            if (item instanceof LoadingModel) {
                loadResults();
            } else if (item instanceof VendorModel) {
                if (view.getId() == R.id.parent_report) {
                    // If a put fails, the trace is printed and the report opens with whatever keys
                    // were added before it.
                    JSONObject jsonObject = new JSONObject();
                    try {

                        jsonObject.put("searchQuery", query);
                        jsonObject.put("filterProvince", filterProvince);
                        jsonObject.put("filterCity", filterCity);
                        jsonObject.put("filterCategory", filterCategory);
                        jsonObject.put("filterSubcategory", filterSubcategory);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getMainActivity().addFragment(new ReportFragment(ReportFragment.MODE_SEARCH, jsonObject.toString()), null, true);
                } else if (longClick) {
                    if (App.isNonBlankString(((VendorModel) item).getQuickAccess()))
                        App.openContact(getMainActivity(), ((VendorModel) item).getQuickAccess());
                } else {
                    getMainActivity().addFragment(new VendorDetailFragment(((VendorModel) item).getToken()), null, true);
                }
            }
        }

        /**
         * Page 0 uses the full-screen loading view, and later pages use a loading row at the end
         * of the list. Any earlier request is released before the new one is built from the
         * current query, filters, sorts, page number and the parent's tab flag.
         */
        private void loadResults() {
            emptyView.setVisibility(View.GONE);
            if (scrollListener.getCurrentPage() > 0)
                adapter.addLoadingAtEnd();
            else
                loadingView.showLoading();

            if (apiRepository != null) {
                apiRepository.release();
                apiRepository = null;
            }

            apiRepository = ApiRepository.create(this).search(query, searchFragment.isSpecialistTab(), scrollListener.getCurrentPage(),
                    filterProvince, filterCity, filterCategory, filterSubcategory,
                    sort, sortRating, sortSave, sortSeen);

            apiRepository.execute(new ApiRepository.ApiCallback() {
                @Override
                public void onSuccess(JsonElement response) {

                    // Removes the same indicator that was shown for this page: the footer row for
                    // later pages, or the full-screen view for page 0.
                    if (scrollListener.getCurrentPage() > 0) {
                        adapter.removeProgress();
                    } else {
                        loadingView.showContent();
                    }

                    // Parsed items are appended, so each later page extends the list rather than
                    // replacing it.
                    adapter.getItems().addAll(App.parseItems(response));

                    // The empty check uses the raw response array rather than the parsed items, so
                    // the response must be a JSON array.
                    int size = response.getAsJsonArray().size();
                    boolean hasPlaceholder = false;

                    // An empty page adds a single placeholder item of subview type 22
                    if (size == 0) {

                        // Searching the list first means repeated empty pages, such as scrolling
                        // past the last page, add at most one placeholder.
                        for (BaseModel item : adapter.getItems()) {
                            if (item.getSubviewType() == 22) {
                                hasPlaceholder = true;
                                break;
                            }
                        }

                        if (!hasPlaceholder) {
                            BaseModel item = new VendorModel();
                            item.setSubviewType(22);
                            adapter.getItems().add(item);
                        }
                    }

                    adapter.refresh();

                    // Shown only when the adapter reports no items after the refresh.
                    emptyView.setVisibility(adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onError(Throwable t) {
                    // On later pages the loaded items stay and an error row is added at the end;
                    // on page 0 the full-screen error with its retry replaces the content.
                    if (scrollListener.getCurrentPage() > 0)
                        adapter.addErrorAtEnd();
                    else
                        loadingView.showError();
                }
            });
        }

        /**
         * Nulling frameLayout makes a later onCreateView build a fresh view, adapter and listener.
         * Releasing the request stops it from reaching the nulled views.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            searchFragment = null;
            frameLayout = null;
            recyclerView = null;
            emptyView = null;
            adapter = null;
            loadingView = null;
            if (apiRepository != null) {
                apiRepository.release();
                apiRepository = null;
            }
        }


        /**
         * Always reports the back press as handled; the parent uses this in its own
         * handleBackPressed.
         */
        @Override
        public boolean handleBackPressed() {
            return true;
        }

        /**
         * Puts this page's query back into the shared search box before resuming, so the box
         * matches the page on screen. Setting the text runs the watcher, and the first resume also
         * loads page 0 directly.
         */
        @Override
        public void onResume() {

            searchFragment.getSearchEdit().setText(query);
            super.onResume();

            if (isFirstResumed())
                loadResults();

        }

        BinderAdapter.PaginationScrollListener getScrollListener() {
            return scrollListener;
        }
    }

    /**
     * Undoes the soft-input change made in onViewCreated and removes the main-thread posts tagged
     * with this screen, such as the delayed text from showSearchText. It then drops its views and
     * state and disposes the text subscription.
     */
    @Override
    public void onDestroy() {
        App.setSoftInputResize(getMainActivity(), true);
        super.onDestroy();
        App.getMainHandler().removeCallbacksAndMessages(this);
        coordinator = null;
        toolbar = null;
        searchEdit = null;
        chipScroll = null;
        chipGroup = null;
        tabLayout = null;
        viewPager = null;
        filterButton = null;
        pagerAdapter = null;
        transition = null;
        filterDialog = null;
        listeners.clear();
        listeners = null;
        tabTitles = null;
        selectedProvince = -1;
        selectedCity = -1;
        selectedCategory = -1;
        selectedSubcategory = -1;
        sortKey = null;
        sortRating = null;
        sortSave = null;
        sortSeen = null;
        disposable.dispose();
        disposable = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinator = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);

        searchEdit = view.findViewById(R.id.edt_search);
        chipScroll = view.findViewById(R.id.chipScrollView);
        chipGroup = view.findViewById(R.id.chipGroup);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        filterButton = view.findViewById(R.id.fab_filter);


        // Two new pages are built for each view, and the pager adapter receives this same array.
        fragments = new ResultsFragment[]{new ResultsFragment(), new ResultsFragment()};

        tabTitles = new String[]{getString(R.string.vendors), getString(R.string.pezeshks)};

        // 250 ms is used for every delayed transition on this screen.
        transition.setDuration(250);

        // Created once per view. loadFilters and onTabSelected look up its fields by id.
        filterDialog = App.createFilterBottomDialog(getMainActivity());

        TransitionManager.beginDelayedTransition(coordinator, transition);

        toolbar.setNavigationOnClickListener(v -> {

            getMainActivity().onBackPressed();
        });

        searchEdit.setBackground(App.createRoundedDrawable(getResources().getColor(R.color.white), App.dpToPx(21)));

        App.tintSelectHandles(searchEdit,  getResources().getColor(R.color.lightGray));
        App.disableSelectionActionMode(searchEdit);

        pagerAdapter = new PagerFragmentAdapter(this, fragments);

        // An offscreen limit of 2 keeps both pages alive. Swiping is disabled, so pages change
        // only through the tab layout or setCurrentItem.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setUserInputEnabled(false);

        // The tab layout is hidden but still linked to the pager, so setCurrentItem selects the
        // matching tab and runs onTabSelected.
        tabLayout.setVisibility(View.GONE);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(tabTitles[position]);
        }).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // On the pezeshks tab the category field is hidden and the subcategory hint changes.
            // The relayout calls make the dialog's item layout resize around the hidden field.
            private void applySpecialistTab() {
                categoryLayout.setVisibility(View.GONE);
                categoryLayout.requestLayout();
                categoryView.requestLayout();
                itemLayout.requestLayout();
                itemLayout.invalidate();
                subcategoryView.setHint("انتخاب تخصص");
            }

            private void applyCategoryTab() {
                categoryLayout.setVisibility(View.VISIBLE);
                categoryLayout.requestLayout();
                categoryView.requestLayout();
                itemLayout.requestLayout();
                itemLayout.invalidate();
                subcategoryView.setHint("زیر دسته");
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Posted only once the dialog fields exist, that is after the filter data arrived.
                // loadFilters applies the same layout itself when it succeeds.
                if (tab.getPosition() == TAB_SPECIALISTS) {

                    if (categoryView != null)
                        App.getMainHandler().post(() -> applySpecialistTab());

                } else {

                    if (categoryView != null)
                        App.getMainHandler().post(() -> applyCategoryTab());
                }

                // Read from the dialog each time rather than from the fields, which stay null
                // until the filter data arrives.
                AutoCompleteView provinceView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_province)).getEditText();
                AutoCompleteView cityView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_city)).getEditText();
                AutoCompleteView categoryView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_category)).getEditText();
                AutoCompleteView subcategoryView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_subcategory)).getEditText();

                // The flag is set from the tab's title text rather than its position.
                specialistTab = tab.getText().equals(getString(R.string.pezeshks));

                TransitionManager.beginDelayedTransition(coordinator, transition);

                // Every tab change starts from no filters: the ids are reset, the chips are
                // removed and the field texts are cleared. The city and subcategory lists are
                // dropped because they depend on the province and category.
                selectedProvince = -1;
                selectedCity = -1;
                selectedCategory = -1;
                selectedSubcategory = -1;

                chipGroup.removeAllViews();

                provinceView.setText("");
                cityView.setText("");
                cityView.setAdapter(null);
                categoryView.setText("");
                subcategoryView.setText("");
                subcategoryView.setAdapter(null);

                // On the pezeshks tab the category is fixed to id 14 and only its subcategories are offered
                if (specialistTab && categoryView.getAdapter() != null) {

                    // The adapter index i is also used for categories, which works because
                    // loadFilters filled the adapter in array order.
                    ItemListAdapter categoryAdapter = (ItemListAdapter) categoryView.getAdapter();

                    for (int i = 0; i < categoryAdapter.getCount(); i++) {


                        if (categoryAdapter.getItem(i).getId() == 14) {

                            JsonArray subcategories = categories.get(i).getAsJsonObject().get("subcategories").getAsJsonArray();


                            ItemListAdapter adapter = new ItemListAdapter(getAttachedContext());

                            for (int m = 0; m < subcategories.size(); m++) {

                                JsonObject subcategory = subcategories.get(m).getAsJsonObject();
                                adapter.addTitledItem(subcategory.get("title").getAsString(), subcategory.get("id").getAsInt());

                            }

                            subcategoryView.setAdapter(adapter);
                            subcategoryView.setText("");
                            categoryView.setText(getString(R.string.pezeshks));
                            // The fixed category is shown and locked; the else branch re-enables
                            // the field on the other tab.
                            categoryView.setEnabled(false);
                            break;
                        }
                    }
                } else
                    categoryView.setEnabled(true);

                // Shown again because scrolling on the previous page may have hidden it.
                filterButton.show();

                for (ResultsFragment fragment : fragments) {

                    if (fragment != null && fragment.getScrollListener() != null)

                        fragment.getScrollListener().resetScrollDistance();
                }

                // Pages reset their filters but do not reload here.
                for (SearchListener listener : getListeners()) {

                    listener.onTabChanged(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Starting without animation still runs onTabSelected through the mediator. The filter
        // data has not arrived at this point, so loadFilters repeats the pezeshks setup when it
        // does.
        viewPager.setCurrentItem(TAB_SPECIALISTS, false);

        // The watcher emits the whole text after each change, and debounce passes on only the last
        // value of a 500 ms pause. For example, "a", "ab" and "abc" typed within 500 ms arrive
        // once as "abc". Values are delivered on the main thread.
        Observable.<String>create(emitter -> searchEdit.addTextChangedListener(new SearchTextWatcher(this, emitter)))
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.core.Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull io.reactivex.rxjava3.disposables.Disposable subscription) {
                        disposable = subscription;
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                        for (SearchListener listener : listeners) {
                            listener.onQueryChanged(s.startsWith("-..EMPTY..-") ? "" : s);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Opens the dialog once the filter data has loaded; before that, or after a failed load, a
        // tap retries the request.
        filterButton.setOnClickListener(v -> {

            if (filtersLoaded)
                filterDialog.show();
            else
                loadFilters();
        });

        // The filter request starts at once, so the dialog is usually ready by the first tap.
        loadFilters();

        // onDestroy sets this back to true.
        App.setSoftInputResize(getMainActivity(), false);

        // Tied to the view lifecycle, so events stop when the view is destroyed. The event data
        // must be a String.
        // LiveData replays its last value to a new observer: an event sent before this view
        // existed is an old one and is not put into the box.
        LiveDataModel earlier = App.specialitySelected.getValue();
        App.specialitySelected.observe(getViewLifecycleOwner(), liveDataModel -> { if (liveDataModel != earlier) showSearchText(liveDataModel); });

    }

    /**
     * Returns null for blank text, so callers must check the chip before using it. A non-null chip
     * is already added to chipGroup, and tapping it reopens the filter dialog.
     */
    private Chip createChip(String text) {
        if (!App.isNonBlankString(text))
            return null;
        Chip chip = new Chip(chipGroup.getContext());
        chip.setText(text);
        chip.setChipDrawable(ChipDrawable.createFromResource(requireContext(), R.xml.standalone_chip));
        chip.setId(ViewCompat.generateViewId());
        chip.setCheckedIconVisible(false);
        chip.setCloseIconVisible(true);
        chip.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        chip.setChipBackgroundColorResource(R.color.white);
        chip.setChipStrokeWidth(App.dpToPx(0));
        chip.setChipStrokeColorResource(R.color.ltGray);
        chip.setTextColor(Color.BLACK);

        chip.setEnsureMinTouchTargetSize(false);
        // Elevation and the state list animator exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            chip.setElevation(0);
            chip.setStateListAnimator(null);
        }

        chip.setOnClickListener(v -> {
            filterDialog.show();
        });

        chip.setOnCheckedChangeListener((buttonView, isChecked) -> {

        });

        chipGroup.addView(chip);

        return chip;
    }

    /**
     * While the request runs, the filter button shows a white spinner and ignores taps.
     */
    private void loadFilters() {
        filterButton.setClickable(false);
        filterButton.setImageDrawable(null);


        CircularProgressDrawable progress = new CircularProgressDrawable(getAttachedContext());
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        progress.setStrokeWidth(App.dpToPx(2.5f));
        progress.setColorSchemeColors(getResources().getColor(R.color.white));
        progress.start();

        filterButton.setImageDrawable(progress);

        ApiRepository.create(this).filterData().execute(new ApiRepository.ApiCallback() {

            private void applySpecialistTab() {
                categoryLayout.setVisibility(View.GONE);
                categoryLayout.requestLayout();
                categoryView.requestLayout();
                itemLayout.requestLayout();
                itemLayout.invalidate();
                subcategoryView.setHint("انتخاب تخصص");
            }

            private void applyCategoryTab() {
                categoryLayout.setVisibility(View.VISIBLE);
                categoryLayout.requestLayout();
                categoryView.requestLayout();
                itemLayout.requestLayout();
                itemLayout.invalidate();
                subcategoryView.setHint("زیر دسته");
            }

            @Override
            public void onSuccess(JsonElement response) {

                // Restores the filter icon and makes the button tappable again.
                filterButton.setClickable(true);

                progress.stop();
                filterButton.setImageDrawable(null);
                filterButton.setImageResource(R.drawable.ic_filter);

                // The fields are assigned here, and their non-null categoryView is what later lets
                // onTabSelected post layout changes.
                itemLayout = filterDialog.findViewById(R.id.layout_item);
                categoryLayout = filterDialog.findViewById(R.id.til_category);
                provinceView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_province)).getEditText();
                cityView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_city)).getEditText();
                categoryView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_category)).getEditText();
                subcategoryView = (AutoCompleteView) ((TextInputLayout) filterDialog.findViewById(R.id.til_subcategory)).getEditText();

                MaterialButton okButton = filterDialog.findViewById(R.id.btn_ok);
                MaterialButton cancelButton = filterDialog.findViewById(R.id.btn_cancel);

                // Posted so the layout change runs on a later main-thread turn, matching how
                // onTabSelected applies it.
                if (viewPager.getCurrentItem() == TAB_SPECIALISTS) {
                    App.getMainHandler().post(() -> applySpecialistTab());
                } else {
                    App.getMainHandler().post(() -> applyCategoryTab());
                }


                // The response must be an object with provinces and categories arrays. Each
                // province needs name, id and cities, and each category needs title, id and
                // subcategories.
                provinces = response.getAsJsonObject().get("provinces").getAsJsonArray();
                categories = response.getAsJsonObject().get("categories").getAsJsonArray();


                ItemListAdapter provinceAdapter = new ItemListAdapter(getAttachedContext());
                ItemListAdapter categoryAdapter = new ItemListAdapter(getAttachedContext());

                for (int m = 0; m < provinces.size(); m++) {

                    JsonObject object = provinces.get(m).getAsJsonObject();
                    provinceAdapter.addTitledItem(object.get("name").getAsString(), object.get("id").getAsInt());

                }

                for (int m = 0; m < categories.size(); m++) {
                    JsonObject object = categories.get(m).getAsJsonObject();
                    categoryAdapter.addTitledItem(object.get("title").getAsString(), object.get("id").getAsInt());
                }

                provinceView.setAdapter(provinceAdapter);
                categoryView.setAdapter(categoryAdapter);

                // Choosing an item applies it at once through a tagged click on the OK button
                provinceView.setOnItemClickListener((parent, view, position, id) -> {
                    // Choosing a province rebuilds the city list from that province's cities and
                    // clears the city text.
                    ItemModel item = (ItemModel) parent.getItemAtPosition(position);

                    selectedProvince = item.getId();

                    JsonObject json = provinces.get(position).getAsJsonObject();
                    JsonArray cities = json.get("cities").getAsJsonArray();
                    ItemListAdapter adapter = new ItemListAdapter(getAttachedContext());
                    for (int k = 0; k < cities.size(); k++) {
                        JsonObject city = cities.get(k).getAsJsonObject();
                        adapter.addTitledItem(city.get("name").getAsString(), city.get("id").getAsInt());
                    }
                    cityView.setAdapter(adapter);
                    cityView.setText("");

                    // The true tag tells the OK handler to apply the filters but keep the dialog
                    // open.
                    okButton.setTag(true);
                    okButton.performClick();
                });
                cityView.setOnItemClickListener((parent, view, position, id) -> {

                    ItemModel item = (ItemModel) parent.getItemAtPosition(position);

                    selectedCity = item.getId();

                    okButton.setTag(true);
                    okButton.performClick();
                });
                categoryView.setOnItemClickListener((parent, view, position, id) -> {

                    ItemModel item = (ItemModel) parent.getItemAtPosition(position);

                    selectedCategory = item.getId();

                    // Choosing a category rebuilds the subcategory list from that category and
                    // clears the subcategory text.
                    JsonObject category = categories.get(position).getAsJsonObject();
                    JsonArray subcategories = category.get("subcategories").getAsJsonArray();


                    ItemListAdapter adapter = new ItemListAdapter(getAttachedContext());

                    for (int m = 0; m < subcategories.size(); m++) {
                        JsonObject subcategory = subcategories.get(m).getAsJsonObject();
                        adapter.addTitledItem(subcategory.get("title").getAsString(), subcategory.get("id").getAsInt());
                    }

                    subcategoryView.setAdapter(adapter);
                    subcategoryView.setText("");

                    okButton.setTag(true);
                    okButton.performClick();
                });

                subcategoryView.setOnItemClickListener((parent, view, position, id) -> {
                    ItemModel item = (ItemModel) parent.getItemAtPosition(position);

                    selectedSubcategory = item.getId();

                    okButton.setTag(true);
                    okButton.performClick();
                });

                // The initial tab selection ran before this data arrived, when the category field
                // had no adapter, so the fixed pezeshks category is set up here instead.
                if (specialistTab) {

                    for (int i = 0; i < categoryAdapter.getCount(); i++) {


                        if (categoryAdapter.getItem(i).getId() == 14) {
                            JsonArray subcategories = categories.get(i).getAsJsonObject().get("subcategories").getAsJsonArray();


                            ItemListAdapter adapter = new ItemListAdapter(getAttachedContext());

                            for (int m = 0; m < subcategories.size(); m++) {

                                JsonObject subcategory = subcategories.get(m).getAsJsonObject();
                                adapter.addTitledItem(subcategory.get("title").getAsString(), subcategory.get("id").getAsInt());

                            }

                            subcategoryView.setAdapter(adapter);
                            subcategoryView.setText("");
                            categoryView.setText(getString(R.string.pezeshks));
                            categoryView.setEnabled(false);
                            break;
                        }
                    }
                }


                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filterDialog.cancel();
                    }
                });

                // Rebuilds every chip from the current field texts, skipping the category chip on
                // the pezeshks tab. It adds close actions only for chips whose id is selected,
                // then broadcasts the current selections, and only the resumed page reloads.
                okButton.setOnClickListener(v -> {

                    TransitionManager.beginDelayedTransition(coordinator, transition);

                    chipGroup.removeAllViews();

                    Chip provinceChip = createChip(provinceView.getText().toString());
                    Chip cityChip = createChip(cityView.getText().toString());
                    Chip categoryChip = null;
                    Chip subcategoryChip = null;

                    if (!specialistTab) {
                        categoryChip = createChip(categoryView.getText().toString());

                    }
                    subcategoryChip = createChip(subcategoryView.getText().toString());

                    // These are copies the lambdas can capture. categoryChip and subcategoryChip
                    // are reassigned above, so they are not effectively final.
                    Chip finalProvinceChip = provinceChip;
                    Chip finalCategoryChip = categoryChip;
                    Chip finalCityChip = cityChip;
                    Chip finalSubcategoryChip = subcategoryChip;

                    if (selectedProvince != -1 && finalProvinceChip != null) {
                        // Removing the province also clears the city, because the city list
                        // belongs to the province.
                        finalProvinceChip.setOnCloseIconClickListener(chipView -> {

                            selectedProvince = -1;
                            selectedCity = -1;
                            provinceView.setText("");
                            cityView.setText("");
                            cityView.setAdapter(null);

                            chipGroup.removeView(finalProvinceChip);
                            if (finalCityChip != null)
                                chipGroup.removeView(finalCityChip);


                            for (SearchListener listener : listeners) {

                                listener.onFiltersChanged(selectedProvince, selectedCity, selectedCategory, selectedSubcategory, sortKey, sortRating, sortSave, sortSeen);
                            }
                        });
                    }

                    // Removing the city keeps the province and broadcasts the narrower filter.
                    if (selectedCity != -1 && finalCityChip != null) {
                        finalCityChip.setOnCloseIconClickListener(chipView -> {
                            selectedCity = -1;
                            cityView.setText("");
                            chipGroup.removeView(finalCityChip);
                            for (SearchListener listener : listeners) {

                                listener.onFiltersChanged(selectedProvince, selectedCity, selectedCategory, selectedSubcategory, sortKey, sortRating, sortSave, sortSeen);
                            }
                        });
                    }

                    if (selectedCategory != -1 && finalCategoryChip != null) {
                        // Removing the category also clears the subcategory, because the
                        // subcategory list belongs to the category.
                        finalCategoryChip.setOnCloseIconClickListener(chipView -> {

                            selectedCategory = -1;
                            selectedSubcategory = -1;

                            categoryView.setText("");
                            subcategoryView.setText("");
                            subcategoryView.setAdapter(null);
                            chipGroup.removeView(finalCategoryChip);
                            if (finalSubcategoryChip != null)
                                chipGroup.removeView(finalSubcategoryChip);

                            for (SearchListener listener : listeners) {

                                listener.onFiltersChanged(selectedProvince, selectedCity, selectedCategory, selectedSubcategory, sortKey, sortRating, sortSave, sortSeen);
                            }
                        });
                    }

                    // Removing the subcategory keeps the category and broadcasts the remaining
                    // filters.
                    if (selectedSubcategory != -1 && finalSubcategoryChip != null) {
                        finalSubcategoryChip.setOnCloseIconClickListener(chipView -> {
                            selectedSubcategory = -1;
                            subcategoryView.setText("");
                            chipGroup.removeView(finalSubcategoryChip);
                            for (SearchListener listener : listeners) {

                                listener.onFiltersChanged(selectedProvince, selectedCity, selectedCategory, selectedSubcategory, sortKey, sortRating, sortSave, sortSeen);
                            }
                        });
                    }

                    for (SearchListener listener : listeners) {

                        listener.onFiltersChanged(selectedProvince, selectedCity, selectedCategory, selectedSubcategory, sortKey, sortRating, sortSave, sortSeen);
                    }
                    // A tagged click comes from an item selection and keeps the dialog open
                    if (v.getTag() != null && (boolean) v.getTag()) {
                        // The tag is reset so that a later plain OK tap closes the dialog.
                        v.setTag(false);
                    } else
                        filterDialog.cancel();
                });

                // Set only after all the dialog wiring above, so the button opens a fully set-up
                // dialog.
                filtersLoaded = true;

            }

            @Override
            public void onError(Throwable t) {
                // The button becomes tappable again for a retry. The spinner stops and is left as
                // a still partial ring with an arrow in place of the filter icon.
                filterButton.setClickable(true);
                progress.stop();
                progress.setArrowEnabled(true);
                progress.setProgressRotation(0);
                progress.setStartEndTrim(0, 0.8f);
                progress.setArrowScale(1);
            }

            public void onDismissClick(View view) {
                filterDialog.cancel();
            }
        });

    }

    /**
     * Setting the text runs the watcher like typing does, so pages receive onTextInput and later
     * the debounced query.
     */
    private void setSearchText(String text) {
        searchEdit.setText(text);
    }

    public void onBackClick(View v) {

        getMainActivity().onBackPressed();
    }

    private void bindSearchWatcher(ObservableEmitter<String> emitter) throws Throwable {

        searchEdit.addTextChangedListener(new SearchTextWatcher(this, emitter));

    }

    /**
     * onFiltersChanged carries ids with -1 for none, plus the sort strings. onTabChanged carries
     * the tab position. onQueryChanged carries debounced text with the empty marker mapped back to
     * "". onTextInput carries every change as it is posted from the watcher.
     */
    public interface SearchListener {

        void onFiltersChanged(int provinceId, int cityId, int categoryId, int subCategoryId, String sort_key, String sort_rating, String sort_save, String sort_seen);

        void onTabChanged(int tab);

        void onQueryChanged(String query);

        void onTextInput(String query);
    }

    /**
     * Same choice as the filter button's click listener: show the dialog once the data has loaded,
     * otherwise request it.
     */
    private void onFilterButtonClick(View view) {
        if (filtersLoaded)
            filterDialog.show();
        else
            loadFilters();
    }

    private void showFilterDialog(View view) {

        filterDialog.show();
    }

    /**
     * The event data must be a String. The text is set 500 ms later on the main thread, unless
     * the screen is destroyed first: the post is tagged with this screen, which onDestroy removes.
     */
    private void showSearchText(LiveDataModel liveDataModel) {
        // The cast fails if the event data is not a String.
        String name = (String) liveDataModel.data;
        HandlerCompat.postDelayed(App.getMainHandler(), () -> setSearchText(name), this, 500);
    }

    private void onToolbarNavigate(View view) {

        getMainActivity().onBackPressed(); 
    }

    private void setTabTitle(TabLayout.Tab tab, int position) {

        tab.setText(tabTitles[position]);
    }

    /**
     * Returns the live list itself, which pages add their listeners to.
     */
    List<SearchListener> getListeners() {
        return listeners;
    }

    EditText getSearchEdit() {
        return searchEdit;
    }

    /**
     * Pages read this when building each request, so it reflects the last tab selected.
     */
    boolean isSpecialistTab() {
        return specialistTab;
    }


}
