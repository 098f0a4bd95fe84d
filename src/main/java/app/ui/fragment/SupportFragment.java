/*
 * Shows the ways to reach support as a list of tappable rows. onViewCreated wires the toolbar, a
 * loading view whose retry reloads, and an adapter of ItemDelegate rows, then calls loadSupport.
 * loadSupport fetches the vendor for a fixed token through ApiRepository. On success it turns the
 * vendor's own contacts, plus any extra "options" entries, into rows, and keeps a parallel list of
 * the options; on a failed request it shows the retry state. A tap takes the option at the tapped
 * position and hands its value to App.openContact.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.VendorModel;
import app.model.VendorOptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.ItemDelegate;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Support screen opened from the login helper text. It loads the support vendor's page (the token
 * MyFragment's support row opens) and lists its ways of contact; a tap opens one.
 */
public class SupportFragment extends BaseFragment {
    /**
     * Sent with VendorDetailFragment.MODE_TOKEN, so it is looked up as a token rather than as a
     * numeric id.
     */
    private static final String SUPPORT_TOKEN = "994428614834553";

    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private BinderAdapter adapter;
    private LoadingView loadingView;
    /**
     * The contact option behind each row, in row order.
     */
    private final List<VendorOptionModel> options = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);
        toolbar.setNavigationOnClickListener(new SupportBackListener(this));

        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(v -> loadSupport());
        adapter = new BinderAdapter(recyclerView);
        adapter.registerBinder(new ItemDelegate());
        adapter.setListener(this::onItemClick);
        // Called last, because a successful load fills the adapter and uses loadingView, both set
        // above.
        loadSupport();
    }

    private void loadSupport() {
        loadingView.showLoading();
        ApiRepository.create(this)
                .detailVendor(SUPPORT_TOKEN, VendorDetailFragment.MODE_TOKEN)
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        JsonObject json = body.getAsJsonObject();
                        // The screen stays open: the text is toasted and the error state offers
                        // retry, as it does after a failed request.
                        if (json.has("errMessage")) {
                            Toast.makeText(getAttachedContext(), json.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                            loadingView.showError();
                            return;
                        }
                        VendorModel vendor = App.parseJson(json, VendorModel.class);
                        toolbar.setSubtitle(vendor.getTitle());

                        // The vendor's own contacts first, then its extra options, as on its page.
                        List<BaseModel> list = new ArrayList<>();
                        App.addVendorOptions(vendor, list);
                        // The array is optional here; without it, only the vendor's own contacts
                        // are listed.
                        if (json.has("options")) {
                            JsonArray extra = json.get("options").getAsJsonArray();
                            for (int i = 0; i < extra.size(); i++) {
                                list.add(App.parseJson(extra.get(i), VendorOptionModel.class));
                            }
                        }

                        // Both lists are emptied first, so a reload after a retry replaces the
                        // rows instead of adding to them.
                        options.clear();
                        adapter.getItems().clear();
                        // Each entry must be a VendorOptionModel for the cast below. options and
                        // the adapter grow together, so row i maps to options.get(i): with two
                        // contacts and one extra option, tapping row 2 opens the extra option.
                        for (BaseModel model : list) {
                            VendorOptionModel option = (VendorOptionModel) model;
                            options.add(option);
                            adapter.appendItem(new ItemModel(option.getTitle(), App.getContactIcon(option)));
                        }
                        adapter.refresh();
                        loadingView.showContent();
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingView.showError();
                    }
                });
    }

    private void onItemClick(View view, BaseModel model, int position, boolean longClick) {
        // longClick is not checked, so a long press opens the contact just as a tap does.
        App.openContact(getMainActivity(), options.get(position).getValue());
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the view references are dropped; options keeps its entries until the next
        // successful load clears them.
        coordinatorLayout = null;
        toolbar = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
    }
}
