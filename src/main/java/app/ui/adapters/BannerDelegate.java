/*
 * Binds a BannerModel to a row that shows only the banner image with rounded corners. A tap
 * anywhere on the item layout goes through bindClick. ListDelegate registers this binder in its
 * auto-scrolling horizontal list for view type 7.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.model.BannerModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.NetImageView;

public class BannerDelegate extends BinderAdapter.ItemBinder<BannerModel, BannerDelegate.BannerViewHolder> {
    @Override
    public Class<BannerModel> getModelClass() {
        return BannerModel.class;
    }

    @Override
    public int getViewType(BannerModel source, int position) {
        return source.getViewType();
    }

    @Override
    public void bindViewHolder(BannerModel source, BannerViewHolder viewHolder, int position) {

        // The image loads from the model's URL on each bind, so a recycled row switches to the new
        // banner.
        viewHolder.bannerImage.setRoundCorner(8).setUrl(source.getImage());
        // The click is bound on the outer item layout rather than the image, so the whole banner
        // area responds.
        bindClick(viewHolder.itemLayout, source, position);
    }

    @Override
    public BannerViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BannerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_banner, parent, false), viewType);
    }

    public static class BannerViewHolder extends BinderAdapter.ItemViewHolder {
        public FrameLayout itemLayout;
        public NetImageView bannerImage;

        public BannerViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            itemLayout = itemView.findViewById(R.id.layout_item);
            bannerImage = itemView.findViewById(R.id.img_image);
        }
    }
}
