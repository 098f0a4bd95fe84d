/*
 * Binds a CommentModel to a comment row: avatar, name, date, star rating, text, and one trailing
 * icon. The icon's picture depends on edit mode. In edit mode it shows whether the comment is
 * visible; otherwise it is a more-options icon. That icon is the only view given a click here.
 */
package app.ui.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.NonNull;

import app.model.CommentModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.NetImageView;
import co.telvoria.daftarche.ui.view.RatingView;

public class CommentDelegate extends BinderAdapter.ItemBinder<CommentModel, CommentDelegate.CommentViewHolder> {
    @Override
    public Class<CommentModel> getModelClass() {
        return CommentModel.class;
    }

    @Override
    public int getViewType(CommentModel source, int position) {
        return source.getViewType();
    }

    @Override
    public void bindViewHolder(CommentModel source, CommentViewHolder viewHolder, int position) {
        // A null or empty name is replaced with the guest string and written back into the model.
        // Later binds and any other reader of the model then see the guest name, not the empty
        // one.
        if (TextUtils.isEmpty(source.getName()))
            source.setName(viewHolder.itemView.getResources().getString(R.string.guestUser));
        // The avatar gets the name, already filled in, along with a 20dp size.
        viewHolder.avatar.setCircleCrop(true).setUrlTitleAndSize(source.getImage(),source.getName(), App.dpToPx(20));
        viewHolder.titleView.setText(source.getName());
        viewHolder.subtitleView.setText(source.getDate());
        viewHolder.ratingBar.setRating(source.getRate());
        viewHolder.textView.setText(source.getText());
        // All three branches set an icon, so a recycled row never keeps the previous comment's
        // picture.
        if(source.isEditMode()) {
            if(source.isVisible())
                viewHolder.moreIcon.setImageResource(R.drawable.ic_visibility);
            else
                viewHolder.moreIcon.setImageResource(R.drawable.ic_visibility_off);

        }else
            viewHolder.moreIcon.setImageResource(R.drawable.ic_more_vert);
        // The click reports the model and row position. The listener must read isEditMode to tell
        // a visibility toggle from a more-options tap.
        bindClick(viewHolder.moreIcon, source, position);
    }

    @Override
    public CommentViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_comment, parent, false), viewType);
    }

    public static class CommentViewHolder extends BinderAdapter.ItemViewHolder {
        public NetImageView avatar;
        public AppCompatTextView titleView;
        public AppCompatTextView subtitleView, textView;
        public AppCompatImageView moreIcon;
        public RatingView ratingBar;

        public CommentViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            avatar = itemView.findViewById(R.id.img_image);
            titleView = itemView.findViewById(R.id.txt_title);
            subtitleView = itemView.findViewById(R.id.txt_subTitle);
            moreIcon = itemView.findViewById(R.id.img_more);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            textView = itemView.findViewById(R.id.txt_text);

        }
    }
}
