/*
 * Checks choosing a city in two flows. On a first login, the verified phone is stored only after a
 * city is picked. From the home menu, the chosen city replaces the user's city on the stub server.
 * Both flows end on MainFragment and read the result from the server's user record.
 */
package co.telvoria.daftarche;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import app.ui.fragment.ChangeCityFragment;
import app.ui.fragment.MainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CityTest extends AppTestCase {
	@Test
	public void onFirstLoginTheChosenCityIsSentThenThePhoneIsStoredAndHomeOpens() {
		launch();
		type(field("شماره موبایل"), "09127654321");
		clickMenuItem(R.id.item_check);
		waitUntil("the code to be sent", () -> smsCode("09127654321") != null);
		type(field("کد فعال‌سازی"), smsCode("09127654321"));
		waitForScreen(ChangeCityFragment.class);
		// A first login titles the screen for choosing a city; the menu route below titles it for
		// changing one.
		assertEquals("انتخاب شهر", ((androidx.appcompat.widget.Toolbar) find(R.id.toolbar)).getTitle().toString());
		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the cities", () -> list.getAdapter().getItemCount() > 10);

		clickMenuItem(R.id.item_search);
		type(field("جستجو"), "مشهد");
		waitUntil("the filtered list", () -> list.getAdapter().getItemCount() == 1);
		// While the city screen shows, no phone is stored yet, so a login left here has not stored
		// one.
		assertNull(App.getStoredPhone());
		clickRow(list, 0);
		waitForScreen(MainFragment.class);
		assertEquals("09127654321", App.getStoredPhone());
		assertEquals(301, server.user("09127654321").get("city").getAsInt());
	}

	@Test
	public void homesMenuChangesTheCityAndGoesBack() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_more);
		// The home menu is a popup window whose list uses App.recyclerViewId; its first row opens
		// the city screen.
		clickRow(shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView().findViewById(App.recyclerViewId), 0);
		waitForScreen(ChangeCityFragment.class);
		assertEquals("تغییر شهر", ((androidx.appcompat.widget.Toolbar) find(R.id.toolbar)).getTitle().toString());
		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the cities", () -> list.getAdapter().getItemCount() > 10);
		clickRow(list, 3); // تهران › ری
		waitForScreen(MainFragment.class);
		// The server's user record now holds the id of the row tapped, replacing the earlier city.
		assertEquals(103, server.user("09121111111").get("city").getAsInt());
	}
}
