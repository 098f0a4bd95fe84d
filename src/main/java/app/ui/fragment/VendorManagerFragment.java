/*
 * Lets the user edit a vendor profile (name, alias, public or private mode, category, a code
 * field, description and profile image), then submits it and opens a second step. onViewCreated
 * binds views, builds a loading dialog and a two-row image picker dialog, wires listeners and
 * calls loadVendor. loadVendor fills the form from the server response and keeps it in the vendor
 * field. The editing handlers read or write that shared vendor object, so most of them rely on
 * loadVendor having succeeded first. onNextClick validates the form and posts the vendor as JSON,
 * while the image path arrives separately through the pick, upload and Glide display chain.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.NetImageView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.LiveDataModel;
import app.model.VendorModel;

import app.ui.adapter.BinderAdapter;
import app.ui.base.BaseFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

public class VendorManagerFragment extends BaseFragment {
    /**
     * Server copy of the vendor, set when loadVendor succeeds; it stays null before that, and
     * onNextClick does nothing while it is null.
     */
    private VendorModel vendor;
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBar;
    private NestedScrollView parentLayout;
    private MaterialToolbar toolbar;
    private CollapsingToolbarLayout toolbarLayout;
    private FloatingActionButton profileFab;
    private NetImageView profileImage;
    private View shadowOverlay;
    private View moreIconShadow;
    private View backIconShadow;
    /**
     * Picker dialog with a remove row and a select row; onPickerItemClick tells them apart by
     * title.
     */
    private Dialog pickerDialog;
    private LoadingView loadingView;
    private Dialog loadingDialog;
    private LinearLayoutCompat categoryItem;
    private AppCompatTextView categoryTitleText;
    private AppCompatTextView categoryText;
    private TextInputLayout nameLayout;
    private TextInputLayout userNameLayout;
    private TextInputLayout descLayout;
    private TextInputLayout mscLayout;
    private RadioGroup radioGroup;
    private MaterialRadioButton privateRadio;
    private MaterialRadioButton publicRadio;
    private MaterialButton nextButton;

    /**
     * Navigates back once through the main activity, then uploads the file at the filesystem path
     * that App.getRealPathFromUri resolves from the returned uri.
     */
    private void onImagePicked(Uri uri) {
        getMainActivity().onBackPressed();
        uploadImage(new File(App.getRealPathFromUri(uri)));
    }

    /**
     * Retry reruns the whole load, which replaces the vendor object with a fresh server copy.
     */
    private void onRetryClick(View view) {
        loadVendor();
    }

    /**
     * Opens a category selector as a new fragment; its callback passes the subcategory id,
     * category id and name to onCategorySelected.
     */
    private void onCategoryClick(View view) {
        CategorySelectorFragment categorySelector = new CategorySelectorFragment(null, (subcategoryId, categoryId, categoryName) -> onCategorySelected(subcategoryId, categoryId, categoryName));
        getMainActivity().addFragment(categorySelector, null, true);
    }

    /**
     * Private mode fills the alias with App.randomToken(16) and disables the field, so the user
     * cannot edit it; onNextClick also skips the first-character rules for private vendors.
     */
    private void onPrivateChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String randomAlias = App.randomToken(16);
            userNameLayout.getEditText().setText(randomAlias);
            userNameLayout.getEditText().setEnabled(false);
        }
    }

    /**
     * Switching to public clears the alias and re-enables the field, so the generated private
     * value is dropped and the user must type a new one.
     */
    private void onPublicChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            userNameLayout.getEditText().setText("");
            userNameLayout.getEditText().setEnabled(true);
        }
    }

    /**
     * Does nothing until a vendor is loaded. Otherwise it copies every form field into vendor and
     * checks them in order, and the first failing check shows a toast and stops.
     */
    private void onNextClick(View view) {
        if (vendor != null) {
            // Category 0 counts as none chosen, so the category selector opens instead of
            // submitting.
            if (vendor.getCategory() == 0) {
                categoryItem.performClick();
            } else {
                // The fields are copied before validation, so vendor holds the typed values even
                // when a check below rejects them.
                vendor.setTitle(nameLayout.getEditText().getText().toString());
                vendor.setPrivate(privateRadio.isChecked());
                vendor.setAlias(userNameLayout.getEditText().getText().toString());
                vendor.setNezamPezeshkiCode(mscLayout.getEditText().getText().toString());
                vendor.setText(descLayout.getEditText().getText().toString());
                vendor.step = 1;
                if (!App.isNonBlankString(vendor.getTitle())) {
                    nameLayout.getEditText().requestFocus();
                    Toast.makeText(getAttachedContext(), "لطفا یک نام وارد کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Alias must be non-blank and at least 4 characters; for example, abc fails here,
                // while 7abc passes this check but is rejected below for a public vendor.
                if (!App.isNonBlankString(vendor.getAlias()) || vendor.getAlias().length() < 4) {
                    userNameLayout.getEditText().requestFocus();
                    Toast.makeText(getAttachedContext(), "نام کاربری نباید کمتر از 4 کارکتر باشد.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String alias = vendor.getAlias();
                // These first-character rules apply only to public vendors: a leading digit 0 to 9
                // is rejected, and so is a leading underscore.
                if (!vendor.isPrivate() && (alias.startsWith("1") || alias.startsWith("2") || alias.startsWith("3") || alias.startsWith("4") || alias.startsWith("5") || alias.startsWith("6") || alias.startsWith("7") || alias.startsWith("8") || alias.startsWith("9") || alias.startsWith("0"))) {
                    Toast.makeText(getAttachedContext(), "نام کاربری نمی تواند با عدد شروع شود.", Toast.LENGTH_SHORT).show();
                } else if (!vendor.isPrivate() && alias.startsWith("_")) {
                    Toast.makeText(getAttachedContext(), "نام کاربری نمی تواند با آندر لاین شروع شود.", Toast.LENGTH_SHORT).show();
                } else if (App.isNonBlankString(vendor.getNezamPezeshkiCode()) || vendor.getCategory() != 14) {
                    // Reached when the code field is non-blank or the category is not 14; category
                    // 14 with a blank code falls to the final else instead.
                    loadingDialog.show();
                    // Sends the whole vendor, serialized by Gson, through vendorManager;
                    // loadVendor calls the same method with null to fetch.
                    ApiRepository.create(this).vendorManager(App.getGson().toJson(vendor))
                            .execute(new ApiRepository.ApiCallback() {
                                @Override
                                public void onSuccess(JsonElement result) {
                                    loadingDialog.cancel();
                                    JsonObject json = result.getAsJsonObject();
                                    // A response that carries errMessage is treated as a refusal:
                                    // its text is shown and the form stays open.
                                    if (json.has("errMessage")) {
                                        Toast.makeText(getMainActivity(), json.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The value set is null, so savedVendorsChanged serves
                                        // here only as a change signal before the step-2 fragment
                                        // is added.
                                        App.savedVendorsChanged.setValue(null);
                                        getMainActivity().addFragment(new VendorManagerStep2Fragment(), null, true);
                                    }
                                }

                                @Override
                                public void onError(Throwable error) {
                                    // A failure only cancels the dialog and shows the generic
                                    // connection error; the form and vendor keep their values.
                                    loadingDialog.cancel();
                                    Toast.makeText(getMainActivity(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    Toast.makeText(getAttachedContext(), "کد نظام پزشکی نمی تواند خالی باشد.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the gallery through the launcher from onCreate, which delivers the picked uri to
     * onImagePicked.
     */
    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imagePickerLauncher.launch(pickIntent);
    }

    /**
     * Ignores the result value and opens the gallery after a 500 ms delay on the main handler.
     */
    private void onPermissionResult(LiveDataModel model) {
        App.getMainHandler().postDelayed(() -> pickImage(), 500);
    }

    /**
     * Only ItemModel rows are handled, and the dialog is dismissed before acting. Removing the
     * image clears the view and sets the vendor image to an empty string, which is sent only when
     * onNextClick submits the vendor.
     */
    private void onPickerItemClick(View v, BaseModel model, int position, boolean longClick) {
        if (model instanceof ItemModel) {
            pickerDialog.dismiss();
            ItemModel itemModel = (ItemModel) model;
            if (itemModel.getTitle().equals(getString(R.string.removeProfileImage))) {
                profileImage.setImageDrawable(null);
                vendor.setImage("");
            } else if (itemModel.getTitle().equals(getString(R.string.selectProfileImage))) {
                // With permission already granted the gallery opens at once; otherwise the
                // observer is registered against the view lifecycle owner before the activity is
                // asked for permission.
                if (getMainActivity().hasStoragePermission()) {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    imagePickerLauncher.launch(pickIntent);
                } else {
                    // Open the picker once the permission result arrives
                    App.storagePermissionGranted.observe(getViewLifecycleOwner(), result -> onPermissionResult(result));
                    getMainActivity().requestStoragePermission();
                }
            }
        }
    }

    private void navigateBack(View v) {
        getMainActivity().onBackPressed();
    }

    /**
     * The done item just clicks the next button, so it runs the same validation and submit path.
     */
    private boolean onMenuItemClick(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.item_done) {
            nextButton.performClick();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    private void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Skips callbacks while the fragment is not resumed or after onDestroy has cleared the
        // views.
        if (isResumed() && shadowOverlay != null) {
            int totalScrollRange = appBarLayout.getTotalScrollRange();
            // fraction runs from 0 when expanded to 1 when fully collapsed; with a range of 300 and
            // offset -150 it is 0.5, so shadows sit at alpha 0.5 and the tint is halfway to
            // purple_500.
            float fraction = (float) Math.abs(offset) / totalScrollRange;
            shadowOverlay.setAlpha(1f - fraction);
            moreIconShadow.setAlpha(1f - fraction);
            backIconShadow.setAlpha(1f - fraction);

            profileImage.setColorFilter(App.interpolateColor(fraction, Color.TRANSPARENT, getResources().getColor(R.color.purple_500)));
        }
    }

    private void onProfileFabClick(View v) {
        pickerDialog.show();
    }

    /**
     * Both ids are stored on vendor, and the code field is shown only for category 14. The field
     * is cleared on every selection, so any code typed earlier is dropped, even when the user
     * picks 14 again.
     */
    private void onCategorySelected(int subcategoryId, int categoryId, String categoryName) {
        vendor.setCategory(categoryId);
        vendor.setSubcategory(subcategoryId);
        categoryText.setText(categoryName);
        mscLayout.setVisibility(vendor.getCategory() == 14 ? View.VISIBLE : View.GONE);
        mscLayout.getEditText().setText("");
    }

    private void uploadImage(File file) {
        // The fab is disabled and shows a spinner during the upload; the success path and onError
        // both restore the clickable state and the camera icon.
        profileFab.setClickable(false);
        CircularProgressDrawable drawable = new CircularProgressDrawable(requireContext());
        drawable.setStyle(CircularProgressDrawable.DEFAULT);
        drawable.setColorSchemeColors(Color.GRAY);
        drawable.start();
        profileFab.setImageDrawable(drawable);
        ApiRepository.create(this).upload(file).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                JsonObject json = (JsonObject) result;
                // Only a response with a path counts as success; anything else goes to onError so
                // the fab is restored.
                if (json.has("path")) {
                    // vendor keeps the server path, while the preview is loaded from the local
                    // file.
                    vendor.setImage(json.get("path").getAsString());
                    Glide.with(profileImage).load(file).listener(new RequestListener<Drawable>() {
                        // Returning false lets Glide handle the failure as usual; the local file
                        // is not deleted in that case.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        // Returning true tells Glide the listener has handled the resource, so the
                        // drawable is set here by hand; the local file is deleted only after it
                        // has been shown.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            profileImage.setImageDrawable(resource);
                            try {
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }).into(profileImage);
                    profileFab.setClickable(true);
                    drawable.stop();
                    profileFab.setImageResource(R.drawable.ic_camera);
                } else onError(new Throwable("NULL"));
            }

            @Override
            public void onError(Throwable throwable) {
                Toast.makeText(getAttachedContext(), Build.VERSION.SDK_INT + ": خطا در ارسال تصویر ->\n" + throwable, Toast.LENGTH_SHORT).show();
                profileFab.setClickable(true);
                drawable.stop();
                profileFab.setImageResource(R.drawable.ic_camera);
            }
        });
    }

    /**
     * Fetches with vendorManager(null), parses the result as VendorModel and replaces any earlier
     * vendor object; the loading view switches between progress, content and an error with retry.
     */
    private void loadVendor() {
        loadingView.showLoading();
        ApiRepository.create(this).vendorManager(null).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                loadingView.showContent();
                vendor = App.parseJson(result, VendorModel.class);
                profileImage.setRoundCorner(0).setUrl(vendor.getImage()).scheduleLoad();
                nameLayout.getEditText().setText(vendor.getTitle());
                userNameLayout.getEditText().setText(App.convertDigits(vendor.getAlias(), true));
                mscLayout.getEditText().setText(vendor.getNezamPezeshkiCode());
                descLayout.getEditText().setText(vendor.getText());
                // An empty subcategory name shows the notSelected text instead.
                categoryText.setText(TextUtils.isEmpty(vendor.getSubcategoryName()) ? getString(R.string.notSelected) : vendor.getSubcategoryName());
                parentLayout.setVisibility(View.VISIBLE);
                // The code field is only made visible here; for other categories its visibility is
                // left as it was.
                if (vendor.getCategory() == 14) {
                    mscLayout.setVisibility(View.VISIBLE);
                }

                // The radio listeners are already attached, so a check change here runs
                // onPrivateChecked or onPublicChecked, which rewrite the alias field filled above.
                if (vendor.isPrivate()) {
                    privateRadio.setChecked(true);
                    publicRadio.setChecked(false);
                } else {
                    publicRadio.setChecked(true);
                    privateRadio.setChecked(false);
                }

                // Posting defers the expansion to a later main-thread message, after the views
                // above have been updated.
                App.getMainHandler().post(() -> appBar.setExpanded(true, true));
            }

            @Override
            public void onError(Throwable error) {
                loadingView.showError();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is created once per fragment instance, before any view exists, and passes
        // the picked uri to onImagePicked.
        imagePickerLauncher = App.registerCropLauncher(this, uri -> onImagePicked(uri));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vendor_manager, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every held view, dialog, the launcher and the vendor, so any later callback sees
        // nulls; onOffsetChanged checks shadowOverlay for null for this reason.
        coordinatorLayout = null;
        appBar = null;
        parentLayout = null;
        toolbar = null;
        toolbarLayout = null;
        profileFab = null;
        profileImage = null;
        shadowOverlay = null;
        moreIconShadow = null;
        backIconShadow = null;
        loadingView = null;
        categoryItem = null;
        categoryTitleText = null;
        categoryText = null;
        nameLayout = null;
        userNameLayout = null;
        mscLayout = null;
        descLayout = null;
        radioGroup = null;
        privateRadio = null;
        publicRadio = null;
        nextButton = null;
        imagePickerLauncher = null;
        vendor = null;
        loadingDialog = null;
        pickerDialog = null;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // All views are bound before the LoadingView, dialogs and listeners below use them, and
        // loadVendor runs last so its callback finds every field set.
        coordinatorLayout = v.findViewById(R.id.coordinatorLayout);
        appBar = v.findViewById(R.id.appBar);
        toolbarLayout = v.findViewById(R.id.toolbarLayout);
        profileImage = v.findViewById(R.id.img_image);
        shadowOverlay = v.findViewById(R.id.v_shadowOverlay);
        moreIconShadow = v.findViewById(R.id.v_moreIconShadow);
        backIconShadow = v.findViewById(R.id.v_backIconShadow);
        toolbar = v.findViewById(R.id.toolbar);
        parentLayout = v.findViewById(R.id.layout_parent);
        profileFab = v.findViewById(R.id.fab_profile);
        categoryItem = v.findViewById(R.id.layout_categoryItem);
        categoryTitleText = v.findViewById(R.id.txt_titleCategory);
        categoryText = v.findViewById(R.id.txt_category);
        nameLayout = v.findViewById(R.id.til_name);
        radioGroup = v.findViewById(R.id.radioGroup);
        privateRadio = v.findViewById(R.id.rdb_private);
        publicRadio = v.findViewById(R.id.rdb_public);
        userNameLayout = v.findViewById(R.id.til_userName);
        mscLayout = v.findViewById(R.id.til_msc);
        descLayout = v.findViewById(R.id.til_desc);
        nextButton = v.findViewById(R.id.btn_next);

        // The loading view wraps the coordinator layout, and its retry click reruns loadVendor.
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRetryClick);

        loadingDialog = App.createLoadingDialog(getMainActivity());
        pickerDialog = App.createSimpleDialog(getMainActivity(), null);
        BinderAdapter adapter = App.getDialogAdapter(pickerDialog);
        // These two titles are the keys that onPickerItemClick compares against.
        adapter.appendItem(new ItemModel(getString(R.string.removeProfileImage), true));
        adapter.appendItem(new ItemModel(getString(R.string.selectProfileImage), true));
        adapter.setListener(this::onPickerItemClick);

        toolbar.setNavigationOnClickListener(new VendorManagerBackClickListener(this));
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        appBar.addOnOffsetChangedListener(this::onOffsetChanged);
        profileFab.setOnClickListener(this::onProfileFabClick);
        categoryItem.setOnClickListener(this::onCategoryClick);
        privateRadio.setOnCheckedChangeListener(this::onPrivateChecked);
        publicRadio.setOnCheckedChangeListener(this::onPublicChecked);
        nextButton.setOnClickListener(this::onNextClick);

        loadVendor();
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    public void onBackClick(View view) {
        getMainActivity().onBackPressed();
    }
}
