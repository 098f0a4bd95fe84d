package app.ui.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.model.LoadingModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

/**
 * Footer row with a load button whose icon animates while loading and fades after an error.
 */
public class LoadingDelegate extends BinderAdapter.ItemBinder<LoadingModel, LoadingDelegate.LoadingViewHolder> {
    @Override
    public Class<LoadingModel> getModelClass() {
        return LoadingModel.class;
    }

    @Override
    public int getViewType(LoadingModel source, int position) {
        return source.getViewType();
    }

    @Override
    public void bindViewHolder(LoadingModel source, LoadingViewHolder viewHolder, int position) {
        // The click is bound on every bind regardless of state, and first: setting a click
        // listener makes the button clickable, which showProgress and the fade animator then
        // undo, so a row whose page is still loading can't request it a second time.
        bindClick(viewHolder.loadButton, source, position);
        // With neither flag set, the holder keeps whatever state it showed last.
        if(source.isLoading() || source.isError()) {
            // viewHolder.errorShown is true once the error state has been shown, so rebinding an
            // error already shown does nothing and the fade does not restart. With both flags set,
            // the error branch runs the first time and the loading branch after that.
            if (source.isError() && !viewHolder.errorShown) {
                viewHolder.errorShown = true;
                viewHolder.hideProgress();
            }else if(source.isLoading()) {
                viewHolder.errorShown = false;
                viewHolder.showProgress();
            }
        }
    }

    @Override
    public LoadingViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LoadingViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_loading, parent, false), viewType);
    }

    public static class LoadingViewHolder extends BinderAdapter.ItemViewHolder {
        public FrameLayout itemLayout;
        public ExtendedFloatingActionButton loadButton;
        public CircularProgressDrawable spinner;
        public ValueAnimator fadeAnimator;
        public boolean errorShown = false;

        public LoadingViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            itemLayout = itemView.findViewById(R.id.layout_item);
            loadButton = itemView.findViewById(R.id.btn_loading);
            spinner = new CircularProgressDrawable(itemView.getContext());
            spinner.setStyle(CircularProgressDrawable.DEFAULT);
            spinner.setStrokeWidth(App.dpToPx(2.5f));
            // Runs from 0 to 1 over 250ms. The button is unclickable while it runs and becomes
            // clickable again on end or cancel.
            fadeAnimator = ValueAnimator.ofFloat(0, 1);
            fadeAnimator.setDuration(250L);
            fadeAnimator.addUpdateListener(animation -> {
                updateProgress(animation);
            });
            fadeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    spinner.setArrowEnabled(true);
                    loadButton.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loadButton.setClickable(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    loadButton.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            loadButton.setIcon(spinner);
        }

        private void updateProgress(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            // The value is capped at 0.8 for the trim end but passed whole to setArrowScale. E.g. 0.9 gives 0.8 and 0.9.
            spinner.setStartEndTrim(0f, Math.min(0.8f, value));
            spinner.setArrowScale(value);
        }

        public void showProgress() {
            // Nothing here makes the button clickable again. Only the end of the fade started by
            // hideProgress does that.
            loadButton.setClickable(false);
            spinner.stop();
            spinner.setProgressRotation(0f);
            spinner.setArrowScale(0f);
            spinner.setArrowEnabled(false);
            spinner.setColorSchemeColors(itemView.getResources().getColor(R.color.purple_500));
            spinner.start();
        }

        public void hideProgress() {
            // Switches to gray, then starts the 250ms fade.
            spinner.setColorSchemeColors(itemView.getResources().getColor(R.color.gray));
            spinner.stop();
            spinner.setProgressRotation(0f);
            fadeAnimator.start();
        }


    }
}
