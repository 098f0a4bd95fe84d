/*
 * Hosts every screen of the app in one fragment container. A root screen is set with showFragment:
 * home when App.isValidPhone, otherwise login. Further screens are stacked over it with
 * addFragment and tagged by back stack position, so getFragmentAt and getTopFragment can find
 * them. Launch and new intents are routed after a short delay to a vendor deep link or a
 * notification click mode, and both act only while the home fragment is resumed. onCreate also
 * sends the push token, installs the crash handler and resends a stored crash report, while back
 * presses go first to the keyboard, then the top stacked fragment, then the root screen.
 */
package co.telvoria.daftarche.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.core.main.crash.CrashHandler;
import app.model.LiveDataModel;
import app.ui.base.BaseFragment;
import app.ui.fragment.ChannelFragment;
import app.ui.fragment.LoginFragment;
import app.ui.fragment.MainFragment;
import app.ui.fragment.VendorDetailFragment;
import app.ui.fragment.WalletFragment;
import app.ui.search.SoftInputPopup;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
	/**
	 * Request code that onRequestPermissionsResult matches; both storage permission requests use
	 * it.
	 */
	private final static int REQUEST_STORAGE_PERMISSION = 10;
	/**
	 * Root screens, set by onCreate and getHomeFragment; onBackPressed consults them only when the
	 * back stack is empty.
	 */
	private MainFragment homeFragment;
	private LoginFragment loginFragment;

	private SoftInputPopup softInputPopup;
	private FragmentContainerView fragmentContainer;

	/**
	 * Both handlers wait 500 ms so that a home fragment committed just before can reach the
	 * resumed state they require; if it has not, the intent is dropped. The click-mode handler is
	 * posted even for a null intent and returns early on it.
	 */
	private void handleLaunchIntent(Intent intent) {
		if (intent != null && intent.getData() != null)
			App.getMainHandler().postDelayed(() -> openDeepLink(intent), 500);

		App.getMainHandler().postDelayed(() -> handleClickMode(intent), 500);
	}

	/**
	 * Walks the container recursively, descending into each nested ViewGroup; leaf views are only
	 * turned into strings.
	 */
	private void logViewTree(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) logViewTree((ViewGroup) v);
			else { String s = v + ""; }
		}
	}

	/**
	 * Opens a vendor screen only for a valid phone and a resumed home fragment. The path must stay
	 * non-empty after its first slash is removed: "/abc" leaves "abc" and opens the screen, while
	 * "" or "/" opens nothing.
	 */
	private void openDeepLink(Intent intent) {
		if (!App.isValidPhone())
			return;

		if (homeFragment != null && homeFragment.isResumed() && intent.getData() != null
				&& !intent.getData().getPath().equals("") && !intent.getData().getPath().replaceFirst("/", "").equals(""))
			addFragment(new VendorDetailFragment(intent.getData()), null, true);
	}

	/**
	 * The clickMode extra defaults to -1, so an intent without it returns here. Modes other than 0
	 * and 1, and unmatched action names, do nothing.
	 */
	private void handleClickMode(Intent intent) {
		if (intent == null || intent.getIntExtra("clickMode", -1) == -1 || !App.isValidPhone()) return;
		if (homeFragment != null && homeFragment.isResumed()) {
			int mode = intent.getIntExtra("clickMode", -1);
			String clickAction = intent.getStringExtra("clickAction");
			switch (mode) {
				case 1:
					// mode: clickAction = channel'ID
					if (clickAction != null) addFragment(new ChannelFragment(clickAction), null, true);
					break;
				case 0:
					// mode: clickAction = actionTypeName
					if (clickAction == null) break;
					if (clickAction.equals("open_contacts_tab")) homeFragment.onEvent(1, 0); //open peoples tab
					else if (clickAction.equals("open_suggestion_tab"))
						homeFragment.onEvent(1, 1); //open recommended tab
					else if (clickAction.equals("open_my_daftarche_tab"))
						homeFragment.onEvent(1, 2); //open mine tab
					break;
			}
		}
	}

	/**
	 * Sends the fetched push token only when the fetch succeeded and the phone is valid; the
	 * server reply is ignored either way.
	 */
	private void sendFcmToken(Task<String> t) {
		if (!t.isSuccessful() || !App.isValidPhone())
			return;

		ApiRepository.create(this).updateFbToken(t.getResult()).execute(new ApiRepository.ApiCallback() {
			@Override
			public void onSuccess(JsonElement data) {
				// no-op
			}

			@Override
			public void onError(Throwable t) {
				// no-op
			}
		});
	}

	/**
	 * First resends the token stored under fbToken, if there is one. It then fetches the current
	 * token, hands it to sendFcmToken and subscribes to the dche topic; the results of the
	 * analytics and topic calls are ignored.
	 */
	private void registerPushToken() {
		FirebaseAnalytics.getInstance(this).getAppInstanceId().addOnCompleteListener(t -> {
		});
		if (App.getPrefString("fbToken") != null)
			ApiRepository.create(this).updateFbToken(App.getPrefString("fbToken")).execute(new ApiRepository.ApiCallback() {
				@Override
				public void onSuccess(JsonElement data) {
					// no-op
				}

				@Override
				public void onError(Throwable t) {
					// no-op
				}
			});

		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(this::sendFcmToken);

		FirebaseMessaging.getInstance().subscribeToTopic("dche")
				.addOnCompleteListener(t -> {
					// no-op
				});
	}

	public int getFragmentCount() {
		return getSupportFragmentManager().getBackStackEntryCount();
	}

	/**
	 * Index count - 1 matches the tag addFragment gave the newest stacked fragment; with an empty
	 * stack getFragmentAt returns null.
	 */
	public BaseFragment getTopFragment() {
		return getFragmentAt(getFragmentCount() - 1);
	}

	/**
	 * Looks a stacked fragment up by its index tag, so index 0 finds tag "0". Returns null when
	 * the back stack is empty or when no fragment carries that tag.
	 */
	public BaseFragment getFragmentAt(int index) {
		return getFragmentCount() > 0 ? (BaseFragment)getSupportFragmentManager().findFragmentByTag(Integer.toString(index)) : null;
	}

	public FragmentContainerView getFragmentContainer() { return fragmentContainer; }

	public SoftInputPopup getSoftInputPopup() { return softInputPopup; }

	/**
	 * Creates the home fragment on first use and drops the login reference, so after login
	 * onBackPressed consults only the home screen.
	 */
	public MainFragment getHomeFragment() {
		if (homeFragment == null) {
			homeFragment = new MainFragment();
			loginFragment = null;
		}
		return homeFragment;
	}

	/**
	 * Does nothing with an empty back stack or while the activity is finishing or destroyed. With
	 * fully false, only the top stacked screen is popped.
	 */
	public void popFragments(boolean fully) {
		if (!hasFragments() || isFinishing() || isDestroyed())
			return;
		// pop inclusive, clearing the whole back stack
		if (fully) getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else getSupportFragmentManager().popBackStack();
	}

	/**
	 * The root screen is tagged by class name and not added to the back stack, so hasFragments
	 * stays false for it and back presses reach it only through the last branch of onBackPressed.
	 */
	public void showFragment(Fragment fragment) {
		if (isFinishing() || isDestroyed())
			return;
		getSupportFragmentManager().beginTransaction()
			.replace(fragmentContainer.getId(), fragment, fragment.getClass().getName())
			.setReorderingAllowed(true)
			.commit();
	}

	/**
	 * From Android Q on, only read access is requested, and below it write access;
	 * hasStoragePermission checks the same split.
	 */
	public void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
	}

	@Override
	public void onBackPressed() {
		if (softInputPopup.keyboardOpen) App.hideKeyboard(this);
		else if (hasFragments()) {
			if (getTopFragment().handleBackPressed())
				popFragments(false);
		}
		else {
			if (loginFragment != null && loginFragment.handleBackPressed())
				super.onBackPressed();
			else if (homeFragment != null && homeFragment.handleBackPressed())
				super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null); // the screens are built anew below: restored ones would stack under them
		// Locale, night mode and theme are set before setContentView so the inflated layout picks
		// them up.
		App.setLocale(this, "fa"); // use the app's default language
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		setTheme(R.style.Theme_Daftarche);

		setContentView(R.layout.activity_main);
		App.initResourceValues(this);

		//setup soft input popup
		softInputPopup = new SoftInputPopup(this);

		fragmentContainer = findViewById(R.id.fragmentContainerView);

		if (App.isValidPhone())
			showFragment(getHomeFragment());
		else
			showFragment(loginFragment = new LoginFragment());

		// The intent is handled after the root screen is committed so the delayed handlers can
		// find the home fragment.
		handleLaunchIntent(getIntent());
		registerPushToken();

		//catch unhandled exception
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		//send last crash info
		if (App.getPreferences().contains("lck"))
			ApiRepository.create(this).crash(App.getPrefString("lck"), App.getPrefString("log")).execute(new ApiRepository.ApiCallback() {
				@Override
				public void onSuccess(JsonElement data) {
					// The stored crash keys are removed only after the server accepts the report,
					// so a failed send is retried on the next launch.
					App.getPreferences().edit().remove("lck").remove("log").apply();
				}

				@Override
				public void onError(Throwable t) {
					// no-op
				}
			});

		// clear stored notification data
		SharedPreferences pref = getSharedPreferences("NotificationData", MODE_PRIVATE);
		// Empties the whole NotificationData preference file each time this activity is created.
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.apply();

		App.putPrefInt("i", 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The popup is shown in onResume, closed in onPause and released here.
		softInputPopup.release();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent that reaches the running activity goes through the same delayed deep-link and
		// click-mode handling as the launch intent.
		handleLaunchIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		softInputPopup.close();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_STORAGE_PERMISSION) {
			// Only the first result is checked. A grant sets storagePermissionGranted to null so
			// its observers are notified. A denial shows the SDK level, the requested permissions
			// and the raw result codes.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				App.storagePermissionGranted.setValue(null);
				Toast.makeText(this, getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, Build.VERSION.SDK_INT + ": " + getString(R.string.msg_permissionDenied) + "\n" + Arrays.toString(permissions) + " ->" + Arrays.toString(grantResults), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		softInputPopup.show();
		logViewTree(fragmentContainer);
	}

	public void addFragment(Fragment fragment, @Nullable String tag, boolean addToBackStack) {
		if (isFinishing() || isDestroyed())
			return;
		//add new fragment to backstack and hide previous top
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// The tag is the back stack count before the add, so with two entries the new fragment
		// gets "2", which getTopFragment then looks up. Only additions with addToBackStack true
		// raise that count.
		trans.add(fragmentContainer.getId(), fragment, Integer.toString(getFragmentCount()));
		trans.setReorderingAllowed(true);
		// With an empty stack there is no top to hide, so the root screen stays visible beneath
		// the new fragment.
		if (getTopFragment() != null)
			trans.hide(getTopFragment());
		if (addToBackStack)
			trans.addToBackStack(tag);
		trans.commit();
	}

	/**
	 * Stores the story fields in preferences when an image is given. It then posts progress type
	 * 0, uploads, and posts type 1 on any server reply or -1 on a connection error. The color is
	 * sent as eight hex digits with alpha first, so 0xFF2196F3 becomes "#FF2196F3".
	 */
	public void uploadStory(File imageFile, String title, int color, int cityId, int areaId) {
		if (imageFile != null) {
			App.putPrefString("story_imgFile", imageFile.getPath());
			App.putPrefString("story_caption", title);
			App.putPrefString("story_color", Integer.toString(color));
			App.putPrefString("story_cityId", Integer.toString(cityId));
			App.putPrefString("story_provinceId", Integer.toString(areaId));
		}
		App.storyUploadProgress.postValue(new LiveDataModel().setId(0).setType(0));
		ApiRepository.create(this).addStoryWithImage(imageFile, title, String.format("#%08X", (0xFFFFFFFF & color)), cityId, areaId).execute(new ApiRepository.ApiCallback() {
			@Override
			public void onSuccess(JsonElement data) {
				App.storyUploadProgress.postValue(new LiveDataModel().setId(0).setType(1));
				JsonObject response = data.getAsJsonObject();
				// A reply carrying errMessage is a failure shown as a toast. When errCode is 303,
				// a non-cancelable dialog also shows the wallet value from the reply, and its
				// positive button opens WalletFragment.
				if (response.has("errMessage")) {
					Toast.makeText(MainActivity.this, response.get("errMessage").getAsString(), Toast.LENGTH_SHORT).show();
					if (response.has("errCode") && response.get("errCode").getAsInt() == 303) {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this);
						builder.setTitle("موجودی کیف پول: " + response.get("wallet").getAsString() + " تومان");
						builder.setMessage(response.get("errMessage").getAsString());
						builder.setCancelable(false);
						builder.setPositiveButton("افزایش موجودی", (dialog, which) -> addFragment(new WalletFragment(), null, true))
								.setNegativeButton(getString(R.string.ok), (dialog, which) -> { })
								.show();
					}
				} else {
					// Only a successful upload clears the stored image path; the other story
					// fields stay in preferences.
					App.putPrefString("story_imgFile", null);
					Toast.makeText(MainActivity.this, getString(R.string.addedStory), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(Throwable t) {
				App.storyUploadProgress.postValue(new LiveDataModel().setId(0).setType(-1));
				Toast.makeText(MainActivity.this, getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean hasFragments() { return getFragmentCount() > 0; }

	public boolean hasStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		else
			return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

}
