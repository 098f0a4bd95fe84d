/*
 * Binds an AccountHeaderModel to the account header row: circular avatar, title, subtitle, wallet
 * amount, and four tabs. The tab labels show the contact, post and comment counts and the
 * formatted wallet. Tab 2 also carries a badge with the new comment count, hidden when that count
 * is zero. Taps on the avatar or edit icon go through bindClick with the row position. Selecting
 * or reselecting a tab calls the binder's listener with the tab index.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;

import app.model.AccountHeaderModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.NetImageView;

import com.google.android.material.tabs.TabLayout;

public class AccountHeaderDelegate extends BinderAdapter.ItemBinder<AccountHeaderModel, AccountHeaderDelegate.AccountHeaderViewHolder> {
    @Override
    public Class<AccountHeaderModel> getModelClass() {
        return AccountHeaderModel.class;
    }

    @Override
    public int getViewType(AccountHeaderModel source, int position) {
        return source.getViewType();
    }

    @Override
    public void bindViewHolder(AccountHeaderModel source, AccountHeaderViewHolder viewHolder, int position) {

        viewHolder.avatar.setCircleCrop(true).setUrlWithTitle(source.getImage(), source.getTitle()).scheduleLoad();
        viewHolder.titleView.setText(source.getTitle());
        viewHolder.subtitleView.setText(source.getSubtitle());
        // The amount view gets the plain integer, while tab 3 gets the same wallet value through
        // App.formatThousands.
        viewHolder.amountView.setText(Integer.toString(source.getWallet()));
        // The layout must hold at least four tabs, because getTabAt returns null past the end and
        // these calls would then throw.
        viewHolder.tabLayout.getTabAt(0).setText(Integer.toString(source.getContactCount()));
        viewHolder.tabLayout.getTabAt(1).setText(Integer.toString(source.getPostCount()));
        viewHolder.tabLayout.getTabAt(2).setText(Integer.toString(source.getCommentCount()));
        viewHolder.tabLayout.getTabAt(3).setText(App.formatThousands(source.getWallet()));
        // The badge is set on every bind and removed when the count is zero, so a recycled header
        // doesn't keep the previous count. For example, 3 shows a badge of 3, and 0 removes it.
        viewHolder.tabLayout.getTabAt(2).getOrCreateBadge().setNumber(source.getNewComments());
        if (source.getNewComments() == 0)
            viewHolder.tabLayout.getTabAt(2).removeBadge();

        // TabLayout replaces the listener set by this method, so rebinding doesn't stack
        // listeners, and the new one refers to the current source.
        viewHolder.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab layout is reported as the clicked view, and the tab index (0 to 3)
                // stands in the position argument instead of the row position.
                getListener().onItemClick(viewHolder.tabLayout, source, tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselection reports the same as selection, so tapping the tab already chosen
                // still reaches the listener.
                getListener().onItemClick(viewHolder.tabLayout, source, tab.getPosition(), false);

            }
        });

        bindClick(viewHolder.avatar,source, position);
        bindClick(viewHolder.editIcon ,source, position);
    }

    @Override
    public AccountHeaderViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AccountHeaderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_account_header, parent, false), viewType);
    }

    public static class AccountHeaderViewHolder extends BinderAdapter.ItemViewHolder {
        public ConstraintLayout constraintLayout;
        public AppCompatImageView editIcon;
        public NetImageView avatar;
        public AppCompatTextView titleView, amountView;
        public AppCompatTextView subtitleView;
        public TabLayout tabLayout;
        public View divider;

        public AccountHeaderViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            constraintLayout = itemView.findViewById(R.id.layout_item);
            avatar = itemView.findViewById(R.id.img_image);
            titleView = itemView.findViewById(R.id.txt_title);
            subtitleView = itemView.findViewById(R.id.txt_subtitle);
            editIcon = itemView.findViewById(R.id.img_edit);
            tabLayout = itemView.findViewById(R.id.tabLayout);
            divider = itemView.findViewById(R.id.divider);
            amountView = itemView.findViewById(R.id.txt_amount);
            // The badge's vertical offset is set once, when the holder is created.
            tabLayout.getTabAt(2).getOrCreateBadge().setVerticalOffset(App.dpToPx(6));

        }
    }
}
