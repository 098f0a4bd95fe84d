/*
 * Shows one channel's posts in a paged list with the newest at the bottom; when the channel id is
 * "-1" it also shows a composer with an emoji panel for writing, editing and deleting posts.
 * fetchPosts loads page 0 behind a full-screen loading view, and the scroll paginator loads later
 * pages, which go in above the existing rows with a progress row while they load. Tapping a post
 * opens an action dialog that works on selectedPost, and the post under edit is marked by state 2
 * and found again by findEditingIndex. sendPost sets a post's state at once (1 while sending), and
 * the server callback then sets it to 0 or -1. The keyboard and emoji panel are kept in step
 * through keyboardVisible, emojiHeight and the emoji layout's height.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.repository.DbRepository;
import co.telvoria.daftarche.ui.view.EmojiEditText;
import co.telvoria.daftarche.ui.view.EmojiTextView;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.RtlViewPager;
import co.telvoria.daftarche.ui.view.TopCropImageView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BaseModel;
import app.model.ItemModel;
import app.model.LiveDataModel;
import app.model.LoadingModel;
import app.model.PostModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapter.ChoicePagerAdapter;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.PostAdapter;
import app.ui.base.BaseFragment;
import app.ui.search.ViewUtils;

/**
 * Channel details screen for viewing and editing posts.
 */
public class ChannelFragment extends BaseFragment {

  /**
   * Operation codes passed to the post request; the request callbacks also compare against
   * OPTION_DELETE to decide how a failure is undone.
   */
  private static final int OPTION_NEW = 0;
  private static final int OPTION_EDIT = 1;
  private static final int OPTION_DELETE = 2;
  /**
   * -1 means "no post id" (no single post requested, or a post not yet saved), and it is also the
   * "not found" result of findEditingIndex.
   */
  private static final int DEFAULT_POST_ID_NONE = -1;

  private MaterialToolbar toolbar;
  private TopCropImageView backgroundImage;
  private RecyclerView postList;
  private LinearLayoutCompat emptyLayout;

  private FrameLayout chatLayout;
  private AppCompatTextView muteText;
  private AppCompatImageView emojiButton;
  private EmojiEditText chatEditText;
  private LinearLayoutCompat optionsLayout;
  private AppCompatImageView cameraButton;
  private AppCompatImageView fileButton;
  private AppCompatImageView micButton;
  private AppCompatImageView sendButton;
  private LinearLayoutCompat emojiLayout;
  private TabLayout emojiTabs;
  private RtlViewPager emojiPager;

  private BinderAdapter adapter;
  private LoadingView loadingView;
  private BinderAdapter.PaginationScrollListener paginator;
  private Dialog actionDialog;
  /**
   * Position of the post under edit, or -1; it is recomputed by findEditingIndex before sendPost
   * reads it, because list positions shift as pages load.
   */
  private int editingIndex = -1;
  // The post whose menu is open: kept as the post, since older pages inserted above it while the
  // menu is open move its position.
  private PostModel selectedPost;
  /**
   * Starts at 200dp and is replaced by the measured keyboard height each time the keyboard opens,
   * so the emoji panel fills the same area.
   */
  private int emojiHeight = App.dpToPx(200);
  /**
   * Set when the user switches from the keyboard to the emoji panel; onKeyboardChanged reads it
   * when the keyboard closes to keep the panel open instead of collapsing it.
   */
  private boolean keyboardVisible = false;
  // "-1" stands for the user's own channel, where posts can be written
  private String channelId;
  /**
   * When not -1, only page 0 is ever fetched, and the toolbar uses the single-post title.
   */
  private int postId;

  /**
   * Opens the whole channel rather than a single post.
   */
  public ChannelFragment(String channelId) {
    this(channelId, DEFAULT_POST_ID_NONE);
  }

  public ChannelFragment(String channelId, int postId) {
    this.channelId = channelId;
    this.postId = postId;
  }

  /**
   * Closes the emoji panel and returns false when the panel has any height; returns true only when
   * the panel is already collapsed.
   */
  @Override public boolean handleBackPressed() {
    if (emojiLayout.getLayoutParams().height != 0) {
      emojiButton.setImageResource(R.drawable.ic_emoji);
      emojiLayout.getLayoutParams().height = 0;
      emojiLayout.requestLayout();
    } else {
      return true;
    }
    return false;
  }

