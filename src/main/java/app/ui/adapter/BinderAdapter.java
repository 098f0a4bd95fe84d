/*
 * Displays BaseModel rows in a RecyclerView by handing each row to the binder registered for its
 * model's exact class, and adds paging, divider and click helpers around it. The adapter keeps one
 * master list: the first non-empty submission is copied into items and items itself is submitted,
 * while later submissions such as filter results pass through without changing it. One shared
 * LoadingModel is put at the top or the end of items to show a loading, placeholder or error row.
 * Binders must be registered, and the click listener set, before a view type is first seen,
 * because getItemViewType() records each binder and gives it the listener only once.
 * PaginationScrollListener asks for further pages near an edge and reports visibility changes as
 * the list scrolls, and DividerItemDecoration spaces and draws one-pixel lines between
 * neighbouring rows that both report isDivider().
 */
package app.ui.adapter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.LoadingModel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ListAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that hands each model to the ItemBinder registered for its exact class. View types are
 * learned lazily in getItemViewType(), and the Filter searches the items list.
 */
public class BinderAdapter extends ListAdapter<BaseModel, BinderAdapter.ItemViewHolder> implements Filterable {

    /**
     * Keyed by the model's exact runtime class, so a subclass of a registered model class finds no
     * binder and gets view type -1.
     */
    private final Map<Class<?>, ItemBinder<?, ? extends ItemViewHolder>> binders = new HashMap<>();
    /**
     * Filled only by getItemViewType(). getBinder returns null for any view type getItemViewType() has not yet recorded,
     * including -1.
     */
    private final Map<Integer, ItemBinder<?, ? extends ItemViewHolder>> viewTypeBinders = new HashMap<>();
    /**
     * Holds the first non-empty submission plus whatever is appended or inserted later. Later
     * submissions through submitList leave it untouched, so it stays the full, unfiltered set.
     */
    private final List<BaseModel> items = new ArrayList<>();
    /**
     * One instance serves as the loading, placeholder and error row, and only its flags change;
     * each add method checks contains() first, so it is not inserted twice.
     */
    private final LoadingModel progressItem = new LoadingModel();
    /**
     * Used only by the filter, to scroll back to the top after results are published.
     */
    private final RecyclerView recyclerView;

    private OnItemClickListener listener;

    public BinderAdapter(final RecyclerView recyclerView) {
        super(new androidx.recyclerview.widget.DiffUtil.ItemCallback<BaseModel>() {

            @Override
            public boolean areContentsTheSame(@NonNull final BaseModel oldItem, @NonNull final BaseModel newItem) {
                // Contents count as unchanged when the toString() texts match, so a change shows
                // up in the diff only if toString() reflects it.
                return oldItem.toString().equals(newItem.toString());
            }

            @Override
            public boolean areItemsTheSame(@NonNull final BaseModel oldItem, @NonNull final BaseModel newItem) {
                // Rows are matched across lists by getId(), so two distinct models with the same
                // id are treated as one row whose contents changed.
                return oldItem.getId() == newItem.getId();
            }
        });
        // Stable ids come from getItemId(), which uses each model's hashCode().
        setHasStableIds(true);

        // setHasFixedSize(true) tells RecyclerView that changes in the adapter's content do not
        // change its own size, and setAdapter(this) attaches the adapter while it is being built.
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(this);

        this.recyclerView = recyclerView;
    }

    @Override
    public void submitList(@Nullable final List<BaseModel> newItems) {
        // For example, submitting [A, B] fills items with A and B, and a later filtered [A] shows
        // one row while items still holds both. A null or empty submission leaves items empty, so
        // the next submission still takes this first branch.
        if (items.size() == 0 && newItems != null) {
            items.addAll(newItems);
            super.submitList(items);
        } else {
            super.submitList(newItems);
        }
        // A full rebind follows every submission on top of any diff result, so rows are redrawn
        // even when the list passed in is the one already shown, as in refresh().
        notifyDataSetChanged();
    }

    public void registerBinder(final ItemBinder<?, ? extends RecyclerView.ViewHolder> binder) {
        // A binder registered later for the same model class replaces the earlier one here, but a
        // view type already recorded in viewTypeBinders keeps pointing at the old binder.
        binders.put(binder.getModelClass(), binder);
    }

