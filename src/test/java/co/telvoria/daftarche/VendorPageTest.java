/*
 * Covers the vendor detail page as visitors and the owner see it. The tests check the details
 * shown, what each row and quick card launches or copies, saving and unsaving against the server
 * with the contacts tab following, the offline cached copy, and a link to an unknown alias. Pages
 * are reached from search, the account list, the contacts tab or a VIEW intent. Each test checks
 * the screen together with the request parameters recorded by sentTo. Small helpers read the
 * clipboard, the next started intent and the save icon's resource id, so assertions can follow
 * state changes from outside the fragment.
 */
package co.telvoria.daftarche;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.model.BaseModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.ChannelFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;
import app.ui.fragment.ReportFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.VendorDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VendorPageTest extends AppTestCase {
	/**
	 * Title of the vendor that most tests open and assert on.
	 */
	private static final String AHMADI = "دکتر سارا احمدی";

	/** Opens the doctor's page from the search screen's results, as a user finds it. */
	private void openFromSearch(String title) {
		find(R.id.fab_search).performClick();
		waitForScreen(SearchFragment.class);
		clickText(title);
		waitForScreen(VendorDetailFragment.class);
		// layout_subParent turning visible is taken as the sign that the page's details have been
		// drawn.
		waitUntil("the vendor's page", () -> find(R.id.layout_subParent).getVisibility() == View.VISIBLE);
	}

	private void home(String phone) {
		loginAs(phone);
		launch();
		waitForScreen(MainFragment.class);
	}

	private String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the primary clip; if nothing has been copied, getPrimaryClip
		// returns null and this throws.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private Intent started() {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call yields
		// the next launch, or null if there was none.
		return shadowOf(activity()).getNextStartedActivity();
	}

	private int saveIcon() {
		ImageView icon = find(R.id.img_save);
		// The shadow records which resource the drawable was made from, so it can be compared with
		// ic_bookmark or ic_bookmark_saved.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static String titles(RecyclerView list) {
		// Joins VendorModel titles with ';' and skips every other item type: one saved vendor
		// gives "title;" and an empty list gives "".
		StringBuilder titles = new StringBuilder();
		for (BaseModel item : ((BinderAdapter) list.getAdapter()).getItems())
			if (item instanceof VendorModel)
				titles.append(((VendorModel) item).getTitle()).append(';');
		return titles.toString();
	}

	@Test
	public void aVendorsPageShowsItsDetailsContactsFirstCommentsAndReportRow() {
		home("09123333333");
		openFromSearch(AHMADI);
		// A search result opens by id with by=2; below, a contacts row asks by=1 with id=2, and a
		// link asks by=3 with the alias.
		assertTrue(sentTo("detailVendor.php", "by=2", "id=381920475610234"));
		TextView title = find(R.id.txt_title);
		assertEquals(AHMADI, title.getText().toString());
		// A badge on either side passes: index 0 is left and index 2 is right among the compound
		// drawables.
		assertTrue(title.getCompoundDrawables()[0] != null || title.getCompoundDrawables()[2] != null);
		assertTrue(shows("0 ذخیره"));
		assertTrue(shows("متخصص قلب و عروق"));
		assertTrue(shows("تهران، خیابان ولیعصر، ساختمان پزشکان، طبقه ۳"));
		assertTrue(shows("4.5"));
		assertTrue(shows("links.example/dr.ahmadi"));
		assertTrue(shows("02122223333"));
		assertTrue(shows("شنبه تا چهارشنبه ۱۶ تا ۲۰"));
		assertFalse(shows("_channel_"));
		assertTrue(shows("رضا محمدی: نوبت‌دهی کمی طول کشید"));
		assertTrue(shows("مریم کریمی: بسیار دقیق و خوش برخورد"));
		// Both comments appear along with the link that shows the total of 2.
		assertTrue(shows("مشاهده همه 2 نظر"));

		clickText("گزارش");
		waitForScreen(ReportFragment.class);
		// The report form is requested with key=1 and a JSON value holding the vendor's id 2 and
		// its title.
		waitUntil("the report form of the vendor", () -> sentTo("report/get-form-report.php", "key=1",
				"value={\"id\":2,\"title\":\"" + AHMADI + "\"}"));
	}

	@Test
	public void theSupportRowOpensItsPageWhoseAliasAndContactRowsCopyOrOpen() {
		home("09121111111");
		clickMenuItem(R.id.item_my);
		waitForScreen(MyFragment.class);
		RecyclerView options = find(R.id.recyclerView);
		// Waiting for more than 10 rows and scrolling to the last one makes the support row bound
		// before it is clicked.
		waitUntil("the options", () -> options.getAdapter().getItemCount() > 10);
		options.scrollToPosition(options.getAdapter().getItemCount() - 1);
		clickText("قوانین، راهنمایی، پشتیبانی");
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the support page", () -> shows("پاسخ به سوالات"));
		assertTrue(sentTo("detailVendor.php", "by=2", "id=994428614834553"));
		assertEquals(View.GONE, find(R.id.txt_comment).getVisibility());

		clickText("links.example/support");
		// The row shows the link without a scheme, but the clipboard gets the full http URL.
		assertEquals("http://links.example/support", clipboard());
		assertEquals("کپی شد", latestToast());

		clickText("02100000000");
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02100000000", dial.getDataString());
		clickText("support@example.com");
		assertEquals(Intent.ACTION_SENDTO, started().getAction());
		clickText("http://app.example/help");
		assertEquals("http://app.example/help", started().getDataString());

		View hours = textViews(top().getView(), "شنبه تا چهارشنبه ۹ تا ۱۷").get(0);
		((View) hours.getParent()).performLongClick();
		assertEquals("شنبه تا چهارشنبه ۹ تا ۱۷", clipboard());
	}

	@Test
	public void theQuickCardsBookCallShareAndOpenTheChannel() {
		home("09123333333");
		openFromSearch(AHMADI);

		find(R.id.card_monshi).performClick();
		// The booking card asks first in a dialog; only its positive button opens the booking
		// site.
		AlertDialog booking = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(booking.isShowing());
		booking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent site = started();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://app.example/nobat/ahmadi", site.getDataString());

		find(R.id.card_call).performClick();
		assertEquals("tel:02122223333", started().getDataString());

		find(R.id.card_share).performClick();
		Intent share = started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is title, subtitle and http link, joined by newlines.
		assertEquals(AHMADI + "\nمتخصص قلب و عروق\nhttp://links.example/dr.ahmadi", share.getStringExtra(Intent.EXTRA_TEXT));

		find(R.id.card_channel).performClick();
		waitForScreen(ChannelFragment.class);
		waitUntil("the channel's posts", () -> sentTo("channelPost.php", "id=381920475610234"));
	}

	@Test
	public void theOwnerCannotSaveTheirPageAndItsChannelCardOpensTheirOwnChannel() {
		home("09121111111");
		openFromSearch(AHMADI);
		assertFalse(find(R.id.card_save).isClickable());
		find(R.id.card_channel).performClick();
		waitForScreen(ChannelFragment.class);
		waitUntil("the owner's channel", () -> sentTo("channelPost.php", "id=-1"));
	}

	@Test
	public void theSaveCardTogglesTheVendorOnTheServerAndTheContactsTabFollows() {
		home("09123333333");
		((TabLayout) find(R.id.tabLayout)).getTabAt(MainFragment.TAB_CONTACTS).select();
		// The tab fragment is looked up by the "f" + position tag under which ViewPager2 stores
		// its pages.
		View contactsTab = top().getChildFragmentManager().findFragmentByTag("f" + MainFragment.TAB_CONTACTS).getView();
		View empty = contactsTab.findViewById(R.id.layout_empty);
		RecyclerView contacts = contactsTab.findViewById(R.id.recyclerView);
		// The empty view is visible before anything is saved, which is the baseline the later
		// waits compare against.
		waitUntil("the empty contacts", () -> empty.getVisibility() == View.VISIBLE);
		find(R.id.fab_addContact).performClick();
		waitForScreen(SearchFragment.class);
		clickText(AHMADI);
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> find(R.id.layout_subParent).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.ic_bookmark, saveIcon());

		find(R.id.card_save).performClick();
		// The counter goes from 0 to 1 along with the icon.
		waitUntil("the saved icon", () -> saveIcon() == R.drawable.ic_bookmark_saved);
		assertTrue(shows("1 ذخیره"));
		assertTrue(sentTo("save.php", "id=381920475610234"));
		waitUntil("the contacts tab to list it", () -> titles(contacts).equals(AHMADI + ";") && empty.getVisibility() == View.GONE);

		// Two back presses leave the detail page and then the search screen, returning to the main
		// screen where the contacts list lives.
		activity().onBackPressed();
		activity().onBackPressed();
		waitForScreen(MainFragment.class);
		clickRow(contacts, 0);
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the page opened by id", () -> sentTo("detailVendor.php", "by=1", "id=2"));
		waitUntil("the saved icon", () -> saveIcon() == R.drawable.ic_bookmark_saved);
		find(R.id.card_save).performClick();
		// Unsaving brings the counter back to 0 and empties the contacts tab.
		waitUntil("the unsaved icon", () -> saveIcon() == R.drawable.ic_bookmark);
		assertTrue(shows("0 ذخیره"));
		waitUntil("the contacts tab without it", () -> empty.getVisibility() == View.VISIBLE && titles(contacts).isEmpty());
	}

	@Test
	public void withoutAConnectionASavedVendorShowsItsCachedCopyAndAnotherCantBeFound() {
		home("09123333333");
		openFromSearch(AHMADI);
		find(R.id.card_save).performClick();
		waitUntil("the saved icon", () -> saveIcon() == R.drawable.ic_bookmark_saved);
		activity().onBackPressed();
		waitForScreen(SearchFragment.class);

		ConnectivityManager network = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		// Counts every log line that mentions detailVendor.php, whatever the method, so any new
		// load attempt would change it.
		long loads = server.log().stream().filter(line -> line.contains("detailVendor.php")).count();
		clickText(AHMADI);
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the cached page", () -> shows("ساختمان پزشکان") && shows("links.example/dr.ahmadi"));
		assertEquals(loads, server.log().stream().filter(line -> line.contains("detailVendor.php")).count());

		activity().onBackPressed();
		waitForScreen(SearchFragment.class);
		clickText("دکتر امیر حسینی");
		waitUntil("the vendor not found", () -> "صفحه پیدا نشد".equals(latestToast()));
		waitForScreen(SearchFragment.class);
	}

	@Test
	public void aLinkToAnUnknownAliasShowsTheServersMessageAndCloses() {
		loginAs("09123333333");
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/nobody")));
		waitUntil("the server's message", () -> "کسب و کار مورد نظر پیدا نشد.".equals(latestToast()));
		assertTrue(sentTo("detailVendor.php", "by=3", "id=nobody"));
		waitForScreen(MainFragment.class);
	}
}
