/*
 * Checks the referral code screen, opened from the account screen's row. It covers the user's own
 * code, an inviters table that starts empty, applying another user's code, and copy and share of
 * the invite text. After the code is applied, the test backs out and reopens the screen so the
 * table is loaded again with the inviter in it. A second test applies an unknown code and expects
 * the server's error as a toast.
 */
package co.telvoria.daftarche;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.LinearLayoutCompat;

import org.junit.Test;

import app.ui.fragment.InviteFragment;
import app.ui.fragment.MyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The referral code screen (the account screen's "کد معرف" row). */
public class InviteTest extends AccountTestCase {
	/**
	 * The own code arrives after the screen opens, so the test waits for its label before reading
	 * anything on the screen.
	 */
	private void openInvite() {
		openAccountOption("کد معرف");
		waitForScreen(InviteFragment.class);
		waitUntil("the own code", () -> shows("کد من: "));
	}

	@Test
	public void myCodeTheTopInvitersAndAnotherUsersCodeApplied() {
		loginAs("09124444444");
		launch();
		openInvite();
		assertTrue(shows("کد من: 1005"));
		LinearLayoutCompat table = find(R.id.topInvitersTable);
		// No one has invited yet, so the table has no rows before the code is applied.
		assertEquals(0, table.getChildCount());
		type(find(R.id.edt_code), "1002");
		find(R.id.btn_do).performClick();
		// The toast is checked by its full text, so a different server message fails the wait.
		waitUntil("the server's answer", () -> "کد معرف با موفقیت ثبت شد.".equals(latestToast()));
		// Copy and share carry the invite text with the own code.
		find(R.id.btn_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("این کد معرف منه: 1005"));
		find(R.id.btn_share).performClick();
		Intent share = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("این کد معرف منه: 1005"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app-download.example/dl"));
		// The inviter now heads the top inviters.
		activity().onBackPressed();
		waitForScreen(MyFragment.class);
		activity().onBackPressed();
		openInvite();
		LinearLayoutCompat inviters = find(R.id.topInvitersTable);
		// Rows arrive asynchronously after the screen opens, so the test waits for at least one
		// child before searching the table.
		waitUntil("the top inviters", () -> inviters.getChildCount() > 0);
		assertTrue(textViews(inviters, "سارا احمدی").size() == 1);
		// Asks for at least two cells reading 1 rather than an exact count, so other cells that
		// also read 1 do not break the check.
		assertTrue(textViews(inviters, "1").size() >= 2);
	}

	@Test
	public void anUnknownCodeShowsTheServersError() {
		loginAs("09124444444");
		launch();
		openInvite();
		type(find(R.id.edt_code), "9999");
		find(R.id.btn_do).performClick();
		waitUntil("the unknown code's error", () -> "کد معرف نامعتبر است.".equals(latestToast()));
	}
}
