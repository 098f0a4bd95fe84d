package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import app.model.BaseModel;
import app.model.LoadingModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.TransactionAdapter;
import app.ui.base.BaseFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Shows the wallet balance above a paged list of transactions and lets the user request a top-up.
 * The page number from pageListener decides what loadWallet does. Page 0 clears the list, fetches
 * the balance, then loads the first transactions page. A later page only appends more rows. The
 * toolbar item opens an amount dialog, and a confirmed amount is sent to increaseWallet, whose
 * returned url is opened.
 */
public class WalletFragment extends BaseFragment {
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout toolbarLayout;
    private AppCompatTextView walletView;
    private RecyclerView recyclerView;
    private BinderAdapter walletAdapter;
    private LoadingView loadingView;
    /**
     * Tracks the current page that both loadWallet and loadTransactions read. It is assigned
     * inside onViewCreated, which must run before any load.
     */
    private BinderAdapter.PaginationScrollListener pageListener;
    /**
     * Blocks the screen while a top-up request is in flight.
     */
    private Dialog dialog;



    private void loadWallet() {
        // Page 0 means a fresh load, from first resume or from retry after an error, so the list
        // is cleared and the balance is fetched again.
        int currentPage = pageListener.getCurrentPage();
        if (currentPage > 0) {
            loadTransactions();
        } else {
            // Clearing before the request keeps a reload from appending rows under the old ones.
            walletAdapter.getItems().clear();
            walletAdapter.refresh();
            loadingView.showLoading();
            createRepository()
                    .wallet(App.getStoredPhone())
                    .execute(new ApiRepository.ApiCallback() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onSuccess(JsonElement body) {
                            loadingView.showContent();
                            final JsonObject json = body.getAsJsonObject();
                            walletView.setText(App.formatThousands(json.get("wallet").getAsInt()));
                            // This reverses the collapse done in onFirstResume, now that there is
                            // a balance to show.
                            appBar.setExpanded(true, true);
                            // Transactions are requested only after the balance succeeds. If the
                            // balance fails, only the error state is shown.
                            loadTransactions();
                        }

                        @Override
                        public void onError(Throwable t) {
                            loadingView.showError();
                        }
                    });
        }
    }

    /**
     * Appends a loading row and requests the current page. On success it swaps that row for the
     * parsed items. On error it appends an error row instead.
     */
    private void loadTransactions() {
        walletAdapter.addLoadingAtEnd();
        createRepository().listTransactionWallet(App.getStoredPhone(), pageListener.getCurrentPage()).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(final JsonElement body) {
                // The progress row is removed before new items are added, so it never stays in the
                // middle of the list.
                walletAdapter.removeProgress();
                walletAdapter.getItems().addAll(App.parseItems(body));
                walletAdapter.refresh();
            }

            @Override
            public void onError(final Throwable t) {
                walletAdapter.addErrorAtEnd();
            }
        });
    }

    @Override
    public void onCreateToolbarMenu(final Menu menu) {
        MenuItem addItem = addMenuItem(0, "افزایش موجودی");
        // Icon resource 0 leaves the item with no icon.
        addItem.setIcon(0);
    }

    @Override
    public void onFirstResume() {
        // The bar starts collapsed without animation and is expanded with animation once the
        // balance arrives.
        appBar.setExpanded(false, false);
        loadWallet();
    }

    @Override
    public void onNavigate(int id, @Nullable MenuItem item, boolean isHomeButton) {
        super.onNavigate(id, item, isHomeButton);
        // Id 0 opens the top-up dialog, and other ids are left to the base class.
        if (id == 0) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle("افزایش موجودی");
            final EditText amountInput = new EditText(getContext());
            amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            amountInput.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
            amountInput.setHint("درج مبلغ (به تومان)");
            amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            amountInput.setTextColor(getResources().getColor(R.color.black));
            amountInput.setHintTextColor(getResources().getColor(R.color.gray));
            amountInput.setPadding(App.dpToPx(16), App.dpToPx(32), App.dpToPx(16), App.dpToPx(16));
            // keeps thousands separators while typing and restores the cursor position
            amountInput.addTextChangedListener(new TextWatcher() {
                private int cursorFromEnd;
                // setText inside afterTextChanged fires this watcher again. The flag makes that
                // nested call skip formatting.
                public boolean formatEnabled = true;

                @Override
                public void afterTextChanged(Editable s) {

                    if (formatEnabled) {
                        formatEnabled = false;
                        try {
                            // For example, "1000" becomes "1,000". Empty text, or a number past
                            // Integer.MAX_VALUE, fails to parse and the text stays as typed.
                            amountInput.setText(String.format(Locale.US, "%,d", Integer.parseInt(s.toString().trim().replaceAll(",", ""))));
                        } catch (Exception ignore) {

                        }
                        formatEnabled = true;
                    }
                    // A deleted selection (counted in that distance) or a comma the format drops
                    // can leave fewer characters than the distance; the cursor then goes to the start.
                    amountInput.setSelection(Math.max(0, amountInput.getText().toString().length() - this.cursorFromEnd));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Captured before the edit so the cursor can be restored against the new
                    // length.
                    this.cursorFromEnd = amountInput.getText().toString().length() - amountInput.getSelectionStart();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            builder.setView(amountInput);
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> {
                onAmountConfirmed(amountInput, dialogInterface, which);
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
                dialogInterface.cancel();
            });
            builder.show();
        }
    }

    /**
     * Unlike loadWallet, this neither reloads the balance nor leaves the screen. On success it
     * opens the reply's "url" if present, and on error it shows a toast.
     */
    private void requestPayment(int amount) {
        dialog.show();
        createRepository()
                .increaseWallet(amount)
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        dialog.dismiss();
                        JsonObject json = body.getAsJsonObject();
                        if (json.has("url")) {
                            final String url = json.get("url").getAsString();
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getMainActivity().startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Strips commas and parses the input. Empty or overflowing input returns without sending
     * anything.
     */
    private void onAmountConfirmed(EditText amountInput, DialogInterface dialog, int which) {
        int amount;
        try {
            amount = Integer.parseInt(amountInput
                    .getText()
                    .toString()
                    .trim()
                    .replaceAll(",", "")
            );
        } catch (NumberFormatException e) {
            return;
        }

        // The amount is passed as an argument rather than kept in a field.
        requestPayment(amount);
    }

    private void onRefreshClick(final View v) {
        loadWallet();
    }

    /**
     * Only taps on LoadingModel rows react. They rerun loadWallet for the current page, and every
     * other row is ignored.
     */
    private void onItemClick(final View view, final BaseModel item, final int position, final boolean longClick) {
        if (item instanceof LoadingModel) {
            loadWallet();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(R.layout.fragment_wallet, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        coordinatorLayout = null;
        appBar = null;
        toolbarLayout = null;
        walletView = null;
        recyclerView = null;
        walletAdapter = null;
        loadingView = null;
        pageListener = null;
        dialog = null;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        appBar = view.findViewById(R.id.appBar);
        toolbarLayout = view.findViewById(R.id.toolbarLayout);
        walletView = view.findViewById(R.id.txt_wallet);
        recyclerView = view.findViewById(R.id.recyclerView);
        walletAdapter = new BinderAdapter(recyclerView);
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRefreshClick);
        dialog = App.createLoadingDialog(getMainActivity());
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView));
        recyclerView.addOnScrollListener(pageListener = new BinderAdapter.PaginationScrollListener() {
            @Override
            public void loadPage(int page) {
                // Page 0 is loaded by onFirstResume and by retry, so scrolling triggers loads only
                // for later pages.
                if (page > 0) {
                    loadWallet();
                }
            }
        });
        // One binder renders transaction rows and the other renders the loading and error rows at
        // the end of the list.
        walletAdapter.registerBinder(new TransactionAdapter());
        walletAdapter.registerBinder(new LoadingDelegate());
        walletAdapter.setListener((itemView, item, position, longClick) -> onItemClick(itemView, item, position, longClick));
    }
}
