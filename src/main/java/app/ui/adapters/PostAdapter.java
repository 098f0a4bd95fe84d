/*
 * Binds PostModel items in two layouts. Type 17 uses the suggestion layout with the owner's
 * avatar, name and a seen-count and date line. Every other type uses the post layout, whose footer
 * changes with the post's state. createViewHolder gets the type that getViewType returns, and
 * bindViewHolder works it out again from the model to know which views the holder found. Both
 * layouts bind a row click through bindClick, and links inside the text report through
 * dispatchClick to the shared listener.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.model.PostModel;
import app.ui.adapter.BinderAdapter;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.EmojiTextView;
import co.telvoria.daftarche.ui.view.NetImageView;

public class PostAdapter extends BinderAdapter.ItemBinder<PostModel, PostAdapter.PostViewHolder> {

    /**
     * Forwards a link tap in the post text to the adapter's listener as an item click for this
     * model and position, with false as the last argument.
     */
    private void dispatchClick(PostModel model, int pos, View view) {
        getListener().onItemClick(view, model, pos, false);
    }

    @Override
    public Class<PostModel> getModelClass() {
        return PostModel.class;
    }

    @Override
    public int getViewType(PostModel item, int position) {
        // -1 means no subview type is set. A subview of 17 selects the suggestion layout whatever
        // the model's own type is.
        return item.getSubviewType() != -1 ? item.getSubviewType() : item.getViewType();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void bindViewHolder(PostModel model, PostViewHolder holder, int position) {
        holder.textView.setText(model.getText());
        // The type is worked out again from the model, which matches what createViewHolder saw as
        // long as the model has not changed. Each branch uses only the views found in that type's
        // layout; ids missing from a layout come back null from findViewById.
        if (getViewType(model, position) == 17) {
            holder.imageView.setCircleCrop(true).setUrlWithTitle(model.getOwnerImage(), model.getOwnerName()).scheduleLoad();
            holder.titleView.setText(model.getOwnerName());
            // A compact seen count, a bullet, then the date, with the eye icon placed at the end
            // of the line.
            holder.subTitleView.setText(App.formatCompactCount(model.getSeen()) + " • " + model.getDate());
            App.setEndIcon(holder.subTitleView, R.drawable.ic_eye, 0.55f);
        } else {
            holder.nameView.setText(model.getOwnerName());
            // State 0 shows the full footer: seen count, time and eye icon. States 1, 2, -1 and -2
            // hide the count and time and only swap the icon (time, edit, refresh, delete). Any
            // other state leaves the footer as the reused holder last had it.
            if (model.getState() == 0) {
                if (model.getOwnerName() != null) {
                    holder.textView.setText(model.getText());
                }
                // A non-empty sign is appended after a blank line and replaces the plain text set
                // above: text "Hi" with sign "S" gives "Hi\n\nS".
                if (!TextUtils.isEmpty(model.getSign())) {
                    holder.textView.setText(model.getText() + "\n\n" + model.getSign());
                }
                holder.seenCountView.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(model.getTime());
                // This is the full seen count, unlike the compact count in the suggestion layout.
                holder.seenCountView.setText(Integer.toString(model.getSeen()));
                holder.seenIcon.setImageResource(R.drawable.ic_eye);
            } else if (model.getState() == 1) {
                holder.seenCountView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.seenIcon.setImageResource(R.drawable.ic_time);
            } else if (model.getState() == 2) {
                holder.seenCountView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.seenIcon.setImageResource(R.drawable.ic_edit);
            } else if (model.getState() == -1) {
                holder.seenCountView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.seenIcon.setImageResource(R.drawable.ic_refresh);
            } else if (model.getState() == -2) {
                holder.seenCountView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.seenIcon.setImageResource(R.drawable.ic_delete);
            }
        }
        bindClick(holder.itemView, model, position);
        // The lambda captures the position from this bind, so a link tap reports the position the
        // row had when it was last bound.
        holder.textView.setLinkifyListener(view -> dispatchClick(model, position, view));
    }

    @Override
    public PostViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 17 ? R.layout.adapter_post_suggestion : R.layout.adapter_post, parent, false), viewType);
    }

    public static class PostViewHolder extends BinderAdapter.ItemViewHolder {

        public NetImageView imageView;
        public AppCompatTextView titleView;
        public AppCompatTextView subTitleView;
        public AppCompatTextView nameView;
        public EmojiTextView textView;
        public AppCompatImageView seenIcon;
        public AppCompatTextView seenCountView;
        public AppCompatTextView timeView;

        public PostViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            imageView = itemView.findViewById(R.id.img_image);
            titleView = itemView.findViewById(R.id.txt_title);
            subTitleView = itemView.findViewById(R.id.txt_subTitle);
            nameView = itemView.findViewById(R.id.txt_name);
            textView = itemView.findViewById(R.id.txt_text);
            seenIcon = itemView.findViewById(R.id.img_seen);
            seenCountView = itemView.findViewById(R.id.txt_seenCount);
            timeView = itemView.findViewById(R.id.txt_time);
        }
    }
}
