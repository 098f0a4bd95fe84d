/*
 * Measures the soft keyboard with a popup window that has no width, full height and adjust-resize
 * input mode. On each global layout of its content, it subtracts the bottom of the visible frame
 * from the screen height plus the top notch height. Listeners are called only when that height
 * differs from the previous measurement. show() posts showPopup to the activity's content view,
 * close() unregisters the layout listener and dismisses, and release() also drops every reference.
 */
package app.ui.search;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import co.telvoria.daftarche.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class SoftInputPopup extends PopupWindow {
    /**
     * previousKeyboardHeight starts at -1 so the first measurement, even 0, reaches the listeners;
     * keyboardHeight keeps the last positive height after the keyboard closes.
     */
    private int previousKeyboardHeight, keyboardHeight;
    private View contentFrame, anchorView = null;
    private MainActivity activity;
    public boolean keyboardOpen = false;

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::updateKeyboardState;
    private List<OnKeyboardChangedListener> listeners = new ArrayList<>();

    public SoftInputPopup(MainActivity act) {
        super(act);
        activity = act;
        previousKeyboardHeight = -1;

        this.setContentView(contentFrame = new FrameLayout(act));

        // Adjust-resize makes the popup's visible frame shrink when the keyboard opens, and that
        // shrinking is what updateKeyboardState measures.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setWidth(0);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void showPopup() {
        // Removed first, so a second show before close leaves one registration for close to remove.
        contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // The popup is shown only when it is not already showing and the anchor is attached to a
        // window; otherwise only the layout listener is registered.
        if (!isShowing() && anchorView.getWindowToken() != null)
            this.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void updateKeyboardState() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        Rect visibleBounds = new Rect();
        contentFrame.getWindowVisibleDisplayFrame(visibleBounds);

        // Whatever the visible frame leaves uncovered below the screen height is taken by the keyboard
        int currentOrientation = activity.getResources().getConfiguration().orientation, keyboardHeight = (size.y + getNotchHeight()) - visibleBounds.bottom;

        keyboardOpen = keyboardHeight > 0;
        if (keyboardHeight > 0) this.keyboardHeight = keyboardHeight;
        if (keyboardHeight != previousKeyboardHeight) notifyListeners(keyboardHeight, currentOrientation);

        previousKeyboardHeight = keyboardHeight;
    }

    private void notifyListeners(int height, int orientation) {
        for (OnKeyboardChangedListener listener : listeners)
            listener.onKeyboardChanged(keyboardOpen, orientation == Configuration.ORIENTATION_LANDSCAPE, height);
    }

    // Sums the heights of display cutouts touching the top edge
    private int getNotchHeight() {
        int notchHeight = 0;
        WindowInsets insets;
        View content = activity.getWindow().getDecorView();
        // Root insets need API 23 and cutouts need API 28, so older devices report no notch.
        if ((content != null) && Build.VERSION.SDK_INT >= 23) {
            insets = content.getRootWindowInsets();
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    for (Rect rect : cutout.getBoundingRects()) {
                        // Only cutout rectangles that start at the top edge count; a cutout on any
                        // other edge adds nothing.
                        if (rect.top == 0) {
                            notchHeight += (rect.bottom - rect.top);
                        }
                    }
                }
            }
        }

        return notchHeight;
    }

    public void addListener(OnKeyboardChangedListener listener) {
        // A listener that is already registered is not added twice, so it is notified once per
        // change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Closes the popup, then nulls the listener list and activity, so the popup cannot be shown or
     * take listeners after this.
     */
    public void release() {
        close();
        listeners.clear();
        listeners = null;
        activity = null;
        contentFrame = null;
        anchorView = null;
        previousKeyboardHeight = -1;
        keyboardHeight = 0;
        keyboardOpen = false;
    }

    public void close() {
        contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        dismiss();
    }

    public void show() {
        // The activity's content view anchors the popup, and posting delays the show until the
        // anchor's message queue runs.
        anchorView = activity.findViewById(android.R.id.content);
        anchorView.post(this::showPopup);
    }

    public void removeListener(OnKeyboardChangedListener listener) {
        listeners.remove(listener);
    }

    public interface OnKeyboardChangedListener {
        void onKeyboardChanged(boolean visible, boolean isLandscape, int keyboardHeight);
    }
}
