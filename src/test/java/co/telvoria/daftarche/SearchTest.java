package co.telvoria.daftarche;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import app.model.BaseModel;
import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.MainFragment;
import app.ui.fragment.ReportFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.VendorDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestCase {
	/** Opens the search screen with home's search button. */
	private SearchFragment openSearch() {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		find(R.id.fab_search).performClick();
		waitForScreen(SearchFragment.class);
		return (SearchFragment) top();
	}

	/** The results list of the search screen's page (the doctors' page is the one it shows). */
	private static RecyclerView results(Fragment search) {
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
		throw new AssertionError("no chip " + text);
	}

	@Test
	public void typingShowsTheMatchingDoctorsAfterThePauseAndScrollingLoadsTheNextPages() throws IOException {
		for (int i = 1; i <= 11; i++)
			api(String.format("0912800%04d", i), "vendorManager.php", "vendor", "{\"title\":\"دکتر نمونه " + i
					+ "\",\"category\":14,\"subcategory\":1401,\"ostan\":1,\"shahr\":101}");
		SearchFragment search = openSearch();
		RecyclerView list = results(search);
		type(find(R.id.edt_search), "نمونه");
		waitUntil("the first matching doctors", () -> shows("دکتر نمونه 1"));
		assertTrue(sentTo("search.php", "searchQuery=نمونه", "page=0", "isPezeshkan=true"));
		assertFalse(shows("دکتر سارا احمدی"));

		waitUntil("the last page after scrolling", () -> {
			list.scrollBy(0, 1000);
			return shows("دکتر نمونه 11");
		});
		assertTrue(sentTo("search.php", "searchQuery=نمونه", "page=2"));

		clickText("دکتر نمونه 11");
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> shows("دکتر نمونه 11"));
		assertTrue(sentTo("detailVendor.php", "by=2"));
	}

	@Test
	public void chosenFiltersShowAsChipsThatNarrowTheResultsAndTheirCloseIconRemovesThem() {
		RecyclerView list = results(openSearch());
		String all = "دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;";
		waitUntil("all doctors", () -> titles(list).equals(all));
		find(R.id.fab_filter).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(4, filter(dialog, R.id.til_province).getAdapter().getCount());

		pickFromDropDown(filter(dialog, R.id.til_province), "تهران");
		assertEquals(3, filter(dialog, R.id.til_city).getAdapter().getCount());
		pickFromDropDown(filter(dialog, R.id.til_city), "ری");
		waitUntil("the doctors of Rey", () -> titles(list).equals("دکتر کاوه رستمی;"));
		pickFromDropDown(filter(dialog, R.id.til_subcategory), "دندانپزشک");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("تهران;ری;دندانپزشک;", chips());
		waitUntil("no dentist in Rey", () -> titles(list).isEmpty() && shows("به ما گزارش دهید"));
		assertTrue(sentTo("search.php", "filterProvince=1", "filterCity=103", "filterCategory=-1", "filterSubcategory=1402", "isPezeshkan=true"));

		chip("دندانپزشک").performCloseIconClick();
		assertEquals("تهران;ری;", chips());
		waitUntil("the doctors of Rey again", () -> titles(list).equals("دکتر کاوه رستمی;"));
		chip("تهران").performCloseIconClick();
		assertEquals("", chips());
		waitUntil("all doctors again", () -> titles(list).equals(all));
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
		assertEquals("", titles(results(top())));

		clickText("به ما گزارش دهید");
		waitForScreen(ReportFragment.class);
		waitUntil("the report subjects", () -> sentTo("report/get-form-report.php", "key=2"));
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
		Fragment tab = top().getChildFragmentManager().findFragmentByTag("f" + MainFragment.TAB_MY);
		RecyclerView list = results(tab);
		waitUntil("the doctors", () -> titles(list).equals("دکتر سارا احمدی;دکتر امیر حسینی;دکتر نرگس موسوی;دکتر کاوه رستمی;"));
		assertTrue(sentTo("search.php", "searchQuery=", "isPezeshkan=true"));
		type(tab.getView().findViewById(R.id.edt_search), "دندان");
		waitUntil("the dentist", () -> titles(list).equals("دکتر امیر حسینی;"));

		clickText("دکتر امیر حسینی");
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the dentist's page", () -> shows("ایمپلنت"));
		assertTrue(sentTo("detailVendor.php", "by=2", "id=512837465019283"));
	}
}
