/*
 * Tests the owner's channel screen, reached from home's channel button. A sent post shows a time
 * icon with its time hidden until the server answers, then an eye icon. A failed send shows a
 * refresh icon, and tapping the row sends it again. The tests also cover refused posts, blank
 * text, unchanged edits, failed deletes, menus on rows that moved as older pages arrived, the
 * empty state, and the emoji panel sized to the keyboard. The Keyboard shadow shortens the
 * display's visible rect by a static height, which useKeyboard's visibility handler sets and
 * noKeyboard resets after each test. row() lays out the list itself, so the screen can be read
 * before queued main-thread work runs.
 */
package co.telvoria.daftarche;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

import java.io.IOException;

import app.ui.fragment.ChannelFragment;
import app.ui.fragment.MainFragment;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vendor owner's own channel (vendor 2, owned by 09121111111), where posts are written. */
@Config(qualifiers = "w360dp-h800dp", shadows = MyChannelTest.Keyboard.class)
public class MyChannelTest extends AppTestCase {
	/**
	 * The owner whose channel myPosts reads back from the server.
	 */
	static final String OWNER = "09121111111";

	@Test
	public void homesChannelButtonSendsAPostThatShowsSendingThenSent() {
		RecyclerView list = openMyChannel(OWNER);
		// The seeded channel has three posts, so a new post lands at index 3.
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		EditText input = find(R.id.edt_chat);
		type(input, "نوبت‌های هفته آینده پر شد.");
		find(R.id.img_send).performClick();
		// as the screen shows it before the server answers
		assertEquals(R.drawable.ic_time, icon(list, 3));
		assertEquals("نوبت‌های هفته آینده پر شد.", ((TextView) row(list, 3).findViewById(R.id.txt_text)).getText().toString());
		assertFalse(time(list, 3).isShown());
		// The input is cleared as soon as the post is handed off, not when it is sent.
		assertEquals("", input.getText().toString());

		waitUntil("the post sent", () -> icon(list, 3) == R.drawable.ic_eye);
		assertTrue(time(list, 3).isShown());
		// Read back through the API, where the newest post comes first.
		assertEquals("نوبت‌های هفته آینده پر شد.", myPosts().get(0).getAsJsonObject().get("Ptext").getAsString());
	}

	@Test
	public void aPostThatFailedShowsARetryThatSendsItAgain() throws IOException {
		RecyclerView list = openMyChannel(OWNER);
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		// Keeps the port so the server can come back on the address the app uses.
		int port = server.port();
		server.stop();
		type(find(R.id.edt_chat), "پست بدون اتصال");
		find(R.id.img_send).performClick();
		// Sending to the stopped server fails; the row keeps its text with the refresh icon and no
		// time.
		waitUntil("the post failed", () -> icon(list, 3) == R.drawable.ic_refresh);
		assertFalse(time(list, 3).isShown());

		server = StubServer.start(port);
		// Tapping a failed row resends it, now to the restarted server.
		clickRow(list, 3);
		waitUntil("the post sent", () -> icon(list, 3) == R.drawable.ic_eye);
		assertEquals("پست بدون اتصال", myPosts().get(0).getAsJsonObject().get("Ptext").getAsString());
	}

	@Test
	public void aPostTheServerRefusesShowsAsFailed() {
		// 09123333333 has no vendor page, so no channel to post in
		RecyclerView list = openMyChannel("09123333333");
		waitUntil("the empty state", () -> find(R.id.layout_empty).isShown());
		type(find(R.id.edt_chat), "سلام");
		find(R.id.img_send).performClick();
		// post_id -1 with type 0 marks a new post. The request is still made, and the server's
		// refusal marks the row failed.
		waitUntil("the answer", () -> requested("post.php {post_id=-1, text=سلام, type=0}"));
		// the post is the last row (a progress row of an older page may still stand above it)
		waitUntil("the post failed", () -> icon(list, list.getAdapter().getItemCount() - 1) == R.drawable.ic_refresh);
	}

	@Test
	public void blankTextOrAnUnchangedEditSendsNothing() {
		RecyclerView list = openMyChannel(OWNER);
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		EditText input = find(R.id.edt_chat);
		// Whitespace only: the input is cleared but no row is added.
		type(input, "   ");
		find(R.id.img_send).performClick();
		idle();
		assertEquals("", input.getText().toString());
		assertEquals(3, list.getAdapter().getItemCount());

		// Row 2 is the newest post. Sending its text unchanged puts the row back to the eye icon
		// and makes no post.php request.
		clickRow(list, 2);
		ChannelTest.clickInDialog(ChannelTest.string(R.string.edit));
		find(R.id.img_send).performClick();
		idle();
		assertEquals(R.drawable.ic_eye, icon(list, 2));
		assertEquals("", input.getText().toString());
		assertFalse(requested("post.php"));
	}

