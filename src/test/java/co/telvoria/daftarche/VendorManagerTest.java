/*
 * Drives the vendor-page editor through the UI under Robolectric in three tests. A new user
 * creates a page across two form steps. An owner's step-one edits are refused with the expected
 * toasts. Missing category, city or contact each stop the flow at the matching screen. Each test
 * logs in as its own phone account, moves by clicks and waits for fragments, then reads the saved
 * vendor back through the vendorManager.php API to compare stored fields with what was typed.
 * count and assertRefused together prove that a refused step sent no save request.
 */
package co.telvoria.daftarche;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import app.ui.fragment.CategorySelectorFragment;
import app.ui.fragment.CitySelectorFragment;
import app.ui.fragment.CropFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.VendorManagerFragment;
import app.ui.fragment.VendorManagerStep2Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VendorManagerTest extends AccountTestCase {
	/**
	 * A user with no page reaches the editor from a prompt on the my screen and fills both steps:
	 * picture, category, name, alias and description, then city, address, phone and one custom
	 * option. The stored record must carry every one of them.
	 */
	@Test
	public void aNewUserRegistersAVendorPageInTwoSteps() throws Exception {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		((TabLayout) find(R.id.tabLayout)).getTabAt(0).select();
		// Selecting the first tab is confirmed by a contacts.php request, so the tab has loaded
		// before the test moves on.
		waitUntil("the contacts tab", () -> requested("contacts.php"));
		clickMenuItem(R.id.item_my);
		waitForScreen(MyFragment.class);
		// For an account without a page the my screen raises an AlertDialog, and its positive
		// button is what opens the editor.
		waitUntil("the create-a-profile prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(VendorManagerFragment.class);
		// "انتخاب نشده" is the text of the unset category row, so seeing it means the empty form
		// has been drawn.
		waitUntil("the form", () -> shows("انتخاب نشده"));

		find(R.id.fab_profile).performClick();
		// The grant comes before the dialog choice, so the gallery pick runs with storage read
		// permission already in place.
		shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		tapInDialog("انتخاب تصویر");
		// A non-square source makes the crop checkable: the stored image must come back 16 × 16,
		// the shorter side of 32 × 16.
		pickFromGallery(picture("banner.png"));            // 32 × 16
		waitForScreen(CropFragment.class);
		clickMenuItem(R.id.item_done);
		waitForScreen(VendorManagerFragment.class);
		// Confirming the crop returns to step one, and the picture is sent to upload.php before
		// the form is saved.
		waitUntil("the upload", () -> requested("upload.php"));

		clickText("انتخاب نشده");
		waitForScreen(CategorySelectorFragment.class);
		// Picking a category row returns to step one with the chosen name shown in place of the
		// placeholder.
		clickRowShowing(find(R.id.recyclerView), "کافه");
		waitForScreen(VendorManagerFragment.class);
		assertTrue(shows("کافه"));
		type(field("نام"), "کافه نمونه");
		type(field("نام کاربری"), "cafe.sample");
		type(field("توضیحات"), "قهوه و کتاب");
		find(R.id.btn_next).performClick();
		waitForScreen(VendorManagerStep2Fragment.class);

		clickText("انتخاب نشده");
		waitForScreen(CitySelectorFragment.class);
		clickRowShowing(find(R.id.recyclerView), "شمیرانات");
		waitForScreen(VendorManagerStep2Fragment.class);
		type(field("آدرس"), "خیابان ولیعصر");
		// pickOption adds a contact field of the chosen kind, so the phone field exists only after
		// this call.
		pickOption("تلفن");
		type(field("تلفن"), "02122223333");
		pickOption("بیشتر");
		RecyclerView options = find(R.id.optionListView);
		// "بیشتر" adds one blank key/value row at position 0, and the wait lets it be laid out
		// before its two EditTexts are looked up.
		waitUntil("a blank option row", () -> options.findViewHolderForAdapterPosition(0) != null);
		EditText key = options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edt_title);
		EditText value = options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edt_value);
		type(key, "پارکینگ");
		type(value, "دارد");
		// Snapshot of contacts.php requests taken before saving, so the later wait can only pass
		// on a reload made after the save.
		int reloads = count("contacts.php");
		clickMenuItem(R.id.item_done);
		waitForScreen(MainFragment.class);
		assertEquals("ثبت شد", latestToast());
		waitUntil("the contacts tab to list the new page", () -> count("contacts.php") > reloads && shows("کافه نمونه"));

		JsonObject vendor = api("09123333333", "vendorManager.php").getAsJsonObject();
		assertEquals("کافه نمونه", vendor.get("title").getAsString());
		assertEquals("cafe.sample", vendor.get("alias").getAsString());
		// Names chosen in the selectors are stored as ids from the served data: the café row gives
		// subcategory 202 and the city row gives shahr 102.
		assertEquals(202, vendor.get("subcategory").getAsInt());
		assertEquals(102, vendor.get("shahr").getAsInt());
		assertEquals("02122223333", vendor.get("phone").getAsString());
		// The stored image URL is fetched and decoded, which shows that the upload kept the
		// cropped square.
		try (InputStream in = new URL(vendor.get("uniqe_image").getAsString()).openStream()) {
			Bitmap picture = BitmapFactory.decodeStream(in);    // cropped square, as a JPEG
			assertEquals(16, picture.getWidth());
			assertEquals(16, picture.getHeight());
		}
		assertEquals("دارد", vendor.getAsJsonArray("options").get(0).getAsJsonObject().get("value").getAsString());
	}

	@Test
	public void theOwnerEditsStepOneAndItsChecksRefuseBadInput() throws Exception {
		loginAs("09121111111");
		openFromAccount();
		waitUntil("the loaded page", () -> shows("متخصص قلب و عروق"));
		assertEquals("dr.ahmadi", field("نام کاربری").getText().toString());
		// Baseline save count: every local refusal must leave it unchanged, which shows the checks
		// run before any request.
		int saves = count("vendorManager.php");

		// Checks fire in order, and each fix exposes the next one. "abc" has 3 characters, under
		// the 4 minimum. "1abcd" passes the length check but starts with a digit. "_abcd" starts
		// with an underscore. A single space counts as no name.
		type(field("کد نظام پزشکی"), "");
		assertRefused("کد نظام پزشکی نمی تواند خالی باشد.", saves);
		type(field("کد نظام پزشکی"), "654321");
		type(field("نام کاربری"), "abc");
		assertRefused("نام کاربری نباید کمتر از 4 کارکتر باشد.", saves);
		type(field("نام کاربری"), "1abcd");
		assertRefused("نام کاربری نمی تواند با عدد شروع شود.", saves);
		type(field("نام کاربری"), "_abcd");
		assertRefused("نام کاربری نمی تواند با آندر لاین شروع شود.", saves);
		type(field("نام"), " ");
		assertRefused("لطفا یک نام وارد کنید.", saves);
		type(field("نام"), "دکتر سارا احمدی");
		// "support" passes every local check, so the toast here can only come from the server's
		// answer, and the screen stays on step one.
		type(field("نام کاربری"), "support");
		find(R.id.btn_next).performClick();
		waitUntil("the server's answer", () -> "این نام کاربری قبلا ثبت شده است.".equals(latestToast()));
		assertTrue(top() instanceof VendorManagerFragment);

		// Making the page private swaps the alias for a 16-character value and disables the field;
		// the saved alias must match it exactly.
		find(R.id.rdb_private).performClick();
		EditText alias = field("نام کاربری");
		assertEquals(16, alias.getText().length());
		assertTrue(!alias.isEnabled());
		find(R.id.fab_profile).performClick();
		// Removing the picture is saved as an empty uniqe_image string.
		tapInDialog("حذف تصویر");
		find(R.id.btn_next).performClick();
		waitForScreen(VendorManagerStep2Fragment.class);

		JsonObject vendor = api("09121111111", "vendorManager.php").getAsJsonObject();
		assertTrue(vendor.get("isPrivate").getAsBoolean());
		assertEquals(alias.getText().toString(), vendor.get("alias").getAsString());
		assertEquals("654321", vendor.get("codeNezamPezeshki").getAsString());
		assertEquals("", vendor.get("uniqe_image").getAsString());
	}

	@Test
	public void stepsNeedACategoryACityAndAContact() throws Exception {
		loginAs("09125555555");
		openFromAccount();
		waitUntil("the empty form", () -> shows("انتخاب نشده"));
		type(field("نام"), "مطب نمونه");
		// The form keeps the typed name while the user detours through the selector.
		find(R.id.btn_next).performClick();
		waitForScreen(CategorySelectorFragment.class);
		clickRowShowing(find(R.id.recyclerView), "دندانپزشک");
		waitForScreen(VendorManagerFragment.class);
		type(field("نام کاربری"), "dr.sample");
		type(field("کد نظام پزشکی"), "778899");
		find(R.id.btn_next).performClick();
		waitForScreen(VendorManagerStep2Fragment.class);

		clickMenuItem(R.id.item_done);
		waitForScreen(CitySelectorFragment.class);
		clickRowShowing(find(R.id.recyclerView), "کاشان");
		waitForScreen(VendorManagerStep2Fragment.class);
		// Save count taken once a city is set, so the refusals below are judged against it.
		int saves = count("vendorManager.php");
		clickMenuItem(R.id.item_done);
		assertEquals("حداقل یک ویژگی یا یک شبکه اجتماعی را وارد کنید.", latestToast());
		pickOption("بیشتر");
		find(R.id.btn_addOption).performClick();
		RecyclerView options = find(R.id.optionListView);
		waitUntil("two option rows", () -> options.findViewHolderForAdapterPosition(1) != null);
		// Rows are removed last first with idle() between, so the adapter settles before the next
		// holder is looked up; two rows end at 0.
		options.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_remove).performClick();
		idle();
		options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_remove).performClick();
		idle();
		assertEquals(0, options.getAdapter().getItemCount());
		clickMenuItem(R.id.item_done);
		// An emptied option list still counts as no feature, so no save request is sent.
		assertEquals(saves, count("vendorManager.php"));
		pickOption("تلگرام");
		type(field("تلگرام"), "@drsample");
		clickMenuItem(R.id.item_done);
		waitForScreen(MainFragment.class);

		JsonObject vendor = api("09125555555", "vendorManager.php").getAsJsonObject();
		// Dentist and the chosen city are stored as category 14 and ostan 2 from the served data.
		assertEquals(14, vendor.get("category").getAsInt());
		assertEquals("778899", vendor.get("codeNezamPezeshki").getAsString());
		assertEquals(2, vendor.get("ostan").getAsInt());
		assertEquals("@drsample", vendor.get("telegram").getAsString());
	}

	private void openFromAccount() {
		launchToAccountOption("مدیریت صفحه من");
		waitForScreen(VendorManagerFragment.class);
	}

	/**
	 * idle() lets the posted toast appear before it is read, and the unchanged count shows that
	 * the click sent no save.
	 */
	private void assertRefused(String toast, int saves) {
		find(R.id.btn_next).performClick();
		idle();
		assertEquals(toast, latestToast());
		assertEquals(saves, count("vendorManager.php"));
	}

	/**
	 * Counts only log lines that start with "POST " or "GET " and contain path anywhere, so any
	 * longer path that contains it is counted too.
	 */
	private int count(String path) {
		return (int) server.log().stream().filter(line -> line.startsWith("POST ") || line.startsWith("GET "))
				.filter(line -> line.contains(path)).count();
	}

	/**
	 * The option list is the AutoCompleteTextView inside til_optionList; picking a title adds that
	 * kind of field to the form.
	 */
	private void pickOption(String title) {
		pickFromDropDown((AutoCompleteTextView) ((TextInputLayout) find(R.id.til_optionList)).getEditText(), title);
	}
}
