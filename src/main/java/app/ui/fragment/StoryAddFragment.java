/*
 * Builds the screen for composing a story, either as an image with a caption or, in preview mode,
 * as caption text on a colored background, and hands the result to the main activity for upload.
 * The mode given to the constructor decides in onViewCreated whether an image is restored from
 * stored preferences, picked through the system gallery, or skipped for a full-screen caption. The
 * gallery result arrives through a launcher registered in onCreate and fills imageFile. The city
 * picker fills cityId and provinceId, and the color button changes backgroundColor. onSendClick
 * reads all of these, so whatever has been set by that moment is what gets uploaded.
 */
package app.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.LiveDataModel;
import app.ui.base.BaseFragment;

import com.bumptech.glide.Glide;

import java.io.File;

public class StoryAddFragment extends BaseFragment {
    /**
     * Pick mode starts from an image taken from the gallery or from a stored draft, while preview
     * mode posts only text on a colored background.
     */
    public static final int MODE_PICK = 0;
    public static final int MODE_PREVIEW = 1;
    private CoordinatorLayout coordinatorRoot;
    private MaterialToolbar toolbar;
    private AppCompatImageView imageView;
    private AppCompatEditText captionEdit;
    private FloatingActionButton cityFab;
    private FloatingActionButton changeFab;
    private FloatingActionButton colorFab;
    private AppCompatImageView sendButton;
    private TextView cityText;
    private Dialog loadingDialog;
    /**
     * Holds MODE_PICK or MODE_PREVIEW. Any other value skips both mode branches of onViewCreated
     * but still wires the buttons.
     */
    private int mode;
    /**
     * cityId is -1 when a whole province was chosen, and both stay 0 until a place is picked or
     * restored from a draft.
     */
    private int cityId, provinceId;
    /**
     * Stays 0 in pick mode. Preview mode sets a random color, which is sent along with the story.
     */
    private int backgroundColor = 0;
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private File imageFile;

    public StoryAddFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_story_add, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here because AndroidX requires result launchers to be registered before the
        // fragment is started. The actual launches happen later, from onViewCreated or the
        // buttons.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImagePicked);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        coordinatorRoot = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        imageView = view.findViewById(R.id.img_image);
        captionEdit = view.findViewById(R.id.edt_caption);
        cityFab = view.findViewById(R.id.fab_selectCity);
        colorFab = view.findViewById(R.id.fab_color);
        changeFab = view.findViewById(R.id.fab_change);
        sendButton = view.findViewById(R.id.img_send);
        cityText = view.findViewById(R.id.txt_city);
        loadingDialog = App.createLoadingDialog(getMainActivity());
        toolbar.setNavigationOnClickListener(new StoryAddBackListener(this));
        // Hidden by default and shown only when a stored image is restored, so the user can swap
        // it.
        changeFab.setVisibility(View.GONE);
        changeFab.setOnClickListener(this::onAddImageClick);
        if (mode == MODE_PICK) {
            colorFab.setVisibility(View.GONE);
            // A stored image path means a draft exists, so its caption and place ids are restored
            // with it. The id strings must parse as integers, or parseInt throws
            // NumberFormatException.
            if (App.getPrefString("story_imgFile") != null) {
                changeFab.setVisibility(View.VISIBLE);
                imageFile = new File(App.getPrefString("story_imgFile"));
                captionEdit.setText(App.getPrefString("story_caption"));
                cityId = Integer.parseInt(App.getPrefString("story_cityId"));
                provinceId = Integer.parseInt(App.getPrefString("story_provinceId"));
                Glide
                        .with(imageView)
                        .load(imageFile)
                        .into(imageView);
            } else if (getMainActivity().hasStoragePermission()) {
                // With permission already granted, the gallery opens at once and the result goes
                // to onImagePicked.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imagePickerLauncher.launch(intent);

            } else {
                // Without permission, the picker waits until the permission flag posts. The
                // observer is tied to this view's lifecycle owner.
                App.storagePermissionGranted.observe(getViewLifecycleOwner(), this::onExternalStorageReady);
                getMainActivity().requestStoragePermission();
            }
        } else if (mode == MODE_PREVIEW) {
            // The caption is stretched over the whole frame with centered white text so that it
            // becomes the story itself. The cast requires the caption's parent to use FrameLayout
            // params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) captionEdit.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            captionEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            captionEdit.setTextColor(getResources().getColor(R.color.white));
            captionEdit.setHintTextColor(getResources().getColor(R.color.white));
            backgroundColor = App.randomAvatarColor();
            captionEdit.setBackground(new ColorDrawable(backgroundColor));
            captionEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            captionEdit.requestFocus();
            App.showKeyboard(captionEdit);
            // The white tint keeps the send icon visible over the colored background.
            sendButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        cityFab.setOnClickListener(this::openCityPicker);
        colorFab.setOnClickListener(this::pickBackgroundColor);
        sendButton.setOnClickListener(this::onSendClick);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view references and resets the mode and place ids.
        coordinatorRoot = null;
        toolbar = null;
        imageView = null;
        captionEdit = null;
        cityFab = null;
        sendButton = null;
        loadingDialog = null;
        mode = 0;
        cityId = 0;
        provinceId = 0;
        imagePickerLauncher = null;
    }

