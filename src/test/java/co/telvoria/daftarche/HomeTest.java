/*
 * Drives the home screen after a login. It checks the three tabs, and that the search button, the
 * search menu item and the account menu item each open their screen and return home on back. It
 * checks that the channel button shows only after the contacts tab is chosen. Two more tests cover
 * the starting tab when the reachability host cannot be resolved, and the back order from another
 * tab: first to suggestions, then out of the activity.
 */
package co.telvoria.daftarche;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.ui.fragment.ChannelFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestCase {
	/**
	 * Logs in, launches and waits for home, so each test starts from the same pager.
	 */
	private ViewPager2 home() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		return find(R.id.viewPager);
	}

	/** Opens a screen from home, then goes back to home. */
	private void opensAndReturns(Runnable tap, Class<? extends androidx.fragment.app.Fragment> screen) {
		tap.run();
		// Waits for the opened screen before pressing back, so the back press leaves that screen
		// and not home.
		waitForScreen(screen);
		activity().onBackPressed();
		waitForScreen(MainFragment.class);
	}

	@Test
	public void homeShowsThreeTabsOnSuggestionsAndItsButtonsAndMenuOpenTheirScreens() {
		ViewPager2 pager = home();
		TabLayout tabs = find(R.id.tabLayout);
		assertEquals(3, tabs.getTabCount());
		assertEquals("مخاطبین", tabs.getTabAt(0).getText().toString());
		assertEquals("پیشنهادها", tabs.getTabAt(1).getText().toString());
		assertEquals("پزشکان", tabs.getTabAt(2).getText().toString());
		assertEquals(MainFragment.TAB_SUGGESTION, pager.getCurrentItem());

		opensAndReturns(() -> find(R.id.fab_search).performClick(), SearchFragment.class);
		opensAndReturns(() -> clickMenuItem(R.id.item_search), SearchFragment.class);
		opensAndReturns(() -> clickMenuItem(R.id.item_my), MyFragment.class);

		View channel = find(R.id.fab_channel);
		// The channel button starts hidden on the suggestions tab. The wait below lets the tab
		// change reach it before the visibility is checked.
		assertEquals(View.GONE, channel.getVisibility());
		tabs.getTabAt(MainFragment.TAB_CONTACTS).select();
		waitUntil("the channel button of the user's own page", () -> channel.getVisibility() == View.VISIBLE);
		opensAndReturns(channel::performClick, ChannelFragment.class);
	}

	@Test
	public void withoutInternetHomeOpensOnContacts() {
		// setProperty returns the previous value, which the finally block puts back so later tests
		// reach their host again.
		String host = System.setProperty("daftarche.reachableHost", "unreachable.invalid");
		try {
			assertEquals(MainFragment.TAB_CONTACTS, home().getCurrentItem());
		} finally {
			System.setProperty("daftarche.reachableHost", host);
		}
	}

	@Test
	public void backFromAnotherTabGoesToSuggestionsThenLeaves() {
		ViewPager2 pager = home();
		// Switches without animation, so the first back press already sees the contacts tab as
		// current.
		pager.setCurrentItem(MainFragment.TAB_CONTACTS, false);
		idle();
		// The first back press only returns the pager to suggestions, and the activity stays open.
		// The second one finishes it.
		activity().onBackPressed();
		idle();
		assertEquals(MainFragment.TAB_SUGGESTION, pager.getCurrentItem());
		assertFalse(activity().isFinishing());
		activity().onBackPressed();
		assertTrue(activity().isFinishing());
	}
}
