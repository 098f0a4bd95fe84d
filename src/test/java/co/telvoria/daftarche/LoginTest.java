package co.telvoria.daftarche;

import org.junit.Test;

import app.ui.fragment.ChangeCityFragment;

public class LoginTest extends AppTestCase {
	@Test
	public void aNewUserGetsACodeByTheSmsStandInThenChoosesACity() {
		launch();
		type(field("شماره موبایل"), "09127654321");
		clickMenuItem(R.id.item_check);
		waitUntil("the code to be sent", () -> smsCode("09127654321") != null);
		type(field("کد فعال‌سازی"), smsCode("09127654321"));
		waitForScreen(ChangeCityFragment.class);
	}
}
