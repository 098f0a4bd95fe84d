/*
 * Binds TitleModel items to a header row with a title, an optional end icon and an optional
 * subtitle. The view type is the model's own type only, with no subview override, and every type
 * inflates the same title layout. The icon is a drawable resource name that is resolved when the
 * row is bound.
 */
package app.ui.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import app.model.TitleModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

public class TitleAdapter extends BinderAdapter.ItemBinder<TitleModel, TitleAdapter.TitleViewHolder> {

    @Override
    public Class<TitleModel> getModelClass() {
        return TitleModel.class;
    }

    @Override
    public int getViewType(TitleModel item, int position) {
        return item.getViewType();
    }

    @Override
    public void bindViewHolder(TitleModel model, TitleViewHolder holder, int position) {
        holder.titleView.setText(model.getTitle());

        // An empty icon name gives 0. Otherwise getIdentifier looks the name up among this
        // package's drawables and also returns 0 when no drawable has that name; "ic_eye" resolves
        // only if a drawable with that name is packaged.
        App.setEndIcon(holder.titleView
                , TextUtils.isEmpty(model.getIcon()) ? 0 : holder.itemView.getResources().getIdentifier(model.getIcon(), "drawable", holder.itemView.getContext().getPackageName())
                , 0.95f);

        // Visibility is set in both branches because a reused holder may still carry the previous
        // item's state.
        if (!TextUtils.isEmpty(model.getSubTitle())) {
            holder.subTitleView.setVisibility(View.VISIBLE);
            holder.subTitleView.setText(model.getSubTitle());
        } else {
            holder.subTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public TitleViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_title, parent, false), viewType);
    }

    public static class TitleViewHolder extends BinderAdapter.ItemViewHolder {

        public AppCompatTextView titleView;
        public AppCompatTextView subTitleView;

        public TitleViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            titleView = itemView.findViewById(R.id.txt_title);
            subTitleView = itemView.findViewById(R.id.txt_subTitle);
        }
    }
}
