/*
 * Holds a record of view type 10 as read by Gson: subtitle, description and address strings, seen,
 * save and comment counts, two float scores, and vip and saved flags. Each field has a getter and
 * a setter and no logic beyond them. The class overrides neither getItemOffsets nor isDivider, so
 * both behaviours come from BaseModel.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VendorHeaderModel extends BaseModel {

    /**
     * The subtitle comes from the JSON key text, not subtitle. Keep the annotation if the field is
     * renamed.
     */
    @Expose
    @SerializedName("text")
    private String subtitle;

    @Expose
    @SerializedName("description")
    private String description;
    
    @Expose
    @SerializedName("address")
    private String address;

    /**
     * The counts are ints and stay 0 when their key is missing from the JSON.
     */
    @Expose
    @SerializedName("seenCount")
    private int seenCount;

    @Expose
    @SerializedName("saveCount")
    private int saveCount;

    @Expose
    @SerializedName("commentCount")
    private int commentCount;

    /**
     * Two separate float scores, rating and rate, are read from keys of the same names. Each has
     * its own accessors, and neither is derived from the other.
     */
    @Expose
    @SerializedName("rating")
    private float rating;

    @Expose
    @SerializedName("rate")
    private float rate;

    /**
     * These flags come from the keys isvip and isSaved. The v in isvip is lower case, and Gson
     * matches keys exactly, including case.
     */
    @Expose
    @SerializedName("isvip")
    private boolean vip;

    @Expose
    @SerializedName("isSaved")
    private boolean saved;


    public VendorHeaderModel() {
        // view type
        super(10);
    }


    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setSeenCount(int seenCount) {
        this.seenCount = seenCount;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getAddress() {
        return address;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getDescription() {
        return description;
    }

    public float getRate() {
        return rate;
    }

    public float getRating() {
        return rating;
    }


    public int getSaveCount() {
        return saveCount;
    }

    public int getSeenCount() {
        return seenCount;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isVip() {
        return vip;
    }

    @Override
    public String toString() {
        return "VendorHeaderModel{" +
                "subtitle='" + subtitle + '\'' +
                ", description='" + description + '\'' +
                ", address='" + address + '\'' +
                ", seenCount=" + seenCount +
                ", saveCount=" + saveCount +
                ", commentCount=" + commentCount +
                ", rating=" + rating +
                ", rate=" + rate +
                ", isVip=" + vip +
                ", isSaved=" + saved +
                '}';
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
