package co.telvoria.daftarche;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.ui.fragment.MainFragment;
import app.ui.fragment.VendorManagerFragment;

import static org.junit.Assert.assertFalse;

/**
 * Cropping a picture picked from the gallery before the caller uses it. The crops themselves are checked where their
 * callers use them: the vendor manager's square profile picture, and the ad's picture in its plan's aspect ratio.
 */
public class CropTest extends AppTestCase {

	private void pickProfilePicture(File picture) {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		clickText("مدیریت صفحه من");
		waitForScreen(VendorManagerFragment.class);
		find(R.id.fab_profile).performClick();
		idle();
		clickDialogRow(1);                                  // choose a picture
		grantStorage();
		pickFromGallery(picture);
	}

	@Test
	public void aPictureThatCannotBeReadClosesTheCropScreenWithTheError() {
		pickProfilePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.png"));
		waitUntil("the error", () -> latestToast() != null && latestToast().startsWith("خطا در برش تصویر"));
		waitForScreen(VendorManagerFragment.class);
		assertFalse(requested("upload.php"));
	}
}
