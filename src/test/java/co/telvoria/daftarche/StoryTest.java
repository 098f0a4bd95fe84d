/*
 * Exercises story creation, management and playback through the real screens against the stub
 * server. feed and storyRow locate the story row nested in the feed tab's first row, and addTile
 * reads what that row's first tile shows. storiesOnServer and seenOnServer query the server
 * through api, so each test can compare what the UI did with what was stored. stepUntil drives the
 * main looper one task at a time, so a state that lasts only briefly, such as the send spinner,
 * can be observed. Tests fund the wallet with topUp and call loginAs before launching; tests that
 * stop the server do so only after the screens they need are loaded.
 */
package co.telvoria.daftarche;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ui.fragment.CitySelectorFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.StoryAddFragment;
import app.ui.fragment.StoryManagerFragment;
import app.ui.fragment.StoryPlayerFragment;
import app.ui.fragment.WalletFragment;
import co.telvoria.daftarche.ui.view.StoryView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stories: adding one (from the feed's add tile or the story manager's cards, as text or as an image), managing mine, watching them. */
public class StoryTest extends AppTestCase {

	/** The feed tab of the home screen. */
	private Fragment feed() {
		return activity().getHomeFragment().getChildFragmentManager().findFragmentByTag("f1");
	}

	/** The feed's story row: a horizontal list whose tile 0 is the add tile. */
	private RecyclerView storyRow() {
		// The fragment is attached before its view exists, so both must be present before the list
		// is read.
		waitUntil("the feed", () -> feed() != null && feed().getView() != null);
		RecyclerView feedList = feed().getView().findViewById(R.id.recyclerView);
		waitUntil("the story row", () -> feedList.findViewHolderForAdapterPosition(0) != null);
		// The story row is a RecyclerView nested inside the view of the feed's row 0.
		return feedList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerView);
	}

	/** What the add tile shows: its image, "+" or a spinner while a story is being sent. */
	private static Drawable addTile(RecyclerView storyRow) {
		RecyclerView.ViewHolder tile = storyRow.findViewHolderForAdapterPosition(0);
		// Returns null while tile 0 has not been laid out; otherwise it returns the drawable of
		// the tile's first child, which is an ImageView.
		return tile == null ? null : ((ImageView) ((ViewGroup) tile.itemView).getChildAt(0)).getDrawable();
	}

	/**
	 * choice is the row tapped in the dialog the add tile opens; the text-story tests pass 0.
	 */
	private void openAddFromFeed(int choice) {
		launch();
		waitForScreen(MainFragment.class);
		clickRow(storyRow(), 0);
		clickDialogRow(choice);
		waitForScreen(StoryAddFragment.class);
	}

	private void openStoryManager() {
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		clickText("گزارش استوری");
		waitForScreen(StoryManagerFragment.class);
	}

	/** The user's stories as the server holds them, newest first, all pages (of 5, the seed's page size). */
	private JsonArray storiesOnServer(String phone) {
		JsonArray all = new JsonArray();
		// Page 0 is always fetched, and another page is fetched only while every page so far was
		// full. With six stories, page 0 gives 5; 5 equals 1*5, so page 1 is fetched and gives 1.
		// Then 6 is not 2*5, so the loop stops. With exactly five stories, an empty page 1 is
		// fetched and the loop then stops.
		for (int page = 0; page == 0 || all.size() == page * 5; page++)
			all.addAll(api(phone, "story/get-list-story.php", "id", phone, "page", Integer.toString(page)).getAsJsonArray());
		return all;
	}

	/** Runs the main thread's tasks one at a time, laying the window out after each, until the condition holds. */
	private void stepUntil(String what, BooleanSupplier condition) {
		View decor = activity().getWindow().getDecorView();
		// At most 100 tasks run before the final assertion fails with the given description.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			// Measuring and laying out at the current size after each task makes the RecyclerViews
			// bind their tiles, so addTile sees a change before later tasks replace it.
			decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private static int colour(View view) {
		// Assumes the view's background is a ColorDrawable; any other background throws a
		// ClassCastException.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void aTextStoryOnTheChosenColourForAWholeProvinceIsSentFromTheFeedWithItsProgressOnTheAddTile() {
		// The wallet is funded so the send is not stopped by the empty-wallet dialog tested
		// further down.
		topUp("09123333333", 100000);
		loginAs("09123333333");
		openAddFromFeed(0);
		EditText caption = find(R.id.edt_caption);
		int first = colour(caption);
		View colourButton = find(R.id.fab_color);
		// The colour button is clicked on each poll until the caption's background differs from
		// the first colour.
		waitUntil("another colour", () -> {
			colourButton.performClick();
			return colour(caption) != first;
		});
		int chosen = colour(caption);
		type(caption, "تخفیف ویژه امروز");

		find(R.id.fab_selectCity).performClick();
		waitForScreen(CitySelectorFragment.class);
		clickRow(find(R.id.recyclerView), 4);     // the province of Isfahan, as a whole
		waitForScreen(StoryAddFragment.class);
		// Choosing a whole province shows only the province's name.
		assertEquals("اصفهان", ((TextView) find(R.id.txt_city)).getText().toString());

		// The reference is taken before sending, because the add screen is on top while the
		// spinner must be read from the feed's tile.
		RecyclerView storyRow = storyRow();
		find(R.id.img_send).performClick();
		stepUntil("the add tile's spinner", () -> addTile(storyRow) instanceof CircularProgressDrawable);
		waitUntil("the answer", () -> "استوری شما ثبت شد".equals(latestToast()));
		waitForScreen(MainFragment.class);
		assertTrue(feed().getView().isShown());
		waitUntil("the add tile's plus", () -> !(addTile(storyRow) instanceof CircularProgressDrawable));

		JsonObject story = storiesOnServer("09123333333").get(0).getAsJsonObject();
		assertEquals("تخفیف ویژه امروز", story.get("Stext").getAsString());
		// %08X prints the ARGB int as eight upper-case hex digits, so 0xFF1E88E5 is stored as
		// "#FF1E88E5".
		assertEquals(String.format("#%08X", chosen), story.get("color").getAsString());
		assertEquals("", story.get("Slink").getAsString());
	}

	@Test
	public void anImageStoryFromTheStoryManagerAsksForStorageThenTheGalleryAndTheManagerShowsAgain() throws IOException {
		topUp("09123333333", 100000);
		loginAs("09123333333");
		openStoryManager();
		find(R.id.item_addImageStory).performClick();
		waitForScreen(StoryAddFragment.class);
		grantStorage();
		pickFromGallery(picture("green.png"));
		type(find(R.id.edt_caption), "منوی تازه");
		find(R.id.fab_selectCity).performClick();
		waitForScreen(CitySelectorFragment.class);
		clickText("کاشان");
		waitForScreen(StoryAddFragment.class);
		// Choosing a city shows it after its province, joined by a hyphen.
		assertEquals("اصفهان-کاشان", ((TextView) find(R.id.txt_city)).getText().toString());

		find(R.id.img_send).performClick();
		waitUntil("the answer", () -> "استوری شما ثبت شد".equals(latestToast()));
		waitForScreen(StoryManagerFragment.class);
		assertTrue(top().getView().isShown());
		// After a successful send, the draft image kept in preferences is removed.
		assertNull(App.getPrefString("story_imgFile"));

		JsonObject story = storiesOnServer("09123333333").get(0).getAsJsonObject();
		assertEquals("منوی تازه", story.get("caption").getAsString());
		// Image stories are stored with a non-empty link and a fully transparent colour, unlike
		// text stories.
		assertFalse(story.get("Slink").getAsString().isEmpty());
		assertEquals("#00000000", story.get("color").getAsString());
	}

	@Test
	public void withStorageAlreadyAllowedTheGalleryOpensAtOnceAndCancellingItLeavesTheStoryScreen() {
		// With the permission granted beforehand, no request is made and the pick intent is
		// started as soon as the add screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		loginAs("09123333333");
		openStoryManager();
		find(R.id.item_addImageStory).performClick();
		waitForScreen(StoryAddFragment.class);
		assertNull(shadowOf(activity()).getLastRequestedPermission());
		ShadowActivity.IntentForResult pick = shadowOf(activity()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Cancelling the pick closes the add screen and shows the manager again.
		shadowOf(activity()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		waitForScreen(StoryManagerFragment.class);
		assertTrue(top().getView().isShown());
	}

	@Test
	public void aPictureFromAGalleryWhoseProviderGivesNoFilePathLeavesTheStoryScreenOpen() {
		// Registers Gallery under the authority used by the picked URI below, so resolving that
		// URI queries this provider.
		Robolectric.setupContentProvider(Gallery.class, "gallery.example");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		loginAs("09123333333");
		openStoryManager();
		find(R.id.item_addImageStory).performClick();
		waitForScreen(StoryAddFragment.class);
		ShadowActivity.IntentForResult pick = shadowOf(activity()).getNextStartedActivityForResult();
		shadowOf(activity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/images/7")));
		idle();
		waitForScreen(StoryAddFragment.class);
	}

	/** A gallery's provider as many are: a picture's row holds its name and size, no file path (_data). */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the projection and returns one row of name and size, so a lookup of a file path
		 * column finds none.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[]{"7.jpg", 1000});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void withAnEmptyWalletTheWalletDialogOpensTheWalletAndTheDraftImageWaitsForTheNextTry() throws IOException {
		// This number is never funded, so the send ends at the wallet dialog showing a zero
		// balance.
		loginAs("09125555555");
		openStoryManager();
		find(R.id.item_addImageStory).performClick();
		waitForScreen(StoryAddFragment.class);
		grantStorage();
		pickFromGallery(picture("green.png"));
		type(find(R.id.edt_caption), "اولین استوری");
		find(R.id.img_send).performClick();

		waitUntil("the wallet dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(textViews(dialog.getWindow().getDecorView(), "موجودی کیف پول: 0 تومان").isEmpty());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(WalletFragment.class);
		// Opening the wallet instead of paying leaves nothing stored on the server.
		assertEquals(0, storiesOnServer("09125555555").size());

		pressBackUntil(StoryManagerFragment.class);
		// Drains the pick intents already started, so the peek below sees only what reopening the
		// add screen starts.
		while (shadowOf(activity()).getNextStartedActivityForResult() != null)
			;                                               // the picks asked for before
		find(R.id.item_addImageStory).performClick();
		waitForScreen(StoryAddFragment.class);
		// The draft caption comes back, and the visible change button shows that the draft image
		// was kept, so no new pick is started.
		assertEquals("اولین استوری", ((EditText) find(R.id.edt_caption)).getText().toString());
		assertEquals(View.VISIBLE, find(R.id.fab_change).getVisibility());
		assertNull(shadowOf(activity()).peekNextStartedActivityForResult());
		find(R.id.fab_change).performClick(); // another photo: the gallery of the user's pictures
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity()).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void aRefusedStoryShowsTheServersMessageAndALostConnectionFreesTheAddTile() {
		loginAs("09123333333");
		openAddFromFeed(0);
		// No topUp is made, and the server refuses the empty caption with its own message rather
		// than the wallet dialog.
		find(R.id.img_send).performClick();                 // no text
		waitUntil("the refusal", () -> "متن استوری خالی است.".equals(latestToast()));
		waitForScreen(MainFragment.class);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		// With the server stopped, the second send fails with the connection toast, and the add
		// tile must drop its spinner.
		server.stop();
		clickRow(storyRow(), 0);
		clickDialogRow(0);
		waitForScreen(StoryAddFragment.class);
		type(find(R.id.edt_caption), "بدون اینترنت");
		find(R.id.img_send).performClick();
		waitUntil("the connection error", () -> "خطا در اتصال به سرور".equals(latestToast()));
		waitForScreen(MainFragment.class);
		assertFalse(addTile(storyRow()) instanceof CircularProgressDrawable);
	}

	@Test
	public void theStoryManagerPagesTheUsersStoriesWithStatusAndDateAndDeletesOne() {
		topUp("09123333333", 100000);
		// Six stories are posted straight through the api: one full page of 5 and one story on the
		// next page.
		for (int i = 1; i <= 6; i++)                        // a page and one more
			api("09123333333", "addStory.php", "caption", "استوری " + i, "color", "#FF1E88E5", "city", "0", "province", "0");
		// storiesOnServer lists the newest story first, so this is the id that the delete below
		// must remove.
		int newest = storiesOnServer("09123333333").get(0).getAsJsonObject().get("id").getAsInt();
		loginAs("09123333333");
		openStoryManager();
		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the first row", () -> list.findViewHolderForAdapterPosition(0) != null);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertFalse(textViews(row, "منتشر شده").isEmpty());
		assertFalse(textViews(row, "ایجاد: ").isEmpty());
		// Scrolling near the end of the first page makes the manager load page 2, which brings the
		// count to 6.
		list.scrollToPosition(4);
		waitUntil("the second page", () -> list.getAdapter().getItemCount() == 6);
		list.scrollToPosition(0);

		clickRow(list, 0);
		// Tapping a row opens a dialog whose first row deletes that story; afterwards both the
		// list and the server hold five.
		clickDialogRow(0);
		waitUntil("the row to go", () -> list.getAdapter().getItemCount() == 5);
		JsonArray left = storiesOnServer("09123333333");
		assertEquals(5, left.size());
		for (JsonElement story : left)
			assertNotEquals(newest, story.getAsJsonObject().get("id").getAsInt());
	}

	@Test
	public void aTappedStoryPlaysFromItselfPausesWhilePressedAndIsMarkedSeenInTheFeedAndOnTheServer() {
		loginAs("09123333333");
		launch();
		waitForScreen(MainFragment.class);
		RecyclerView storyRow = storyRow();
		// The count of 4 is the add tile plus three stories.
		waitUntil("three stories", () -> storyRow.getAdapter().getItemCount() == 4);
		// An unseen story's ring is drawn as segments: arcs of positive sweep, the gaps between them.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		storyRow.findViewHolderForAdapterPosition(2).itemView.draw(canvas);
		// The unseen ring is drawn as 30 arcs, each with a sweep under 360/30 = 12 degrees, so
		// gaps are left between them.
		assertEquals(30, shadowOf(canvas).getArcPaintHistoryCount());
		float sweep = shadowOf(canvas).getDrawnArc(0).sweepAngle;
		assertTrue(sweep > 0 && sweep < 360 / 30);
		clickRow(storyRow, 2);                              // the second story, an image with a caption
		waitForScreen(StoryPlayerFragment.class);
		ViewPager pager = find(R.id.viewPager);
		waitUntil("its page", () -> shows("منوی جدید"));
		// Row position 2 is the second story because tile 0 is the add tile, so the player opens
		// at page index 1.
		assertEquals(1, pager.getCurrentItem());
		waitUntil("it to be marked seen in the feed", () -> seenTiles(storyRow) == 1);

		press(pager, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Six seconds pass while the pager is held down, and the page index does not change.
		assertEquals(1, pager.getCurrentItem());            // held: the story waits
		press(pager, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		// After release, 5.5 seconds are enough for the player to move on to index 2.
		assertEquals(2, pager.getCurrentItem());            // then plays on to the next
		waitUntil("the next story", () -> shows("با دیدن استوری‌ها امتیاز بگیرید"));
		activity().onBackPressed();
		waitForScreen(MainFragment.class);

		// Both stories that were shown are now counted as seen by the server and in the feed.
		waitUntil("two stories seen on the server", () -> seenOnServer("09123333333") == 2);
		waitUntil("two stories seen in the feed", () -> seenTiles(storyRow) == 2);
	}

	private static int seenTiles(RecyclerView storyRow) {
		int seen = 0;
		// Starts at 1 to skip the add tile, and counts only tiles that currently have a view
		// holder.
		for (int i = 1; i < storyRow.getAdapter().getItemCount(); i++)
			if (storyRow.findViewHolderForAdapterPosition(i) != null
					&& ((StoryView) storyRow.findViewHolderForAdapterPosition(i).itemView).isVisited())
				seen++;
		return seen;
	}

	/** How many stories of the user's feed the server counts as seen by the user. */
	private int seenOnServer(String phone) {
		int seen = 0;
		// Reads the story list from the first element of the feed's page 0; a story without an
		// isVisited field counts as unseen.
		for (JsonElement story : api(phone, "suggestion.php", "page", "0").getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("list"))
			if (story.getAsJsonObject().has("isVisited") && story.getAsJsonObject().get("isVisited").getAsBoolean())
				seen++;
		return seen;
	}

	private static void press(View view, int action) {
		// A single event at the view's centre, recycled once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void pressBackUntil(Class<? extends Fragment> screen) {
		waitUntil(screen.getSimpleName(), () -> {
			// Each poll either finds the wanted screen on top and resumed, or presses back once
			// more, so several screens are popped one per poll.
			if (screen.isInstance(top()) && top().isResumed())
				return true;
			activity().onBackPressed();
			return false;
		});
	}
}
