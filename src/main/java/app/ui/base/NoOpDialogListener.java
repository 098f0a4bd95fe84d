/*
 * Dialog button listener that does nothing, shared as one instance, for buttons needing no action.
 */
package app.ui.base;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
