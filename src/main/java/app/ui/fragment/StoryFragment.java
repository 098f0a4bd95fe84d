package app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.NetImageView;
import co.telvoria.daftarche.ui.view.StoryPlayerProgressView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;

import app.model.StoryModel;
import app.ui.base.BaseFragment;

/**
 * One page of StoryPlayerFragment. It shows the story (its image with the caption, or its text on
 * its colour) under its owner's name and picture, and runs the progress bar while the page is the
 * current one. When the bar is full the player moves to the next page, or closes after the last.
 */
public class StoryFragment extends BaseFragment {
    private static final long STORY_DURATION = 5000;

    private final StoryModel story;
    private StoryPlayerProgressView progressView;

    public StoryFragment(StoryModel story) {
        this.story = story;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_story, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        NetImageView profileImage = view.findViewById(R.id.img_profile);
        TextView nameText = view.findViewById(R.id.txt_title);
        AppCompatImageView storyImage = view.findViewById(R.id.img_image);
        TextView storyText = view.findViewById(R.id.txt_text);
        progressView = view.findViewById(R.id.progressView);

        toolbar.setNavigationOnClickListener(new BackButtonListener(this));
        toolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));
        nameText.setText(story.getName());
        toolbar.setSubtitle(story.getDate());
        profileImage.setCircleCrop(true).setUrlWithTitle(story.getProfile(), story.getName()).scheduleLoad();

        // Stories with a link are image stories, as in the story rings.
        if (App.isNonBlankString(story.getShareLink())) {
            Glide.with(storyImage).load(story.getShareLink()).into(storyImage);
            storyText.setText(story.getCaption());
            storyText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            storyText.setText(story.getText());
            view.setBackgroundColor(TextUtils.isEmpty(story.getColor()) ? App.colorForKey(story.getText()) : Color.parseColor(story.getColor()));
        }
        progressView.setOnFinishedListener(this::showNext);
    }

    @Override
    public void onFirstResume() {
        createRepository().addSeenStory(story.getId()).execute(null);
    }

    /**
     * Only the current page is resumed by the player's adapter, so only its story runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressView.start(STORY_DURATION);
    }

    @Override
    public void onPause() {
        progressView.pause();
        super.onPause();
    }

    public void onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.item_report)
            createRepository().report(getMainActivity(), Integer.toString(story.getVendorId()), "story:" + story.getId());
    }

    private void showNext() {
        // The player's touch handling resumes every bar, so a page that is not current ignores its own.
        if (!isResumed())
            return;
        ViewPager pager = (ViewPager) getView().getParent();
        if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        else
            pressBack();
    }
}
