/*
 * Checks the home contacts tab, the child fragment tagged f0. It covers paging through saved
 * vendors, reloading on pull and on a save made from another screen, and the one-time full
 * download into the local database. It also covers reading that copy offline, upgrading a version
 * 3 database and retrying a failed download. Vendors are saved on the stub server before login, so
 * the app finds them at start. calls reads the server log per endpoint, and the contactsUpdate
 * preference is the wait condition for a finished download.
 */
package co.telvoria.daftarche;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.model.VendorModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.MainFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.VendorDetailFragment;
import io.reactivex.rxjava3.schedulers.Schedulers;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab (home tab 0): the saved vendors, their offline copy and its first download. */
public class ContactsTest extends AppTestCase {
	private static final String OWNER = "09121111111";
	/** Six vendors the owner saves before starting the app: with the own vendor, seven contacts (pages of five). */
	private static final String[] SAVED = {"994428614834553", "512837465019283", "604918273645102", "715029384756123",
			"826140395867234", "259473628190567"};

	/** Saves the vendor for the user as the app's save request does. */
	private void serverSave(String phone, String token) {
		api(phone, "save.php", "id", token);
	}

	private Fragment contactsTab() {
		// The tab is in the home fragment's child manager under tag f0; the feed is under f1.
		return activity().getHomeFragment().getChildFragmentManager().findFragmentByTag("f0");
	}

	private RecyclerView list() {
		return contactsTab().getView().findViewById(R.id.recyclerView);
	}

	private int rows() {
		return ((BinderAdapter) list().getAdapter()).getDataCount();
	}

	private String title(int row) {
		return ((VendorModel) ((BinderAdapter) list().getAdapter()).getItems().get(row)).getTitle();
	}

	private void openContactsTab() {
		waitForScreen(MainFragment.class);
		activity().findViewById(R.id.tab_contacts).performClick();
		// Waiting for resume makes sure the tab's view exists before list() reads it.
		waitUntil("the contacts tab", () -> contactsTab().isResumed());
	}

