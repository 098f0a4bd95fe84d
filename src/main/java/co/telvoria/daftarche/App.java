/*
 * Application-wide toolkit. onCreate builds shared state that static helpers then read: display
 * size and density, fonts, a Retrofit API client over a cached OkHttp client, a Room vendor DAO, a
 * private preferences file, and an AES cipher keyed from the signing certificate and a
 * device-derived id. The helpers parse JSON into view models keyed on a viewType number, wrap
 * preference reads and writes, convert between dp and px, and build dialogs and popups whose
 * option lists are found again through one shared RecyclerView id. They also classify vendor
 * contact links in one fixed order, tint EditText internals by reflection, downscale and gzip
 * images, and convert digits. Many helpers dereference fields that onCreate assigns, so they may
 * only run after the Application is created. initResourceValues must also be called with a themed
 * context before the ripple and status bar getters return real values.
 */
package co.telvoria.daftarche;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.Nullable;
import androidx.room.Room;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.multidex.MultiDex;

import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.repository.DbRepository;
import co.telvoria.daftarche.ui.activity.MainActivity;
import co.telvoria.daftarche.ui.view.crop.CropIwaView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.model.BannerModel;
import app.model.BaseModel;
import app.model.CommentModel;
import app.model.ImageTitleModel;
import app.model.ItemModel;
import app.model.ListModel;
import app.model.LiveDataModel;
import app.model.PostModel;
import app.model.ServiceModel;
import app.model.StoryModel;
import app.model.TitleModel;
import app.model.TransactionModel;
import app.model.VendorModel;
import app.model.VendorOptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.ItemDelegate;
import app.ui.fragment.CropFragment;
import app.shared.lib.util.DispatchQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Registered as the Application, so one instance is created per process. All state is held in
 * static fields, which lets helpers be called without a reference to the instance.
 */
public class App extends Application {
	public static final String lockKey = "lck";
	public static final String videoKeyPrefix = "m_vid_";
	public static final String contactsUpdateKey = "contactsUpdate";
	public static final String fbTokenKey = "fbToken";
	public static final String preferencesName = "saves";
	public static final String firstRunKey = "firsRun";
	public static final String phoneKey = "inil";
	public static final String telegramUrlPrefix = "t.me/";
	public static final String twitterUrlPrefix = "twitter.com/";
	public static final String httpScheme = "http://";
	public static final String instagramUrlPrefix = "instagram.com/";
	public static final String linkedinUrlPrefix = "linkedin.com/";
	public static final String facebookUrlPrefix = "fb.me/";
	public static final String countryCodePrefix = "+98";
	public static final String blankPlaceholder = "";
	public static final String countSuffix = "";
	/**
	 * A system property can override the Retrofit base URL, with the literal as the fallback.
	 * onCreate reads this value once when it builds the client.
	 */
	public static final String apiBaseUrl = System.getProperty("daftarche.apiBaseUrl", "http://api.catalog.example/");
	public static final String apiVersionPath = "api/v2.1.0/";
	/**
	 * Holds 63 characters: ten digits, 26 upper case, 26 lower case and the underscore.
	 * randomToken draws indexes 0..62 with nextInt(63), so every character can appear.
	 */
	public static final String base62Alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_";
	public static final String utf8Charset = "UTF-8";
	public static final String shortDomain = "short.example/";
	private static final AtomicInteger requestCounter = new AtomicInteger(1);
	/**
	 * Assigned in onCreate and read by the start and end icon helpers to choose the left or right
	 * compound drawable slot.
	 */
	private static boolean isRtl;
	public static final String logDirectory = File.separator + "dfche/log";
	public static final String profileDirectory = File.separator + "dfche/profile";
	/**
	 * Display density, assigned in onCreate. dpToPx and pxToDp multiply or divide by it, so they
	 * give meaningless results before onCreate has run.
	 */
	private static float density;
	/**
	 * Filled only by initResourceValues. Until that runs it stays 0.
	 */
	private static int statusBarHeight;
	/**
	 * The application context, set in onCreate. Preference, clipboard, network, signature and
	 * drawable helpers all dereference it.
	 */
	private static Context appContext;
	/**
	 * Theme attribute resource ids resolved by initResourceValues. They stay 0 until it is called.
	 */
	private static int borderlessRippleRes;
	private static int rippleRes;
	/**
	 * Returns abstraction for request/response communication.
	 */
	private static ApiRepository.Api apiClient;
	/**
	 * Returns abstraction for data access.
	 */
	private static DbRepository.VendorDao dao;
	/**
	 * Bound to the main Looper in onCreate, so runnables posted through getMainHandler run on the
	 * UI thread.
	 */
	private static Handler mainHandler;
	private static boolean isBusy;
	/**
	 * The private "saves" preferences file, opened in onCreate. Every get and put wrapper goes
	 * through it, so calls made before onCreate fail with a null reference.
	 */
	private static SharedPreferences preferences;
	/**
	 * Cipher, key and IV are set together at the end of onCreate. If derivation throws there, they
	 * stay null and encrypt and decrypt fall into their catch blocks.
	 */
	private static Cipher cipher;
	private static SecretKeySpec secretKey;
	private static IvParameterSpec ivSpec;
	/**
	 * One shared SecureRandom instance supplies every character drawn by randomToken.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Seventeen packed ARGB colour ints. colorForKey picks one deterministically from a key's
	 * hash, and randomAvatarColor picks one at random.
	 */
	public static final int[] avatarColors = new int[]{
	  	-1739917,
	  	-1023342,
	  	-4560696,
	  	-6982195,
	  	-8812853,
	  	-10177034,
	  	-11549705,
	  	-11677471,
	  	-11684180,
	  	-8271996,
	  	-5319295,
	  	-30107,
	  	-2825897,
	  	-10929,
	  	-18611,
	  	-6190977,
	  	-7297874
	};
	/**
	 * Generated once per process. createGravityDialog and createCategoryPopup give their
	 * RecyclerView this id, and getDialogAdapter and getPopupAdapter look it up again to reach the
	 * adapter.
	 */
	public static final int recyclerViewId = ViewCompat.generateViewId();
	public static final int spareViewId = ViewCompat.generateViewId();
	private static Typeface shabnamTypeface;
	private static Typeface dimaTypeface;
	/**
	 * Created when the class loads, before onCreate, and shared by the whole process.
	 */
	public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");
	/**
	 * Filled once in onCreate from the default display. getScreenWidth and getScreenHeight return
	 * these cached values and do not re-measure.
	 */
	private static final Point screenSize = new Point();
	private static final Gson gson = new Gson();
	/**
	 * App-wide LiveData channels. Setting a value on one notifies every observer registered on
	 * that field.
	 */
	public static final MutableLiveData<LiveDataModel> savedVendorsChanged = new MutableLiveData<>();
	public static final MutableLiveData<LiveDataModel> userUpdated = new MutableLiveData<>();
	public static final MutableLiveData<LiveDataModel> eventsC = new MutableLiveData<>();
	public static final MutableLiveData<LiveDataModel> eventsD = new MutableLiveData<>();
	public static final MutableLiveData<LiveDataModel> storagePermissionGranted = new MutableLiveData<>();
	public static final MutableLiveData<LiveDataModel> storyUploadProgress = new MutableLiveData<>();
	public static final MutableLiveData<LiveDataModel> specialitySelected = new MutableLiveData<>();
	
	/**
	 * The key must be non-null. Equal keys always map to the same colour. For example, a hashCode
	 * of 20 gives index 20 % 17 = 3.
	 */
	public static int colorForKey(Object key) {
		return avatarColors[Math.abs(key.hashCode()) % avatarColors.length];
	}
	
	/**
	 * The element must be a JSON array of objects, each carrying an integer "viewType". Elements
	 * are converted in order, and a viewType with no case is skipped silently. For example, types
	 * [5, 99, 4] yield [VendorModel, ListModel].
	 */
	public static List<BaseModel> parseItems(JsonElement json) {
		JsonArray items = json.getAsJsonArray();
		List<BaseModel> models = new ArrayList<>();
		
		for (int i = 0; i < items.size(); ++i) {
			JsonObject object = items.get(i).getAsJsonObject();
			// A missing "viewType" makes get return null, and getAsInt then throws. Every element
			// therefore has to carry the field.
			int type = object.get("viewType").getAsInt();
			switch (type) {
				case 2: {
					models.add(parseJson(object, ItemModel.class));
					break;
				}
				case 4: {
					// Type 4 is a container whose nested "list" is parsed by parseSubviewGroup
					// according to its own subviewType.
					ListModel group = parseSubviewGroup(object);
					models.add(group);
					break;
				}
				case 5: {
					models.add(parseJson(object, VendorModel.class));
					break;
				}
				case 6: {
					models.add(parseJson(object, TitleModel.class));
					break;
				}
				case 7: {
					models.add(parseJson(object, BannerModel.class));
					break;
				}
				case 12: {
					models.add(parseJson(object, PostModel.class));
					break;
				}
				case 13: {
					models.add(parseJson(object, CommentModel.class));
					break;
				}
				case 18:
				// Types 18 and 23 both deserialize to StoryModel.
				case 23:{
					models.add(parseJson(object, StoryModel.class));
					break;
				}
				case 20: {
					models.add(parseJson(object, ImageTitleModel.class));
					break;
				}
				case 19: {
					models.add(parseJson(object, ServiceModel.class));
					break;
				}
				case 1001: {
					models.add(parseJson(object, TransactionModel.class));
					break;
				}
			}
		}
		return models;
	}
	
