/*
 * Connects the search box to the search screen: each change is reported to every SearchListener
 * through onTextInput on a later main-thread turn, and the full text is pushed into the emitter
 * behind the debounced query stream.
 */
package app.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;

import co.telvoria.daftarche.App;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class SearchTextWatcher implements TextWatcher {

    private final ObservableEmitter<String> emitter;
    private final SearchFragment fragment;

    public SearchTextWatcher(final SearchFragment fragment, final ObservableEmitter<String> emitter) {
        this.fragment = fragment;
        this.emitter = emitter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Posted rather than called directly, so listeners run only after this change has finished
        // dispatching.
        App.getMainHandler().post(() -> notifyListeners(s));
    }

    private void notifyListeners(CharSequence s) {
        for (SearchFragment.SearchListener listener : fragment.getListeners()) {
            listener.onTextInput(s == null ? "" : s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!emitter.isDisposed()) {
            // Empty text is sent as a marker; the subscriber maps it back to an empty query
            emitter.onNext(s.length() == 0 ? "-..EMPTY..-" : s.toString());


        }

    }
}
