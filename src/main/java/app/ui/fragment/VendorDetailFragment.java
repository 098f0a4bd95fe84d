/*
 * Shows one vendor's detail screen: a collapsing header with image, title and save count, quick
 * action cards, contact option rows, comments, rating and a report link. onViewCreated binds views
 * and calls loadVendor. When offline, loadVendor reads the vendor JSON from DbRepository;
 * otherwise it requests it from ApiRepository. Both routes store the JSON in vendorJson and call
 * populateViews, which parses it into vendor and builds option and comment rows. Online,
 * populateViews then syncs the local cache with the saved flag before showVendor fills the header
 * and wires the actions. Most handlers read the shared vendor and vendorJson fields, so those
 * actions only work once a load has finished.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import androidx.core.graphics.drawable.DrawableCompat;

import app.model.BaseModel;
import app.model.CommentModel;
import app.model.LiveDataModel;
import app.model.VendorModel;
import app.model.VendorOptionModel;
import app.ui.base.BaseFragment;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.repository.DbRepository;
import co.telvoria.daftarche.ui.view.EmojiTextView;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.NetImageView;
import co.telvoria.daftarche.ui.view.RatingView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of three constructors picks the key. It sets vendorKey and loadMode, which both repositories
 * receive unchanged to find the vendor.
 */
public class VendorDetailFragment extends BaseFragment{
    /**
     * Values for loadMode. They tell the repositories whether vendorKey holds a numeric id, a
     * token or the first path segment of a link.
     */
    public static final int MODE_ID = 1;
    public static final int MODE_TOKEN = 2;
    public static final int MODE_URI = 3;

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout toolbarLayout;
    private LinearLayoutCompat profileLayout;
    private NetImageView vendorImage;
    private AppCompatTextView titleText;
    private AppCompatTextView subtitleText;
    private LinearLayoutCompat quickOptionsLayout;
    private MaterialCardView monshiCard;
    private MaterialCardView channelCard;
    private MaterialCardView callCard;
    private MaterialCardView shareCard;
    private MaterialCardView saveCard;
    private MaterialToolbar toolbar;
    private View toolbarDivider;
    private NestedScrollView parentScroll;
    private LinearLayoutCompat subParentLayout;
    private EmojiTextView descriptionText;
    private LinearLayoutCompat toolsLayout;
    private AppCompatTextView addressText;
    private AppCompatTextView ratingText;
    private RatingView ratingBar;
    private LinearLayoutCompat commentsLayout;
    private LinearLayoutCompat reportLayout;
    private AppCompatTextView aliasText;
    private LoadingView loadingView;

    /**
     * Only the Uri constructor sets these. Once the vendor shows, openChannel pushes a
     * ChannelFragment at once, and hasChannelIndex with a channelIndex other than -1 pushes one
     * opened at that index.
     */
    private boolean openChannel = false;
    private boolean hasChannelIndex = false;
    private int channelIndex = -1;
    private String pendingTitle;

    /**
     * Modal loading dialog created in onViewCreated. It is shown while a save toggle request runs
     * and cancelled in each callback path of that request.
     */
    private Dialog progressDialog;

    /**
     * Raw vendor object as received. It is kept beside the parsed vendor because it is the text
     * written to the local cache, and toggleSave edits it before storing.
     */
    private JsonObject vendorJson;
    private VendorModel vendor;
    /**
     * Lookup key passed to both repositories together with loadMode; only the constructors assign
     * it.
     */
    private String vendorKey;
    private int loadMode;

    /**
     * The numeric id is stored as its decimal string, e.g. 42 becomes "42", so every mode shares a
     * String key.
     */
    public VendorDetailFragment(int id) {
        vendorKey = Integer.toString(id);
        loadMode = MODE_ID;
    }


    public VendorDetailFragment(String token) {
        vendorKey = token;
        loadMode = MODE_TOKEN;
    }



