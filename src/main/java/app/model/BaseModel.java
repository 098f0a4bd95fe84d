/*
 * Base type for every list row model, carrying an id, a view type, an optional subview type and a
 * divider flag; it is Serializable, so instances can go through Java serialization. Subclasses
 * pass their view type to the constructor and override getItemOffsets to add spacing. The
 * apply*Space helpers convert dp to pixels through App.dpToPx and swap start and end when
 * App.isRtl is true. getEffectiveViewType decides which of the two type fields governs the row.
 */
package app.model;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseModel implements Serializable {

	private static final int VIEW_TYPE_1 = 1;
	public static final int VIEW_TYPE_2 = 2;
	public static final int VIEW_TYPE_LOADING = 3;
	public static final int VIEW_TYPE_LIST = 4;
	public static final int VIEW_TYPE_5 = 5;
	public static final int VIEW_TYPE_6 = 6;
	public static final int VIEW_TYPE_BANNER = 7;
	public static final int VIEW_TYPE_8 = 8;
	public static final int VIEW_TYPE_ACCOUNT_HEADER = 9;
	public static final int VIEW_TYPE_10 = 10;
	public static final int VIEW_TYPE_11 = 11;
	public static final int VIEW_TYPE_12 = 12;
	public static final int VIEW_TYPE_13 = 13;
	public static final int VIEW_TYPE_14 = 14;
	public static final int VIEW_TYPE_15 = 15;
	public static final int VIEW_TYPE_16 = 16;
	public static final int VIEW_TYPE_17 = 17;
	public static final int VIEW_TYPE_18 = 18;
	public static final int VIEW_TYPE_19 = 19;
	public static final int VIEW_TYPE_20 = 20;
	public static final int VIEW_TYPE_21 = 21;
	public static final int VIEW_TYPE_22 = 22;
	public static final int VIEW_TYPE_23 = 23;
	public static final int VIEW_TYPE_TRANSACTION = 1001;
	private static final int VIEW_TYPE_1000 = 1000;
	private static final int VIEW_TYPE_2000 = 2000;
	private static final int VIEW_TYPE_3000 = 3000;
	/**
	 * Sentinel meaning no type is set. inflateItemView also uses it as the unset resource id.
	 */
	private static final int NO_VIEW_TYPE = -1;
	@Expose
	@SerializedName ("id")
	private int id;
	@Expose
	@SerializedName ("viewType")
	private int viewType;
	@Expose
	@SerializedName ("subviewType")
	private int subviewType;
	/**
	 * Read through isDivider, which subclasses such as ItemModel override without consulting this
	 * field.
	 */
	private boolean isDivider;

	public BaseModel() {
		this(NO_VIEW_TYPE);
	}

	/**
	 * The subview type always starts unset, so getEffectiveViewType falls back to the given view
	 * type until setSubviewType is called.
	 */
	public BaseModel(final int viewType) {
		this.viewType = viewType;
		this.subviewType = NO_VIEW_TYPE;
	}

	/**
	 * Maps a view type to a layout, and only 1001 has one here. The view is inflated with parent
	 * for its layout parameters but is not attached, so attaching it is up to the caller.
	 */
	public static View inflateItemView(ViewGroup parent, int viewType) {
		int resId = NO_VIEW_TYPE;
		switch (viewType) {
			case VIEW_TYPE_TRANSACTION:
				resId = R.layout.adapter_transaction;
				break;
		}
		return LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
	}

	public int getId() {
		return id;
	}

	/**
	 * The subview type wins when it is set: viewType 4 with subviewType 12 yields 12, while
	 * subviewType -1 yields 4.
	 */
	public int getEffectiveViewType() {
		return subviewType != NO_VIEW_TYPE ? subviewType : viewType;
	}

	public int getSubviewType() {
		return subviewType;
	}

	public int getViewType() {
		return viewType;
	}

	public boolean isDivider() {
		return isDivider;
	}

	public void applyBottomSpace(@NonNull Rect outRect, int size) {
		outRect.bottom = App.dpToPx(size);
	}

	/**
	 * The default adds no spacing and leaves outRect untouched. Subclasses override it and use the
	 * neighbour view types, position and nesting flag as they need.
	 */
	public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType,
	                           boolean isNested) {
	}

	public void setDivider(boolean divider) {
		isDivider = divider;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Start is the right edge in right-to-left layouts, so a size of 8 sets outRect.right to
	 * dpToPx(8) under RTL and outRect.left otherwise.
	 */
	public void applyStartSpace(@NonNull Rect outRect, int size) {
		if (App.isRtl()) {
			outRect.right = App.dpToPx(size);
		} else {
			outRect.left = App.dpToPx(size);
		}
	}

	/**
	 * Mirror of applyStartSpace: end is the left edge under RTL.
	 */
	public void applyEndSpace(@NonNull Rect outRect, int size) {
		if (App.isRtl()) {
			outRect.left = App.dpToPx(size);
		} else {
			outRect.right = App.dpToPx(size);
		}
	}

	public void setSubviewType(int subviewType) {
		this.subviewType = subviewType;
	}

	public void applyTopSpace(@NonNull Rect outRect, int size) {
		outRect.top = App.dpToPx(size);
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	@Override
	public String toString() {
		return "BaseModel{" +
		       "id=" + id +
		       ", viewType=" + viewType +
		       ", subviewType=" + subviewType +
		       ", isDivider=" + isDivider +
		       '}';
	}
}
