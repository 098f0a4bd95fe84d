/*
 * Shows the terms page in a WebView, taking its address from a system property with a fixed
 * fallback. The progress bar spins until the WebViewClient reports the page finished, then hides.
 * The toolbar's navigation button goes back through the main activity.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.telvoria.daftarche.R;

import com.google.android.material.appbar.MaterialToolbar;

import app.ui.base.BaseFragment;

public class TermsFragment extends BaseFragment {
    private CoordinatorLayout coordinatorRoot;
    private MaterialToolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorRoot = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        toolbar.setNavigationOnClickListener(new TermsBackListener(this));
        // Zoom is turned off and its controls hidden, so the page shows at its own scale.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.loadUrl(System.getProperty("daftarche.termsUrl", "http://api.app.example/api/terms.html"));
        // Page callbacks for this load arrive later on the main thread, so setting the client
        // after loadUrl still catches onPageFinished.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page goes on loading after the screen is left, when onDestroy has dropped the bar.
                if (TermsFragment.this.progressBar == null)
                    return;
                TermsFragment.this.progressBar.setIndeterminate(false);
                TermsFragment.this.progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // The bar stays indeterminate until onPageFinished turns it off.
        progressBar.setIndeterminate(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        coordinatorRoot = null;
        toolbar = null;
        // Clearing progressBar here is what the null check in onPageFinished guards against.
        webView = null;
        progressBar = null;
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true for every back press, without checking the page's own history.
        return true;
    }

    public void onBackNavigate(View view) {
        getMainActivity().onBackPressed();
    }

    private void onBackButtonClick(View view) {
        getMainActivity().onBackPressed();
    }
}
