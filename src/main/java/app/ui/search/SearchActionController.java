/*
 * Manages a toolbar search field made of an edit text and a clear button, which becomes the search
 * menu item's action view on expandSearch and is removed again by collapseSearch. Each text change
 * is stored in query and passed to queryListener. The constructor installs a listener that feeds
 * an RxJava stream, debounced by 500 ms and delivered on the main thread to the adapter's filter.
 * That subscription is disposed when the fragment reaches ON_DESTROY. Expanding disables the
 * activity's soft-input resize and shows the keyboard; collapsing hides the keyboard and restores
 * the resize 500 ms later.
 */
package app.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.activity.MainActivity;

import app.ui.base.BaseFragment;
import app.ui.adapter.BinderAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;

/**
 * Because setQueryListener holds a single listener, a later call replaces the emitter-backed one
 * and debounced filtering stops.
 */
public class SearchActionController
		implements MenuItem.OnActionExpandListener, View.OnClickListener {

	private final MenuItem searchMenuItem;
	private final MainActivity activity;
	private final Context context;
	private EditText searchEditText;
	private View searchView;
	private OnSearchQueryListener queryListener;
	private final int searchLeftPadding;
	private boolean expanded = false;
	private String query;
	private LifecycleObserver lifecycleObserver;

	public SearchActionController(BaseFragment fragment,
	                              Toolbar toolbar,
	                              BinderAdapter adapter) {
		this.activity = fragment.getMainActivity();

		Menu menu = toolbar.getMenu();
		this.context = toolbar.getContext();
		// Used as the relative end padding of the search layout: the toolbar's start inset, plus
		// 32dp when a navigation icon is present.
		this.searchLeftPadding = toolbar.getContentInsetStart() +
		                (toolbar.getNavigationIcon() != null ? App.dpToPx(32f) : 0);
		this.searchMenuItem = menu.findItem(R.id.item_search);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Query changes are debounced before the adapter is filtered
		Observable.create(this::bindQueryEmitter)
		  .debounce(500L, TimeUnit.MILLISECONDS)
		  .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
		  .observeOn(AndroidSchedulers.mainThread())
		  .subscribe(new Observer<String>() {
			  // On ON_DESTROY the stream is disposed and this observer is removed from the
			  // fragment's lifecycle, so neither outlives the fragment.
			  private void onLifecycle(Disposable disposable,
			                           BaseFragment fragment,
			                           LifecycleOwner owner,
			                           Lifecycle.Event event) {
				  if (event == Lifecycle.Event.ON_DESTROY) {
					  disposable.dispose();
					  fragment.getLifecycle().removeObserver(lifecycleObserver);
					  lifecycleObserver = null;
				  }
			  }

			  @Override
			  public void onSubscribe(@NonNull Disposable disposable) {
				  // Kept in a field so onLifecycle can pass the same instance to removeObserver.
				  lifecycleObserver = (LifecycleEventObserver) (owner, event) -> onLifecycle(disposable,
				                                                        fragment,
				                                                        owner,
				                                                        event);
				  fragment.getLifecycle().addObserver(lifecycleObserver);
			  }

			  @Override
			  public void onNext(@NonNull String filter) {
				  // observeOn places this on the main thread, where the adapter's filter is
				  // driven.
				  adapter.getFilter().filter(filter);
			  }

			  @Override
			  public void onError(@NonNull Throwable e) {}

			  @Override
			  public void onComplete() {}
		  });
	}

	/**
	 * Built once and cached, so the edit text and its listeners are set up a single time no matter
	 * how often search expands. The layout takes the full screen width, not the toolbar's width.
	 */
	private View buildSearchView() {
		if (searchView != null) {
			return searchView;
		}
		LinearLayout layout = new LinearLayout(context);

		layout.setLayoutParams(new FrameLayout.LayoutParams(App.getScreenWidth(),
		                                                    FrameLayout.LayoutParams.MATCH_PARENT,
		                                                    Gravity.TOP | Gravity.LEFT));

		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPaddingRelative(0, 0, searchLeftPadding, 0);
		layout.setGravity(Gravity.CENTER);

		searchEditText = new EditText(context);
		searchEditText.setBackground(new ColorDrawable(Color.TRANSPARENT));
		// Both listeners are field initializers, which run before the constructor body, so neither
		// is null here.
		searchEditText.addTextChangedListener(textWatcher);
		searchEditText.setOnEditorActionListener(editorActionListener);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
		searchEditText.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
		searchEditText.setTextColor(context.getResources().getColor(R.color.white));
		searchEditText.setHintTextColor(context.getResources().getColor(R.color.clouds));
		searchEditText.setHint(context.getString(R.string.search));
		searchEditText.setPadding(App.dpToPx(0f),
		                          App.dpToPx(0f),
		                          App.dpToPx(0f),
		                          App.dpToPx(0f));
		searchEditText.setSingleLine(true);
		searchEditText.setHighlightColor(context.getResources().getColor(R.color.gray));
		App.tintCursor(searchEditText, context.getResources().getColor(R.color.lightGray));
		App.tintSelectHandles(searchEditText, context.getResources().getColor(R.color.lightGray));
		App.disableSelectionActionMode(searchEditText);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
		                                                             ViewGroup.LayoutParams.MATCH_PARENT);
		lp.weight = 1f;
		searchEditText.setLayoutParams(lp);
		layout.addView(searchEditText);

		ImageView cancelButton = new ImageView(context);
		cancelButton.setLayoutParams(new LinearLayout.LayoutParams(App.dpToPx(48f),
		                                                           App.dpToPx(48f)));
		cancelButton.setImageResource(R.drawable.ic_close);
		cancelButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		cancelButton.setBackgroundResource(App.getBorderlessRippleRes());
		cancelButton.setOnClickListener(this);
		layout.addView(cancelButton);

		return this.searchView = layout;
	}

	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s,
		                              int start,
		                              int count,
		                              int after) {}

		@Override
		public void onTextChanged(CharSequence s,
		                          int start,
		                          int before,
		                          int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
			// query keeps the latest text, which the editor action passes on submit.
			query = editable.toString();
			if (queryListener != null) {
				queryListener.onQueryTextChange(query);
			}
		}
	};

	/**
	 * Runs when the stream is subscribed, replacing whatever queryListener was set before. Texts
	 * arriving after disposal are dropped instead of being emitted.
	 */
	private void bindQueryEmitter(final ObservableEmitter<String> emitterSearch) throws Throwable {
		setQueryListener(new OnSearchQueryListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {return false;}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (!emitterSearch.isDisposed()) {
					emitterSearch.onNext(newText);
				}
				return true;
			}
		});
	}

	private void restoreActivityLayout() {
		App.setSoftInputResize(activity, true);
	}

	private final TextView.OnEditorActionListener editorActionListener =
			new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					// A search or done action, or an Enter key-down from a hardware keyboard,
					// counts as a submit and is consumed; other actions return false so the system
					// handles them.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
					    || actionId == EditorInfo.IME_ACTION_DONE
					    || event != null
					       && event.getAction() == KeyEvent.ACTION_DOWN
					       && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (queryListener != null) {
							queryListener.onQueryTextSubmit(query);
						}
						return true;
					}
					return false;
				}
			};

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Returns false when it collapsed an open search and true when nothing was expanded, letting a
	 * caller tell whether the call consumed the event.
	 */
	public boolean collapseSearch() {
		if (searchMenuItem.getActionView() != null) {
			onMenuItemActionCollapse(searchMenuItem);
			searchMenuItem.setActionView(null);
			return false;
		}
		return true;
	}

	public void expandSearch() {
		// The action view is set before the expand callback, which is called directly because that
		// callback touches searchEditText.
		searchMenuItem.setActionView(buildSearchView());
		onMenuItemActionExpand(searchMenuItem);
	}

	public OnSearchQueryListener getQueryListener() {
		return queryListener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void onClick(View v) {
		// The clear button empties a non-empty field first; a second tap on the empty field
		// collapses the search.
		if (searchEditText.getText().length() != 0) {
			searchEditText.setText("");
		} else {
			collapseSearch();
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		this.expanded = false;
		searchEditText.clearFocus();
		// Clearing the text goes through the TextWatcher, so an empty query reaches the debounced
		// filter and resets the list.
		searchEditText.setText("");

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		App.getMainHandler().postDelayed(this::restoreActivityLayout, 500L);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		this.expanded = true;
		// Resize stays off while searching; the keyboard request is posted so it runs after the
		// focus change is processed.
		App.setSoftInputResize(activity, false);

		searchEditText.requestFocus();
		App.getMainHandler().post(this::showKeyboard);
		return true;
	}

	public void setQueryListener(OnSearchQueryListener onQueryTextListener) {
		this.queryListener = onQueryTextListener;
	}

	public interface OnSearchQueryListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}
}
