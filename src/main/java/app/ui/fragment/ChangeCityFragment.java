/*
 * Lists cities from the API and, on a tap, sends the chosen city to the server together with a
 * phone number. Afterwards it either returns to the previous screen or saves the phone number and
 * opens the home fragment. App.isValidPhone() selects the mode. When it is true, the stored phone
 * is sent and the toolbar shows a forward icon and the change-city title. When it is false, the
 * phone comes from the argument set in newInstance and no navigation icon is shown. The request
 * callback reads the same flag again to decide where to go next.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.ItemDelegate;
import app.ui.base.BaseFragment;
import app.ui.search.SearchActionController;

public class ChangeCityFragment extends BaseFragment {
    private CoordinatorLayout rootLayout;
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private BinderAdapter listAdapter;
    private LoadingView loadingView;
    private SearchActionController filterController;
    private Dialog progressDialog;

    /**
     * The phone number is stored in the arguments Bundle under "inil". onCitySelected reads it
     * back only when App.isValidPhone() is false.
     */
    public static ChangeCityFragment newInstance(String phoneNumber) {

        ChangeCityFragment fragment = new ChangeCityFragment();
        Bundle args = new Bundle();
        args.putString("inil", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);
        // One dialog is made per view. Each change request shows it, and both callbacks cancel it.
        progressDialog = App.createLoadingDialog(getMainActivity());
        // In setup mode the icon is null, so the toolbar shows no navigation button.
        toolbar.setNavigationIcon(App.isValidPhone() ? getResources().getDrawable(R.drawable.ic_forward) : null);
        toolbar.setTitle(getString(App.isValidPhone() ? R.string.changeCity : R.string.selectCity));

        toolbar.setNavigationOnClickListener(new ChangeCityBackClickListener(this));
        toolbar.setOnMenuItemClickListener(item -> this.onSearchMenuItem(item));
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView, App.dpToPx(16f), App.dpToPx(16f), true));
        loadingView = new LoadingView(rootLayout, null);
        loadingView.setOnRetryClick(v -> this.onRetryLoad(v));
        listAdapter = new BinderAdapter(recyclerView);
        listAdapter.registerBinder(new ItemDelegate());
        // Long presses are passed through too, and onCitySelected does not check isLongClick, so a
        // long press also submits a city.
        listAdapter.setListener((v, model, position, isLongClick) -> onCitySelected(v, model, position, isLongClick));
        filterController = new SearchActionController(this, toolbar, listAdapter);
        loadCities();
    }

    private void onNavigateBack(View view) {
        getMainActivity().onBackPressed();
    }

    private boolean onSearchMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.item_search) {
            filterController.expandSearch();
            return true;
        }
        return false;
    }

    private void onRetryLoad(View view) {
        loadCities();
    }

    private void onCitySelected(View v, BaseModel model, int position, boolean isLongClick) {
        // Only an ItemModel with a non-zero parent id sends a request. For id 41 with parent id 2,
        // changeUserCity receives the phone, 41 and 2. Any other tap does nothing.
        if (model instanceof ItemModel && ((ItemModel) model).getParentId() != 0) {
            progressDialog.show();
            // The phone source is chosen per request: the stored phone when App.isValidPhone() is
            // true, otherwise the fragment argument.
            ApiRepository.create(this)
                    .changeUserCity(App.isValidPhone() ? App.getStoredPhone() : getArguments().getString("inil"), model.getId(), ((ItemModel) model).getParentId())
                    .execute(new ApiRepository.ApiCallback() {
                        @Override
                        public void onSuccess(JsonElement data) {
                            progressDialog.cancel();
                            JsonObject response = data.getAsJsonObject();
                            // A successful reply can still carry errMessage. In that case its text
                            // is shown as a toast and the list stays open, so another city can be
                            // picked.
                            if (response.has("errMessage")) {
                                Toast.makeText(getAttachedContext(), response.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                            } else {
                                if(App.isValidPhone()) {
                                    // The null check covers a reply that arrives after onDestroy
                                    // has cleared filterController. An open search is collapsed
                                    // before going back.
                                    if (filterController != null && filterController.isExpanded()) {
                                        filterController.collapseSearch();
                                    }
                                    getMainActivity().onBackPressed();
                                }else {
                                    // The argument phone is saved only after the server accepts
                                    // the city. The home fragment is then shown in place of going
                                    // back.
                                    App.savePhoneNumber(getArguments().getString("inil"));
                                    getMainActivity().showFragment(getMainActivity().getHomeFragment());
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            progressDialog.cancel();
                            // Transport failures show the generic connection message. The list
                            // stays open, so another city can be tapped.
                            Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Switches to the loading state, and on success fills the adapter with the parsed cities. On
     * failure it shows the error state, whose retry button calls this method again.
     */
    private void loadCities() {
        loadingView.showLoading();
        ApiRepository.create(this)
                .cities()
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        loadingView.showContent();
                        listAdapter.submitList(App.parseItems(data));
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingView.showError();
                    }
                });
    }

    public void onBackButtonClick(View view) {
        getMainActivity().onBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        // Every back press calls collapseSearch, and the controller's result becomes the return
        // value.
        return filterController.collapseSearch();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_user_city, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootLayout = null;
        toolbar = null;
        recyclerView = null;
        listAdapter = null;
        loadingView = null;
        // collapseSearch runs before the controller reference is cleared, because after the next
        // line it can no longer be reached.
        filterController.collapseSearch();
        filterController = null;
        progressDialog = null;
    }
}
