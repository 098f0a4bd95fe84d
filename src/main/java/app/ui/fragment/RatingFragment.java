/*
 * Lets the user rate a vendor and write a comment, and lists that vendor's existing comments page
 * by page. The constructor only stores the vendor and an initial star value. onViewCreated applies
 * them to the views, builds the shared report popup and the list adapter, and requests the first
 * page through loadComments. Later pages come from the scroll listener through refreshComments,
 * and loadComments uses the listener's current page to choose between the full-screen loading view
 * and an inline loading row. Tapping a comment stores its position in selectedPosition for the
 * popup's report entry. The check menu item submits the rating.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.RatingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.CommentModel;
import app.model.ItemModel;
import app.model.LoadingModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.CommentDelegate;
import app.ui.adapters.LoadingDelegate;
import app.ui.base.BaseFragment;

public class RatingFragment extends BaseFragment {
    /**
     * Supplies the title for the comment hint and the token sent with every request made here.
     */
    private VendorModel vendorModel;

    private CoordinatorLayout coordinatorLayout;
    private MaterialToolbar toolbar;
    private TextInputLayout commentInput;
    private RatingView ratingView;
    private RecyclerView recyclerView;
    /**
     * Created in onViewCreated and shown only while a rating submission is in flight.
     */
    private Dialog progressDialog;

    private BinderAdapter.PaginationScrollListener scrollListener;
    private BinderAdapter adapter;
    private LoadingView loadingView;

    /**
     * Both values are only stored here; they reach the views once onViewCreated runs.
     */
    public RatingFragment(VendorModel vendorModel, float rating) {
        this.vendorModel = vendorModel;
        this.rating = rating;
    }

    private void onNavigationClick(View view) {
        getMainActivity().onBackPressed();
    }

    public void onCloseClick(View view) {
        getMainActivity().onBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rating, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the held view references and the adapter, and resets selection, vendor and rating;
        // scrollListener and progressDialog are left as they are.
        coordinatorLayout = null;
        toolbar = null;
        ratingView = null;
        commentInput = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
        selectedPosition = -1;
        vendorModel = null;
        rating = 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        toolbar = view.findViewById(R.id.toolbar);
        commentInput = view.findViewById(R.id.til_comment);
        ratingView = view.findViewById(R.id.ratingBar);
        recyclerView = view.findViewById(R.id.recyclerView);

        toolbar.setNavigationOnClickListener(new BackPressListener(this));
        toolbar.setOnMenuItemClickListener(this::onSubmitMenuItem);

        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView));
        // getEditText is dereferenced directly, so the til_comment layout must contain an edit
        // text; the hint includes the vendor's title.
        commentInput.getEditText().setHint(getString(R.string.writeYourComment, vendorModel.getTitle()));
        ratingView.setRating(rating);

        progressDialog = App.createLoadingDialog(getMainActivity());

        // The loading view is built in code over the coordinator layout rather than taken from the
        // layout file.
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(this::onRetryClick);

        // One popup serves every comment row. Its single entry sits at position 0, which is the
        // position onReportSelected acts on.
        PopupWindow commentMenuPopup = App.createCategoryPopup(getMainActivity());
        BinderAdapter popupAdapter = App.getPopupAdapter(commentMenuPopup);
        popupAdapter.appendItem(new ItemModel(getString(R.string.report), true));
        popupAdapter.refresh();
        popupAdapter.setListener((itemView, item, position, longClick) -> onReportSelected(commentMenuPopup, itemView, item, position, longClick));

        this.adapter = new BinderAdapter(recyclerView);
        this.adapter.registerBinder(new CommentDelegate());
        this.adapter.registerBinder(new LoadingDelegate());
        this.adapter.setListener((itemView, item, position, longClick) -> onCommentItemClick(commentMenuPopup, itemView, item, position, longClick));
        // Assigned inline because loadComments reads the current page from it. It must be set
        // before the loadComments call below, which dereferences it.
        recyclerView.addOnScrollListener(this.scrollListener = new BinderAdapter.PaginationScrollListener() {
            @Override
            public void loadPage(int page) {
                // the first page is requested by onViewCreated itself
                if (page > 0)
                    refreshComments(RatingFragment.this);
            }
        });
        adapter.refresh();

        loadComments();
    }

    private void onRetryClick(View view) {
        loadComments();
    }

    /**
     * Adapter position of the comment whose popup was last opened; -1 until a comment is tapped
     * and again after destroy.
     */
    private int selectedPosition = -1;

    private void onReportSelected(PopupWindow window, View view, BaseModel model, int position, boolean longClick) {
        if (model instanceof ItemModel) {
            window.dismiss();

            // Position 0 is the report entry. The comment is looked up by selectedPosition, which
            // onCommentItemClick set when it opened the popup. The report target is "comment:"
            // plus the id, so id 42 gives "comment:42".
            if (position == 0) {
                CommentModel comment = (CommentModel) adapter.getItems().get(selectedPosition);

                ApiRepository repository = ApiRepository.create(this);
                repository.report(getMainActivity(), vendorModel.getToken(), "comment:" + comment.getId());
            }
        }
    }

    private boolean onSubmitMenuItem(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.item_check) {
            // A zero rating is refused before any request is made. Returning false reports the
            // menu click as not consumed.
            if (ratingView.getRating() == 0) {
                Toast.makeText(getAttachedContext(), "حداقل امتیاز 1 می باشد.", Toast.LENGTH_SHORT).show();
                return false;
            }

            App.hideKeyboard(getMainActivity());

            progressDialog.show();

            ApiRepository repository = ApiRepository.create(this);
            String comment = commentInput.getEditText().getText().toString();
            // The cast truncates fractional ratings, so 3.5 is sent as 3.
            int rating = (int) ratingView.getRating();

            repository.rating(vendorModel.getToken(), comment, rating).execute(new ApiRepository.ApiCallback() {
                @Override
                public void onSuccess(JsonElement body) {
                    progressDialog.cancel();

                    JsonObject object = body.getAsJsonObject();
                    // This endpoint signals rejection with errMessage, a different key from the
                    // errorMessage that InviteFragment reads. On rejection, the user settings
                    // screen is added before the toast is shown.
                    if (object.has("errMessage")) {
                        getMainActivity().addFragment(new UserSettingsFragment(), null, true);
                        Toast.makeText(getAttachedContext(), object.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getAttachedContext(), getString(R.string.yourCommentRecorded), Toast.LENGTH_SHORT).show();
                        // On success, the fragment leaves by triggering a back press.
                        getMainActivity().onBackPressed();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    progressDialog.cancel();
                    Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Initial star value from the constructor; applied once in onViewCreated and zeroed on
     * destroy. The local of the same name in onSubmitMenuItem is separate.
     */
    private float rating;

    private void onCommentItemClick(PopupWindow window, View view, BaseModel model, int position, boolean longClick) {
        // A tap on a LoadingModel row re-requests the current page. A tap on a comment opens the
        // report popup instead.
        if (model instanceof LoadingModel)
            loadComments();
        else if (model instanceof CommentModel) {
            // The popup is offset 16dp right and 28dp up from the row's lower-left corner, so it
            // overlaps the tapped row.
            window.showAsDropDown(view, App.dpToPx(16), -App.dpToPx(28));

            selectedPosition = position;
        }
    }

    private void loadComments() {
        // Page 0 uses the full-screen loading view, and later pages append a loading row instead.
        // The callbacks check the page again to undo the matching indicator. On page 2, for
        // example, success removes the row and failure appends an error row at the end.
        if (scrollListener.getCurrentPage() > 0)
            adapter.addLoadingAtEnd();
        else
            loadingView.showLoading();

        ApiRepository repository = ApiRepository.create(this);
        repository.comment(vendorModel.getToken(), scrollListener.getCurrentPage()).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement body) {
                if (scrollListener.getCurrentPage() > 0)
                    adapter.removeProgress();
                else
                    loadingView.showContent();

                // Parsed items are appended after those already listed, so each page extends the
                // list rather than replacing it.
                adapter.getItems().addAll(App.parseItems(body));
                adapter.refresh();
            }

            @Override
            public void onError(Throwable throwable) {
                if (scrollListener.getCurrentPage() > 0)
                    adapter.addErrorAtEnd();
                else
                    loadingView.showError();
            }
        });
    }

    /**
     * These static accessors expose the fragment's private members to code that holds a
     * RatingFragment. The anonymous scroll listener above uses refreshComments to request later
     * pages.
     */
    public static void refreshComments(RatingFragment fragment) {
        fragment.loadComments();
    }

    public static BinderAdapter.PaginationScrollListener getScrollListener(RatingFragment fragment) {
        return fragment.scrollListener;
    }

    public static BinderAdapter getAdapter(RatingFragment fragment) {
        return fragment.adapter;
    }

    public static LoadingView getLoadingView(RatingFragment fragment) {
        return fragment.loadingView;
    }

    public static Dialog getProgressDialog(RatingFragment fragment) {
        return fragment.progressDialog;
    }
}