    public void addItemAt(final int index, final BaseModel item) {
        // Changes items with no notify call or diff; the caller must notify the affected range or
        // call refresh() for the row to show. The index must lie between 0 and items.size(), as
        // ArrayList.add requires.
        items.add(index, item);
    }

    public void appendItem(final BaseModel item) {
        // Like addItemAt(), this appends without any notification.
        items.add(item);
    }

    /**
     * Unchecked cast; returns null until getItemViewType() has recorded the view type.
     */
    @SuppressWarnings("unchecked")
    public <M extends BaseModel, VH extends ItemViewHolder> ItemBinder<M, VH> getBinder(final int viewType) {
        return (ItemBinder<M, VH>) viewTypeBinders.get(viewType);
    }

    @SuppressWarnings("unchecked")
    public <M extends BaseModel, VH extends ItemViewHolder> ItemBinder<M, VH> getBinderForClass(final Class<? extends BaseModel> modelClass) {
        // Returns null when no binder was registered for exactly this class.
        return (ItemBinder<M, VH>) binders.get(modelClass);
    }

    public OnItemClickListener getListener() {
        return listener;
    }

    public List<BaseModel> getItems() {
        // Returns the live master list, not a copy, so changes made through it behave like
        // appendItem() and send no notification.
        return items;
    }

    /**
     * Number of items that are not the shared loading, placeholder or error item.
     */
    public int getDataCount() {
        // For example, items = [A, B, progress] gives 2; contains() relies on LoadingModel's
        // equals().
        return items.contains(progressItem) ? items.size() - 1 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        // Position -1 and positions past the end are skipped, and so is view type -1 (no binder: the plain View of
        // onCreateViewHolder). getItemViewType() also records the binder on first sight of its view type.
        if (position != -1 && position < getItemCount()) {
            final ItemBinder<BaseModel, ItemViewHolder> binder = getBinder(getItemViewType(position));
            if (binder != null)
                binder.bindViewHolder(getItem(position), holder, position);
        }
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType != -1) {
            // RecyclerView asks getItemViewType() for a position before it creates a holder for
            // that type, so any non-negative type has already been recorded and getBinder() finds
            // its binder.
            return getBinder(viewType).createViewHolder(parent, viewType);
        } else {
            // Rows with no binder get an empty View, so they still have a holder to bind to.
            return new ItemViewHolder(new View(parent.getContext()), viewType);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final ItemViewHolder holder) {
        // View type -1 has no binder to tell.
        if (getBinder(holder.getItemViewType()) != null)
            getBinder(holder.getItemViewType()).onViewAttached(holder);
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final ItemViewHolder holder) {
        if (getBinder(holder.getItemViewType()) != null)
            getBinder(holder.getItemViewType()).onViewDetached(holder);
        super.onViewDetachedFromWindow(holder);
    }

    public void removeProgress() {
        if (items.contains(progressItem)) {
            // Its index is taken before removal: at the top (addLoading(true)) it is 0, at the end the last.
            final int index = items.indexOf(progressItem);
            items.remove(progressItem);
            // The removal is reported at the row's old index, so RecyclerView removes just that
            // row.
            notifyItemRemoved(index);
        }
    }

    public void setListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addLoadingAtEnd() {
        this.addLoading(false);
    }

    /**
     * Sets the shared row to the loading state and inserts it at the top or the end; if it is
     * already present, only the row at the requested edge is redrawn with the new flags.
     */
    public void addLoading(final boolean top) {
        progressItem.setLoading(true);
        progressItem.setError(false);
        if (!items.contains(progressItem)) {
            // getItemCount() is read before the add, so the row goes at the current end, and the
            // notify uses the new count minus one: with 10 rows and top false it is added at 10
            // and position 10 is notified.
            items.add(top ? 0 : getItemCount(), progressItem);
            notifyItemInserted(top ? 0 : getItemCount() - 1);
        } else {
            notifyItemChanged(top ? 0 : getItemCount() - 1);
        }
    }

