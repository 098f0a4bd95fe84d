/*
 * Shows the stored phone number's stories in a paged list and lets the user delete one or open the
 * story editor. loadStories fetches the page that the scroll listener holds. Page 0 clears the
 * list behind a full-screen loading view, while later pages append a loading row, and the success
 * or error callback undoes whichever placeholder was shown. Tapping a story stores it in
 * selectedStory and opens the option dialog, whose delete entry runs deleteStory against that same
 * field. Views, dialogs and listeners are all built in onViewCreated, so every load or delete
 * needs that to have run first.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonElement;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.LoadingModel;
import app.model.StoryModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.StoryAdapter;
import app.ui.base.BaseFragment;

public class StoryManagerFragment extends BaseFragment
{
    private CoordinatorLayout coordinatorLayout;
    private MaterialCardView addTextCard, addImageCard;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout toolbarLayout;
    private RecyclerView recyclerView;
    private BinderAdapter adapter;
    private LoadingView loadingView;
    private BinderAdapter.PaginationScrollListener scrollListener;

    private Dialog optionDialog, deleteDialog;

    /**
     * The story the option dialog and deleteStory act on. It is set on tap, cleared only after a
     * successful delete, and can be read or replaced from outside through the static accessors.
     */
    private StoryModel selectedStory;

    //***************************** Methods **************************\\

    private void deleteStory()
    {
        // Without a tapped story there is nothing to delete, so no dialog or request is started.
        if(selectedStory==null)return;

        // The loading dialog stays up for the whole request; both callbacks dismiss it.
        deleteDialog.show();

        createRepository().deleteStory(selectedStory.getId()).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement body) {

                deleteDialog.dismiss();

                // Removal goes by the selected reference, so it must run before selectedStory is
                // cleared below; the row disappears once refresh is called.
                adapter.getItems().remove(selectedStory);
                adapter.refresh();

                selectedStory=null;

            }

            @Override
            public void onError(Throwable t) {

                deleteDialog.dismiss();

                // On failure the story stays in the list and remains selected.
                Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void loadStories()
    {
        // Page 0 means a fresh load, so the list is emptied and covered by the full-screen loader;
        // any later page keeps the existing rows and appends a loading row instead.
        if(scrollListener.getCurrentPage()>0)
            adapter.addLoadingAtEnd();
        else
        {
            adapter.getItems().clear();
            adapter.refresh();
            loadingView.showLoading();
        }

        // Requests the page the scroll listener reports at this moment, for the phone number
        // stored in App.
        createRepository().listStory(App.getStoredPhone(),scrollListener.getCurrentPage()).execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement body) {

                // The same page test as before the request decides which placeholder to clear: the
                // trailing progress row or the full-screen loader.
                if(scrollListener.getCurrentPage()>0)
                    adapter.removeProgress();
                else
                    loadingView.showContent();

                // Parsed items are appended, not replacing the list, so pages accumulate; page 0
                // starts from the list cleared above.
                adapter.getItems().addAll(App.parseItems(body));
                adapter.refresh();

            }

            @Override
            public void onError(Throwable t) {

                // Errors mirror the placeholder: a trailing error row for later pages, or the
                // full-screen error view with its retry button for page 0.
                if(scrollListener.getCurrentPage()>0)
                    adapter.addErrorAtEnd();
                else
                    loadingView.showError();

            }
        });
    }

    //********************************* Observers ********************************************\\


    private void onRefreshClicked(View v)
    {
        loadStories();

    }

    private void onOptionSelected(View view,BaseModel data,int position,boolean longClick)
    {
        switch (position)
        {
            // The option dialog holds a single entry, the delete item added in onViewCreated,
            // handled here as position 0.
            case 0:

                // Dismissed first so the delete runs with only the loading dialog on screen.
                optionDialog.dismiss();
                deleteStory();
                break;

                 default:break;
        }
    }

    private void onItemClicked(View view,BaseModel data, int position, boolean longClick)
    {
        // Tapping a LoadingModel row re-requests the current page through loadStories.
        if(data instanceof  LoadingModel)
        {
            loadStories();
        }
        else if(data instanceof StoryModel)
        {
            // Any other model type is ignored; a story becomes the target of the option dialog.
            selectedStory=(StoryModel)data;

            optionDialog.show();
        }

    }

    private void onAddTextStoryClicked(View view)
    {
        // MODE_PREVIEW opens the text story editor, MODE_PICK (below) an image story.
        getMainActivity().addFragment(new StoryAddFragment(StoryAddFragment.MODE_PREVIEW),null,true);

    }

    private void onAddImageStoryClicked(View view)
    {
        getMainActivity().addFragment(new StoryAddFragment(StoryAddFragment.MODE_PICK),null,true);

    }

    /**
     * These static accessors give other classes this fragment's private state, given an instance.
     * setSelectedStory returns the story it assigns, and refreshStories loads the current page.
     */
    public static StoryModel getSelectedStory(StoryManagerFragment fragment){return fragment.selectedStory;}

    public static StoryModel setSelectedStory(StoryManagerFragment fragment, StoryModel story){return fragment.selectedStory=story;}

    public static void refreshStories(StoryManagerFragment fragment){fragment.loadStories();}

    public static BinderAdapter.PaginationScrollListener getScrollListener(StoryManagerFragment fragment){return fragment.scrollListener;}

    public static BinderAdapter getAdapter(StoryManagerFragment fragment){return fragment.adapter;}

    public static LoadingView getLoadingView(StoryManagerFragment fragment){return fragment.loadingView;}

    public static Dialog getDeleteDialog(StoryManagerFragment fragment){return fragment.deleteDialog;}


    //********************************* Override ********************************************\\


    @Override
    public void onFirstResume() {

        // The first page is loaded here rather than by the scroll listener, which skips page 0.
        loadStories();

    }

    @Override
    public void onNavigate(int viewId, @Nullable MenuItem item, boolean isHomeButton) {
        super.onNavigate(viewId, item, isHomeButton);


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(R.layout.fragment_story_manager,container);
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {


        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        addTextCard = view.findViewById(R.id.item_addTextStory);
        addImageCard=view.findViewById(R.id.item_addImageStory);
        appBar = view.findViewById(R.id.appBar);
        toolbarLayout = view.findViewById(R.id.toolbarLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        adapter=new BinderAdapter(recyclerView);

        // The loading view overlays the coordinator layout, and its retry reloads whatever page
        // the scroll listener holds.
        loadingView=new LoadingView(coordinatorLayout,null);
        loadingView.setOnRetryClick((v)-> loadStories());

        // Both dialogs are built once per view and reused for every story; the delete dialog is a
        // loading indicator, not a confirmation.
        optionDialog= App.createSimpleDialog(getMainActivity(),getString(R.string.optionDialog));
        deleteDialog=App.createLoadingDialog(getMainActivity());

        BinderAdapter dialogAdapter=App.getDialogAdapter(optionDialog);
        dialogAdapter.appendItem(new ItemModel(getString(R.string.deleteStory),true));

        dialogAdapter.setListener((v,d,i,l)->onOptionSelected(v,d,i,l));
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView));

        // The field is assigned inside this call, so it is set before any later load reads
        // getCurrentPage.
        recyclerView.addOnScrollListener(scrollListener=new BinderAdapter.PaginationScrollListener() {
            @Override
            public void loadPage(int page) {

                // Scroll-driven loads fetch only pages after the first; page 0 comes from
                // onFirstResume or the retry button.
                if(page>0)refreshStories(StoryManagerFragment.this);
            }
        });
        // Story rows and loading rows each need a registered binder, matching the two model types
        // onItemClicked handles.
        adapter.registerBinder(new StoryAdapter());
        adapter.registerBinder(new LoadingDelegate());
        adapter.setListener((v,d,i,l)->onItemClicked(v,d,i,l));

        addTextCard.setOnClickListener((v)->onAddTextStoryClicked(v));
        addImageCard.setOnClickListener((v)->onAddImageStoryClicked(v));
    }

    @Override
    public void onCreateToolbarMenu(Menu toolbarMenu) {


    }

}
