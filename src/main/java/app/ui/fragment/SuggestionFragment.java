/*
 * Shows the suggestion feed as a paged list and routes taps on its rows to other screens, dialogs,
 * links or contacts. onViewCreated wires the views, the BinderAdapter, the pagination listener and
 * the LiveData observers. onResume loads page 0 once, scrolling asks for later pages, and
 * swipe-to-refresh clears the list back to page 0, all through loadSuggestions. The scroll
 * listener's current page decides whether loading and error states fill the screen or sit at the
 * end of the list, and it is read again when each response arrives. After page 0 loads, a showcase
 * tip over the story view is shown, and dismissing it, or finding it already fired, starts an
 * account check that retries every five seconds on error and opens user settings when the account
 * has no name.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.showcaseview.MaterialShowcaseView;

import com.google.gson.JsonElement;

import app.model.AccountHeaderModel;
import app.model.BannerModel;
import app.model.BaseModel;
import app.model.ImageTitleModel;
import app.model.ItemModel;
import app.model.ListModel;
import app.model.LiveDataModel;
import app.model.LoadingModel;
import app.model.PostModel;
import app.model.ServiceModel;
import app.model.StoryModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.ListDelegate;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.PostAdapter;
import app.ui.adapters.ServiceAdapter;
import app.ui.adapters.TitleAdapter;
import app.ui.base.BaseFragment;
import app.ui.search.ViewUtils;
import app.ui.search.showcase.ShowcaseConfig;
import app.ui.search.showcase.ShowcaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages suggestions from the server: page 0 fills the screen through loadingView, and later pages
 * add loading or error rows at the end of the list.
 */
public class SuggestionFragment extends BaseFragment {

    /**
     * Root view that hosts loadingView, and the layout that ViewUtils.updateLayout is given on
     * every eventsD event.
     */
    private FrameLayout frameLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Holds the feed rows: loadSuggestions appends each page's parsed items to its list, and
     * onRefresh clears that list.
     */
    private BinderAdapter adapter;
    private LoadingView loadingView;
    /**
     * Tracks the current page, and loadSuggestions reads it both when sending a request and when
     * the answer arrives to choose between loadingView (page 0) and an end-of-list row (later
     * pages).
     */
    private BinderAdapter.PaginationScrollListener scrollListener;


    /**
     * Built once in onViewCreated and shown when the story at position 0 with subview type 10001
     * is tapped.
     */
    private Dialog addDialog;
    @SuppressLint("StaticFieldLeak")
    public ShowcaseHelper showcase;

    /**
     * Two-option dialog where position 0 opens StoryAddFragment in MODE_PREVIEW and position 1
     * opens it in MODE_PICK; any tap dismisses the dialog, including a position with no case.
     */
    private Dialog createAddDialog() {
        Dialog dialog = App.createSimpleDialog(getMainActivity(), "افزودن استوری");
        BinderAdapter adapter = App.getDialogAdapter(dialog);

        adapter.appendItem(new ItemModel("درج متن", false));
        adapter.appendItem(new ItemModel("انتخاب تصویر", false));

        adapter.setListener((view, item, position, longTap) -> {
            switch (position) {
                case 0:
                    getMainActivity().addFragment(new StoryAddFragment(StoryAddFragment.MODE_PREVIEW), null, true);
                    break;
                case 1:
                    getMainActivity().addFragment(new StoryAddFragment(StoryAddFragment.MODE_PICK), null, true);
                    break;
            }
            dialog.dismiss();
        });

        return dialog;
    }

