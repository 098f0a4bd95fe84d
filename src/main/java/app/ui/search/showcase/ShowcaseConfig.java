package app.ui.search.showcase;

/**
 * Settings shared by the tips of a ShowcaseHelper: the delay before each tip shows, and whether a
 * touch anywhere dismisses it.
 */
public class ShowcaseConfig {

    private long delay;
    private boolean dismissOnTouch;

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public boolean isDismissOnTouch() {
        return dismissOnTouch;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }
}