    /**
     * Parses a link path of the form key, key/ch or key/ch/index. For /abc/ch/5 the leading slash
     * is dropped and the split gives [abc, ch, 5], so vendorKey is abc, openChannel stays false
     * and channelIndex becomes 5. A path of /abc/ch sets openChannel instead.
     */
    public VendorDetailFragment(Uri uri) {
        String data = uri.getPath().replaceFirst("/", "");
        vendorKey = data;
        loadMode = MODE_URI;

        String[] split = data.split("/");
        vendorKey = split[0];
        // The two flags are exclusive by segment count. Any other shape, such as abc/other, leaves
        // both false, so only the vendor opens.
        openChannel = split.length == 2 && split[1].equals("ch");
        hasChannelIndex = split.length == 3 && split[1].equals("ch");

        if (hasChannelIndex) {
            try {
                channelIndex = Integer.parseInt(split[2]);
            } catch (Exception exception) {
                channelIndex = -1;
                hasChannelIndex = false;
            }
        }
    }
    /**
     * Appends one comment row plus a 1 dp divider to commentsLayout. populateViews calls it in
     * list order, with isLastComment true only for the final entry, which also gets the view-all
     * link.
     */
    private void addComment(CommentModel comment, boolean isLastComment) {
        LinearLayout layout = new LinearLayout(getAttachedContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPaddingRelative(App.dpToPx(16), App.dpToPx(4), App.dpToPx(16), App.dpToPx(4));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // An empty name is replaced on the model itself with the guest label, so both the avatar
        // call and the text below receive it.
        if (TextUtils.isEmpty(comment.getName())) {
            comment.setName(getString(R.string.guestUser));
        }

        NetImageView imageView = new NetImageView(getAttachedContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(App.dpToPx(40), App.dpToPx(40)));
        imageView.setCircleCrop(true);
        imageView.setUrlTitleAndSize(comment.getImage(), comment.getName(), App.dpToPx(20));
        imageView.setImageSize(App.dpToPx(40));
        layout.addView(imageView);
        imageView.scheduleLoad();

        AppCompatTextView textView = new AppCompatTextView(getAttachedContext());
        textView.setText(comment.getName() + ": " + comment.getText());
        // Zero width with weight 1 lets the text take whatever width the 40 dp avatar leaves,
        // wrapping onto more lines instead of widening the row.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.setTextColor(getResources().getColor(R.color.gray));
        textView.setGravity(App.isRtl() ? Gravity.RIGHT : Gravity.LEFT);
        textView.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        textView.setPaddingRelative(App.dpToPx(8), 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(textView);

        commentsLayout.addView(layout);

        View view = new View(getAttachedContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, App.dpToPx(1)));
        view.setBackground(new ColorDrawable(getResources().getColor(R.color.ltGray)));
        commentsLayout.addView(view);

        if (isLastComment) {
            AppCompatTextView viewAllText = new AppCompatTextView(getAttachedContext());
            // Uses vendor.getCommentCount() rather than the number of rows built. Tapping it goes
            // through submitRating, which opens RatingFragment with the rating bar's current
            // value.
            viewAllText.setText("مشاهده همه " + vendor.getCommentCount() + " نظر");
            viewAllText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewAllText.setTextColor(getResources().getColor(R.color.black));
            viewAllText.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
            viewAllText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            viewAllText.setPaddingRelative(App.dpToPx(8), App.dpToPx(8), App.dpToPx(8), App.dpToPx(8));
            viewAllText.setBackgroundResource(App.getRippleRes());
            viewAllText.setSingleLine(true);
            viewAllText.setGravity(Gravity.CENTER);
            commentsLayout.addView(viewAllText);
            viewAllText.setOnClickListener(this::submitRating);
        }
    }

    /**
     * Adds one 48 dp contact row to toolsLayout. The bold title carries the option's contact icon
     * at its end, and the gray value takes the remaining width with an arrow icon at its start; a
     * divider follows. A tap opens the value through App.openContact, and a long press copies it.
     */
    private void addOption(VendorOptionModel option) {
        LinearLayout layout = new LinearLayout(getAttachedContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, App.dpToPx(48)));
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(App.getRippleRes());
        layout.setPaddingRelative(App.dpToPx(16), 0, App.dpToPx(16), 0);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setId(R.id.vendorOption);

        AppCompatTextView titleText = new AppCompatTextView(getAttachedContext());
        titleText.setText(option.getTitle());
        titleText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleText.setTextColor(getResources().getColor(R.color.black));
        titleText.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleText.setCompoundDrawablePadding(App.dpToPx(8));
        titleText.setPaddingRelative(0, 0, 0, 0);
        titleText.setSingleLine(true);
        titleText.setGravity((App.isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        App.setEndIconTinted(titleText, App.getContactIcon(option), 1, getResources().getColor(R.color.purple_500));
        layout.addView(titleText);

        AppCompatTextView textView = new AppCompatTextView(getAttachedContext());
        textView.setText(option.getValue());
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        textView.setTextColor(getResources().getColor(R.color.gray));
        textView.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setPaddingRelative(App.dpToPx(8), 0, 0, 0);
        textView.setCompoundDrawablePadding(App.dpToPx(8));
        textView.setSingleLine(true);
        textView.setGravity((App.isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        App.setStartIconTinted(textView, R.drawable.ic_arrow_ios_back, 0.55f, getResources().getColor(R.color.purple_500));
        layout.addView(textView);

        layout.setOnClickListener(view -> App.openContact(getMainActivity(), option.getValue()));
        layout.setOnLongClickListener(view -> onOptionLongClick(option, view));

        toolsLayout.addView(layout);

        View view = new View(getAttachedContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, App.dpToPx(1)));
        view.setBackground(new ColorDrawable(getResources().getColor(R.color.ltGray)));
        toolsLayout.addView(view);
    }

    /**
     * Shows the loading state, then reads the vendor from the database when offline or requests it
     * from the API otherwise. Both routes end in populateViews. Each one closes the screen when
     * the vendor can't be had: a null cache entry offline, or an errMessage in the response
     * online.
     */
    private void loadVendor() {
        loadingView.showLoading();
        if (!App.isNetworkConnected()) {
            DbRepository.create(this).getVendor(vendorKey, loadMode, this::onVendorLoaded);
        } else {
            ApiRepository
                    .create(this)
                    .detailVendor(vendorKey, loadMode)
                    .execute(new ApiRepository.ApiCallback() {
                        @Override
                        public void onSuccess(JsonElement body) {
                            vendorJson = body.getAsJsonObject();
                            // The API signals failure inside a successful body through an
                            // errMessage field. Its text is shown and the screen is closed, so
                            // populateViews never sees such an object.
                            if (vendorJson.has("errMessage")) {
                                Toast.makeText(getAttachedContext(), vendorJson.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                                getMainActivity().onBackPressed();
                            } else {
                                populateViews();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Network failures keep the screen open in the error state. The retry
                            // action set in onViewCreated calls loadVendor again.
                            loadingView.showError();
                        }
                    });
        }
    }

    /**
     * Final step of every load path. It fills the header and info texts from vendor, shows or
     * hides quick action cards by their parent views, wires their clicks, then honours any channel
     * request carried by the link.
     */
    @SuppressLint("SetTextI18n")
    private void showVendor() {
        loadingView.showContent();
        titleText.setText(vendor.getTitle());
        // The subtitle is the count, a space, then the save label, e.g. 12 followed by the label.
        subtitleText.setText(vendor.getSaveCount() + " " + getString(R.string.save));
        descriptionText.setText(vendor.getText());
        App.setStartIcon(titleText, vendor.isVip() ? R.drawable.ic_verification_badge : 0, 0.6f);
        addressText.setText(vendor.getAddress());
        ratingText.setText(Float.toString(vendor.getRating()));
        aliasText.setText("links.example/" + vendor.getAlias());
        String title = vendor.getTitle();
        // The size argument divides the screen width by 2.5 and by the density before dpToPx. On a
        // 1080 px wide screen at density 3 that is 1080 / 2.5 / 3 = 144.
        vendorImage
                .setCircleCrop(true)
                .setUrlTitleAndSize(vendor.getImage(), title, App.dpToPx(App.getScreenWidth() / 2.5f / App.getDensity()))
                .scheduleLoad();
        // The channel card's cell is hidden when channels are disabled, though its click is still
        // set. The monshi cell is made visible, with a click, only when a monshi value exists. The
        // call cell is hidden when the phone is empty.
        if (!vendor.isChannelEnabled()) {
            ((View)channelCard.getParent()).setVisibility(View.GONE);
        }
        channelCard.setOnClickListener(this::onChannelClick);
        if (!TextUtils.isEmpty(vendor.getMonshi())) {
            ((View)monshiCard.getParent()).setVisibility(View.VISIBLE);
            monshiCard.setOnClickListener(this::onMonshiClick);
        }
        if (TextUtils.isEmpty(vendor.getPhone())) {
            ((View)callCard.getParent()).setVisibility(View.GONE);
        }
        callCard.setOnClickListener(view -> App.openContact(getMainActivity(), vendor.getPhone()));
        shareCard.setOnClickListener(this::shareVendor);
        // Only the saved state changes the icon here; otherwise the icon stays as the layout
        // defines it.
        if (vendor.isSaved()) {
            ImageView saveImage = getView().findViewById(R.id.img_save);
            saveImage.setImageResource(R.drawable.ic_bookmark_saved);
        }
        saveCard.setOnClickListener(this::toggleSave);
        // the owner cannot save their own vendor
        if (TextUtils.equals(vendor.getOwner(), App.getStoredPhone())) {
            // This must come after setOnClickListener, because setting a click listener makes the
            // view clickable again.
            saveCard.setClickable(false);
        }
        ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        reportLayout.setOnClickListener(this::reportVendor);
        // Channel opening waits until now because ChannelFragment needs vendor.getToken(), which
        // is only known after loading. The link itself carries vendorKey.
        if (openChannel) {
            getMainActivity().addFragment(new ChannelFragment(vendor.getToken()), null,
                    true
            );
        } else {
            // The channelIndex != -1 check repeats the guard left by the parse fallback in the Uri
            // constructor.
            if (hasChannelIndex && channelIndex != -1) {
                getMainActivity().addFragment(new ChannelFragment(vendor.getToken(), channelIndex), null,
                        true
                );
            }
        }
        // Posting to the main handler runs showContent after the current message finishes, so the
        // views filled above are set before the app bar expands and the body appears.
        App.getMainHandler().post(this::showContent);
    }

    /**
     * Opens RatingFragment seeded with the rating bar's current value; the view-all comments link
     * uses it.
     */
    private void submitRating(View view) {
        getMainActivity().addFragment(new RatingFragment(vendor, ratingBar.getRating()), null, true);
    }

    private void openOptionLink(VendorOptionModel option, View view) {
        App.openContact(getMainActivity(), option.getValue());
    }

    /**
     * Returns true so the result can serve directly as a long-click answer.
     */
    private boolean copyOptionText(VendorOptionModel option, View view) {
        App.copyToClipboard(option.getValue());
        Toast.makeText(getAttachedContext(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
        return true;
    }
    /**
     * Database callback for the offline route. A null means no cached copy exists for this key, so
     * the screen closes. Otherwise the stored string is parsed back into vendorJson and
     * populateViews runs. That string is what saveVendor stored from vendorJson.toString().
     */
    private void onVendorLoaded(DbRepository.CachedVendor cachedVendor) {
        if (cachedVendor == null) {
            Toast.makeText(getAttachedContext(), getString(R.string.cantFindVendor), Toast.LENGTH_SHORT).show();
            getMainActivity().onBackPressed();
        } else {
            vendorJson = App.getGson().fromJson(cachedVendor.object, JsonElement.class).getAsJsonObject();
            populateViews();
        }
    }
    /**
     * The owner opens the channel with the token "-1"; everyone else uses vendor.getToken().
     */
    private void onChannelClick(View view) {
        getMainActivity().addFragment(new ChannelFragment(TextUtils.equals(App.getStoredPhone(), vendor.getOwner()) ? "-1" : vendor.getToken()), null, true);
    }


    private void openWebsite(DialogInterface dialogInterface, int index) {
        App.openContact(getMainActivity(), vendor.getMonshi());
    }
    /**
     * Confirmation dialog before handing the vendor's monshi value to App.openContact. Only the
     * positive button opens it; cancelling leaves the screen as it is.
     */
    private void onMonshiClick(View view) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getMainActivity());
        dialogBuilder.setTitle("نوبت دهی");
        dialogBuilder.setMessage("منشی\u200cا\u064eپ شما را به سایت نوبت دهی " + vendor.getTitle() + " منتقل میکند، لطفا برای هر گونه سوال یا پشتیبانی به سایت مربوطه مراجعه فرمایید.");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getText(R.string.ok), (dialogInterface, i) -> {
            App.openContact(getMainActivity(), vendor.getMonshi());
        }).show();
    }

    private void onCallClick(View view) {
        App.openContact(getMainActivity(), vendor.getPhone());
    }

    /**
     * Shares the title, the description and the alias link as one plain-text message, one item per
     * line, through ACTION_SEND.
     */
    private void shareVendor(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String text = vendor.getTitle() + "\n" +
                vendor.getText() + "\n" +
                "http://links.example/" + vendor.getAlias();
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Flips the saved state on the server, then mirrors it locally. Saving stores the vendor JSON
     * in the database, and unsaving deletes it by token. The icon, the count and the app-wide
     * savedVendorsChanged signal change only after the database step, and progressDialog covers
     * the whole exchange.
     */
    private void toggleSave(View view) {
        progressDialog.show();
        ApiRepository.create(this).save(vendor.getToken())
                .execute(new ApiRepository.ApiCallback() {
                    @Override
                    public void onSuccess(JsonElement body) {
                        JsonObject object = body.getAsJsonObject();
                        if (object.has("errMessage")) {
                            progressDialog.cancel();
                            Toast.makeText(getAttachedContext(), object.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
                        } else {
                            // The flag is flipped before the database call, so the branch below
                            // follows the new state. The response body is only checked for
                            // errMessage.
                            vendor.setSaved(!vendor.isSaved());
                            if (vendor.isSaved()) {
                                // The cached copy, read offline, shows the vendor saved too.
                                vendorJson.addProperty("isSaved", true);
                                DbRepository.create(VendorDetailFragment.this).saveVendor(vendor.getId(),
                                        vendor.getToken(),
                                        vendor.getAlias(),
                                        vendorJson.toString(),
                                        this::markSaved);
                            } else {
                                DbRepository.create(VendorDetailFragment.this).deleteVendorByToken(vendor.getToken(), this::markUnsaved);
                            }
                        }
                    }

                    // Runs after the insert. It bumps the shown save count locally instead of
                    // reloading, e.g. 12 becomes 13.
                    private void markSaved(Void aVoid) {
                        progressDialog.cancel();
                        ImageView saveImage = getView().findViewById(R.id.img_save);
                        saveImage.setImageResource(R.drawable.ic_bookmark_saved);
                        vendor.setSaveCount(vendor.getSaveCount() + 1);
                        subtitleText.setText(vendor.getSaveCount() + " " + getString(R.string.save));

                        // Setting null only signals observers of savedVendorsChanged that the
                        // stored list has changed.
                        App.savedVendorsChanged.setValue(null);
                    }

                    // Runs after the delete and lowers the shown count locally, e.g. 13 back to
                    // 12.
                    private void markUnsaved(Integer integer) {
                        progressDialog.cancel();
                        ImageView saveImage = getView().findViewById(R.id.img_save);
                        saveImage.setImageResource(R.drawable.ic_bookmark);
                        vendor.setSaveCount(vendor.getSaveCount() - 1);
                        subtitleText.setText(vendor.getSaveCount() + " " + getString(R.string.save));

                        App.savedVendorsChanged.setValue(null);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progressDialog.cancel();
                        Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only user input opens RatingFragment. Changes made in code arrive with fromUser false and
     * are ignored.
     */
    private void onRatingChanged(RatingView view, float rating, boolean fromUser) {
        if (fromUser) {
            getMainActivity().addFragment(new RatingFragment(vendor, rating), null, true);
        }
    }

    /**
     * Packs the id and title into a JSON string for ReportFragment. If a put fails, the trace is
     * printed and the object is still sent, possibly without that field.
     */
    private void reportVendor(View view) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", vendor.getId());
            object.put("title", vendor.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getMainActivity().addFragment(new ReportFragment(ReportFragment.MODE_VENDOR, object.toString()), null, true);
    }


    /**
     * Expands the app bar with animation and reveals the body and quick options, which this method
     * makes visible after a load.
     */
    private void showContent() {
        appBar.setExpanded(true, true);
        subParentLayout.setVisibility(View.VISIBLE);
        quickOptionsLayout.setVisibility(View.VISIBLE);
    }

    private void onBackClick(View view) {
        getMainActivity().onBackPressed();
    }

    /**
     * verticalOffset is zero when expanded and grows negative while collapsing, hence abs.
     * Progress reaches 1 when 86 dp of scroll range remain. For example, a 600 px range at
     * density 2 leaves 428 px, so an offset of -214 gives 0.5 and fades the image to half.
     */
    private void onAppBarOffset(Drawable toolbarLayoutBackground, int color, Drawable backgroundDrawable, AppBarLayout appBarLayout, int verticalOffset) {
        // Offsets can arrive while the fragment is not resumed or after its views are dropped,
        // hence the guard. vendor may still be null before a load ends.
        if (isResumed() && vendorImage != null) {
            int scrollRange = appBarLayout.getTotalScrollRange() - App.dpToPx(86);
            float percentage = Math.abs(verticalOffset) / ((float) scrollRange);
            ((View)vendorImage.getParent()).setAlpha(1 - Math.min(percentage, 1));
            // set icon color
            toolbar.getMenu().findItem(R.id.item_more).getIcon().mutate().setColorFilter(App.interpolateColor(Math.min(percentage, 1), Color.GRAY, Color.WHITE), PorterDuff.Mode.SRC_ATOP);
            // Both toolbar icons move from gray to white with the same clamped progress. mutate
            // keeps each color filter off other users of the same drawable.
            toolbar.getNavigationIcon().mutate().setColorFilter(App.interpolateColor(Math.min(percentage, 1), Color.GRAY, Color.WHITE), PorterDuff.Mode.SRC_ATOP);
            // Tints the collapsing layout's background from white toward the theme color; at a
            // progress of 0.5 it sits halfway between the two.
            DrawableCompat.setTint(toolbarLayoutBackground, App.interpolateColor(Math.min(percentage, 1), Color.WHITE, color));
            // Once fully collapsed, the empty-title check sets the background and title only on
            // the first such event, not on every offset. Any offset below full progress clears
            // both again.
            if (percentage >= 1) {
                // add background to toolbar
                if (vendor != null && TextUtils.isEmpty(toolbar.getTitle())) {
                    toolbar.setBackground(backgroundDrawable);
                    // set title
                    toolbar.setTitle(vendor.getTitle());
                }
            }
            else {
                toolbar.setBackground(null);
                toolbar.setTitle(null);
            }
        }
    }

    private void onRetryClick(View view) {
        loadVendor();
    }

    private void onAliasClick(View view) {
        App.copyToClipboard("http://" + aliasText.getText().toString());
        Toast.makeText(getAttachedContext(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    private boolean copyAddress(View view) {
        App.copyToClipboard(vendor.getAddress());
        Toast.makeText(getAttachedContext(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * eventsD reports theme changes. Invalidating descriptionText makes the emoji text redraw.
     */
    private void onThemeChanged(LiveDataModel liveDataModel) {
        descriptionText.invalidate();
    }

    /**
     * Online follow-up to populateViews that keeps the local cache in step with the server's saved
     * flag. Saved and cached updates the stored JSON, saved but not cached inserts it, and unsaved
     * skips the database. Each route ends in showVendor, either directly or through onCountLoaded
     * or onSaveDone.
     */
    private void onCacheChecked(Boolean isCached) {
        // isCached is a Boolean and may be null; null counts as not cached.
        if (vendor.isSaved() && isCached != null && isCached) {
            DbRepository.create(getViewLifecycleOwner()).updateVendor(vendorJson.toString(),
                    vendor.getAlias(),
                    vendor.getToken(),
                    this::onCountLoaded
            );
        } else {
            if (vendor.isSaved()) {
                DbRepository.create(this).saveVendor(vendor.getId(),
                        vendor.getToken(),
                        vendor.getAlias(),
                        vendorJson.toString(),
                        this::onSaveDone
                );
            } else {
                showVendor();
            }
        }
    }

    private void onCountLoaded(Integer integer) {
        showVendor();
    }

    private void onSaveDone(Void unused) {
        showVendor();
    }

    /**
     * Returns early when no JSON is present. vendorJson must hold an options array.
     * App.addVendorOptions first adds entries built from vendor, then the JSON options are
     * appended in order. Every entry is later cast to VendorOptionModel, so only that type can
     * appear in the list.
     */
    private void populateViews() {
        if (vendorJson == null) {
            return;
        }
        vendor = App.parseJson(vendorJson, VendorModel.class);
        JsonArray options = vendorJson.get("options").getAsJsonArray();

        ArrayList<BaseModel> contactModelList = new ArrayList<>();
        App.addVendorOptions(vendor, contactModelList);

        for (int i = 0; i < options.size(); i++) {
            contactModelList.add(App.parseJson(options.get(i), VendorOptionModel.class));
        }

        for (BaseModel contactModel : contactModelList) {
            addOption((VendorOptionModel) contactModel);
        }

        // add comments
        if (vendorJson.has("comments")) {
            JsonArray comments = vendorJson.get("comments").getAsJsonArray();
            // i is incremented inside the call, so isLastComment compares the size with the next
            // index. With 3 comments, i = 0, 1, 2 give false, false and true.
            for (int i = 0, commentListSize = comments.size(); i < commentListSize;) {
                addComment(App.parseJson(comments.get(i), CommentModel.class), comments.size() == ++i);
            }
        } else {
            // Without a comments key, the heading, its divider and the container are hidden. An
            // empty array instead keeps them visible and adds no rows.
            getView().findViewById(R.id.txt_comment).setVisibility(View.GONE);
            getView().findViewById(R.id.divider_5).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_comment).setVisibility(View.GONE);
        }

        // Offline data already came from the cache, so there is nothing to sync and showVendor
        // runs at once.
        if (!App.isNetworkConnected()) {
            showVendor();
        } else {
            DbRepository.create(getViewLifecycleOwner()).hasVendor(vendor.getToken(),
                    this::onCacheChecked);
        }
    }

    /**
     * Navigation icon handler set in onViewCreated; it closes the screen through the activity's
     * back handling.
     */
    public void onCloseClick(View view) {
        getMainActivity().onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_detail_vendor_2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        appBar = view.findViewById(R.id.appBar);
        toolbarLayout = view.findViewById(R.id.toolbarLayout);
        profileLayout = view.findViewById(R.id.layout_profile);
        vendorImage = view.findViewById(R.id.img_image);
        titleText = view.findViewById(R.id.txt_title);
        subtitleText = view.findViewById(R.id.txt_subtitle);
        quickOptionsLayout = view.findViewById(R.id.layout_quickOptions);
        monshiCard = view.findViewById(R.id.card_monshi);
        channelCard = view.findViewById(R.id.card_channel);
        callCard = view.findViewById(R.id.card_call);
        shareCard = view.findViewById(R.id.card_share);
        saveCard = view.findViewById(R.id.card_save);
        toolbar = view.findViewById(R.id.toolbar);
        toolbarDivider = view.findViewById(R.id.divider_toolbar);
        parentScroll = view.findViewById(R.id.layout_parent);
        subParentLayout = view.findViewById(R.id.layout_subParent);
        descriptionText = view.findViewById(R.id.txt_text);
        toolsLayout = view.findViewById(R.id.layout_tools);
        addressText = view.findViewById(R.id.txt_address);
        ratingText = view.findViewById(R.id.txt_rating);
        ratingBar = view.findViewById(R.id.ratingBar);
        commentsLayout = view.findViewById(R.id.layout_comment);
        reportLayout = view.findViewById(R.id.layout_report);
        aliasText = view.findViewById(R.id.txt_alias);

        // Created once per view. toggleSave shows and cancels this same instance.
        progressDialog = App.createLoadingDialog(getMainActivity());

        vendorImage.setCircleCrop(true).setUrlWithTitle("", "").scheduleLoad();
        // The more item is hidden, and a click on it is consumed without doing anything; the
        // offset callback still tints its icon.
        toolbar.getMenu().findItem(R.id.item_more).setVisible(false);
        toolbar.setNavigationOnClickListener(this::onCloseClick);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.item_more) return true;
            return false;
        });
        // Two separate wrapped drawables of one color. The first is retinted on each offset for
        // the collapsing layout, and the second goes untinted onto the toolbar when collapsed, so
        // tinting one never changes the other.
        int color = getResources().getColor(R.color.purple_500);
        Drawable toolbarLayoutBackground = DrawableCompat.wrap(new ColorDrawable(color));
        Drawable backgroundDrawable = DrawableCompat.wrap(new ColorDrawable(color));
        toolbarLayout.setBackground(toolbarLayoutBackground);
        appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> onAppBarOffset(toolbarLayoutBackground, color, backgroundDrawable, appBarLayout, verticalOffset));
        // The loading view works over coordinatorLayout. Its retry action repeats the whole load.
        loadingView = new LoadingView(coordinatorLayout, null);
        loadingView.setOnRetryClick(v -> loadVendor());
        view.findViewById(R.id.layout_alias).setOnClickListener(this::onAliasClick);
        view.findViewById(R.id.layout_location).setOnLongClickListener(this::onAddressLongClick);
        // Observed with the view's lifecycle owner, so the observer stops with the view rather
        // than the fragment.
        App.eventsD.observe(getViewLifecycleOwner(), this::onThemeChanged);
        // Loading starts last, after every view and listener it touches is bound.
        loadVendor();
    }

    /**
     * Drops view references and resets link and load state. vendorKey and loadMode are only set by
     * the constructors, so after this the instance holds no key to load with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        coordinatorLayout = null;
        appBar = null;
        toolbarLayout = null;
        profileLayout = null;
        vendorImage = null;
        titleText = null;
        subtitleText = null;
        quickOptionsLayout = null;
        monshiCard = null;
        channelCard = null;
        callCard = null;
        shareCard = null;
        saveCard = null;
        toolbar = null;
        toolbarDivider = null;
        subParentLayout = null;
        descriptionText = null;
        toolsLayout = null;
        addressText = null;
        ratingText = null;
        ratingBar = null;
        commentsLayout = null;
        reportLayout = null;
        aliasText = null;

        openChannel = false;
        hasChannelIndex = false;
        channelIndex = -1;
        pendingTitle = null;

        progressDialog = null;

        vendorJson = null;
        vendor = null;
        loadMode = 0;
        vendorKey = null;
    }

    /**
     * Long-click handler for option rows. Returning true consumes the press, so no click follows.
     */
    public boolean onOptionLongClick(VendorOptionModel vendorOptionModel, View view) {
        copyOptionText(vendorOptionModel, view);
        return true;
    }

    /**
     * Long-click handler for layout_location; it copies the address and consumes the press.
     */
    public boolean onAddressLongClick(View view) {
        copyAddress(view);
        return true;
    }

    /**
     * Answers true to the base class in any state of the screen.
     */
    @Override
    public boolean handleBackPressed() {
        return true;
    }

}
