/*
 * Robolectric tests of the two nested pickers, driven through the UI with AccountTestCase's
 * helpers. A tap on a parent row (a category or a province) only opens its children and leaves the
 * picker as the top fragment. A tap on a child row closes the picker and fills the form that
 * opened it. Each test logs in, opens an account option and waits for every screen before it
 * touches it.
 */
package co.telvoria.daftarche;

import org.junit.Test;

import app.ui.fragment.CategorySelectorFragment;
import app.ui.fragment.CitySelectorFragment;
import app.ui.fragment.PooyeshFormFragment;
import app.ui.fragment.VendorManagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PickerTest extends AccountTestCase {
	@Test
	public void aCategoryHeaderIsNotSelectableASubcategoryGoesBack() {
		loginAs("09124444444");
		launchToAccountOption("مدیریت صفحه من");
		waitForScreen(VendorManagerFragment.class);
		waitUntil("the loaded page", () -> shows("رستوران سنتی توس"));
		find(R.id.layout_categoryItem).performClick();
		waitForScreen(CategorySelectorFragment.class);
		clickRowShowing(find(R.id.recyclerView), "پزشکان");
		// The parent tap must not return to the caller: the same picker stays on top, now listing
		// that category's subcategories.
		assertTrue(top() instanceof CategorySelectorFragment);
		clickRowShowing(find(R.id.recyclerView), "دندانپزشک");
		waitForScreen(VendorManagerFragment.class);
		assertTrue(shows("دندانپزشک"));
		// Looking the form field up by its label checks that the form now shows this field once
		// the subcategory is set.
		field("کد نظام پزشکی");
	}

	@Test
	public void aProvinceIsNotSelectableWhereTheCallerWantsACity() {
		loginAs("09123333333");
		launchToAccountOption("پویش");
		waitForScreen(PooyeshFormFragment.class);
		field("شهر").requestFocus();
		waitForScreen(CitySelectorFragment.class);
		clickRowShowing(find(R.id.recyclerView), "اصفهان");
		// As with categories, a province row only opens its cities.
		assertTrue(top() instanceof CitySelectorFragment);
		clickRowShowing(find(R.id.recyclerView), "کاشان");
		waitForScreen(PooyeshFormFragment.class);
		// Both form fields are filled from one pick: the province from the row that was opened,
		// the city from the child row.
		assertEquals("اصفهان", field("استان").getText().toString());
		assertEquals("کاشان", field("شهر").getText().toString());
	}
}
