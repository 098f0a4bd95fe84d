/*
 * Drives the settings screen reached from the account header's edit icon. It checks the values
 * loaded for the logged-in user, saves edits through the check menu item and reloads them, and
 * tests how back and a failed load behave. tapEdit opens the screen from the header row.
 * openSettingsFromAccount then waits until the auto-charge checkbox exists, which is the sign that
 * the form's values have arrived.
 */
package co.telvoria.daftarche;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import app.ui.fragment.MyFragment;
import app.ui.fragment.UserSettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen (the account header's edit icon): name, e-mail and the auto-charge flag. */
public class SettingsTest extends AccountTestCase {
	private static final String NAME = "نام و نام خانوادگی";

	private void openSettings() {
		openAccount();
		openSettingsFromAccount();
	}

	/**
	 * Looks only at the first view in the top screen that carries the auto-charge label. It
	 * returns null when that view is missing or is not a CheckBox, so callers can poll it until
	 * the form is built.
	 */
	private CheckBox autoCharge() {
		List<android.widget.TextView> found = textViews(top().getView(), activity().getString(R.string.autoCharge));
		return found.isEmpty() || !(found.get(0) instanceof CheckBox) ? null : (CheckBox) found.get(0);
	}

	@Test
	public void nameEmailAndAutoChargeAreSavedAndTheAccountShowsThem() {
		loginAs("09121111111");
		launch();
		openSettings();
		assertEquals("سارا احمدی", field(NAME).getText().toString());
		assertEquals("ahmadi@example.com", field("ایمیل").getText().toString());
		// Masking with TYPE_MASK_CLASS drops the variation and flag bits, so only the input class
		// is compared.
		assertEquals(InputType.TYPE_CLASS_TEXT, field("ایمیل").getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals("09121111111", field("شماره موبایل").getText().toString());
		assertFalse(autoCharge().isChecked());
		type(field(NAME), "سارا احمدی راد");
		type(field("ایمیل"), "sara@example.com");
		autoCharge().performClick();
		clickMenuItem(R.id.item_check);
		waitForScreen(MyFragment.class);
		waitUntil("the new name on the account", () -> shows("سارا احمدی راد"));
		// The next visit loads the stored values back from the server.
		openSettingsFromAccount();
		assertEquals("sara@example.com", field("ایمیل").getText().toString());
		assertTrue(autoCharge().isChecked());
	}

	/**
	 * Used both on first entry and after saving, so every read of the fields waits for the values
	 * loaded from the server.
	 */
	private void openSettingsFromAccount() {
		tapEdit();
		waitUntil("the loaded form", () -> autoCharge() != null);
	}

	private void tapEdit() {
		RecyclerView rows = find(R.id.recyclerView);
		// The header is adapter position 0 and has no view holder until the list has laid it out,
		// hence the wait before clicking its edit icon.
		waitUntil("the account header", () -> rows.findViewHolderForAdapterPosition(0) != null);
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_edit).performClick();
		waitForScreen(UserSettingsFragment.class);
	}

	@Test
	public void afterAFailedLoadTheCheckSendsNothingAndBackLeaves() {
		loginAs("09121111111");
		launch();
		openAccount();
		// Stopping the server after the account screen has loaded makes only the settings load
		// fail.
		server.stop();
		tapEdit();
		waitUntil("the connection error", () -> shows(activity().getString(R.string.msg_connectionError)));
		clickMenuItem(R.id.item_check);
		activity().onBackPressed();
		waitForScreen(MyFragment.class);
	}

	@Test
	public void backIsRefusedWhileTheNameIsEmptyOrAnEditIsUnsaved() {
		loginAs("09121111111");
		launch();
		openSettings();
		EditText name = field(NAME);
		type(name, "");
		activity().onBackPressed();
		idle();
		assertEquals("لطفا یک نام انتخاب کنید.", latestToast());
		assertTrue(top() instanceof UserSettingsFragment);
		// A non-empty name that differs from the saved one still blocks back, with a different
		// toast, until the check item saves it.
		type(name, "سارا");
		activity().onBackPressed();
		idle();
		assertEquals("لطفا تایید کنید.", latestToast());
		assertTrue(top() instanceof UserSettingsFragment);
		clickMenuItem(R.id.item_check);
		waitForScreen(MyFragment.class);
	}
}
