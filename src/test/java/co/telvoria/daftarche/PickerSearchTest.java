/*
 * Checks the toolbar search in three pickers: the change-city screen from the more menu, the city
 * picker from adding a text story, and the category picker from the vendor manager. search() opens
 * the menu item and sets the query in one step. On the change-city screen the list filters only
 * after a debounce. Its close button first clears the query, and a second press collapses the
 * search. In the other two pickers the query narrows the list to a single row, which is tapped and
 * shown on the screen that opened the picker.
 */
package co.telvoria.daftarche;

import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;

import app.ui.fragment.CategorySelectorFragment;
import app.ui.fragment.ChangeCityFragment;
import app.ui.fragment.CitySelectorFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.StoryAddFragment;
import app.ui.fragment.VendorManagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar search of the pickers: the change-city screen, the city picker and the category picker. */
public class PickerSearchTest extends AppTestCase {

	/** Opens the top screen's search and types the query into it, as the user does, without waiting. */
	private EditText search(String query) {
		// The query is set in one step rather than typed, so the debounce starts from a single
		// change.
		clickMenuItem(R.id.item_search);
		EditText field = field("جستجو");
		field.setText(query);
		return field;
	}

	private static int rows(RecyclerView list) {
		return list.getAdapter().getItemCount();
	}

	@Test
	public void theChangeCitySearchFiltersAfterTheDebounceAndCloseClearsThenCollapses() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_more);
		// The more menu opens a popup. Its list is found by App.recyclerViewId, and its first row
		// leads to the change-city screen.
		clickRow(shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView().findViewById(App.recyclerViewId), 0);
		waitForScreen(ChangeCityFragment.class);
		RecyclerView list = find(R.id.recyclerView);
		// The full list holds 13 rows before any query.
		waitUntil("the cities", () -> rows(list) == 13);    // 4 provinces and their 9 cities

		EditText field = search("اصفهان");
		// Checked right after setText: the list has not changed yet, because filtering waits for
		// the debounce.
		assertEquals(13, rows(list));                       // not before the debounce
		waitUntil("the filtered list", () -> rows(list) == 3);   // the province and its two cities

		// The field's parent is the search bar, and its second child is the close button.
		ViewGroup searchBar = (ViewGroup) field.getParent();
		// The first close press only empties the field. The whole list comes back after the
		// debounce, while the search stays open.
		searchBar.getChildAt(1).performClick();             // close: clears
		assertEquals("", field.getText().toString());
		waitUntil("the whole list", () -> rows(list) == 13);
		MenuItem item = ((MaterialToolbar) find(R.id.toolbar)).getMenu().findItem(R.id.item_search);
		// A close press with the field already empty collapses the search, and the menu item loses
		// its action view.
		searchBar.getChildAt(1).performClick();             // close again: collapses
		assertNull(item.getActionView());
	}

	@Test
	public void theCityPickerSearchNarrowsToTheCityThatIsThenChosen() {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		clickText("گزارش استوری");
		find(R.id.item_addTextStory).performClick();
		waitForScreen(StoryAddFragment.class);
		find(R.id.fab_selectCity).performClick();
		waitForScreen(CitySelectorFragment.class);
		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the cities", () -> rows(list) == 13);
		search("کاشان");
		// The search narrows the cities to a single match.
		waitUntil("the filtered list", () -> rows(list) == 1);
		clickRow(list, 0);
		waitForScreen(StoryAddFragment.class);
		// The story screen shows the chosen city with its province, joined by a dash.
		assertEquals("اصفهان-کاشان", ((TextView) find(R.id.txt_city)).getText().toString());
	}

	@Test
	public void theCategoryPickerSearchNarrowsToTheSubcategoryThatIsThenChosen() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		clickText("مدیریت صفحه من");
		waitForScreen(VendorManagerFragment.class);
		find(R.id.layout_categoryItem).performClick();
		waitForScreen(CategorySelectorFragment.class);
		RecyclerView list = find(R.id.recyclerView);
		// The picker lists 15 categories before any query.
		waitUntil("the categories", () -> rows(list) == 15);
		search("دندان");
		// A single subcategory matches, and tapping it returns to the vendor manager with its name
		// shown.
		waitUntil("the filtered list", () -> rows(list) == 1);
		clickRow(list, 0);
		waitForScreen(VendorManagerFragment.class);
		assertEquals("دندانپزشک", ((TextView) find(R.id.txt_category)).getText().toString());
	}
}
