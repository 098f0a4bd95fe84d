/*
 * Carries one option's title, subtitle, int icon, new flag and new tag, which Gson fills from the
 * JSON keys named on each field. It always reports itself as a divider. It adds no spacing of its
 * own, so outRect stays exactly as the caller passed it.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OptionModel extends BaseModel {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("subTitle")
    private String subTitle;

    /**
     * The icon is an int, so the JSON value must be numeric for Gson to read it into this field.
     */
    @Expose
    @SerializedName("icon")
    private int icon;

    /**
     * The JSON key isNew fills this flag. Its accessors are isNew and setNew, not a get/set pair
     * built on the field name.
     */
    @Expose
    @SerializedName("isNew")
    private boolean isNew;

    @Expose
    @SerializedName("newTag")
    private String newTag;

    public OptionModel() {
        // view type
        super(8);
    }

    public int getIcon() {
        return icon;
    }

    public String getNewTag() {
        return newTag;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public String toString() {
        return "OptionModel{" +
                "title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", icon=" + icon +
                ", isNew=" + isNew +
                ", newTag='" + newTag + '\'' +
                '}';
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setNewTag(String newTag) {
        this.newTag = newTag;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns true for every instance, whatever its content or position.
     */
    @Override
    public boolean isDivider() {
        return true;
    }


    @Override
    public void getItemOffsets(
            @NonNull
            Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType,boolean isNested) {
        // no space
    }
}
