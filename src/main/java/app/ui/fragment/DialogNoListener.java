/*
 * A shared dialog button listener whose click does nothing, for places that require a listener.
 */
package app.ui.fragment;

import android.content.DialogInterface;

public final class DialogNoListener implements DialogInterface.OnClickListener {

    public static final DialogNoListener INSTANCE = new DialogNoListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }

}
