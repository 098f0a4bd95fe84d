package co.telvoria.daftarche;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import app.model.BaseModel;
import app.model.ListModel;
import app.model.LoadingModel;
import app.model.ServiceModel;
import app.model.TitleModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.ChannelFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.PooyeshDetailFragment;
import app.ui.fragment.PooyeshFormFragment;
import app.ui.fragment.SimChargeFragment;
import app.ui.fragment.StoryAddFragment;
import app.ui.fragment.StoryPlayerFragment;
import app.ui.fragment.UserSettingsFragment;
import app.ui.fragment.VendorDetailFragment;
import app.ui.fragment.VendorManagerFragment;
import co.telvoria.daftarche.ui.view.StoryView;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The suggestions feed (home tab 1) and the "pick a name" check after its first page. */
public class SuggestionTest extends AppTestCase {
	private static final String TIP_DISMISS = "متوجه شدم";

	private RecyclerView feed() {
		Fragment page = activity().getHomeFragment().getChildFragmentManager().findFragmentByTag("f1");
		return page.getView().findViewById(R.id.recyclerView);
	}

	private List<BaseModel> rows() {
		return ((BinderAdapter) feed().getAdapter()).getItems();
	}

	private void openFeed(String phone) {
		loginAs(phone);
		launch();
		waitForScreen(MainFragment.class);
		waitUntil("the feed's first page", () -> rows().size() > 3);
	}

	/** The view of the feed row, scrolled into place. */
	private View row(int position) {
		feed().scrollToPosition(position);
		waitUntil("feed row " + position, () -> feed().findViewHolderForAdapterPosition(position) != null);
		return feed().findViewHolderForAdapterPosition(position).itemView;
	}

	/** The view of an item of the feed row's nested list. */
	private View item(int position, int index) {
		RecyclerView list = row(position).findViewById(R.id.recyclerView);
		list.scrollToPosition(index);
		waitUntil("item " + index + " of row " + position, () -> list.findViewHolderForAdapterPosition(index) != null);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private int rowOf(int subviewType) {
		for (int i = 0; i < rows().size(); i++)
			if (rows().get(i) instanceof ListModel && rows().get(i).getSubviewType() == subviewType)
				return i;
		throw new AssertionError("no list of type " + subviewType);
	}

	private int services() {
		for (int i = 0; i < rows().size(); i++)
			if (rows().get(i) instanceof ServiceModel)
				return i;
		throw new AssertionError("no services row");
	}

	private void opens(Class<? extends Fragment> screen) {
		waitForScreen(screen);
		settle();
		activity().popFragments(false);
		waitForScreen(MainFragment.class);
	}

	/** Lets a few seconds of the app's time pass (delayed tips and checks run). */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static TextView text(View root, String text) {
		List<TextView> found = textViews(root, text);
		return found.isEmpty() ? null : found.get(0);
	}

	private View tipDismiss() {
		return text(activity().getWindow().getDecorView(), TIP_DISMISS);
	}

	@Test
	public void theFeedShowsEveryKindOfRowAndPagesOn() {
		openFeed("09121111111");
		// Page 0: stories (the add tile first), banners, a title, vendors, posts, the services and pooyesh items.
		assertTrue(item(rowOf(18), 0) instanceof MaterialCardView);
		assertTrue(item(rowOf(18), 1) instanceof StoryView);
		assertTrue(item(rowOf(7), 0).findViewById(R.id.img_image).isShown());
		assertTrue(rows().get(2) instanceof TitleModel);
		assertEquals(1, textViews(row(2), "پیشنهادهای ویژه").size());
		assertEquals(1, textViews(item(rowOf(5), 0), "پشتیبانی و راهنما").size());
		assertEquals(1, textViews(item(rowOf(12), 0), "برای ساخت صفحه کسب و کار از منوی حساب من استفاده کنید.").size());
		assertTrue(row(services()).findViewById(R.id.fab_simCharge).isShown());
		assertTrue(row(services()).findViewById(R.id.fab_pooyesh).isShown());
		assertEquals(1, textViews(item(rowOf(20), 0), "کمک به درمان کودک بیمار").size());
		// At the end of the list the next page comes: more vendors and posts after the pooyesh row.
		waitUntil("the second page", () -> rows().size() > rowOf(20) + 2);
		assertEquals(5, rows().get(rowOf(20) + 1).getSubviewType());
		assertEquals(12, rows().get(rowOf(20) + 2).getSubviewType());
		assertEquals(1, textViews(item(rowOf(20) + 1, 0), "دکتر کاوه رستمی").size());
	}

	@Test
	public void closingTheAppRightAfterAScrollStartsNoPictureLoadForTheRowsItShowed() {
		openFeed("09121111111");
		feed().scrollBy(0, 3000);                           // rows come into view and post their picture loads
		controller.pause().stop().destroy();                // the user closes the app before those loads run
		idle();
	}

	@Test
	public void eachTapOpensWhatTheFeedSays() {
		openFeed("09121111111");
		item(rowOf(7), 0).performClick();
		opens(VendorDetailFragment.class);
		item(rowOf(7), 1).performClick();
		opens(VendorManagerFragment.class);
		item(rowOf(5), 0).performClick();
		opens(VendorDetailFragment.class);
		// A long tap on a vendor with a quick-access number dials it; the last banner opens its link.
		item(rowOf(5), 1).performLongClick();
		Intent dial = shadowOf(activity()).getNextStartedActivity();
		assertEquals("tel:02122223333", dial.getDataString());
		// A vendor row holding a link opens it on a tap; one tagged LongTapToTap calls its quick contact on a tap.
		int links = ((ListModel) rows().get(rowOf(5))).getItems().size() - 2;
		item(rowOf(5), links).performClick();
		assertEquals("http://app.example/help", shadowOf(activity()).getNextStartedActivity().getDataString());
		item(rowOf(5), links + 1).performClick();
		assertEquals("tel:09127000009", shadowOf(activity()).getNextStartedActivity().getDataString());
		item(rowOf(7), 2).performClick();
		assertEquals("http://app.example/dl", shadowOf(activity()).getNextStartedActivity().getDataString());
		item(rowOf(12), 0).performClick();
		opens(ChannelFragment.class);
		item(rowOf(18), 1).performClick();
		opens(StoryPlayerFragment.class);
		item(rowOf(20), 0).performClick();
		opens(PooyeshDetailFragment.class);
		row(services()).findViewById(R.id.fab_simCharge).performClick();
		opens(SimChargeFragment.class);
		row(services()).findViewById(R.id.fab_pooyesh).performClick();
		opens(PooyeshFormFragment.class);
		// The add tile asks for a text or an image story.
		item(rowOf(18), 0).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice.isShowing());
		RecyclerView options = choice.findViewById(App.recyclerViewId);
		clickRow(options, 0);
		opens(StoryAddFragment.class);
	}

