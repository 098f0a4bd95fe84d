/*
 * Shows one item's details, fetched by the model's id, and lets the user pay toward it.
 * onViewCreated binds the views and builds the loading view and progress dialog before
 * onFirstResume calls loadDetails. A successful load fills the views from the JSON reply and wires
 * the pay button. Payment uses the shared amount field: a nonzero deposit from the reply is paid
 * directly; otherwise a dialog asks for a number first. requestPayment sends the id and amount,
 * opens any returned url, and then leaves the screen.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import app.model.ImageTitleModel;
import app.ui.base.BaseFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.bumptech.glide.Glide;

import java.util.Locale;

public class PooyeshDetailFragment extends BaseFragment {
    /**
     * Supplies the id used by both requests and the title set in onViewCreated.
     */
    private ImageTitleModel model;
    /**
     * Holds the amount to pay. Zero means the pay button must ask the user. Each load sets it from
     * "deposit", a confirmed dialog entry overwrites it, and requestPayment reads it.
     */
    private int amount;
    private LoadingView loadingView;
    private Dialog dialog;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout toolbarLayout;
    private AppCompatImageView imageView;
    private AppCompatTextView titleView;
    private AppCompatTextView subtitleView;
    private AppCompatTextView amountTitleView;
    private AppCompatTextView depositTitleView;
    private AppCompatTextView remainingTitleView;
    private AppCompatTextView requireTitleView;
    private AppCompatTextView verifierMobileView;
    private AppCompatTextView locationView;
    private AppCompatTextView descView;
    private MaterialButton payButton;

    public PooyeshDetailFragment(ImageTitleModel pooyeshModel) {
        this.amount = 0;
        this.model = pooyeshModel;
    }

    /**
     * Shows the loading state, requests the details with the id sent as a string, and fills the
     * views on success. On failure it shows the error state, whose retry calls this method again
     * through onRefreshClick.
     */
    private void loadDetails() {
        loadingView.showLoading();
        createRepository()
                .pooyesh(Integer.toString(model.getId()))
                .execute(new ApiRepository.ApiCallback() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(JsonElement body) {
                        loadingView.showContent();

                        JsonObject json = body.getAsJsonObject();
                        // The title and the description view both show the same "desc" value.
                        titleView.setText(App.getStringOrEmpty(json, "desc"));
                        // A fixed prefix is joined to the verifier name. The same pattern joins
                        // province and city with a dash further down.
                        subtitleView.setText("تایید شده توسط: " + App.getStringOrEmpty(json, "verifierName"));
                        amountTitleView.setText(App.getStringOrEmpty(json, "amount"));
                        depositTitleView.setText(App.getStringOrEmpty(json, "totalDeposit"));
                        remainingTitleView.setText(App.getStringOrEmpty(json, "remaining"));
                        requireTitleView.setText(App.getStringOrEmpty(json, "deposit"));

                        verifierMobileView.setText(App.getStringOrEmpty(json, "verifier"));
                        ((ViewGroup) verifierMobileView.getParent()).setOnClickListener(view -> App.openContact(getMainActivity(), App.getStringOrEmpty(json, "verifier")));

                        locationView.setText("درخواست شده از: " + App.getStringOrEmpty(json, "province") + "-" + App.getStringOrEmpty(json, "city"));
                        descView.setText(App.getStringOrEmpty(json, "desc"));

                        Glide.with(imageView).load(App.getStringOrEmpty(json, "image")).placeholder(new ColorDrawable(getResources().getColor(R.color.clouds))).into(imageView);
                        ((ViewGroup) imageView.getParent()).setVisibility(View.VISIBLE);
                        // A missing deposit falls back to "0", which sends the pay button to the
                        // amount dialog.
                        amount = Integer.parseInt(App.getStringOrDefault(json, "deposit", "0"));
                        // The listener is replaced on every successful load and reads the field at
                        // tap time. Once a dialog entry has set a nonzero amount, later taps pay
                        // it directly until the next load resets the amount from the deposit.
                        payButton.setOnClickListener(view -> {
                            if (amount == 0) {
                                // no deposit amount given, ask the user for one
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                                builder.setTitle("کمک به پویش");
                                // The input is built in code rather than inflated, and
                                // TYPE_CLASS_NUMBER limits typing to digits.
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
                                    // Calling setText inside afterTextChanged fires this watcher
                                    // again. Clearing the flag makes that nested call skip
                                    // formatting, so the text is formatted only once per
                                    // keystroke.
                                    public boolean formatEnabled = true;

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                        if (formatEnabled) {
                                            formatEnabled = false;
                                            try {
                                                // Commas are stripped, the text is parsed and
                                                // regrouped, so "12345" becomes "12,345". Empty
                                                // text, or a value past Integer.MAX_VALUE, fails to
                                                // parse and is left as typed.
                                                amountInput.setText(String.format(Locale.US, "%,d", Integer.parseInt(s.toString().trim().replaceAll(",", ""))));
                                            } catch (Exception ignore) {

                                            }
                                            formatEnabled = true;
                                        }
                                        // Restores the cursor at the same distance from the end.
                                        // For example, "1,234" with the cursor at the end
                                        // (distance 0) plus a typed 5 becomes "12,345" with the
                                        // cursor at 6. Deleting all of a selected text puts it
                                        // at 0, not before the start.
                                        amountInput.setSelection(Math.max(0, amountInput.getText().toString().length() - this.cursorFromEnd));
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        // The distance is measured on the text before the change,
                                        // so afterTextChanged can place the cursor against the new
                                        // length.
                                        this.cursorFromEnd = amountInput.getText().toString().length() - amountInput.getSelectionStart();
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }
                                });
                                builder.setView(amountInput);
                                builder.setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> {
                                    try {
                                        // Commas are removed before parsing, so "12,345" gives
                                        // 12345. If parsing fails, the return skips payment and
                                        // the field keeps its earlier value.
                                        amount = Integer.parseInt(amountInput
                                                .getText()
                                                .toString()
                                                .trim()
                                                .replaceAll(",", "")
                                        );
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    dialogInterface.dismiss();
                                    // Payment starts only after a successful parse, and it reads
                                    // the field that was just set.
                                    requestPayment();
                                });
                                builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
                                    dialogInterface.cancel();
                                });
                                builder.show();
                            } else {
                                // there is amount as deposit
                                requestPayment();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingView.showError();
                    }
                });
    }

    /**
     * Used as the loading view's retry action; it repeats the whole detail load.
     */
    private void onRefreshClick(final View v) {
        loadDetails();
    }

    /**
     * Shows the blocking dialog and sends the id and current amount. On success it hides the
     * dialog, opens the reply's "url" if one is present, and then goes back. On error it hides the
     * dialog, shows a toast, and stays on the screen.
     */
    private void requestPayment() {
        dialog.show();
        createRepository()
                .payPooyesh(model.getId(), amount)
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        dialog.dismiss();
                        JsonObject json = body.getAsJsonObject();
                        if (json.has("url")) {
                            final String url = json.get("url").getAsString();
                            getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        // Going back happens even when the reply has no url.
                        pressBack();
                    }

                    @Override
                    public void onError(Throwable t) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                    }
                });
    }


    @Override
    public void onFirstResume() {
        // Runs after onViewCreated, so the views and loadingView used by loadDetails already
        // exist.
        loadDetails();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(R.layout.fragment_pooyesh_detail, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        coordinatorLayout = null;
        appBar = null;
        toolbarLayout = null;
        imageView = null;
        titleView = null;
        subtitleView = null;
        amountTitleView = null;
        depositTitleView = null;
        remainingTitleView = null;
        locationView = null;
        descView = null;
        payButton = null;
        dialog = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        appBar = view.findViewById(R.id.appBar);
        toolbarLayout = view.findViewById(R.id.toolbarLayout);
        imageView = view.findViewById(R.id.img_image);
        titleView = view.findViewById(R.id.txt_title);
        subtitleView = view.findViewById(R.id.txt_subtitle);
        amountTitleView = view.findViewById(R.id.txt_amountTitle);
        depositTitleView = view.findViewById(R.id.txt_depositTitle);
        remainingTitleView = view.findViewById(R.id.txt_remainingTitle);
        requireTitleView = view.findViewById(R.id.txt_requireTitle);
        verifierMobileView = view.findViewById(R.id.txt_verifierMobile);
        locationView = view.findViewById(R.id.txt_location);
        descView = view.findViewById(R.id.txt_desc);
        payButton = view.findViewById(R.id.btn_pay);
        // The loading view wraps the coordinator layout and toggles between loading, content and
        // error states. Its retry runs onRefreshClick.
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRefreshClick);
        // This dialog is shown only while a payment request is in flight.
        dialog = App.createLoadingDialog(getMainActivity());
        setTitle(model.getTitle());
    }
}
