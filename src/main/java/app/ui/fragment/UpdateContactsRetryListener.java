package app.ui.fragment;

import android.content.DialogInterface;

/**
 * Dialog listener that sets the fragment's option index to the fixed index, ignoring the clicked
 * position.
 */
public final class UpdateContactsRetryListener implements DialogInterface.OnClickListener {
    public final ContactsFragment listener;
    public final int index;

    public UpdateContactsRetryListener(ContactsFragment listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        listener.updateContacts(index);
    }
}
