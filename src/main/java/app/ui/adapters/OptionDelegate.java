/*
 * Binds an OptionModel to a text label. The option's icon is tinted gray, and new options also get
 * a small purple dot on the opposite side. In right-to-left layouts the icon and dot swap sides,
 * so the icon stays at the start. The whole row is clickable through bindClick.
 */
package app.ui.adapters;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.model.OptionModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

public class OptionDelegate extends BinderAdapter.ItemBinder<OptionModel, OptionDelegate.OptionViewHolder> {
    @Override
    public Class<OptionModel> getModelClass() {
        return OptionModel.class;
    }

    @Override
    public int getViewType(OptionModel source, int position) {
        return source.getViewType();
    }

    @Override
    public void bindViewHolder(OptionModel source, OptionViewHolder viewHolder, int position) {

        viewHolder.label.setText(source.getTitle());

        // The model's icon id must name a drawable, because image is used below without a null
        // check.
        Drawable image = ContextCompat.getDrawable(viewHolder.itemView.getContext(), source.getIcon());
        Drawable newIndicator = source.isNew() ? ContextCompat.getDrawable(viewHolder.itemView.getContext(), R.drawable.ic_circle) : null;
        // Setting drawables with intrinsic bounds gives the dot its full intrinsic size, which the
        // shrink below reads.
        viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(App.isRtl() ? newIndicator : image,
                null, App.isRtl() ? image : newIndicator ,
                null);

        // mutate comes before tinting, so the gray tint does not reach other users of the same
        // drawable resource.
        image.mutate();
        DrawableCompat.setTint(image, viewHolder.label.getResources().getColor(R.color.gray));
        if (null != newIndicator) {
            // For a 24x24 dot, 24 × 0.4 = 9.6 rounds to 10, giving a 10x10 box kept at the same
            // top-left corner.
            Rect imageBounds = newIndicator.getBounds();

            // Shrink the indicator to 40% of its size
            float percent = (float) .4;

            int newWidth = Math.round(imageBounds.width() * percent);
            int newHeight = Math.round(imageBounds.height() * percent);
            imageBounds.right = newWidth + imageBounds.left;
            imageBounds.bottom = newHeight + imageBounds.top;
            newIndicator.setBounds(imageBounds);
            newIndicator.mutate();
            // The dot is mutated too, so the purple tint stays on this copy.
            DrawableCompat.setTint(newIndicator, viewHolder.label.getResources().getColor(R.color.purple_500));
        }
        bindClick(viewHolder.itemView, source, position);
    }

    @Override
    public OptionViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_option, parent, false), viewType);
    }

    public static class OptionViewHolder extends BinderAdapter.ItemViewHolder {
        public AppCompatTextView label;

        public OptionViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            label = itemView.findViewById(R.id.txt_option);
        }
    }
}