    /**
     * Dispatches a row tap by the model's class; only the first matching instanceof branch runs,
     * and models of other classes are ignored.
     */
    private void onItemClick(View view, BaseModel item, int position, boolean longTap) {
        if (item instanceof BannerModel) {
            BannerModel bannerModel = (BannerModel) item;
            if (bannerModel.getAction() == -1)
                return;
            // Action 0 opens the vendor named by the token, 1 opens vendor management and 2 opens
            // the token as a link; any other value does nothing.
            switch (bannerModel.getAction()) {
                case 0:
                    getMainActivity().addFragment(new VendorDetailFragment(bannerModel.getToken()), null, true);
                    break;
                case 1:
                    getMainActivity().addFragment(new VendorManagerFragment(), null, true);
                    break;
                case 2:
                    App.openInCustomTab(getMainActivity(), bannerModel.getToken());
                    break;
            }

        } else if (item instanceof VendorModel) {
            // Checks run in order: a token starting with http opens as a link, tag LongTapToTap
            // opens the quick-access contact on any tap, tag Cate publishes the token to
            // specialitySelected, and other vendors open their detail or contact.
            VendorModel vendorModel = (VendorModel) item;

            // the token may hold a URL
            if (App.isNonBlankString(vendorModel.getToken()) && vendorModel.getToken().startsWith("http")) {
                App.openInCustomTab(getMainActivity(), vendorModel.getToken());
            }

            else if (vendorModel.getTag() != null && vendorModel.getTag().equals("LongTapToTap")) {
                if (App.isNonBlankString(vendorModel.getQuickAccess()))
                    App.openContact(getMainActivity(), vendorModel.getQuickAccess());
            }

            else if (vendorModel.getTag() != null && vendorModel.getTag().equals("Cate")) {
                App.specialitySelected.setValue(new LiveDataModel().setData(vendorModel.getToken()));
            }

            else {
                // For plain vendors a long tap opens the contact only when quickAccess is
                // non-blank, while a normal tap opens the detail by item id rather than by token.
                if (longTap) {
                    if (App.isNonBlankString(vendorModel.getQuickAccess()))
                        App.openContact(getMainActivity(), vendorModel.getQuickAccess());
                } else {
                    getMainActivity().addFragment(new VendorDetailFragment(item.getId()), null, true);
                }
            }

        } else if (item instanceof PostModel) {
            getMainActivity().addFragment(new ChannelFragment(((PostModel) item).getVid()), null, true);

        } else if (item instanceof LoadingModel) {
            // Tapping a LoadingModel row runs loadSuggestions again for the scroll listener's
            // current page.
            loadSuggestions();


            // STORY
        } else if (item instanceof StoryModel) {

            StoryModel story = (StoryModel) item;

            // Position 0 with subview type 10001 opens the add-story dialog instead of the player.
            if (position == 0 && story.getSubviewType() == 10001) {
                addDialog.show();

            } else {

                List<BaseModel> stories = null;
                ListModel listModel = null;

                // Stories come from the first ListModel in the feed; if the feed has none, the tap
                // does nothing.
                for (BaseModel model : adapter.getItems()) {
                    if (model instanceof ListModel) {
                        listModel = (ListModel) model;
                        stories = listModel.getItems();
                        break;
                    }
                }

                if (stories == null)
                    return;

                // The player starts at the tapped story's index in that list, found with equals,
                // and indexOf gives -1 if the story is not in it.
                StoryPlayerFragment fragment = new StoryPlayerFragment(stories, stories.indexOf(story));
                final List<BaseModel> finalStories = stories;
                // Pages are looked up in the order the player shows, which the moves below don't change.
                final List<BaseModel> playedStories = new ArrayList<>(stories);
                final ListModel finalListModel = listModel;
                fragment.pageChangeListener = new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        StoryModel storyModel = (StoryModel) playedStories.get(++position);

                        // in this list type a story not yet visited is moved to the end
                        if (finalListModel.getSubviewType() == 18) {
                            if (!storyModel.isVisited()) {
                                // Appending at size moves an unvisited story after all the others:
                                // in [A, B, C], selecting unvisited A gives [B, C, A], and visited
                                // stories keep their place.
                                finalStories.remove(storyModel);
                                finalStories.add(finalStories.size(), storyModel);
                            }
                        }

                        // Marking comes after the move check, so the check sees the state from
                        // before this selection; the refresh then redraws the list.
                        storyModel.setVisited(true);
                        adapter.refresh();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                getMainActivity().addFragment(fragment, null, true);
            }

        } else if (item instanceof ServiceModel) {

            // Service rows carry several buttons, so the clicked view's id picks the screen, and
            // any other id does nothing.
            if (view.getId() == R.id.fab_simCharge) {
                getMainActivity().addFragment(new SimChargeFragment(), null, true);
            } else if (view.getId() == R.id.fab_pooyesh) {
                getMainActivity().addFragment(new PooyeshFormFragment(), null, true);
            }
        } else if (item instanceof ImageTitleModel) {
            ImageTitleModel imageTitleModel = (ImageTitleModel) item;
            getMainActivity().addFragment(new PooyeshDetailFragment(imageTitleModel), null, true);
        }
    }

