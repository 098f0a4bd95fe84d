/*
 * Walks the login flow against the test server. A new user enters an inviter's code and the
 * activation code, and is taken to city choice with no phone stored yet. A known user goes
 * straight home with the phone stored. A wrong code shows the server's message and allows another
 * try. Bad numbers are refused before any request, and a send that fails on a stopped server keeps
 * the phone step.
 */
package co.telvoria.daftarche;

import org.junit.Test;

import app.ui.fragment.ChangeCityFragment;
import app.ui.fragment.LoginFragment;
import app.ui.fragment.MainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestCase {
	@Test
	public void aNewUserGetsACodeByTheSmsStandInThenChoosesACity() {
		launch();
		// The inviter's code is read from the server's own user record, so the test does not
		// depend on its value.
		typeKeys(field("کد معرف"), server.user("09121111111").get("code").getAsString());
		String code = requestCode("09127654321");
		type(field("کد فعال‌سازی"), code);
		waitForScreen(ChangeCityFragment.class);
		assertTrue(latestToast().contains("کد معرف ثبت شد"));
		assertEquals("09121111111", server.user("09127654321").get("invitedBy").getAsString());
		// The phone is not stored yet, because the new user has still to choose a city.
		assertNull(App.getStoredPhone());
	}

	@Test
	public void aKnownUserGoesStraightHome() {
		launch();
		String code = requestCode("09121111111");
		type(field("کد فعال‌سازی"), code);
		waitForScreen(MainFragment.class);
		assertEquals("09121111111", App.getStoredPhone());
	}

	@Test
	public void aWrongCodeShowsTheServersMessageAndTheUserTriesAgain() {
		launch();
		String code = requestCode("09121111111");
		// Picks a code that differs from the real one, whatever the real one is.
		type(field("کد فعال‌سازی"), code.equals("0000") ? "1111" : "0000");
		waitUntil("the server's answer", () -> latestToast() != null);
		assertEquals("کد فعال‌سازی اشتباه است.", latestToast());
		assertTrue(top() instanceof LoginFragment);
		type(field("کد فعال‌سازی"), code);
		waitForScreen(MainFragment.class);
	}

	@Test
	public void anEmptyOrMalformedPhoneIsRefusedAndAFailedSendKeepsThePhoneStep() throws Exception {
		launch();
		// An empty number, one too short, and one with the wrong prefix. None of them may reach
		// login.php.
		for (String phone : new String[]{"", "0912123", "08121111111"}) {
			type(field("شماره موبایل"), phone);
			clickMenuItem(R.id.item_check);
		}
		idle();
		assertFalse(requested("login.php"));

		// Keeps the port so the restarted server answers on the address the app already uses.
		int port = server.port();
		server.stop();
		type(field("شماره موبایل"), "09121111111");
		clickMenuItem(R.id.item_check);
		waitUntil("the connection error", () -> "خطا در اتصال به سرور".equals(latestToast()));
		server = stubserver.StubServer.start(port);
		// After the restart, a new request succeeds and returns a four-character code.
		assertEquals(4, requestCode("09121111111").length());
	}
}
