/*
 * Runs a two-step ad reservation screen as a parent fragment that hosts two child step fragments.
 * The parent first fetches a form description and stores its JSON under "formAd" in its state
 * bundle, and only then shows step 1, which parses that entry. Both steps write each choice into
 * that one shared bundle through setStringArgument. A child asks for a price quote by sending
 * event 0 to the parent, which posts the state to getAmountAd and forwards the reply to every
 * child as event 0. The toolbar check posts the collected state with addAd, may open a returned
 * payment page, and then backs out of the screen.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.AutoCompleteView;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.LiveDataModel;
import app.ui.adapter.ItemListAdapter;
import app.ui.base.BaseFragment;

import com.bumptech.glide.Glide;

/**
 * Parent screen whose getState bundle is the single store that both steps write and the three
 * requests read; the static accessors below expose its progress dialog and loading view to the
 * anonymous callbacks.
 */
public class ReserveAdFragment extends BaseFragment {
    /**
     * Every dialog accessor here returns the same progressDialog, so dismissing through any of
     * them closes the one dialog that submitAd or refreshChildren showed.
     */
    public static Dialog getProgressDialog(ReserveAdFragment reserveAdFragment) {
        return reserveAdFragment.progressDialog;
    }

    /**
     * Copies each entry from the shared state into a new bundle and posts it with addAd.
     * Bundle.getString with a default returns "" both for a missing key and for a key explicitly
     * set to null, so a subcategory that step 2 reset to null goes out as "".
     */
    private void submitAd() {
        Bundle arg = new Bundle();
        Bundle state = getState();
        arg.putString("adIn", state.getString("adIn",""));
        arg.putString("globalAd", state.getString("globalAd",""));
        arg.putString("province", state.getString("province",""));
        arg.putString("city", state.getString("city",""));
        arg.putString("date", state.getString("date",""));
        arg.putString("amount", state.getString("amount",""));
        arg.putString("imageDate", state.getString("imageData",""));
        arg.putString("category", state.getString("category",""));
        arg.putString("subCategory", state.getString("subCategory",""));
        arg.putString("useMyVendor", state.getString("useMyVendor",""));
        arg.putString("useOtherVendor", state.getString("useOtherVendor",""));
        arg.putString("otherVendorLink", state.getString("otherVendorLink",""));
        arg.putString("adLink", state.getString("adLink",""));
        // Shown before the request starts; each callback dismisses it, so a second tap on the
        // check while a request runs is hidden behind it.
        this.progressDialog.show();
        createRepository().addAd(arg).execute(new ApiRepository.ApiCallback() {

            @Override
            public void onSuccess(JsonElement jsonElement) {

                ReserveAdFragment.getSubmitDialog(ReserveAdFragment.this).dismiss();

                // getAsJsonObject throws when the reply is not a JSON object, so the server has to
                // answer with an object here.
                JsonObject obj = jsonElement.getAsJsonObject();
                // A refusal (errMessage, such as dates with no room left) is shown, and the form
                // stays for another choice.
                if (obj.has("errMessage")) {
                    Toast.makeText(getAttachedContext(), obj.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Open the payment page when the server returns one
                if(obj.has("url")){
                    // ACTION_VIEW lets the system choose a handler for the payment URL; the back
                    // presses below still run, so the form closes whether or not a URL came back.
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(obj.get("url").getAsString()));
                    getMainActivity().startActivity(intent);
                }
                ReserveAdFragment.this.pressBack();
                // The first press pops step 2 only once pending transactions run, so the second closes the screen.
                getChildFragmentManager().executePendingTransactions();
                ReserveAdFragment.this.pressBack();
            }

            @Override
            public void onError(Throwable throwable) {

                // A failed request leaves the form and its state untouched, so the user can press
                // the check again without re-entering anything.
                ReserveAdFragment.getSubmitErrorDialog(ReserveAdFragment.this).dismiss();
                Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the whole state bundle to getAmountAd and hands the JSON reply to each child fragment
     * as event 0; step 1 reads "amount" and "status" from it. The cast means every child in the
     * child manager has to be a BaseFragment, and the reply has to be a JSON object.
     */
    private void refreshChildren() {
        this.progressDialog.show();
        createRepository().getAmountAd(getState()).execute(new ApiRepository.ApiCallback() {

            @Override
            public void onSuccess(JsonElement jsonElement) {

                ReserveAdFragment.getRefreshDialog(ReserveAdFragment.this).dismiss();
                // When step 2 is already on the stack both steps receive the reply, not only the
                // step that asked.
                for (Fragment item : ReserveAdFragment.this.getChildFragmentManager().getFragments()) {
                    ((BaseFragment) item).onEvent(0, (JsonObject) jsonElement);
                }
            }

            @Override
            public void onError(Throwable throwable) {

                ReserveAdFragment.getProgressDialog(ReserveAdFragment.this).dismiss();
                Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the form JSON before showing step 1 because step 1 parses "formAd" in its
     * onViewCreated; on failure the loading view shows its error state, whose retry set in
     * onViewCreated calls this method again.
     */
    private void loadForm() {
        this.loadingView.showLoading();
        createRepository().getFormAd().execute(new ApiRepository.ApiCallback() {

            @Override
            public void onSuccess(JsonElement jsonElement) {

                ReserveAdFragment.getLoadingView(ReserveAdFragment.this).showContent();
                ReserveAdFragment.this.setStringArgument("formAd", jsonElement.toString());
                ReserveAdFragment.this.showFragmentOptional(ReserveAdStep1Fragment.newInstance(), false);
            }

            @Override
            public void onError(Throwable throwable) {

                ReserveAdFragment.getLoadingViewOnError(ReserveAdFragment.this).showError();
            }
        });
    }

    private void onRetryClicked(View view) {

        loadForm();
    }

    public static  LoadingView getLoadingView(ReserveAdFragment reserveAdFragment) {
        return reserveAdFragment.loadingView;
    }

    public static  LoadingView getLoadingViewOnError(ReserveAdFragment reserveAdFragment) {
        return reserveAdFragment.loadingView;
    }

    public static  Dialog getSubmitDialog(ReserveAdFragment reserveAdFragment) {
        return reserveAdFragment.progressDialog;
    }

    public static  Dialog getSubmitErrorDialog(ReserveAdFragment reserveAdFragment) {
        return reserveAdFragment.progressDialog;
    }

    public static  Dialog getRefreshDialog(ReserveAdFragment reserveAdFragment) {
        return reserveAdFragment.progressDialog;
    }

    /**
     * Children call this with type 0 and a null payload to ask for a new quote; every other type
     * is left unhandled and reported with false.
     */
    @Override
    public boolean onEvent(int eventType, Object obj) {
        if (eventType != 0) {
            return false;
        }
        refreshChildren();
        return true;
    }

    @Override
    public void onCreateToolbarMenu(Menu menu) {
        // The item id 0 given here is the id that onNavigate matches to start submitAd.
        addMenuItem(0, null).setIcon(R.drawable.ic_check);
    }

    @Override
    public void onFirstResume() {
        loadForm();
    }

    @Override
    public void onNavigate(int viewId, @Nullable MenuItem menuItem, boolean isHomeButton) {
        // The base handling runs for every id; only the check item added in onCreateToolbarMenu,
        // id 0, goes on to submit.
        super.onNavigate(viewId, menuItem, isHomeButton);
        if (viewId == 0) {
            submitAd();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return createView(R.layout.fragment_ads_reserve, viewGroup);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {

        // Retrying repeats the whole form load, including showing a fresh step 1 once the form
        // arrives.
        this.loadingView.setOnRetryClick(v -> loadForm());

    }

    /**
     * Second step for the image, the category and subcategory, and the vendor choice. Which
     * sections it shows depends on needImage and needCategory, which step 1's onPlanSelected
     * stored in the parent state. Each change is written straight back to that state for submitAd.
     */
    public static final class ReserveAdStep2Fragment extends BaseFragment {
        private JsonObject form;
        private androidx.activity.result.ActivityResultLauncher<Intent> imagePicker;
        private AppCompatImageView imageView;
        /**
         * Base64 text of the picked image, mirrored into the parent state under "imageData".
         */
        private String imageData = "";
        private AutoCompleteView categoryView;
        private AutoCompleteView subCategoryView;
        private MaterialRadioButton myVendorRadio;
        private MaterialRadioButton otherVendorRadio;
        private EditText otherVendorLinkInput;
        private EditText adLinkInput;
        private AppCompatTextView adLinkLabel;

        public static ReserveAdStep2Fragment newInstance() {
            return new ReserveAdStep2Fragment();
        }

        /**
         * Receives the chosen image URI from the launcher, shows it, encodes it with
         * App.encodeImageToBase64 and stores the text under "imageData", the key that submitAd
         * reads.
         */
        private void onImagePicked(Uri uri) {
            pressBack();
            imageView.setImageURI(uri);
            imageData=App.encodeImageToBase64(uri);
            getParentScreen().setStringArgument("imageData", imageData);
        }

        /**
         * Stores the check state as the text "true" or "false". Choosing this option clears the
         * other-vendor link, and that setText("") fires the link's text watcher, so
         * "otherVendorLink" in the state becomes "" as well.
         */
        private void onMyVendorToggled(CompoundButton compoundButton, boolean isChecked) {
            getParentScreen().setStringArgument("useMyVendor", Boolean.toString(isChecked));
            if (isChecked) {
                otherVendorLinkInput.setText("");
                otherVendorLinkInput.setVisibility(View.GONE);
                adLinkLabel.setVisibility(View.GONE);
            }
        }

        /**
         * The link input and its label are shown only while this option is checked; unchecking
         * clears the text, which the text watcher also copies into the state as "".
         */
        private void onOtherVendorToggled(CompoundButton compoundButton, boolean isChecked) {
            getParentScreen().setStringArgument("useOtherVendor", Boolean.toString(isChecked));
            if (isChecked) {
                otherVendorLinkInput.setVisibility(View.VISIBLE);
                adLinkLabel.setVisibility(View.VISIBLE);
            } else {
                otherVendorLinkInput.setText("");
                otherVendorLinkInput.setVisibility(View.GONE);
                adLinkLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Picks from the external images collection through the launcher registered in onCreate,
         * so the result reaches onImagePicked.
         */
        private void launchImagePicker() {

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePicker.launch(intent);
        }
        /**
         * The LiveData value is not read: any emission schedules the picker on the main handler
         * 500 ms later.
         */
        private void onPermissionResult (LiveDataModel liveDataModel) {

            App.getMainHandler().postDelayed(
                    () -> {
                    launchImagePicker();
                    }
            ,500);
        }

        /**
         * With storage permission the picker opens at once. Otherwise the fragment first observes
         * App.storagePermissionGranted, tied to the view lifecycle so the observer is dropped with
         * the view, and then asks the activity for permission.
         */
        private void onImageClicked(View view) {
            if (getMainActivity().hasStoragePermission()) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imagePicker.launch(intent);
            } else {
                // Open the picker once the permission result arrives
                App.storagePermissionGranted.observe(getViewLifecycleOwner(), this::onPermissionResult);
                getMainActivity().requestStoragePermission();
            }
        }

        private void onSubCategorySelected(JsonArray jsonArray, AdapterView parent, View view, int position, long id) {

            // position indexes the category's child array directly, which holds only because
            // onCategorySelected fills the adapter in that array's order.
            JsonObject child = jsonArray.get(position).getAsJsonObject();
            getParentScreen().setStringArgument("subCategory", child.get("id").getAsString());

        }

        /**
         * Fills a new subcategory adapter from the chosen category's "child" array in array order.
         * It then clears the subcategory text and state entry, so a subcategory of an earlier
         * category is not sent with the new one. Example: choosing category 3 after subcategory 7
         * of category 2 leaves category "3" and subCategory null in the state, which submitAd
         * sends as "".
         */
        private void onCategorySelected(JsonArray jsonArray, AdapterView parent, View view, int position, long id) {
            JsonObject category = jsonArray.get(position).getAsJsonObject();
            JsonArray subCategories = category.getAsJsonArray("child");
            ItemListAdapter adapter = new ItemListAdapter(getAttachedContext());
            for (int i = 0; i < subCategories.size(); i++) {
                JsonObject obj = subCategories.get(i).getAsJsonObject();
                adapter.addTitledItem(obj.get("title").getAsString(), obj.get("id").getAsInt());
            }
            subCategoryView.setText(null);
            getParentScreen().setStringArgument("category", category.get("id").getAsString());
            getParentScreen().setStringArgument("subCategory", null);
            subCategoryView.setAdapter(adapter);
            subCategoryView.setOnItemClickListener(( subParent, subView, subPosition, subId) -> onSubCategorySelected(subCategories, subParent, subView, subPosition, subId));
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Launchers are registered in onCreate, before the fragment starts, as the Activity
            // Result API requires. The parent state passed in holds the aspectRatio_w and
            // aspectRatio_h entries that step 1 set when a plan was chosen.
            imagePicker = App.registerCropLauncherWithArgs(this, getParentScreen().getState(), uri -> onImagePicked(uri));
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
            return createView(R.layout.fragment_ads_reserve_s2, viewGroup);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
            Bundle state = getParentScreen().getState();
            // Reads the form that the parent stored under "formAd" before step 1 was shown, so the
            // same JSON drives both steps.
            this.form = App.getGson().fromJson(state.getString("formAd"), JsonElement.class).getAsJsonObject();
            imageView = view.findViewById(R.id.img_image);
            categoryView = view.findViewById(R.id.edt_category);
            subCategoryView = view.findViewById(R.id.edt_subCategory);
            myVendorRadio = view.findViewById(R.id.rdo_myVendor);
            otherVendorRadio = view.findViewById(R.id.rdo_otherVendor);
            otherVendorLinkInput = view.findViewById(R.id.edt_otherVendorLink);
            adLinkInput = view.findViewById(R.id.edt_adLink);
            adLinkLabel = view.findViewById(R.id.txt_adLink);
            otherVendorLinkInput.setVisibility(View.GONE);
            adLinkLabel.setVisibility(View.GONE);
            adLinkInput.setVisibility(View.GONE);
            // Bundle.getBoolean returns false for a missing key, so if no plan was ever chosen
            // both the image and the category sections stay hidden.
            boolean needImage = state.getBoolean("needImage");
            boolean needCategory = state.getBoolean("needCategory");
            boolean hasVendor = this.form.get("hasVendor").getAsBoolean();
            if (!needImage) {
                ((ViewGroup) this.imageView.getParent()).setVisibility(View.GONE);
            }
            // Without a registered vendor the own-vendor radio is disabled and shows a notice;
            // otherwise it shows the vendor name from the form on a second line.
            if (!hasVendor) {
                this.myVendorRadio.setEnabled(false);
                this.myVendorRadio.setText("شما کسب و کاری ثبت نکرده اید.");
            } else {
                this.myVendorRadio.setText("تبلیغ کسب و کار خودم\n" + this.form.get("vendorName").getAsString());
            }
            // Both flags start as "false" so submitAd sends explicit values even if neither radio
            // is touched; the toggle listeners overwrite them later.
            getParentScreen().setStringArgument("useMyVendor", Boolean.toString(false));
            getParentScreen().setStringArgument("useOtherVendor", Boolean.toString(false));


            this.myVendorRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> onMyVendorToggled(compoundButton, isChecked));
            this.otherVendorRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> onOtherVendorToggled(compoundButton, isChecked));

            ((ViewGroup) this.imageView.getParent()).setOnClickListener(v -> onImageClicked(v));
            categoryView.setVisibility(needCategory ? View.VISIBLE : View.GONE);
            subCategoryView.setVisibility(needCategory ? View.VISIBLE : View.GONE);
            // Category items carry each category's server id as their item id, and selection looks
            // the category up by position in this same array.
            final JsonArray categories = this.form.getAsJsonArray("category");
            ItemListAdapter itemListAdapter = new ItemListAdapter(getAttachedContext());
            for (int i = 0; i < categories.size(); i++) {
                JsonObject category = categories.get(i).getAsJsonObject();
                itemListAdapter.addTitledItem(category.get("title").getAsString(), category.get("id").getAsInt());
            }
            this.categoryView.setAdapter(itemListAdapter);
            categoryView.setOnItemClickListener((adapterView, itemView, position, id) -> onCategorySelected(categories, adapterView, itemView, position, id));

            // Mirrors every edit of the ad link into the "adLink" state entry, so the state always
            // matches the field's current text.
            adLinkInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    getParentScreen().setStringArgument("adLink", s.toString());
                }
            });

            // Mirrors every edit of the other-vendor link into "otherVendorLink", including the
            // clears made by the radio listeners.
            otherVendorLinkInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    getParentScreen().setStringArgument("otherVendorLink", editable.toString());
                }
            });
        }
    }

    /**
     * First step, covering the placement plan, the display region, the dates and the price quote.
     * Any change to these clears "amount" and resets the Next label, so the next tap asks for a
     * new quote. Only while an amount is stored does Next open step 2.
     */
    public static final class ReserveAdStep1Fragment extends BaseFragment {
        private AutoCompleteView adInView;
        private JsonObject form;
        private MaterialCheckBox globalAdCheckbox;
        private AutoCompleteView provinceView;
        private AutoCompleteView dateView;
        private AppCompatTextView amountText;
        private MaterialButton nextButton;
        private TextView statusText;
        private  AppCompatImageView screenShotView;

        public static ReserveAdStep1Fragment newInstance() {
            return new ReserveAdStep1Fragment();
        }

        /**
         * Checks run in order: region (a province or the global flag), then date text, then
         * amount. Example: with a province and dates chosen but the amount cleared by a later
         * change, the tap sends event 0 to the parent. Its reply fills the amount through onEvent,
         * and the following tap adds step 2.
         */
        private void onNextClicked(View view) {
            if (TextUtils.isEmpty(this.provinceView.getText()) && !this.globalAdCheckbox.isChecked()) {
                Toast.makeText(getAttachedContext(), "لطفا محدوده نمایش تبلیغ را انتخاب کنید.",  Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(this.dateView.getText())) {
                Toast.makeText(getAttachedContext(), "تاریخ را انتخاب کنید.",  Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(this.getParentScreen().getState().getString("amount", null))) {
                // No price yet: ask the parent to query the amount first
                getParentScreen().onEvent(0, null);
            } else {
                this.addFragment(ReserveAdStep2Fragment.newInstance());
            }
        }

        /**
         * Either direction of the toggle discards the chosen province and city (both "-1"), the
         * province text and the quote, and enables the dates and Next.
         */
        private void onGlobalAdToggled(CompoundButton compoundButton, boolean isChecked) {
            this.provinceView.setEnabled(!isChecked);
            provinceView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            getParentScreen().setStringArgument("globalAd", Boolean.toString(isChecked));
            getParentScreen().setStringArgument("province", Integer.toString(-1));
            getParentScreen().setStringArgument("city", Integer.toString(-1));
            this.provinceView.setText("");
            this.dateView.setEnabled(true);
            this.nextButton.setEnabled(true);
            this.nextButton.setText("استعلام");
            getParentScreen().setStringArgument("amount", null);
        }

        /**
         * A parentId of 0 marks a province picked on its own. Example: id 5 with parentId 0 stores
         * province "5" and city "-1". A city id 12 under province 5 stores province "5" and city
         * "12", and the field shows "parent-name".
         */
        private void onLocationSelected(int id, int parentId, String name, String parentName) {
            this.dateView.setEnabled(true);
            this.nextButton.setEnabled(true);
            this.nextButton.setText("استعلام");
            getParentScreen().setStringArgument("amount", null);
            this.amountText.setText("قابل پرداخت: 0 تومان");
            if (parentId == 0) {
                provinceView.setText(name);
                getParentScreen().setStringArgument("province",Integer.toString( id));
                getParentScreen().setStringArgument("city", Integer.toString(-1));
            } else {
                provinceView.setText(parentName + "-" + name);
                getParentScreen().setStringArgument("province", Integer.toString(parentId));
                getParentScreen().setStringArgument("city", Integer.toString(id));
            }

        }

        private void onProvincePickClick(View view) {
            // Opens the selector over the main activity with arguments that allow picking a whole
            // province and a global choice; its callback reports to onLocationSelected.
            Fragment screen = new CitySelectorFragment(null, (id, parentId, name, parentName) -> onLocationSelected(id, parentId, name, parentName));
            Bundle bundle = new Bundle();
            bundle.putString("title", "محدوده نمایش تبلیغ را انتخاب کنید");
            bundle.putBoolean("provinceSelectable", true);
            bundle.putBoolean("global", true);
            screen.setArguments(bundle);
            getMainActivity().addFragment(screen, null, true);
        }

        /**
         * checkedTitles holds the checked titles by slot (null when unchecked), and
         * titles holds all titles. showDatePicker passes them in swapped order.
         */
        private void onDatesChecked(CharSequence[] checkedTitles, CharSequence[] titles, boolean[] checked, DialogInterface dialogInterface, int which, boolean isChecked) {
            // Any change to the dates makes the earlier quote stale, so the amount is cleared and
            // the shown total goes back to zero.
            this.nextButton.setText("استعلام");
            getParentScreen().setStringArgument("amount", null);
            this.amountText.setText("قابل پرداخت: 0 تومان");
            this.dateView.setText(null);

            // Rebuild the dash-separated list of checked dates
            checkedTitles[which] = isChecked ? titles[which] : null;
            checked[which] = isChecked;
            // The field was cleared above and is rebuilt from every slot in index order, not in
            // click order. Example: with titles A, B, C, checking C and then A gives slots [A,
            // null, C] and the text "A-C". "date" is rewritten after each appended title, so it
            // ends equal to the full text.
            for (CharSequence title : checkedTitles) {
                if (title != null) {
                    // True when the field already has text and a separator is needed.
                    boolean hasText = !TextUtils.isEmpty(this.dateView.getText());
                    String text = this.dateView.getText().toString();
                    if (hasText) {
                        text = text + "-";
                    }
                    this.dateView.setText(text + title);
                    getParentScreen().setStringArgument("date", this.dateView.getText().toString());

                }
            }
        }

        private void onDatesCancelled(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            getParentScreen().onEvent(0, null);
        }

        /**
         * checked and checkedTitles are created once per view, so checks persist when the
         * dialog is reopened.
         */
        private void showDatePicker(CharSequence[] titles, boolean[] checked, CharSequence[] checkedTitles, View view) {
            // The dialog has only a positive button, and its handler, onDatesConfirmed, asks the
            // parent for a new quote.
            new MaterialAlertDialogBuilder(getAttachedContext())
                    .setTitle("محدوده زمانی نمایش تبلیغ را انتخاب کنید.")
                    .setMultiChoiceItems(titles, checked, (dialogInterface, which, isChecked) -> onDatesChecked(checkedTitles, titles, checked, dialogInterface, which, isChecked))
                    .setPositiveButton(getString(R.string.ok), this::onDatesConfirmed)
                    .show();
        }

        /**
         * Closing the date dialog always triggers a quote request, even when the dates did not
         * change.
         */
        public void onDatesConfirmed(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            getParentScreen().onEvent(0, null);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public boolean onEvent(int eventType, Object obj) {
            if (eventType != 0) {
                return false;
            }
            JsonObject jsonObject = (JsonObject) obj;
            getParentScreen().setStringArgument("amount", jsonObject.get("amount").getAsString());
            this.amountText.setText("قابل پرداخت: " + App.formatThousands(Long.parseLong(
                    getParentScreen().getState().getString("amount")))
                    + " تومان");
            this.statusText.setText(jsonObject.get("status").getAsString());
            this.nextButton.setText("ادامه");
            return true;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
            return createView(R.layout.fragment_ads_reserve_s1, viewGroup);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
            this.form = App.getGson().fromJson(getParentScreen().getState().getString("formAd"), JsonElement.class).getAsJsonObject();
            this.screenShotView=view.findViewById(R.id.img_screenShot);
            this.adInView = view.findViewById(R.id.edt_adIn);
            this.globalAdCheckbox = view.findViewById(R.id.cbx_globalAd);
            this.provinceView = view.findViewById(R.id.edt_adProvince);
            this.dateView = view.findViewById(R.id.edt_adDate);

            this.amountText = view.findViewById(R.id.txt_amount);
            this.nextButton = view.findViewById(R.id.btn_next);
            this.statusText=view.findViewById(R.id.txt_status);
            this.nextButton.setOnClickListener(v -> onNextClicked(v));
            // The region, dates and Next start disabled. onPlanSelected enables the region, and
            // choosing a location or toggling global enables the dates and Next.
            this.provinceView.setEnabled(false);
            this.dateView.setEnabled(false);
            this.nextButton.setEnabled(false);
            this.nextButton.setText("استعلام");

            // The global checkbox starts disabled, with its container hidden; onPlanSelected
            // enables the checkbox.
            this.globalAdCheckbox.setEnabled(false);
            ((ViewGroup) globalAdCheckbox.getParent()).setVisibility(View.GONE);
            this.globalAdCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> onGlobalAdToggled(compoundButton, isChecked));

            final JsonArray adInArray = this.form.getAsJsonArray("adIn");
            ItemListAdapter itemListAdapter = new ItemListAdapter(getAttachedContext());
            for (int i = 0; i < adInArray.size(); i++) {
                // Plan items use the array index as their id, and onPlanSelected reads adInArray
                // by the selected position.
                itemListAdapter.addTitledItem(adInArray.get(i).getAsJsonObject().get("title").getAsString(), i);
            }
            this.adInView.setAdapter(itemListAdapter);
            this.adInView.setOnItemClickListener((adapterView, itemView, position, id) -> onPlanSelected(adInArray, adapterView, itemView, position, id));

            this.provinceView.setOnClickListener(v -> onProvincePickClick(v));
            final JsonArray dateArray = this.form.getAsJsonArray("date");
            // The titles, slot and check arrays are built once per view and captured by the click
            // listener, so date choices survive reopening the dialog.
            final CharSequence[] titles = new CharSequence[dateArray.size()];
            for (int i = 0; i < dateArray.size(); i++) {
                titles[i] = dateArray.get(i).getAsJsonObject().get("title").getAsString();
            }
            final CharSequence[] checkedTitles = new CharSequence[dateArray.size()];
            final boolean[] checked = new boolean[dateArray.size()];
            this.dateView.setOnClickListener(v -> showDatePicker(titles, checked, checkedTitles, v));
        }

        /**
         * Clears any earlier Glide load on the screenshot view before loading the plan's
         * screenshot, with a light gray placeholder in between. It stores the plan's fields in the
         * parent state. Step 2 reads needImage and needCategory there, and the aspect ratios live
         * in the state bundle given to the crop launcher. Choosing a plan clears the quote and
         * enables the region unless global is checked.
         */
        private void onPlanSelected(JsonArray adInArray, AdapterView adapterView, View itemView, int position, long id) {
            JsonObject obj=adInArray.get(position).getAsJsonObject();
            amountText.setText("قابل پرداخت: 0 تومان");

            Glide.with(screenShotView).clear(screenShotView);
            Glide.with(screenShotView).load(obj.get("screenShot").getAsString()).placeholder(
                            new ColorDrawable(getResources().getColor(R.color.ltGray)))
                    .into(screenShotView);
            provinceView.setEnabled(!globalAdCheckbox.isChecked());
            globalAdCheckbox.setEnabled(true);
            nextButton.setText("استعلام");
            getParentScreen().setStringArgument("amount", null);
            getParentScreen().setStringArgument("planId", obj.get("plan_id").getAsString());
            getParentScreen().setStringArgument("planTitle",obj.get("title").getAsString());
            getParentScreen().setStringArgument("percentage",obj.get("percentage").getAsString());
            getParentScreen().setStringArgument("adIn",obj.get("title").getAsString());
            getParentScreen().setBooleanArgument("needImage",obj.get("needImage").getAsBoolean());
            getParentScreen().setBooleanArgument("needCategory",obj.get("needCategory").getAsBoolean());
            getParentScreen().setIntArgument("aspectRatio_w",obj.get("aspectRatio_w").getAsInt());
            getParentScreen().setIntArgument("aspectRatio_h",obj.get("aspectRatio_h").getAsInt());

        }
    }
}
