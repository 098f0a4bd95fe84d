package co.telvoria.daftarche;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.BaseModel;
import app.model.ItemModel;
import app.ui.adapter.BinderAdapter;
import co.telvoria.daftarche.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android starts it (the manifest's App, then MainActivity) against a fresh stub server on
 * 127.0.0.1, on the port the build's settings point the app at (pom: surefire's system properties).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
public abstract class AppTestCase {
	protected StubServer server;
	protected ActivityController<MainActivity> controller;
	private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		server = StubServer.start(Integer.getInteger("daftarche.stubPort"));
	}

	@After
	public void stopServer() {
		// Closed as a user closes the app, so no screen of this test answers in the next one.
		for (ActivityController<MainActivity> launch : launched)
			if (!launch.get().isDestroyed())
				launch.pause().stop().destroy();
		server.stop();
	}

	/** Stores the phone as login does, so the app starts as this (seeded) user. */
	protected void loginAs(String phone) {
		App.savePhoneNumber(phone);
	}

	protected MainActivity launch() {
		return launch(null);
	}

	protected MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		launched.add(controller);
		idle();
		return controller.get();
	}

	protected MainActivity activity() {
		return controller.get();
	}

	/** Runs what is due on the main thread, with the clock 50 ms on. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Idles the main thread while requests are answered, until the condition holds (10 s at most). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** The fragment on top: the newest one added over the root screen, else the root screen. */
	protected Fragment top() {
		Fragment top = activity().getTopFragment();
		return top != null ? top : activity().getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
	}

	protected void waitForScreen(Class<? extends Fragment> screen) {
		waitUntil(screen.getSimpleName(), () -> screen.isInstance(top()) && top().isResumed());
	}

	/** The visible text views under the root whose text contains the given text. */
	protected static List<TextView> textViews(View root, String text) {
		List<TextView> found = new ArrayList<>();
		collect(root, text, found);
		return found;
	}

	private static void collect(View view, String text, List<TextView> found) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			found.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text, found);
	}

	protected boolean shows(String text) {
		return top().getView() != null && !textViews(top().getView(), text).isEmpty();
	}

	/** Clicks the first visible view with the text, or the clickable view that holds it. */
	protected void clickText(String text) {
		waitUntil("a view showing " + text, () -> shows(text));
		View view = textViews(top().getView(), text).get(0);
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/** The view with the id in the top screen. */
	@SuppressWarnings("unchecked")
	protected <T extends View> T find(int id) {
		waitUntil("view " + id, () -> top().getView() != null && top().getView().findViewById(id) != null);
		return (T) top().getView().findViewById(id);
	}

	/** Taps a toolbar menu item of the top screen, as the toolbar does. */
	protected void clickMenuItem(int id) {
		MaterialToolbar toolbar = find(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** The visible text field of the top screen whose hint contains the text. */
	protected EditText field(String hint) {
		List<EditText> found = new ArrayList<>();
		waitUntil("a field " + hint, () -> {
			found.clear();
			fields(top().getView(), hint, found);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static void fields(View view, String hint, List<EditText> found) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof EditText && ((EditText) view).getHint() != null && ((EditText) view).getHint().toString().contains(hint))
			found.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fields(((ViewGroup) view).getChildAt(i), hint, found);
	}

	protected static void type(EditText field, String text) {
		field.requestFocus();
		field.setText(text);
		idle();
	}

	/** Types the text key by key, so that the field's own input rules (its key listener) apply as on a keyboard. */
	protected static void typeKeys(EditText field, String text) {
		field.requestFocus();
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			field.dispatchKeyEvent(key);
		idle();
	}

	/** Taps the row at the position of a list, after the list has laid it out. */
	protected static void clickRow(RecyclerView list, int position) {
		waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The activation code the server's SMS stand-in logged for the phone. */
	protected String smsCode(String phone) {
		Pattern pattern = Pattern.compile("SMS to " + phone + ": code (\\d{4})");
		String code = null;
		for (String line : server.log()) {
			Matcher m = pattern.matcher(line);
			if (m.find())
				code = m.group(1);
		}
		return code;
	}

	/** On the login screen: types the phone and submits it from the toolbar, then waits for the SMS stand-in's code. */
	protected String requestCode(String phone) {
		type(field("شماره موبایل"), phone);
		clickMenuItem(R.id.item_check);
		waitUntil("the code to be sent", () -> smsCode(phone) != null);
		return smsCode(phone);
	}

	protected boolean requested(String path) {
		for (String line : server.log())
			if (line.contains(path))
				return true;
		return false;
	}

	/** Posts a form to the stub server's API as the user with the phone (to set up state as another user would). */
	protected JsonElement api(String phone, String path, String... keysAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/v2.1.0/" + path).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Uid", phone);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setDoOutput(true);
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(in);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Raises the user's wallet as a user does (a top-up invoice), and pays that invoice by this test's own call. */
	protected void topUp(String phone, long amount) {
		String url = api(phone, "wallet/increase-wallet.php", "amount", String.valueOf(amount)).getAsJsonObject().get("url").getAsString();
		server.markPaid(url.substring(url.lastIndexOf('/') + 1));
	}

	/**
	 * Taps the row at the position in the list of the showing options dialog shown last (App.createSimpleDialog's);
	 * a loading dialog shown after it (the contacts' first download) is passed over.
	 */
	protected static void clickDialogRow(int position) {
		RecyclerView list = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(App.recyclerViewId) != null)
				list = dialog.findViewById(App.recyclerViewId);
		clickRow(list, position);
	}

	/** Answers the app's storage permission request as the user does: grants it. */
	protected void grantStorage() {
		ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		shadowOf(activity()).getNextStartedActivityForResult();     // the system's permission screen
	}

	/** A picture as the gallery holds it: a copy of a file of stubs/server/img in the app's cache. */
	protected static File picture(String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + name);
		Files.copy(Paths.get("stubs/server/img", name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	/** The gallery's answer to the pick the app started: the file. */
	protected void pickFromGallery(File picture) {
		waitUntil("the gallery", () -> shadowOf(activity()).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pick = shadowOf(activity()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idle();
	}

	/** Scrolls the list to the first row with a text view showing exactly the text, and taps it. */
	protected static void clickRowShowing(RecyclerView list, String text) {
		waitUntil("rows in the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			idle();
			RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
			if (row != null && textViews(row.itemView, text).stream().anyMatch(t -> t.getText().toString().equals(text))) {
				clickRow(list, i);
				return;
			}
		}
		fail("no row showing " + text);
	}

	/**
	 * Scrolls the list row by row until it, or a list nested in its rows, holds a model that matches, and taps that
	 * model's row.
	 */
	protected static void clickModel(RecyclerView outer, Predicate<BaseModel> match) {
		waitUntil("rows in the list", () -> outer.getAdapter() != null && outer.getAdapter().getItemCount() > 0);
		for (int i = 0; i < outer.getAdapter().getItemCount(); i++) {
			outer.scrollToPosition(i);
			idle();
			RecyclerView list = listHolding(outer, match);
			if (list != null) {
				List<BaseModel> items = ((BinderAdapter) list.getAdapter()).getItems();
				for (int j = 0; j < items.size(); j++)
					if (match.test(items.get(j))) {
						list.scrollToPosition(j);
						clickRow(list, j);
						return;
					}
			}
		}
		fail("no row of the model");
	}

	private static RecyclerView listHolding(View view, Predicate<BaseModel> match) {
		if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof BinderAdapter
				&& ((BinderAdapter) ((RecyclerView) view).getAdapter()).getItems().stream().anyMatch(match))
			return (RecyclerView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = listHolding(((ViewGroup) view).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The list of the home screen's tab (0 contacts, 1 suggestions, 2 doctors). */
	protected RecyclerView homeTabList(int tab) {
		waitUntil("the home tab " + tab, () -> top().getChildFragmentManager().findFragmentByTag("f" + tab) != null
				&& top().getChildFragmentManager().findFragmentByTag("f" + tab).getView() != null);
		return top().getChildFragmentManager().findFragmentByTag("f" + tab).getView().findViewById(R.id.recyclerView);
	}

	/** The page at a URL the app opened (payment pages and the like). */
	protected static String fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Taps the row or button showing exactly the text in the latest dialog. */
	protected static void tapInDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitUntil("a dialog row " + text, () -> textViews(dialog.getWindow().getDecorView(), text).stream()
				.anyMatch(t -> t.getText().toString().equals(text)));
		View view = textViews(dialog.getWindow().getDecorView(), text).stream()
				.filter(t -> t.getText().toString().equals(text)).findFirst().get();
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/** Opens the drop-down of the field and picks the entry with the title, as a tap on it does. */
	protected static void pickFromDropDown(AutoCompleteTextView field, String title) {
		field.showDropDown();
		idle();
		for (int i = 0; i < field.getAdapter().getCount(); i++)
			if (((ItemModel) field.getAdapter().getItem(i)).getTitle().equals(title))
				field.setListSelection(i);
		field.performCompletion();
		idle();
	}

	/** Whether a request to the API path carried all the fields ("key=value"), as the stub server logged them. */
	protected boolean sentTo(String path, String... fields) {
		for (String line : server.log()) {
			if (!line.startsWith("  " + path + " {"))
				continue;
			String map = ", " + line.substring(path.length() + 4, line.length() - 1) + ",";
			boolean all = true;
			for (String field : fields)
				all &= map.contains(", " + field + ",");
			if (all)
				return true;
		}
		return false;
	}
}