	/**
	 * Returns <code>height</code> of a view that matches the aspect ratio of a known <code>ratioWidth</code> and
	 * <code>ratioHeight</code>. For example, pass <code>1</code> and <code>1</code> for <code>ratioWidth</code> and
	 * <code>ratioHeight</code>
	 * to get height of a square view whose width is <code>width</code>.
	 * @param ratioWidth  The width component of the ratio.
	 * @param ratioHeight The height component of the ratio.
	 * @param width       The width of the view whose height is to be determined.
	 * @return The <code>height</code> of the view that matches the ratio.
	 */
	public static int scaleToRatio(int ratioWidth, int ratioHeight, int width) {
		// Integer arithmetic truncates the result. For example, a 16:9 ratio with width 1080 gives
		// 1080 * 9 / 16 = 9720 / 16 = 607. A ratioWidth of 0 throws ArithmeticException.
		return width * ratioHeight / ratioWidth;
	}
	
	public static boolean getPrefBoolean(String key) {
		// An absent key reads as true here, unlike the other typed getters, which default to 0 or
		// null.
		return getPrefBooleanOr(key, true);
	}
	
	/**
	 * Returns persisted boolean preference, or <code>defaultValue</code> if absent.
	 */
	public static boolean getPrefBooleanOr(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Returns the SHA-1 fingerprint of the signing certificate as colon-separated hex.
	 * @return empty string is returned on failure.
	 */
	public static String getAppSignatureHash() {
		// Takes the first signing certificate, parses it as X.509 and hashes its DER encoding with
		// SHA-1. bytesToHex then renders the 20 digest bytes as 59 characters: 40 hex digits plus
		// 19 colons. deriveKey uses the result as its password.
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
			byte[] signature = packageInfo.signatures[0].toByteArray();
			InputStream input = new ByteArrayInputStream(signature);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(input);
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] publicKey = md.digest(c.getEncoded());
			return bytesToHex(publicKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The span runs from the first occurrence of partToClick to the end of its last occurrence, so
	 * any text between two occurrences is covered too. For example, "Read terms and terms" with
	 * "terms" gives start 5 and end 15 + 5 = 20. partToClick must occur in the string, or start is
	 * -1 and setSpan rejects the range.
	 */
	public static SpannableString createClickableSpan(String completeString, String partToClick, @Nullable ClickableSpan clickableAction) {
		SpannableString spannableString = new SpannableString(completeString);
		int startPosition = completeString.indexOf(partToClick);
		int endPosition = completeString.lastIndexOf(partToClick);
		spannableString.setSpan(
		  clickableAction,
		  startPosition,
		  endPosition + partToClick.length(),
		  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		return spannableString;
	}
	
	public static void enableLinkClicks(TextView textView) {
		// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod. The
		// transparent highlight hides the colour otherwise painted behind a pressed span.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setHighlightColor(Color.TRANSPARENT);
		textView.setEnabled(true);
	}
	
	public static Drawable createCircleDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.mutate();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(color);
		return drawable;
	}
	
	/**
	 * Null, empty and whitespace-only text all return false. For example, "  " trims to "" and
	 * fails the last check.
	 */
	public static boolean isNonBlankText(Editable text) {
		
		if (text == null) {
			return false;
		}
		
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		
		return !TextUtils.isEmpty(text.toString().trim());
	}
	
	public static ColorStateList createColorStateList(int color) {
		// The single empty state set matches every state, so the list yields the same colour
		// whether the view is pressed, focused, disabled or idle.
		int[][] states = new int[][]{new int[0]};
		int[] colors = new int[]{
		  color,
		};
		return new ColorStateList(states, colors);
	}
	
	public static boolean isNonBlankString(String text) {
		
		if (text == null) {
			return false;
		}
		
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		
		return !TextUtils.isEmpty(text.trim());
	}
	
	public static ColorStateList createFocusedColorStateList(int... colors) {
		// The first matching state set wins. colors[0] applies while the view is focused and
		// colors[1] in every other state, so exactly two colours are expected, in that order.
		int[][] states = new int[][]{
		  new int[]{android.R.attr.state_focused},
		  new int[]{},
		};
		return new ColorStateList(states, colors);
	}
	
	public static boolean openInCustomTab(MainActivity activity, String uri) {
		if (!uri.contains("://")) {
			uri = httpScheme + uri;
		}
		
		try {
			// The first attempt pins the Custom Tab to one browser package and sets the toolbar
			// colour. If that launch throws, for instance because the package is absent, the catch
			// retries with a plain Custom Tab and lets the system choose. The method returns true
			// regardless of which path launched.
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
			  .setToolbarColor(activity.getResources().getColor(R.color.purple_500))
			  .build());
			CustomTabsIntent custom = builder.build();
			custom.intent.setPackage("com.android.chrome");
			custom.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			custom.launchUrl(activity, Uri.parse(uri));
		} catch (Exception e) {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			CustomTabsIntent custom = builder.build();
			custom.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			custom.launchUrl(activity, Uri.parse(uri));
		}
		return true;
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
	public static boolean openWithPackage(MainActivity activity, String uri, String pkg) {
		// Gets the same scheme prefixing as openInCustomTab, because ACTION_VIEW needs an absolute
		// URI.
		if (!uri.contains("://")) {
			uri = httpScheme + uri;
		}
		
		// setPackage restricts resolution to that one app. When the app is not installed,
		// startActivity throws and the method returns false. openContact relies on that false to
		// try its next candidate package.
		try {
			Uri webpage = Uri.parse(uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			intent.setPackage(pkg);
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns abstraction for data access.
	 */
	public static DbRepository.VendorDao getDao() {
		return dao;
	}
	
	public static boolean openContact(MainActivity activity, String uri) {
		// Null, empty and whitespace-only values return false without launching anything.
		if (TextUtils.isEmpty(uri)) {
			return false;
		}
		
		uri = uri.trim();
		
		if (TextUtils.isEmpty(uri)) {
			return false;
		}
		
		// The branch order matters and mirrors getContactIcon, so the action matches the icon
		// shown. Domain checks run before the generic phone, email and web patterns. Each app
		// branch tries one or two packages through openWithPackage and then falls back to a Custom
		// Tab.
		if (uri.contains("t.me") || uri.contains("telegram.me")) {
			if (openWithPackage(activity, uri, "org.telegram.messenger")) {
				//ok
			} else if (openWithPackage(activity, uri, "org.thunderdog.challegram")) {
				//ok
			} else {
				openInCustomTab(activity, uri);
			}
		} else if (uri.contains("twitter.com")) {
			if (openWithPackage(activity, uri, "com.twitter.android")) {
				//ok
			} else {
				openInCustomTab(activity, uri);
			}
		} else if (uri.contains("chat.whatsapp.com") || uri.contains("wa.me")) {
			if (openWithPackage(activity, uri, "com.whatsapp")) {
				//ok
			} else if (openWithPackage(activity, uri, "com.whatsapp.w4b")) {
				//ok
			} else {
				openInCustomTab(activity, uri);
			}
		} else if (uri.startsWith("+98")) {
			String url = "https://api.whatsapp.com/send?phone=" + uri;
			
			if (openWithPackage(activity, url, "com.whatsapp")) {
				//ok
			} else if (openWithPackage(activity, url, "com.whatsapp.w4b")) {
				//ok
			} else {
				openInCustomTab(activity, url);
			}
		} else if (uri.contains("fb.me") || uri.contains("facebook.com")) {
			if (openWithPackage(activity, uri, "com.facebook.katana")) {
				//ok
			} else {
				openInCustomTab(activity, uri);
			}
		} else if (uri.contains("linkedin.com")) {
			if (openWithPackage(activity, uri, "com.linkedin.android")) {
				//ok
			} else {
				openInCustomTab(activity, uri);
			}
		} else if (uri.contains("instagram.com")) {
			if (openWithPackage(activity, uri, "com.instagram.android")) {
				//ok
			} else {
				openInCustomTab(activity, uri);
			}
		} else if (Patterns.PHONE.matcher(uri).matches() || uri.startsWith("0")) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + uri));
			activity.startActivity(intent);
		} else if (Patterns.EMAIL_ADDRESS.matcher(uri).matches()) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{uri});
			activity.startActivity(intent);
		} else if (Patterns.WEB_URL.matcher(uri).matches() || uri.startsWith("http") || uri.startsWith("www")) {
			openInCustomTab(activity, uri);
		} else {
			// Values that match no branch are reported as not handled, and nothing is launched.
			return false;
		}
		
		return true;
	}
	
	public static float getDensity() {
		return density;
	}
	
