/*
 * Shows a searchable list of cities fetched from the server and reports the tapped entry to a
 * SelectionListener. onViewCreated wires the toolbar, loading view, adapter and search controller,
 * then starts loadData, which fills the adapter or switches the loading view to its error state;
 * retry re-runs the same request. The "title", "global" and "provinceSelectable" fragment
 * arguments tune the title, the request and which items may be picked. After a pick the fragment
 * presses back, so the listener gets at most one call per tap.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class CitySelectorFragment extends BaseFragment {

    /**
     * Receives the chosen entry; for cities the ids and names come from the item's own id, parent
     * id, title and pre-title.
     */
    public interface SelectionListener {

        void onSelected(int cityId, int provinceId, String cityName, String provinceName);

    }

    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;

    private BinderAdapter adapter;
    private LoadingView loadingView;
    private SearchActionController searchController;
    private ItemModel itemModel;

    private SelectionListener listener;

    /**
     * Both values are held only in fields, so a fragment rebuilt by the system through another
     * constructor would have neither.
     */
    public CitySelectorFragment(ItemModel itemModel, SelectionListener listener) {
        this.listener = listener;
        this.itemModel = itemModel;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vendor_manager_city_selector, container, false);
    }

    /**
     * Drops view, adapter and listener references so the destroyed fragment holds nothing; the
     * search bar is collapsed before its controller is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        coordinatorLayout = null;
        toolbar = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
        searchController.collapseSearch();
        searchController = null;
        itemModel = null;
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);

        // The title argument is optional; when it is absent or null the toolbar keeps its layout
        // title.
        if (getArguments() != null && getArguments().getString("title", null) != null)
            toolbar.setTitle(getArguments().getString("title"));
        toolbar.setNavigationOnClickListener(this::onBackButtonClicked);
        toolbar.setOnMenuItemClickListener(this::onSearchItemClicked);

        // Both divider insets are 16dp.
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView, App.dpToPx(16.0F), App.dpToPx(16.0F), true));
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRetryClicked);

        adapter = new BinderAdapter(recyclerView);
        adapter.registerBinder(new ItemDelegate());
        adapter.setListener(this::onItemClicked);
        // The search controller is built after the adapter, since it is given the adapter to work
        // on.
        searchController = new SearchActionController(this, toolbar, adapter);

        // Runs last because it uses the loading view and adapter set up above.
        loadData();
    }

    private boolean onSearchItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.item_search) {
            searchController.expandSearch();
            return true;
        }
        return false;
    }

    private void onRetryClicked(View view) {
        loadData();
    }

    /**
     * With "provinceSelectable" set, any tapped item is accepted; otherwise an item whose parent
     * id is 0 is ignored, e.g. an item with parent id 0 does nothing while one with parent id 5 is
     * reported with provinceId 5.
     */
    private void onItemClicked(View view, BaseModel model, int position, boolean isNewSelected) {
        if (model instanceof ItemModel) {
            ItemModel item = (ItemModel) model;
            if (listener != null &&
                    getArguments() != null && getArguments().getBoolean("provinceSelectable", false)) {
                listener.onSelected(item.getId(), item.getParentId(), item.getTitle(), item.getPreTitle());
                pressBack();
            } else if (listener != null && item.getParentId() != 0) {
                listener.onSelected(item.getId(), item.getParentId(), item.getTitle(), item.getPreTitle());
                pressBack();
            }
        }
    }

    private void loadData() {
        loadingView.showLoading();
        // The "global" argument, false when missing, is passed to the cities request; success
        // replaces the whole list instead of appending.
        ApiRepository.create(this).cities(getArguments() != null && getArguments().getBoolean("global", false))
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        loadingView.showContent();
                        adapter.submitList(App.parseItems(body));
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingView.showError();
                    }
                });
    }

    private void onBackButtonClicked(View view) {
        getMainActivity().onBackPressed();
    }

    /**
     * Always returns true, whatever the fragment's state.
     */
    @Override
    public boolean handleBackPressed() {
        return true;
    }

}
