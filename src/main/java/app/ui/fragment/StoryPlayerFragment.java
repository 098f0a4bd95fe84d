/*
 * Plays a list of stories in a ViewPager, one StoryFragment per page, with a cube-like rotation
 * between pages. onViewCreated builds the pager and adapter, gives the adapter a copy of the story
 * list, opens the page for startIndex and attaches a touch listener. A press on the pager pauses
 * every StoryPlayerProgressView found in it, and a release or cancel resumes them, without
 * consuming the event, so swiping still works.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.view.StoryPlayerProgressView;

import app.model.BaseModel;
import app.model.StoryModel;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class StoryPlayerFragment extends BaseFragment {

    private List<BaseModel> stories;
    /**
     * An index into stories itself: page p shows stories[p + 1], so startIndex 3 opens page 2,
     * which shows stories.get(3).
     */
    private int startIndex;
    private ViewPager pager;
    private StoryPagerAdapter pagerAdapter;

    public StoryPlayerFragment(List<BaseModel> stories, int startIndex) {
        this.stories = stories;
        this.startIndex = startIndex;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_story_player, container, false);
    }

    /**
     * ACTION_DOWN pauses all progress views and ACTION_UP or ACTION_CANCEL (a parent took the
     * gesture) resumes them. Other actions change nothing, and the event is never consumed.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (StoryPlayerProgressView view : findViewsOfType(pager, StoryPlayerProgressView.class)) {
                view.pause();
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            for (StoryPlayerProgressView view : findViewsOfType(pager, StoryPlayerProgressView.class)) {
                view.resume();
            }
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the listener from the pager before clearing the field.
        pager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        pager = view.findViewById(R.id.viewPager);
        pagerAdapter = new StoryPagerAdapter(getChildFragmentManager());

        // Keeps one page on each side ready, so the neighbour is laid out while the rotation runs.
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(0);
        // Reverse drawing order is on, so during a swipe the two rotating pages overlap in the
        // order the cube effect needs.
        pager.setPageTransformer(true, new CubePageTransformer());
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);

        // The adapter gets its own list, so later changes to the caller's list do not reach the
        // pager.
        List<BaseModel> items = new ArrayList<>();
        items.addAll(stories);
        pagerAdapter.setStories(items);

        App.setSoftInputResize(getMainActivity(), true);

        pager.setCurrentItem(startIndex - 1, false);
        // The page listener is called directly, so the starting page gets the same handling as a
        // page reached by swiping.
        pageChangeListener.onPageSelected(pager.getCurrentItem());
        pager.setOnTouchListener(new StoryTouchListener(this));
    }

    public ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The result of handleTouch is ignored and false is returned, so the pager keeps getting the
     * event.
     */
    public boolean dispatchTouch(View v, MotionEvent event) {
        handleTouch(v, event);
        return false;
    }

    public static final class CubePageTransformer implements ViewPager.PageTransformer {

        public final static float ANGLE_90 = 90.0f;
        public final static float ANGLE_60 = 60.0f;
        public final static float ANGLE_45 = 45.0f;

        /**
         * Degrees of rotation at a full page offset; the no-argument constructor uses 45.
         */
        public float angle = ANGLE_45;

        public CubePageTransformer() {}

        public CubePageTransformer(float angle) {
            this.angle = angle;
        }

        @Override
        public void transformPage(@NonNull View page, float position) {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // A page at or left of center hinges on its right edge; with angle 45, position -0.5
            // gives a rotation of -22.5 degrees, and pages further left than -1 keep rotating (-2
            // gives -90).
            if (position <= 0f) {
                page.setPivotX(pageWidth);
                // Integer division, so an odd height such as 1001 puts the pivot at 500.
                page.setPivotY(pageHeight / 2);
                page.setRotationY(angle * position);

            } else if (position <= 1f) {
                page.setPivotX(0);
                page.setPivotY(pageHeight / 2);
                page.setRotationY(angle * position);

            } else {
                // Pages further right than one width are reset flat, so their rotation from an
                // earlier swipe does not stay.
                page.setRotationY(0);
            }
        }

    }

    public static final class StoryPagerAdapter extends FragmentStatePagerAdapter {
        private List<BaseModel> stories;

        public StoryPagerAdapter(@NonNull FragmentManager fm) {
            // Only the visible page's fragment is resumed; its neighbours stay created but paused.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        // The first entry of the list gets no page of its own.
        @Override
        public int getCount() {
            return stories == null ? 0 : stories.size() - 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Page p builds its fragment from entry p + 1, and every entry after the first must be
            // a StoryModel or the cast fails.
            return stories == null ? new Fragment() : new StoryFragment((StoryModel) stories.get(position + 1));
        }

        public void setStories(List<BaseModel> stories) {
            this.stories = stories;
            // Makes the pager read the count again and rebuild its pages for the new list.
            notifyDataSetChanged();
        }
    }

}
