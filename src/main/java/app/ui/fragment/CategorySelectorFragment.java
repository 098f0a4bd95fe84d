/*
 * Shows a searchable list of categories fetched from the API, and reports the category the user
 * taps to the listener passed to the constructor before navigating back. onViewCreated connects
 * the toolbar, the list adapter, the loading view and the search controller, and then starts the
 * first load. The retry button runs the same load again. SearchActionController is given the same
 * adapter that the load fills, so a search works on the loaded list. onDestroy collapses the
 * search and clears every field.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonElement;

import app.model.BaseModel;
import app.model.ItemModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.ItemDelegate;
import app.ui.base.BaseFragment;
import app.ui.search.SearchActionController;

public class CategorySelectorFragment extends BaseFragment {
    /**
     * Receives the tapped category's id, its parent id and its title. onCategoryClicked calls it
     * only for items whose parent id is non-zero.
     */
    public static interface CategorySelectionListener {
        void onCategorySelected(int categoryId, int parentCategoryId, String displayName);
    }

    private CoordinatorLayout rootLayout;
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private BinderAdapter listAdapter;
    private LoadingView loadingView;
    private SearchActionController filterController;
    private ItemModel selectedItem;
    private CategorySelectionListener selectionListener;

    /**
     * Only the listener is used, by onCategoryClicked. selectedItem is stored here and cleared in
     * onDestroy.
     */
    public CategorySelectorFragment(ItemModel selectedItem, CategorySelectionListener categoryListener) {
        selectionListener = categoryListener;
        this.selectedItem = selectedItem;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);

        toolbar.setNavigationOnClickListener(new CategorySelectorBackClickListener(this));
        toolbar.setOnMenuItemClickListener(item -> this.onSearchMenuItem(item));
        // Both 16 dp values go through App.dpToPx, so the divider spacing is set in pixels that
        // match the screen density.
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView, App.dpToPx(16f), App.dpToPx(16f), true));
        loadingView = new LoadingView(rootLayout, null);
        loadingView.setOnRetryClick(v -> this.onRetryClick(v));
        listAdapter = new BinderAdapter(recyclerView);
        listAdapter.registerBinder(new ItemDelegate());
        // Long presses reach onCategoryClicked as well, and that method ignores isLongClick, so a
        // long press selects a category just as a tap does.
        listAdapter.setListener((v, model, position, isLongClick) -> onCategoryClicked(v, model, position, isLongClick));
        // The controller is built after the adapter and gets the same adapter instance, so it
        // works on the list that loadCategories fills.
        filterController = new SearchActionController(this, toolbar, listAdapter);
        // The load runs last because its callbacks use loadingView and listAdapter, which must
        // already be assigned.
        loadCategories();
    }

    /**
     * Only the search item is consumed and returns true. Any other id returns false and is left
     * unhandled.
     */
    private boolean onSearchMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.item_search) {
            filterController.expandSearch();
            return true;
        }
        return false;
    }

    private void onRetryClick(View view) {
        loadCategories();
    }

    /**
     * An ItemModel with id 12, parent id 3 and title "Shoes" calls onCategorySelected(12, 3,
     * "Shoes") and then goes back. An item with parent id 0, or a model of any other type, is
     * ignored and the list stays open.
     */
    private void onCategoryClicked(View v, BaseModel model, int position, boolean isLongClick) {
        if (model instanceof ItemModel) {
            ItemModel item = (ItemModel) model;
            // Items without a parent category can't be selected
            if (selectionListener != null && item.getParentId() != 0) {
                selectionListener.onCategorySelected(item.getId(), item.getParentId(), item.getTitle());
                // The listener runs first, while this fragment is still showing, and navigation
                // back happens afterwards.
                getMainActivity().onBackPressed();
            }
        }
    }

    /**
     * Switches to the loading state, then either shows the content with the parsed items or shows
     * the error state. The retry button in the error state calls this method again.
     */
    private void loadCategories() {
        loadingView.showLoading();
        ApiRepository.create(this)
                .categories()
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        loadingView.showContent();
                        // App.parseItems turns the JSON into the items handed to submitList, which
                        // becomes the list that the search works on.
                        listAdapter.submitList(App.parseItems(data));
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingView.showError();
                    }
                });
    }

    private void onNavigateBack(View view) {
        getMainActivity().onBackPressed();
    }

    public void onBackButtonClick(View view) {
        getMainActivity().onBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true for every back press, without checking any state.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vendor_manager_category_selector, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootLayout = null;
        toolbar = null;
        recyclerView = null;
        listAdapter = null;
        loadingView = null;
        // collapseSearch runs before the controller reference is dropped, because after the next
        // line it can no longer be reached.
        filterController.collapseSearch();
        filterController = null;
        selectedItem = null;
        selectionListener = null;
    }
}
