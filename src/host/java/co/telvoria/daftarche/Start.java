package co.telvoria.daftarche;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import co.telvoria.daftarche.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app in its host, Robolectric, as Android does — the manifest's application, then
 * the launcher activity — against the stub server on the free port of 127.0.0.1 that the build's settings point the
 * app at (pom: surefire's system properties), lets it run for a few seconds, prints
 * what the first screen shows, then stops both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
public class Start {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(Integer.getInteger("daftarche.stubPort"));
		System.out.println("Stub server: " + server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		Fragment screen = app.get().getTopFragment() != null ? app.get().getTopFragment()
				: app.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
		System.out.println("First screen: " + screen.getClass().getName());
		printTexts(screen.getView());
		System.out.println("Requests the app made on start (the server's log above): " + server.log().stream().filter(line -> line.startsWith("GET ") || line.startsWith("POST ")).count());
		app.pause().stop().destroy();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
