/*
 * Binds StoryModel items to three row kinds chosen by view type. Type 23 inflates a list row
 * holding a StoryView plus title and date. Type 10001 inflates an add tile inside a
 * MaterialCardView. Any other type builds a bare StoryView in code and uses it as the row itself.
 * For StoryView rows the content is an image when a share link is present, else the text in the
 * model's colour, else empty text in that colour. The holder stores no views, so each bind looks
 * up its children again.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.model.StoryModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.StoryView;

import com.google.android.material.card.MaterialCardView;

public class StoryAdapter extends BinderAdapter.ItemBinder<StoryModel, StoryAdapter.StoryViewHolder> {

    @Override
    public Class<StoryModel> getModelClass() {
        return StoryModel.class;
    }

    @Override
    public int getViewType(StoryModel item, int position) {
        return item.getSubviewType() != -1 ? item.getSubviewType() : item.getViewType();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void bindViewHolder(StoryModel model, StoryViewHolder holder, int position) {
        // The branches read the holder's stored type, which is the type the row was created with,
        // so the casts and lookups below match its layout.
        if (holder.getViewType() == 23) {
            StoryView storyView = holder.itemView.findViewById(R.id.storyView);
            AppCompatTextView titleView = holder.itemView.findViewById(R.id.txt_title);
            AppCompatTextView subTitleView = holder.itemView.findViewById(R.id.txt_subtitle);
            titleView.setText(model.getStatus());
            // A fixed label comes before the creation date.
            subTitleView.setText("ایجاد: " + model.getDate());
            storyView.setVisited(model.isVisited());
            // The share link is only checked here; the image comes from getImage. Text is the
            // fallback, and when both are blank an empty string still applies the colour.
            if (App.isNonBlankString(model.getShareLink())) {
                storyView.setImageUris(model.getImage());
            } else if (App.isNonBlankString(model.getText())) {
                storyView.setText(model.getText(), model.getColor());
            } else {
                storyView.setText("", model.getColor());
            }
            bindClick(holder.itemView, model, position);
        } else if (holder.getViewType() == 10001) {
            // The add layout's root is cast to MaterialCardView and its first child to an image
            // view, so reordering that layout breaks these casts.
            AppCompatImageView imageView = (AppCompatImageView) ((MaterialCardView) holder.itemView).getChildAt(0);
            // A type value of 100 shows a spinning progress ring and removes the row click. Values
            // 200 and 300, and any other value, show the add icon and bind the click.
            if (model.getTypeValue() == 100) {
                // A new drawable is built on every bind of a type 100 row.
                CircularProgressDrawable drawable = new CircularProgressDrawable(imageView.getContext());
                drawable.setStyle(CircularProgressDrawable.DEFAULT);
                drawable.setStrokeWidth(App.dpToPx(2.5f));
                // The drawable is stopped and reset to zero rotation with no arrow before start,
                // so the ring begins from a known state.
                drawable.stop();
                drawable.setProgressRotation(0.0f);
                drawable.setArrowScale(0.0f);
                drawable.setArrowEnabled(false);
                drawable.setColorSchemeColors(imageView.getResources().getColor(R.color.purple_500));
                drawable.start();
                imageView.setImageDrawable(drawable);
                // The listener is cleared because the holder may be reused from a row that was
                // clickable.
                holder.itemView.setOnClickListener(null);
            } else if (model.getTypeValue() == 200) {
                imageView.setImageResource(R.drawable.ic_add);
                bindClick(holder.itemView, model, position);
            } else if (model.getTypeValue() == 300) {
                imageView.setImageResource(R.drawable.ic_add);
                bindClick(holder.itemView, model, position);
            } else {
                imageView.setImageResource(R.drawable.ic_add);
                bindClick(holder.itemView, model, position);
            }
        } else {
            bindClick(holder.itemView, model, position);
            StoryView itemView = (StoryView) holder.itemView;
            // The StoryView built in code gets the storyView id, the same id that the type 23 list
            // row looks up.
            itemView.setId(R.id.storyView);
            itemView.setVisited(model.isVisited());
            if (App.isNonBlankString(model.getShareLink())) {
                itemView.setImageUris(model.getImage());
            } else if (App.isNonBlankString(model.getText())) {
                itemView.setText(model.getText(), model.getColor());
            } else {
                itemView.setText("", model.getColor());
            }
        }
    }

    @Override
    public StoryViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 10001) {
            return new StoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_story_add, parent, false), viewType);
        } else if (viewType == 23) {
            return new StoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_story_list, parent, false), viewType);
        } else {
            return new StoryViewHolder(new StoryView(parent.getContext()), viewType);
        }
    }

    public static class StoryViewHolder extends BinderAdapter.ItemViewHolder {

        public StoryViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