    /**
     * Shows the shared row with both flags cleared, always at the end.
     */
    public void addPlaceholder() {
        progressItem.setLoading(false);
        progressItem.setError(false);
        if (!items.contains(progressItem)) {
            items.add(progressItem);
            notifyItemInserted(getItemCount() - 1);
        } else {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    public void addErrorAtEnd() {
        this.addError(false);
    }

    /**
     * Same steps as addLoading(), with the error flag set instead of the loading flag.
     */
    public void addError(final boolean top) {
        progressItem.setLoading(false);
        progressItem.setError(true);
        if (!items.contains(progressItem)) {
            items.add(top ? 0 : getItemCount(), progressItem);
            notifyItemInserted(top ? 0 : getItemCount() - 1);
        } else {
            notifyItemChanged(top ? 0 : getItemCount() - 1);
        }
    }

    /**
     * Resubmits items itself. Since items is non-empty here, submitList takes its pass-through branch.
     */
    public void refresh() {
        submitList(items);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are the model's hashCode(), so two models with equal hash codes share an id;
        // positions out of range fall back to RecyclerView's default, NO_ID.
        if (position != -1 && position < getItemCount() && getItem(position) != null) {
            return getItem(position).hashCode();
        } else {
            return super.getItemId(position);
        }
    }

    public void refreshWithListener(final OnItemClickListener listener) {
        // The listener is stored before the resubmission and rebind, but binders whose view type
        // is already recorded keep the listener they were given earlier.
        setListener(listener);
        refresh();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; its results go back through submitList(), whose
        // pass-through branch leaves items as the full set, so clearing the query brings every row
        // back.
        return new Filter() {

            private void scrollToTop() {
                recyclerView.scrollToPosition(0);
            }

            @Override
            public FilterResults performFiltering(final CharSequence query) {
                // A blank query returns FilterResults with null values, which publishResults()
                // turns into a resubmission of items. performFiltering runs on a worker thread and
                // reads items directly.
                if (App.isNonBlankString(query.toString())) {
                    final ArrayList<BaseModel> filtered = new ArrayList<>();
                    for (final BaseModel model : items) {
                        // ItemModel rows match on title or pre-title and every other model matches
                        // on its toString() text; the test is a case-sensitive substring match, so
                        // query "ab" matches title "Cab" but not "CAB".
                        if (model instanceof ItemModel) {
                            final ItemModel item = (ItemModel) model;
                            if (item.getTitle().contains(query) || item.getPreTitle().contains(query)) {
                                filtered.add(item);
                            }
                        } else if (model.toString().contains(query)) {
                            filtered.add(model);
                        }
                    }
                    final FilterResults filterResults = new FilterResults();
                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                    return filterResults;
                }
                return new FilterResults();
            }

            @Override
            public void publishResults(final CharSequence constraint, final FilterResults results) {
                // Posted to the main handler with a 150 ms delay, so the jump to the top runs
                // after the submission below rather than before it.
                App.getMainHandler().postDelayed(this::scrollToTop, 150);
                // Filtered results replace what is shown but not items; null values come from a
                // blank query and restore the full list.
                if (results.values != null) {
                    //noinspection unchecked
                    submitList((List<BaseModel>) results.values);
                } else {
                    submitList(items);
                }
            }
        };
    }

    @Override
    public int getItemViewType(final int position) {
        // Computes the binder's view type for the row and, the first time each view type is seen,
        // records that binder and attaches the current listener. If two binders return the same
        // number, the one seen first keeps it. For example, a binder returning 7 is stored at the
        // first position that yields 7, and later rows of type 7 skip the attach.
        if (position != -1 && position < getItemCount() && getItem(position) != null) {
            final Class<? extends BaseModel> modelClass = getItem(position).getClass();
            //noinspection rawtypes
            final ItemBinder binder = getBinderForClass(modelClass);
            if (binder != null) {
                //noinspection unchecked
                final int viewType = binder.getViewType(getItem(position), position);
                if (viewTypeBinders.get(viewType) == null) {
                    ItemBinder.attachListener(binder, getListener());
                    viewTypeBinders.put(viewType, binder);
                }
                return viewType;
            } else {
                // No binder for this exact class: -1, which onCreateViewHolder() serves with a
                // plain View.
                return -1;
            }
        } else {
            // A position out of range or a null item also gives -1.
            return -1;
        }
    }

    /**
     * The listener reaches only binders whose view type getItemViewType() has not recorded yet.
     */
    public void submitWithListener(@Nullable final List<BaseModel> newItems, final OnItemClickListener listener) {
        setListener(listener);
        submitList(newItems);
    }

    /**
     * Scroll listener that counts pages from 0 and calls loadPage() when the visible edge comes
     * within PREFETCH_THRESHOLD rows of the end, or of the start when reverse is set, and the item
     * count has grown since the last request. Both constructors call loadPage(0) at once; in Java
     * this runs before a subclass's field initializers, so an override cannot rely on its own
     * fields being set yet.
     */
    public static abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

        private static final int PREFETCH_THRESHOLD = 5;

        /**
         * Pixels scrolled down since the last reset; it grows until it reaches the 48 dp threshold
         * and shrinks until it reaches 0, driving onVisibilityChanged().
         */
        private int scrolledDistance;
        /**
         * Item count recorded at the last page request; a new request needs the count to grow past
         * it.
         */
        private int previousTotal = 0;
        /**
         * Starts at -1 so the constructor's increment requests page 0.
         */
        private int currentPage = -1;
        /**
         * Per-span buffers for StaggeredGridLayoutManager, sized from its span count on first use
         * and reused afterwards.
         */
        private int[] firstPositions;
        private int[] lastPositions;
        private boolean reverse = false;

        public PaginationScrollListener() {
            reverse = false;
            loadPage(currentPage = currentPage + 1);
        }

        public PaginationScrollListener(final boolean reverse) {
            this.reverse = reverse;
            loadPage(currentPage = currentPage + 1);
        }

        /**
         * Returns the smallest (isMin) or largest value in positions: for [3, 7, 5] that is 3 or
         * 7. The array must have at least one element.
         */
        private int extremePosition(final int[] positions, final boolean isMin) {
            int extremePosition = positions[0];
            for (final int position : positions) {
                if ((isMin && position < extremePosition) || (!isMin && position > extremePosition)) {
                    extremePosition = position;
                }
            }
            return extremePosition;
        }

        @Override
        public void onScrolled(@NonNull final RecyclerView mRecyclerView, final int dx, final int dy) {
            super.onScrolled(mRecyclerView, dx, dy);
            onScrolledBy(dx, dy);
            // getLayoutManager() is used without a null check, so this listener must only be added
            // to a RecyclerView that has a layout manager.
            final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            final int childCount = layoutManager.getChildCount();
            final int totalItemCount = layoutManager.getItemCount();
            final int firstVisibleItem;
            final int lastVisibleItem;
            // GridLayoutManager extends LinearLayoutManager, so grids also take this branch.
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                firstVisibleItem = manager.findFirstVisibleItemPosition();
                lastVisibleItem = manager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                final StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
                if (firstPositions == null) {
                    firstPositions = new int[manager.getSpanCount()];
                }
                if (lastPositions == null) {
                    lastPositions = new int[manager.getSpanCount()];
                }
                manager.findFirstVisibleItemPositions(firstPositions);
                manager.findLastVisibleItemPositions(lastPositions);
                firstVisibleItem = extremePosition(firstPositions, true);
                lastVisibleItem = extremePosition(lastPositions, false);
            } else {
                // Any other layout manager gets neither paging nor visibility callbacks.
                return;
            }

            // Reverse lists page when the first visible row is within 5 of the top. From page 1
            // on, one row is left out of the growth check: with previousTotal 20, a total of 21
            // makes no request, while a total of 40 (39 > 20) requests the next page.
            if (reverse && childCount > 0 && firstVisibleItem <= PREFETCH_THRESHOLD && totalItemCount - (currentPage == 0 ? 0 : 1) > previousTotal) {
                previousTotal = totalItemCount;
                loadPage(currentPage = currentPage + 1);
            }

            // Forward lists page when the last visible row reaches totalItemCount - 5; with 30
            // rows that is position 25 or later.
            if (!reverse && childCount > 0 && lastVisibleItem >= totalItemCount - PREFETCH_THRESHOLD && totalItemCount - (currentPage == 0 ? 0 : 1) > previousTotal) {
                previousTotal = totalItemCount;
                loadPage(currentPage = currentPage + 1);
            }

            // Scrolling down adds dy until the sum reaches 48 dp and then reports hidden;
            // scrolling up subtracts until the sum reaches 0 and then reports visible. The early
            // returns stop counting at either limit, so each callback fires only when a limit is
            // crossed; with a 144 px threshold, dy of 100 then 60 gives 160 and one
            // onVisibilityChanged(false).
            if (dy > 0) {
                if (scrolledDistance >= App.dpToPx(48f)) {
                    return;
                }
                scrolledDistance += dy;
                if (scrolledDistance >= App.dpToPx(48f)) {
                    onVisibilityChanged(false);
                }
            } else if (dy < 0) {
                if (scrolledDistance <= 0) {
                    return;
                }
                scrolledDistance += dy;
                if (scrolledDistance <= 0) {
                    onVisibilityChanged(true);
                }
            }
        }

        /**
         * Hook called on every scroll before the paging checks; empty by default.
         */
        public void onScrolledBy(final int dx, final int dy) {

        }

        public abstract void loadPage(final int page);

        /**
         * Receives false after scrolling down past the threshold and true after scrolling back
         * until the count returns to 0; empty by default.
         */
        public void onVisibilityChanged(final boolean visible) {

        }

        public int getCurrentPage() {
            return currentPage;
        }

        /**
         * Clears the counters without loading anything; the next qualifying scroll requests page
         * 0. The scroll distance is left as it is.
         */
        public void reset() {
            previousTotal = 0;
            currentPage = -1;
        }

        /**
         * Like reset(), except that the next request is page + 1.
         */
        public void resetToPage(final int page) {
            previousTotal = 0;
            currentPage = page;
        }

        public void resetScrollDistance() {
            scrolledDistance = 0;
        }
    }

