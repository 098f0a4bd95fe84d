/*
 * Models one story as Gson reads it: caption, share link, text, colour, int type, name, profile,
 * user, vendor id, visited flag, report string, image, date and status. Each of the fourteen
 * fields has a setter and a getter. The type is read back through getTypeValue and the visited
 * flag through isVisited. Its spacing puts a gap only on the start side and sets top, end and
 * bottom to 0.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StoryModel extends BaseModel {

    @Expose
    @SerializedName("caption")
    private String caption;

    /**
     * The field names and JSON keys differ here: the share link comes from Slink and the text
     * below comes from Stext. Gson depends on these annotations, not on the field names.
     */
    @Expose
    @SerializedName("Slink")
    private String shareLink;

    @Expose
    @SerializedName("Stext")
    private String text;

    /**
     * The colour is kept as the raw JSON string. Nothing in this class parses it.
     */
    @Expose
    @SerializedName("color")
    private String color;

    /**
     * This field's getter is getTypeValue, which pairs with setType.
     */
    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("profile")
    private String profile;

    @Expose
    @SerializedName("user")
    private String user;

    /**
     * The vendor id is an int, so it stays 0 when the JSON lacks the key.
     */
    @Expose
    @SerializedName("vendorId")
    private int vendorId;

    /**
     * Filled from the JSON key isVisited. It stays false when the key is absent, because Gson
     * keeps the value the field held before reading.
     */
    @Expose
    @SerializedName("isVisited")
    private boolean visited;

    @Expose
    @SerializedName("reportStory")
    private String reportStory;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("status")
    private String status;

    public StoryModel() {
        // view type
        super(18);
    }

    public String getUser() {
        return user;
    }

    public int getVendorId() {
        return vendorId;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setReportStory(String reportStory) {
        this.reportStory = reportStory;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType, boolean isNested) {
        // Start space is 8 for any position other than itemCount and 0 when position equals
        // itemCount. The other three sides are always set to 0.
        applyStartSpace(outRect, (position == itemCount) ? 0 : 8);
        applyTopSpace(outRect, 0);
        applyEndSpace(outRect, 0);
        applyBottomSpace(outRect, 0);
    }

    public String getCaption() {
        return caption;
    }

    public String getColor() {
        return color;
    }

    public String getDate() {
        return date;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getProfile() {
        return profile;
    }

    public String getReportStory() {
        return reportStory;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    /**
     * Prints all fourteen fields. The share link appears under the label image, and the image
     * field appears under image2.
     */
    @Override
    public String toString() {
        return "StoryModel{" +
                "caption='" + caption + '\'' +
                ", image='" + shareLink + '\'' +
                ", text='" + text + '\'' +
                ", color='" + color + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", profile='" + profile + '\'' +
                ", user='" + user + '\'' +
                ", vendorId=" + vendorId +
                ", isVisited=" + visited +
                ", reportStory='" + reportStory + '\'' +
                ", image2='" + image + '\'' +
                ", date='" + date + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    public int getTypeValue() {
        return type;
    }
}
