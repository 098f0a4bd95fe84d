/*
 * Overlays a parent with a loading spinner or a connection error panel with a retry button. The
 * constructor adds this view to the parent before building its own children, then the state
 * methods toggle two fixed children: index 0 is the progress bar and index 1 is the error layout.
 * Every state change goes through updateState, which sets both visibilities and reports the new
 * state to an optional listener. Right after construction the spinner is visible and the error
 * panel is hidden, and the listener has not been called.
 */
package co.telvoria.daftarche.ui.view;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;

@SuppressLint("ViewConstructor")
public class LoadingView extends FrameLayout {

    public static final String TAG = LoadingView.class.getName();
    /**
     * Each instance sets this same id in buildLayout, so the id is shared by all loading views.
     */
    public static final int LOADING_ID = App.newViewId();
    private OnLoadingChangeListener loadingListener;
    private MaterialButton retryButton;

    public LoadingView(@NonNull ViewGroup viewGroup, OnLoadingChangeListener onChangeLoadingListener) {
        super(viewGroup.getContext());
        // A coordinator gets scrolling behavior so the overlay sits below an AppBarLayout; a
        // scroll view only holds one child, so the overlay goes into that child; any other parent
        // takes it directly.
        if (viewGroup instanceof CoordinatorLayout) {
            final CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            viewGroup.addView(this, layoutParams);
        } else if ((viewGroup instanceof NestedScrollView) || (viewGroup instanceof ScrollView)) {
            ((ViewGroup) viewGroup.getChildAt(0)).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            viewGroup.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The listener is stored before buildLayout, but building does not call it; the first call
        // comes from updateState.
        setOnLoadingChangeListener(onChangeLoadingListener);
        buildLayout();
    }

    private void buildLayout() {
        final int padding16 = App.dpToPx(16);
        setPadding(padding16, padding16, padding16, padding16);
        setTag(TAG);
        setId(LOADING_ID);

        final ProgressBar mainProgress = new ProgressBar(getContext());
        mainProgress.setLayoutParams(new FrameLayout.LayoutParams(App.dpToPx(48), App.dpToPx(48), Gravity.CENTER));
        mainProgress.setVisibility(View.VISIBLE);
        mainProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.purple_500), PorterDuff.Mode.SRC_IN);
        // Index 0 must stay the progress bar, since every state method reads it through
        // getChildAt(0).
        addView(mainProgress, 0);

        final LinearLayout errorLayout = new LinearLayout(getContext());
        final LayoutParams errorLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        errorLayoutParams.setMargins(padding16, 0, padding16, 0);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setVisibility(View.GONE);
        // Index 1 must stay the error layout; it starts GONE so a new view shows only the spinner.
        addView(errorLayout, 1, errorLayoutParams);
        {//error layout views
            {
                final AppCompatImageView errorIcon = new AppCompatImageView(getContext());
                errorIcon.setImageResource(R.drawable.ic_connection_error);
                errorIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                errorIcon.setColorFilter(getResources().getColor(R.color.gray));
                final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(App.dpToPx(58), App.dpToPx(58));
                errorLayout.addView(errorIcon, iconParams);
            }
            {
                final TextView errorTitleTxt = new TextView(getContext());
                final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleParams.setMargins(0, padding16, 0, 0);
                errorTitleTxt.setText(getResources().getString(R.string.connectionError));
                errorTitleTxt.setTextColor(getResources().getColor(R.color.black));
                errorTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                errorTitleTxt.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
                errorTitleTxt.setGravity(Gravity.CENTER);
                errorLayout.addView(errorTitleTxt, titleParams);
            }
            {
                final TextView errorMsgTxt = new TextView(getContext());
                errorMsgTxt.setText(getResources().getString(R.string.msg_connectionError));
                errorMsgTxt.setTextColor(getResources().getColor(R.color.gray));
                errorMsgTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                errorMsgTxt.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
                errorMsgTxt.setGravity(Gravity.CENTER);
                errorLayout.addView(errorMsgTxt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            {
                // Kept in a field so setOnRetryClick can attach a listener after construction.
                retryButton = new MaterialButton(getContext());
                final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(0, App.dpToPx(32), 0, 0);
                retryButton.setText(getResources().getString(R.string.retry));
                retryButton.setTextColor(getResources().getColor(R.color.white));
                retryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                retryButton.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
                retryButton.setBackgroundColor(getResources().getColor(R.color.purple_500));
                retryButton.setAllCaps(false);
                retryButton.setRippleColor(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    retryButton.setStateListAnimator(null);
                    retryButton.setElevation(0);
                    retryButton.setLetterSpacing(0);
                }
                errorLayout.addView(retryButton, buttonParams);
            }
        }
    }

    public void showContent() {
        updateState(false, false);
    }

    public void showError() {
        updateState(false, true);
    }

    /**
     * True only when the spinner is visible and the error panel is gone, which is the state
     * showLoading produces.
     */
    public boolean isShowingContent() {
        return getChildAt(0).getVisibility() == View.VISIBLE
                && getChildAt(1).getVisibility() == View.GONE;
    }

    public void showLoading() {
        updateState(true, false);
    }

    /**
     * setLoading(false) has the same effect as showContent.
     */
    public void setLoading(boolean isLoading) {
        updateState(isLoading, false);
    }

    /**
     * The error flag wins: when it is set, the spinner is hidden and the error panel shown
     * whatever isLoading says, and isLoading is only passed on to the listener. Example:
     * updateState(true, true) shows the error panel and calls the listener with (true, true);
     * updateState(false, false) hides both children and reports (false, false).
     */
    public void updateState(boolean isLoading, boolean isError) {
        if (isError) {
            getChildAt(0).setVisibility(View.GONE);
            getChildAt(1).setVisibility(View.VISIBLE);
            if (loadingListener != null) {
                loadingListener.onLoadingChanged(isLoading, true);
            }
        } else {
            if (isLoading) {
                getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                getChildAt(0).setVisibility(View.GONE);
            }
            getChildAt(1).setVisibility(View.GONE);
            if (loadingListener != null) {
                loadingListener.onLoadingChanged(isLoading, false);
            }
        }
    }

    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public void setOnLoadingChangeListener(OnLoadingChangeListener onChangeLoadingListener) {
        this.loadingListener = onChangeLoadingListener;
    }

    public interface OnLoadingChangeListener {
        void onLoadingChanged(boolean isLoading, boolean isError);
    }

    public void setOnRetryClick(View.OnClickListener clickListener) {
        // retryButton is created in buildLayout during construction, so it exists by the time this
        // can be called.
        retryButton.setOnClickListener(clickListener);
    }

}