	public static int getContactIcon(VendorOptionModel option) {
		// Runs the same checks in the same order as openContact, so a value's icon always matches
		// the action a tap performs. Empty and unrecognised values get the error icon.
		if (TextUtils.isEmpty(option.getValue())) {
			return R.drawable.ic_error;
		}
		String uri = option.getValue().trim();
		
		if (TextUtils.isEmpty(uri)) {
			return R.drawable.ic_error;
		}
		
		// This exact marker string is the value addVendorOptions assigns to a channel option. It
		// is compared before the domain checks.
		if (uri.equals("-.._channel_..-")) {
			return R.drawable.ic_channel;
		} else if (uri.contains("t.me") || uri.contains("telegram.me")) {
			return R.drawable.ic_telegram;
		} else if (uri.contains("twitter.com")) {
			return R.drawable.ic_twitter;
		} else if (uri.contains("chat.whatsapp.com") || uri.contains("wa.me")) {
			return R.drawable.ic_whatsapp;
		} else if (uri.startsWith("+98")) {
			return R.drawable.ic_whatsapp;
		} else if (uri.contains("fb.me") || uri.contains("facebook.com")) {
			return R.drawable.ic_facebook;
		} else if (uri.contains("linkedin.com")) {
			return R.drawable.ic_linkedin;
		} else if (uri.contains("instagram.com")) {
			return R.drawable.ic_instagram;
		} else if (Patterns.PHONE.matcher(uri).matches() || uri.startsWith("0")) {
			return R.drawable.ic_phone;
		} else if (Patterns.EMAIL_ADDRESS.matcher(uri).matches()) {
			return R.drawable.ic_email;
		} else if (Patterns.WEB_URL.matcher(uri).matches() || uri.startsWith("http") || uri.startsWith("www")) {
			return R.drawable.ic_web;
		} else {
			return R.drawable.ic_error;
		}
	}
	
