package co.telvoria.daftarche;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.fragment.CropFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.VendorManagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Cropping a picture picked from the gallery before the caller (the vendor manager, the ad reservation) uses it. */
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

	/** The picture the server stored last, as the server serves it. */
	private Bitmap storedImage() throws IOException {
		String name = null;
		for (String line : server.log()) {
			Matcher m = Pattern.compile("stored image (\\S+)").matcher(line);
			if (m.find())
				name = m.group(1);
		}
		try (InputStream in = new URL(server.baseUrl() + "img/" + name).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void donePassesTheCroppedSquareJpegToTheVendorManagerWhichUploadsIt() throws IOException {
		pickProfilePicture(picture("banner.png"));          // 32 × 16
		waitForScreen(CropFragment.class);
		clickMenuItem(R.id.item_done);
		waitForScreen(VendorManagerFragment.class);
		waitUntil("the upload", () -> requested("upload.php") && server.log().stream().anyMatch(l -> l.startsWith("stored image")));
		Bitmap uploaded = storedImage();
		assertEquals(16, uploaded.getWidth());
		assertEquals(16, uploaded.getHeight());
	}

	@Test
	public void aPictureThatCannotBeReadClosesTheCropScreenWithTheError() {
		pickProfilePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.png"));
		waitUntil("the error", () -> latestToast() != null && latestToast().startsWith("خطا در برش تصویر"));
		waitForScreen(VendorManagerFragment.class);
		assertFalse(requested("upload.php"));
	}

	@Test
	public void theAdsPictureIsCroppedToThePlansAspectRatio() throws IOException {
		loginAs("09121111111");
		launch();
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		clickText("رزرو تبلیغات");
		AutoCompleteTextView plan = find(R.id.edt_adIn);
		tap(plan);
		plan.setListSelection(0);                           // the home banner, 2 : 1
		plan.performCompletion();
		tap(find(R.id.edt_adProvince));
		clickText("کاشان");
		tap(find(R.id.edt_adDate));
		AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
		dates.getListView().performItemClick(null, 0, 0);
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the quote", () -> shows("ادامه"));
		clickText("ادامه");
		ImageView picture = find(R.id.img_image);
		Drawable placeholder = picture.getDrawable();
		((View) picture.getParent()).performClick();
		grantStorage();
		pickFromGallery(picture("green.png"));              // 16 × 16
		waitForScreen(CropFragment.class);
		clickMenuItem(R.id.item_done);
		waitUntil("the cropped picture", () -> picture.getDrawable() != placeholder);
		assertEquals(2 * picture.getDrawable().getIntrinsicHeight(), picture.getDrawable().getIntrinsicWidth());
	}

	/** A finger's tap on the view: down and up at its centre. */
	private static void tap(View view) {
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}
}