	@Test
	public void aDeleteThatFailsKeepsThePost() {
		RecyclerView list = openMyChannel(OWNER);
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		// The server stays down for the whole test, so the delete cannot succeed.
		server.stop();
		clickRow(list, 2);
		ChannelTest.clickInDialog(ChannelTest.string(R.string.delete));
		// The failed delete puts the row back to its sent icon, and the count stays at three.
		waitUntil("the post back", () -> icon(list, 2) == R.drawable.ic_eye);
		assertEquals(3, list.getAdapter().getItemCount());
	}

	@Test
	public void myOwnPostIsEditedThenDeleted() {
		RecyclerView list = openMyChannel(OWNER);
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		EditText input = find(R.id.edt_chat);
		clickRow(list, 2);
		ChannelTest.clickInDialog(ChannelTest.string(R.string.edit));
		// Choosing edit copies the post's text into the input and marks its row with the edit
		// icon.
		assertEquals(ChannelTest.LAST, input.getText().toString());
		assertEquals(R.drawable.ic_edit, icon(list, 2));
		type(input, "پیاده‌روی روزانه را فراموش نکنید.");
		find(R.id.img_send).performClick();
		waitUntil("the edit saved", () -> icon(list, 2) == R.drawable.ic_eye);
		// The row shows the new text, a blank line and then the signature, while the server stores
		// the text alone.
		assertEquals("پیاده‌روی روزانه را فراموش نکنید.\n\n" + ChannelTest.SIGN, ChannelTest.rowText(list, 2));
		assertEquals("پیاده‌روی روزانه را فراموش نکنید.", myPosts().get(0).getAsJsonObject().get("Ptext").getAsString());

		// A draft typed after the edit must survive the delete that follows.
		type(input, "پیش‌نویس");
		clickRow(list, 2);
		ChannelTest.clickInDialog(ChannelTest.string(R.string.delete));
		waitUntil("the post removed", () -> list.getAdapter().getItemCount() == 2);
		assertEquals("the draft typed stays", "پیش‌نویس", input.getText().toString());
		assertEquals(2, myPosts().size());
		// With the newest post deleted, the second one heads the server's list.
		assertEquals(ChannelTest.SECOND, myPosts().get(0).getAsJsonObject().get("Ptext").getAsString());
	}

	@Test
	public void aPostsMenuActsOnTheTappedPostOnceOlderPagesHaveArrived() {
		// Eleven posts, then a twelfth whose id is kept. With the three seeded posts that makes
		// fifteen, or three pages of five: 10 rows after page 1 and 15 once page 3 has been asked
		// for.
		for (int i = 1; i <= 11; i++)
			api(OWNER, "post.php", "type", "0", "post_id", "-1", "text", "پست " + i);
		String newest = api(OWNER, "post.php", "type", "0", "post_id", "-1", "text", "پست 12").getAsJsonObject().get("id").getAsString();
		RecyclerView list = openMyChannel(OWNER);
		// pages of 5: the older page is inserted above the newest post's row, already bound
		waitUntil("the older page", () -> requested("page=1") && list.getAdapter().getItemCount() == 10);
		// With ten rows, index 9 is the newest post at the bottom, below the inserted older page.
		clickRow(list, 9);
		ChannelTest.clickInDialog(ChannelTest.string(R.string.copy));
		ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("پست 12\n"));

