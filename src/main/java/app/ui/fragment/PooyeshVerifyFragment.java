/*
 * Paged list of pooyesh entries for the verifierId given to the constructor. Tapping a row's more
 * icon opens a one-option dialog to verify it, and any other tap on a row opens
 * PooyeshDetailFragment. loadVerifierList serves both the first and the later pages, chosen by the
 * scroll listener's current page. selectedPosition, set on the more-icon tap, is shared by the
 * dialog handler and by verifyPooyesh, which removes that row after the server confirms.
 */
package app.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.BaseModel;
import app.model.ImageTitleModel;
import app.model.ItemModel;
import app.model.LoadingModel;
import app.ui.adapter.BinderAdapter;
import app.ui.adapters.LoadingDelegate;
import app.ui.adapters.PooyeshAdapter;
import app.ui.base.BaseFragment;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.repository.ApiRepository;
import co.telvoria.daftarche.ui.view.LoadingView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonElement;

public class PooyeshVerifyFragment extends BaseFragment
{
	private AppBarLayout appBar;
	private CoordinatorLayout coordinatorLayout;
	private CollapsingToolbarLayout toolbarLayout;
	private RecyclerView recyclerView;
	private BinderAdapter verifierAdapter;
	private LoadingView loadingView;
	private Dialog loadingDialog;
	private BinderAdapter.PaginationScrollListener scrollListener;
	/**
	 * Sent as a string when listing and as an int when verifying.
	 */
	private int verifierId;
	private Dialog verifyDialog;
	/**
	 * Adapter index of the row whose more icon was tapped last. It is read again when the verify
	 * response returns.
	 */
	private int selectedPosition;
	
	public PooyeshVerifyFragment(int verifierId)
	{
		this.verifierId = verifierId;
	}
	
	public static int getSelectedPosition(PooyeshVerifyFragment fragment)
	{
		return fragment.selectedPosition;
	}
	
	private void loadVerifierList()
	{
		// Page 0 clears the items and shows the full-screen loader. A later page keeps the items
		// and appends a loading footer.
		if(scrollListener.getCurrentPage() > 0)
		{
			verifierAdapter.addLoadingAtEnd();
		}
		else
		{
			verifierAdapter
					.getItems()
					.clear();
			
			verifierAdapter.refresh();
			
			loadingView.showLoading();
		}
		
		createRepository()
				.listPooyesh(Integer.toString(verifierId),scrollListener.getCurrentPage())
				.execute(new ApiRepository.ApiCallback()
				{
					@Override
					public void onSuccess(JsonElement response)
					{
						// The page is read again when the response arrives. A later page drops its
						// footer, while page 0 switches the overlay to content; either way the
						// parsed items are appended.
						if(scrollListener.getCurrentPage() > 0)
							verifierAdapter.removeProgress();
						else
							loadingView.showContent();
						
						verifierAdapter
								.getItems()
								.addAll(App.parseItems(response));
						
						verifierAdapter.refresh();
					}
					
					@Override
					public void onError(Throwable throwable)
					{
						// A failed later page leaves an error footer in the list. A failed page 0
						// shows the full-screen error with retry.
						if(scrollListener.getCurrentPage() > 0)
							verifierAdapter.addErrorAtEnd();
						else
							loadingView.showError();
					}
				});
	}
	
	/**
	 * Built once in onViewCreated and reused. Its only entry, verify, sits at position 0.
	 */
	private Dialog createVerifyDialog()
	{
		Dialog dialog = App.createSimpleDialog(getMainActivity(),null);
		
		BinderAdapter adapter = App.getDialogAdapter(dialog);
		adapter.appendItem(new ItemModel(getString(R.string.verify),false));
		adapter.setListener((view,item,listPos,type) -> onVerifyOptionSelected(dialog,view,item,listPos,type));
		
		return dialog;
	}
	
	private void onVerifyOptionSelected(Dialog dialog,View view,BaseModel item,int listPos,boolean type)
	{
		// Casts the row at selectedPosition, so that row must be an ImageTitleModel. The dialog is
		// dismissed whichever option is picked.
		ImageTitleModel imageTitleModel = (ImageTitleModel) verifierAdapter.getItems().get(selectedPosition);
		
		if(listPos == 0)
			verifyPooyesh(imageTitleModel.getId());
		
		dialog.dismiss();
	}
	
