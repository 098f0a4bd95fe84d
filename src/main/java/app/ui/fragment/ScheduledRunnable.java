package app.ui.fragment;

/**
 * Runs the pending task of the fragment that owns the given callback.
 */
public final class ScheduledRunnable implements Runnable {
    /**
     * The callback whose fragment's pending task runs when this runnable runs.
     */
    public final SuggestionFragment.RequestCallback callback;

    @Override
    public final void run() {
        // Delegates to the static runScheduledTask, passing the fragment the callback was created
        // in.
        SuggestionFragment.runScheduledTask(callback.fragment);
    }

    public ScheduledRunnable(SuggestionFragment.RequestCallback callback) {
        this.callback = callback;
    }
}
