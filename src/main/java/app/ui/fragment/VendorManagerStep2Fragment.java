/*
 * Lets the user edit the second step of a vendor: city, address, eleven contact and social fields,
 * and a list of option rows. onViewCreated binds the views and wires the toolbar, the option
 * dropdown and the option list, then calls loadVendorData, which fetches the vendor through
 * ApiRepository.vendorManager and fills the form. The vendor field is shared state: loading
 * replaces it, onCitySelected writes the place into it, and the done action copies every field
 * into it before sending it back as JSON through the same vendorManager call. Contact fields start
 * hidden when empty, a pick in the dropdown reveals the matching one, and each field's end icon
 * clears and hides it again.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.VendorModel;
import app.model.VendorOptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapter.ItemListAdapter;
import app.ui.adapters.OptionAdapter;
import app.ui.base.BaseFragment;

public class VendorManagerStep2Fragment extends BaseFragment {
    /**
     * Root of the screen; the LoadingView is built on it in onViewCreated.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Form container, made visible by loadVendorData only after a successful load.
     */
    private NestedScrollView parentLayout;

    private MaterialToolbar toolbar;

    /**
     * Tapping this row opens the city picker; onMenuDoneClick also clicks it to force a choice
     * when no province is set.
     */
    private LinearLayoutCompat cityLayout;
    private AppCompatTextView cityTitleText, cityText;
    /**
     * Each contact layout wraps the EditText that loadVendorData fills and onMenuDoneClick reads
     * back; optionListLayout instead wraps the AutoCompleteTextView used as the option dropdown.
     */
    private TextInputLayout addressLayout, optionListLayout,
            quickAccessLayout,
            telegramLayout,
            twitterLayout,
            whatsAppLayout,
            facebookLayout,
            linkedinLayout,
            instagramLayout,
            phoneLayout,
            emailLayout,
            webLayout,
            monshiLayout;
    private RecyclerView optionListView;
    private MaterialButton addOptionButton, backButton;
    /**
     * Holds the VendorOptionModel rows shown in optionListView; its item list is serialized into
     * vendor.optionList on submit.
     */
    private BinderAdapter optionAdapter;
    private LoadingView loadingView;

    /**
     * Null until loadVendorData succeeds, and onMenuDoneClick returns false while it is null.
     */
    private VendorModel vendor;
    /**
     * Loading dialog shown while the save request runs and cancelled in both of its callbacks.
     */
    private Dialog dialog;

    /**
     * Static entry to the private setupClearableField, called from the anonymous load callback
     * with the outer instance passed in.
     */
    public static void updateLayoutVisibility(VendorManagerStep2Fragment fragment, TextInputLayout layout) {
        fragment.setupClearableField(layout);
    }

    // Event Listeners
    private void onCitySelected(int cityId, int provinceId, String cityName, String provinceName) {
        // Result of CitySelectorFragment; the province stored as ostan is what onMenuDoneClick
        // requires to be nonzero before saving.
        vendor.setOstan(provinceId);
        vendor.setShahr(cityId);

        cityText.setText(cityName);
    }

    /**
     * Toolbar menu handler that returns true only when item_done passes both checks and the save
     * request is sent; any other item returns false.
     */
    private boolean onMenuDoneClick(MenuItem item) {
        if (item.getItemId() == R.id.item_done) {
            if (vendor == null)
                return false;

            // A province of 0 means none chosen, so performClick runs onCityClick and the picker
            // opens instead of saving.
            if (vendor.getOstan() == 0) {
                cityLayout.performClick();
                return false;
            }

            // Every field, hidden or not, is read, passed through App.normalizeDigits and written
            // into vendor before the empty check below, so a rejected attempt still leaves these
            // values and step 2 in vendor.
            String address = addressLayout.getEditText().getText().toString();

            vendor.setLocationAddress(App.normalizeDigits(address));
            vendor.setQuickAccess(App.normalizeDigits(quickAccessLayout.getEditText().getText().toString()));
            vendor.setTelegram(App.normalizeDigits(telegramLayout.getEditText().getText().toString()));
            vendor.setTwitter(App.normalizeDigits(twitterLayout.getEditText().getText().toString()));
            vendor.setWapp(App.normalizeDigits(whatsAppLayout.getEditText().getText().toString()));
            vendor.setFb(App.normalizeDigits(facebookLayout.getEditText().getText().toString()));
            vendor.setLinkedin(App.normalizeDigits(linkedinLayout.getEditText().getText().toString()));
            vendor.setInstagram(App.normalizeDigits(instagramLayout.getEditText().getText().toString()));
            vendor.setPhone(App.normalizeDigits(phoneLayout.getEditText().getText().toString()));
            vendor.setEmail(App.normalizeDigits(emailLayout.getEditText().getText().toString()));
            vendor.setWeb(App.normalizeDigits(webLayout.getEditText().getText().toString()));
            vendor.setMonshi(App.normalizeDigits(monshiLayout.getEditText().getText().toString()));
            // The option rows are stored as a JSON string, then parsed back only to count them; an
            // empty adapter yields an empty array of size 0.
            vendor.optionList = App.getGson().toJson(optionAdapter.getItems());
            vendor.step = 2;

            JsonArray optionArray = App.getGson().fromJson(vendor.optionList, JsonElement.class).getAsJsonArray();
            // Save is refused when all ten contact fields tested here are blank and there are no
            // options; address and quick access do not count toward this check.
            if (
                    !App.isNonBlankString(vendor.getTelegram()) &&
                            !App.isNonBlankString(vendor.getTwitter()) &&
                            !App.isNonBlankString(vendor.getWapp()) &&
                            !App.isNonBlankString(vendor.getFb()) &&
                            !App.isNonBlankString(vendor.getLinkedin()) &&
                            !App.isNonBlankString(vendor.getInstagram()) &&
                            !App.isNonBlankString(vendor.getPhone()) &&
                            !App.isNonBlankString(vendor.getEmail()) &&
                            !App.isNonBlankString(vendor.getWeb()) &&
                            !App.isNonBlankString(vendor.getMonshi()) &&
                            optionArray.size() <= 0)

            {
                // Shows a fixed message and keeps the user on the screen with nothing sent.
                Toast.makeText(getAttachedContext(), "حداقل یک ویژگی یا یک شبکه اجتماعی را وارد کنید.", Toast.LENGTH_SHORT).show();
                return false;
            }

            dialog.show();
            // The vendor goes out as JSON through the same vendorManager call that loadVendorData
            // makes with null.
            ApiRepository.create(this)
                    .vendorManager(App.getGson().toJson(vendor))
                    .execute(new ApiRepository.ApiCallback() {
                        @Override
                        public void onSuccess(JsonElement body) {
                            dialog.cancel();
                            JsonObject result = body.getAsJsonObject();
                            // A response carrying errMessage counts as a failure: its text is
                            // shown and the screen stays open.
                            if (result.has("errMessage")) {
                                Toast.makeText(getMainActivity(), result.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Setting savedVendorsChanged signals the change to whatever watches
                            // it before popFragments(true) leaves this screen.
                            App.savedVendorsChanged.setValue(null);
                            Toast.makeText(getMainActivity(), getString(R.string.recorded), Toast.LENGTH_SHORT).show();
                            getMainActivity().popFragments(true);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // A failed request only cancels the dialog and shows a connection
                            // error; vendor keeps the values already copied into it.
                            dialog.cancel();
                            Toast.makeText(getMainActivity(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                        }
                    });

            // True marks the click as handled; the outcome of the save arrives later in the
            // callbacks.
            return true;
        }
        return false;
    }

    private void onAddOptionClick(View view) {
        // Appends a blank option row with the same subview type 15 that loadVendorData gives
        // loaded options, then redraws.
        optionAdapter.appendItem(new VendorOptionModel(15));
        optionAdapter.refresh();
    }

    /**
     * Row listener for the option list; only a click on the img_remove view of a VendorOptionModel
     * row removes it, whatever the longClick flag.
     */
    private void onOptionRemoveClick(View view, BaseModel item, int position, boolean longClick) {
        if (!(item instanceof VendorOptionModel))
            return;

        VendorOptionModel optionModel = (VendorOptionModel) item;

        if (view.getId() == R.id.img_remove) {
            // Removal is by object from the adapter's own item list, so refresh must follow to
            // redraw it.
            optionAdapter.getItems().remove(optionModel);
            optionAdapter.refresh();
        }
    }

    private void onCityClick(View view) {
        // The picker reports (cityId, provinceId, cityName, provinceName). onCitySelected stores
        // provinceId as ostan and cityId as shahr, and shows cityName.
        CitySelectorFragment fragment = new CitySelectorFragment(null, this::onCitySelected);
        // Opens the picker as a new fragment; its choice comes back through onCitySelected.
        getMainActivity().addFragment(fragment, null, true);
    }

    // Shows the field or list that matches the picked entry
    private void onOptionSelected(AutoCompleteTextView optionListEdit, String[] titles, AdapterView<?> parent, View view, int position, long id) {
        // A disabled dropdown ignores picks.
        if (!optionListEdit.isEnabled()) return;
        String targetTitle = titles[position];
        // Positions follow the order of optionTitles and of the items added in onViewCreated, so 0
        // is quick access and 11 is the options list; reordering one without the others reveals
        // the wrong field. A pick only shows a field and leaves its text untouched.
        switch (position) {
            case 0: quickAccessLayout.setVisibility(View.VISIBLE); break;
            case 1: monshiLayout.setVisibility(View.VISIBLE); break;
            case 2: telegramLayout.setVisibility(View.VISIBLE); break;
            case 3: twitterLayout.setVisibility(View.VISIBLE); break;
            case 4: whatsAppLayout.setVisibility(View.VISIBLE); break;
            case 5: facebookLayout.setVisibility(View.VISIBLE); break;
            case 6: linkedinLayout.setVisibility(View.VISIBLE); break;
            case 7: instagramLayout.setVisibility(View.VISIBLE); break;
            case 8: phoneLayout.setVisibility(View.VISIBLE); break;
            case 9: emailLayout.setVisibility(View.VISIBLE); break;
            case 10: webLayout.setVisibility(View.VISIBLE); break;
            case 11:
                optionListView.setVisibility(View.VISIBLE);
                addOptionButton.setVisibility(View.VISIBLE);
                // Seeds one blank row when the list is empty so there is something to fill in;
                // picking 11 again with rows present adds nothing.
                if (optionAdapter.getItemCount() == 0) {
                    VendorOptionModel optionModel = new VendorOptionModel(15);

                    optionAdapter.appendItem(optionModel);
                    optionAdapter.refresh();
                }
                break;
            default: break;
        }
    }

    /**
     * Bottom back button handler, forwarding to the activity's back press.
     */
    private void onBackButtonClick(View view) {
        getMainActivity().onBackPressed();
    }

    // Helpers
    // Hides the field while empty; its end icon clears and hides it.
    private void setupClearableField(TextInputLayout layout) {
        // A layout without an EditText is left as it is, with no end-icon listener.
        EditText editText = layout.getEditText();
        if (editText == null) return;
        // Visibility depends only on the current text, so this must run after the text is set;
        // loadVendorData calls it only after filling every field.
        if (TextUtils.isEmpty(editText.getText()))
            layout.setVisibility(View.GONE);
        else
            layout.setVisibility(View.VISIBLE);

        // The clear icon empties the text, so onMenuDoneClick then reads a blank value for this
        // field, and hides the layout until the dropdown shows it again.
        layout.setEndIconOnClickListener(v -> {
            editText.setText("");
            layout.setVisibility(View.GONE);
        });
    }

    private void loadVendorData() {
        // Shows the loading state; onSuccess switches to content and onError to the error state,
        // whose retry calls this method again.
        loadingView.showLoading();

        ApiRepository.create(this)
                .vendorManager(null)
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        loadingView.showContent();
                        // Replaces any earlier vendor with the parsed response, and every field
                        // below is filled from it.
                        vendor = App.parseJson(body, VendorModel.class);

                        addressLayout.getEditText().setText(App.normalizeDigits(vendor.getLocationAddress()));
                        quickAccessLayout.getEditText().setText(App.normalizeDigits(vendor.getQuickAccess()));
                        telegramLayout.getEditText().setText(App.normalizeDigits(vendor.getTelegram()));
                        twitterLayout.getEditText().setText(App.normalizeDigits(vendor.getTwitter()));
                        whatsAppLayout.getEditText().setText(App.normalizeDigits(vendor.getWapp()));
                        facebookLayout.getEditText().setText(App.normalizeDigits(vendor.getFb()));
                        linkedinLayout.getEditText().setText(App.normalizeDigits(vendor.getLinkedin()));
                        instagramLayout.getEditText().setText(App.normalizeDigits(vendor.getInstagram()));
                        phoneLayout.getEditText().setText(App.normalizeDigits(vendor.getPhone()));
                        emailLayout.getEditText().setText(App.normalizeDigits(vendor.getEmail()));
                        webLayout.getEditText().setText(App.normalizeDigits(vendor.getWeb()));
                        monshiLayout.getEditText().setText(App.normalizeDigits(vendor.getMonshi()));

                        // Falls back to the notSelected string when the vendor has no city name.
                        cityText.setText(!TextUtils.isEmpty(vendor.getCityName()) ? vendor.getCityName() : getString(R.string.notSelected));
                        // Runs after all texts are set, so only fields with loaded values start
                        // visible; the address field is not passed here and keeps its laid-out
                        // visibility.
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, quickAccessLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, telegramLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, twitterLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, whatsAppLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, facebookLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, linkedinLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, instagramLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, phoneLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, emailLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, webLayout);
                        updateLayoutVisibility(VendorManagerStep2Fragment.this, monshiLayout);

                        // Options are read from the options array of the raw body rather than from
                        // VendorModel, and each gets subview type 15 before being added.
                        JsonArray optionArray = body.getAsJsonObject().get("options").getAsJsonArray();
                        for (int i = 0; i < optionArray.size(); i++) {
                            JsonObject model = optionArray.get(i).getAsJsonObject();
                            VendorOptionModel optionModel = App.parseJson(model, VendorOptionModel.class);
                            optionModel.setSubviewType(15);
                            optionAdapter.appendItem(optionModel);
                            // The refresh is posted to the list's message queue once per option,
                            // so it runs after this callback returns.
                            optionListView.post(() -> optionAdapter.refresh());

                        }

                        // The list and its add button are shown only when the response held at
                        // least one option; otherwise the dropdown's last entry reveals them.
                        addOptionButton.setVisibility(optionArray.size() > 0 ? View.VISIBLE : View.GONE);
                        optionListView.setVisibility(optionArray.size() > 0 ? View.VISIBLE : View.GONE);

                        parentLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingView.showError();
                    }
                });
    }

    /**
     * Forwards to the activity's back press, as onUpClick, onNavigationClick and onBackButtonClick
     * do.
     */
    public void onCloseClick(View view) {
        getMainActivity().onBackPressed();

    }

    public void onUpClick(View view) {
        getMainActivity().onBackPressed();

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_vendor_manager_step_2, container, false);
    }

    @Override
    public void onDestroy() {
        // Drops every view, adapter, vendor and dialog reference after the superclass teardown.
        super.onDestroy();
        coordinatorLayout = null;
        parentLayout = null;
        toolbar = null;
        cityLayout = null;
        cityTitleText = null;
        cityText = null;
        addressLayout = null;
        optionListLayout = null;
        quickAccessLayout = null;
        telegramLayout = null;
        twitterLayout = null;
        whatsAppLayout = null;
        facebookLayout = null;
        linkedinLayout = null;
        instagramLayout = null;
        phoneLayout = null;
        emailLayout = null;
        webLayout = null;
        monshiLayout = null;
        optionListView = null;
        addOptionButton = null;
        backButton = null;
        optionAdapter = null;
        loadingView = null;
        vendor = null;
        dialog = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        parentLayout = view.findViewById(R.id.layout_parent);

        toolbar = view.findViewById(R.id.toolbar);

        cityLayout = view.findViewById(R.id.layout_cityItem);
        cityTitleText = view.findViewById(R.id.txt_titleCity);
        cityText = view.findViewById(R.id.txt_city);
        addressLayout = view.findViewById(R.id.til_address);
        optionListLayout = view.findViewById(R.id.til_optionList);
        quickAccessLayout = view.findViewById(R.id.til_quickAccess);
        telegramLayout = view.findViewById(R.id.til_telegram);
        twitterLayout = view.findViewById(R.id.til_twitter);
        whatsAppLayout = view.findViewById(R.id.til_wApp);
        facebookLayout = view.findViewById(R.id.til_fb);
        linkedinLayout = view.findViewById(R.id.til_linkedin);
        instagramLayout = view.findViewById(R.id.til_instagram);
        phoneLayout = view.findViewById(R.id.til_phone);
        emailLayout = view.findViewById(R.id.til_email);
        webLayout = view.findViewById(R.id.til_web);
        monshiLayout = view.findViewById(R.id.til_monshi);

        optionListView = view.findViewById(R.id.optionListView);
        addOptionButton = view.findViewById(R.id.btn_addOption);

        backButton = view.findViewById(R.id.btn_back);

        // Built on the coordinator root, with retry tied to onRetryClick, which reloads the
        // vendor.
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRetryClick);

        // Created once per view; onMenuDoneClick shows it and the save callbacks cancel it.
        dialog = App.createLoadingDialog(getMainActivity());

        toolbar.setNavigationOnClickListener(new VendorManagerStep2NavigationClickListener(this));
        // Menu clicks go to onMenuDoneClick, which acts only on item_done.
        toolbar.setOnMenuItemClickListener(this::onMenuDoneClick);

        // The index of each title is the position onOptionSelected switches on.
        String[] optionTitles = new String[] {
                getString(R.string.quickAccess),
                "نوبت دهی",
                getString(R.string.telegram),
                getString(R.string.twitter),
                getString(R.string.wApp),
                getString(R.string.facebook),
                getString(R.string.linkedin),
                getString(R.string.instagram),
                getString(R.string.phone),
                getString(R.string.email),
                getString(R.string.website),
                getString(R.string.more)
        };

        // Dropdown adapter; each title is added with its own index as id, matching the positions
        // handled in onOptionSelected.
        ItemListAdapter itemListAdapter = new ItemListAdapter(getAttachedContext());

        itemListAdapter.addTitledItem(optionTitles[0], 0); // quick access
        itemListAdapter.addTitledItem(optionTitles[1], 1); // nobatdehi
        itemListAdapter.addTitledItem(optionTitles[2], 2); // telegram
        itemListAdapter.addTitledItem(optionTitles[3], 3); // twitter
        itemListAdapter.addTitledItem(optionTitles[4], 4); // wApp
        itemListAdapter.addTitledItem(optionTitles[5], 5); // facebook
        itemListAdapter.addTitledItem(optionTitles[6], 6); // linkedin
        itemListAdapter.addTitledItem(optionTitles[7], 7); // instagram
        itemListAdapter.addTitledItem(optionTitles[8], 8); // phone
        itemListAdapter.addTitledItem(optionTitles[9], 9); // email
        itemListAdapter.addTitledItem(optionTitles[10], 10); // web
        itemListAdapter.addTitledItem(optionTitles[11], 11); // option

        // The cast requires the option layout to hold an AutoCompleteTextView; each pick reaches
        // onOptionSelected together with the titles array.
        AutoCompleteTextView optionAutoCompleteTextView = (AutoCompleteTextView) optionListLayout.getEditText();
        optionAutoCompleteTextView.setAdapter(itemListAdapter);
        optionAutoCompleteTextView.setOnItemClickListener((parent, vw, pos, id) -> onOptionSelected(optionAutoCompleteTextView,
                optionTitles, parent, vw, pos, id));

        // Rows are bound by OptionAdapter, and clicks inside a row go to onOptionRemoveClick.
        optionAdapter = new BinderAdapter(optionListView);
        optionAdapter.registerBinder(new OptionAdapter());
        optionAdapter.setListener(this::onOptionRemoveClick);
        // Nested scrolling is off so the list moves with the enclosing NestedScrollView; there is
        // no item animator and the size may change as rows come and go.
        optionListView.setNestedScrollingEnabled(false);
        optionListView.setItemAnimator(null);
        optionListView.setFocusable(true);
        optionListView.setHasFixedSize(false);

        cityLayout.setOnClickListener(this::onCityClick);
        addOptionButton.setOnClickListener(this::onAddOptionClick);
        backButton.setOnClickListener(new ScreenBackListener(this));
        // Loaded last, since its callbacks use the views, adapter and loading view set up above.
        loadVendorData();
    }

    private void onRetryClick(View view) {
        // Retry from the error state repeats the whole load.
        loadVendorData();
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    private void onNavigationClick(View view) {
        getMainActivity().onBackPressed();
    }

    /**
     * These static accessors let other classes reach private fields; each returns the live
     * reference, which is null after onDestroy.
     */
    public static LoadingView getLoadingView(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.loadingView;
    }

    public static VendorModel getVendor(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.vendor;
    }

    /**
     * Replaces the shared vendor and returns the value passed in.
     */
    public static VendorModel setVendor(VendorManagerStep2Fragment vendorManagerStep2Fragment, VendorModel vendor) {
        vendorManagerStep2Fragment.vendor = vendor;
        return vendor;
    }

    public static TextInputLayout getAddressLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.addressLayout;
    }

    public static TextInputLayout getQuickAccessLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.quickAccessLayout;
    }

    public static TextInputLayout getTelegramLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.telegramLayout;
    }

    public static TextInputLayout getTwitterLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.twitterLayout;
    }

    public static TextInputLayout getWhatsAppLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.whatsAppLayout;
    }

    public static TextInputLayout getFacebookLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.facebookLayout;
    }

    public static TextInputLayout getLinkedinLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.linkedinLayout;
    }

    public static TextInputLayout getInstagramLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.instagramLayout;
    }

    public static TextInputLayout getPhoneLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.phoneLayout;
    }

    public static TextInputLayout getEmailLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.emailLayout;
    }

    public static TextInputLayout getWebLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.webLayout;
    }

    public static TextInputLayout getMonshiLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.monshiLayout;
    }

    /**
     * The same adapter whose items onMenuDoneClick serializes into optionList.
     */
    public static BinderAdapter getOptionAdapter(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.optionAdapter;
    }

    public static RecyclerView getOptionListView(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.optionListView;
    }

    public static MaterialButton getAddOptionButton(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.addOptionButton;
    }

    public static NestedScrollView getParentLayout(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.parentLayout;
    }

    /**
     * The dialog the save flow shows and cancels.
     */
    public static Dialog getDialog(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.dialog;
    }

    /**
     * The text view that onCitySelected and loadVendorData write the city name into.
     */
    public static AppCompatTextView getCityText(VendorManagerStep2Fragment vendorManagerStep2Fragment) {
        return vendorManagerStep2Fragment.cityText;
    }
}
