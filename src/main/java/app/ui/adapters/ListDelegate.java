/*
 * Binds a ListModel row to a nested RecyclerView whose items are bound by a second BinderAdapter,
 * passing on this binder's listener. The holder's constructor uses the view type, taken from
 * getSubviewType, to pick a horizontal layout and the single binder on the nested adapter. Those
 * binders are VendorAdapter for 5, PostAdapter for 12, StoryAdapter for 18, PooyeshAdapter for 20
 * and BannerDelegate for 7. Only type 7 runs an auto-scroll loop on the main handler, driven by
 * attach and detach and by touch down and up.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import app.model.ListModel;
import app.ui.adapter.BinderAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import java.util.Timer;

public class ListDelegate extends BinderAdapter.ItemBinder<ListModel, ListDelegate.ListViewHolder> {
    @Override
    public Class<ListModel> getModelClass() {
        return ListModel.class;
    }

    @Override
    public int getViewType(ListModel source, int position) {
        // The sub view type, not getViewType, picks the holder, so it must match one of the values
        // the holder's constructor handles.
        return source.getSubviewType();
    }

    @Override
    public void bindViewHolder(ListModel source, ListViewHolder viewHolder, int position) {

        // Each bind submits the model's items with the current listener, while the holder keeps
        // the nested adapter and its binder.
        viewHolder.nestedAdapter.submitWithListener(source.getItems(), getListener());
    }

    @Override
    public ListViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ListViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_list, parent, false), viewType);
    }

    public static class ListViewHolder extends BinderAdapter.ItemViewHolder {
        public FrameLayout frameLayout;
        public RecyclerView recyclerView;
        public BinderAdapter nestedAdapter;
        private Timer autoScrollTimer;

        public ListViewHolder(@NonNull View itemView, int viewType) {
            super(itemView, viewType);
            frameLayout = itemView.findViewById(R.id.frameLayout);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            nestedAdapter = new BinderAdapter(recyclerView);
            recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView, true));
            recyclerView.setNestedScrollingEnabled(false);
            // Any view type not listed below leaves the list with no layout manager and no binder.
            // Type 5 gets no side padding, and the others get 12dp on each side.
            if(viewType == 5){
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                nestedAdapter.registerBinder(new VendorAdapter());
            }
            else if(viewType == 12){
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setPadding(App.dpToPx(12), 0, App.dpToPx(12), 0);
                nestedAdapter.registerBinder(new PostAdapter());
            }
            else if(viewType == 18){
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setPadding(App.dpToPx(12), 0, App.dpToPx(12), 0);
                nestedAdapter.registerBinder(new StoryAdapter());
            }
            else if(viewType == 20){
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setPadding(App.dpToPx(12), 0, App.dpToPx(12), 0);
                nestedAdapter.registerBinder(new PooyeshAdapter());
            } else if(viewType == 7){
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setPadding(App.dpToPx(12), 0, App.dpToPx(12), 0);
                nestedAdapter.registerBinder(new BannerDelegate());
                // scrolls the banners back and forth every 3 seconds
                Runnable scroller = new Runnable() {
                    // index changes only inside run, so a manual swipe does not move it, and the
                    // next step goes on from the stored value.
                    public int index = 0;
                    public boolean forward = true;

                    @Override
                    public void run() {
                        // The loop runs only with two or more items and an index inside the list.
                        // Otherwise it stops without reposting, and only a touch release or the
                        // list's next attach restarts it. Since the first post happens at attach, a
                        // list still empty after 3 seconds also ends the loop here.
                        if (recyclerView.getAdapter().getItemCount() > 1 && index < recyclerView.getAdapter().getItemCount()) {
                            // With 3 items, positions go 1, 2, 1, 0, 1, … as the direction flips
                            // at each end.
                            if (index == recyclerView.getAdapter().getItemCount() - 1)
                                forward = false;
                            else if (index == 0)
                                forward = true;
                            if (forward)
                                index++;
                            else
                                --index;
                            recyclerView.smoothScrollToPosition(index);
                            // The runnable reposts itself only after a step, 3 seconds later.
                            App.getMainHandler().postDelayed(this, 3000);
                        }
                    } };
                // The loop runs while the list is attached: it starts when the row is shown and
                // stops when the row scrolls off or its screen's view is destroyed.
                recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                    @Override
                    public void onViewAttachedToWindow(@NonNull View view) {
                        // Each attach posts a new start 3 seconds out. removeCallbacks on detach
                        // clears every pending post of this runnable.
                        App.getMainHandler().postDelayed(scroller, 3000);
                    }

                    @Override
                    public void onViewDetachedFromWindow(@NonNull View view) {
                        App.getMainHandler().removeCallbacks(scroller);
                    }
                });
                recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // Only down and up are acted on. A touch pauses the loop, and lifting the
                        // finger schedules the next step 3 seconds later.
                        if(e.getAction() == MotionEvent.ACTION_DOWN)
                            App.getMainHandler().removeCallbacks(scroller);
                        else if(e.getAction() == MotionEvent.ACTION_UP)
                            App.getMainHandler().postDelayed(scroller, 3000);
                        // Returning false never claims the gesture, so the list still scrolls
                        // normally under the finger.
                        return false;
                    }

                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }
                });
            }
        }
    }
}
