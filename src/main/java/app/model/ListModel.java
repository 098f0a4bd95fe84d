/*
 * Row that holds a nested list of BaseModel entries under the JSON key list, with view type 4.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ListModel extends BaseModel {

	/**
	 * Starts as an empty ArrayList, so getItems returns a non-null list for new instances.
	 * setItems replaces the reference, not the contents.
	 */
	@Expose
	@SerializedName("list")
	private List<BaseModel> items = new ArrayList<>();

	public ListModel() {
		this(-1);
	}

	/**
	 * When the subview type is not -1 it becomes the effective view type, for example 12 instead
	 * of 4.
	 */
	public ListModel(final int subviewType) {
		super(VIEW_TYPE_LIST);
		setSubviewType(subviewType);
	}

	public List<BaseModel> getItems() {
		return items;
	}

	public void setItems(List<BaseModel> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "ListModel{" +
		       "list=" + items +
		       '}';
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType,
	                           boolean isNested) {
	}
}