    /**
     * Decoration for BinderAdapter lists: it leaves a one-pixel gap after a row when that row and
     * the next both report isDivider(), lets each model adjust its own offsets, and draws a light
     * grey line in those gaps, inset by the start and end margins.
     */
    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Reused for every child's decorated bounds while drawing.
         */
        private final Rect bounds = new Rect();
        private Drawable divider;
        private int orientation;
        private int startMargin;
        private int endMargin;
        private boolean nested;

        public DividerItemDecoration(final RecyclerView recyclerView) {
            this(recyclerView, false);
        }

        public DividerItemDecoration(final RecyclerView recyclerView, final boolean nested) {
            this(recyclerView, 0, 0, nested);
        }

        @SuppressWarnings("all")
        public DividerItemDecoration(final RecyclerView recyclerView, final int startMargin, final int endMargin, final boolean nested) {
            final GradientDrawable divider = new GradientDrawable();
            divider.setShape(GradientDrawable.RECTANGLE);
            divider.setColor(recyclerView.getResources().getColor(R.color.ltGray));
            // A 1x1 size makes the intrinsic height and width one pixel, which sets both the gap
            // and the thickness of the line.
            divider.setSize(1, 1);
            final int orientation;
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
            } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                orientation = ((GridLayoutManager) recyclerView.getLayoutManager()).getOrientation();
            } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                orientation = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getOrientation();
            } else {
                // Any other layout manager: vertical
                orientation = RecyclerView.VERTICAL;
            }
            this.divider = divider;
            this.orientation = orientation;
            this.startMargin = startMargin;
            this.endMargin = endMargin;
            this.nested = nested;
        }

        @Override
        public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
            if (parent.getAdapter() instanceof BinderAdapter) {
                final BinderAdapter itemAdapter = (BinderAdapter) parent.getAdapter();
                final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                final int viewType = holder.getItemViewType();
                final int position = holder.getLayoutPosition();
                final int itemCount = itemAdapter.getItemCount();
                // At the edges the neighbour type is -1, the same value as an unbound neighbour.
                // Calling getItemViewType() here also records binders as a side effect.
                final int topViewType = position - 1 < 0 ? -1 : itemAdapter.getItemViewType(position - 1);
                final int bottomViewType = (position == itemCount - 1) ? -1 : itemAdapter.getItemViewType(position + 1);
                final int nextPosition = (position == itemCount - 1) ? -1 : position + 1;
                // A gap is left only when both this row and the next are divider rows, and the
                // last row never gets one. For rows [A, B, C] where A and B report isDivider() and
                // C does not, A gets a one-pixel bottom gap while B and C get none.
                if (divider != null && nextPosition != -1 && position != -1 && position < itemAdapter.getItemCount() && nextPosition < itemAdapter.getItemCount()) {
                    if (!itemAdapter.getCurrentList().get(nextPosition).isDivider()) {
                        outRect.set(0, 0, 0, 0);
                    } else {
                        if (!itemAdapter.getCurrentList().get(position).isDivider()) {
                            outRect.set(0, 0, 0, 0);
                        } else {
                            if (orientation == RecyclerView.VERTICAL) {
                                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                            } else {
                                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
                            }
                        }
                    }
                } else {
                    outRect.set(0, 0, 0, 0);
                }
                if (position != -1 && position < itemAdapter.getItemCount()) {
                    // The model receives the divider gap already set and can add to it or replace
                    // it, using its neighbours' view types and the nested flag.
                    itemAdapter.getCurrentList().get(position).getItemOffsets(outRect, viewType, position, itemCount, topViewType, bottomViewType, nested);
                }
            }
        }

        public int getOrientation() {
            return orientation;
        }

        public Drawable getDivider() {
            return divider;
        }

        public int getStartMargin() {
            return startMargin;
        }

        public int getEndMargin() {
            return endMargin;
        }

        @Override
        public void onDraw(@NonNull final Canvas canvas, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
            if (parent.getAdapter() instanceof BinderAdapter) {
                if (orientation == RecyclerView.VERTICAL) {
                    drawVertical(canvas, parent, (BinderAdapter) parent.getAdapter());
                } else {
                    drawHorizontal(canvas, parent, (BinderAdapter) parent.getAdapter());
                }
            }
        }

        private void drawVertical(final Canvas canvas, final RecyclerView parent, final BinderAdapter itemAdapter) {
            canvas.save();
            final int left;
            final int right;
            // With clipToPadding the lines stop at the padding and drawing is clipped to the
            // padded area; otherwise they span the full width.
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                canvas.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            } else {
                left = 0;
                right = parent.getWidth();
            }

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final View nextChild = (i + 1 < childCount) ? parent.getChildAt(i + 1) : null;
                final int position = parent.getChildViewHolder(child).getLayoutPosition();
                parent.getDecoratedBoundsWithMargins(child, bounds);
                // The translation is added so the line follows rows that are animating.
                final int bottom = bounds.bottom + Math.round(child.getTranslationY());
                final int top = bottom - divider.getIntrinsicHeight();
                // The start and end margins shorten the line from the left and the right.
                divider.setBounds(startMargin + left, top, right - endMargin, bottom);
                if (position != -1 && position < itemAdapter.getItemCount()) {
                    // A line is drawn only when this row and the next child's row both report
                    // isDivider(); the next row is the next child view, so the last visible child
                    // never gets a line.
                    if (!itemAdapter.getCurrentList().get(position).isDivider() || nextChild == null || (parent.getChildViewHolder(nextChild).getLayoutPosition() == -1) || (parent.getChildViewHolder(nextChild).getLayoutPosition() >= itemAdapter.getItemCount()) || !itemAdapter.getCurrentList().get(parent.getChildViewHolder(nextChild).getLayoutPosition()).isDivider()) {
                        continue;
                    }
                    divider.draw(canvas);
                }
            }
            // Undoes the clip so later drawing on the canvas is not affected.
            canvas.restore();
        }

        private void drawHorizontal(final Canvas canvas, final RecyclerView parent, final BinderAdapter itemAdapter) {
            canvas.save();
            final int top;
            final int bottom;
            if (parent.getClipToPadding()) {
                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();
                canvas.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                top = 0;
                bottom = parent.getHeight();
            }

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final View nextChild = (i + 1 < childCount) ? parent.getChildAt(i + 1) : null;
                final int position = parent.getChildViewHolder(child).getLayoutPosition();
                parent.getDecoratedBoundsWithMargins(child, bounds);
                // Here the line is a vertical stroke at the row's right edge that follows any X
                // translation.
                final int right = bounds.right + Math.round(child.getTranslationX());
                final int left = right - divider.getIntrinsicWidth();
                // The end margin trims the line from the top and the start margin trims it from
                // the bottom.
                divider.setBounds(left, top + endMargin, right, bottom - startMargin);
                if (position != -1 && position < itemAdapter.getItemCount()) {
                    if (!itemAdapter.getCurrentList().get(position).isDivider() || nextChild == null || (parent.getChildViewHolder(nextChild).getLayoutPosition() == -1) || (parent.getChildViewHolder(nextChild).getLayoutPosition() >= itemAdapter.getItemCount()) || !itemAdapter.getCurrentList().get(parent.getChildViewHolder(nextChild).getLayoutPosition()).isDivider()) {
                        continue;
                    }
                    divider.draw(canvas);
                }
            }
            canvas.restore();
        }
    }

    /**
     * One binder per model class. The adapter attaches the listener in getItemViewType() when the binder's view
     * type is first seen.
     */
    public static abstract class ItemBinder<M extends BaseModel, VH extends ItemViewHolder> {

        /**
         * Set only through attachListener(), which the adapter calls when it records this binder's
         * view type; it stays null if no listener had been set by then.
         */
        private OnItemClickListener listener;

        /**
         * Static so the adapter can set the private field; it returns the listener it was given.
         */
        public static OnItemClickListener attachListener(final ItemBinder<?, ? extends ItemViewHolder> binder, final OnItemClickListener listener) {
            binder.listener = listener;
            return listener;
        }

        public abstract Class<M> getModelClass();

        public abstract int getViewType(M model, int position);

        public abstract void bindViewHolder(M model, VH viewHolder, int position);

        public abstract ItemViewHolder createViewHolder(@NonNull final ViewGroup parent, final int viewType);

        private void invokeClick(final BaseModel model, final int position, final View view) {
            // The listener is read when the click happens, not when the row is bound.
            getListener().onItemClick(view, model, position, false);
        }

        private boolean invokeLongClick(final BaseModel model, final int position, final View view) {
            getListener().onItemClick(view, model, position, true);
            return true;
        }

        public final void bindClick(final View itemView, final BaseModel model, final int position) {
            setClickListeners(itemView, model, position, false);
        }

        @SuppressWarnings("SameParameterValue")
        public final void setClickListeners(final View itemView, final BaseModel model, final int position, final boolean supportsLongPress) {
            // Without a listener no click handlers are installed, so rows bound before one is
            // attached stay unclickable until they are bound again.
            if (itemView == null || getListener() == null) {
                return;
            }
            itemView.setOnClickListener(null);
            // The model and position are captured at bind time, so a click reports the position
            // the row had when it was last bound.
            itemView.setOnClickListener(v -> invokeClick(model, position, v));
            if (supportsLongPress) {
                itemView.setOnLongClickListener(null);
                itemView.setOnLongClickListener(new ItemLongClickListener(this, model, position));
            }
        }

        public OnItemClickListener getListener() {
            return listener;
        }

        /**
         * Reports a long click to the listener with longClick set to true and always returns true.
         */
        public boolean handleLongClick(final BaseModel model, final int position, final View view) {
            return invokeLongClick(model, position, view);
        }

        /**
         * Called by the adapter when a holder of this binder's view type is attached to or
         * detached from the window; both hooks are empty by default.
         */
        public void onViewAttached(final VH viewHolder) {
        }

        public void onViewDetached(final VH viewHolder) {
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * The view type this holder was created for; -1 for the plain View rows that have no
         * binder.
         */
        private final int viewType;

        public ItemViewHolder(@NonNull final View itemView, final int viewType) {
            super(itemView);
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }
    }

    public interface OnItemClickListener {

        /**
         * longClick is false for a tap and true for a long press.
         */
        void onItemClick(final View view, final BaseModel model, final int position, final boolean longClick);
    }
}
