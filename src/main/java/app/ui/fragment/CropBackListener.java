/*
 * Click listener that passes a back press to the main activity of its CropFragment, so a tap acts
 * like Back.
 */
package app.ui.fragment;

import android.view.View;

public final class CropBackListener implements View.OnClickListener {
    public final CropFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.getMainActivity().onBackPressed();
    }

    public CropBackListener(CropFragment fragment) {
        this.fragment = fragment;
    }
}
