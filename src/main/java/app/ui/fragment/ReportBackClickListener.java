package app.ui.fragment;

import android.view.View;

/**
 * Click handler that sends a back press to the activity hosting the vendor detail screen.
 */
public final class ReportBackClickListener implements View.OnClickListener {
    public final VendorDetailGridFragment reportScreen;

    @Override
    public final void onClick(final View view) {
        this.reportScreen.getMainActivity().onBackPressed();
    }

    public ReportBackClickListener(final VendorDetailGridFragment reportScreen) {
        super();
        this.reportScreen = reportScreen;
    }
}
