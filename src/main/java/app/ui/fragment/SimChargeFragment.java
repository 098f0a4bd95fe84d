/*
 * Collects an operator, a price, a phone number and a charge mode, then requests a SIM charge from
 * the server. The operator and price fields open list dialogs when focused, and each dialog's
 * click handler writes the chosen title back into its field. The radio group keeps chargeType at
 * "online" or "credit", and the charge button runs submitCharge, which reads the three fields and
 * chargeType. A successful credit charge shows a confirmation dialog, a successful online charge
 * that has a url opens it and leaves, and any other result code shows the server's message.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.ui.adapter.BinderAdapter;
import app.ui.base.BaseFragment;

public class SimChargeFragment extends BaseFragment {

    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;
    private EditText operatorEdit, priceEdit, phoneEdit;
    private RadioGroup chargeTypeGroup;
    private MaterialRadioButton onlineRadio, creditRadio;
    private MaterialButton chargeButton;
    /**
     * Four dialogs built once per view: a loading spinner and three list dialogs for operator,
     * charge type and price.
     */
    private Dialog loadingDialog, operatorDialog, chargeTypeDialog, priceDialog;

    /**
     * Sent as the last argument of getCharge; onViewCreated sets it to "credit", and only a check
     * change on the radio group updates it after that.
     */
    private String chargeType = "";


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sim_charge, container, false);
    }

    @Override
    public void onDestroy() {
        // Drops the references to views and dialogs when the fragment is destroyed; onViewCreated
        // is the only place that assigns them.
        super.onDestroy();

        coordinatorLayout = null;
        toolbar = null;
        operatorEdit = null;
        priceEdit = null;
        phoneEdit = null;
        chargeTypeGroup = null;
        onlineRadio = null;
        creditRadio = null;
        chargeButton = null;
        loadingDialog = null;
        operatorDialog = null;
        chargeTypeDialog = null;
        priceDialog = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        operatorEdit = view.findViewById(R.id.edt_operator);
        priceEdit = view.findViewById(R.id.edt_price);
        phoneEdit = view.findViewById(R.id.edt_phoneNumber);
        chargeTypeGroup = view.findViewById(R.id.radioGroup);
        onlineRadio = view.findViewById(R.id.rdo_online);
        creditRadio = view.findViewById(R.id.rdo_credit);
        chargeButton = view.findViewById(R.id.btn_getCharge);

        // All dialogs are built against the main activity, not the fragment's own context.
        loadingDialog = App.createLoadingDialog(getMainActivity());
        operatorDialog = App.createGravityDialog(getMainActivity(), getString(R.string.selectOperator), Gravity.CENTER);
        chargeTypeDialog = App.createGravityDialog(getMainActivity(), getString(R.string.chargeType), Gravity.CENTER);
        priceDialog = App.createGravityDialog(getMainActivity(), getString(R.string.chargePrice), Gravity.CENTER);

        // The phone field starts with the stored number, and the user can still edit it.
        phoneEdit.setText(App.getStoredPhone());

        // Each list dialog comes with its own adapter; the rows appended below are what the user
        // picks from.
        BinderAdapter operatorAdapter = App.getDialogAdapter(operatorDialog);
        BinderAdapter chargeTypeAdapter = App.getDialogAdapter(chargeTypeDialog);
        BinderAdapter priceAdapter = App.getDialogAdapter(priceDialog);

        operatorAdapter.appendItem(new ItemModel(getString(R.string.operatorMci), R.drawable.ic_mci));
        operatorAdapter.appendItem(new ItemModel(getString(R.string.operatorMtn), R.drawable.ic_irancell));
        operatorAdapter.appendItem(new ItemModel(getString(R.string.operatorRtl), R.drawable.ic_rightel));
        // Operator rows carry an icon each; choosing one writes its title into the operator field
        // and closes the dialog.
        operatorAdapter.setListener((sender, model, position, longClick) -> onOperatorSelected(sender, model, position, longClick));

        // Charge type rows use 0 for the icon, and choosing one only closes the dialog, so the
        // request always sends "normal" in that slot.
        chargeTypeAdapter.appendItem(new ItemModel(getString(R.string.chargeTypeNormal), 0));
        chargeTypeAdapter.appendItem(new ItemModel(getString(R.string.chargeTypeExtra), 0));
        chargeTypeAdapter.setListener((sender, model, position, longClick) -> onChargeTypeSelected(sender, model, position, longClick));

        priceAdapter.appendItem(new ItemModel(getString(R.string.chargePrice500), 0));
        priceAdapter.appendItem(new ItemModel(getString(R.string.chargePrice1000), 0));
        priceAdapter.appendItem(new ItemModel(getString(R.string.chargePrice2000), 0));
        priceAdapter.appendItem(new ItemModel(getString(R.string.chargePrice5000), 0));
        priceAdapter.appendItem(new ItemModel(getString(R.string.chargePrice10000), 0));
        priceAdapter.appendItem(new ItemModel(getString(R.string.chargePrice20000), 0));
        priceAdapter.setListener((sender, model, position, longClick) -> onPriceSelected(sender, model, position, longClick));
        // The price field starts with the second row, index 1, which is the chargePrice1000 title.
        priceEdit.setText(((ItemModel) priceAdapter.getItems().get(1)).getTitle());

        // These fields act as pickers: gaining focus opens the matching list dialog instead of the
        // keyboard.
        operatorEdit.setOnFocusChangeListener((sender, hasFocus) -> onOperatorFocusChanged(sender, hasFocus));
        priceEdit.setOnFocusChangeListener((sender, hasFocus) -> onPriceFocusChanged(sender, hasFocus));
        toolbar.setNavigationOnClickListener(new SimChargeBackListener(this));
        chargeButton.setOnClickListener(v -> submitCharge());
        // Set here even when no radio button is checked, so a charge can be sent before the user
        // touches the group.
        chargeType = "credit";
        chargeTypeGroup.setOnCheckedChangeListener((group, checkedId) -> onChargeTypeChanged(group, checkedId));
    }

    /**
     * Leaves the screen through the activity's back handling, the same as onToolbarBack.
     */
    public void onNavigationClick(View view) {
        getMainActivity().onBackPressed();
    }

    private void onOperatorSelected(View sender, BaseModel model, int position, boolean longClick) {
        ItemModel item = (ItemModel) model;
        operatorEdit.setText(item.getTitle());
        operatorDialog.dismiss();
    }

    private void onOperatorFocusChanged(View view, boolean gotFocus) {
        // The keyboard is hidden and focus is cleared before the dialog opens, so the field never
        // takes typing and a later tap can focus it again and reopen the dialog.
        if (gotFocus) {
            App.hideKeyboard(getMainActivity());
            operatorEdit.clearFocus();
            operatorDialog.show();
        }
    }

    /**
     * Ids other than the two radio buttons leave chargeType unchanged.
     */
    private void onChargeTypeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rdo_online)
            chargeType = "online";
        else if (checkedId == R.id.rdo_credit)
            chargeType = "credit";
    }

    /**
     * The chosen charge type row is not stored anywhere; only the dialog closes.
     */
    private void onChargeTypeSelected(View sender, BaseModel model, int position, boolean longClick) {
        chargeTypeDialog.dismiss();
    }

    private void onPriceSelected(View sender, BaseModel model, int position, boolean longClick) {
        ItemModel item = (ItemModel) model;
        priceEdit.setText(item.getTitle());
        priceDialog.dismiss();
    }

    /**
     * Same picker pattern as the operator field, but it opens the price dialog.
     */
    private void onPriceFocusChanged(View view, boolean gotFocus) {
        if (gotFocus) {
            App.hideKeyboard(getMainActivity());
            priceEdit.clearFocus();
            priceDialog.show();
        }
    }

    private void onToolbarBack(View view) {
        getMainActivity().onBackPressed();
    }

    /**
     * Runs the same path as the charge button.
     */
    private void onChargeClick(View view) {
        submitCharge();
    }

    /**
     * No field is checked for emptiness before sending; an empty operator or phone goes to the
     * server as an empty string.
     */
    private void submitCharge() {
        loadingDialog.show();

        String operator = operatorEdit.getText().toString();
        // Strips the currency word and thousands separators, so a title such as "1,000 تومان"
        // would be sent as "1000".
        String price = priceEdit.getText().toString().replace("تومان", "").replace(",", "").trim();
        String phone = phoneEdit.getText().toString();

        ApiRepository.create(this)
                .getCharge(operator, price, phone, "normal", chargeType)
                .execute(new ApiRepository.ApiCallback() {
                    @Override public void onSuccess(JsonElement body) {
                        loadingDialog.dismiss();
                        JsonObject main = body.getAsJsonObject();

                        // A "code" of 1 means success; any other code shows the server's "msg"
                        // text in a long toast.
                        if (main.get("code").getAsInt() == 1) {
                            // A credit charge finishes in the app, and the dialog's OK button
                            // leaves the screen through DialogBackClickListener.
                            if (TextUtils.equals(chargeType, "credit")) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
                                builder
                                        .setTitle(getString(R.string.done))
                                        .setMessage(getString(R.string.msg_simChargeSuccess))
                                        .setPositiveButton(getString(R.string.ok), new DialogBackClickListener(SimChargeFragment.this))
                                        .show();
                            } else if (main.has("url")) {
                                // An online charge opens the server's url through ACTION_VIEW and
                                // then leaves this screen; without a "url" key, success only
                                // dismisses the loading dialog.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(main.get("url").getAsString()));
                                getMainActivity().startActivity(intent);
                                pressBack();
                            }
                        } else {
                            Toast.makeText(getAttachedContext(), main.get("msg").getAsString(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override public void onError(Throwable throwable) {
                        loadingDialog.dismiss();
                        // Network or parse failures end here: the loading dialog closes and the
                        // screen stays, so the user can try again.
                        Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                    }

                    // Both helpers only call pressBack on the enclosing fragment.
                    private void onDismissClick(DialogInterface dialog, int which) {
                        pressBack();
                    }

                    public void onOkClick(DialogInterface dialog, int which) {
	                    pressBack();
                    }
                });
    }

}
