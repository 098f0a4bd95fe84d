/*
 * Drives the app against the stub server to check three background jobs. The first is the push
 * token upload, which waits until a phone is stored and goes out on a later launch. The second is
 * the crash handler, which stores an uncaught exception in preferences, then reports and clears it
 * on the next launch. The third is the storage permission result, which reaches observers of
 * App.storagePermissionGranted only when granted. Each follow-up step runs only on a relaunch, so
 * the order of the launch calls carries the test.
 */
package co.telvoria.daftarche;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.main.crash.CrashHandler;
import app.model.LiveDataModel;
import app.ui.fragment.MainFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that run without a screen of their own: push token, crash report, storage permission. */
public class BackgroundTest extends AppTestCase {
	@Test
	public void thePushTokenIsSentOnceAPhoneIsStored() {
		launch();
		type(field("شماره موبایل"), "09121111111");
		clickMenuItem(R.id.item_check);
		waitUntil("the code to be sent", () -> smsCode("09121111111") != null);
		type(field("کد فعال‌سازی"), smsCode("09121111111"));
		waitForScreen(MainFragment.class);
		// Right after verification no token request has been made; the upload is expected only
		// after the next launch.
		assertFalse(requested("updateFbToken.php"));

		launch();
		// getResult is read synchronously, so the token task must already be complete on the test
		// host; the server copy must equal it exactly.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// The wait reads the server's user record rather than the request log, so it checks that
		// the token was stored, not merely sent.
		waitUntil("the token on the server", () -> server.user("09121111111").get("fbToken").isJsonPrimitive());
		assertEquals(token, server.user("09121111111").get("fbToken").getAsString());
	}

	@Test
	public void aCrashIsStoredThenSentOnTheNextLaunchAndCleared() throws Exception {
		// Clearing the default handler first makes the instanceof check below prove that this
		// launch installed CrashHandler, not an earlier test.
		Thread.setDefaultUncaughtExceptionHandler(null);
		loginAs("09121111111");
		launch();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// Throwing on a separate named thread sends the exception to the default uncaught handler
		// instead of failing the test; join makes the stored log readable right after.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		worker.join();
		assertTrue(App.getPrefString("log").contains("IllegalStateException: boom"));
		// Nothing is sent while the app is still running; the stored report waits for the next
		// launch.
		assertTrue(server.crashes().isEmpty());

		launch();
		waitUntil("the crash report", () -> !server.crashes().isEmpty());
		// The report carries the thread name under cK and the exception text under cV.
		assertTrue(server.crashes().get(0).get("cK").getAsString().contains("worker"));
		assertTrue(server.crashes().get(0).get("cV").getAsString().contains("IllegalStateException: boom"));
		// After sending, both the lck key and the log string are removed, so a stored crash is
		// reported once.
		waitUntil("the stored crash to be cleared", () -> !App.getPreferences().contains("lck"));
		assertNull(App.getPrefString("log"));
	}

	@Test
	public void aGrantedStoragePermissionReachesTheWaitingScreenAndADenialDoesNot() {
		loginAs("09121111111");
		launch();
		List<LiveDataModel> events = new ArrayList<>();
		// Clearing right after observe drops any value LiveData delivers on subscription, so only
		// results of this request are counted.
		App.storagePermissionGranted.observe(activity(), events::add);
		events.clear();

		activity().requestStoragePermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// A denial is fed in first and must leave events empty.
		activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		assertTrue(events.isEmpty());

		// Calling the result method does not grant anything on the host by itself, so the shadow
		// grant is what lets hasStoragePermission report true below.
		shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
		activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
		// A grant yields exactly one event and the confirmation toast.
		assertEquals(1, events.size());
		assertEquals("تایید شد", latestToast());
		assertTrue(activity().hasStoragePermission());
	}
}
