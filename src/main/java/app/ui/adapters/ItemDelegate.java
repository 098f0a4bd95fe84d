/*
 * Binds an ItemModel to a single text label showing the model's title, gravity and end icon. The
 * label is styled either as a group header or as a plain entry. The whole row is clickable through
 * bindClick.
 */
package app.ui.adapters;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.NonNull;

import app.model.ItemModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

public class ItemDelegate extends BinderAdapter.ItemBinder<ItemModel, ItemDelegate.ItemViewHolder> {
    @Override
    public Class<ItemModel> getModelClass() {
        return ItemModel.class;
    }

    @Override
    public int getViewType(ItemModel source, int position) {
        return source.getViewType();
    }

    @Override
    public void bindViewHolder(ItemModel source, ItemViewHolder viewHolder, int position) {

        viewHolder.label.setText(source.getTitle());
        viewHolder.label.setGravity(source.getGravity());
        App.setEndIcon(viewHolder.label, source.getIcon(),1f);
        // Header style applies only when the model has children and is not itself an item. For
        // example, hasChild true with isItem true still gets the plain style.
        if(source.isHasChild() && !source.isItem()) {
            viewHolder.label.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
            viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // Headers get a flat light-gray fill and no ripple background.
            viewHolder.label.setBackground(new ColorDrawable(viewHolder.label.getResources().getColor(R.color.ltGray)));
        }
        else {
            // Both branches set typeface, size and background, so a recycled label takes the new
            // row's style and not the previous one's.
            viewHolder.label.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
            viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            viewHolder.label.setBackgroundResource(App.getRippleRes());
        }

        bindClick(viewHolder.itemView, source, position);
    }

    @Override
    public ItemViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item, parent, false), viewType);
    }

    public static class ItemViewHolder extends BinderAdapter.ItemViewHolder {
        public AppCompatTextView label;

        public ItemViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            label = itemView.findViewById(R.id.txt_item);
        }
    }
}
