/*
 * Tests reserving an ad through a two-step form. Step one picks the placement, area and dates and
 * shows a quote, with capacity checked by the server. Step two picks what is advertised and
 * submits, which opens a payment page and logs the reservation on the test server. pickArea and
 * pickDates send a touch down and up because these fields react to touches. openedUrl waits for
 * the payment intent, and reservation returns the last "ad reserved: " log line.
 */
package co.telvoria.daftarche;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.ui.fragment.CitySelectorFragment;
import app.ui.fragment.CropFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.ReserveAdFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReserveAdTest extends AccountTestCase {
	@Test
	public void theOwnerReservesABannerForTheirPageAndIsSentToPay() throws Exception {
		loginAs("09121111111");
		openReserveAd();
		pickFromDropDown(find(R.id.edt_adIn), "بنر صفحه اصلی");
		ImageView screenshot = find(R.id.img_screenShot);
		// Waits until the plan's screenshot has loaded, meaning the view holds an image rather
		// than a ColorDrawable.
		waitUntil("the plan's screenshot", () -> screenshot.getDrawable() != null && !(screenshot.getDrawable() instanceof ColorDrawable));
		pickArea("تهران");
		assertEquals("تهران", ((AutoCompleteTextView) find(R.id.edt_adProvince)).getText().toString());
		// Two dates on the home banner give a quote of 500,000, shown with grouping here and as a
		// plain 500000 on the payment page.
		pickDates(0, 1);
		waitUntil("the quote", () -> shows("قابل پرداخت: 500,000 تومان"));
		assertTrue(shows("ظرفیت تبلیغ برای تاریخ‌های انتخاب شده موجود است."));
		clickText("ادامه");

		shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ImageView picture = find(R.id.img_image);
		// The placeholder is kept so the wait below can tell when the cropped picture has replaced
		// it.
		Drawable placeholder = picture.getDrawable();
		((View) picture.getParent()).performClick();
		pickFromGallery(picture("green.png"));              // 16 × 16
		waitForScreen(CropFragment.class);
		clickMenuItem(R.id.item_done);
		waitForScreen(ReserveAdFragment.class);
		waitUntil("the cropped picture", () -> picture.getDrawable() != placeholder);
		// Whatever the 16 × 16 source, the crop yields a 2:1 picture: its intrinsic width is twice
		// its height.
		assertEquals(2 * picture.getDrawable().getIntrinsicHeight(), picture.getDrawable().getIntrinsicWidth());
		// The option's text has two lines, the choice and the user's own vendor title.
		clickText("تبلیغ کسب و کار خودم\nدکتر سارا احمدی");
		clickMenuItem(0);
		waitForScreen(MyFragment.class);

		String page = fetch(openedUrl());
		assertTrue(page.contains("unpaid") && page.contains("مبلغ: 500000 تومان"));
		String ad = reservation();
		// Picking a whole province sends province 1 and city -1.
		assertTrue(ad, ad.contains("\"adIn\":\"بنر صفحه اصلی\"") && ad.contains("\"province\":\"1\"") && ad.contains("\"city\":\"-1\"")
				&& ad.contains("\"useMyVendor\":\"true\"") && ad.contains("\"image\":\"http"));
	}

	@Test
	public void aCityAdNeedsAreaAndDatesAndNamesItsCategoryAndAnotherVendor() throws Exception {
		loginAs("09123333333");
		openReserveAd();
		pickFromDropDown(find(R.id.edt_adIn), "کسب و کار پیشنهادی");
		pickArea("شمیرانات");
		// Picking a city row fills the area as "province-city".
		assertEquals("تهران-شمیرانات", ((AutoCompleteTextView) find(R.id.edt_adProvince)).getText().toString());
		clickText("استعلام");
		// Asking for a quote without dates is stopped on the device with a toast, and no quote
		// request is sent.
		assertEquals("تاریخ را انتخاب کنید.", latestToast());
		assertFalse(requested("get-amount-ad.php"));
		pickDates(2);
		waitUntil("the quote", () -> shows("قابل پرداخت: 75,000 تومان"));
		clickText("ادامه");

		waitUntil("step 2", () -> shows("شما کسب و کاری ثبت نکرده اید."));
		// This user has no vendor, so the own-vendor option is disabled and the picture row is
		// hidden. The reservation then carries no image key.
		assertFalse(find(R.id.rdo_myVendor).isEnabled());
		assertEquals(View.GONE, ((View) find(R.id.img_image).getParent()).getVisibility());
		pickFromDropDown(find(R.id.edt_category), "رستوران و کافه");
		pickFromDropDown(find(R.id.edt_subCategory), "کافه");
		clickText("تبلیغ کسب و کار دیگر");
		type(field("لینک"), "http://app.example/cafe.ketab");
		clickMenuItem(0);
		waitForScreen(MyFragment.class);

		assertTrue(fetch(openedUrl()).contains("مبلغ: 75000 تومان"));
		String ad = reservation();
		// The picked area, category and subcategory are sent as the ids 1, 102, 2 and 202.
		assertTrue(ad, ad.contains("\"province\":\"1\"") && ad.contains("\"city\":\"102\"") && ad.contains("\"category\":\"2\"")
				&& ad.contains("\"subCategory\":\"202\"") && ad.contains("\"useOtherVendor\":\"true\"")
				&& ad.contains("\"otherVendorLink\":\"http://app.example/cafe.ketab\"") && !ad.contains("\"image\""));
	}

	@Test
	public void anAdOnAFullDateIsRefusedWithTheServersMessageAndTheFormStays() {
		// Reads the first date the form offers, so the same day can be filled by another user.
		String day = api("09123333333", "ad/get-form-ad.php").getAsJsonObject().getAsJsonArray("date").get(0).getAsJsonObject()
				.get("title").getAsString();
		for (int i = 0; i < 3; i++) // the banner's capacity, taken by another user
			api("09122222222", "ad/add-ad.php", "adIn", "بنر صفحه اصلی", "date", day);
		loginAs("09123333333");
		openReserveAd();
		pickFromDropDown(find(R.id.edt_adIn), "بنر صفحه اصلی");
		pickArea("تهران");
		pickDates(0);
		waitUntil("the quote", () -> shows("ظرفیت این تاریخ‌ها تکمیل است"));
		clickText("ادامه");
		waitUntil("step 2", () -> shows("شما کسب و کاری ثبت نکرده اید."));
		clickMenuItem(0);
		// The server's refusal is shown as its message plus the day, and the form stays on step 2.
		waitUntil("the refusal", () -> ("ظرفیت این تاریخ‌ها تکمیل است: " + day).equals(latestToast()));
		assertTrue(top() instanceof ReserveAdFragment && shows("شما کسب و کاری ثبت نکرده اید."));
	}

	private void openReserveAd() {
		launchToAccountOption("رزرو تبلیغات");
		waitForScreen(ReserveAdFragment.class);
	}

	/** Taps the area field as a finger does (the field opens the picker on a touch's end) and picks the row. */
	private void pickArea(String row) {
		View area = find(R.id.edt_adProvince);
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		waitForScreen(CitySelectorFragment.class);
		assertTrue(shows("محدوده نمایش تبلیغ را انتخاب کنید"));
		clickRowShowing(find(R.id.recyclerView), row);
		waitForScreen(ReserveAdFragment.class);
	}

	/** Opens the dates dialog, checks the dates at the positions and confirms, which asks for the quote. */
	private void pickDates(int... positions) {
		View dates = find(R.id.edt_adDate);
		dates.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		dates.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Each position's row is built from the adapter and clicked in the list, checking that
		// date as a tap would.
		for (int position : positions)
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Confirming closes the dialog, and idling lets the quote request go out.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String openedUrl() {
		waitUntil("the payment page", () -> shadowOf(activity()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private String reservation() {
		// reduce keeps the last matching line. The result is "" when nothing was reserved, so the
		// callers' contains checks fail with an empty message.
		return server.log().stream().filter(line -> line.startsWith("ad reserved: ")).reduce((a, b) -> b).orElse("");
	}
}
