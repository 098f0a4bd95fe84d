/*
 * Gson-mapped menu or tree row with a title, an optional pre-title, an icon value, a parent id, a
 * child flag, an item flag and a gravity. All constructors use view type 2. They differ in whether
 * the row is an item and which gravity it gets. isDivider is derived from the item and child
 * flags, not from BaseModel's stored flag.
 */
package app.model;

import android.graphics.Rect;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemModel extends BaseModel {

	@Expose
	@SerializedName("preTitle")
	private String preTitle;
	@Expose
	@SerializedName("title")
	private String title;
	@Expose
	@SerializedName("icon")
	private int icon;
	@Expose
	@SerializedName("parentId")
	private int parentId;
	@Expose
	@SerializedName("hasChild")
	private boolean hasChild;
	@Expose
	@SerializedName("isItem")
	private boolean isItem;
	@Expose
	@SerializedName("gravity")
	private int gravity;

	/**
	 * Delegates to the title/isItem constructor, giving a null title, a non-item row and
	 * CENTER_VERTICAL gravity.
	 */
	public ItemModel() {
		this(null, false);
	}

	/**
	 * Rows built with an icon default to centered gravity and have isItem set to true.
	 */
	public ItemModel(String title, int icon) {
		this(title, icon, Gravity.CENTER);
	}

	public ItemModel(String title, boolean isItem) {
		super(VIEW_TYPE_2);
		this.title = title;
		this.isItem = isItem;
		this.gravity = Gravity.CENTER_VERTICAL;
	}

	public ItemModel(String title, int icon, int gravity) {
		super(BaseModel.VIEW_TYPE_2);
		this.title = title;
		this.isItem = true;
		this.icon = icon;
		this.gravity = gravity;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setPreTitle(String preTitle) {
		this.preTitle = preTitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Ignores BaseModel's stored divider flag. An item is never a divider, and a non-item is one
	 * only when it has no children, so isItem false with hasChild false gives true.
	 */
	@Override
	public boolean isDivider() {
		if (isItem) {
			return false;
		}
		return !hasChild;
	}

	public int getGravity() {
		return gravity;
	}

	public int getIcon() {
		return icon;
	}

	public int getParentId() {
		return parentId;
	}

	public String getPreTitle() {
		return preTitle;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public boolean isItem() {
		return isItem;
	}

	public void setGravity(final int gravity) {
		this.gravity = gravity;
	}

	public void setHasChild(final boolean hasChild) {
		this.hasChild = hasChild;
	}

	public void setIcon(final int icon) {
		this.icon = icon;
	}

	public void setItem(final boolean item) {
		isItem = item;
	}

	@Override
	public String toString() {
		return "ItemModel{" +
		       "preTitle='" + preTitle + '\'' +
		       ", title='" + title + '\'' +
		       ", icon=" + icon +
		       ", parentId=" + parentId +
		       ", hasChild=" + hasChild +
		       ", isItem=" + isItem +
		       ", gravity=" + gravity +
		       '}';
	}

	/**
	 * Rows of this type add no spacing.
	 */
	@Override
	public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType,
	                           boolean isNested) {
	}
}
