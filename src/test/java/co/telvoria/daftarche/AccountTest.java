/*
 * Drives the account screen end to end against the stub server. Seeded users, picked by phone
 * number, give different headers and option rows. Each test opens the screen through
 * AccountTestCase's helpers, checks the header figures or the option titles, taps rows and
 * confirms which fragment each one opens, returning to the account screen after each. The last
 * test counts how often the create-a-profile prompt comes back across visits.
 */
package co.telvoria.daftarche;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model.OptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.CommentManagerFragment;
import app.ui.fragment.InviteFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.PooyeshFormFragment;
import app.ui.fragment.PooyeshVerifyFragment;
import app.ui.fragment.ReportFragment;
import app.ui.fragment.ReserveAdFragment;
import app.ui.fragment.SimChargeFragment;
import app.ui.fragment.StoryManagerFragment;
import app.ui.fragment.UserSettingsFragment;
import app.ui.fragment.VendorDetailFragment;
import app.ui.fragment.VendorManagerFragment;
import app.ui.fragment.WalletFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen (home's toolbar "my"): its header, its option rows and the "create a profile" prompt. */
public class AccountTest extends AccountTestCase {
	private List<String> options() {
		// Only OptionModel items are collected, so the header is skipped. In these tests, option
		// index i is at adapter position i + 1.
		List<String> titles = new ArrayList<>();
		for (Object m : ((BinderAdapter) accountRows().getAdapter()).getItems())
			if (m instanceof OptionModel)
				titles.add(((OptionModel) m).getTitle());
		return titles;
	}

	private View row(int position) {
		// The RecyclerView creates holders only for rows near the visible window, so the test
		// scrolls first and then waits for a layout pass to produce the holder.
		accountRows().scrollToPosition(position);
		waitUntil("row " + position, () -> accountRows().findViewHolderForAdapterPosition(position) != null);
		return accountRows().findViewHolderForAdapterPosition(position).itemView;
	}

	/** Waits for the screen, lets it settle, then goes back to the account screen. */
	private void opens(Class<? extends Fragment> screen) {
		waitForScreen(screen);
		// Gives the opened screen one simulated second to run its delayed work before it is
		// popped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity().popFragments(false);
		// Waiting here matters because accountRows() reads from top(); reading rows before the
		// account screen is back on top would find the wrong list.
		waitForScreen(MyFragment.class);
	}

	/** The "create a profile" prompt, if it shows now. */
	private AlertDialog prompt() {
		// Every dialog shown so far is scanned and matched by its message text, because a later
		// dialog may hide the prompt from getLatestDialog. Returns null while no such prompt is
		// showing.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			View message = dialog.findViewById(android.R.id.message);
			if (dialog.isShowing() && message != null && !textViews(message, activity().getString(R.string.msg_addProfile)).isEmpty())
				return (AlertDialog) dialog;
		}
		return null;
	}

	@Test
	public void theHeaderShowsTheUsersFiguresAndEachRowOpensItsScreen() {
		// The 20,000 top-up is what the header's fourth figure shows, with grouping separators.
		topUp("09121111111", 20000);
		loginAs("09121111111");
		launch();
		openAccount();
		View header = row(0);
		assertTrue(textViews(header, "سارا احمدی").size() > 0);
		assertTrue(textViews(header, "دکتر سارا احمدی").size() > 0);
		TabLayout figures = header.findViewById(R.id.tabLayout);
		assertEquals("1", figures.getTabAt(0).getText().toString());
		assertEquals("3", figures.getTabAt(1).getText().toString());
		assertEquals("2", figures.getTabAt(2).getText().toString());
		assertEquals("20,000", figures.getTabAt(3).getText().toString());
		// Not a verifier, and ads not hidden: no verifications row, an ads row.
		assertFalse(options().contains(activity().getString(R.string.verifications)));
		assertEquals(activity().getString(R.string.adsReserve), options().get(1));
		Class<?>[] screens = {VendorManagerFragment.class, ReserveAdFragment.class, StoryManagerFragment.class,
				WalletFragment.class, SimChargeFragment.class, PooyeshFormFragment.class, InviteFragment.class,
				VendorDetailFragment.class, ReportFragment.class};
		// Row i + 1 must open screens[i]: rows 1 to 9 in order, from the vendor manager to the
		// report screen.
		for (int i = 0; i < screens.length; i++) {
			row(i + 1).performClick();
			//noinspection unchecked
			opens((Class<? extends Fragment>) screens[i]);
		}
		// The tenth row starts a share intent instead of a screen, so the test checks the started
		// activity.
		row(10).performClick();
		Intent share = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("app.example/dl"));
		// The header's edit icon opens the settings; its comments and wallet figures open their screens.
		row(0).findViewById(R.id.img_edit).performClick();
		opens(UserSettingsFragment.class);
		((TabLayout) row(0).findViewById(R.id.tabLayout)).getTabAt(2).select();
		opens(CommentManagerFragment.class);
		((TabLayout) row(0).findViewById(R.id.tabLayout)).getTabAt(3).select();
		opens(WalletFragment.class);
	}

	@Test
	public void aVerifierHasTheVerificationsRowAndHiddenAdsDropTheAdsRow() {
		loginAs("09122222222");
		launch();
		openAccount();
		waitUntil("the create-a-profile prompt", () -> prompt() != null);
		// This user gets the prompt, and it covers the rows until it is dismissed with the
		// negative button.
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(12, options().size());
		// The verifications option takes index 1, which pushes the ads row from position 2 to
		// position 3.
		assertEquals(activity().getString(R.string.verifications), options().get(1));
		row(2).performClick();
		opens(PooyeshVerifyFragment.class);
		row(3).performClick();
		opens(ReserveAdFragment.class);
		// Ads hidden, not a verifier: the rows after the vendor manager move up and still open their screens.
		controller.pause().stop().destroy();
		loginAs("09125555555");
		launch();
		openAccount();
		assertEquals(10, options().size());
		assertFalse(options().contains(activity().getString(R.string.adsReserve)));
		// Without the ads row, the story manager and the wallet move from positions 3 and 4 up to
		// 2 and 3.
		row(2).performClick();
		opens(StoryManagerFragment.class);
		row(3).performClick();
		opens(WalletFragment.class);
	}

	@Test
	public void theCreateProfilePromptShowsAtMostThreeTimes() {
		loginAs("09123333333");
		launch();
		for (int time = 1; time <= 4; time++) {
			// Clearing the record of shown dialogs makes prompt() see only this visit's dialog.
			ShadowDialog.reset();
			openAccount();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (time <= 3) {
				assertTrue("prompt " + time, prompt() != null);
				// The first two visits decline. The third accepts, which opens the vendor manager,
				// and the fourth visit must then show no prompt.
				prompt().getButton(time == 3 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				if (time == 3)
					opens(VendorManagerFragment.class);
			} else {
				assertTrue(prompt() == null);
			}
			// Each visit ends back on home, so openAccount() starts from MainFragment the next
			// time.
			activity().popFragments(false);
			waitForScreen(MainFragment.class);
		}
	}
}
