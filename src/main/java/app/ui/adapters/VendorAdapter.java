/*
 * Binds VendorModel items to three layouts picked by view type: 14 is a horizontal card, 22 a
 * report row, and any other type the full vendor row. The holder constructor looks up every view,
 * then sets up the icons and the notification badge once per holder. It skips this setup for type
 * 22 and does only part of it for 14. Bind fills in the content. Private vendors get a row click
 * that only shows a toast, while other rows go through setClickListeners with true as the last
 * argument.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.NetImageView;

public class VendorAdapter extends BinderAdapter.ItemBinder<VendorModel, VendorAdapter.VendorViewHolder> {

    @Override
    public Class<VendorModel> getModelClass() {
        return VendorModel.class;
    }

    @Override
    public int getViewType(VendorModel item, int position) {
        // -1 means unset, so a subview of 14 forces the horizontal card whatever the model's own
        // type is.
        return item.getSubviewType() != -1 ? item.getSubviewType() : item.getViewType();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void bindViewHolder(VendorModel model, VendorViewHolder holder, int position) {

        // The holder's view type picked its layout (getViewType: the subview type, else the model's own type).
        // Type 22 sets no text or image. Only the row click is bound.
        if (holder.getViewType() == 22) {
            bindClick(holder.itemView, model, position);
        } else {
            // The title and the compact save count are shared by both remaining layouts.
            holder.titleView.setText(model.getTitle());
            holder.saveCountView.setText(App.formatCompactCount(model.getSaveCount()));

            if (holder.getViewType() == 14) {
                holder.imageView.setCircleCrop(false).setRoundCorner(8).setUrlWithTitle(model.getImage(), model.getTitle());
                // In the horizontal card the badge goes at the end of the title, while the full
                // row puts it at the start. 0 is passed for non-VIP vendors, so every bind sets
                // the icon slot either way.
                App.setEndIcon(holder.titleView, model.isVip() ? R.drawable.ic_verification_badge : 0, 0.6f);
                if (model.isPrivate()) {
                    // The row listener is set on every bind in both branches, so a reused row
                    // never keeps the other item's click path.
                    holder.itemView.setOnClickListener(view -> Toast.makeText(holder.itemView.getContext(), holder.itemView.getResources().getString(R.string.privateVendor), Toast.LENGTH_SHORT).show());
                } else {
                    setClickListeners(holder.itemView, model, position, true);
                }
            } else {
                holder.cityView.setText(model.getCityName());
                holder.imageView.setCircleCrop(true).setUrlWithTitle(model.getImage(), model.getTitle());
                App.setStartIcon(holder.titleView, model.isVip() ? R.drawable.ic_verification_badge : 0, 0.6f);
                holder.subTitleView.setText(model.getText());
                holder.seenCountView.setText(App.formatCompactCount(model.getSeenCount()));
                holder.notifyCountView.setText(Integer.toString(model.getNotifyCount()));
                // The mute icon shows when isMute is true. The count badge shows only for counts
                // above zero: 0 hides it and 3 shows "3".
                holder.notifyIcon.setVisibility(model.isMute() ? View.VISIBLE : View.GONE);
                holder.notifyCountView.setVisibility(model.getNotifyCount() > 0 ? View.VISIBLE : View.GONE);
                if (model.isPrivate()) {
                    // For private vendors the private message overwrites the subtitle set above.
                    holder.subTitleView.setText(holder.itemView.getResources().getString(R.string.privateVendor));
                    holder.itemView.setOnClickListener(view -> Toast.makeText(holder.itemView.getContext(), holder.itemView.getResources().getString(R.string.privateVendor), Toast.LENGTH_SHORT).show());
                } else {
                    setClickListeners(holder.itemView, model, position, true);
                }
            }
        }
    }

    @Override
    public VendorViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Nested ternary: 14 gives the horizontal card, 22 the report row, and any other type the
        // full row. It must stay in step with the type checks in bind and in the holder
        // constructor.
        return new VendorViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 14 ? R.layout.adapter_vendor_horiz : viewType == 22 ? R.layout.adapter_vendor_report : R.layout.adapter_vendor, parent, false), viewType);
    }

    public static class VendorViewHolder extends BinderAdapter.ItemViewHolder {

        public NetImageView imageView;
        public AppCompatTextView titleView;
        public AppCompatTextView subTitleView;
        public AppCompatTextView seenCountView;
        public AppCompatTextView saveCountView;
        public AppCompatTextView cityView;
        public AppCompatTextView notifyCountView;
        public AppCompatImageView notifyIcon;
        public AppCompatTextView vipView;

        public VendorViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            imageView = itemView.findViewById(R.id.img_image);
            titleView = itemView.findViewById(R.id.txt_title);
            subTitleView = itemView.findViewById(R.id.txt_subtitle);
            seenCountView = itemView.findViewById(R.id.txt_seenCount);
            saveCountView = itemView.findViewById(R.id.txt_saveCount);
            cityView = itemView.findViewById(R.id.txt_city);
            notifyCountView = itemView.findViewById(R.id.txt_notifyCount);
            notifyIcon = itemView.findViewById(R.id.img_notify);
            vipView = itemView.findViewById(R.id.txt_isVip);

            // Report rows return before the icon setup below, because their bind uses none of
            // these views.
            if (viewType == 22) {
                return;
            }

            // The save-count icon applies to horizontal and full rows. The rounded purple badge
            // background (12dp radius) and the seen icon apply only to full rows.
            App.setStartIcon(saveCountView, R.drawable.ic_save, 0.6f);
            if (viewType != 14) {
                // The badge background is built once per holder, not on each bind.
                notifyCountView.setBackground(App.createRoundedDrawable(itemView.getResources().getColor(R.color.purple_500), App.dpToPx(12.0f)));
                App.setStartIcon(seenCountView, R.drawable.ic_seen, 0.6f);
            }
        }
    }
}
