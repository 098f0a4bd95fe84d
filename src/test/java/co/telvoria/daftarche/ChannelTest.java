/*
 * Opens one vendor's channel as a reader through deep links, launch extras and the vendor page. It
 * checks post order, paging, the mute flag, the post and toolbar menus, and links inside posts
 * against the stub server. Most tests go through openByLink, which logs in as READER and launches
 * a VIEW intent. The row helpers scroll to a position and wait before reading it, because
 * RecyclerView binds only laid-out rows. A post renders as its text, two newlines and the channel
 * signature, with the oldest post at the top.
 */
package co.telvoria.daftarche;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import app.ui.fragment.ChannelFragment;
import app.ui.fragment.VendorDetailFragment;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a vendor's channel: vendor 2 (dr.ahmadi, owned by 09121111111) read by 09123333333. */
@Config(qualifiers = "w360dp-h800dp")
public class ChannelTest extends AppTestCase {
	/**
	 * TOKEN is the id the channel goes by in requests and preference keys; OWNER posts to it
	 * through api, READER only reads.
	 */
	static final String READER = "09123333333", OWNER = "09121111111", TOKEN = "381920475610234";
	/**
	 * The seeded posts in order, oldest to newest, and the signature appended to each.
	 */
	static final String FIRST = "نوبت‌دهی ماه آینده از شنبه آغاز می‌شود.", SECOND = "مطب روز پنجشنبه تعطیل است.",
			LAST = "توصیه‌های ساده برای سلامت قلب: پیاده‌روی روزانه.", SIGN = "دکتر سارا احمدی - متخصص قلب";

	@Test
	public void aDeepLinkOpensTheChannelOldestPostFirstTitledFromTheChannel() {
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		assertEquals(FIRST + "\n\n" + SIGN, rowText(list, 0));
		assertEquals(SECOND + "\n\n" + SIGN, rowText(list, 1));
		assertEquals(LAST + "\n\n" + SIGN, rowText(list, 2));
		MaterialToolbar toolbar = find(R.id.toolbar);
		assertEquals("دکتر سارا احمدی", toolbar.getTitle().toString());
		assertEquals("متخصص قلب و عروق", toolbar.getSubtitle().toString());
	}

