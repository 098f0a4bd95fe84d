/*
 * Shows the image at a given uri in a crop view and saves the cropped result as a JPEG when the
 * toolbar's done item is tapped. onViewCreated binds the views, loads the uri, applies the aspect
 * ratio read from the fragment arguments and wires the toolbar and crop listeners. The
 * save-complete listener passed to the constructor receives the saved result. A crop error
 * navigates back and shows a toast. Toolbar navigation and errors both leave through the main
 * activity's onBackPressed.
 */
package app.ui.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.crop.CropIwaView;

import com.google.android.material.appbar.MaterialToolbar;

import app.ui.base.BaseFragment;
import app.ui.widget.crop.AspectRatio;
import app.ui.widget.crop.config.SaveOptions;

import java.io.File;

public class CropFragment extends BaseFragment {
    private CropIwaView cropView;
    private CropIwaView.SaveCompleteListener saveListener;
    private MaterialToolbar toolbar;
    private final Uri imageUri;

    /**
     * The uri and save listener are only held here; they are handed to the crop view in
     * onViewCreated.
     */
    public CropFragment(Uri uri, CropIwaView.SaveCompleteListener cropSaveCompleteListener) {
        imageUri = uri;
        saveListener = cropSaveCompleteListener;
    }

    private void onBackBtnClick(View view) {
        getMainActivity().onBackPressed();
    }

    /**
     * Returns true only for the done item, so every other menu item is reported as unhandled.
     */
    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.item_done) {
            // From Android Q on, the output goes to the app cache directory; earlier versions
            // write under App.profileDirectory on external storage. In both cases the file name is
            // the current time in milliseconds plus .jpg, at JPEG quality 80.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cropView.save(new SaveOptions.Builder(Uri.fromFile(new File(getAttachedContext().getCacheDir(), System.currentTimeMillis() + ".jpg")))
                        .setFormat(Bitmap.CompressFormat.JPEG).setQuality(80).build());
            } else {
                // The directory is created first because the save writes straight to a file inside
                // it.
                new File(Environment.getExternalStorageDirectory().getPath() + App.profileDirectory)
                        .mkdirs();
                cropView.save(new SaveOptions.Builder(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + App.profileDirectory + "/"
                        + System.currentTimeMillis() + ".jpg")))
                        .setFormat(Bitmap.CompressFormat.JPEG).setQuality(80).build());
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves the crop screen first, then shows the error text built from the throwable.
     */
    private void onCropError(Throwable e) {
        getMainActivity().onBackPressed();
        Toast.makeText(getAttachedContext(), "خطا در برش تصویر-> " + e, Toast.LENGTH_SHORT).show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crop, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cropView = null;
        saveListener = null;
        toolbar = null;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        toolbar = v.findViewById(R.id.toolbar);
        cropView = v.findViewById(R.id.cropView);
        cropView.setImageUri(imageUri);
        // Both sides default to 1, giving a square crop; arguments aspectRatio_w 16 and
        // aspectRatio_h 9 give 16:9, and a missing key still falls back to 1.
        int aspectWidth = 1;
        int aspectHeight = 1;
        if (getArguments() != null) {
            aspectWidth = getArguments().getInt("aspectRatio_w", 1);
            aspectHeight = getArguments().getInt("aspectRatio_h", 1);
        }
        cropView.getConfig().setAspectRatio(new AspectRatio(aspectWidth, aspectHeight)).apply();

        toolbar.setNavigationOnClickListener(new CropBackListener(this));
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        cropView.setCropSaveCompleteListener(saveListener);
        cropView.setErrorListener(throwable -> onCropError(throwable));
    }

    public void onBackClick(View view) {
        getMainActivity().onBackPressed();
    }
}
