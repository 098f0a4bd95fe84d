/*
 * Models a section title row with title, subtitle, moreId and icon strings filled by Gson, under
 * view type 6. Its spacing puts 16 at start and end and 8 below. The top gap is larger on every
 * row except the first. PostModel checks for this view type so it can drop its own top gap beneath
 * a title.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TitleModel extends BaseModel {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("subTitle")
    private String subTitle;

    @Expose
    @SerializedName("moreId")
    private String moreId;

    @Expose
    @SerializedName("icon")
    private String icon;

    public TitleModel() {
        // view type
        super(6);
    }

    /**
     * Example: a title at position 0 gets top 16, and a title at position 5 gets top 32. The
     * bottom is 8 in both cases. itemCount and the neighbouring view types are not read.
     */
    @Override
    public void getItemOffsets(
            @NonNull
            Rect outRect, int viewType, int position,int itemCount, int preViewType, int nextViewType,  boolean isNested) {
        applyStartSpace(outRect, 16);
        applyTopSpace(outRect, position == 0 ? 16 : 32);
        applyEndSpace(outRect, 16);
        applyBottomSpace(outRect, 8);
    }

    public String getIcon() {
        return icon;
    }

    public String getMoreId() {
        return moreId;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "TitleModel{" +
                "title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", moreId='" + moreId + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }

    public void setMoreId(String moreId) {
        this.moreId = moreId;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
