package app.ui.base;

import android.content.DialogInterface;

import app.ui.fragment.WalletFragment;

import co.telvoria.daftarche.ui.activity.MainActivity;

/**
 * Confirm action of the wallet prompt: opens a new WalletFragment through the activity.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.addFragment(new WalletFragment(), null, true);
    }

    public DialogConfirmListener(MainActivity owner) {
        this.owner = owner;
    }
}
