/*
 * Checks that a vendor owner can hide and show a comment from the comment manager, and that each
 * change reaches what other users get from the server. The path runs from home through the account
 * screen's header tabs. eye reads which drawable a row's toggle shows, and publicComments asks the
 * server as another user, so each toggle is checked on both sides.
 */
package co.telvoria.daftarche;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.model.CommentModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.CommentManagerFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentManagerTest extends AppTestCase {
	private static int eye(RecyclerView list, int row) {
		ImageView icon = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.img_more);
		// getCreatedFromResId gives the resource id the drawable came from, so the icon state
		// compares against R.drawable constants.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** What another user sees of the vendor's comments. */
	private String publicComments() {
		return api("09124444444", "comment.php", "id", "381920475610234", "page", "0").toString();
	}

	@Test
	public void theOwnerHidesAndShowsACommentOnTheirVendorWithItsEye() {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		waitForScreen(MyFragment.class);
		RecyclerView account = find(R.id.recyclerView);
		waitUntil("the account header", () -> account.findViewHolderForAdapterPosition(0) != null);
		TabLayout figures = account.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tabLayout);
		// Tab index 2 of the header opens the comment manager.
		figures.getTabAt(2).view.performClick();
		waitForScreen(CommentManagerFragment.class);

		RecyclerView list = find(R.id.recyclerView);
		waitUntil("the vendor's comments", () -> ((BinderAdapter) list.getAdapter()).getDataCount() == 2
				&& list.findViewHolderForAdapterPosition(0) != null);
		// The manager asks for comments with id=-1 and page 0 rather than a vendor id.
		assertTrue(sentTo("comment.php", "id=-1", "page=0"));
		CommentModel first = (CommentModel) ((BinderAdapter) list.getAdapter()).getItems().get(0);
		assertEquals(R.drawable.ic_visibility, eye(list, 0));
		// Before hiding, the first comment is visible to other users.
		assertTrue(publicComments().contains(first.getText()));

		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_more).performClick();
		waitUntil("the closed eye", () -> eye(list, 0) == R.drawable.ic_visibility_off);
		// Hiding sends the comment id to commentManager.php; a second tap on the same control
		// makes it public again.
		assertTrue(sentTo("commentManager.php", "id=" + first.getId()));
		assertFalse(publicComments().contains(first.getText()));

		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_more).performClick();
		waitUntil("the open eye", () -> eye(list, 0) == R.drawable.ic_visibility);
		assertTrue(publicComments().contains(first.getText()));
	}
}