	private void onItemClick(View view,BaseModel item,int listPos,boolean type)
	{
		// A LoadingModel row reloads the current page.
		if(item instanceof LoadingModel)
		{
			loadVerifierList();
		}
		else if(item instanceof ImageTitleModel)
		{
			ImageTitleModel imageTitleModel = (ImageTitleModel) item;
			
			if(view.getId() == R.id.img_more)
			{
				selectedPosition = listPos;
				verifyDialog.show();
			}
			else
			{
				getMainActivity().addFragment(new PooyeshDetailFragment(imageTitleModel),null,true);
			}
		}
	}
	
	/**
	 * Sends verifyPooyesh with the row id and this verifierId; on success the row at
	 * selectedPosition is dropped from the list. The loading dialog covers the request either way.
	 */
	private void verifyPooyesh(int id)
	{
		loadingDialog.show();
		
		createRepository()
				.verifyPooyesh(id,verifierId)
				.execute(new ApiRepository.ApiCallback()
				{
					@Override
					public void onSuccess(JsonElement response)
					{
						loadingDialog.dismiss();
						// Removes by the stored index, not by id, so the list must not shift while
						// the request is pending.
						verifierAdapter.getItems().remove(selectedPosition);
						verifierAdapter.refresh();
					}
					
					@Override
					public void onError(Throwable throwable)
					{
						loadingDialog.dismiss();
						
						Toast.makeText(getAttachedContext(),getString(R.string.connectionError),Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	public static void reloadVerifiers(PooyeshVerifyFragment fragment)
	{
		fragment.loadVerifierList();
	}
	
	public static BinderAdapter.PaginationScrollListener getScrollListener(PooyeshVerifyFragment fragment)
	{
		return fragment.scrollListener;
	}
	
	public static BinderAdapter getVerifierAdapter(PooyeshVerifyFragment fragment)
	{
		return fragment.verifierAdapter;
	}
	
	public static LoadingView getLoadingView(PooyeshVerifyFragment fragment)
	{
		return fragment.loadingView;
	}
	
	public static Dialog getLoadingDialog(PooyeshVerifyFragment fragment)
	{
		return fragment.loadingDialog;
	}
	
	@Override
	public void onFirstResume()
	{
		// Loads page 0. The scroll listener only handles the pages after it.
		loadVerifierList();
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState)
	{
		return createView(R.layout.fragment_pooyesh_verify,container);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		appBar = null;
		recyclerView = null;
		verifierAdapter = null;
		toolbarLayout = null;
		loadingView = null;
		coordinatorLayout = null;
		scrollListener = null;
	}
	
	@Override
	public void onViewCreated(@NonNull View parentView,@Nullable Bundle savedInstanceState)
	{
		coordinatorLayout = parentView.findViewById(R.id.coordinatorLayout);
		appBar = parentView.findViewById(R.id.appBar);
		toolbarLayout = parentView.findViewById(R.id.toolbarLayout);
		recyclerView = parentView.findViewById(R.id.recyclerView);
		verifierAdapter = new BinderAdapter(recyclerView);
		loadingView = new LoadingView(coordinatorLayout,null);
		loadingView.setOnRetryClick(view -> loadVerifierList());
		loadingDialog = App.createLoadingDialog(getMainActivity());
		verifyDialog = createVerifyDialog();
		
		recyclerView.addItemDecoration(new BinderAdapter.DividerItemDecoration(recyclerView));
		// loadPage ignores page 0, which onFirstResume and the retry button load.
		recyclerView.addOnScrollListener(scrollListener = new BinderAdapter.PaginationScrollListener()
		{
			@Override
			public void loadPage(int currentPage)
			{
				if(currentPage > 0)
					reloadVerifiers(PooyeshVerifyFragment.this);
			}
		});
		
		// PooyeshAdapter draws the entry rows and LoadingDelegate the footer rows.
		verifierAdapter.registerBinder(new PooyeshAdapter());
		verifierAdapter.registerBinder(new LoadingDelegate());
		verifierAdapter.setListener((view,item,listPos,type) -> onItemClick(view,item,listPos,type));
	}
}