	@Test
	public void aDeepLinkToAPostShowsItAndTheOlderPostsOnly() {
		// posts() is newest first, so index 1 of three is the middle post, SECOND.
		int second = posts(TOKEN).get(1).getAsJsonObject().get("id").getAsInt();
		RecyclerView list = openByLink("/dr.ahmadi/ch/" + second);
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 2);
		assertEquals(FIRST + "\n\n" + SIGN, rowText(list, 0));
		assertEquals(SECOND + "\n\n" + SIGN, rowText(list, 1));
		// The list stops at the linked post: no further page anchored on it is requested.
		assertFalse(requested("page=1, postId=" + second));
	}

	@Test
	public void theChannelsTitleOpensTheVendorsPage() {
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		find(R.id.toolbar).performClick();
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor by token", () -> requested("detailVendor.php {by=2, id=" + TOKEN + "}"));
	}

	@Test
	public void aChannelWithoutPostsOpensUntitled() {
		RecyclerView list = openByLink("/dr.hosseini/ch");
		// The wait is on the exact page-0 request; idle then lets its empty answer reach the
		// adapter before the count is read.
		waitUntil("the empty page", () -> requested("channelPost.php {id=512837465019283, page=0, postId=-1}"));
		idle();
		assertEquals(0, list.getAdapter().getItemCount());
		// With no post to take a title from, the toolbar keeps the generic channel string.
		assertEquals(string(R.string.channel), ((MaterialToolbar) find(R.id.toolbar)).getTitle().toString());
	}

	@Test
	public void olderPagesLoadOnScrollingUp() {
		// The 22 new posts plus the 3 seeded make 25; at five per page that fills pages 0 to 4, so
		// page 5 comes back empty.
		for (int i = 1; i <= 22; i++)
			api(OWNER, "post.php", "type", "0", "post_id", "-1", "text", "پست " + i);
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		// Pages of 5, newest first: the list opens at its end, with the newest post last
		waitUntil("the first pages", () -> list.getAdapter().getItemCount() >= 10);
		idle();
		// Fewer than 25 rows shows that not every page was loaded up front.
		assertTrue(list.getAdapter().getItemCount() < 25);
		assertEquals("پست 22\n\n" + SIGN, rowText(list, list.getAdapter().getItemCount() - 1));
		// past the end, the empty page 5 ends the paging; its progress row at the top is gone once the list holds 25 again
		waitUntil("all pages and the empty page, scrolling up", () -> {
			// Each poll scrolls up one screen height, bringing the top of the list into view so
			// the next older page is asked for.
			list.scrollBy(0, -list.getHeight());
			return requested("page=5") && list.getAdapter().getItemCount() == 25;
		});
		assertTrue(requested("page=4"));
		assertEquals(FIRST + "\n\n" + SIGN, rowText(list, 0));
		// Rows 0 to 2 are the three seeded posts, so the oldest added post sits at row 3.
		assertEquals("پست 1\n\n" + SIGN, rowText(list, 3));
		// Scrolling away and back to the top after the empty page must not ask for page 6, so
		// paging stays finished.
		list.scrollToPosition(10);
		idle();
		list.scrollToPosition(0);
		idle();
		assertFalse(requested("page=6"));
	}

	@Test
	public void aChannelThatFailsToLoadOffersARetry() throws IOException {
		// Restarting on the same port lets the retry reach the new server at the address the app
		// already uses.
		int port = server.port();
		server.stop();
		loginAs(READER);
		// Launches with extras instead of a link; the wait below confirms they lead to
		// ChannelFragment.
		launch(new Intent().putExtra("clickMode", 1).putExtra("clickAction", TOKEN));
		waitForScreen(ChannelFragment.class);
		waitUntil("the error", () -> shows(string(R.string.connectionError)));
		server = StubServer.start(port);
		clickText(string(R.string.retry));
		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		assertFalse(shows(string(R.string.connectionError)));
	}

	@Test
	public void muteIsKeptPerChannel() {
		openByLink("/dr.ahmadi");
		View card = find(R.id.card_channel);
		waitUntil("the channel card", card::isShown);
		card.performClick();
		waitForScreen(ChannelFragment.class);
		TextView mute = find(R.id.txt_mute);
		assertEquals(string(R.string.changeChannelToMute), mute.getText().toString());
		mute.performClick();
		assertEquals(string(R.string.changeChannelToUnMute), mute.getText().toString());
		// Mute is stored under m_vid_ plus the channel token, so another channel's key stays
		// unset.
		assertTrue(App.getPrefBooleanOr("m_vid_" + TOKEN, false));
		assertFalse(App.getPrefBooleanOr("m_vid_994428614834553", false));

		// Going back and reopening builds a new fragment, whose label must come from the stored
		// flag.
		activity().onBackPressed();
		waitForScreen(VendorDetailFragment.class);
		card.performClick();
		waitForScreen(ChannelFragment.class);
		TextView again = find(R.id.txt_mute);
		assertEquals(string(R.string.changeChannelToUnMute), again.getText().toString());
		again.performClick();
		// With a default of true this passes only if unmuting stored false.
		assertFalse(App.getPrefBooleanOr("m_vid_" + TOKEN, true));
	}

	@Test
	public void aPostsMenuActsOnTheTappedPostWhenTheOlderPageArrivesWhileItIsOpen() {
		// The latency keeps the older page in flight, so its progress row is still in the list
		// when the post is tapped.
		server.setLatency(1000); // so that the older page is still on its way when the post is tapped
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		waitUntil("the posts under the older page's progress row", () -> list.getAdapter().getItemCount() == 4);
		// Row 3 of four is the newest post, under the progress row at the top. When the empty page
		// removes that row, every position shifts down by one. The menu must still act on LAST,
		// not on whatever sits at index 3 afterwards.
		clickRow(list, 3);
		waitUntil("the older page, empty", () -> list.getAdapter().getItemCount() == 3);
		clickInDialog(string(R.string.copy));
		ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(LAST + "\n\n"));
	}

	@Test
	public void aPostsMenuCopiesAndSharesItWithTheFooterOrReportsIt() {
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		// Index 0 of the newest-first page is LAST, the post at row 2.
		int id = posts(TOKEN).get(0).getAsJsonObject().get("id").getAsInt();

		clickRow(list, 2);
		clickInDialog(string(R.string.copy));
		ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// the post, its signature, then the footer: the channel's name and the channel and post ids
		assertTrue(copied.startsWith(LAST + "\n\n" + SIGN + "\n\n"));
		assertTrue(copied.contains("\"دکتر سارا احمدی\""));
		// The footer ends with the channel token and the post id joined with no separator.
		assertTrue(copied.endsWith("\n" + TOKEN + id));
		assertEquals(string(R.string.copied), latestToast());

		clickRow(list, 2);
		clickInDialog(string(R.string.share));
		Intent share = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Share sends the same text that copy built.
		assertEquals(copied, share.getStringExtra(Intent.EXTRA_TEXT));

		clickRow(list, 2);
		clickInDialog(string(R.string.report));
		// A post report names it as post: and its id, with the channel token as vid.
		waitUntil("the report", () -> requested("report.php {report=post:" + id + ", vid=" + TOKEN + "}"));
		assertEquals(string(R.string.sending), latestToast());
	}

	@Test
	public void theToolbarsReportReportsTheChannel() {
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 3);
		clickMenuItem(R.id.item_more);
		// The toolbar's more item opens a popup window rather than a dialog, so the report entry
		// is looked up in its content view.
		View popup = shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView();
		click(textViews(popup, string(R.string.report)).get(0));
		waitUntil("the report", () -> requested("report.php {report=channel, vid=" + TOKEN + "}"));
	}

	@Test
	public void aLinkInAPostOpensTheVendorOrTheContact() {
		// The new post holds an alias and a phone number, each expected to render as a clickable
		// span.
		api(OWNER, "post.php", "type", "0", "post_id", "-1", "text", "نوبت از @dr.ahmadi یا 02122223333");
		RecyclerView list = openByLink("/dr.ahmadi/ch");
		waitUntil("the posts", () -> list.getAdapter().getItemCount() == 4);
		TextView text = row(list, 3).findViewById(R.id.txt_text);

		tapLink(text, "02122223333");
		Intent dial = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02122223333", dial.getDataString());

		tapLink(text, "@dr.ahmadi");
		waitForScreen(VendorDetailFragment.class);
		waitUntil("the vendor by alias", () -> requested("detailVendor.php {by=3, id=dr.ahmadi}"));
	}

	// ---- helpers ----

	private RecyclerView openByLink(String path) {
		loginAs(READER);
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example" + path)));
		// Paths containing /ch open the channel and return its list; any other path opens the
		// vendor page and returns null.
		waitForScreen(path.contains("/ch") ? ChannelFragment.class : VendorDetailFragment.class);
		return path.contains("/ch") ? find(R.id.recyclerView) : null;
	}

	/** The channel's page 0 as the server answers it (newest first). */
	private JsonArray posts(String token) {
		// Fetched from the server directly as READER, not through the app, to learn post ids.
		return api(READER, "channelPost.php", "id", token, "postId", "-1", "page", "0").getAsJsonArray();
	}

	static String string(int id) {
		return App.getAppContext().getString(id);
	}

	/** The row at the position, scrolled to and laid out. */
	static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		// scrollToPosition only requests a layout; the wait lets the holder get bound before it is
		// read.
		waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The text the row at the position shows. */
	static String rowText(RecyclerView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_text)).getText().toString();
	}

	static void clickInDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is taken before waiting, so a dialog opened during the wait is not the
		// one searched.
		waitUntil("a dialog showing " + text, () -> dialog.isShowing());
		click(textViews(dialog.getWindow().getDecorView(), text).get(0));
	}

	static void click(View view) {
		// Walks up to the nearest clickable ancestor, since the matched text view may not handle
		// clicks itself.
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/** Taps the link with the text, as the text view does when a finger lifts on it. */
	static void tapLink(TextView view, String link) {
		Spanned text = (Spanned) view.getText();
		// Every clickable span whose covered text equals the link is clicked; with no match
		// nothing is clicked and the later checks fail.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link))
				span.onClick(view);
		idle();
	}
}