		clickRow(list, 9);
		ChannelTest.clickInDialog(ChannelTest.string(R.string.edit));
		EditText input = find(R.id.edt_chat);
		assertEquals("پست 12", input.getText().toString());
		// the oldest page arrives above the post under edit before it is sent
		waitUntil("the oldest pages, scrolling up", () -> {
			list.scrollBy(0, -list.getHeight());
			return requested("page=3") && list.getAdapter().getItemCount() == 15;
		});
		type(input, "پست 12، ویرایش شده");
		find(R.id.img_send).performClick();
		// The edit (type 1) carries the kept id, so it reaches the right post even though its row
		// moved.
		waitUntil("the edit saved", () -> requested("post.php {post_id=" + newest + ", text=پست 12، ویرایش شده, type=1}"));
		// With all fifteen rows present, the newest post sits at index 14.
		waitUntil("the post shown", () -> ChannelTest.rowText(list, 14).startsWith("پست 12، ویرایش شده\n"));
	}

	@Test
	public void anEmptyChannelShowsItsEmptyState() {
		openMyChannel("09127000003");
		waitUntil("the empty state", () -> find(R.id.layout_empty).isShown());
		// An owner with no posts asks for page 0 with id and postId both -1, and gets nothing
		// back.
		assertTrue(requested("channelPost.php {id=-1, page=0, postId=-1}"));
	}

	@Test
	public void theEmojiPanelTakesTheKeyboardsHeightAndInsertsTheTappedEmoji() {
		openMyChannel(OWNER);
		useKeyboard(700);
		EditText input = find(R.id.edt_chat);
		View panel = find(R.id.layout_emoji);
		// The panel has no height until a keyboard height has been measured.
		assertEquals(0, panel.getLayoutParams().height);
		// The tap opens the keyboard, and the shortened visible frame gives the panel its 700
		// height.
		tap(input);
		assertEquals(700, panel.getLayoutParams().height);

		// The emoji button hides the keyboard while the panel keeps the 700 height, taking the
		// keyboard's place.
		find(R.id.img_emoji).performClick();
		idle();
		assertFalse(activity().getSoftInputPopup().keyboardOpen);
		assertEquals(700, panel.getLayoutParams().height);
		assertTrue(panel.isShown());
		TabLayout tabs = find(R.id.emojiTabLayout);
		// Selects the second emoji tab, whose page holds the emoji tapped next.
		tabs.getTabAt(1).select();
		idle();
		ChannelTest.click(textViews(find(R.id.emojiViewPager), "😀").get(0));
		assertEquals("😀", input.getText().toString());

		// The first back press only closes the panel, back to height 0, and the channel stays on
		// top.
		activity().onBackPressed();
		idle();
		assertEquals(0, panel.getLayoutParams().height);
		assertTrue(top() instanceof ChannelFragment);
	}

	@After
	public void noKeyboard() {
		// Height is static, so it is reset here; otherwise a later test's display would stay
		// shortened.
		Keyboard.height = 0;
	}

	/**
	 * The phone logged in decides which channel the home button opens.
	 */
	private RecyclerView openMyChannel(String phone) {
		loginAs(phone);
		launch();
		waitForScreen(MainFragment.class);
		find(R.id.fab_channel).performClick();
		waitForScreen(ChannelFragment.class);
		return find(R.id.recyclerView);
	}

	private JsonArray myPosts() {
		// Page 0 of the owner's channel, as the owner, with id and postId -1 as the screen sends
		// them.
		return api(OWNER, "channelPost.php", "id", "-1", "postId", "-1", "page", "0").getAsJsonArray();
	}

	/** The state icon of the row (sending, sent, failed, editing, deleting). */
	private static int icon(RecyclerView list, int position) {
		ImageView icon = row(list, position).findViewById(R.id.img_seen);
		// getCreatedFromResId gives the drawable's resource id, so it can be compared with
		// R.drawable values.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static View time(RecyclerView list, int position) {
		return row(list, position).findViewById(R.id.txt_time);
	}

	/**
	 * The row as the screen shows it now: the list is laid out as the next frame would, without
	 * running what else is due on the main thread (such as the server's answer).
	 */
	private static View row(RecyclerView list, int position) {
		// Measures and lays the list out at its current size, so rows the adapter just changed
		// have bound view holders.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Stands in for the device's keyboard, which Robolectric has not: while the app has it shown, the
	 * windows' visible frame is the given height shorter, as on a device in adjustResize mode.
	 */
	private void useKeyboard(int height) {
		InputMethodManager imm = activity().getSystemService(InputMethodManager.class);
		// The handler runs whenever the app shows or hides the keyboard. The popup's content then
		// lays out again and reads the new height through getRectSize.
		shadowOf(imm).setSoftInputVisibilityHandler(visible -> {
			Keyboard.height = visible ? height : 0;
			activity().getSoftInputPopup().getContentView().requestLayout();
		});
	}

	/** A finger's tap in the middle of the view. */
	private static void tap(View view) {
		// Down, then up 50 ms later at the same point, followed by idling so focus and click
		// handling run.
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The display as the keyboard-measuring popup sees it: its visible frame ends above the keyboard. */
	@Implements(Display.class)
	public static class Keyboard extends ShadowDisplay {
		/**
		 * Static so the visibility handler, outside any shadow instance, can set it; 0 leaves the
		 * full display.
		 */
		static int height;
		@RealObject
		Display display;

		@Implementation
		protected void getRectSize(Rect rect) {
			// With height 700 on a display 1600 tall, the rect runs from 0 to 900.
			Point size = new Point();
			display.getSize(size);
			rect.set(0, 0, size.x, size.y - height);
		}
	}
}