    /**
     * The event value is not read; every eventsD emission only relays out frameLayout.
     */
    private void onUiStateChanged(LiveDataModel state) {
        ViewUtils.updateLayout(
                frameLayout
        );
    }

    /**
     * Updates the first story of the first ListModel found, which must be a StoryModel or the cast
     * throws ClassCastException. Only id 0 changes it: type 0, 1 and -1 map to story types 100,
     * 200 and 300, and any other event just refreshes.
     */
    private void onStoryUploadProgress(LiveDataModel state) {

        for (BaseModel model : adapter.getItems()) {
            if (!(model instanceof ListModel))
                continue;

            StoryModel story = (StoryModel) ((ListModel) model).getItems().get(0);

            if (state.id == 0 && state.type == 0) {
                story.setType(100);

            } else if (state.id == 0 && state.type == 1) {
                story.setType(200);

            } else if (state.id == 0 && state.type == -1) {
                story.setType(300);
            }

            adapter.refresh();
            break;
        }
    }

    /**
     * The spinner stops at once, and a reload happens only while loadingView is not showing
     * content, so a swipe over visible content just ends the spinner.
     */
    private void onRefresh() {
        refreshLayout.setRefreshing(false);

        if (loadingView.isShowingContent())
            return;

        // Clearing the items and resetting to page 0 makes loadSuggestions take the full-screen
        // loading path and refill from the first page.
        adapter.getItems().clear();
        scrollListener.resetToPage(0);

        adapter.refresh();
        loadSuggestions();
    }

    /**
     * Requests the scroll listener's current page: page 0 uses the full-screen loadingView, and
     * later pages use an extra row at the end of the list.
     */
    private void loadSuggestions() {

        if (scrollListener.getCurrentPage() > 0)
            adapter.addLoadingAtEnd();
        else
            loadingView.showLoading();

        // Swipe refresh stays disabled while a request runs, so onRefresh cannot clear the list
        // under it; both callbacks enable it again.
        refreshLayout.setEnabled(false);
        ApiRepository.create(this).suggestion(
                scrollListener.getCurrentPage()
        ).execute(new ApiRepository.ApiCallback() {

            @Override
            public void onSuccess(JsonElement body) {
                refreshLayout.setEnabled(true);

                if (scrollListener.getCurrentPage() > 0) {
                    // For later pages the end-of-list progress row is removed before the new items
                    // are appended.
                    adapter.removeProgress();

                } else {
                    loadingView.showContent();
                    // The showcase starts 500 ms after page 0's content is shown, and never after
                    // a later page.
                    App.getMainHandler().postDelayed(() -> showShowcase(), 500L);
                }

                // Parsed items are appended, so each page extends the list, and only onRefresh
                // empties it first.
                adapter.getItems().addAll(App.parseItems(body));
                adapter.refresh();
            }

            @Override
            public void onError(Throwable e) {
                refreshLayout.setEnabled(true);

                if (scrollListener.getCurrentPage() > 0) {
                    // A failed later page keeps the loaded items and adds an error row at the end,
                    // while a failed page 0 shows the full-screen error, whose retry calls
                    // loadSuggestions.
                    adapter.addErrorAtEnd();

                } else {
                    loadingView.showError();
                }
            }

        });

    }

    /**
     * Runs 1000 ms after the showcase starts; if showcase reports it has fired, the account check
     * runs without waiting for a dismissal.
     */
    private void checkAccountIfShowcaseFired() {
        if (showcase.hasFired()) {
            retryCheckAccount();
        }
    }

