/*
 * Form screen for creating a pooyesh request: the user fills applicant, location, card, amount,
 * deposit and expiry fields, may attach a gallery image, and submits with the done menu item.
 * onViewCreated binds the views. onFirstResume hides the phone field's container, prefills it and
 * calls loadVerifiers, whose success shows that container again and turns on image picking. The
 * province, city and expiry fields open a CitySelectorFragment or a Jalali date picker on focus,
 * with the keyboard hidden. On done, the twelve text fields plus imageBase64 are written as string
 * arguments, and submitRequest posts getState() through addPooyesh, leaving the screen on success.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.LiveDataModel;
import app.ui.base.BaseFragment;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;
import co.telvoria.daftarche.ui.view.showcaseview.MaterialShowcaseView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;

import jalali.datepicker.JalaliDatePickerDialog;
import jalali.datepicker.JalaliCalendar;

import java.util.Calendar;

public class PooyeshFormFragment extends BaseFragment
{
	/**
	 * Phone number field. Its parent container is hidden from onFirstResume until loadVerifiers
	 * succeeds.
	 */
	private TextInputLayout callNumberLayout;
	private TextInputLayout expirationDateLayout;
	private LoadingView loadingView;
	private ActivityResultLauncher<Intent> imagePickerLauncher;
	private AppBarLayout appBar;
	private AppCompatImageView imageView;
	/**
	 * Encoded picked image, sent under the image argument. It stays empty when no image was
	 * chosen.
	 */
	private String imageBase64 = "";
	/**
	 * Modal loading dialog created in onViewCreated; it covers only submitRequest.
	 */
	private Dialog progressDialog;
	private CoordinatorLayout coordinatorLayout;
	private CollapsingToolbarLayout toolbarLayout;
	private TextInputLayout applicantLayout;
	private TextInputLayout provinceLayout;
	private TextInputLayout cityLayout;
	private TextInputLayout addressLayout;
	private TextInputLayout descLayout;
	private TextInputLayout cardNumberLayout;
	private TextInputLayout cardOwnerLayout;
	private TextInputLayout amountLayout;
	private TextInputLayout shabaLayout;
	private TextInputLayout depositLayout;
	
	/**
	 * Shows the progress dialog and posts the form state. Success dismisses it, toasts and leaves
	 * through pressBack. An error only dismisses and toasts, so the filled form stays and done can
	 * be pressed again.
	 */
	private void submitRequest()
	{
		progressDialog.show();
		
		createRepository()
				.addPooyesh(getState())
				.execute(new ApiRepository.ApiCallback()
				{
					@Override
					public void onSuccess(JsonElement response)
					{
						getProgressDialog(PooyeshFormFragment.this).dismiss();
						Toast.makeText(getAttachedContext(), getString(R.string.added), Toast.LENGTH_SHORT).show();
						pressBack();
					}
					
					@Override
					public void onError(Throwable throwable)
					{
						getProgressDialog(PooyeshFormFragment.this).dismiss();
						Toast.makeText(getAttachedContext(), getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * Requests getFormPooyesh behind the full-screen loading view. Only a successful response
	 * attaches the image click handler and shows the phone container. An error shows the loading
	 * view's error state, whose retry calls this method again.
	 */
	private void loadVerifiers()
	{
		loadingView.showLoading();
		
		createRepository()
				.getFormPooyesh()
				.execute(new ApiRepository.ApiCallback()
				{
					// With storage permission already held, the gallery picker opens at once.
					// Otherwise this subscribes to the permission event and asks for permission,
					// so the picker opens only after that event is delivered.
					private void onImageClick(View view)
					{
						if (getMainActivity().hasStoragePermission())
						{
							getImagePickerLauncher(PooyeshFormFragment.this).launch(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
						}
						else
						{
							// Open the gallery once the permission result event arrives. The observer
							// an earlier tap added goes first, so that one grant opens it once.
							App.storagePermissionGranted.removeObservers(getViewLifecycleOwner());
							App.storagePermissionGranted.observe(getViewLifecycleOwner(),model -> launchPickerDelayed(model));
							getMainActivity().requestStoragePermission();
						}
					}
					
					private void launchPickerDelayed(LiveDataModel model)
					{
						// Any value from the event schedules the launch, 500 ms later on the main
						// handler.
						App.getMainHandler().postDelayed(() -> launchGalleryPicker(),500);
					}
					
					private void launchGalleryPicker()
					{
						getImagePickerLauncher(PooyeshFormFragment.this).launch(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
					}
					
					@Override
					public void onSuccess(JsonElement response)
					{
						getLoadingView(PooyeshFormFragment.this).showContent();
						response.getAsJsonObject().getAsJsonArray("verifierList");
						
						// Image picking becomes available only here, after the form data has
						// loaded.
						getImageView(PooyeshFormFragment.this).setOnClickListener(view -> onImageClick(view));
						
						((ViewGroup) getCallNumberLayout(PooyeshFormFragment.this).getParent()).setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onError(Throwable throwable)
					{
						getLoadingView(PooyeshFormFragment.this).showError();
					}
				});
	}
	
	private void showShowcase()
	{
		// Skipped when the form was left before this was due: onDestroy has dropped the activity.
		if (getMainActivity() == null)
			return;
		// The target is looked up among the activity's views by the id of the info menu item added
		// in onCreateToolbarMenu.
		new MaterialShowcaseView.Builder(getMainActivity())
				.setTarget(getMainActivity().findViewById(R.id.item_info_pooyesh))
				.withRectangleShape()
				.setTitleText("")
				.setDismissText("متوجه شدم")
				.setContentText("لطفا راهنمای پویش را مطالعه کنید.")
				.useFadeAnimation()
				.singleUse("item_info_pooyesh")
				.build()
				.show(getMainActivity());
		
	}
	
	/**
	 * Acts only when focus is gained. It hides the keyboard and clears focus so the next tap gains
	 * focus again, then opens a picker set to the current Jalali date.
	 */
	private void onDateFocusChanged(EditText editText,View view,boolean hasFocus)
	{
		if (hasFocus)
		{
			App.hideKeyboard(getMainActivity());
			editText.clearFocus();
			
			JalaliCalendar calendar = JalaliCalendar.getInstance();
			
			// monthOfYear is zero-based, hence the +1. Parts are joined with hyphens and not
			// padded, so month index 0 and day 5 end the text as -1-5.
			JalaliDatePickerDialog picker = JalaliDatePickerDialog.newInstance((dialog,year,monthOfYear,dayOfMonth) -> editText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth),calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
			
			// Uses the field's hint as the dialog title, so the expiry field needs a hint set in
			// the layout.
			picker.setTitle(editText.getHint().toString());
			picker.setFont(App.getShabnamTypeface());
			picker.setThemeDark(false);
			picker.vibrate(true);
			picker.dismissOnPause(false);
			// The year list comes first only when the field's input type equals 0x00000010.
			picker.showYearPickerFirst(editText.getInputType() == 0x00000010);
			picker.setVersion(JalaliDatePickerDialog.Version.VERSION_1);
			picker.setAccentColor(getResources().getColor(R.color.purple_500));
			picker.setScrollOrientation(JalaliDatePickerDialog.ScrollOrientation.VERTICAL);
			picker.show(getMainActivity().getSupportFragmentManager(),"DatePickerDialog");
		}
	}
	
	/**
	 * Shared by the province and city fields: focusing either one opens the same selector, and its
	 * callback fills both fields from one choice.
	 */
	private void onProvinceFocusChanged(EditText provinceEdit,EditText cityEdit,View view,boolean hasFocus)
	{
		if (hasFocus)
		{
			App.hideKeyboard(getMainActivity());
			provinceEdit.clearFocus();
			cityEdit.clearFocus();
			
			// The selector's province and city ids are dropped; only the two names reach the form.
			CitySelectorFragment citySelectorFragment = new CitySelectorFragment(null,(provinceId,cityId,cityName,provinceName) -> {
				provinceEdit.setText(provinceName);
				cityEdit.setText(cityName);
			});
			
			getMainActivity().addFragment(citySelectorFragment,null,true);
		}
		
		
	}
	
	private void setupProvinceListeners()
	{
		EditText provinceEdit = provinceLayout.getEditText();
		EditText cityEdit = cityLayout.getEditText();
		
		// One listener object serves both fields, so either field triggers the same selector.
		View.OnFocusChangeListener focusChangeListener = (view,hasFocus) -> onProvinceFocusChanged(provinceEdit,cityEdit,view,hasFocus);
		
		provinceEdit.setOnFocusChangeListener(focusChangeListener);
		cityEdit.setOnFocusChangeListener(focusChangeListener);
	}
	
	private void setupDateListener()
	{
		EditText editText = expirationDateLayout.getEditText();
		
		View.OnFocusChangeListener focusChangeListener = (view,hasFocus) -> onDateFocusChanged(editText,view,hasFocus);
		
		editText.setOnFocusChangeListener(focusChangeListener);
	}
	
	/**
	 * Static accessors used by the anonymous callbacks. They read the field when called, so a
	 * response that arrives after onDestroy sees null.
	 */
	public static LoadingView getLoadingView(PooyeshFormFragment fragment)
	{
		return fragment.loadingView;
	}
	
	@Override
	public void onCreateToolbarMenu(Menu menu)
	{
		// The same id is the showcase target and the trigger for the guide dialog in onNavigate.
		MenuItem infoItem = addMenuItem(R.id.item_info_pooyesh,null);
		infoItem.setIcon(R.drawable.ic_info);
	}
	
	@Override
	public void onFirstResume()
	{
		((ViewGroup) callNumberLayout.getParent()).setVisibility(View.GONE);
		// Prefilled while the container is still hidden. Listeners are set before loading starts.
		callNumberLayout.getEditText().setText(App.getStoredPhone());
		
		setupProvinceListeners();
		setupDateListener();
		loadVerifiers();
	}
	
	@Override
	public void onNavigate(int itemId,@Nullable MenuItem item,boolean isNavigation)
	{
		super.onNavigate(itemId,item,isNavigation);
		
		if(itemId == R.id.item_done)
		{
			String callNumber = callNumberLayout.getEditText().getText().toString();
			String applicantName = applicantLayout.getEditText().getText().toString();
			String province = provinceLayout.getEditText().getText().toString();
			String city = cityLayout.getEditText().getText().toString();
			String address = addressLayout.getEditText().getText().toString();
			String desc = descLayout.getEditText().getText().toString();
			String cardNumber = cardNumberLayout.getEditText().getText().toString();
			String shabaNumber = shabaLayout.getEditText().getText().toString();
			String cardOwnerName = cardOwnerLayout.getEditText().getText().toString();
			String amount = amountLayout.getEditText().getText().toString();
			String depositAmount = depositLayout.getEditText().getText().toString();
			String expirationDate = expirationDateLayout.getEditText().getText().toString();
			
			// Clearing first means the arguments hold only this submission's keys. An empty field
			// is stored as an empty string.
			clearArguments();
			setStringArgument("callNumber",callNumber);
			setStringArgument("applicant",applicantName);
			setStringArgument("province",province);
			setStringArgument("city",city);
			setStringArgument("address",address);
			setStringArgument("desc",desc);
			setStringArgument("cardNumber",cardNumber);
			setStringArgument("shaba",shabaNumber);
			setStringArgument("cardOwner",cardOwnerName);
			setStringArgument("amount",amount);
			setStringArgument("deposit",depositAmount);
			setStringArgument("expirationDate",expirationDate);
			setStringArgument("image",imageBase64);
			
			// submitRequest sends getState() after all the arguments above are set.
			submitRequest();
		}
		else if(itemId == R.id.item_info_pooyesh)
		{
			// Shows the pooyesh guide text in a message dialog; nothing is sent.
			App.createMessageDialog(
					getMainActivity(),
					"راهنمای پویش",
					"پویش درخواست شما هست برای دریافت پول از دیگران. مناسب برای جمع آوری کمک به نیازمندان، صندوق های قرعه کشی، جمع آوری پول کتاب برای مدارس، جمع آوری پول برای کارهای مشارکتی و...").show();
		}
	}
	
	public static Dialog getProgressDialog(PooyeshFormFragment fragment)
	{
		return fragment.progressDialog;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		// The result launcher is registered here because AndroidX requires registration before the
		// fragment is started. The callback calls pressBack, shows the picked image and stores its
		// Base64 form.
		super.onCreate(savedInstanceState);
		
		// Picked image: show it and keep its encoded form for the request
		imagePickerLauncher = App.registerCropLauncher(this,uri -> {
			pressBack();
			imageView.setImageURI(uri);
			imageBase64 = App.encodeImageToBase64(uri);
		});
	}
	
	public static ActivityResultLauncher<Intent> getImagePickerLauncher(PooyeshFormFragment fragment)
	{
		return fragment.imagePickerLauncher;
	}
	
	public static AppCompatImageView getImageView(PooyeshFormFragment fragment)
	{
		return fragment.imageView;
	}
	
	public static TextInputLayout getCallNumberLayout(PooyeshFormFragment fragment)
	{
		return fragment.callNumberLayout;
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState)
	{
		return createView(R.layout.fragment_pooyesh,container);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases the view, dialog and launcher references held by this fragment.
		toolbarLayout = null;
		callNumberLayout = null;
		expirationDateLayout = null;
		appBar = null;
		imageView = null;
		// imageBase64 becomes null here, not empty.
		imageBase64 = null;
		progressDialog = null;
		coordinatorLayout = null;
		applicantLayout = null;
		provinceLayout = null;
		cityLayout = null;
		addressLayout = null;
		descLayout = null;
		cardNumberLayout = null;
		cardOwnerLayout = null;
		amountLayout = null;
		depositLayout = null;
		imagePickerLauncher = null;
	}
	
	@Override
	public void onViewCreated(@NonNull View parentView,@Nullable Bundle savedInstanceState)
	{
		coordinatorLayout = parentView.findViewById(R.id.coordinatorLayout);
		appBar = parentView.findViewById(R.id.appBar);
		toolbarLayout = parentView.findViewById(R.id.toolbarLayout);
		callNumberLayout = parentView.findViewById(R.id.til_callNumber);
		applicantLayout = parentView.findViewById(R.id.til_applicantName);
		provinceLayout = parentView.findViewById(R.id.til_province);
		cityLayout = parentView.findViewById(R.id.til_city);
		addressLayout = parentView.findViewById(R.id.til_address);
		descLayout = parentView.findViewById(R.id.til_desc);
		cardNumberLayout = parentView.findViewById(R.id.til_cardNumber);
		cardOwnerLayout = parentView.findViewById(R.id.til_cardOwnerName);
		amountLayout = parentView.findViewById(R.id.til_amount);
		depositLayout = parentView.findViewById(R.id.til_depositAmount);
		expirationDateLayout = parentView.findViewById(R.id.til_expirationDate);
		shabaLayout = parentView.findViewById(R.id.til_shabaNumber);
		imageView = parentView.findViewById(R.id.img_image);
		// The loading overlay sits on the coordinator, and its retry repeats loadVerifiers.
		loadingView = new LoadingView(coordinatorLayout,null);
		loadingView.setOnRetryClick(view -> loadVerifiers());
		// Built from the activity, which is available once the view exists.
		progressDialog = App.createLoadingDialog(getMainActivity());
		
		// Shown 500 ms later on the main handler instead of during view creation.
		App.getMainHandler().postDelayed(() -> showShowcase(),500);
	}
}
