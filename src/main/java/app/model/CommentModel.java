/*
 * Gson-mapped user comment with an author name and image, a float rate, text, a date and flags for
 * visibility and edit mode. It uses view type 2 and inherits BaseModel's no-op item offsets.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentModel extends BaseModel {

	@Expose
	@SerializedName("image")
	private String image;
	@Expose
	@SerializedName("rate")
	private float rate;
	@Expose
	@SerializedName("text")
	private String text;
	/**
	 * The date is kept as the string received; nothing here parses or formats it.
	 */
	@Expose
	@SerializedName("date")
	private String date;
	@Expose
	@SerializedName("name")
	private String name;
	/**
	 * The JSON keys carry the is prefix while the fields drop it, so visible maps to isVisible and
	 * editMode to isEditMode.
	 */
	@Expose
	@SerializedName("isVisible")
	private boolean visible;
	@Expose
	@SerializedName("isEditMode")
	private boolean editMode;

	public CommentModel() {
		// View type 2 is shared with ItemModel, so the view type alone does not tell the two
		// apart.
		super(BaseModel.VIEW_TYPE_2);
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getDate() {
		return date;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public float getRate() {
		return rate;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "CommentModel{" +
		       "image='" + image + '\'' +
		       ", rate=" + rate +
		       ", text='" + text + '\'' +
		       ", date='" + date + '\'' +
		       ", name='" + name + '\'' +
		       ", isVisible=" + visible +
		       ", isEditMode=" + editMode +
		       '}';
	}

	public boolean isEditMode() {
		return editMode;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}
}
