/*
 * Gson-mapped loading row with view type 3, carrying a loading flag and an error flag that change
 * independently; nothing stops both from being true.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadingModel extends BaseModel {

	/**
	 * Both flags default to false, so a new instance is neither loading nor failed.
	 */
	@Expose
	@SerializedName("isLoading")
	private boolean isLoading;
	@Expose
	@SerializedName("isError")
	private boolean isError;

	public LoadingModel() {
		super(BaseModel.VIEW_TYPE_LOADING);
	}

	public boolean isError() {
		return isError;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setError(boolean error) {
		isError = error;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	@Override
	public String toString() {
		return "LoadingModel{" +
		       "isLoading=" + isLoading +
		       ", isError=" + isError +
		       '}';
	}

	/**
	 * The loading row adds no spacing around itself.
	 */
	@Override
	public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType,
	                           boolean isNested) {
	}
}