	public static Dialog createMessageDialog(Activity activity, String title, String desc) {
		// Builds a non-list message dialog on the DialogView style. A transparent RelativeLayout
		// with 16dp padding centres a white card, 6dp radius, with a vertical body holding a bold
		// 20dp title and a grey 14dp message. Back press and outside taps both cancel it.
		Dialog dialog = new Dialog(activity, R.style.DialogView);
		// Window features must be requested before content is set on the dialog, so this call
		// comes before setContentView at the end.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// Main layout
		RelativeLayout container = new RelativeLayout(activity);
		container.setBackground(new ColorDrawable(Color.TRANSPARENT));
		container.setPadding(
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f)
		);
		container.setLayoutParams(new ViewGroup.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.MATCH_PARENT
		));
		// Card view
		CardView dialogCard = new CardView(activity);
		dialogCard.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
		dialogCard.setRadius(App.dpToPx(6f));
		dialogCard.setCardElevation(App.dpToPx(0f));
		dialogCard.setContentPadding(
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f)
		);
		RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		);
		cardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cardParams.addRule(RelativeLayout.CENTER_VERTICAL);
		dialogCard.setLayoutParams(cardParams);
		container.addView(dialogCard);
		// Card content
		LinearLayout dialogBody = new LinearLayout(activity);
		dialogBody.setOrientation(LinearLayout.VERTICAL);
		dialogBody.setGravity(Gravity.CENTER_HORIZONTAL |
		  Gravity.CENTER_VERTICAL);
		dialogBody.setLayoutParams(new FrameLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT,
		  Gravity.CENTER
		));
		dialogCard.addView(dialogBody);
		// Alert title
		TextView dialogTitle = new TextView(activity);
		dialogTitle.setText(title);
		dialogTitle.setTextColor(activity.getResources().getColor(R.color.black));
		// The size is given in dip rather than sp, so the text does not follow the user's
		// font-scale setting.
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
		dialogTitle.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
		dialogTitle.setGravity(Gravity.CENTER);
		dialogTitle.setLayoutParams(new LinearLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		));
		dialogBody.addView(dialogTitle);
		// Alert message
		TextView dialogMessage = new TextView(activity);
		dialogMessage.setText(desc);
		dialogMessage.setTextColor(activity.getResources().getColor(R.color.gray));
		dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		dialogMessage.setTypeface(App.getShabnamTypeface(), Typeface.NORMAL);
		dialogMessage.setGravity(Gravity.CENTER);
		dialogMessage.setPadding(
		  0,
		  App.dpToPx(8f),
		  0,
		  0
		);
		dialogMessage.setLayoutParams(new LinearLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		));
		dialogBody.addView(dialogMessage);
		dialog.setContentView(container);
		return dialog;
	}
	
	/**
	 * Converts pixels to the equivalent DP unit, depending on device density.
	 */
	public static int pxToDp(float px) {
		// Divides by the density and rounds up. For example, 100 px at density 2.75 is 36.36 and
		// returns 37.
		return (int) Math.ceil(px / density);
	}
	
	/**
	 * Returns persisted float preference.
	 */
	public static float getPrefFloat(String name) {
		return getPreferences().getFloat(name, 0f);
	}
	
	@SuppressLint("DefaultLocale")
	public static String formatCompactCount(long count) {
		
		// exp is the number of whole thousands groups, floor(log base 1000). It selects the suffix
		// letter at index exp - 1. For example, 1500 gives exp 1 and "1.5k", and 2,500,000 gives
		// exp 2 and "2.5M". Counts below 1000 are printed as integers.
		if (count < 1000) {
			return blankPlaceholder + count;
		}
		
		int exp = (int) (Math.log(count) / Math.log(1000));
		return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
	}
	
	public static Typeface getShabnamTypeface() {
		return shabnamTypeface;
	}
	
	@SuppressLint("DefaultLocale")
	public static String formatCount(long count) {
		
		if (count < 1000) {
			return blankPlaceholder + count;
		}
		
		int exp = (int) (Math.log(count) / Math.log(1000));
		return String.format("%.1f%s", count / Math.pow(1000, exp), countSuffix);
	}
	
	public static Typeface getDimaTypeface() {
		return dimaTypeface;
	}
	
	/**
	 * Changes the value of float preference.
	 */
	public static void putPrefFloat(String name, float value) {
		// apply() updates the in-memory map at once and writes to disk asynchronously. A following
		// get sees the new value even before the file is written. The other put wrappers behave
		// the same way.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putFloat(name, value);
		editor.apply();
	}
	
	/**
	 * Returns the main-thread handler.
	 */
	public static Handler getMainHandler() {
		return mainHandler;
	}
	
	/**
	 * Changes the value of integer preference.
	 */
	public static void putPrefInt(String name, int value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(name, value);
		editor.apply();
	}
	
	/**
	 * Converts <code>bytes</code> to colon-separated <code>Hex</code>.
	 */
	private static String bytesToHex(final byte[] bytes) {
		// Integer.toHexString sign-extends negative bytes, so the result is padded or trimmed to
		// exactly two digits. For example, 0x0A gives "a", padded to "0A", and -1 gives
		// "ffffffff", trimmed to "FF". [0x0A, 0xFF] becomes "0A:FF", with no colon after the last
		// byte.
		final StringBuilder result = new StringBuilder(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++) {
			String h = Integer.toHexString(bytes[i]);
			final int length = h.length();
			
			if (length == 1) {
				h = "0" + h;
			}
			
			if (length > 2) {
				h = h.substring(length - 2, length);
			}
			
			result.append(h.toUpperCase());
			
			if (i < (bytes.length - 1)) {
				result.append(':');
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Registers a launcher that opens the crop screen for the picked image.
	 */
	public static ActivityResultLauncher<Intent> registerCropLauncherWithArgs(
	  Fragment fragment,
	  Bundle args,
	  CropIwaView.SaveCompleteListener onCrop
	) {
		// The fragment must register this launcher during its creation, before it reaches STARTED.
		// The returned launcher is then used to start a picker intent.
		return fragment
		  .registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result->{
				// A cancelled result, or one without data, is ignored. Otherwise the picked Uri
				// and onCrop go to a new CropFragment, which gets args and is added on the hosting
				// MainActivity. The host must therefore be a MainActivity, or the cast throws.
				if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
					MainActivity activity = (MainActivity) fragment.requireActivity();
					Fragment cropFragment = new CropFragment(result.getData().getData(), onCrop);
					cropFragment.setArguments(args);
					activity.addFragment(cropFragment, null, true);
				}
			}
		  );
	}
	
	/**
	 * Changes the value of long preference.
	 */
	public static void putPrefLong(String name, long value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(name, value);
		editor.apply();
	}
	
	public static ActivityResultLauncher<Intent> registerCropLauncher(Fragment fragment, CropIwaView.SaveCompleteListener onCrop) {
		// The same as registerCropLauncherWithArgs except that no arguments bundle is attached to
		// the CropFragment.
		return fragment
		  .registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result->{
				if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
					MainActivity activity = (MainActivity) fragment.requireActivity();
					Fragment cropFragment = new CropFragment(result.getData().getData(), onCrop);
					activity.addFragment(cropFragment, null, true);
				}
			}
		  );
	}
	
	/**
	 * Changes the value of string preference.
	 */
	public static void putPrefString(final String name, final String value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(name, value);
		editor.apply();
	}
	
	/**
	 * Returns persisted integer preference.
	 */
	public static int getPrefInt(final String name) {
		return getPreferences().getInt(name, 0);
	}
	
	/**
	 * Changes the value of boolean preference.
	 */
	public static void putPrefBoolean(final String name, final boolean value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(name, value);
		editor.apply();
	}
	
	/**
	 * Returns the adapter of the dialog's list.
	 */
	public static BinderAdapter getDialogAdapter(Dialog dialog) {
		// Works only for dialogs built by createGravityDialog, directly or through
		// createSimpleDialog, because only those contain a view with recyclerViewId. For any other
		// dialog, findViewById returns null and the next line throws.
		RecyclerView recyclerView = dialog.findViewById(recyclerViewId);
		return (BinderAdapter) recyclerView.getAdapter();
	}
	
	/**
	 * Generates random string token.
	 * @return The token.
	 */
	public static String randomToken(int length) {
		// Each character is drawn independently and uniformly from the 63-character alphabet. A
		// length of 0 returns an empty string, and a negative length makes the StringBuilder
		// constructor throw.
		StringBuilder result = new StringBuilder(length);
		
		for (int j = 0; j < length; ++j) {
			result.append(base62Alphabet.charAt(secureRandom.nextInt(63)));
		}
		
		return result.toString();
	}
	
	/**
	 * Returns the adapter of the popup's list.
	 */
	public static BinderAdapter getPopupAdapter(PopupWindow popup) {
		// Pairs with createCategoryPopup, which puts a RecyclerView with recyclerViewId inside the
		// popup's content view.
		RecyclerView recyclerView = popup.getContentView().findViewById(recyclerViewId);
		return (BinderAdapter) recyclerView.getAdapter();
	}
	
	public static void disableSelectionActionMode(EditText editText) {
		// Returning false from onCreateActionMode stops the text selection action mode from
		// starting. The cut, copy and paste toolbar therefore never appears for this field.
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		});
	}
	
	public static Dialog createSimpleDialog(Activity activity, String title) {
		return createGravityDialog(activity, title, Gravity.NO_GRAVITY);
	}
	
	public static void clearTextWatchers(EditText editText) {
		
		try {
			// findField climbs the superclass chain from the concrete EditText class to reach the
			// listener list declared on TextView. That list is cleared in place, which drops every
			// TextWatcher, including ones added by other code. Reflection failures are only
			// printed, and the watchers stay attached.
			Field field = findField("mListeners", editText.getClass());
			
			if (field != null) {
				field.setAccessible(true);
				ArrayList<TextWatcher> list = (ArrayList<TextWatcher>) field.get(editText);
				
				if (list != null) {
					list.clear();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Dialog createGravityDialog(Activity activity, String title, int gravity) {
		// The same shell as createMessageDialog, but the card has no content padding, so list rows
		// reach the card edges. An empty title is hidden rather than left as blank space. gravity
		// applies to the title text only.
		Dialog dialog = new Dialog(activity, R.style.DialogView);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// Main layout
		RelativeLayout container = new RelativeLayout(activity);
		container.setBackground(new ColorDrawable(Color.TRANSPARENT));
		container.setPadding(
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f)
		);
		container.setLayoutParams(new ViewGroup.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.MATCH_PARENT
		));
		// Card view
		CardView dialogCard = new CardView(activity);
		dialogCard.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
		dialogCard.setRadius(App.dpToPx(6f));
		dialogCard.setCardElevation(App.dpToPx(0f));
		RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		);
		cardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cardParams.addRule(RelativeLayout.CENTER_VERTICAL);
		dialogCard.setLayoutParams(cardParams);
		container.addView(dialogCard);
		// Card content
		LinearLayout dialogBody = new LinearLayout(activity);
		dialogBody.setOrientation(LinearLayout.VERTICAL);
		dialogBody.setGravity(
		  Gravity.CENTER_HORIZONTAL |
			Gravity.CENTER_VERTICAL
		);
		dialogBody.setLayoutParams(new FrameLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT,
		  Gravity.CENTER
		));
		dialogCard.addView(dialogBody);
		// Alert title
		TextView dialogTitle = new TextView(activity);
		dialogTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		dialogTitle.setText(title);
		dialogTitle.setGravity(gravity);
		dialogTitle.setTextColor(activity.getResources().getColor(R.color.black));
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		dialogTitle.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
		dialogTitle.setPadding(
		  dpToPx(16f),
		  dpToPx(16f),
		  dpToPx(16f),
		  dpToPx(16f)
		);
		dialogBody.addView(
		  dialogTitle,
		  new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		  )
		);
		// Alert options
		RecyclerView optionsContainer = new RecyclerView(activity);
		// Tagging the list with recyclerViewId is what lets getDialogAdapter reach the adapter
		// after the dialog is returned.
		optionsContainer.setId(recyclerViewId);
		optionsContainer.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
		optionsContainer.addItemDecoration(new BinderAdapter.DividerItemDecoration(optionsContainer));
		optionsContainer.setLayoutParams(new LinearLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		));
		optionsContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
		optionsContainer.setBackground(null);
		dialogBody.addView(optionsContainer);
		// The adapter starts with only the ItemDelegate binder and an initial refresh. Callers
		// fill the rows later through getDialogAdapter.
		BinderAdapter adapter = new BinderAdapter(optionsContainer);
		adapter.registerBinder(new ItemDelegate());
		adapter.refresh();
		dialog.setContentView(container);
		return dialog;
	}
	
	public static void scaleCompoundDrawables(AppCompatTextView title, float scale) {
		// Only drawables that already have bounds can be scaled, so callers set them with
		// intrinsic bounds first. The left and top edges stay fixed while width and height are
		// multiplied. For example, bounds 0,0,24,24 at scale 1.5 become 0,0,36,36.
		Drawable[] drawables = title.getCompoundDrawables();
		
		for (Drawable drawable : drawables) {
			
			if (drawable != null) {
				Rect bounds = drawable.getBounds();
				float scaledWidth = bounds.width() * scale;
				float scaledHeight = bounds.height() * scale;
				bounds.right = bounds.left + Math.round(scaledWidth);
				bounds.bottom = bounds.top + Math.round(scaledHeight);
				drawable.setBounds(bounds);
			}
		}
		
		// setCompoundDrawables keeps the bounds it is given. Re-setting the same drawables makes
		// the TextView measure with the scaled sizes.
		title.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}
	
	/**
	 * Returns persisted long preference.
	 */
	public static long getPrefLong(String name) {
		return getPreferences().getLong(name, 0);
	}
	
	/**
	 * Configures resources based on context.
	 */
	public static void initResourceValues(Context context) {
		// The attributes resolve against the given context's theme. The context must carry the app
		// theme, as an Activity does, or the resolved ids stay 0.
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true);
		borderlessRippleRes = typedValue.resourceId;
		typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
		rippleRes = typedValue.resourceId;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Used only when the platform dimension cannot be found. The fallback is 24dp from API 23
		// on and 25dp before that. For example, at density 3 on API 23+ it gives ceil(72.0) = 72
		// px.
		int resourceFactor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
		
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		} else {
			statusBarHeight = (int) Math.ceil(resourceFactor * density);
		}
	}
	
	/**
	 * Returns current device orientation (landscape or portrait).
	 */
	public static int getOrientation() {
		// Returns a Configuration.ORIENTATION_* constant for the current configuration.
		return appContext.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Changes color of the input cursor.
	 */
	public static void tintCursor(EditText input, int color) {
		try {
			// Reads the cursor drawable resource id from TextView's private field and loads it.
			// The drawable is tinted with SRC_IN, so its shape stays while every pixel takes the
			// colour.
			Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
			field.setAccessible(true);
			int resourceId = field.getInt(input);
			field = TextView.class.getDeclaredField("mEditor");
			field.setAccessible(true);
			Object editor = field.get(input);
			Drawable resource = ContextCompat.getDrawable(input.getContext(), resourceId);
			resource.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			
			// From Android P the editor holds one cursor drawable field. Earlier versions hold a
			// two-element array, filled here with the same tinted drawable. Any reflection or
			// lookup failure is only printed, leaving the cursor unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				field = editor.getClass().getDeclaredField("mDrawableForCursor");
				field.setAccessible(true);
				field.set(editor, resource);
			} else {
				Drawable[] drawables = new Drawable[]{resource, resource};
				field = editor.getClass().getDeclaredField("mCursorDrawable");
				field.setAccessible(true);
				field.set(editor, drawables);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns instance of default shared preferences.
	 */
	public static SharedPreferences getPreferences() {
		return preferences;
	}
	
	/**
	 * Changes color of selection drawables.
	 */
	public static void tintSelectHandles(EditText view, final int color) {
		
		try {
			Field editorField = TextView.class.getDeclaredField("mEditor");
			
			if (!editorField.isAccessible()) {
				editorField.setAccessible(true);
			}
			
			Object editor = editorField.get(view);
			Class<?> editorClass = editor.getClass();
			final String[] handleNames = {
			  "mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter"
			};
			final String
			  [] handleResNames =
			  {
				"mTextSelectHandleLeftRes", "mTextSelectHandleRightRes", "mTextSelectHandleRes"
			  }
			;
			
			// handleNames and handleResNames are parallel arrays: index i pairs an Editor drawable
			// field with the TextView resource id field for the same handle.
			for (int i = 0; i < handleNames.length; i++) {
				Field handleField = editorClass.getDeclaredField(handleNames[i]);
				
				if (!handleField.isAccessible()) {
					handleField.setAccessible(true);
				}
				
				Drawable handleDrawable = (Drawable) handleField.get(editor);
				
				// The Editor may not have created a handle drawable yet. In that case the drawable
				// is loaded from the resource id stored on the TextView.
				if (handleDrawable == null) {
					Field resField = TextView.class.getDeclaredField(handleResNames[i]);
					
					if (!resField.isAccessible()) {
						resField.setAccessible(true);
					}
					
					int resId = resField.getInt(view);
					handleDrawable = view.getResources().getDrawable(resId);
				}
				
				if (handleDrawable != null) {
					// mutate gives this drawable its own state, so the colour filter does not
					// spread to other drawables loaded from the same resource. The tinted copy is
					// then written back into the Editor field.
					Drawable drawable = handleDrawable.mutate();
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					handleField.set(editor, drawable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns base64 SHA hash of the app's signing certificate.
	 */
	@SuppressLint("PackageManagerGetSignatures")
	public static String getSignatureBase64() {
		
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			
			if (signatures.length > 0) {
				Signature signature = signatures[0];
				// "SHA" selects SHA-1 in the standard Java providers. Base64.DEFAULT wraps lines
				// and ends the string with a newline, so callers comparing the value must allow
				// for that.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				return new String(Base64.encode(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static Dialog createLoadingDialog(Activity activity) {
		// Unlike the other dialogs, back press and outside taps cannot dismiss it, so the caller
		// must call dismiss when loading ends.
		Dialog dialog = new Dialog(activity, R.style.DialogView);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Main layout
		RelativeLayout container = new RelativeLayout(activity);
		container.setBackground(new ColorDrawable(Color.TRANSPARENT));
		container.setPadding(
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f)
		);
		container.setLayoutParams(new ViewGroup.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.MATCH_PARENT
		));
		// Card view
		CardView dialogCard = new CardView(activity);
		dialogCard.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
		dialogCard.setRadius(App.dpToPx(6f));
		dialogCard.setCardElevation(App.dpToPx(0f));
		dialogCard.setContentPadding(
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f),
		  App.dpToPx(16f)
		);
		RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		);
		cardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cardParams.addRule(RelativeLayout.CENTER_VERTICAL);
		dialogCard.setLayoutParams(cardParams);
		container.addView(dialogCard);
		// Card content
		LinearLayout dialogBody = new LinearLayout(activity);
		dialogBody.setOrientation(LinearLayout.HORIZONTAL);
		dialogBody.setGravity(
		  Gravity.CENTER_HORIZONTAL |
			Gravity.CENTER_VERTICAL
		);
		dialogBody.setLayoutParams(new FrameLayout.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT,
		  Gravity.CENTER
		));
		dialogCard.addView(dialogBody);
		// Dialog progress bar
		ProgressBar dialogProgress = new ProgressBar(activity);
		dialogProgress
		  .getIndeterminateDrawable()
		  .setColorFilter(
			activity.getResources().getColor(R.color.purple_500),
			PorterDuff.Mode.SRC_IN
		  );
		// The 38dp spinner sits before the text in a horizontal row.
		dialogProgress.setLayoutParams(new LinearLayout.LayoutParams(
		  App.dpToPx(38f),
		  App.dpToPx(38f)
		));
		dialogBody.addView(dialogProgress);
		// Dialog text view
		TextView dialogText = new TextView(activity);
		dialogText.setText(activity.getResources().getString(R.string.loading));
		dialogText.setTextColor(activity.getResources().getColor(R.color.black));
		dialogText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		dialogText.setTypeface(App.getShabnamTypeface(), Typeface.BOLD);
		// A width of 0 with weight 1 lets the text take all the width the spinner and the 16dp
		// start margin leave.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
		  0,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		);
		textParams.setMarginStart(App.dpToPx(16f));
		textParams.weight = 1f;
		dialogBody.addView(dialogText, textParams);
		dialog.setContentView(container);
		return dialog;
	}
	
	public static void setStartIcon(AppCompatTextView title, int main, float scale) {
		// A colour of 0 tells setStartIconTinted to skip tinting and keep the drawable's own
		// colours.
		setStartIconTinted(title, main, scale, 0);
	}
	
	/**
	 * Appends the vendor's contact links to <code>list</code>.
	 */
	public static void addVendorOptions(VendorModel vendorModel, List<BaseModel> list) {
		if (vendorModel.hasChannel()) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.channel));
			option.setValue("-.._channel_..-");
		}
		// Each non-blank field becomes an option whose value carries a prefix, so openContact and
		// getContactIcon can classify it. For example, a telegram handle "shop" is stored as
		// "t.me/shop". Options are appended in this fixed order.
		if (isNonBlankString(vendorModel.getTelegram())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.telegram));
			option.setValue("t.me/" + vendorModel.getTelegram());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getTwitter())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.twitter));
			option.setValue("twitter.com/" + vendorModel.getTwitter());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getWapp())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.wApp));
			// The "+98" prefix makes the value take openContact's send URL branch. For example,
			// "9121234567" becomes "+989121234567".
			option.setValue("+98" + vendorModel.getWapp());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getFb())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.facebook));
			option.setValue("fb.me/" + vendorModel.getFb());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getLinkedin())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.linkedin));
			option.setValue("linkedin.com/" + vendorModel.getLinkedin());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getInstagram())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.instagram));
			option.setValue("instagram.com/" + vendorModel.getInstagram());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getPhone())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.phone));
			option.setValue("" + vendorModel.getPhone());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getEmail())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.email));
			option.setValue("" + vendorModel.getEmail());
			list.add(option);
		}
		if (isNonBlankString(vendorModel.getWeb())) {
			VendorOptionModel option = new VendorOptionModel();
			option.setTitle(appContext.getString(R.string.website));
			option.setValue("http://" + vendorModel.getWeb());
			list.add(option);
		}
	}
	
	public static int randomAvatarColor() {
		// A new Random is seeded from the current millisecond on each call, so two calls within
		// the same millisecond return the same colour.
		Random rand = new Random(System.currentTimeMillis());
		int[] colors = avatarColors;
		return colors[rand.nextInt(colors.length)];
	}
	
	/**
	 * Sets a tinted compound drawable; a <code>color</code> of 0 leaves it untinted.
	 */
	public static void setStartIconTinted(AppCompatTextView title, int icon, float scale, int color) {
		Drawable drawable;
		
		// An icon of 0, or a resource that resolves to no drawable, clears all four compound
		// drawables. That includes drawables on the other side that a previous call set.
		if (icon != 0) {
			drawable = ContextCompat.getDrawable(appContext, icon);
		} else {
			drawable = null;
		}
		
		if (drawable != null) {
			
			if (color != 0) {
				DrawableCompat.setTint(drawable, color);
			}
			
			// While isRtl is true the drawable goes into the left slot, otherwise into the right
			// slot. Top and bottom are always cleared.
			title.setCompoundDrawablesWithIntrinsicBounds(isRtl() ? drawable : null, null, isRtl() ? null : drawable, null);
			scaleCompoundDrawables(title, scale);
		} else {
			title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	/**
	 * By default, input resizes content.
	 * If set to false, when opened, input overlaps content.
	 * @param activity The owner activity.
	 * @param value If true, input resizes content.
	 */
	public static void setSoftInputResize(MainActivity activity, boolean value) {
		
		// ADJUST_RESIZE shrinks the window above the keyboard. ADJUST_PAN shifts the content
		// instead, keeping the layout size.
		if (value) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}
	
	public static void setLocale(Context ctx, String lang) {
		Configuration conf = ctx.getResources()
		  .getConfiguration();
		// The region is always "IR". Only the language comes from the caller.
		Locale locale = new Locale(lang, "IR");
		Locale.setDefault(conf.locale);
		
		// From API 24 the locale is set through setLocale. Older versions assign the public locale
		// field. Both paths then push the configuration into the context's resources, which
		// changes string lookup and layout direction for that context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			conf.setLocale(locale);
			conf.setLayoutDirection(locale);
			ctx.getResources().updateConfiguration(conf, ctx.getResources().getDisplayMetrics());
		} else {
			conf.locale = locale;
			conf.setLayoutDirection(locale);
			ctx.getResources()
			  .updateConfiguration(
				conf,
				ctx.getResources()
				  .getDisplayMetrics()
			  );
		}
	}
	
	private byte[] deriveKey()
	  throws Exception {
		// PBKDF2 with HMAC-SHA1 takes the signing certificate hash as password and the pseudo
		// device id bytes as salt. It runs 10 iterations and produces (5 + 11) * 8 = 128 bits, 16
		// bytes, which onCreate uses as an AES-128 key. Both inputs read appContext, so this must
		// run after onCreate assigns it.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return factory.generateSecret(new PBEKeySpec(
		  getAppSignatureHash().toCharArray(),
		  getPseudoDeviceId().getBytes(),
		  10,
		  (5 + 11) * Byte.SIZE
		)).getEncoded();
	}
	
	public static void setEndIcon(AppCompatTextView title, int icon, float scale) {
		// Passing 0 as the colour leaves the drawable untinted.
		setEndIconTinted(title, icon, scale, 0);
	}
	
	public static void hideKeyboard(Activity activity) {
		// The window token comes from the focused view. Without focus there is nothing to hide
		// from and the call is skipped.
		View currentFocus = activity.getCurrentFocus();
		
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (imm != null) {
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Returns the file path for a content uri, or the uri's path when it cannot be queried or has no file path
	 * (no row, or no _data column as many providers give).
	 */
	public static String getRealPathFromUri(Uri uri) {
		Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
		
		if (cursor == null) {
			return uri.getPath();
		}
		
		int column = cursor.getColumnIndex("_data");
		// moveToFirst is false for an empty cursor, and the column index is -1 when the provider
		// has no _data column. Both cases fall back to uri.getPath().
		String path = cursor.moveToFirst() && column != -1 ? cursor.getString(column) : null;
		cursor.close();
		return path != null ? path : uri.getPath();
	}
	
	/**
	 * Sets a tinted compound drawable on the side opposite to {@link #setStartIconTinted}.
	 */
	public static void setEndIconTinted(AppCompatTextView title, int icon, float scale, int color) {
		Drawable drawable;
		
		if (icon != 0) {
			drawable = ContextCompat.getDrawable(appContext, icon);
		} else {
			drawable = null;
		}
		
		if (drawable != null) {
			
			if (color != 0) {
				DrawableCompat.setTint(drawable, color);
			}
			
			// Takes the slot opposite setStartIconTinted: right while isRtl is true, left
			// otherwise.
			title.setCompoundDrawablesWithIntrinsicBounds(!isRtl() ? drawable : null, null, !isRtl() ? null : drawable, null);
			scaleCompoundDrawables(title, scale);
		} else {
			title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	public static void hideKeyboard(View view) {
		// Hides the keyboard for the window that holds view. view need not be the focused field,
		// only attached to that window.
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public static Drawable createRoundedDrawable(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		// mutate gives this new drawable its own state before the colour and radius are set.
		drawable.mutate();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}
	
	public static void savePhoneNumber(String number) {
		
		// Null or empty numbers are stored unencrypted. getStoredPhone applies the same emptiness
		// test before deciding whether to call decrypt. For example, "09121234567" is stored as
		// Base64 ciphertext and read back through decrypt.
		if (TextUtils.isEmpty(number)) {
			putPrefString(phoneKey, number);
		} else {
			putPrefString(phoneKey, encrypt(number));
		}
	}
	
	public static String encodeImageToBase64(Uri uri) {
		// The image is downscaled to at most about 816x612, compressed to JPEG at quality 70, then
		// gzipped and Base64 encoded. The Uri must resolve to a decodable image file, or
		// decodeScaledBitmap yields null and compress throws.
		Bitmap bitmap = decodeScaledBitmap(uri);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		byte[] imageBytes = baos.toByteArray();
		String encodedUncompressedImage = gzipToBase64(imageBytes);
		
		try {
			baos.flush();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The bitmap is recycled once its bytes are copied out, freeing its pixel memory at once.
		// It must not be used after this point.
		bitmap.recycle();
		return encodedUncompressedImage;
	}
	
	public static Drawable createStrokeDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.mutate();
		drawable.setShape(GradientDrawable.OVAL);
		// A 1dp ring in the given colour around a transparent interior.
		drawable.setStroke(App.dpToPx(1f), color);
		drawable.setColor(Color.TRANSPARENT);
		return drawable;
	}
	
	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (imm != null) {
			imm.showSoftInput(view, 0);
		}
	}
	
	public static String gzipToBase64(byte[] bytes) {
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
			// Closing the gzip stream writes the trailer, which is why the byte array is taken
			// only after close. Base64.DEFAULT wraps lines and appends a newline. An IOException
			// yields an empty string.
			GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
			gzipOut.write(bytes);
			gzipOut.close();
			byte[] compressed = baos.toByteArray();
			baos.flush();
			baos.close();
			return Base64.encodeToString(compressed, Base64.DEFAULT);
		} catch (IOException e) {
			return "";
		}
	}
	
	public static Dialog createFilterBottomDialog(Activity activity) {
		// The bottom-sheet style dialog inflates dialog_search_filter. findViewById can only find
		// the inputs after setContentView, and the window layout is set afterwards so it spans the
		// full width at the bottom.
		Dialog dialog = new Dialog(
		  activity,
		  R.style.BottomDialog
		);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.dialog_search_filter);
		dialog.getWindow().setLayout(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT
		);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		// Only the two top corners get an 8dp radius. That gives the rounded top edge of a sheet
		// anchored to the bottom of the screen.
		MaterialShapeDrawable materialShape = new MaterialShapeDrawable(
		  new ShapeAppearanceModel.Builder()
			.setTopRightCornerSize(App.dpToPx(8f))
			.setTopLeftCornerSize(App.dpToPx(8f))
			.build()
		);
		materialShape.setTint(activity.getResources().getColor(R.color.white));
		materialShape.setPaintStyle(Paint.Style.FILL);
		dialog.findViewById(R.id.layout_item).setBackground(materialShape);
		int lightGrey = activity.getResources().getColor(R.color.gray);
		int darkGrey = activity.getResources().getColor(R.color.dkGray);
		int primaryColor = activity.getResources().getColor(R.color.purple_500);
		TextInputLayout provinceInput = dialog.findViewById(R.id.til_province);
		TextInputLayout cityInput = dialog.findViewById(R.id.til_city);
		TextInputLayout categoryInput = dialog.findViewById(R.id.til_category);
		TextInputLayout subCategoryInput = dialog.findViewById(R.id.til_subcategory);
		MaterialButton ok = dialog.findViewById(R.id.btn_ok);
		MaterialButton cancel = dialog.findViewById(R.id.btn_cancel);
		// Each of the four inputs gets the same styling. It uses the primary colour when focused
		// and greys otherwise, has no floating hint, and rounds all four box corners by 4dp.
		provinceInput.setBoxStrokeColorStateList(App.createFocusedColorStateList(primaryColor, darkGrey));
		cityInput.setBoxStrokeColorStateList(App.createFocusedColorStateList(primaryColor, darkGrey));
		categoryInput.setBoxStrokeColorStateList(App.createFocusedColorStateList(primaryColor, darkGrey));
		subCategoryInput.setBoxStrokeColorStateList(App.createFocusedColorStateList(primaryColor, darkGrey));
		provinceInput.setEndIconTintList(App.createFocusedColorStateList(primaryColor, lightGrey));
		cityInput.setEndIconTintList(App.createFocusedColorStateList(primaryColor, lightGrey));
		categoryInput.setEndIconTintList(App.createFocusedColorStateList(primaryColor, lightGrey));
		subCategoryInput.setEndIconTintList(App.createFocusedColorStateList(primaryColor, lightGrey));
		provinceInput.setHintEnabled(false);
		cityInput.setHintEnabled(false);
		categoryInput.setHintEnabled(false);
		subCategoryInput.setHintEnabled(false);
		// The unfocused stroke is 1 raw pixel while the focused stroke is 1dp. For example, at
		// density 3 the box outline grows from 1 px to 3 px on focus.
		provinceInput.setBoxStrokeWidth(1);
		cityInput.setBoxStrokeWidth(1);
		categoryInput.setBoxStrokeWidth(1);
		subCategoryInput.setBoxStrokeWidth(1);
		provinceInput.setBoxStrokeWidthFocused(App.dpToPx(1f));
		cityInput.setBoxStrokeWidthFocused(App.dpToPx(1f));
		categoryInput.setBoxStrokeWidthFocused(App.dpToPx(1f));
		subCategoryInput.setBoxStrokeWidthFocused(App.dpToPx(1f));
		provinceInput.setBoxCornerRadii(App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f));
		cityInput.setBoxCornerRadii(App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f));
		categoryInput.setBoxCornerRadii(App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f));
		subCategoryInput.setBoxCornerRadii(App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f), App.dpToPx(4f));
		return dialog;
	}
	
	public static String formatThousands(long amount) {
		// Groups digits in threes using the default locale's separator. For example, 1234567
		// becomes "1,234,567" in an English locale.
		DecimalFormat df = new DecimalFormat("###,###,###");
		return df.format(amount);
	}
	
	/**
	 * Converts Arabic-Indic and Persian digits to ASCII digits, or ASCII digits to Persian digits.
	 */
	public static String convertDigits(String input, boolean persianToEnglish) {
		
		// Null or empty input is returned unchanged.
		if (TextUtils.isEmpty(input)) {
			return input;
		}
		
		final char[] numbers = new char[input.length()];
		
		if (persianToEnglish) {
			
			for (int i = 0; i < input.length(); i++) {
				char ch = input.charAt(i);
				
				// Both Arabic-Indic (U+0660..U+0669) and Extended Arabic-Indic (U+06F0..U+06F9)
				// digits shift down to ASCII by their block offset. For example, U+0663 minus
				// 0x0630 is 0x33, which is '3'. Every other character is copied unchanged.
				if (ch >= 0x0660 && ch <= 0x0669) {
					ch -= 0x0660 - '0';
				} else if (ch >= 0x06F0 && ch <= 0x06F9) {
					ch -= 0x06F0 - '0';
				}
				
				numbers[i] = ch;
			}
			
			return new String(numbers);
		} else {
			
			for (int i = 0; i < input.length(); i++) {
				char ch = input.charAt(i);
				
				// Only ASCII 0..9 are converted, always to the Extended Arabic-Indic block. For
				// example, "12" becomes U+06F1 U+06F2.
				if (ch >= 0x0030 && ch <= 0x0039) {
					ch += 0x06F0 - '0';
				}
				
				numbers[i] = ch;
			}
			
			return new String(numbers);
		}
	}
	
	/**
	 * Returns the resource Id of the default ripple drawable.
	 */
	public static int getRippleRes() {
		return rippleRes;
	}
	
	public static String normalizeDigits(String input) {
		
		if (TextUtils.isEmpty(input)) {
			return input;
		}
		
		try {
			// Each pattern is one literal character with no regex meaning, so every replaceAll
			// acts as a plain replacement. The result matches convertDigits with persianToEnglish
			// set to true.
			input = input.replaceAll("\u0661", "1")
			  .replaceAll("\u0662", "2")
			  .replaceAll("\u0663", "3")
			  .replaceAll("\u0664", "4")
			  .replaceAll("\u0665", "5")
			  .replaceAll("\u0666", "6")
			  .replaceAll("\u0667", "7")
			  .replaceAll("\u0668", "8")
			  .replaceAll("\u0669", "9")
			  .replaceAll("\u0660", "0")
			  .replaceAll("\u06f1", "1")
			  .replaceAll("\u06f2", "2")
			  .replaceAll("\u06f3", "3")
			  .replaceAll("\u06f4", "4")
			  .replaceAll("\u06f5", "5")
			  .replaceAll("\u06f6", "6")
			  .replaceAll("\u06f7", "7")
			  .replaceAll("\u06f8", "8")
			  .replaceAll("\u06f9", "9")
			  .replaceAll("\u06f0", "0");
		} catch (Exception e) {
			input = "";
		}
		
		return input;
	}
	
	/**
	 * Copies the text to clip-board.
	 */
	public static void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("value", text);
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * Returns the resource Id of the default border-less ripple drawable.
	 */
	public static int getBorderlessRippleRes() {
		return borderlessRippleRes;
	}
	
	public static ListModel parseSubviewGroup(JsonObject container) {
		// The container must have a "list" array and an integer "subviewType". The subtype is
		// stored on the group, and every element is parsed. Unknown subtypes fall back to
		// BaseModel instead of being skipped as parseItems does.
		ListModel group = new ListModel();
		JsonArray array = container.get("list").getAsJsonArray();
		int subviewType = container.get("subviewType").getAsInt();
		group.setSubviewType(subviewType);
		
		switch (subviewType) {
			case 5: {
				
				for (int j = 0; j < array.size(); ++j) {
					group.getItems().add(parseJson(array.get(j), VendorModel.class));
				}
				
				break;
			}
			case 7: {
				
				for (int j = 0; j < array.size(); ++j) {
					group.getItems().add(parseJson(array.get(j), BannerModel.class));
				}
				
				break;
			}
			case 12: {
				
				for (int j = 0; j < array.size(); ++j) {
					group.getItems().add(parseJson(array.get(j), PostModel.class));
				}
				
				break;
			}
			case 18: {
				
				for (int j = 0; j < array.size(); ++j) {
					group.getItems().add(parseJson(array.get(j), StoryModel.class));
				}
				
				break;
			}
			case 20: {
				
				for (int j = 0; j < array.size(); ++j) {
					group.getItems().add(parseJson(array.get(j), ImageTitleModel.class));
				}
				
				break;
			}
			default: {
				
				for (int j = 0; j < array.size(); ++j) {
					group.getItems().add(parseJson(array.get(j), BaseModel.class));
				}
				
				break;
			}
		}
		
		return group;
	}
	
	public static int getStatusBarHeight() {
		return statusBarHeight;
	}
	
	public static <T> T parseJson(JsonElement model, Class<T> type) {
		// Gson maps the JSON tree onto the class by field names. Fields absent from the JSON keep
		// the defaults the class constructor gives them.
		return App.getGson().fromJson(model, type);
	}
	
	public static void applyClickSpan(SpannableString completeString, String partToClick, @Nullable ClickableSpan clickableAction) {
		// Uses the same first-to-last occurrence range as createClickableSpan, but adds the span
		// to an existing SpannableString. Several calls can therefore place several clickable
		// regions in one text.
		String text = completeString.toString();
		int startPosition = text.indexOf(partToClick);
		int endPosition = text.lastIndexOf(partToClick);
		completeString.setSpan(
		  clickableAction,
		  startPosition,
		  endPosition + partToClick.length(),
		  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
	}
	
	public static String getPrefString(String name) {
		// Returns null when the key is absent. getStoredPhone and isValidPhone rely on that
		// through TextUtils.isEmpty.
		return getPreferences().getString(name, null);
	}
	
	private static Bitmap decodeScaledBitmap(Uri uri) {
		String imagePath = getRealPathFromUri(uri);
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the header, filling outWidth and outHeight without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int maxWidth = 612;
		int maxHeight = 816;
		
		// The target box is 816x612 for landscape images and 612x816 otherwise.
		if (options.outWidth > options.outHeight) {
			maxWidth = 816;
			maxHeight = 612;
		} else {
			maxWidth = 612;
			maxHeight = 816;
		}
		
		// The smaller of the two integer ratios is used, so neither side drops below the box. For
		// example, 3264x2448 gives min(4, 4) = 4 and decodes to 816x612. A 600x400 image gives 0,
		// which the decoder treats as 1.
		options.inSampleSize = Math.min(
		  options.outWidth / maxWidth,
		  options.outHeight / maxHeight
		);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}
	
	public static void setClickableText(TextView textView, String partToClick, @Nullable ClickableSpan clickableAction) {
		// The TextView's current text is read as a plain String and replaced with the new
		// spannable. Any spans it already had are dropped.
		enableLinkClicks(textView);
		SpannableString spannableString = createClickableSpan(
		  textView.getText().toString(),
		  partToClick,
		  clickableAction
		);
		textView.setText(spannableString);
	}
	
	/**
	 * Returns a pseudo device id derived from the package name and build properties.
	 */
	public static String getPseudoDeviceId() {
		// Concatenates the package name with ten single digits, each the length of one Build
		// property modulo 10.
		String m_szDevIDShort =
		  appContext.getPackageName() +
			Build.BOARD.length() % 10 +
			Build.BOOTLOADER.length() % 10 +
			Build.BRAND.length() % 10 +
			Build.DEVICE.length() % 10 +
			Build.FINGERPRINT.length() % 10 +
			Build.HARDWARE.length() % 10 +
			Build.MANUFACTURER.length() % 10 +
			Build.MODEL.length() % 10 +
			Build.PRODUCT.length() % 10 +
			Build.TYPE.length() % 10;
		// The hash of that string fills the UUID's high 64 bits and the build fingerprint's hash
		// fills the low 64 bits. The id stays the same across launches on one build but changes
		// when the fingerprint changes. Because deriveKey salts with it, values encrypted before
		// such a change cannot be recovered with the new key.
		return new UUID(m_szDevIDShort.hashCode(), App.getDeviceFingerprint().hashCode()).toString();
	}
	
	public static PopupWindow createCategoryPopup(Activity activity) {
		// A white card, 1dp light-grey stroke and 4dp radius, around a RecyclerView tagged with
		// recyclerViewId. Callers reach it through getPopupAdapter.
		MaterialCardView container = new MaterialCardView(activity);
		container.setCardBackgroundColor(Color.WHITE);
		container.setStrokeWidth(App.dpToPx(1f));
		container.setStrokeColor(appContext.getResources().getColor(R.color.lightGray));
		container.setCardElevation(App.dpToPx(0f));
		container.setRadius(App.dpToPx(4f));
		container.setContentPadding(0,0,0,0);
		RecyclerView optionsContainer = new RecyclerView(activity);
		optionsContainer.setId(recyclerViewId);
		optionsContainer.setLayoutManager(new LinearLayoutManager(
		  appContext,
		  LinearLayoutManager.VERTICAL,
		  false
		));
		optionsContainer.addItemDecoration(new BinderAdapter.DividerItemDecoration(optionsContainer));
		optionsContainer.setLayoutParams(new FrameLayout.LayoutParams(
		  FrameLayout.LayoutParams.MATCH_PARENT,
		  FrameLayout.LayoutParams.WRAP_CONTENT,
		  Gravity.TOP
		));
		optionsContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
		optionsContainer.setBackground(null);
		container.addView(optionsContainer);
		BinderAdapter adapter = new BinderAdapter(optionsContainer);
		adapter.registerBinder(new ItemDelegate());
		adapter.refresh();
		// The popup is 168dp wide and wraps its content's height. Being focusable and
		// outside-touchable, it closes on back press or on a tap outside. The transparent
		// background drawable lets the window draw no frame of its own.
		PopupWindow popup = new PopupWindow(container);
		popup.setContentView(container);
		popup.setWidth(App.dpToPx(168f));
		popup.setHeight(
		  ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setAnimationStyle(R.style.PopupWindowAnimation);
		return popup;
	}
	
	public static String getStoredPhone() {
		
		// Empty or absent values are returned as read, null included, without decrypting.
		// Everything else was written by savePhoneNumber in encrypted form.
		if (TextUtils.isEmpty(getPrefString(phoneKey))) {
			return App.getPrefString(phoneKey);
		} else {
			return App.decrypt(App.getPrefString(phoneKey));
		}
	}
	
	public static String decrypt(String string) {
		
		try {
			// The shared cipher is reinitialised on every call with the fixed key and IV. Any
			// failure, including a null cipher or a Base64 or padding error, returns an empty
			// string.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			return new String(cipher.doFinal(Base64.decode(string, Base64.DEFAULT)), utf8Charset);
		} catch (Exception e) {
			return "";
		}
	}
	
	public static int getScreenWidth() {
		return screenSize.x;
	}
	
	public static void clearCache() {
		
		try {
			// Deletes the app cache directory itself along with its contents, including the OkHttp
			// response cache that onCreate places there. Errors are printed, not rethrown.
			File dir = appContext.getCacheDir();
			deleteRecursive(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int getScreenHeight() {
		return screenSize.y;
	}
	
	private static boolean deleteRecursive(File fileOrDirectory) {
		
		// Deletes children depth first so each directory is empty before its own delete. The first
		// failure returns false at once, and siblings not yet visited are left in place. A null or
		// nonexistent path returns false.
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			
			if (children == null) {
				return false;
			}
			
			for (String child : children) {
				boolean success = deleteRecursive(new File(fileOrDirectory, child));
				
				if (!success) {
					return false;
				}
			}
			
			return fileOrDirectory.delete();
		} else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
			return fileOrDirectory.delete();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns JSON parser.
	 */
	public static Gson getGson() {
		return gson;
	}
	
	public static int dpToPx(float dp) {
		// Multiplies by the density and rounds up. For example, 16dp at density 2.75 gives 44, and
		// 1dp at density 2.625 gives 3.
		return (int) Math.ceil(dp * density);
	}
	
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports only that an active network is connected, not that a remote host can be reached.
		// hasInternet performs the lookup test.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public static String encrypt(String textToEncrypt) {
		
		try {
			// Uses the same key and IV as decrypt, so decrypt reverses the output. The
			// Base64.DEFAULT output ends with a newline, which decrypt's Base64 decode accepts.
			// Failures return an empty string.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			byte[] encryptedTextBytes = cipher.doFinal(textToEncrypt.getBytes());
			return Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);
		} catch (Exception e) {
			return "";
		}
	}
	
	private static boolean isHostReachable(int timeOut) {
		// Only resolves a host name, default from the system property, without opening a
		// connection. An unknown host counts as unreachable.
		Callable<InetAddress> task = () -> {
			
			try {
				return InetAddress.getByName(System.getProperty("daftarche.reachableHost", "google.com"));
			} catch (UnknownHostException ex) {
				return null;
			}
		};
		InetAddress result = null;
		
		try {
			// The lookup runs on its own thread while the caller waits up to timeOut milliseconds.
			// shutdown lets that thread end once the task finishes. A timeout, interrupt or
			// execution error leaves result null, so the method returns false.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<InetAddress> future = executor.submit(task);
			executor.shutdown();
			result = future.get(timeOut, TimeUnit.MILLISECONDS);
			future.cancel(true);
		} catch (InterruptedException | ExecutionException | TimeoutException ex) {
		}
		
		return (result != null && !result.equals(""));
	}
	
	public static boolean hasInternet() {
		// Blocks the calling thread for up to one second while the lookup runs.
		return isHostReachable(1000) == true;
	}
	
	private static Field findField(String name, Class<?> clazz) {
		
		// getDeclaredFields covers only one class, so the search recurses into each superclass
		// until it finds the name. It returns null when the chain is exhausted.
		for (Field field : clazz.getDeclaredFields()) {
			
			if (field.getName().equals(name)) {
				return field;
			}
		}
		
		if (clazz.getSuperclass() != null) {
			return findField(name, clazz.getSuperclass());
		}
		
		return null;
	}
	
	public static boolean isValidPhone() {
		
		// The whole stored number must match: an optional "+98" or "0", then "9", then nine
		// digits. For example, "09121234567", "+989121234567" and "9121234567" all match.
		if (TextUtils.isEmpty(App.getStoredPhone())) {
			return false;
		}
		
		return getStoredPhone()
		  .matches("(\\+98|0)?9\\d{9}");
	}
	
	public static int newViewId() {
		// Returns a fresh id that does not collide with ids from aapt-generated resources.
		return View.generateViewId();
	}
	
	public static boolean containsArabic(String value) {
		
		for (int i = 0; i < value.codePointCount(0, value.length()); ++i) {
			int code = value.codePointAt(i);
			
			// A hit on any code point in the Arabic block U+0600..U+06FF, or on U+FB8A, returns
			// true immediately.
			if ((code >= 0x0600 && code < 0x0700) || code == 0xFB8A) {
				return true;
			}
		}
		
		return false;
	}
	
	public static int getIntOrDefault(JsonObject json, String name, int value) {
		
		// An absent key and a JSON null both yield the default. A present non-numeric value makes
		// getAsInt throw.
		if (json.has(name)) {
			
			if (json.get(name).isJsonNull()) {
				return value;
			} else {
				return json.get(name).getAsInt();
			}
		} else {
			return value;
		}
	}
	
	public static boolean isRtl() {
		return isRtl;
	}
	
	public static String getStringOrEmpty(JsonObject json, String name) {
		return getStringOrDefault(json, name, "");
	}
	
	public static boolean hasNoTelephony() {
		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device reports no telephony radio.
		return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public static String getStringOrDefault(JsonObject json, String name, String value) {
		
		if (json.has(name)) {
			
			if (json.get(name).isJsonNull()) {
				return value;
			} else {
				return json.get(name).getAsString();
			}
		} else {
			return value;
		}
	}
	
	public static boolean isBusyFlag() {
		return isBusy;
	}
	
	/**
	 * Returns abstraction for request/response communication.
	 */
	public static ApiRepository.Api getApiClient() {
		return apiClient;
	}
	
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate or any class from a secondary dex file
		// is loaded.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Steps run in a fixed order. appContext is assigned before deriveKey, which reads it
		// through the signature and device id helpers. Preferences are opened before anything can
		// call the get and put wrappers.
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getSize(screenSize);
		// The flag is always true, so the icon helpers always place start icons on the left.
		isRtl = true;
		isBusy = false;
		shabnamTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.shabnam);
		dimaTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.dima_mostanad);
		density = getResources().getDisplayMetrics().density;
		appContext = getApplicationContext();
		App.mainHandler = new Handler(Looper.getMainLooper());
		// 5 * 1024 * 1024 = 5,242,880 bytes of HTTP response cache inside the app cache directory.
		Cache cache = new Cache(appContext.getCacheDir(), 5 * 1024 * 1024); //5 MB
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
		  .cache(cache)
		  .connectTimeout(30, TimeUnit.SECONDS)
		  .writeTimeout(30, TimeUnit.SECONDS)
		  .readTimeout(30, TimeUnit.SECONDS)
		  .addInterceptor(chain->chain.proceed(chain.request()))
		  .build();
		Retrofit retrofit = new Retrofit.Builder()
		  .baseUrl(apiBaseUrl)
		  .addConverterFactory(GsonConverterFactory.create())
		  .client(okHttpClient)
		  .build();
		apiClient = retrofit.create(ApiRepository.Api.class);
		// The Room database is named "database" and has one registered migration from version 3 to
		// 4.
		DbRepository.AppDatabase db = Room
		  .databaseBuilder(getApplicationContext(), DbRepository.AppDatabase.class, "database")
		  .addMigrations(DbRepository.MIGRATION_3_4)
		  .build();
		dao = db.getVendorDao();
		preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
		
		try {
			// The derived 16-byte key makes this AES-128. If derivation throws, the catch leaves
			// cipher, key and IV unset.
			secretKey = new SecretKeySpec(deriveKey(), "AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// getBytes on this 16-character literal yields the 16 bytes that CBC mode needs for
			// AES's block size. The same IV is reused for every encrypt and decrypt call.
			ivSpec = new IvParameterSpec("8119745113154120".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int interpolateColor(float fraction, int startValue, int endValue) {
		// Each 8-bit channel is unpacked, moved the given fraction of the way from start to end,
		// and repacked. For example, fraction 0.5 from 0xFF000000 to 0xFFFFFFFF gives 0 +
		// (int)(127.5) = 127 per colour channel, which is 0xFF7F7F7F.
		int startA = (startValue >> 24) & 0xff;
		int startR = (startValue >> 16) & 0xff;
		int startG = (startValue >> 8) & 0xff;
		int startB = startValue & 0xff;
		int endA = (endValue >> 24) & 0xff;
		int endR = (endValue >> 16) & 0xff;
		int endG = (endValue >> 8) & 0xff;
		int endB = endValue & 0xff;
		return (int) ((startA + (int) (fraction * (endA - startA))) << 24) |
		  (int) ((startR + (int) (fraction * (endR - startR))) << 16) |
		  (int) ((startG + (int) (fraction * (endG - startG))) << 8) |
		  (int) ((startB + (int) (fraction * (endB - startB))));
	}
	
	public static String getDeviceFingerprint() {
		// A build identifier. getPseudoDeviceId hashes it into the low half of the device UUID.
		return Build.FINGERPRINT;
	}
}
