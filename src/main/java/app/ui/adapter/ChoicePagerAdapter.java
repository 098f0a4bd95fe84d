/*
 * Shows a pager with one more page than EmojiTable.pages has rows. Page 0 gets a grid with no
 * adapter and calls ViewUtils.onFirstPage, and each later page lists one row of the table in a
 * vertical grid of 34dp cells. The click listener given to the constructor passes from the pager
 * to each GridPageFragment and then to its NumberGridAdapter. That adapter reports the tapped
 * TextView and its position within the row. Each fragment builds its RecyclerView once and drops
 * it in onDestroy.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentStatePagerAdapter;

import co.telvoria.daftarche.App;

import app.ui.search.EmojiTable;
import app.ui.search.ViewUtils;

public class ChoicePagerAdapter extends FragmentStatePagerAdapter {
    private final NumberGridAdapter.OnItemClickListener pageListener;

    public ChoicePagerAdapter(@NonNull FragmentManager fm, NumberGridAdapter.OnItemClickListener pageListener) {
        // With this behavior only the current page's fragment reaches RESUMED, while the others
        // stay STARTED. Being a state adapter, it may destroy off-screen fragments and later
        // rebuild them through getItem.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageListener = pageListener;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        // The extra page is the leading page 0, which has no table row, so 8 rows would give 9
        // pages.
        return EmojiTable.pages.length + 1;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The raw pager position is passed on. The shift to a table row happens in onCreateView.
        return new GridPageFragment(position, pageListener);
    }

    /**
     * Lists one row of EmojiTable.pages. Here page is already the table index, not the pager
     * position.
     */
    public static class NumberGridAdapter extends RecyclerView.Adapter<NumberGridAdapter.GridViewHolder> {
        private final OnItemClickListener listener;
        private final int page;

        private NumberGridAdapter(int page, OnItemClickListener listener) {
            this.listener = listener;
            this.page = page;
        }

        @NonNull
        @Override
        public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is a ripple FrameLayout around a centered 34x34dp TextView. GridViewHolder
            // depends on that TextView being child 0.
            FrameLayout layout = new FrameLayout(parent.getContext());
            layout.setBackgroundResource(App.getRippleRes());
            // Any text set on the cell, including from onBindViewHolder, first goes through
            // ViewUtils.processText with this view's font metrics and a 20dp size.
            TextView view = new TextView(parent.getContext()) {
                @Override
                public void setText(CharSequence text, BufferType type) {
                    super.setText(ViewUtils.processText(text, getPaint().getFontMetricsInt(), App.dpToPx(20), false), type);
                }
            };
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            view.setGravity(Gravity.CENTER);
            view.setAlpha(1);
            view.setTextColor(Color.BLACK);
            view.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
            layout.addView(view, new FrameLayout.LayoutParams(App.dpToPx(34), App.dpToPx(34), Gravity.CENTER));
            GridViewHolder holder = new GridViewHolder(layout);
            // The click covers the whole cell. The position is read from the holder at click time,
            // so it follows the current layout rather than the bind-time value.
            layout.setOnClickListener(v -> {
                int position = holder.getLayoutPosition();
                if (this.listener != null) {
                    this.listener.onItemClick(view, position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final GridViewHolder holder, final int position) {
            // position indexes the row directly, so page must be a valid row of the table.
            holder.label.setText(EmojiTable.pages[page][position]);
        }

        @Override
        public int getItemCount() {
            return EmojiTable.pages[page].length;
        }



        public interface OnItemClickListener {
            void onItemClick(TextView label, int position);
        }

        /**
         * The cast requires itemView to be a FrameLayout whose first child is the TextView, as
         * onCreateViewHolder builds it.
         */
        public static class GridViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            public FrameLayout layout;

            public GridViewHolder(@NonNull View itemView) {
                super(itemView);
                this.layout = (FrameLayout) itemView;
                this.label = (TextView) this.layout.getChildAt(0);
            }
        }
    }

    /**
     * Holds the pager position until onCreateView turns it into a table row index.
     */
    public static final class GridPageFragment extends Fragment {
        private NumberGridAdapter adapter;
        private NumberGridAdapter.OnItemClickListener listener;
        private int page;
        private RecyclerView recyclerView;

        private GridPageFragment(int page, NumberGridAdapter.OnItemClickListener listener) {
            this.page = page;
            this.listener = listener;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The view is built only once per fragment instance, and later calls return the same
            // RecyclerView. Because of this, page is decremented only once.
            if (this.recyclerView == null) {
                this.recyclerView = new RecyclerView(container.getContext());
                this.recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Column count is (screen width − 32dp) / 34dp in integer division. At 3 px per dp
                // on a 1080px screen, (1080 − 96) / 102 gives 9 columns.
                this.recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(),
                       (App.getScreenWidth() - App.dpToPx(32)) / App.dpToPx(34)
                        , RecyclerView.VERTICAL, false));
                // Turning clipping off with the 8dp top and bottom padding below lets cells scroll
                // through the padding area.
                this.recyclerView.setClipToPadding(false);
                this.recyclerView.setItemAnimator(null);
                this.recyclerView.setPadding(App.dpToPx(0), App.dpToPx(8), App.dpToPx(0), App.dpToPx(8));
                this.recyclerView.setHasFixedSize(true);
                this.recyclerView.setFocusable(false);
                // page 0 has no grid; the other pages map to EmojiTable.pages[page - 1]
                if (page == 0) {
                    ViewUtils.onFirstPage();
                } else {
                    page -= 1;
                    this.adapter = new NumberGridAdapter(page, listener);
                    this.recyclerView.setAdapter(adapter);
                }
            }
            return recyclerView;
        }

        @Override
        public void onDestroy() {
            // Clears every field, so a destroyed fragment keeps no view, adapter or listener, and
            // page becomes −1.
            super.onDestroy();
            this.recyclerView = null;
            this.adapter = null;
            this.page = -1;
            this.listener = null;
        }
    }
}
