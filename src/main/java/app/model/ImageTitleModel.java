/*
 * Holds an image string and a title that Gson reads from JSON, and sets the item's own list
 * spacing. The inherited subview type chooses between two layouts. Subview type 21 makes the item
 * report itself as a divider and spaces it as an entry in a vertical list. Any other subview type
 * spaces it as an item in a horizontal row.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageTitleModel extends BaseModel {

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("title")
    private String title;

    public ImageTitleModel() {
        // view type
        super(20);
    }

    @Override
    public boolean isDivider() {
        return getSubviewType() == 21;
    }

    /**
     * Example with subview type 21 and three items: position 0 gets top 32 and bottom 16, and
     * position 2 gets top 16 and bottom 32. In a row, the first item gets start 16 and end 4, and
     * a lone item gets 16 on both sides.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType, boolean isNested) {
        // subview type 21 is laid out as a vertical list, otherwise as a horizontal row
        if (getSubviewType() == 21){
            applyStartSpace(outRect,16);
            applyTopSpace(outRect,(position == 0) ? 32 : 16);
            applyEndSpace(outRect,16);
            applyBottomSpace(outRect,(position == itemCount - 1) ? 32 : 16);
        }else{
            applyStartSpace(outRect,(position == 0) ? 16 : 4);
            applyTopSpace(outRect,0);
            applyEndSpace(outRect,(position == itemCount - 1) ? 16 : 4);
            applyBottomSpace(outRect,0);
        }
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "PooyeshModel{" +
                "image='" + image + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
