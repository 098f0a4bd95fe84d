/*
 * Collects tips built for target views and shows them one at a time. Each tip's dismiss callback
 * advances position, tells the optional listener, and then shows the next tip. When position
 * passes the last item, the id is recorded as fired, and from then on start() returns at once. The
 * shared config is applied to each tip just before it shows, so setConfig must be called before
 * start to take effect.
 */
package app.ui.search.showcase;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import co.telvoria.daftarche.ui.view.showcaseview.MaterialShowcaseView;

/**
 * Shows a sequence of tips one after the other, once per id: after the last tip is dismissed the
 * id is remembered across launches and start() shows nothing again.
 */
public class ShowcaseHelper {

    private final Activity activity;
    private final String id;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private ShowcaseListener listener;
    private int position;

    public ShowcaseHelper(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String content, String dismissText) {
        items.add(new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .build());
    }

    public void setOnItemDismissedListener(ShowcaseListener listener) {
        this.listener = listener;
    }

    public boolean hasFired() {
        return MaterialShowcaseView.hasFired(activity, id);
    }

    public void start() {
        // An empty list returns without marking the id as fired, so items added later can still
        // show.
        if (hasFired() || items.isEmpty()) {
            return;
        }
        // position is reset on each start, so the sequence always begins at the first tip.
        position = 0;
        showNext();
    }

    private void showNext() {
        if (position >= items.size()) {
            // This runs only after every item is dismissed or skipped, so even a sequence whose
            // every target was gone gets marked as fired.
            MaterialShowcaseView.setFired(activity, id);
            return;
        }
        MaterialShowcaseView item = items.get(position);
        item.setConfig(config);
        item.setDismissListener(() -> {
            // Post-increment: the listener gets the index of the tip just dismissed, while
            // position already points at the next one.
            int dismissed = position++;
            if (listener != null) {
                listener.onItemDismissed(item, dismissed);
            }
            showNext();
        });
        // When show returns false, the dismiss callback isn't used, so position is advanced here
        // instead to keep the sequence moving.
        if (!item.show(activity)) {
            // A tip whose target has gone is skipped.
            position++;
            showNext();
        }
    }

    public interface ShowcaseListener {
        void onItemDismissed(MaterialShowcaseView itemView, int position);
    }
}