    // parentId is 0 when a whole province was picked
    private void onCitySelected(int selectedId, int parentId, String selectedTitle, String parentTitle) {
        // Example: picking province 5 gives provinceId 5 and cityId -1. Picking city 12 under
        // province 5 gives provinceId 5 and cityId 12, and the label joins the parent and city
        // titles with a hyphen.
        if (parentId == 0) {
            this.provinceId = selectedId;
            this.cityId = -1;
            cityText.setText(selectedTitle);
        } else {
            this.provinceId = parentId;
            this.cityId = selectedId;
            cityText.setText(parentTitle + "-" + selectedTitle);
        }
    }

    private void onImagePicked(ActivityResult activityResult) {
        // A cancelled gallery or a result without data closes this screen rather than leaving it
        // without an image.
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            // The content Uri is turned into a file path, and that file is what uploadStory later
            // receives.
            imageFile = new File(App.getRealPathFromUri(activityResult.getData().getData()));
            Glide
                    .with(imageView)
                    .load(imageFile)
                    .into(imageView);
        } else {
            getMainActivity().onBackPressed();
        }

    }

    private void onBackButtonClick(View view) {
           getMainActivity().onBackPressed();
    }

    private void onAddImageClick(View view) {
        // Clearing the stored path drops the draft image before a new one is chosen.
        App.putPrefString("story_imgFile", null);
        if (getMainActivity().hasStoragePermission()) {
            // Like the first pick, this browses the external media collection, which holds the
            // user's photos.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        } else {
            // Waits for the permission flag the same way the first pick does, then reopens the
            // gallery.
            App.storagePermissionGranted.observe(getViewLifecycleOwner(), this::onStorageReadyForChange);
            getMainActivity().requestStoragePermission();
        }
    }

    private void onExternalStorageReady(LiveDataModel message) {
        // The picker is launched on the main handler 500 ms after the permission update arrives.
        App.getMainHandler().postDelayed(() -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        }, 500);
    }

    private void onStorageReadyForChange(LiveDataModel message) {
        App.getMainHandler().postDelayed(() -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        }, 500);
    }

    private void openCityPicker(View view) {
        // The selector reports back through onCitySelected. The arguments give it a title and set
        // its provinceSelectable and global flags.
        CitySelectorFragment citySelectorFragment = new CitySelectorFragment(
                null,
                this::onCitySelected
        );
        Bundle args = new Bundle();
        args.putString("title", "محدوده نمایش استوری را انتخاب کنید");
        args.putBoolean("provinceSelectable", true);
        args.putBoolean("global", true);
        citySelectorFragment.setArguments(args);
        getMainActivity().addFragment(citySelectorFragment, null, true);
    }

    private void pickBackgroundColor(View view) {
        // Each tap replaces the color that will be sent with the story.
        backgroundColor = App.randomAvatarColor();
        captionEdit.setBackground(new ColorDrawable(backgroundColor));
    }

    private void sendStory() {
        // imageFile is never set in preview mode, so there the caption and color alone carry the
        // story.
        getMainActivity().uploadStory(imageFile, captionEdit.getText().toString(), backgroundColor, cityId, provinceId);
        // Disabled right away so that a second tap cannot start another upload while the screen
        // closes.
        sendButton.setClickable(false);
        // Leaves the screen 250 ms later through popFragments.
        App.getMainHandler().postDelayed(() -> getMainActivity().popFragments(false), 250);
    }

    private void onSendClick(View view) {
        sendStory();
    }

    public void onBackClick(View view) {
        getMainActivity().onBackPressed();
    }
}
