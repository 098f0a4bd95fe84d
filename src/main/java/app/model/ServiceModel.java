/*
 * Holds a single title read by Gson. Every instance gets the same spacing: 16 at start and end, 32
 * on top and 0 below, whatever its position, neighbours or nesting.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceModel extends BaseModel {

    @Expose
    @SerializedName("title")
    private String title;

    public ServiceModel() {
        // view type
        super(19);
    }

    /**
     * None of the position, count or view-type arguments are read, so the first and last services
     * are spaced exactly like the rest.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType, boolean isNested) {
        applyStartSpace(outRect, 16);
        applyTopSpace(outRect, 32);
        applyEndSpace(outRect, 16);
        applyBottomSpace(outRect, 0);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "ServiceModel{" +
                "title='" + title + '\'' +
                '}';
    }
}
