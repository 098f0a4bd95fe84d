/*
 * Robolectric tests of the pooyesh flows: submitting the form, leaving it before its tip appears,
 * donating from the detail screen, and a verifier paging through pending requests and verifying
 * one. Each test drives the UI and then checks the result on the test server. It calls api() as
 * other phone numbers, counts requests in server.log() and reads opened pages with fetch(). The
 * private helpers walk the view tree. find matches a view by class and text, and showcase and
 * findField are built on it. clickText taps the first text view holding a text, and openedUrl
 * reads the next started VIEW intent.
 */
package co.telvoria.daftarche;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.model.ImageTitleModel;
import app.ui.fragment.CitySelectorFragment;
import app.ui.fragment.CropFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.PooyeshDetailFragment;
import app.ui.fragment.PooyeshFormFragment;
import app.ui.fragment.PooyeshVerifyFragment;
import co.telvoria.daftarche.ui.view.showcaseview.MaterialShowcaseView;
import jalali.datepicker.JalaliCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PooyeshTest extends AccountTestCase {
	@Test
	public void aUserSubmitsAPooyeshForm() throws Exception {
		loginAs("09123333333");
		launchToAccountOption("پویش");
		waitForScreen(PooyeshFormFragment.class);
		// The tip appears after a delay over the form, so the test waits for it and dismisses it
		// before typing anything.
		waitUntil("the info tip", () -> showcase() != null);
		clickText("متوجه شدم", showcase());
		// The phone field starts filled with the logged-in user's number.
		assertEquals("09123333333", field("شماره تماس").getText().toString());

		type(field("نام درخواست کننده"), "مریم کریمی");
		// Focusing the province field opens the city picker. One city pick fills both province and
		// city, as the asserts below show.
		field("استان").requestFocus();
		waitForScreen(CitySelectorFragment.class);
		clickRowShowing(find(R.id.recyclerView), "شیراز");
		waitForScreen(PooyeshFormFragment.class);
		assertEquals("فارس", field("استان").getText().toString());
		assertEquals("شیراز", field("شهر").getText().toString());
		type(field("آدرس"), "خیابان زند");
		type(field("توضیحات"), "کمک به خرید ویلچر");
		type(field("شماره کارت"), "6037991234567890");
		type(field("نام صاحب کارت"), "مریم کریمی");
		type(field("شماره شبا"), "IR120170000000123456789012");
		type(field("مبلغ مورد نیاز"), "2000000");
		type(field("مبلغ هر واریز"), "50000");
		EditText date = field("تاریخ پایان");
		date.requestFocus();
		idle();
		// Picks day 28 in the date dialog and confirms it.
		tapInDialog("۲۸");
		tapInDialog("تایید");
		JalaliCalendar today = JalaliCalendar.getInstance();
		// The expected text is the current Jalali year and month with day 28. Calendar.MONTH is
		// zero-based, so a month index of 6 is written as 7, giving "year-7-28" with no zero
		// padding.
		assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-28", date.getText().toString());

		find(R.id.img_image).performClick();
		grantStorage();
		// The picked picture goes through the crop screen. Its done returns to the form, and the
		// form's own done submits and lands on the account screen.
		pickFromGallery(picture("green.png"));
		waitForScreen(CropFragment.class);
		clickMenuItem(R.id.item_done);
		waitForScreen(PooyeshFormFragment.class);
		clickMenuItem(R.id.item_done);
		waitForScreen(MyFragment.class);
		assertEquals("افزوده شد", latestToast());

		// The new request is read back as the verifier (verifierId 3) and is taken to be the last
		// entry of page 0 of the pending list.
		JsonArray pending = api("09122222222", "pooyesh/get-list-pooyesh.php", "verifierId", "3", "page", "0").getAsJsonArray();
		JsonObject added = pending.get(pending.size() - 1).getAsJsonObject();
		assertEquals("کمک به خرید ویلچر", added.get("title").getAsString());
		// The details are fetched as the submitter. A non-empty body at the image URL shows that
		// the cropped picture was uploaded.
		JsonObject detail = api("09123333333", "pooyesh/get-pooyesh.php", "id", added.get("id").getAsString()).getAsJsonObject();
		assertEquals("فارس", detail.get("province").getAsString());
		assertEquals("50000", detail.get("deposit").getAsString());
		assertTrue(fetch(detail.get("image").getAsString()).length() > 0);

		// The form is reopened from the account list, and the looper is idled past the tip's
		// delay. No tip may appear, because it is shown only once.
		clickRowShowing(find(R.id.recyclerView), "پویش");
		waitForScreen(PooyeshFormFragment.class);
		field("شماره تماس");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull("the tip shows once", showcase());
	}

	@Test
	public void leavingTheFormAtOnceDoesNotCrashIt() {
		loginAs("09123333333");
		launchToAccountOption("پویش");
		waitForScreen(PooyeshFormFragment.class);
		activity().onBackPressed(); // before its info tip, due 500 ms after the form opened
		waitForScreen(MyFragment.class);
		// Idling past the tip's due time runs the pending tip after the form has closed. The test
		// passes if nothing throws.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void aUserDonatesToAPooyeshTheAmountTheyTypeOrItsFixedDeposit() throws Exception {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		// Opens the pooyesh with this title from the home list at tab index 1.
		clickModel(homeTabList(1), m -> m instanceof ImageTitleModel && ((ImageTitleModel) m).getTitle().equals("کمک به درمان کودک بیمار"));
		waitForScreen(PooyeshDetailFragment.class);
		// Both the verifier line and the amount must be loaded before paying.
		waitUntil("the details", () -> shows("تایید شده توسط: علی رضایی") && shows("50000000"));
		find(R.id.btn_pay).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pay opens a dialog with an amount field. findField takes the first EditText in the
		// dialog's view tree and fails the test if there is none.
		EditText amount = (EditText) findField(dialog.getWindow().getDecorView());
		type(amount, "12345");
		amount.selectAll();
		amount.getText().clear(); // all of it selected and deleted
		type(amount, "25000");
		// The field groups thousands as it is typed, so 25000 shows as "25,000". The payment page
		// below still carries the plain 25000.
		assertEquals("25,000", amount.getText().toString());
		// Confirming starts a VIEW intent for the payment page and returns to home.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(MainFragment.class);
		String page = fetch(openedUrl());
		assertTrue(page.contains("unpaid") && page.contains("مبلغ: 25000 تومان"));

		// This second pooyesh has a fixed deposit. Pay skips the amount dialog and goes straight
		// to a page for 100000.
		clickModel(homeTabList(1), m -> m instanceof ImageTitleModel && ((ImageTitleModel) m).getTitle().equals("تهیه جهیزیه برای زوج جوان"));
		waitForScreen(PooyeshDetailFragment.class);
		waitUntil("the details", () -> shows("100000"));
		find(R.id.btn_pay).performClick();
		waitForScreen(MainFragment.class);
		assertTrue(fetch(openedUrl()).contains("مبلغ: 100000 تومان"));
	}

	@Test
	public void aVerifierPagesThroughRequestsOpensOneAndVerifiesIt() throws Exception {
		for (int i = 1; i <= 6; i++)                        // the last one's description only a space
			api("09124444444", "pooyesh/add-pooyesh.php", "desc", i < 6 ? "درخواست " + i : " ", "amount", "1000000", "image", "");
		loginAs("09122222222");
		launchToAccountOption("تاییدها");
		waitForScreen(PooyeshVerifyFragment.class);
		RecyclerView list = find(R.id.recyclerView);
		// Each check scrolls to the last item so that the next page is requested. The wait ends at
		// three list requests (two pages and an empty end) with 7 items in the adapter.
		waitUntil("both pages and the empty end", () -> {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			return server.log().stream().filter(line -> line.startsWith("GET ") && line.contains("get-list-pooyesh.php")).count() == 3
					&& list.getAdapter().getItemCount() == 7;
		});
		list.scrollToPosition(0);

		// Row 1 opens its detail screen, which must show the description of the first added
		// request.
		clickRow(list, 1);
		waitForScreen(PooyeshDetailFragment.class);
		waitUntil("the details", () -> shows("درخواست 1"));
		activity().onBackPressed();
		waitForScreen(PooyeshVerifyFragment.class);

		// The row at position 0 is kept before it is verified, so its id can be checked after the
		// row leaves the list.
		ImageTitleModel first = (ImageTitleModel) ((app.ui.adapter.BinderAdapter) list.getAdapter()).getItems().get(0);
		// The row's more icon opens a dialog whose confirm verifies the request. The list then
		// shrinks from 7 rows to 6.
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_more).performClick();
		tapInDialog("تایید");
		waitUntil("the row to go", () -> list.getAdapter().getItemCount() == 6);
		assertTrue(api("09123333333", "pooyesh/get-pooyesh.php", "id", String.valueOf(first.getId())).getAsJsonObject().get("verified").getAsBoolean());
		JsonArray pending = api("09122222222", "pooyesh/get-list-pooyesh.php", "verifierId", "3", "page", "0").getAsJsonArray();
		// The id is matched together with its trailing comma, so that id 1 does not match "id":12.
		assertFalse(pending.toString().contains("\"id\":" + first.getId() + ","));
	}

	/** The pooyesh guide's tip over the screen (the home screen shows tips of its own). */
	private MaterialShowcaseView showcase() {
		return find(activity().getWindow().getDecorView(), MaterialShowcaseView.class, "لطفا راهنمای پویش را مطالعه کنید.");
	}

	/**
	 * Depth-first, pre-order search. A view matches when it has the type and textViews finds the
	 * text inside it, so an ancestor is returned before its children. The result is null when no
	 * view in the subtree matches.
	 */
	private static <T> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && !textViews(view, text).isEmpty())
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View findField(View root) {
		EditText field = find(root, EditText.class, "");
		assertNotNull(field);
		return field;
	}

	private static void clickText(String text, View root) {
		// Taps the first text view with the text, then lets the main looper run. If no view holds
		// the text, get(0) throws and fails the test.
		textViews(root, text).get(0).performClick();
		idle();
	}

	private String openedUrl() {
		// There is no wait here, so the caller must already have waited for the screen change.
		// getNextStartedActivity consumes the intent, and it must be a VIEW intent whose data is
		// the page URL.
		Intent intent = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
