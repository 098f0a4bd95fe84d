package app.ui.base;

import android.content.DialogInterface;

import app.ui.fragment.WalletFragment;

import co.telvoria.daftarche.ui.activity.MainActivity;

/**
 * Confirm action: opens a new WalletFragment through the activity of the prompt callback.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity.WalletPromptCallback owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.activity.addFragment(new WalletFragment(), null, true);
    }

    public DialogConfirmListener(MainActivity.WalletPromptCallback owner) {
        this.owner = owner;
    }
}
