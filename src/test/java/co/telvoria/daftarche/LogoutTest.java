/*
 * Logs out through the last row of the account screen and checks what is cleared. That covers the
 * stored phone, every preference but the one key the fresh start writes, the cached vendors, the
 * messaging token, and each screen above login. Back then finishes the activity. A second test
 * logs in again after logging out and reaches home with the phone stored.
 */
package co.telvoria.daftarche;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.base.BaseFragment;
import app.ui.fragment.LoginFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends AppTestCase {
	/**
	 * Reads page 0 of the local vendor cache, blocking on an io thread so the database is not
	 * queried on the main thread.
	 */
	private static int cachedVendors() {
		return App.getDao().getVendorsPage(0).subscribeOn(Schedulers.io()).blockingGet().size();
	}

	/** Taps the last row of the account screen, and waits for the login screen it leads to. */
	private void logOut() {
		clickMenuItem(R.id.item_my);
		waitForScreen(MyFragment.class);
		RecyclerView rows = find(R.id.recyclerView);
		// Waits for more than ten rows before taking the last one, so the tap lands on the end of
		// a fully loaded list.
		waitUntil("the account rows", () -> rows.getAdapter().getItemCount() > 10);
		int last = rows.getAdapter().getItemCount() - 1;
		// Scrolls first so the last row has a view holder that clickRow can tap.
		rows.scrollToPosition(last);
		clickRow(rows, last);
		waitForScreen(LoginFragment.class);
	}

	@Test
	public void theLastRowOfMyAccountLogsOutToTheLoginScreen() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		waitUntil("the contacts cached", () -> cachedVendors() > 0);
		// Reads the token before logout so the test can see that a different one exists
		// afterwards.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		logOut();
		assertNull(App.getStoredPhone());
		// Only one key is left, the one the fresh start writes, so each other preference must have
		// been cleared.
		assertEquals("[i]", App.getPreferences().getAll().keySet().toString()); // only what the new start writes
		assertEquals(0, cachedVendors());
		assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
		assertEquals(0, activity().getFragmentCount());
		for (Fragment f : activity().getSupportFragmentManager().getFragments())
			assertFalse(f instanceof BaseFragment && !(f instanceof LoginFragment));
		activity().onBackPressed();
		assertTrue(activity().isFinishing());
	}

	@Test
	public void aUserLogsInAgainAfterLoggingOut() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		logOut();
		String code = requestCode("09121111111");
		type(field("کد فعال‌سازی"), code);
		waitForScreen(MainFragment.class);
		assertEquals("09121111111", App.getStoredPhone());
	}
}
