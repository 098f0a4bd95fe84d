/*
 * Tests the doctors' search. Typing searches after a 500 ms pause, scrolling loads further pages,
 * and newer text drops pages of older text. Filters turn into chips that can be closed, a search
 * with no result offers a report, home's doctors tab searches, and a speciality tap in the feed
 * switches tabs without being replayed later. Results are read from the page fragment that
 * ViewPager2 tags "f" plus its position under the search or tab fragment. titles turns the
 * adapter's vendor rows into one string joined with ";" so that order and content are compared
 * exactly. The closing tests destroy the activity through controller and then idle the main looper
 * to run the pending delayed work.
 */
package co.telvoria.daftarche;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.model.BaseModel;
import app.model.ListModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.MainFragment;
import app.ui.fragment.ReportFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.VendorDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestCase {
	/** Opens the search screen with home's search button. */
	private SearchFragment openSearch() {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		find(R.id.fab_search).performClick();
		waitForScreen(SearchFragment.class);
		RecyclerView list = results(top());
		// openSearch returns only once the first results include an item of subview type 22, the
		// type that titles leaves out.
		waitUntil("the first results to the end", () -> ((BinderAdapter) list.getAdapter()).getItems().stream()
				.anyMatch(item -> item.getSubviewType() == 22));
		return (SearchFragment) top();
	}

	/** The results list of the search screen's page (the doctors' page is the one it shows). */
	private static RecyclerView results(Fragment search) {
		// The page fragment exists only after ViewPager2 has created it, so its tag is polled. The
		// list is the first child of the page's root view.
		waitUntil("the results page", () -> search.getChildFragmentManager().findFragmentByTag("f" + SearchFragment.TAB_SPECIALISTS) != null);
		Fragment page = search.getChildFragmentManager().findFragmentByTag("f" + SearchFragment.TAB_SPECIALISTS);
		return (RecyclerView) ((ViewGroup) page.getView()).getChildAt(0);
	}

	/** The titles of the vendor rows in the list, in order. */
	private static String titles(RecyclerView list) {
		StringBuilder titles = new StringBuilder();
		for (BaseModel item : ((BinderAdapter) list.getAdapter()).getItems())
			if (item instanceof VendorModel && item.getSubviewType() != 22)
				titles.append(((VendorModel) item).getTitle()).append(';');
		return titles.toString();
	}

	private static AutoCompleteTextView filter(Dialog dialog, int field) {
		// The dropdown is the edit text inside the dialog's TextInputLayout with that id.
		return (AutoCompleteTextView) ((TextInputLayout) dialog.findViewById(field)).getEditText();
	}

	private String chips() {
		ChipGroup group = find(R.id.chipGroup);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++)
			texts.append(((Chip) group.getChildAt(i)).getText()).append(';');
		return texts.toString();
	}

	private Chip chip(String text) {
		ChipGroup group = find(R.id.chipGroup);
		for (int i = 0; i < group.getChildCount(); i++)
			if (((Chip) group.getChildAt(i)).getText().toString().equals(text))
				return (Chip) group.getChildAt(i);
		// If no chip has the text, an AssertionError names the chip and fails the test.
		throw new AssertionError("no chip " + text);
	}

	@Test
	public void typingShowsTheMatchingDoctorsAfterThePauseAndScrollingLoadsTheNextPages() {
		SearchFragment search = openSearch();
		// Eleven matching doctors are added after the screen opened. They fill pages 0 to 2, so
		// the last one needs page=2.
		for (int i = 1; i <= 11; i++) // doctors who join meanwhile, enough for three pages
			api(String.format("0912800%04d", i), "vendorManager.php", "vendor", "{\"title\":\"دکتر نمونه " + i
					+ "\",\"category\":14,\"subcategory\":1401,\"ostan\":1,\"shahr\":101}");
		RecyclerView list = results(search);
		type(find(R.id.edt_search), "نمونه");
		waitUntil("the first matching doctors", () -> shows("دکتر نمونه 1"));
		// The first request carries the query, page 0 and the doctors flag. A doctor who does not
		// match must not be shown.
		assertTrue(sentTo("search.php", "searchQuery=نمونه", "page=0", "isPezeshkan=true"));
		assertFalse(shows("دکتر سارا احمدی"));

		waitUntil("the last page after scrolling", () -> {
			// Each check scrolls 1000 px so the next page is requested, until the eleventh doctor
			// shows.
			list.scrollBy(0, 1000);
			return shows("دکتر نمونه 11");
		});
		assertTrue(sentTo("search.php", "searchQuery=نمونه", "page=2"));

		clickText("دکتر نمونه 11");
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> shows("دکتر نمونه 11"));
		// Opening a result asks for the vendor's details with by=2.
		assertTrue(sentTo("detailVendor.php", "by=2"));
	}

	@Test
	public void newTextDropsThePageOfTheEarlierTextStillOnItsWay() {
		openSearch();
		server.setLatency(300); // less than the 500 ms pause before the new text is searched
		RecyclerView list = results(top());
		type(find(R.id.edt_search), "قلب");
		// The wait makes sure page 1 of the first text has been requested before the new text is
		// typed. The list must then hold only the new text's result, so pages of the old text that
		// arrive late are dropped.
		waitUntil("the next page of the first text asked for", () -> sentTo("search.php", "searchQuery=قلب", "page=1"));
		type(find(R.id.edt_search), "کودکان");
		waitUntil("the paediatrician", () -> titles(list).equals("دکتر نرگس موسوی;"));
		assertTrue(sentTo("search.php", "searchQuery=کودکان", "page=0"));
	}

	@Test
	public void aLetterTypedAndDeletedWithinThePauseBringsTheResultsBack() {
		RecyclerView list = results(openSearch());
		type(find(R.id.edt_search), "ق");
		// Typing a letter and clearing it within the pause must leave all four doctors listed, not
		// the one-letter results.
		type(find(R.id.edt_search), "");
		waitUntil("all doctors again", () -> titles(list).equals("دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;"));
	}

	@Test
	public void chosenFiltersShowAsChipsThatNarrowTheResultsAndTheirCloseIconRemovesThem() {
		RecyclerView list = results(openSearch());
		String all = "دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;";
		waitUntil("all doctors", () -> titles(list).equals(all));
		find(R.id.fab_filter).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The app's language reaches the libraries' texts too: the field's arrow is announced in Persian.
		assertEquals("نمایش منوی کرکره‌ای", ((TextInputLayout) dialog.findViewById(R.id.til_province)).getEndIconContentDescription().toString());
		// The province dropdown offers 4 entries. After Tehran is picked, the city dropdown offers
		// 3.
		assertEquals(4, filter(dialog, R.id.til_province).getAdapter().getCount());

		pickFromDropDown(filter(dialog, R.id.til_province), "تهران");
		assertEquals(3, filter(dialog, R.id.til_city).getAdapter().getCount());
		pickFromDropDown(filter(dialog, R.id.til_city), "ری");
		// Each pick in the dialog searches at once, so the list narrows before OK is pressed.
		waitUntil("the doctors of Rey", () -> titles(list).equals("دکتر کاوه رستمی;"));
		pickFromDropDown(filter(dialog, R.id.til_subcategory), "دندانپزشک");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("تهران;ری;دندانپزشک;", chips());
		// With no dentist in Rey, the list has no vendor titles and shows only the report row.
		waitUntil("no dentist in Rey", () -> titles(list).isEmpty() && shows("به ما گزارش دهید"));
		// Filters that are not set are sent as -1. Here the city and subcategory go out as 103 and
		// 1402.
		assertTrue(sentTo("search.php", "filterProvince=1", "filterCity=103", "filterCategory=-1", "filterSubcategory=1402", "isPezeshkan=true"));

		// Closing a chip removes its filter and searches again. Closing the province chip also
		// removes the city chip, leaving no chips at all.
		chip("دندانپزشک").performCloseIconClick();
		assertEquals("تهران;ری;", chips());
		waitUntil("the doctors of Rey again", () -> titles(list).equals("دکتر کاوه رستمی;"));
		chip("تهران").performCloseIconClick();
		assertEquals("", chips());
		waitUntil("all doctors again", () -> titles(list).equals(all));
		// Once all filters are removed, province, city and subcategory go out as -1 again.
		assertTrue(sentTo("search.php", "filterProvince=-1", "filterCity=-1", "filterSubcategory=-1"));
	}

	@Test
	public void aSearchWithoutResultOffersToReportItWithTheQueryAndFilters() {
		openSearch();
		find(R.id.fab_filter).performClick();
		pickFromDropDown(filter(ShadowDialog.getLatestDialog(), R.id.til_province), "اصفهان");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		type(find(R.id.edt_search), "قلب");
		waitUntil("the report row", () -> shows("به ما گزارش دهید"));
		// No vendor titles remain, only the report row.
		assertEquals("", titles(results(top())));

		clickText("به ما گزارش دهید");
		waitForScreen(ReportFragment.class);
		waitUntil("the report subjects", () -> sentTo("report/get-form-report.php", "key=2"));
		// The report form receives key 2 and a JSON value holding the query and the filters.
		// Province 2 is the one picked in the dialog.
		assertTrue(sentTo("report/get-form-report.php",
				"value={\"searchQuery\":\"قلب\",\"filterProvince\":2,\"filterCity\":-1,\"filterCategory\":-1,\"filterSubcategory\":-1}"));
	}

	@Test
	public void theDoctorsTabOfHomeSearchesDoctors() {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		TabLayout tabs = find(R.id.tabLayout);
		tabs.getTabAt(MainFragment.TAB_MY).select();
		// The doctors tab's fragment is found under the home fragment by its "f"+position tag.
		Fragment tab = top().getChildFragmentManager().findFragmentByTag("f" + MainFragment.TAB_MY);
		RecyclerView list = results(tab);
		waitUntil("the doctors", () -> titles(list).equals("دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;"));
		// The tab starts with an empty query and the doctors flag, which lists all four doctors.
		assertTrue(sentTo("search.php", "searchQuery=", "isPezeshkan=true"));
		type(tab.getView().findViewById(R.id.edt_search), "دندان");
		waitUntil("the dentist", () -> titles(list).equals("دکتر امیر حسینی;"));

		clickText("دکتر امیر حسینی");
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the dentist's page", () -> shows("ایمپلنت"));
		// On this vendor's page the parents of the channel and card_monshi cards are hidden.
		assertEquals(View.GONE, ((View) find(R.id.card_channel).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) find(R.id.card_monshi).getParent()).getVisibility());
		assertTrue(sentTo("detailVendor.php", "by=2", "id=512837465019283"));
	}

	@Test
	public void aSpecialityTapInTheFeedOpensTheDoctorsTabAndIsNotReplayedIntoALaterSearchOrHome() {
		tapASpecialityInTheFeed();

		ViewPager2 pager = find(R.id.viewPager);
		// Home switches to the doctors tab shortly after the tap.
		waitUntil("the doctors tab", () -> pager.getCurrentItem() == MainFragment.TAB_MY);
		// Its box gets the speciality 500 ms after the tap, which it searches if the tab has resumed by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		find(R.id.fab_search).performClick();
		waitForScreen(SearchFragment.class);
		RecyclerView all = results(top());
		waitUntil("all doctors", () -> titles(all).equals("دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the delay a replayed event would fill the box after
		// A fresh search screen must keep an empty box and the full list, so the speciality was
		// not handed to it again.
		assertEquals("", ((EditText) find(R.id.edt_search)).getText().toString());
		assertEquals("دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;", titles(all));

		launch(); // the app opened anew while its process lives on
		waitForScreen(MainFragment.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A new launch opens home on the suggestion tab, not on the doctors tab left by the tap.
		assertEquals(MainFragment.TAB_SUGGESTION, ((ViewPager2) find(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void closingTheAppJustAfterASpecialityTapDoesNotCrashIt() {
		tapASpecialityInTheFeed();
		controller.pause().stop().destroy(); // within the 250 ms before home opens the doctors tab
		// Past that switch; the doctors tab's own fill of its box at 500 ms is the next test's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void closingTheAppWithinTheHalfSecondAfterASpecialityTapIsQuiet() {
		tapASpecialityInTheFeed();
		ViewPager2 pager = find(R.id.viewPager);
		while (pager.getCurrentItem() != MainFragment.TAB_MY) // up to home's switch to the doctors tab, 250 ms after the tap
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The activity is destroyed after the tab switch but before the tab's 500 ms fill of its
		// box. Idling a second runs that fill against the destroyed screen, and nothing may throw.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens home as a user and taps a speciality in its feed. */
	private void tapASpecialityInTheFeed() {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		// The feed is the list inside the suggestion tab's page fragment.
		RecyclerView feed = top().getChildFragmentManager().findFragmentByTag("f" + MainFragment.TAB_SUGGESTION)
				.getView().findViewById(R.id.recyclerView);
		waitUntil("the specialities", () -> rowHolding(feed, "دندانپزشک") >= 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the feed's tip, due 500 ms after its first page
		// The row is scrolled to and the looper idled, because findViewHolderForAdapterPosition
		// returns null for rows that are not laid out.
		feed.scrollToPosition(rowHolding(feed, "دندانپزشک"));
		idle();
		RecyclerView specialities = (RecyclerView) ((ViewGroup) feed.findViewHolderForAdapterPosition(rowHolding(feed, "دندانپزشک")).itemView)
				.findViewById(R.id.recyclerView);
		// Taps position 1 of the nested specialities list inside that feed row.
		clickRow(specialities, 1);
	}

	/** The position of the feed's row whose nested list holds a vendor with the title. */
	private static int rowHolding(RecyclerView feed, String title) {
		// Scans each ListModel row's nested items and returns the index of the first row that
		// holds the title. It returns -1 when no row holds it, which the caller's wait treats as
		// not loaded yet.
		List<BaseModel> rows = ((BinderAdapter) feed.getAdapter()).getItems();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i) instanceof ListModel)
				for (BaseModel item : ((ListModel) rows.get(i)).getItems())
					if (item instanceof VendorModel && title.equals(((VendorModel) item).getTitle()))
						return i;
		return -1;
	}
}
