/*
 * Loads the user's account header from the API and builds a form with name, email and phone
 * fields, an auto-charge checkbox and a help text. When the toolbar check item is tapped, it
 * submits the name, the email and the checkbox state. The form widgets are created only inside the
 * load callback, so a non-null autoChargeCheckBox marks that the form exists; the submit handler
 * and handleBackPressed both test it. The confirmed flag connects saving and leaving. A successful
 * submit sets it and then navigates back, and the back check refuses to leave while the name is
 * blank or the flag is false.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.FormView;
import co.telvoria.daftarche.ui.view.FormView.FieldIds;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.AccountHeaderModel;
import app.ui.base.BaseFragment;

public class UserSettingsFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_settings, container, false);
    }

    private CoordinatorLayout rootLayout;

    private FormView formView;
    /**
     * Controls whether back is allowed. It is set true after a submit the server accepts. On load
     * it is true when the stored title is non-blank. Any edit to the name field resets it to false.
     */
    private boolean confirmed = false;
    private MaterialCheckBox autoChargeCheckBox;
    private MaterialToolbar toolbar;
    private LoadingView loadingView;
    private Dialog progressDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootLayout = null;
        toolbar = null;
        formView = null;
        loadingView = null;
        autoChargeCheckBox = null;
        progressDialog = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        // The form object exists from here on, but its fields are added only in loadAccountInfo.
        // Until then, findFormById and findLayoutById have no fields to find.
        formView = new FormView(this);
        loadingView = new LoadingView(rootLayout, null);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));
        toolbar.setOnMenuItemClickListener(item -> this.onSubmitMenuItem(item));
        // Shown by each submit and cancelled in both submit callbacks.
        progressDialog = App.createLoadingDialog(getMainActivity());
        // The load starts last because its callback uses rootLayout, formView and loadingView,
        // which are all assigned above.
        loadAccountInfo();
    }

    /**
     * Only the check item is handled and reports true, once the form has loaded; every other tap
     * returns false.
     */
    private boolean onSubmitMenuItem(MenuItem item) {
        // autoChargeCheckBox is assigned only inside the load callback, with the form: while the
        // account loads, or after the load failed, there is nothing to send.
        if (item.getItemId() == R.id.item_check && autoChargeCheckBox != null) {
            App.hideKeyboard(getMainActivity());
            progressDialog.show();
            // Only the name and the email are read back. The phone field is filled on load but is
            // never sent.
            String nameValue = formView.findFormById(FieldIds.NAME_ID).text;
            String emailValue = formView.findFormById(FieldIds.EMAIL_ID).text;
            ApiRepository.create(this)
                    .userSettings(nameValue, emailValue, autoChargeCheckBox.isChecked())
                    .execute(new ApiRepository.ApiCallback() {
                        @Override
                        public void onSuccess(JsonElement data) {
                            progressDialog.cancel();
                            JsonObject response = data.getAsJsonObject();
                            // A reply that contains errMessage is shown as a toast and leaves
                            // confirmed unchanged, so back stays blocked if it was false.
                            if (response.has("errMessage")) {
                                Toast.makeText(getAttachedContext(), response.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // confirmed is set before the back call below, so the confirmed
                                // check in handleBackPressed passes if back is consulted on the
                                // way out.
                                confirmed = true;
                                // The null event is posted on App.userUpdated before navigating back.
                                App.userUpdated.postValue(null);
                                getMainActivity().onBackPressed();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            progressDialog.cancel();
                            // The form keeps its content after a connection error, so the user can
                            // tap the check item again.
                            Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                        }
                    });
            return true;
        }
        return false;
    }

    private void onNavigateBack(View view) {
        getMainActivity().onBackPressed();
    }

    private void loadAccountInfo() {
        loadingView.showLoading();
        ApiRepository.create(this)
                .my()
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        JsonObject response = data.getAsJsonObject();
                        JsonElement headerElement = response.get("accountHeader");
                        // headerModel supplies the title, email, phone number and auto-charge
                        // state used to fill the form.
                        AccountHeaderModel headerModel = App.parseJson(headerElement, AccountHeaderModel.class);
                        // The fields are filled inside this callback because only after
                        // addRegistrationForms runs can the layouts be found by FieldIds.
                        formView.addRegistrationForms(rootLayout, () -> {
                            TextInputLayout nameLayout = formView.findLayoutById(FieldIds.NAME_ID);
                            TextInputLayout emailLayout = formView.findLayoutById(FieldIds.EMAIL_ID);
                            TextInputLayout phoneLayout = formView.findLayoutById(FieldIds.PHONE_ID);
                            // The fields are filled before the watcher below is attached, so these
                            // setText calls do not reset confirmed.
                            nameLayout.getEditText().setText(headerModel.getTitle());
                            emailLayout.getEditText().setText(headerModel.getEmail());
                            phoneLayout.getEditText().setText(headerModel.getPhoneNumber());

                            // A non-blank stored title lets the user leave without saving. A blank
                            // title keeps confirmed false, so the user must enter a name and
                            // submit first.
                            confirmed = App.isNonBlankString(headerModel.getTitle());
                            // Editing the name requires saving it again before leaving
                            nameLayout.getEditText().addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    // beforeTextChanged fires on every edit, even one that
                                    // restores the same text, so any keystroke in the name field
                                    // requires a new submit.
                                    confirmed = false;
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });

                            formView.getLayout();
                            // Assigning the checkbox is what allows onSubmitMenuItem to send and
                            // handleBackPressed to run its form checks.
                            autoChargeCheckBox = new MaterialCheckBox(getAttachedContext());
                            autoChargeCheckBox.setText(getString(R.string.autoCharge));
                            autoChargeCheckBox.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
                            autoChargeCheckBox.setTextColor(getResources().getColor(R.color.black));
                            autoChargeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            autoChargeCheckBox.setUseMaterialThemeColors(true);
                            // The checkbox starts in the server's saved auto-charge state, and its
                            // value at submit time is sent as it is.
                            autoChargeCheckBox.setChecked(headerModel.isActiveAutoCharge());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The side margins are 16 dp, and the 32 dp top margin separates the
                            // checkbox from the fields above.
                            lp.setMargins(App.dpToPx(16f), App.dpToPx(32f), App.dpToPx(16f), 0);
                            formView.getLayout().addView(autoChargeCheckBox, lp);

                            TextView autoChargeHelpText = new TextView(getAttachedContext());
                            autoChargeHelpText.setText(getString(R.string.helper_autoCharge));
                            autoChargeHelpText.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
                            autoChargeHelpText.setTextColor(getResources().getColor(R.color.gray));
                            autoChargeHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            // A new params object is used because the first one is already
                            // attached to the checkbox. Changing its margins here would also move
                            // the checkbox.
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(App.dpToPx(16f), 0, App.dpToPx(16f), 0);
                            formView.getLayout().addView(autoChargeHelpText, lp);
                            // Content is shown only after every widget has been added, so the
                            // loading state covers the whole build.
                            loadingView.showContent();
                        });

                    }

                    @Override
                    public void onError(Throwable t) {
                        // The error state is shown without a retry handler, so autoChargeCheckBox
                        // stays null and the submit item does nothing.
                        loadingView.showError();
                    }
                });
    }

    public void onBackButtonClick(View view) {
        getMainActivity().onBackPressed();
    }

    // Leaving is only allowed once a name is set and the settings were saved, or after a failed load
    @Override
    public boolean handleBackPressed() {
        // isShowingContent is true while the account loads (the progress bar shows): back waits.
        if (loadingView.isShowingContent())
            return false;
        // A failed load leaves no form to check, nor a retry (none is set), so back leaves.
        if (autoChargeCheckBox == null)
            return true;
        // Suppose the stored title was non-blank, so confirmed starts true. Clearing the name
        // resets confirmed, and back is stopped here with a toast. Typing a new name passes this
        // check, but the confirmed check below stops back until the user submits.
        if (!App.isNonBlankText(formView.findLayoutById(FieldIds.NAME_ID).getEditText().getText())) {
            Toast.makeText(getContext(), "لطفا یک نام انتخاب کنید.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A non-blank name that has not been saved keeps the user on the form with a second toast.
        if (!confirmed) {
            Toast.makeText(getContext(), "لطفا تایید کنید.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
