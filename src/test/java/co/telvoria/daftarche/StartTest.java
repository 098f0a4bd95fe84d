/*
 * Checks where a launch lands: the login screen without a stored phone, and home with one.
 */
package co.telvoria.daftarche;

import org.junit.Test;

import app.ui.fragment.LoginFragment;
import app.ui.fragment.MainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {
	@Test
	public void withoutStoredPhoneTheLoginScreenShows() {
		launch();
		waitForScreen(LoginFragment.class);
		waitUntil("the login form", () -> shows("ورود به پشتیبانی"));
	}

	@Test
	public void aStoredPhoneIsKeptEncryptedAndOpensHome() {
		loginAs("09121111111");
		// The raw preference value must not hold the number in plain form, while getStoredPhone
		// still returns it.
		assertTrue(!App.getPrefString("inil").contains("0912"));
		assertEquals("09121111111", App.getStoredPhone());
		launch();
		waitForScreen(MainFragment.class);
	}
}
