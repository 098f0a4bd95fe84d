/*
 * Stateless dialog button listener that cancels the dialog whichever button was pressed, shared
 * through INSTANCE.
 */
package app.ui.fragment;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
