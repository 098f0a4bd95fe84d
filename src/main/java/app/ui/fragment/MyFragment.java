/*
 * Shows the signed-in user's account screen: an account header followed by option rows, loaded
 * from the API's my() call into a BinderAdapter and rebuilt from scratch on each load.
 * loadUserData clears the list, shows the loading view and disables pull-to-refresh until the call
 * returns. The first resume, retry, pull-to-refresh and App.userUpdated all lead into it. The
 * response also sets verifierId and hideAds. These decide which option rows are built, and
 * onItemClicked reads the same two fields to turn a tapped row position back into a fixed option
 * index. Tapping an option pushes another fragment, shares the app, or logs out.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.repository.DbRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.AccountHeaderModel;
import app.model.BaseModel;
import app.model.LiveDataModel;
import app.model.OptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.AccountHeaderDelegate;
import app.ui.adapters.OptionDelegate;
import app.ui.base.BaseFragment;

public class MyFragment extends BaseFragment {

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout toolbarLayout;
    private MaterialToolbar toolbar;
    private View dividerToolbar;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private BinderAdapter adapter;
    private LoadingView loadingView;
    /**
     * Set from the user's id when the response carries a non-null verifierName; while it is 0, the
     * verifications row is left out. A later load without verifierName does not reset it.
     */
    private int verifierId = 0;
    /**
     * Starts true, so the ads-reservation row stays hidden unless a response sends hideAd as
     * false.
     */
    private boolean hideAds = true;

    public MyFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view and adapter references once the fragment is destroyed; onViewCreated
        // creates them again.
        coordinatorLayout = null;
        refreshLayout = null;
        recyclerView = null;
        adapter = null;
        loadingView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only on the first resume; later reloads come from pull-to-refresh, retry or
        // App.userUpdated.
        if (isFirstResumed()) {
            loadUserData();
        }
    }

    @Override
    public boolean handleBackPressed() {
        return true;
    }

    public void onBackButtonClick(View view) {
        getMainActivity().onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_my, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        appBar = view.findViewById(R.id.appBar);
        toolbarLayout = view.findViewById(R.id.toolbarLayout);
        toolbar = view.findViewById(R.id.toolbar);
        dividerToolbar = view.findViewById(R.id.divider_toolbar);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        // The 72dp divider inset goes on the left in left-to-right layouts and on the right in
        // right-to-left ones, so it mirrors with the text direction.
        recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView, App.dpToPx(App.isRtl() ? 0.0F : 72.0F), App.dpToPx(App.isRtl() ? 72.0F : 0.0F), false));
        loadingView = new LoadingView(coordinatorLayout, null);
        // The loading view's retry simply runs the whole load again.
        loadingView.setOnRetryClick(this::onRetryClicked);

        // Toolbar navigation and onBackButtonClick both hand the back press to the main activity.
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // Header rows bind through AccountHeaderDelegate and option rows through OptionDelegate;
        // every click from either goes to onItemClicked.
        adapter = new BinderAdapter(recyclerView);
        adapter.registerBinder(new AccountHeaderDelegate());
        adapter.registerBinder(new OptionDelegate());
        adapter.setListener(this::onItemClicked);
        // Observed with the view lifecycle owner, so the observer stops when the view is
        // destroyed.
        App.userUpdated.observe(getViewLifecycleOwner(), this::onUserUpdated);
        refreshLayout.setOnRefreshListener(this::onRefresh);

    }

    private void onRetryClicked(View view) {
        loadUserData();
    }

    private void onBackClicked(View view) {
        getMainActivity().onBackPressed();
    }

    /**
     * Runs after the database is emptied. It clears the saved phone number and every preference,
     * using commit so the clear is written before the activity is recreated and reads them again.
     */
    private void logout(Integer result) {
        App.savePhoneNumber(null);
        App.getPreferences().edit().clear().commit();
        getMainActivity().recreate();
    }

    private void onItemClicked(View view, BaseModel item, int position, boolean isLong) {
        if (item instanceof OptionModel) {
            OptionModel optionModel = (OptionModel) item;

            // Clears the row's new badge in memory and in preferences under its tag, so the next
            // load builds the row without the badge.
            optionModel.setNew(false);
            App.putPrefBoolean(optionModel.getNewTag(), false);
            adapter.refresh();

            // Hidden options are skipped in the list, so shift the position back to the full option index
            if (position >= 2 && verifierId == 0) {
                // Row 0 is the header, so row p shows option index p-1 of the titles array.
                // Example with verifierId 0 and hideAds true: a tapped row 2 becomes 3 here, then
                // 4 below, which opens StoryManagerFragment, the fourth option.
                position += 1;
            }
            // Checked on the already shifted value, so both hidden rows add up. With verifierId
            // set and hideAds true, row 2 stays 2 (verifications) and row 3 becomes 4.
            if (position >= 3 && hideAds) {
                position += 1;
            }
            // From here positions match the option order built in loadUserData: 1 is the vendor
            // manager and 12 is logout. This relies on the titles array keeping that order.
            if (position == 1) {
                getMainActivity().addFragment(new VendorManagerFragment(), null, true);
            }
            if (position == 2) {
                getMainActivity().addFragment(new PooyeshVerifyFragment(verifierId), null, true);

            } else if (position == 3) {
                getMainActivity().addFragment(new ReserveAdFragment(), null, true);
            } else if (position == 4) {
                getMainActivity().addFragment(new StoryManagerFragment(), null, true);
            } else if (position == 5) {
                getMainActivity().addFragment(new WalletFragment(), null, true);
            } else if (position == 6) {
                getMainActivity().addFragment(new SimChargeFragment(), null, true);
            } else if (position == 7) {
                getMainActivity().addFragment(new PooyeshFormFragment(), null, true);
            } else if (position == 8) {
                getMainActivity().addFragment(new InviteFragment(), null, true);
            } else if (position == 9) {
                // Opens a vendor detail screen for a fixed vendor id.
                getMainActivity().addFragment(new VendorDetailFragment("994428614834553"), null, true);
            } else if (position == 10) {
                getMainActivity().addFragment(new ReportFragment(ReportFragment.MODE_NONE, null), null, true);
            } else if (position == 11) {
                // Hands a fixed text to any app that accepts ACTION_SEND with type text/plain.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "از طریق برنامه نمونه با کسب و کارها و پزشکان در ارتباط باشید\n\napp.example/dl");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } else if (position == 12) {

                // Logout deletes the messaging token and empties the local database. Preferences
                // are cleared and the activity is recreated only in the deleteAll callback.
                FirebaseMessaging.getInstance().deleteToken();
                DbRepository.create(this).deleteAll(result -> {
                    logout(result);
                });
            }
        } else if (item instanceof AccountHeaderModel) {
            // Header clicks are told apart by the clicked view's id. The edit image opens user
            // settings. The tabLayout with position 2 or 3 opens comments or the wallet; other
            // positions do nothing.
            if (view.getId() == R.id.img_edit) {
                getMainActivity().addFragment(new UserSettingsFragment(), null, true);
            } else if (view.getId() == R.id.tabLayout) {
                if (position == 2) {
                    getMainActivity().addFragment(new CommentManagerFragment(), null, true);
                } else if (position == 3) {
                    getMainActivity().addFragment(new WalletFragment(), null, true);
                }
            }
        }

    }

    private void onUserUpdated(LiveDataModel liveDataModel) {
        refreshLayout.setRefreshing(false);
        // Reloads unless a load is running: isShowingContent() is true only while the loading
        // view's progress bar shows. The spinner is stopped either way.
        if (loadingView.isShowingContent())
            return;
        loadUserData();
    }

    private void onRefresh() {
        refreshLayout.setRefreshing(false);
        // Same rule as onUserUpdated: a pull while a load is running only stops the spinner.
        if (loadingView.isShowingContent())
            return;
        loadUserData();
    }

    private void loadUserData() {
        // Every load starts from an empty list, so items from an earlier load never pile up.
        adapter.getItems().clear();
        adapter.refresh();

        loadingView.showLoading();
        // Pull-to-refresh stays disabled until onSuccess or onError turns it back on.
        refreshLayout.setEnabled(false);
        ApiRepository.create(this).my().execute(new ApiRepository.ApiCallback() {
            @Override
            public void onSuccess(JsonElement body) {
                refreshLayout.setEnabled(true);
                loadingView.showContent();

                JsonObject result = body.getAsJsonObject();

                // Expects user and accountHeader objects in the response; the header goes in at
                // index 0, ahead of every option row.
                JsonObject userJson = result.get("user").getAsJsonObject();
                AccountHeaderModel accountHeaderModel = App.parseJson(result.get("accountHeader"), AccountHeaderModel.class);

                adapter.addItemAt(0, accountHeaderModel);
                if (userJson.has("verifierName") && !userJson.get("verifierName").isJsonNull()) {
                    verifierId = userJson.get("id").getAsInt();
                }
                if (userJson.has("hideAd") && !userJson.get("hideAd").isJsonNull()) {
                    hideAds = userJson.get("hideAd").getAsBoolean();
                }

                // A null title marks a hidden row. titles, icons, newTags and news must keep the
                // same twelve entries in the same order. They are read by one index i, and
                // onItemClicked maps positions onto this order.
                String[] titles = new String[]{
                        getString(R.string.vendorManger),
                        verifierId == 0 ? null : getString(R.string.verifications),
                        hideAds ? null : getString(R.string.adsReserve),
                        "گزارش استوری",

                        getString(R.string.wallet),
                        "شارژ سیم کارت",

                        "پویش",
                        "کد معرف",
                        "قوانین، راهنمایی، پشتیبانی",
                        "گزارش و ارتباط با برنامه نمونه",
                        getString(R.string.shareThisApp),
                        getString(R.string.logout)
                };

                int[] icons = new int[]{
                        R.drawable.ic_vendor_manager,
                        R.drawable.ic_verified,
                        R.drawable.ic_ads,
                        R.drawable.ic_storage,

                        R.drawable.ic_payment,
                        R.drawable.ic_sim_card,

                        R.drawable.ic_campaign,
                        R.drawable.ic_people,
                        R.drawable.ic_support,
                        R.drawable.ic_report,
                        R.drawable.ic_share,
                        R.drawable.ic_exit
                };
                String[] newTags = new String[]{
                        "my_dche_option_0",
                        "my_dche_option_1",
                        "my_dche_option_2",
                        "my_dche_option_3",

                        "my_dche_option_4",
                        "my_dche_option_5",

                        "my_dche_option_6",
                        "my_dche_option_7",
                        "my_dche_option_8",
                        "my_dche_option_9",
                        "my_dche_option_10",
                        "my_dche_option_11"
                };
                // Only the story report (index 3) and SIM charge (index 5) rows can show a new
                // badge. They read their tag with true as default, so the badge shows until the
                // row is first tapped.
                boolean[] news = new boolean[]{
                        false,
                        false,
                        false,
                        App.getPrefBooleanOr(newTags[3], true),

                        false,
                        App.getPrefBooleanOr(newTags[5], true),

                        false,
                        false,
                        false,
                        false,
                        false,
                        false
                };


                for (int i = 0; i < titles.length; i++) {
                    OptionModel optionModel = new OptionModel();
                    optionModel.setTitle(titles[i]);
                    optionModel.setIcon(icons[i]);
                    optionModel.setNew(news[i]);
                    optionModel.setNewTag(newTags[i]);
                    // The null titles of hidden rows are skipped here, and their icon and tag
                    // slots are passed over along with i.
                    if (!TextUtils.isEmpty(optionModel.getTitle())) {
                        adapter.appendItem(optionModel);
                    }
                }

                adapter.refresh();

                // Offers to add a vendor profile when the response says the user has none.
                // runTimes is raised each time the prompt shows, so it stops once the stored count
                // reaches 3. The dialog is not cancelable, so one of its two buttons must be
                // pressed.
                if (App.getPrefInt("runTimes") < 3 && !result.get("hasVendor").getAsBoolean()) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
                    dialog.setMessage(getString(R.string.msg_addProfile));
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(getString(R.string.yes), (dialogInterface, which) -> {
                                getMainActivity().addFragment(new VendorManagerFragment(), null, true);
                            })
                            .setNegativeButton(getString(R.string.later), DialogNoListener.INSTANCE)
                            .show();
                    App.putPrefInt("runTimes", App.getPrefInt("runTimes") + 1);
                }
            }

            @Override
            public void onError(Throwable error) {
                refreshLayout.setEnabled(true);
                // On failure the list stays empty and the loading view shows its error state,
                // whose retry calls loadUserData again.
                loadingView.showError();
            }
        });
    }
}
