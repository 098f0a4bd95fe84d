/*
 * Screen for viewing and editing the user's sign text. requestSign(false) fetches the current text
 * by calling postSign with null and shows it in signLayout, which stays invisible until that
 * succeeds. requestSign(true) sends the edited text. Done compares the field with the last loaded
 * signText and sends only when they differ, then leaves with a toast once the server accepts.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.base.BaseFragment;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PostSignFragment extends BaseFragment
{
	private CoordinatorLayout coordinatorLayout;
	private MaterialToolbar toolbar;
	private TextInputLayout signLayout;
	private LoadingView loadingView;
	private Dialog progressDialog;
	/**
	 * Last text loaded from the server. Done compares against it to skip saving unchanged text.
	 */
	private String signText = "";
	
	private void onNavigationClick(View view)
	{
		getMainActivity().onBackPressed();
	}
	
	/**
	 * Returns true only for the done item, marking it handled.
	 */
	private boolean onMenuItemClick(MenuItem item)
	{
		if(item.getItemId() == R.id.item_done)
		{
			String text = signLayout.getEditText().getText().toString();
			
			// Unchanged text just goes back without a request.
			if(TextUtils.equals(text,signText))
			{
				getMainActivity().onBackPressed();
			}
			else
			{
				progressDialog.show();
				requestSign(true);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * update picks the mode. False loads behind the full-screen loading view and sends null. True
	 * saves the field's text behind the progress dialog that the caller already showed.
	 */
	private void requestSign(boolean update)
	{
		if(!update)
			loadingView.showLoading();
		
		String text = signLayout.getEditText().getText().toString();
		
		ApiRepository
				.create(this)
				.postSign(update ? text : null)
				.execute(new ApiRepository.ApiCallback()
				{
					@Override
					public void onSuccess(JsonElement response)
					{
						loadingView.showContent();
						
						// Cancelled in both modes, although in load mode the dialog was never
						// shown.
						progressDialog.cancel();
						
						JsonObject responseObj = response.getAsJsonObject();
						
						if(!update)
						{
							// Gson's get returns null for a missing sign member, and this line
							// then throws.
							signText = responseObj.get("sign").getAsString();
							signLayout.getEditText().setText(signText);
							signLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							getMainActivity().onBackPressed();
							Toast.makeText(getAttachedContext(),getString(R.string.recorded),Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onError(Throwable throwable)
					{
						// Load errors show the error view, whose retry calls requestSign(false).
						// Save errors close the dialog and toast, keeping the edited text in the
						// field.
						if(!update)
							loadingView.showError();
						
						if(update)
						{
							progressDialog.cancel();
							Toast.makeText(getAttachedContext(),getString(R.string.connectionError),Toast.LENGTH_SHORT).show();
						}
					}
				});
		
	}
	
	public static LoadingView getLoadingView(PostSignFragment fragment)
	{
		return fragment.loadingView;
	}
	
	public static Dialog getProgressDialog(PostSignFragment fragment)
	{
		return fragment.progressDialog;
	}
	
	public static String getSignText(PostSignFragment fragment)
	{
		return fragment.signText;
	}
	
	public static String setSignText(PostSignFragment fragment,String mSignText)
	{
		fragment.signText = mSignText;
		return mSignText;
	}
	
	public static TextInputLayout getSignLayout(PostSignFragment fragment)
	{
		return fragment.signLayout;
	}
	
	public void onBackClick(View view)
	{
		getMainActivity().onBackPressed();
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_post_sign,container,false);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		coordinatorLayout = null;
		toolbar = null;
		signLayout = null;
		loadingView = null;
		progressDialog = null;
	}
	
	@Override
	public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);
		coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
		toolbar = view.findViewById(R.id.toolbar);
		signLayout = view.findViewById(R.id.til_sign);
		loadingView = new LoadingView(coordinatorLayout,null);
		loadingView.setOnRetryClick(v -> requestSign(false));
		progressDialog = App.createLoadingDialog(getMainActivity());
		// Invisible rather than gone, so the field keeps its space until the first load fills it.
		signLayout.setVisibility(View.INVISIBLE);
		
		toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
		toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(item));
		// Loading starts as soon as the view exists, not on first resume.
		requestSign(false);
	}
	
	@Override
	public boolean handleBackPressed() {
		return true;
	}
}
