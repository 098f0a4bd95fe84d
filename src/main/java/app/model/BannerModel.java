/*
 * Gson-mapped banner entry holding a token, a title, an image and an integer action, with view
 * type 7. It adds spacing only when shown inside a nested list.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BannerModel extends BaseModel {

	@Expose
	@SerializedName("token")
	private String token;
	@Expose
	@SerializedName("title")
	private String title;
	/**
	 * The image value arrives under the JSON key adv_slide.
	 */
	@Expose
	@SerializedName("adv_slide")
	private String image;
	@Expose
	@SerializedName("action")
	private int action;

	public BannerModel() {
		super(BaseModel.VIEW_TYPE_BANNER);
	}

	public int getAction() {
		return action;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getToken() {
		return token;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "BannerModel{" +
		       "token='" + token + '\'' +
		       ", title='" + title + '\'' +
		       ", image='" + image + '\'' +
		       ", action=" + action +
		       '}';
	}

	/**
	 * Sets offsets only for nested placement: 4dp at start and end, 32dp at top and 0 at bottom.
	 * Under RTL, start and end become right and left. Outside a nested list, outRect keeps
	 * whatever the caller passed in.
	 */
	@Override
	public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType,
	                           boolean isNested) {
		if (isNested) {
			applyStartSpace(outRect, 4);
			applyTopSpace(outRect, 32);
			applyEndSpace(outRect, 4);
			applyBottomSpace(outRect, 0);
		}
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
