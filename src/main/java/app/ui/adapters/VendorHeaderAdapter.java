/*
 * Renders a vendor header from a VendorHeaderModel: subtitle, description with an optional VIP
 * badge, address, compact save and comment counts, a numeric rating, a rating bar and a save
 * button. The save button's styling flips between saved and unsaved. The holder finds its views
 * once in its constructor, and bindViewHolder reaches them through static accessors. User changes
 * to the rating bar are written into the model and reported to the adapter's listener. Taps on the
 * save and rating buttons go through bindClick.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.RatingView;

import com.google.android.material.button.MaterialButton;

import app.model.VendorHeaderModel;
import app.ui.adapter.BinderAdapter;

public class VendorHeaderAdapter extends BinderAdapter.ItemBinder<VendorHeaderModel, VendorHeaderAdapter.VendorHeaderHolder> {

    @Override
    public Class<VendorHeaderModel> getModelClass() {
        return VendorHeaderModel.class;
    }

    @Override
    public int getViewType(VendorHeaderModel model, int position) {
        return model.getViewType();
    }

    @Override
    public VendorHeaderHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VendorHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_vendor_header, parent, false), viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindViewHolder(VendorHeaderModel model, VendorHeaderHolder holder, int position) {
        VendorHeaderHolder.getSubtitle(holder).setText(model.getSubtitle());
        VendorHeaderHolder.getDescription(holder).setText(model.getDescription());
        // Non-VIP vendors pass resource 0 instead of the badge drawable. Because rows are
        // recycled, this call runs on every bind so a reused holder does not keep a previous
        // vendor's badge.
        App.setEndIcon(VendorHeaderHolder.getDescription(holder), model.isVip() ? R.drawable.ic_verification_badge : 0, .60f);
        VendorHeaderHolder.getDescription(holder).setCompoundDrawablePadding(model.isVip() ? App.dpToPx(0.0F) : 0);
        VendorHeaderHolder.getAddress(holder).setText(model.getAddress());
        // The save count is shown on the button looked up as btn_saveCount.
        VendorHeaderHolder.getSaveCount(holder).setText(App.formatCompactCount(model.getSaveCount()));
        // Float.toString gives a fixed, locale-independent form, for example 4.5f becomes "4.5".
        // The SetTextI18n lint suppression on this method exists for this line.
        VendorHeaderHolder.getRatingText(holder).setText(Float.toString(model.getRating()));
        VendorHeaderHolder.getRatingButton(holder).setText(App.formatCompactCount(model.getCommentCount()));
        // The bar shows getRate, which onRatingChanged overwrites with the user's choice. The text
        // above shows getRating, a separate value that user input does not change.
        VendorHeaderHolder.getRatingBar(holder).setRating(model.getRate());

        // Both branches set all four properties. A recycled holder would otherwise keep the
        // previous row's look; for example, an unsaved row bound into a saved row's holder would
        // keep the white background and 2dp stroke.
        if (model.isSaved()) {
            VendorHeaderHolder.getSaveButton(holder).setText(holder.itemView.getResources().getString(R.string.saved));
            VendorHeaderHolder.getSaveButton(holder).setTextColor(holder.itemView.getResources().getColor(R.color.purple_500));
            VendorHeaderHolder.getSaveButton(holder).setBackgroundColor(holder.itemView.getResources().getColor(R.color.white));
            VendorHeaderHolder.getSaveButton(holder).setStrokeWidth(App.dpToPx(2.0F));
        } else {
            VendorHeaderHolder.getSaveButton(holder).setText(holder.itemView.getResources().getString(R.string.save));
            VendorHeaderHolder.getSaveButton(holder).setTextColor(holder.itemView.getResources().getColor(R.color.white));
            VendorHeaderHolder.getSaveButton(holder).setBackgroundColor(holder.itemView.getResources().getColor(R.color.purple_500));
            VendorHeaderHolder.getSaveButton(holder).setStrokeWidth(App.dpToPx(0.0F));
        }

        // The listener is replaced on every bind so it captures the current model and position. It
        // is attached after setRating, and onRatingChanged also drops non-user changes, so binding
        // never reports a rating.
        VendorHeaderHolder.getRatingBar(holder).setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> this.onRatingChanged(model, holder, position, ratingBar, rating, fromUser));

        bindClick(VendorHeaderHolder.getSaveButton(holder), model, position);
        bindClick(VendorHeaderHolder.getRatingButton(holder), model, position);

    }

    /**
     * Only user-initiated changes count. The new rating is stored in the model first, then
     * reported through onItemClick with the rating bar as the view and false as the final flag.
     */
    private void onRatingChanged(VendorHeaderModel model, VendorHeaderHolder holder, int position, RatingView ratingBar, float rating, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        model.setRate(rating);
        getListener().onItemClick(VendorHeaderHolder.getRatingBar(holder), model, position, false);
    }

    /**
     * Finds every view once per holder. The static accessors return these fields, which stay null
     * for any id the inflated layout lacks.
     */
    public static class VendorHeaderHolder extends BinderAdapter.ItemViewHolder {

        private AppCompatTextView titleAddress;
        private AppCompatTextView subtitle;
        private AppCompatTextView description;
        private AppCompatTextView address;
        private AppCompatTextView ratingText;
        private RatingView ratingBar;
        private MaterialButton ratingButton;
        private MaterialButton saveButton;
        private MaterialButton saveCountButton;
        private View divider;

        public VendorHeaderHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            subtitle = itemView.findViewById(R.id.txt_subtitle);
            description = itemView.findViewById(R.id.txt_description);
            titleAddress = itemView.findViewById(R.id.txt_titleAddress);
            address = itemView.findViewById(R.id.txt_address);
            saveButton = itemView.findViewById(R.id.btn_save);
            saveCountButton = itemView.findViewById(R.id.btn_saveCount);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            ratingText = itemView.findViewById(R.id.txt_rating);
            ratingButton = itemView.findViewById(R.id.btn_rating);
            divider = itemView.findViewById(R.id.divider);
            // LinkMovementMethod lets link spans inside the subtitle text respond to taps.
            subtitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public static AppCompatTextView getSubtitle(VendorHeaderHolder holder) {
            return holder.subtitle;
        }

        public static AppCompatTextView getDescription(VendorHeaderHolder holder) {
            return holder.description;
        }

        public static AppCompatTextView getAddress(VendorHeaderHolder holder) {
            return holder.address;
        }

        public static MaterialButton getSaveCount(VendorHeaderHolder holder) {
            return holder.saveCountButton;
        }

        public static AppCompatTextView getRatingText(VendorHeaderHolder holder) {
            return holder.ratingText;
        }

        public static MaterialButton getRatingButton(VendorHeaderHolder holder) {
            return holder.ratingButton;
        }

        public static RatingView getRatingBar(VendorHeaderHolder holder) {
            return holder.ratingBar;
        }

        public static MaterialButton getSaveButton(VendorHeaderHolder holder) {
            return holder.saveButton;
        }
    }
}
