/*
 * Lists comments page by page and lets the user toggle a comment's visibility on the server.
 * onViewCreated builds the adapter and a pagination scroll listener, then loads the first page;
 * later pages load as the list scrolls, and each loadItems call appends its parsed items to the
 * adapter. Whether the loading and error states appear full screen or as a row at the end depends
 * on the listener's current page, so the first page and later pages are shown differently. Tapping
 * a comment in edit mode sends a toggle request behind a modal progress dialog and flips the local
 * visibility only when the reply carries no "errMessage".
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.CommentModel;
import app.model.LoadingModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.CommentDelegate;
import app.ui.adapters.LoadingDelegate;
import app.ui.base.BaseFragment;

public class CommentManagerFragment extends BaseFragment {

    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;

    private BinderAdapter adapter;
    private LoadingView loadingView;
    private Dialog progressDialog;
    /**
     * Holds the current page number that loadItems reads; it is read in every request and
     * callback, so it must exist before the first load.
     */
    private BinderAdapter.PaginationScrollListener pageListener;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_manager, container, false);
    }

    @Override
    public void onDestroy() {
        // Releases views, adapter and page listener; the progress dialog is kept.
        super.onDestroy();
        coordinatorLayout = null;
        toolbar = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
        pageListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);

        toolbar.setNavigationOnClickListener(this::onBackButtonClicked);

        // A 76dp inset is put on the left in left-to-right layouts and on the right in
        // right-to-left ones, so the divider starts past the leading side of each row.
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView,
                App.dpToPx(App.isRtl() ? 0.0F : 76.0F),
                App.dpToPx(App.isRtl() ? 76.0F : 0.0F), false));

        progressDialog = App.createLoadingDialog(getMainActivity());

        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRetryClicked);

        adapter = new BinderAdapter(recyclerView);
        adapter.registerBinder(new CommentDelegate());
        adapter.registerBinder(new LoadingDelegate());
        adapter.setListener(this::onItemClicked);
        // Page 0 is skipped because the initial loadItems call below already fetches it; only
        // later pages trigger a load from scrolling.
        recyclerView.addOnScrollListener(pageListener = new BinderAdapter.PaginationScrollListener() {
            @Override
            public void loadPage(int page) {
                if (page > 0)
                    loadItems();
            }
        });
        loadItems();
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    private void onBackButtonClicked(View view) {
        getMainActivity().onBackPressed();
    }

    private void onRetryClicked(View view) {
        loadItems();
    }

    /**
     * A LoadingModel row, which appears at the end while a later page loads or after it fails,
     * re-requests the current page when tapped.
     */
    private void onItemClicked(View view, BaseModel item, int position, boolean isNewSelected) {
        if (item instanceof LoadingModel) {
            loadItems();
        } else if (item instanceof CommentModel) {
            CommentModel comment = (CommentModel) item;
            // Comments not in edit mode ignore taps.
            if (comment.isEditMode()) {
                progressDialog.show();
                ApiRepository.create(this).commentManager(comment.getId())
                        .execute(new ApiRepository.ApiCallback() {
                            @Override
                            public void onSuccess(JsonElement body) {
                                // The dialog is cancelled first in both callbacks so it never
                                // stays up after the request ends.
                                progressDialog.cancel();
                                JsonObject object = body.getAsJsonObject();
                                if (object.has("errMessage"))
                                    Toast.makeText(getAttachedContext(), object.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                                else {
                                    // Visibility is flipped only locally after a reply without
                                    // "errMessage", so the list mirrors the toggle without
                                    // reloading.
                                    comment.setVisible(!comment.isVisible());
                                    adapter.refresh();
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                progressDialog.cancel();
                                Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }

    /**
     * For page 0 the full-screen loading view is used; for page 2, say, a loading row is appended
     * instead and the existing items stay visible.
     */
    private void loadItems() {
        if (pageListener.getCurrentPage() > 0)
            adapter.addLoadingAtEnd();
        else
            loadingView.showLoading();
        // The "-1" argument and current page select which comments the server returns.
        ApiRepository.create(this).comment("-1", pageListener.getCurrentPage())
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        if (pageListener.getCurrentPage() > 0)
                            adapter.removeProgress();
                        else
                            loadingView.showContent();
                        // Items are appended rather than replaced, so each page extends the list
                        // already shown.
                        adapter.getItems().addAll(App.parseItems(body));
                        adapter.refresh();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A failed later page leaves loaded items in place and adds an error row
                        // at the end; a failed first page shows the full-screen error with retry.
                        if (pageListener.getCurrentPage() > 0)
                            adapter.addErrorAtEnd();
                        else
                            loadingView.showError();
                    }
                });
    }

}
