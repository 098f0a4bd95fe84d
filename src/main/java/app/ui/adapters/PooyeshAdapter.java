/*
 * Binds ImageTitleModel items to rows that show a title, a rounded network image and a more icon.
 * getViewType uses the subview type when it is set (not -1) and the model's own view type
 * otherwise. createViewHolder inflates the vertical layout for type 21 and the plain layout for
 * any other type, and the holder looks up its three views once. Each bind fills the text and
 * image, then hands both the more icon and the whole row to bindClick with the same model and
 * position.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.model.ImageTitleModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.NetImageView;

public class PooyeshAdapter extends BinderAdapter.ItemBinder<ImageTitleModel, PooyeshAdapter.PooyeshViewHolder> {

    @Override
    public Class<ImageTitleModel> getModelClass() {
        return ImageTitleModel.class;
    }

    @Override
    public int getViewType(ImageTitleModel item, int position) {
        // -1 marks an unset subview type: subview 21 on a model of type 5 yields 21, while subview
        // -1 on that model yields 5.
        return item.getSubviewType() != -1 ? item.getSubviewType() : item.getViewType();
    }

    @Override
    public void bindViewHolder(ImageTitleModel model, PooyeshViewHolder holder, int position) {
        holder.titleView.setText(model.getTitle());

        // Crop and corner are set on every bind because holders are reused across items. The title
        // goes along with the URL.
        holder.imageView.setCircleCrop(false).setRoundCorner(8).setUrlWithTitle(model.getImage(), model.getTitle());

        bindClick(holder.moreView, model, position);
        bindClick(holder.itemView, model, position);
    }

    @Override
    public PooyeshViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PooyeshViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 21 ? R.layout.adapter_pooyesh_vrt : R.layout.adapter_pooyesh, parent, false), viewType);
    }


    public static class PooyeshViewHolder extends BinderAdapter.ItemViewHolder {

        public NetImageView imageView;
        public AppCompatTextView titleView;
        public AppCompatImageView moreView;

        public PooyeshViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            imageView = itemView.findViewById(R.id.img_image);
            titleView = itemView.findViewById(R.id.txt_title);
            moreView = itemView.findViewById(R.id.img_more);
        }
    }
}