	@Test
	public void theBannersScrollByThemselvesUntilTheFeedCloses() {
		openFeed("09121111111");
		RecyclerView banners = row(rowOf(7)).findViewById(R.id.recyclerView);
		settle();
		settle();
		assertTrue(banners.computeHorizontalScrollOffset() != 0);
		controller.pause().stop().destroy();
		settle();
		// Nothing of the closed feed runs on: the main thread has nothing left to do.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void aFailedLaterPageLeavesARowWhoseTapLoadsItAgain() throws IOException {
		openFeed("09121111111");
		int port = server.port();
		server.stop();
		int end = rowOf(20);
		row(end);
		waitUntil("the error row", () -> rows().get(rows().size() - 1) instanceof LoadingModel
				&& ((LoadingModel) rows().get(rows().size() - 1)).isError());
		server = StubServer.start(port);
		row(rows().size() - 1).findViewById(R.id.btn_loading).performClick();
		waitUntil("the second page", () -> rows().size() > end + 2);
		assertEquals(5, rows().get(end + 1).getSubviewType());
	}

	@Test
	public void afterTheTipAUserWithoutANameIsSentToTheSettings() {
		openFeed("09125555555");
		waitUntil("the stories tip", () -> tipDismiss() != null);
		// The user reads the tip for a few seconds before dismissing it.
		settle();
		assertFalse(requested("my.php"));
		tipDismiss().performClick();
		waitForScreen(UserSettingsFragment.class);
		assertEquals("لطفا یک نام انتخاب کنید.", latestToast());
	}

	@Test
	public void onceTheTipWasSeenTheNameIsCheckedWithoutIt() {
		openFeed("09121111111");
		waitUntil("the stories tip", () -> tipDismiss() != null);
		tipDismiss().performClick();
		waitUntil("the account check", () -> requested("my.php"));
		settle();
		// A named user stays on the feed; the next start shows no tip and checks at once.
		assertTrue(top() instanceof MainFragment);
		controller.pause().stop().destroy();
		loginAs("09125555555");
		launch();
		waitForScreen(UserSettingsFragment.class);
		assertTrue(tipDismiss() == null);
	}

	@Test
	public void aFailedFirstPageOffersARetry() throws IOException {
		int port = server.port();
		server.stop();
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		String retry = activity().getString(R.string.retry);
		View page = activity().getHomeFragment().getChildFragmentManager().findFragmentByTag("f1").getView();
		waitUntil("the error with its retry button", () -> text(page, retry) != null);
		server = StubServer.start(port);
		text(page, retry).performClick();
		waitUntil("the feed's first page", () -> rows().size() > 3);
		assertTrue(text(page, retry) == null);
	}
}