  public void onNavigateBack(View v) {
    getMainActivity().onBackPressed();
  }

  @Override @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_channel, container, false);
  }

  /**
   * Turns resize-on-keyboard back on after onViewCreated turned it off, then drops the view
   * references; channelId becomes null, so no callback may read it after this.
   */
  @Override public void onDestroy() {
    App.setSoftInputResize(getMainActivity(), true);
    super.onDestroy();
    this.toolbar = null;
    this.backgroundImage = null;
    this.postList = null;
    this.emptyLayout = null;
    this.muteText = null;
    this.chatLayout = null;
    this.emojiButton = null;
    this.chatEditText = null;
    this.optionsLayout = null;
    this.cameraButton = null;
    this.fileButton = null;
    this.micButton = null;
    this.sendButton = null;
    this.emojiLayout = null;
    this.emojiTabs = null;
    this.emojiPager = null;
    this.adapter = null;
    this.loadingView = null;
    this.paginator = null;
    this.channelId = null;
    this.postId = DEFAULT_POST_ID_NONE;
  }

  /**
   * Each time the fragment is shown again, the list is emptied and the paginator reset, so the
   * reload goes through the page-0 path again, including the full-screen loader and clearing the
   * stored posts.
   */
  @Override public void onHiddenChanged(boolean hidden) {
    if (!hidden) {
      adapter.getItems().clear();
      adapter.refresh();
      paginator.resetToPage(0);
      fetchPosts();
    }
  }

  /**
   * With the keyboard open, the emoji panel is collapsed and the keyboard hidden before the
   * fragment stops.
   */
  @Override public void onStop() {
    if (getMainActivity().getSoftInputPopup().keyboardOpen) {
      this.emojiLayout.getLayoutParams().height = 0;
      emojiLayout.requestLayout();
      App.hideKeyboard(chatEditText);
    }
    super.onStop();
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    toolbar = view.findViewById(R.id.toolbar);
    backgroundImage = view.findViewById(R.id.img_background);
    postList = view.findViewById(R.id.recyclerView);
    emptyLayout = view.findViewById(R.id.layout_empty);
    muteText = view.findViewById(R.id.txt_mute);
    chatLayout = view.findViewById(R.id.layout_chat);
    emojiButton = view.findViewById(R.id.img_emoji);
    chatEditText = view.findViewById(R.id.edt_chat);
    optionsLayout = view.findViewById(R.id.layout_options);
    cameraButton = view.findViewById(R.id.img_camera);
    fileButton = view.findViewById(R.id.img_file);
    micButton = view.findViewById(R.id.img_mic);
    sendButton = view.findViewById(R.id.img_send);
    emojiLayout = view.findViewById(R.id.layout_emoji);
    emojiTabs = view.findViewById(R.id.emojiTabLayout);
    emojiPager = view.findViewById(R.id.emojiViewPager);

    // The mute flag is stored per channel under a key built from the channel id; the label shows
    // the action a tap would take, and toggleMute reads that label back to decide what to write.
    boolean muted = App.getPrefBooleanOr("m_vid_" + channelId, false);
    muteText.setText(getString(muted ? R.string.changeChannelToUnMute : R.string.changeChannelToMute));
    muteText.setVisibility(channelId.equals("-1") ? View.GONE : View.VISIBLE);
    muteText.setOnClickListener(this::toggleMute);

    // Report is always item 0; post sign, added only for the own channel, is item 1.
    // onChannelMenuSelected dispatches on these positions.
    PopupWindow popupWindow = App.createCategoryPopup(getMainActivity());
    BinderAdapter popupAdapter = App.getPopupAdapter(popupWindow);
    popupAdapter.appendItem(new ItemModel(getString(R.string.report), true));
    if (channelId.equals("-1")) {
      popupAdapter.appendItem(new ItemModel(getString(R.string.postSign), true));
    }
    popupAdapter.refresh();
    popupAdapter.setListener((v, i, p, s) -> onChannelMenuSelected(popupWindow, v, i, p, s));

    toolbar.setTitle(getString(postId == DEFAULT_POST_ID_NONE ? R.string.channel : R.string.postChannel));
    toolbar.setNavigationOnClickListener(this::onToolbarBack);
    toolbar.setOnClickListener(this::onTitleClick);
    toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(popupWindow, item));

    postList.addItemDecoration(new BinderAdapter.DividerItemDecoration(postList));
    postList.setItemAnimator(null);

    chatEditText.setShadowLayer(App.dpToPx(12), 0, 0, Color.TRANSPARENT);
    chatEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    // Only the own channel shows the composer; the list's bottom is tied to whichever bar is
    // visible, the composer or the mute text.
    chatLayout.setVisibility(channelId.equals("-1") ? View.VISIBLE : View.GONE);
    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) postList.getLayoutParams();
    params.bottomToTop = channelId.equals("-1")
        ? chatLayout.getId()
        : muteText.getId();

    // The loading view is placed over the list's parent; its retry button fetches the current page
    // again.
    loadingView = new LoadingView((ViewGroup) postList.getParent(), null);
    loadingView.setOnRetryClick(this::onRetryClick);

    ChoicePagerAdapter.NumberGridAdapter.OnItemClickListener emojiListener = this::insertEmoji;

    emojiPager.setOffscreenPageLimit(1);
    emojiPager.setPageMargin(0);
    emojiPager.setAdapter(new ChoicePagerAdapter(getChildFragmentManager(), emojiListener));
    emojiTabs.setupWithViewPager(emojiPager, true);
    emojiTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        tab.getIcon().mutate().setColorFilter(getResources().getColor(R.color.purple_500), android.graphics.PorterDuff.Mode.SRC_ATOP);
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {
        tab.getIcon().mutate().setColorFilter(getResources().getColor(R.color.dkGray), android.graphics.PorterDuff.Mode.SRC_ATOP);
      }

      @Override public void onTabReselected(TabLayout.Tab tab) {
      }
    });
    // The tabs created by setupWithViewPager are replaced with nine icon-only tabs, the first one
    // selected; the loop bound must match the length of tabIcons.
    emojiTabs.removeAllTabs();
    int[] tabIcons = {R.drawable.ic_recent, R.drawable.ic_face, R.drawable.ic_emoji_nature,
        R.drawable.ic_cup, R.drawable.ic_soccer, R.drawable.ic_car, R.drawable.ic_lightbulb,
        R.drawable.ic_tag, R.drawable.ic_flag};
    for (int iterator = 0; iterator < 9; iterator++) {
      TabLayout.Tab tab = emojiTabs.newTab();
      tab.setText(null);
      tab.setIcon(tabIcons[iterator]);
      emojiTabs.addTab(tab, iterator == 0);
    }

    // The own channel gets edit, delete, copy, share and report; other channels get copy, share
    // and report. Because positions differ between the two lists, onPostActionClick matches items
    // by title.
    actionDialog = App.createSimpleDialog(getActivity(), null);
    BinderAdapter dialogAdapter = App.getDialogAdapter(actionDialog);
    if (channelId.equals("-1")) {
      dialogAdapter.appendItem(new ItemModel(getString(R.string.edit), true));
      dialogAdapter.appendItem(new ItemModel(getString(R.string.delete), true));
    }
    dialogAdapter.appendItem(new ItemModel(getString(R.string.copy), true));
    dialogAdapter.appendItem(new ItemModel(getString(R.string.share), true));
    dialogAdapter.appendItem(new ItemModel(getString(R.string.report), true));
    dialogAdapter.setListener((v, i, p, s) -> onPostActionClick(v, i, p, s));

    adapter = new BinderAdapter(postList);
    adapter.registerBinder(new PostAdapter());
    adapter.registerBinder(new LoadingDelegate());
    adapter.setListener((v, i, p, s) -> onItemClick(v, i, p, s));
    // Page 0 is requested directly at the end of this method, so loadPage fetches only later
    // pages, and never when a single post is shown.
    paginator = new BinderAdapter.PaginationScrollListener(true) {
      @Override public void loadPage(int currentPage) {
        if (currentPage > 0 && postId == DEFAULT_POST_ID_NONE) {
          fetchPosts();
        }
      }
    };
    postList.addOnScrollListener(paginator);

    // Only the own channel takes focus and listens for keyboard changes; for other channels the
    // input stays disabled.
    if (channelId.equals("-1")) {
      chatEditText.setFocusableInTouchMode(true);
      chatEditText.requestFocus();
      addListener((isOpen, wasOpen, height) -> onKeyboardChanged(isOpen, wasOpen, height));
    } else {
      chatEditText.setEnabled(false);
      chatEditText.setFocusable(false);
    }
    emojiButton.setOnClickListener(this::onEmojiClick);
    sendButton.setOnClickListener(this::onSendClick);
    adapter.refresh();
    // Turned off here for as long as the screen exists, and turned back on in onDestroy.
    App.setSoftInputResize(getMainActivity(), false);
    fetchPosts();
    App.eventsD.observe(getViewLifecycleOwner(), this::onFooterChanged);
  }

  private void onFooterChanged(LiveDataModel ignored) {
    ViewUtils.refreshLayout((ViewGroup) postList.getParent());
  }

  private void onToolbarBack(View view) {
    getMainActivity().onBackPressed();
  }

  /**
   * Tapping the title opens the details screen only for other channels, not the own one.
   */
  private void onTitleClick(View view) {
    if (!channelId.equals("-1"))
      getMainActivity().addFragment(new VendorDetailFragment(channelId), null, true);
  }

  /**
   * Shows the channel popup 8dp in from the start and 8dp below the status bar; returns true only
   * for the more item, leaving other items unhandled.
   */
  private boolean onMenuItemSelected(PopupWindow popupWindow, MenuItem item) {
    if (item.getItemId() == R.id.item_more) {
      View parent = (View) postList.getParent();
      int left = App.dpToPx(8);
      int top = App.getStatusBarHeight() + App.dpToPx(8);
      popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.START, left, top);
      return true;
    } else {
      return false;
    }
  }

  private void onRetryClick(View view) {
    fetchPosts();
  }

  /**
   * A tap on a post's text passes the tapped link in the view's tag. Strings matching LINK_PATTERN
   * have "@" removed and open the details screen as a Uri; anything else goes to openContact. A
   * tap on a loading row fetches again.
   */
  private void onItemClick(View view, BaseModel baseModel, int position, boolean state) {
    int id = view.getId();
    if (id == R.id.txt_text) {
      String url = (String) view.getTag();
      if (EmojiTextView.LINK_PATTERN.matcher(url).matches()) {
        url = url.replace("@", "").trim();
        getMainActivity().addFragment(new VendorDetailFragment(Uri.parse(url)), null, true);
      } else {
        App.openContact(getMainActivity(), url);
      }
      return;
    }
    if (baseModel instanceof LoadingModel) {
      fetchPosts();
      return;
    }
    if (baseModel instanceof PostModel) {
      PostModel postModel = (PostModel) baseModel;
      if (postModel.getState() == -1) {
        // Retrying a post that never got a server id sends it as new (option 0). A post with an id
        // is resent with OPTION_EDIT.
        sendPost(postModel, postModel.getId() == DEFAULT_POST_ID_NONE ? OPTION_NEW : OPTION_EDIT);
      } else if (postModel.getState() == 0) {
        selectedPost = postModel;
        actionDialog.show();
      }
    }
  }

  /**
   * Acts on selectedPost according to the title of the chosen item, and dismisses the dialog first
   * whichever item was chosen.
   */
  private void onPostActionClick(View ignored0, @Nullable BaseModel baseModel, int ignored1, boolean ignored2) {
    actionDialog.dismiss();
    ItemModel itemModel = (ItemModel) baseModel;
    PostModel postModel = selectedPost;
    // Any earlier edit still open is put back to state 0 first, so at most one post holds state 2
    // when findEditingIndex looks for it later.
    if (TextUtils.equals(itemModel.getTitle(), getString(R.string.edit))) {
      editingIndex = findEditingIndex();
      if (editingIndex != DEFAULT_POST_ID_NONE) {
        ((PostModel) adapter.getItems().get(editingIndex)).setState(0);
        adapter.refresh();
        editingIndex = 0;
      }
      // selectedPost was set when the post was tapped, and it becomes the post under edit (state
      // 2), at its position now. Its text is loaded into the input.
      editingIndex = adapter.getItems().indexOf(postModel);
      postModel.setState(2);
      adapter.refresh();
      chatEditText.setText(postModel.getText());
    } else if (TextUtils.equals(itemModel.getTitle(), getString(R.string.delete))) {
      // The post is marked -2 at once and removed from the list only when the server confirms the
      // delete. In sendPost no state branch matches -2 and sendsInput is false, so the input and
      // any open edit stay as they were.
      postModel.setState(-2);
      adapter.refresh();
      sendPost(postModel, OPTION_DELETE);
    } else if (TextUtils.equals(itemModel.getTitle(), getString(R.string.copy))) {
      // For a post with an owner name, the text gets the sign (if there is one) and a footer with
      // the owner name. The channel id and post id are joined as strings, so channel "12" and post
      // 34 give "1234".
      String text = "";
      if (!TextUtils.isEmpty(postModel.getOwnerName())) {
        String sharedText = "\n\n\ud83d\udce3 \u06a9\u0627\u0646\u0627\u0644 \"" + postModel.getOwnerName()
            + "\" \u062f\u0631 \u0645\u0646\u0634\u06cc\u200c\u0627\u064e\u067e.\n" + postModel
            .getChannelId() + postModel.getId();
        text = postModel.getText() + (TextUtils.isEmpty(postModel.getSign()) ? "" : "\n\n" + postModel
            .getSign()) + sharedText;
      } else {
        text = postModel.getText();
      }
      App.copyToClipboard(text);
      Toast.makeText(getAttachedContext(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
    } else if (TextUtils.equals(itemModel.getTitle(), getString(R.string.share))) {
      // Builds the same text as copy and hands it to an app that accepts a plain-text ACTION_SEND.
      String message = "";
      if (!TextUtils.isEmpty(postModel.getOwnerName())) {
        String sharedText = "\n\n\ud83d\udce3 \u06a9\u0627\u0646\u0627\u0644 \"" + postModel.getOwnerName()
            + "\" \u062f\u0631 \u0645\u0646\u0634\u06cc\u200c\u0627\u064e\u067e.\n" + postModel
            .getChannelId() + postModel.getId();
        message = postModel.getText() + (TextUtils.isEmpty(postModel.getSign()) ? "" : "\n\n" + postModel
            .getSign())
            + sharedText;
      } else {
        message = postModel.getText();
      }
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(sendIntent);
    } else if (TextUtils.equals(itemModel.getTitle(), getString(R.string.report))) {
      ApiRepository.create(ChannelFragment.this)
          .report(getMainActivity(), channelId, "post:" + postModel.getId());
    }
  }

  /**
   * Only ItemModel rows are handled; position 0 reports the whole channel and position 1 opens the
   * post-sign screen, which exists only for the own channel.
   */
  private void onChannelMenuSelected(PopupWindow popupWindow, View view, @Nullable BaseModel baseModel, int position, boolean state) {
    if (baseModel instanceof ItemModel) {
      popupWindow.dismiss();
      ItemModel itemModel = (ItemModel) baseModel;
      if (position == 0) {
        ApiRepository.create(ChannelFragment.this)
            .report(getMainActivity(), channelId, "channel");
      } else if (position == 1) {
        getMainActivity().addFragment(new PostSignFragment(), null, true);
      }
    }
  }

  /**
   * Every keyboard change hides the empty view. On open, the panel takes the keyboard's height so
   * it sits under it, and keyboardVisible is cleared. On close, if the user had switched to emoji,
   * the panel stays and the icon becomes a keyboard; otherwise the panel collapses.
   */
  private void onKeyboardChanged(boolean isOpen, boolean isHalfOpen, int keyboardHeight) {
    emptyLayout.setVisibility(View.GONE);
    if (isOpen) {
      keyboardVisible = false;
      emojiHeight = keyboardHeight;
      emojiLayout.getLayoutParams().height = emojiHeight;
      emojiLayout.requestLayout();
      emojiButton.setImageResource(R.drawable.ic_emoji);
    } else if (keyboardVisible) {
      emojiButton.setImageResource(R.drawable.ic_keyboard);
    } else {
      emojiLayout.getLayoutParams().height = 0;
      emojiLayout.requestLayout();
      emojiButton.setImageResource(R.drawable.ic_emoji);
    }
  }

  private void onSendClick(View view) {
    // With no edit in progress this creates a new post. Otherwise it saves the post under edit,
    // at editingIndex as found again now.
    editingIndex = findEditingIndex();
    // An index of -1 gives a null post and OPTION_NEW; an index of 3 passes item 3 with
    // OPTION_EDIT.
    sendPost(editingIndex != -1 ? (PostModel) adapter.getItems().get(editingIndex) : null, editingIndex == -1 ? OPTION_NEW : OPTION_EDIT);
  }

  /**
   * The position of the post under edit (state 2), or -1 when none is. Older pages and their
   * progress rows are inserted above it and removed after edit was chosen, so editingIndex is
   * found again from the post's state before it is read.
   */
  private int findEditingIndex() {
    // Linear scan; the first post in state 2 is returned.
    for (int i = 0; i < adapter.getItems().size(); i++) {
      BaseModel item = adapter.getItems().get(i);
      if (item instanceof PostModel && ((PostModel) item).getState() == 2) {
        return i;
      }
    }
    return DEFAULT_POST_ID_NONE;
  }

  private void onEmojiClick(View view) {
    toggleEmoji();
  }

  /**
   * With the keyboard open, it hides the keyboard and flags keyboardVisible, so the panel sized on
   * open stays. With the panel collapsed, it expands the panel to emojiHeight. Otherwise it brings
   * the keyboard back over the open panel.
   */
  private void toggleEmoji() {
    if (getMainActivity().getSoftInputPopup().keyboardOpen) {
      keyboardVisible = true;
      App.hideKeyboard(chatEditText);
      emojiButton.setImageResource(R.drawable.ic_keyboard);
    } else if (emojiLayout.getLayoutParams().height == 0) {
      keyboardVisible = true;
      emojiLayout.getLayoutParams().height = emojiHeight;
      emojiLayout.requestLayout();
      emojiButton.setImageResource(R.drawable.ic_keyboard);
    } else {
      App.showKeyboard(chatEditText);
      emojiButton.setImageResource(R.drawable.ic_emoji);
    }
  }

  /**
   * Decides by the current label: if the label offers unmute it stores false, and if it offers
   * mute it stores true; the label then flips to the opposite action.
   */
  private void toggleMute(View view) {
    if (muteText.getText().equals(getString(R.string.changeChannelToUnMute))) {
      App.putPrefBoolean("m_vid_" + channelId, false);
      muteText.setText(getString(R.string.changeChannelToMute));
    } else if (muteText.getText().equals(getString(R.string.changeChannelToMute))) {
      App.putPrefBoolean("m_vid_" + channelId, true);
      muteText.setText(getString(R.string.changeChannelToUnMute));
    }
  }

  /**
   * Appends the converted emoji to the end of the whole text, not at the cursor, by replacing the
   * input's text.
   */
  private void insertEmoji(TextView view, int position) {
    chatEditText.setText(chatEditText.getText() + ViewUtils.toEmojiText(view.getText().toString()));
  }

  /**
   * Page 0 shows the full-screen loader and later pages add a progress row. The same paginator
   * page number is read again inside the callbacks, so it decides which path the response takes.
   */
  private void fetchPosts() {
    // A single post has only page 0.
    if (paginator.getCurrentPage() > 0 && postId != DEFAULT_POST_ID_NONE) {
      return;
    }
    if (paginator.getCurrentPage() > 0) {
      adapter.addLoading(true);
    } else {
      loadingView.showLoading();
    }
    ApiRepository.create(ChannelFragment.this)
        .channelPost(channelId, postId, paginator.getCurrentPage())
        .execute(new ApiRepository.ApiCallback() {
          @Override public void onSuccess(JsonElement body) {
            if (paginator.getCurrentPage() > 0) {
              adapter.removeProgress();
            } else {
              loadingView.showContent();
              // A successful page 0 clears the locally stored posts.
              DbRepository.create(getViewLifecycleOwner()).deleteAllPosts(null);
            }
            if (paginator.getCurrentPage() == 0 && !channelId.equals("-1")) {
              // On the first page of another channel, saved-vendor observers are told that
              // something changed.
              App.savedVendorsChanged.setValue(null);
            }
            JsonArray jsonArray = body.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
              // Each item is inserted at index 0 in array order, so the last element ends up on
              // top: [a, b, c] gives c, b, a above any existing rows.
              adapter.addItemAt(0, App.parseJson(jsonArray.get(i), PostModel.class));
            }
            // Item 0 is now the last element of the page-0 array, and the toolbar title and
            // subtitle are taken from it.
            if (paginator.getCurrentPage() == 0 && !channelId.equals("-1") && jsonArray.size() > 0) {
              PostModel postModel = (PostModel) adapter.getItems().get(0);
              toolbar.setTitle(postModel.getOwnerName());
              toolbar.setSubtitle(postModel.getDesc());
            }
            // Later pages report a range inserted at 0, so the rows already shown keep their
            // places. Page 0 refreshes the whole list and scrolls to the newest post at the
            // bottom.
            if (paginator.getCurrentPage() > 0 && jsonArray.size() > 0) {
              adapter.notifyItemRangeInserted(0, jsonArray.size());
            } else if (paginator.getCurrentPage() == 0 && jsonArray.size() > 0) {
              adapter.refresh();
              postList.scrollToPosition(adapter.getItemCount() - 1);
            }
            // The empty view is shown only for the own channel, and only when no rows are left.
            if (channelId.equals("-1")) {
              emptyLayout.setVisibility(adapter.getItems().size() != 0 ? View.GONE : View.VISIBLE);
            }
          }

          @Override public void onError(Throwable err) {
            if (paginator.getCurrentPage() > 0) {
              // Later pages show an error row; tapping it reaches onItemClick's loading branch,
              // which fetches the same page again.
              adapter.addError(true);
            } else {
              loadingView.showError();
            }
          }
        });
  }

  /**
   * Sends a new post (null post), resends a failed one (state -1), saves the post under edit
   * (state 2), or deletes one, with option telling the server which.
   */
  private void sendPost(final PostModel post, int option) {
    Editable text = chatEditText.getText();
    PostModel postModel = post;
    // Only a new post and the post under edit take the input's text; a retry or a delete leaves
    // what is typed there, and the edit in progress.
    boolean sendsInput = post == null || post.getState() == 2;

    // A new post gets id -1 and state 1 and is appended at the bottom; blank input creates
    // nothing.
    if (postModel == null && App.isNonBlankText(text)) {
      postModel = new PostModel();
      postModel.setId(DEFAULT_POST_ID_NONE);
      postModel.setState(1);
      postModel.setText(text.toString());
      adapter.appendItem(postModel);
      postList.scrollToPosition(adapter.getItemCount() - 1);
    } else if (postModel != null && postModel.getState() == -1) {
      postModel.setState(1);
    } else if (postModel != null && postModel.getState() == 2) {
      // Blank or unchanged text ends the edit without a request: editing "hi" and sending "hi"
      // only returns the post to state 0 and clears the input.
      if (!App.isNonBlankText(text) || TextUtils.equals(text, postModel.getText())) {
        postModel.setState(0);
        adapter.refresh();
        chatEditText.setText("");
        editingIndex = DEFAULT_POST_ID_NONE;
        return;
      } else {
        postModel.setState(1);
        postModel.setText(text.toString());
      }
    }
    adapter.refresh();

    if (sendsInput) {
      chatEditText.setText("");
      editingIndex = DEFAULT_POST_ID_NONE;
    }

    // Blank input with no post sends nothing, though the input was already cleared above.
    if (postModel == null) {
      return;
    }

    // The callbacks settle this same object, even if the list has moved it.
    final PostModel pending = postModel;
    ApiRepository.create(ChannelFragment.this)
        .post(postModel, option)
        .execute(new ApiRepository.ApiCallback() {
          @Override public void onSuccess(JsonElement body) {
            JsonObject details = body.getAsJsonObject();
            // A body carrying "errMessage" counts as a failure even though the call succeeded. As
            // in onError, a refused delete returns the post to state 0; any other post goes to
            // state -1, and tapping it resends it.
            if (details.has("errMessage")) {
              pending.setState(option == OPTION_DELETE ? 0 : -1);
            } else {
              // Only a new post (id -1) takes its id, date and time from the response, with its
              // seen count starting at 0.
              if (pending.getId() == DEFAULT_POST_ID_NONE) {
                pending.setId(details.get("id").getAsInt());
                pending.setSeen(0);
                pending.setDate(details.get("date").getAsString());
                pending.setTime(details.get("time").getAsString());
              }
              pending.setState(0);
              if (option == OPTION_DELETE) {
                // A delete leaves the list only after the server confirms it.
                adapter.getItems().remove(pending);
              }
            }
            adapter.refresh();
          }

          @Override public void onError(Throwable err) {
            // A failed delete returns the post to state 0; any other failure sets state -1, and
            // tapping the post resends it.
            if (option == OPTION_DELETE) {
              pending.setState(0);
            } else {
              pending.setState(-1);
            }
            adapter.refresh();
          }
        });
  }
}
