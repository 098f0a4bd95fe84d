/*
 * Tests the post signature screen opened from the owner's channel menu. A changed text is saved
 * through postSign.php, shows the recorded toast and returns to the channel. An unchanged text
 * returns without sending a save. openPostSign does the shared navigation and checks that the
 * current signature was loaded exactly once.
 */
package co.telvoria.daftarche;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import app.ui.fragment.ChannelFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.PostSignFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The post signature of the owner's channel (vendor 2, owned by 09121111111), from its menu. */
public class PostSignTest extends AppTestCase {
	@Test
	public void aChangedSignatureIsSavedAndTheScreenGoesBack() {
		EditText sign = openPostSign();
		assertEquals(ChannelTest.SIGN, sign.getText().toString());
		type(sign, "دکتر سارا احمدی - فوق تخصص قلب");
		clickMenuItem(R.id.item_done);
		waitForScreen(ChannelFragment.class);
		assertEquals(ChannelTest.string(R.string.recorded), latestToast());
		// Reading the signature back through the API as the owner confirms that the server stored
		// the new text.
		assertEquals("دکتر سارا احمدی - فوق تخصص قلب", api(ChannelTest.OWNER, "postSign.php").getAsJsonObject().get("sign").getAsString());
	}

	@Test
	public void anUnchangedSignatureJustGoesBack() {
		openPostSign();
		clickMenuItem(R.id.item_done);
		waitForScreen(ChannelFragment.class);
		// A save request would be logged with a sign field in its body, whereas the load request
		// logs an empty body, so only a save would match.
		assertFalse(requested("postSign.php {sign="));
	}

	/** Opens the signature from my channel's menu and waits for the current one to load. */
	private EditText openPostSign() {
		loginAs(ChannelTest.OWNER);
		launch();
		waitForScreen(MainFragment.class);
		find(R.id.fab_channel).performClick();
		waitForScreen(ChannelFragment.class);
		clickMenuItem(R.id.item_more);
		// The more item opens a popup window, and the signature entry is found in its content view
		// by the app's own string.
		View popup = shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView();
		ChannelTest.click(textViews(popup, ChannelTest.string(R.string.postSign)).get(0));
		waitForScreen(PostSignFragment.class);
		TextInputLayout layout = find(R.id.til_sign);
		waitUntil("the current signature", layout::isShown);
		// Exactly one request with an empty body means the screen asked for the current signature
		// once.
		assertEquals(1, server.log().stream().filter(line -> line.contains("postSign.php {}")).count());
		return layout.getEditText();
	}
}
