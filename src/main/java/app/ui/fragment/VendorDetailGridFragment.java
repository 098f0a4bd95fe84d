/*
 * Shows the detail page of one vendor: a collapsing app bar with its image and title above a grid
 * of a header item and contact options. The vendor is looked up by numeric id, token or deep-link
 * path, and the key is passed together with its mode to ApiRepository when online or to the
 * DbRepository cache when offline. Both paths end in bindVendor, which fills the adapter from
 * vendorJson. When online it also writes the JSON back to the cache for saved vendors, then
 * refreshUi shows the result. Tapping an option opens or copies a contact, and the header's save
 * button toggles the saved state on the server and in the cache.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.repository.DbRepository;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.NetImageView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.VendorHeaderModel;
import app.model.VendorModel;
import app.model.VendorOptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.OptionAdapter;
import app.ui.adapters.VendorHeaderAdapter;
import app.ui.base.BaseFragment;

import java.util.Locale;

public class VendorDetailGridFragment
        extends BaseFragment {
    /**
     * Kinds of vendorKey; the chosen one is sent with the key to both the API lookup and the cache
     * lookup.
     */
    public static final int MODE_ID = 1;
    public static final int MODE_TOKEN = 2;
    public static final int MODE_URI = 3;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private NetImageView vendorImage;
    private View topShadow;
    private View moreIconShadow;
    private View backIconShadow;
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private BinderAdapter adapter;
    private Dialog loadingDialog;
    private LoadingView loadingView;

    /**
     * Lookup key whose meaning follows mode: an id as decimal text, a token, or a lowercased
     * deep-link path.
     */
    private String vendorKey;
    private int mode;

    /**
     * Raw vendor JSON from the server or the cache; every model in bindVendor is parsed from it,
     * and its text is what gets written to the cache.
     */
    private JsonObject vendorJson;
    /**
     * Parsed from vendorJson in bindVendor and null before that; clicks, sharing and refreshUi
     * read it.
     */
    private VendorModel vendor;

    /**
     * Id mode stores the id as decimal text, so an id of 42 becomes the key "42".
     */
    public VendorDetailGridFragment(int id) {
        vendorKey = Integer.toString(id);
        mode = MODE_ID;
    }

    public VendorDetailGridFragment(String token) {
        this.vendorKey = token;
        this.mode = MODE_TOKEN;
    }

    /**
     * The leading slash is dropped and the rest lowercased (in the root locale, so that a Turkish
     * default keeps "I" an "i"), so a path of "/Shop1" gives the key "shop1".
     */
    public VendorDetailGridFragment(Uri deeplink) {
        vendorKey = deeplink.getPath().replaceFirst("/", "").toLowerCase(Locale.ROOT);
        mode = MODE_URI;
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_vendor, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        coordinatorLayout = null;
        appBarLayout = null;
        collapsingToolbar = null;
        vendorImage = null;
        topShadow = null;
        moreIconShadow = null;
        backIconShadow = null;
        toolbar = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
        vendorJson = null;
        vendor = null;
        // mode goes to 0, which is none of the MODE values.
        mode = 0;
        vendorKey = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        appBarLayout = view.findViewById(R.id.appBar);
        collapsingToolbar = view.findViewById(R.id.toolbarLayout);
        vendorImage = view.findViewById(R.id.img_image);
        topShadow = view.findViewById(R.id.v_shadowOverlay);
        moreIconShadow = view.findViewById(R.id.v_moreIconShadow);
        backIconShadow = view.findViewById(R.id.v_backIconShadow);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);

        loadingDialog = App.createLoadingDialog(getMainActivity());
        PopupWindow categoryPopup = App.createCategoryPopup(getMainActivity());
        BinderAdapter popupAdapter = App.getPopupAdapter(categoryPopup);
        // onShareOrReport branches on position, 0 for share and 1 for report, so these two appends
        // must stay in this order.
        popupAdapter.appendItem(new ItemModel(getString(R.string.share), true));
        popupAdapter.appendItem(new ItemModel(getString(R.string.report), true));
        popupAdapter.refresh();

        popupAdapter.setListener((v, item, position, longClick) -> {
            onShareOrReport(categoryPopup, v, item, position, longClick);
        });

        toolbar.setNavigationOnClickListener(new VendorDetailGridBackClickListener(this));
        toolbar.setOnMenuItemClickListener(item -> onMoreMenuItem(categoryPopup, item));
        // How far the app bar has collapsed drives the shadow fade and the image tint.
        appBarLayout.addOnOffsetChangedListener(this::onAppBarOffsetChanged);

        // create 3 spanSize layout
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView));
        // The cast needs the layout's manager to be a GridLayoutManager; header items take 3 spans
        // and every other item takes 1.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                BaseModel item = adapter.getItems().get(position);
                if (item instanceof VendorHeaderModel) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });

        loadingView = new LoadingView(coordinatorLayout, null);
        // Retry simply repeats the whole lookup.
        loadingView.setOnRetryClick(this::onRetryClicked);

        adapter = new BinderAdapter(recyclerView);
        // Both binders are registered before the first refresh and before loading starts, so
        // header and option models can be bound when they arrive.
        adapter.registerBinder(new VendorHeaderAdapter());
        adapter.registerBinder(new OptionAdapter());
        adapter.setListener((v, object, position, longClick) -> {
            onItemClicked(v, object, position, longClick);
        });
        adapter.refresh();
        loadVendor();
    }

    public void onNavigationClicked(View view) {
        getMainActivity().onBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    private void loadVendor() {
        // Offline it reads the cached vendor by key and mode; online it asks the server. A server
        // errMessage shows a toast and leaves the screen, while a network error shows the retry
        // view.
        loadingView.showLoading();
        if (!App.isNetworkConnected()) {
            DbRepository.create(this).getVendor(vendorKey, mode, this::onVendorLoaded);
        } else {
            ApiRepository.create(this).detailVendor(vendorKey, mode).execute(new ApiRepository.ApiCallback() {
                @Override
                public void onSuccess(JsonElement response) {
                    vendorJson = response.getAsJsonObject();
                    if (vendorJson.has("errMessage")) {
                        Toast.makeText(getAttachedContext(), vendorJson.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                        getMainActivity().onBackPressed();
                    } else {
                        bindVendor();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    loadingView.showError();
                }
            });
        }
    }

    /**
     * Builds the list: the header first, then what App.addVendorOptions adds for the vendor, then
     * one model for each entry of the options array. VendorModel and VendorHeaderModel are both
     * parsed from the same JSON object. Offline the list is shown at once because the data already
     * came from the cache; online the cache is first checked by token.
     */
    private void bindVendor() {
        if (vendorJson == null) {
            return;
        }
        vendor = App.parseJson(vendorJson, VendorModel.class);
        JsonArray options = vendorJson.get("options").getAsJsonArray();

        VendorHeaderModel header = App.parseJson(vendorJson, VendorHeaderModel.class);
        adapter.appendItem(header);

        App.addVendorOptions(vendor, adapter.getItems());

        for (int i = 0; i < options.size(); i++) {
            adapter.appendItem(App.parseJson(options.get(i), VendorOptionModel.class));
        }

        if (!App.isNetworkConnected()) {
            refreshUi();
            return;
        }

        DbRepository.create(getViewLifecycleOwner()).hasVendor(vendor.getToken(), this::onCacheChecked);
    }

    /**
     * isCached reports whether the token is already cached. A null result counts as not cached.
     */
    private void onCacheChecked(Boolean isCached) {
        // Saved and already cached overwrites the stored JSON and alias; saved but not cached
        // inserts a row; not saved stores nothing. Every branch reaches refreshUi, and only after
        // its write has finished.
        if (vendor.isSaved() && isCached != null && isCached) {
            DbRepository.create(getViewLifecycleOwner()).updateVendor(vendorJson.toString(), vendor.getAlias(), vendor.getToken(), r -> refreshUi());
        } else if (vendor.isSaved()) {
            DbRepository.create(this).saveVendor(vendor.getId(), vendor.getToken(), vendor.getAlias(), vendorJson.toString(), r -> refreshUi());
        } else {
            refreshUi();
        }
    }

    /**
     * Callbacks in the shape DbRepository expects; they ignore the result and just redraw.
     */
    private void onSaved(Void unused) {
        refreshUi();
    }

    private void onDataChanged(Integer rowID) {
        refreshUi();
    }

    private void refreshUi() {
        // Shows the bound data. The app bar expansion is posted to the main handler, so it runs
        // later on the main thread instead of inside this call.
        loadingView.showContent();
        adapter.refresh();
        collapsingToolbar.setTitle(vendor.getTitle());
        vendorImage.setRoundCorner(0).setUrl(vendor.getImage()).scheduleLoad();
        App.getMainHandler().post(this::expandAppBar);

    }

    private void onVendorLoaded(DbRepository.CachedVendor cachedVendor) {
        // No cached row means there is nothing to show offline, so the user gets a toast and the
        // screen leaves; otherwise the stored JSON text is parsed back into vendorJson.
        if (cachedVendor == null) {
            Toast.makeText(getAttachedContext(), getString(R.string.cantFindVendor), Toast.LENGTH_SHORT).show();
            getMainActivity().onBackPressed();
        } else {
            vendorJson = App.getGson().fromJson(cachedVendor.object, JsonElement.class).getAsJsonObject();
            bindVendor();
        }
    }

    private void expandAppBar() {
        appBarLayout.setExpanded(true, true);
    }

    /**
     * verticalOffset runs from 0 when expanded to minus the total scroll range when collapsed. For
     * example, a range of 300 and an offset of -150 give a fraction of 0.5, so all three shadows
     * sit at alpha 0.5 and the image tint is halfway from transparent to purple_500. A fully
     * collapsed bar gives alpha 0 and the full tint.
     */
    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (!isResumed() || topShadow == null) {
            // skip when the fragment is not resumed or its views are released
            return;
        }

        int total = appBarLayout.getTotalScrollRange();
        float fraction = (float) Math.abs(verticalOffset) / total;
        float scale = 1.0F - fraction;

        topShadow.setAlpha(scale);
        moreIconShadow.setAlpha(scale);
        backIconShadow.setAlpha(scale);
        vendorImage.setColorFilter(App.interpolateColor(fraction, Color.TRANSPARENT, getResources().getColor(R.color.purple_500)));
    }

    private boolean onMoreMenuItem(PopupWindow categoryPopup, MenuItem item) {
        if (item.getItemId() == R.id.item_more) {
            // Shows the popup in the top-start corner, 8dp in from the side and 8dp below the
            // status bar.
            categoryPopup.showAtLocation(coordinatorLayout, Gravity.TOP | Gravity.START,
                    App.dpToPx(8.0F),
                    App.dpToPx(8.0F) + App.getStatusBarHeight());
            return true;
        } else {
            return false;
        }
    }

    private void onBackClicked(View v) {
        getMainActivity().onBackPressed();
    }

    private void onRetryClicked(View v) {
        loadVendor();
    }

    private void onItemClicked(View v, BaseModel object, int position, boolean longClick) {
        // A plain tap on an option opens it. A long press only copies its value.
        if (object instanceof VendorOptionModel && !longClick) {
            VendorOptionModel option = (VendorOptionModel) object;
            // An option whose value equals this marker opens ChannelFragment for the vendor token
            // instead of a contact.
            if (option.getValue().equals("-.._channel_..-")) {
                getMainActivity().addFragment(new ChannelFragment(vendor.getToken()), null, true);
                return;
            }

            // When openContact reports failure, the value is copied and shown in a dialog instead.
            boolean opened = App.openContact(getMainActivity(), option.getValue());
            if (opened) {
                Toast.makeText(getAttachedContext(), getString(R.string.opening), Toast.LENGTH_SHORT).show();
            } else {
                App.copyToClipboard(option.getValue());
                App.createMessageDialog(getMainActivity(), getString(R.string.unknown),
                        option.getValue() + "\n" + getString(R.string.copied)).show();
            }
        } else if (object instanceof VendorOptionModel && longClick) {
            VendorOptionModel option = (VendorOptionModel) object;
            // The marker value is never copied.
            if (option.getValue().equals("-.._channel_..-")) {
                return;
            }
            App.copyToClipboard(option.getValue());
            App.createMessageDialog(getMainActivity(), getString(R.string.copied), option.getValue()).show();
        } else if (object instanceof VendorHeaderModel) {
            // The save button toggles the saved state on the server; the local flag and the cache
            // change only after a success without errMessage.
            if (v.getId() == R.id.btn_save) {
                loadingDialog.show();
                VendorHeaderModel header = (VendorHeaderModel) object;
                ApiRepository.create(this).save(vendor.getToken()).execute(new ApiRepository.ApiCallback() {
                    // Both cache callbacks end the same way: close the dialog, redraw the header
                    // with its new flag, and notify savedVendorsChanged.
                    private void onVendorSaved(Void unused) {
                        loadingDialog.cancel();
                        adapter.refresh();
                        App.savedVendorsChanged.setValue(null);
                    }

                    private void onVendorRemoved(Integer rowID) {
                        loadingDialog.cancel();
                        adapter.refresh();
                        App.savedVendorsChanged.setValue(null);
                    }

                    @Override
                    public void onSuccess(JsonElement response) {
                        JsonObject data = response.getAsJsonObject();
                        if (data.has("errMessage")) {
                            loadingDialog.cancel();
                            Toast.makeText(getAttachedContext(), data.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                        } else {
                            // The flag flips from whatever the header held before the call, so
                            // saving and unsaving share this one path.
                            header.setSaved(!header.isSaved());
                            if (header.isSaved()) {
                                // The cached copy, read offline, shows the vendor saved too.
                                vendorJson.addProperty("isSaved", true);
                                DbRepository.create(VendorDetailGridFragment.this).saveVendor(vendor.getId(), vendor.getToken(),
                                        vendor.getAlias(), vendorJson.toString(), r -> onVendorSaved(r));
                            } else {
                                // Unsaving deletes the cached row by token, so the vendor can no
                                // longer be found offline.
                                DbRepository.create(VendorDetailGridFragment.this).deleteVendorByToken(vendor.getToken(), r -> onVendorRemoved(r));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingDialog.cancel();
                        Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (v.getId() == R.id.btn_rating) {
                // The rating button and the rating bar both open the rating screen with the
                // header's current rating.
                getMainActivity().addFragment(new RatingFragment(vendor, ((VendorHeaderModel) object).getRate()),
                        null, true);
            } else if (v.getId() == R.id.ratingBar) {
                getMainActivity().addFragment(new RatingFragment(vendor, ((VendorHeaderModel) object).getRate()),
                        null, true);
            }
        }
    }

    /**
     * Position 0 sends a plain-text share made of the title, the text and a short link built from
     * the alias; position 1 reports the vendor with its id tagged "vendor:". The popup is
     * dismissed before either action runs.
     */
    private void onShareOrReport(PopupWindow categoryPopup, View v, BaseModel object, int position, boolean longClick) {
        if (object instanceof ItemModel) {
            categoryPopup.dismiss();
            if (position == 0) { // SHARE
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String message = vendor.getTitle() + "\n" + vendor.getText() + "\nhttp://shortlink.example/" + vendor.getAlias();
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } else if (position == 1) { // REPORT
                ApiRepository.create(this).report(getMainActivity(), vendor.getToken(), "vendor:" + vendor.getId());
            }
        }
    }
}
