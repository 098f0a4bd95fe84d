/*
 * Tests the rating screen of one vendor, which the server knows by TOKEN. A rating bar step on the
 * vendor page opens the screen, and sending stores the rating and comment. View-all pages through
 * the comments, a zero rating is refused, a user without a name is sent to settings, and a comment
 * can be reported. openAhmadi reaches the vendor page through search, raise moves the stars by key
 * presses, and comments waits for the first comments to load.
 */
package co.telvoria.daftarche;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.model.CommentModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.MainFragment;
import app.ui.fragment.RatingFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.UserSettingsFragment;
import app.ui.fragment.VendorDetailFragment;
import co.telvoria.daftarche.ui.view.RatingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends AppTestCase {
	private static final String AHMADI = "دکتر سارا احمدی", TOKEN = "381920475610234";

	/** Logs in and opens the doctor's page from the search screen. */
	private void openAhmadi(String phone) {
		loginAs(phone);
		launch();
		waitForScreen(MainFragment.class);
		find(R.id.fab_search).performClick();
		waitForScreen(SearchFragment.class);
		clickText(AHMADI);
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor's page", () -> find(R.id.layout_subParent).getVisibility() == View.VISIBLE);
	}

	/** Raises the stars one step at a time with the arrow key, as a keyboard user does. */
	private static void raise(RatingView stars, int steps) {
		View bar = stars.getChildAt(0);
		// A rating bar follows its layout direction, so in a right-to-left layout DPAD_LEFT is the
		// key that adds a star.
		int key = bar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		for (int i = 0; i < steps; i++) {
			bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			// Idling after each press lets the change be handled before the next one.
			idle();
		}
	}

	private EditText comment() {
		return ((TextInputLayout) find(R.id.til_comment)).getEditText();
	}

	private RecyclerView comments() {
		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the comments", () -> ((BinderAdapter) list.getAdapter()).getDataCount() > 0);
		return list;
	}

	@Test
	public void theRatingBarOpensTheRatingScreenWhereSendingStoresTheRatingAndCommentAndGoesBack() {
		openAhmadi("09122222222");
		// One step on the vendor page's bar opens the rating screen, which starts with that rating
		// of 1.
		raise(find(R.id.ratingBar), 1);
		waitForScreen(RatingFragment.class);
		RatingView stars = find(R.id.ratingBar);
		assertEquals(1, stars.getRating(), 0);
		comments();
		assertTrue(shows("بسیار دقیق و خوش برخورد"));

		// Three more steps from 1 give the rating=4 checked in the request below.
		raise(stars, 3);
		type(comment(), "ویزیت خوبی بود");
		clickMenuItem(R.id.item_check);
		waitForScreen(VendorDetailFragment.class);
		assertEquals("نظر شما ثبت شد", latestToast());
		// Another user's read of the comments through the API shows the new comment was stored.
		assertTrue(sentTo("rating.php", "id=" + TOKEN, "rating=4", "text=ویزیت خوبی بود"));
		assertTrue(api("09123333333", "comment.php", "id", TOKEN, "page", "0").toString().contains("ویزیت خوبی بود"));
	}

	@Test
	public void viewAllShowsTheVendorsCommentsPageByPage() {
		// Five more users rate the vendor, each first given a name. The vendor then has the 7
		// comments that the view-all link names.
		for (int i = 1; i <= 5; i++) {
			// The number is padded to four digits, so i = 3 gives 09129000003.
			String phone = String.format("0912900%04d", i);
			api(phone, "userSettings.php", "name", "بیمار " + i, "email", "");
			api(phone, "rating.php", "id", TOKEN, "rating", "3", "text", "نظر بیمار " + i);
		}
		openAhmadi("09123333333");
		clickText("مشاهده همه 7 نظر");
		waitForScreen(RatingFragment.class);
		// Opened from view-all rather than from the bar, the screen starts at 0 stars.
		assertEquals(0, ((RatingView) find(R.id.ratingBar)).getRating(), 0);
		RecyclerView list = comments();
		// Each check scrolls 1000 px so the next page is requested, until all 7 comments are in
		// the adapter.
		waitUntil("the second page", () -> {
			list.scrollBy(0, 1000);
			return ((BinderAdapter) list.getAdapter()).getDataCount() == 7;
		});
		assertTrue(sentTo("comment.php", "id=" + TOKEN, "page=1"));
	}

	@Test
	public void aRatingOfZeroIsRefusedAndAUserWithoutANameIsSentToTheSettings() {
		openAhmadi("09125555555");
		clickText("مشاهده همه");
		waitForScreen(RatingFragment.class);
		clickMenuItem(R.id.item_check);
		// Sending at 0 stars is refused on the device, with a toast and no request.
		assertEquals("حداقل امتیاز 1 می باشد.", latestToast());
		assertFalse(requested("rating.php"));

		raise(find(R.id.ratingBar), 5);
		clickMenuItem(R.id.item_check);
		// This user has no name. rating=5 is still sent, and the answer leads to user settings
		// with a toast.
		waitForScreen(UserSettingsFragment.class);
		assertEquals("برای ثبت نظر ابتدا نام خود را ثبت کنید.", latestToast());
		assertTrue(sentTo("rating.php", "rating=5"));
	}

	@Test
	public void aCommentsReportSendsAQuickReport() {
		openAhmadi("09123333333");
		clickText("مشاهده همه");
		waitForScreen(RatingFragment.class);
		RecyclerView list = comments();
		// The first comment's id is kept, because the report must name it as "comment:<id>".
		int id = ((CommentModel) ((BinderAdapter) list.getAdapter()).getItems().get(0)).getId();
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_more).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// The popup's content holds a RecyclerView of menu entries as its first child.
		RecyclerView items = (RecyclerView) ((ViewGroup) menu.getContentView()).getChildAt(0);
		waitUntil("the report entry", () -> !textViews(items, "گزارش").isEmpty());
		clickRow(items, 0);
		// The popup closes and a sending toast shows at once. The report request itself is awaited
		// afterwards.
		assertFalse(menu.isShowing());
		assertEquals("در حال ارسال…", latestToast());
		waitUntil("the report", () -> sentTo("report.php", "vid=" + TOKEN, "report=comment:" + id));
	}
}
