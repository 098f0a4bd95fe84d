/*
 * Opens the app from outside. A browsable view link is resolved through the package manager to the
 * main activity. After login it must land on the vendor's page, while the same link before login
 * leaves the login screen in place. Notification taps carry a clickMode and a clickAction: mode 1
 * opens the channel whose id is the action, and mode 0 switches the home tab the action names.
 * Mode 0 without an action keeps the current tab.
 */
package co.telvoria.daftarche;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.ui.fragment.ChannelFragment;
import app.ui.fragment.LoginFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.VendorDetailFragment;
import co.telvoria.daftarche.ui.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app from a shared link or a notification. */
public class LinksTest extends AppTestCase {
	/**
	 * Builds only the extras of a notification tap; the intent names no action or component of its
	 * own.
	 */
	private static Intent notification(int clickMode, String clickAction) {
		return new Intent().putExtra("clickMode", clickMode).putExtra("clickAction", clickAction);
	}

	@Test
	public void aSharedLinkOpensThatVendorsPage() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/dr.ahmadi"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving through the package manager also checks the manifest's intent filter, not just
		// how the activity handles the link.
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
		loginAs("09123333333");
		launch(link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name));
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> shows("دکتر سارا احمدی"));
	}

	@Test
	public void aLinkBeforeLoginLeavesTheLoginScreen() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/dr.ahmadi")));
		// One second of idling gives the link's handling time to move away. Finding the login
		// screen still on top then shows it did not.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(top() instanceof LoginFragment);
	}

	@Test
	public void aNotificationOpensAChannelOrSwitchesTheHomeTab() {
		loginAs("09123333333");
		launch(notification(1, "381920475610234"));
		waitForScreen(ChannelFragment.class);
		waitUntil("the channel's posts", () -> shows("مطب روز پنجشنبه تعطیل است."));
		activity().onBackPressed();
		waitForScreen(MainFragment.class);

		ViewPager2 pager = find(R.id.viewPager);
		String[] actions = {"open_contacts_tab", "open_suggestion_tab", "open_my_daftarche_tab"};
		// The order 0, 2, 1 makes each switch differ from the tab before it. It ends on tab 1,
		// which the no-action check then expects unchanged.
		for (int tab : new int[]{0, 2, 1}) {
			// newIntent delivers to the running activity, as for a notification tapped while the
			// app is open.
			controller.newIntent(notification(0, actions[tab]));
			waitUntil("tab " + tab, () -> pager.getCurrentItem() == tab);
		}
		// A notification of mode 0 without an action leaves the tab as it is.
		controller.newIntent(new Intent().putExtra("clickMode", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
	}
}