	/**
	 * Drags the list down from its top, as a finger pulls to refresh. The spinner then shows; on a device its
	 * settling animation, which the host doesn't run, ends by calling the layout's refresh listener.
	 */
	private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		// The touch starts 10px down at the horizontal centre and moves 60px per step for ten
		// steps, ending at 610. That is far enough for the layout to start refreshing, as the
		// assertion checks.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 610, 0));
		assertTrue(layout.isRefreshing());
		// The listener is read by reflection from the library's mListener field and called
		// directly, in place of the animation's end.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		idle();
	}

	/** The requests the server got on the path, each as the path and its parameters. */
	private List<String> calls(String path) {
		// Matching on the path plus a space keeps other paths with the same start out; lines keep
		// log order.
		return server.log().stream().map(String::trim).filter(line -> line.startsWith(path + " ")).collect(Collectors.toList());
	}

	@Test
	public void savedVendorsArePagedAndEachRowOpensItsPage() {
		for (String token : SAVED)
			serverSave(OWNER, token);
		loginAs(OWNER);
		launch();
		openContactsTab();
		// Seven rows take page 0 and page 1 at five per page.
		waitUntil("both pages", () -> rows() == 7);
		assertTrue(calls("contacts.php").contains("contacts.php {page=1}"));
		// The own vendor comes first, so the channel button shows; then the saves, newest first.
		assertEquals("دکتر سارا احمدی", title(0));
		assertEquals("تعمیرات موبایل پارسا", title(1));
		assertEquals("پشتیبانی و راهنما", title(6));
		// The channel button shows because the owner's own vendor is in the list.
		assertTrue(activity().findViewById(R.id.fab_channel).isShown());
		list().scrollToPosition(6);
		clickRow(list(), 6);
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> shows("پشتیبانی و راهنما"));
		activity().onBackPressed();
		waitForScreen(MainFragment.class);
		// A long tap opens the vendor's quick-access contact.
		list().scrollToPosition(1);
		waitUntil("row 1", () -> list().findViewHolderForAdapterPosition(1) != null);
		list().findViewHolderForAdapterPosition(1).itemView.performLongClick();
		// A long press starts an activity whose data is a tel: URI for the vendor's number.
		assertEquals("tel:09127000009", shadowOf(activity()).getNextStartedActivity().getDataString());
		contactsTab().getView().findViewById(R.id.fab_addContact).performClick();
		waitForScreen(SearchFragment.class);
	}

	@Test
	public void theListReloadsOnPullAndWhenAVendorIsSavedElsewhere() throws Exception {
		loginAs("09123333333");
		launch();
		openContactsTab();
		View empty = contactsTab().getView().findViewById(R.id.layout_empty);
		waitUntil("the empty state", empty::isShown);
		serverSave("09123333333", "937251406978345");
		// The save happens after the empty list has loaded, so only the pull can bring it in.
		pull(contactsTab().getView().findViewById(R.id.refreshLayout));
		waitUntil("the reloaded list", () -> rows() == 1);
		assertEquals("کافه کتاب", title(0));
		assertFalse(empty.isShown());
		// Saving a vendor on its page (opened from the feed) reloads the contacts.
		activity().findViewById(R.id.tab_suggestion).performClick();
		Fragment feed = activity().getHomeFragment().getChildFragmentManager().findFragmentByTag("f1");
		RecyclerView feedList = feed.getView().findViewById(R.id.recyclerView);
		// Feed row 3 holds a nested list of vendors; its first vendor is opened and saved from its
		// page.
		waitUntil("the feed's vendors", () -> feedList.getAdapter().getItemCount() > 3);
		feedList.scrollToPosition(3);
		waitUntil("the vendor row", () -> feedList.findViewHolderForAdapterPosition(3) != null);
		RecyclerView vendors = feedList.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.recyclerView);
		waitUntil("the first vendor", () -> vendors.findViewHolderForAdapterPosition(0) != null);
		vendors.findViewHolderForAdapterPosition(0).itemView.performClick();
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> shows("پشتیبانی و راهنما"));
		find(R.id.card_save).performClick();
		// Saving on the vendor page reloads the contacts tab while it is off screen, and the new
		// save comes first.
		waitUntil("the contacts to reload", () -> rows() == 2);
		assertEquals("پشتیبانی و راهنما", title(0));
	}

	@Test
	public void theFirstDownloadStoresEveryPageAndOfflineTheTabShowsIt() {
		for (String token : SAVED)
			serverSave(OWNER, token);
		loginAs(OWNER);
		launch();
		waitUntil("the full download", () -> App.getPrefBooleanOr("contactsUpdate", false));
		// Two full pages, then the empty page that ends it.
		List<String> pages = List.of("updateContacts.php {page=0}", "updateContacts.php {page=1}", "updateContacts.php {page=2}");
		// Seven contacts at five per page: pages 0 and 1 hold data, page 2 is empty and ends the
		// download, and no page is asked twice.
		assertEquals(pages, calls("updateContacts.php"));
		// Two seconds of main-looper time let pending work finish before the activity is torn
		// down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.pause().stop().destroy();
		ConnectivityManager network = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the next launch run offline.
		shadowOf(network).setActiveNetworkInfo(null);
		launch();
		waitForScreen(MainFragment.class);
		waitUntil("the stored copy on the contacts tab", () -> contactsTab() != null && contactsTab().isResumed() && rows() == 7);
		assertEquals("دکتر سارا احمدی", title(0));
		assertEquals("پشتیبانی و راهنما", title(6));
		assertTrue(shows("تعمیرات موبایل پارسا"));
		// Neither the list nor a second download was asked of the server.
		assertEquals(List.of(), calls("contacts.php"));
		assertEquals(pages, calls("updateContacts.php"));
	}

	@Test
	public void aCacheOfTheAppsVersion3IsMovedToVersion4AndTakesTheDownload() {
		// A bare version 3 database with only a vendor table is created under the name the app
		// opens before any launch, so the app must upgrade it.
		File file = App.getAppContext().getDatabasePath("database");
		file.getParentFile().mkdirs();
		SQLiteDatabase version3 = SQLiteDatabase.openOrCreateDatabase(file, null);
		version3.execSQL("CREATE TABLE vendor(vendor_id INTEGER PRIMARY KEY, object TEXT)");
		version3.setVersion(3);
		version3.close();
		serverSave(OWNER, SAVED[0]);
		loginAs(OWNER);
		launch();
		waitUntil("the full download", () -> App.getPrefBooleanOr("contactsUpdate", false));
		// Local page 0 holds two vendors, the saved one and the owner's own; subscribeOn io runs
		// the query off the main thread while the test blocks for it.
		assertEquals(2, App.getDao().getVendorsPage(0).subscribeOn(Schedulers.io()).blockingGet().size());
	}

	@Test
	public void aFailedDownloadOffersARetryThatResumesIt() throws IOException {
		int port = server.port();
		// Stopping the server before launch makes the first download fail.
		server.stop();
		loginAs(OWNER);
		launch();
		waitForScreen(MainFragment.class);
		waitUntil("the retry dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog can't be cancelled, so only its positive button resumes the download.
		assertFalse(shadowOf(dialog).isCancelable());
		// The restarted server keeps the port, so the retry reaches it at the same address.
		server = StubServer.start(port);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the full download", () -> App.getPrefBooleanOr("contactsUpdate", false));
	}
}
