/*
 * Shows a paginated list of vendor contacts, taking each page from the API when both network
 * checks pass and from the local vendor cache otherwise. The scroll listener's current page drives
 * every branch: page 0 uses the full-screen LoadingView, while later pages use a loading or error
 * row at the end of the adapter. When the view is created and the "contactsUpdate" preference is
 * not yet set, the cached vendors are deleted and updateContacts downloads every page into the
 * database behind a progress dialog. Pull-to-refresh and savedVendorsChanged both clear the list,
 * reset to page 0 and reload.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.repository.DbRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import app.model.BaseModel;
import app.model.LiveDataModel;
import app.model.LoadingModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.VendorAdapter;
import app.ui.base.BaseFragment;

import java.util.List;

public class ContactsFragment extends BaseFragment {
	private FrameLayout frameLayout;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private LinearLayoutCompat emptyLayout;
	private ExtendedFloatingActionButton addContactButton;
	private BinderAdapter adapter;
	private LoadingView loadingView;
	/**
	 * Non-null only while an updateContacts chain runs, so the recursive page calls reuse the one
	 * dialog created for page 0.
	 */
	private Dialog progressDialog;
	/**
	 * Assigned in onViewCreated and read by every load path, so loadPage must not run before the
	 * view exists.
	 */
	private BinderAdapter.PaginationScrollListener scrollListener;

	/**
	 * Pull-to-refresh is disabled until the page's callback runs, so a refresh cannot clear the
	 * list while the request is in flight.
	 */
	private void loadPage() {
		if (scrollListener.getCurrentPage() > 0) {
			adapter.addLoadingAtEnd();
		} else {
			loadingView.showLoading();
		}
		refreshLayout.setEnabled(false);

		// Both checks must pass for the API path; otherwise the same page number is read from the
		// database and handled by showDbContacts.
		if (App.isNetworkConnected() && App.hasInternet()) {
			ApiRepository.create(this)
			             .contacts(scrollListener.getCurrentPage())
			             .execute(new ApiRepository.ApiCallback() {
				             @Override
				             public void onError(Throwable t) {
					             refreshLayout.setEnabled(true);
					             // A failed page 0 replaces the screen with the error state, while
					             // a failed later page keeps the loaded rows and appends an error
					             // row that can be tapped to retry.
					             if (scrollListener.getCurrentPage() > 0) {
						             adapter.addErrorAtEnd();
					             } else {
						             loadingView.showError();
					             }
				             }

				             @Override
				             public void onSuccess(JsonElement jsonElement) {
					             refreshLayout.setEnabled(true);
					             if (scrollListener.getCurrentPage() > 0) {
						             adapter.removeProgress();
					             } else {
						             loadingView.showContent();
					             }
					             // Page 0 replaces the list instead of appending, so a reload
					             // after a retry does not duplicate rows.
					             if (scrollListener.getCurrentPage() == 0) {
						             adapter.getItems().clear();
						             adapter.refresh();
					             }

					             adapter.getItems().addAll(App.parseItems(jsonElement));
					             adapter.refresh();

					             // The placeholder is recomputed after every merge, so it hides as
					             // soon as any page brings data.
					             emptyLayout.setVisibility(adapter.getDataCount() == 0 ? View.VISIBLE : View.GONE);

					             // The first entry belonging to the stored user is reported to the parent screen
					             if (scrollListener.getCurrentPage() == 0) {
						             if (adapter.getItems().size() > 0 &&
						                 TextUtils.equals(((VendorModel) adapter.getItems().get(0)).getOwner(),
						                                  App.getStoredPhone())) {
							             getParentScreen().onEvent(2, true);
						             }
					             }
				             }
			             });
		} else {
			DbRepository.create(this)
			            .getVendors(scrollListener.getCurrentPage(),
			                       this::showDbContacts);
		}
	}

	/**
	 * A null list means the database read failed; a non-null but empty list still counts as
	 * success and may show the empty placeholder. Each record holds a vendor as JSON text, which
	 * is parsed to a tree and then to a VendorModel. Unlike the API path, page 0 is not cleared
	 * here, so callers that reload must clear the items first.
	 */
	private void showDbContacts(List<DbRepository.CachedVendor> cachedRecords) {
		if (cachedRecords != null) {
			if (scrollListener.getCurrentPage() > 0) {
				adapter.removeProgress();
			} else {
				loadingView.showContent();
			}
			for (DbRepository.CachedVendor rec : cachedRecords) {
				JsonElement el = App.getGson().fromJson(rec.object, JsonElement.class);
				adapter.getItems().add(App.parseJson(el, VendorModel.class));
			}
			adapter.refresh();

			emptyLayout.setVisibility(adapter.getDataCount() == 0 ? View.VISIBLE : View.GONE);
		} else {
			if (scrollListener.getCurrentPage() > 0) {
				adapter.addErrorAtEnd();
			} else {
				loadingView.showError();
			}
		}

		// Runs on both the success and the failure branch, undoing the disable done in loadPage.
		refreshLayout.setEnabled(true);
	}

	private void onLoadRetry(View view) {
		loadPage();
	}

	private void onAddContactClick(View view) {
		getMainActivity().addFragment(new SearchFragment(), null, true);
	}

	/**
	 * A long press opens the vendor's quick-access value only when it is not blank, and a short
	 * press opens its detail screen by id. A tap on a LoadingModel row reloads the current page,
	 * because loadPage never advances the page itself.
	 */
	private void onItemClick(View view,
	                         BaseModel model,
	                         int position,
	                         boolean isLongClick) {
		if (model instanceof VendorModel) {
			VendorModel vendor = (VendorModel) model;
			if (isLongClick) {
				if (App.isNonBlankString(vendor.getQuickAccess())) {
					App.openContact(getMainActivity(), vendor.getQuickAccess());
				}
			} else {
				getMainActivity().addFragment(new VendorDetailFragment(model.getId()), null, true);
			}
		} else if (model instanceof LoadingModel) {
			loadPage();
		}
	}

	/**
	 * Reloads from page 0 only while isShowingContent() is false; otherwise the change is ignored,
	 * and the model's contents are never read.
	 */
	private void onDataReset(LiveDataModel dataModel) {
		if (!loadingView.isShowingContent()) {
			adapter.getItems().clear();
			scrollListener.resetToPage(0);
			adapter.refresh();
			loadPage();
		}
	}

	private void onDbUpdated(Integer updated) {
		updateContacts(0);
	}

	/**
	 * The spinner is cleared first so it also stops when the method returns early, which it does
	 * only while a load runs: isShowingContent() is true only while the progress bar shows.
	 */
	private void onRefresh() {
		refreshLayout.setRefreshing(false);
		if (loadingView.isShowingContent()) {
			return;
		}

		adapter.getItems().clear();
		scrollListener.resetToPage(0);
		adapter.refresh();
		loadPage();
	}

	// Downloads the contact list page by page into the local database
	void updateContacts(int page) {
		if (progressDialog == null) {
			progressDialog = App.createLoadingDialog(getMainActivity());
			progressDialog.show();
		}

		ApiRepository.create(this)
		             .updateContacts(page)
		             .execute(new ApiRepository.ApiCallback() {
			             @Override
			             public void onError(Throwable t) {
				             progressDialog.cancel();
				             progressDialog = null;

				             // The dialog cannot be cancelled, and its only button retries the
				             // page that failed rather than page 0; the progress dialog is created
				             // again because the field was nulled above.
				             MaterialAlertDialogBuilder errorDialog = new MaterialAlertDialogBuilder(
						             getMainActivity());

				             errorDialog.setTitle(getString(R.string.connectionError));
				             errorDialog.setMessage(getString(R.string.msg_updateError));
				             errorDialog.setCancelable(false);
				             errorDialog.setPositiveButton(getText(R.string.retry),
				                                                  (dialog, which) -> updateContacts(page))
				                               .show();
			             }

			             @Override
			             public void onSuccess(JsonElement result) {
				             // Gson throws IllegalStateException if the result is not a JSON
				             // array.
				             JsonArray array = result.getAsJsonArray();
				             if (array.size() == 0) {
					             App.putPrefBoolean("contactsUpdate", true);
					             progressDialog.cancel();
					             progressDialog = null;
				             } else {
					             DbRepository.create(getViewLifecycleOwner())
					                         .insertVendors(array, value -> updateContacts(page + 1));
				             }
			             }
		             });
	}

	@Override
	public boolean handleBackPressed() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		frameLayout = null;
		refreshLayout = null;
		recyclerView = null;
		emptyLayout = null;
		addContactButton = null;
		adapter = null;
		loadingView = null;
		scrollListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume loads page 0; later resumes keep the list already shown.
		if (isFirstResumed()) {
			loadPage();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view,
	                          @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		frameLayout = view.findViewById(R.id.frameLayout);
		refreshLayout = view.findViewById(R.id.refreshLayout);
		recyclerView = view.findViewById(R.id.recyclerView);
		emptyLayout = view.findViewById(R.id.layout_empty);
		addContactButton = view.findViewById(R.id.fab_addContact);

		// The 76dp inset moves between the two arguments according to the layout direction, so it
		// stays on the same visual side in both left-to-right and right-to-left layouts.
		recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView,
		                                                                       App.dpToPx(App.isRtl() ?
				                                                                                  0f :
				                                                                                  76f),
		                                                                       App.dpToPx(App.isRtl() ?
				                                                                                  76f :
				                                                                                  0f),
		                                                                       false));

		loadingView = new LoadingView(frameLayout,
		                              null);
		loadingView.setOnRetryClick(v -> onLoadRetry(v));
		addContactButton.setOnClickListener(v -> onAddContactClick(v));

		adapter = new BinderAdapter(recyclerView);
		adapter.registerBinder(new VendorAdapter());
		adapter.registerBinder(new LoadingDelegate());
		adapter.setListener((itemView, item, position, isLongClick) -> onItemClick(itemView,
		                                                                           item,
		                                                                           position,
		                                                                           isLongClick));
		// The listener is stored in the field as it is added, because loadPage reads its page
		// counter. Its loadPage ignores page 0, which onResume loads, and the fragment's loadPage
		// reads the page from the listener instead of using the argument.
		recyclerView.addOnScrollListener(scrollListener = new BinderAdapter.PaginationScrollListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
				// Visibility changes are forwarded to the parent screen as event 0.
				getParentScreen().onEvent(0, visible);
			}

			@Override
			public void loadPage(int page) {
				if (page > 0) {
					ContactsFragment.this.loadPage();
				}
			}
		});
		adapter.refresh();

		// The observer is bound to the view lifecycle, so it stops when the view is destroyed.
		App.savedVendorsChanged.observe(getViewLifecycleOwner(),
		                    dataModel -> onDataReset(dataModel));
		// Until a full download has finished once, each view creation wipes the vendor table and
		// restarts the download from page 0.
		if (!App.getPrefBooleanOr("contactsUpdate", false)) {
			DbRepository.create(this).deleteAllVendors(v -> updateContacts(0));
		}

		refreshLayout.setOnRefreshListener(() -> onRefresh());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_contacts, container, false);
	}
}
