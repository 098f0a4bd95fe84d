/*
 * Runs a two-step phone login: the user enters a mobile number, the server is asked for a code,
 * and the same input field is then reused to type that code. The active step is held only in
 * phoneNumber: null means number entry, non-null means code entry. The Back key and the helper
 * links move the number into pendingPhone, so the field is refilled when they return to number
 * entry. submit reads the field, validates it and calls ApiRepository.login together with the
 * invitation code kept from a second field. updateHelperText rewrites the hint, input type and
 * clickable helper links for the current step, and a finished code step leads either to choosing a
 * city or to the home screen.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.FormView;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.ui.base.BaseFragment;

public class LoginFragment extends BaseFragment {
    /**
     * Builds both inputs; the field with PHONE_ID takes the number in the first step and the code
     * in the second.
     */
    private FormView formView;
    private LoadingView loadingView;
    private Dialog loadingDialog;
    /**
     * Kept current by the code field's watcher; it starts as an empty string so login never
     * receives null here.
     */
    private String invitationCode = "";
    /**
     * Validated number whose code is awaited, null while the user is still entering the number;
     * this field alone selects the step.
     */
    private String phoneNumber;
    /**
     * Number waiting to be put back into the field or resent; both submit and updateHelperText
     * consume it by setting it to null.
     */
    private String pendingPhone;

    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onDestroy() {
        // Step state is cleared along with the views, so nothing from a half-finished login
        // outlives the fragment; invitationCode is left as it is.
        super.onDestroy();
        coordinatorLayout = null;
        toolbar = null;
        formView = null;
        loadingView = null;
        loadingDialog = null;
        phoneNumber = null;
        pendingPhone = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);

        formView = new FormView(this);
        loadingView = new LoadingView(coordinatorLayout, null);
        // Modal dialog shown while a login request is running; both request callbacks cancel it.
        loadingDialog = App.createLoadingDialog(getMainActivity());

        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        formView.setGravity(Gravity.CENTER);
        // setupFields is passed as the callback, and it is where the fields are looked up and
        // wired, so it relies on the form built here.
        formView.addPhoneForm(coordinatorLayout, this::setupFields);
    }


    /**
     * The check item hides the keyboard and submits the current step; it returns true only for
     * that item, so any other item is left unhandled.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_check) {
            App.hideKeyboard(getMainActivity());
            submit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any of the listed action ids hides the keyboard and submits; for other ids it returns false,
     * so the editor's default handling applies.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == KeyEvent.KEYCODE_ENTER ||
                actionId == EditorInfo.IME_ACTION_GO) {
            App.hideKeyboard(getMainActivity());
            submit();
            return true;
        }

        return false;
    }

    /**
     * Puts the main field into the current step first, then attaches the watchers and the editor
     * action, and reveals the content only after that.
     */
    private void setupFields() {
        updateHelperText();

        TextInputLayout phoneLayout = formView.findLayoutById(FormView.FieldIds.PHONE_ID);
        TextInputLayout codeLayout = formView.findLayoutById(FormView.FieldIds.CODE_ID);

        phoneLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Auto-submit in the code step: as soon as the field holds at least 4 characters
                // the code is sent, so typing the fourth digit fires submit with no button press.
                // In the number step phoneNumber is null, so typing never submits.
                if (phoneNumber != null && s != null && s.length() >= 4) {
                    App.hideKeyboard(getMainActivity());
                    submit();
                }
            }
        });

        codeLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every change, so submit uses the latest invitation code without looking
                // this field up.
                invitationCode = s.toString();
            }
        });

        phoneLayout.getEditText().setOnEditorActionListener(this::onEditorAction);
        loadingView.showContent();
    }

    /**
     * In the number step the number comes from pendingPhone when one is waiting (the resend path)
     * and otherwise from the field, and it is stored before it is validated. In the code step the
     * field text is the code and phoneNumber is left unchanged.
     */
    private void submit() {
        String code;

        if (phoneNumber == null) {
            phoneNumber = App.isNonBlankString(pendingPhone) ? pendingPhone
                    : formView.findFormById(FormView.FieldIds.PHONE_ID).text;
            pendingPhone = null;
            code = null;
        } else {
            code = formView.findFormById(FormView.FieldIds.PHONE_ID).text;
        }

        /* rule of fail */
        if (!App.isNonBlankString(phoneNumber) ||
                phoneNumber.length() != 11 ||
                !phoneNumber.matches("(0)?9\\d{9}")) {
            // A number must be 11 characters and match an optional 0, then 9, then nine digits;
            // because the length is fixed at 11 the leading 0 is required. A number that fails
            // either test is dropped silently and no request is made.
            phoneNumber = null;
            return;
        }

        /* we have number but don't have code */
        if (code != null && !App.isNonBlankString(code)) {
            // An empty or blank code sends nothing and keeps the code step, so the user can go on
            // typing.
            return;
        }

        loadingDialog.show();
        // code is null in the number step and holds the typed code in the code step, so this one
        // call serves both steps.
        ApiRepository.create(this).login(invitationCode, phoneNumber, code).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement response) {
                loadingDialog.cancel();
                JsonObject object = response.getAsJsonObject();
                // A refusal from the server arrives as a successful response that carries an
                // errMessage field.
                if (object.has("errMessage")) {
                    Toast.makeText(getAttachedContext(), object.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                    // A refused phone step goes back to phone entry, so the next submit reads the phone again.
                    if (code == null) phoneNumber = null;
                } else {
                    if (code == null) {
                        // Number accepted: switch the field to code entry.
                        LoginFragment.this.updateHelperText();
                    } else {
                        if (object.has("message")) {
                            Toast.makeText(getAttachedContext(), object.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                        // A JSON null user_city sends the user to pick a city, passing the number
                        // along; otherwise the number is stored and the home fragment is shown.
                        if (object.get("user_city").isJsonNull()) {
                            getMainActivity().showFragment(ChangeCityFragment.newInstance(phoneNumber));
                        } else {
                            App.savePhoneNumber(phoneNumber);
                            getMainActivity().showFragment(getMainActivity().getHomeFragment());
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable thr) {
                loadingDialog.cancel();
                Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                // After a failed request the number step returns to number entry, while the code
                // step keeps the number so the code can be sent again.
                if (code == null) phoneNumber = null;
            }
        });
    }

    /**
     * Sets up the main field for the step that phoneNumber shows. It puts pendingPhone into the
     * field, sets the hint and input type, and builds the helper text with clickable parts. It
     * runs on setup, after a number is accepted, and whenever the user goes back to number entry.
     */
    private void updateHelperText() {
        TextInputLayout phoneLayout = formView.findLayoutById(FormView.FieldIds.PHONE_ID);
        phoneLayout.setHelperTextEnabled(true);
        phoneLayout.getEditText().setText(pendingPhone);
        // Cleared straight away so a later call does not refill the same number again.
        pendingPhone = null;

        if (phoneNumber == null) {
            phoneLayout.setHint(getString(R.string.phoneNumber));
            phoneLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            phoneLayout.setHint(getString(R.string.activationCode));
            phoneLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        SpannableString span;
        if (phoneNumber == null) {
            // Number-step helper text with links to the terms screen and the support screen.
            span = new SpannableString(getString(R.string.helper_login1));

            App.applyClickSpan(span, getString(R.string.termsOfDaftarche),
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            getMainActivity().addFragment(new TermsFragment(), null, true);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setFakeBoldText(true);
                            ds.setUnderlineText(false);
                            ds.setColor(getResources().getColor(R.color.purple_500));
                        }
                    });

            // This span's text is found by a fixed literal, not by a string resource.
            App.applyClickSpan(span, "ورود به پشتیبانی",
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            getMainActivity().addFragment(new SupportFragment(), null, true);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setFakeBoldText(true);
                            ds.setUnderlineText(false);
                            ds.setColor(getResources().getColor(R.color.purple_500));
                        }
                    });
        } else {
            // Code-step helper text shows the number the code was sent to, with a resend link and
            // a wrong-number link.
            span = new SpannableString(getString(R.string.helper_login2, phoneNumber));

            App.applyClickSpan(span, getString(R.string.request),
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Resend: the number is parked in pendingPhone and the step drops
                            // back, so submit reads it from there and asks for a new code without
                            // any retyping.
                            pendingPhone = phoneNumber;
                            phoneNumber = null;
                            submit();
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setFakeBoldText(true);
                            ds.setUnderlineText(false);
                            ds.setColor(getResources().getColor(R.color.purple_500));
                        }
                    });

            App.applyClickSpan(span, getString(R.string.isWrong),
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Wrong number: returns to number entry with the old number refilled
                            // for editing, and sends nothing.
                            pendingPhone = phoneNumber;
                            phoneNumber = null;
                            updateHelperText();
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setFakeBoldText(true);
                            ds.setUnderlineText(false);
                            ds.setColor(getResources().getColor(R.color.purple_500));
                        }
                    });
        }

        phoneLayout.setHelperText(span);
        formView.styleHelperTexts(phoneLayout);
    }

    @Override
    public boolean handleBackPressed() {
        // In the code step Back returns to number entry with the number refilled and this method
        // returns false; in the number step it returns true.
        if (phoneNumber != null) {
            pendingPhone = phoneNumber;
            phoneNumber = null;
            updateHelperText();
            return false;
        } else {
            return true;
        }
    }
}
