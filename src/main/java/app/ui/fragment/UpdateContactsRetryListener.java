package app.ui.fragment;

import android.content.DialogInterface;

/**
 * Dialog listener that resumes the fragment's contacts download at the fixed page, ignoring the
 * clicked position.
 */
public final class UpdateContactsRetryListener implements DialogInterface.OnClickListener {
    public final ContactsFragment fragment;
    public final int page;

    public UpdateContactsRetryListener(ContactsFragment fragment, int page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        fragment.updateContacts(page);
    }
}