    /**
     * Builds a showcase keyed by item_search with touch dismissal and a 100 ms delay, then
     * schedules checkAccountIfShowcaseFired for 1000 ms later.
     */
    private void showShowcase() {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(100L);
        config.setDismissOnTouch(true);

        showcase = new ShowcaseHelper(getMainActivity(),"item_search");
        showcase.setConfig(config);
        // The tip is added only when the activity currently has a storyView.
        if (getMainActivity().findViewById(R.id.storyView)!=null) {
            showcase.addSequenceItem(getMainActivity().findViewById(R.id.storyView), "برای کسب امتیاز و خرید شارژ رایگان استوری ها را ببینید.", "متوجه شدم");
        }

        showcase.setOnItemDismissedListener(new ShowcaseHelper.ShowcaseListener() {
            // The sequence holds the story view's tip only, so the count reaches 1 when that tip
            // is dismissed.
            private int count = 0;

            @Override
            public void onItemDismissed(MaterialShowcaseView itemView, int position) {
                count++;
                if (count == 1) {
                  retryCheckAccount();
                }
            }
        });
        showcase.start();
        App.getMainHandler().postDelayed(() -> checkAccountIfShowcaseFired(), 1000L);
    }

    /**
     * Fetches the user's own account, and on error schedules another attempt 5000 ms later, so
     * failures repeat every five seconds until a request succeeds.
     */
    private void retryCheckAccount(){
        ApiRepository.create(this).my().execute(new RequestCallback(this) {

            @Override
            public void onSuccess(JsonElement body) {
                // Expects the body to be a JSON object with an accountHeader member.
                AccountHeaderModel headerModel = App.parseJson(body.getAsJsonObject().get("accountHeader"), AccountHeaderModel.class);

                // Without a name the user is sent to the settings to choose one
                if (!App.isNonBlankString(headerModel.getTitle())) {

                    Toast.makeText(getContext(), "لطفا یک نام انتخاب کنید.", Toast.LENGTH_SHORT).show();
                    getMainActivity().addFragment(new UserSettingsFragment(), null, true);

                }
            }

            @Override
            public void onError(Throwable e) {
                App.getMainHandler().postDelayed(new ScheduledRunnable(this), 5000L);
            }

            public void retryLater(){
                retryCheckAccount();
            }

        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates fragment_main_suggestion without attaching it; onViewCreated then looks up its
        // views.
        return inflater.inflate(R.layout.fragment_main_suggestion, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view, adapter and listener references once the fragment is destroyed.
        frameLayout = null;
        refreshLayout = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
        scrollListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Items are loaded only on the first resume
        if (isFirstResumed()) {
            loadSuggestions();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        frameLayout = view.findViewById(R.id.frameLayout);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        // The dialog is built here, before any row can be tapped.
        addDialog=createAddDialog();

        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView));
        // Adds 16 dp of padding above and below the list content.
        recyclerView.setPadding(0, App.dpToPx(16.0F), 0, App.dpToPx(16.0F));

        loadingView = new LoadingView(frameLayout, null);
        // The full-screen retry reloads the current page, which is page 0 whenever loadingView is
        // in use.
        loadingView.setOnRetryClick(v -> loadSuggestions());

        adapter = new BinderAdapter(recyclerView);
        adapter.registerBinder(new TitleAdapter());
        adapter.registerBinder(new PostAdapter());
        adapter.registerBinder(new ListDelegate());
        adapter.registerBinder(new LoadingDelegate());
        adapter.registerBinder(new ServiceAdapter());
        adapter.setListener((v, m, p, l) -> onItemClick(v, m, p, l));

        // Assigned inline so loadSuggestions can read its page; page 0 is skipped here because
        // onResume and onRefresh load it.
        recyclerView.addOnScrollListener(scrollListener = new BinderAdapter.PaginationScrollListener() {
            @Override
            public void loadPage(int page) {
                if (page > 0)
                    loadSuggestions();
            }
        });

        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are added again in the next onViewCreated.
        App.eventsD.observe(getViewLifecycleOwner(), s -> onUiStateChanged(s));
        App.storyUploadProgress.observe(getViewLifecycleOwner(), s -> onStoryUploadProgress(s));

        adapter.refresh();


        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * The account check's callback. On error it schedules a ScheduledRunnable, which runs the
     * check again for this fragment.
     */
    abstract static class RequestCallback implements ApiRepository.ApiCallback {
        /**
         * The fragment this callback was created for.
         */
        final SuggestionFragment fragment;

        RequestCallback(SuggestionFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Reruns the account check for the given fragment; being static and package-level, it reaches
     * the private retryCheckAccount through the fragment reference.
     */
    static void runScheduledTask(SuggestionFragment fragment) {
        fragment.retryCheckAccount();
    }
}
