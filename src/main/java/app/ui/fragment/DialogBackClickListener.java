/*
 * Dialog button listener that, on any button press, calls pressBack() on the SimChargeFragment it
 * was built with.
 */
package app.ui.fragment;

import android.content.DialogInterface;

public final class DialogBackClickListener implements DialogInterface.OnClickListener {

    public final SimChargeFragment owner;

    public DialogBackClickListener(SimChargeFragment simChargeFragment) {
        this.owner = simChargeFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.pressBack();
    }
}
