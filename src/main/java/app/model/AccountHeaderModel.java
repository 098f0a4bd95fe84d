/*
 * Gson-mapped data for an account header row: profile image, title and subtitle, contact details,
 * activity counters, a float rating, a wallet amount and an auto-charge flag. Each field pairs a
 * JSON key with a private field and a plain getter and setter. Id, view type and spacing behaviour
 * come from BaseModel. The constructor fixes the view type, so code reading the effective view
 * type gets 9 for this row.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountHeaderModel extends BaseModel{

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("subtitle")
    private String subtitle;

    @Expose
    @SerializedName("email")
    private String email;

    /**
     * The JSON key is mobile, not phoneNumber. Renaming the field is harmless, but changing the
     * annotation breaks parsing of payloads that use mobile.
     */
    @Expose
    @SerializedName("mobile")
    private String phoneNumber;

    @Expose
    @SerializedName("newComments")
    private int newComments;

    @Expose
    @SerializedName("contactCount")
    private int contactCount;
    @Expose
    @SerializedName("postCount")
    private int postCount;
    @Expose
    @SerializedName("commentCount")
    private int commentCount;

    @Expose
    @SerializedName("rating")
    private float rating;

    @Expose
    @SerializedName("wallet")
    private int wallet;

    /**
     * Maps the JSON key isActiveAutoCharge. The field drops the is prefix, so the getter still
     * reads isActiveAutoCharge.
     */
    @Expose
    @SerializedName("isActiveAutoCharge")
    private boolean activeAutoCharge;

    /**
     * Gson uses a no-argument constructor when one exists, so parsed instances start with view
     * type 9 and subview type -1. A viewType or subviewType key in the JSON then overwrites them.
     */
    public AccountHeaderModel() {
        super(VIEW_TYPE_ACCOUNT_HEADER);
    }

    public boolean isActiveAutoCharge() {
        return activeAutoCharge;
    }

    public void setActiveAutoCharge(boolean activeAutoCharge) {
        this.activeAutoCharge = activeAutoCharge;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setNewComments(int newComments) {
        this.newComments = newComments;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWallet(int wallet) {
        this.wallet = wallet;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getContactCount() {
        return contactCount;
    }

    public String getEmail() {
        return email;
    }

    public String getImage() {
        return image;
    }

    public int getNewComments() {
        return newComments;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPostCount() {
        return postCount;
    }

    public float getRating() {
        return rating;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getWallet() {
        return wallet;
    }

    /**
     * Labels the flag by its JSON name isActiveAutoCharge but the number by its field name
     * phoneNumber, so the output mixes both naming schemes.
     */
    @Override
    public String toString() {
        return "AccountHeaderModel{" +
            "image='" + image + '\'' +
            ", title='" + title + '\'' +
            ", subtitle='" + subtitle + '\'' +
            ", email='" + email + '\'' +
            ", phoneNumber='" + phoneNumber + '\'' +
            ", newComments=" + newComments +
            ", contactCount=" + contactCount +
            ", postCount=" + postCount +
            ", commentCount=" + commentCount +
            ", rating=" + rating +
            ", wallet=" + wallet +
            ", isActiveAutoCharge=" + activeAutoCharge +
            '}';
    }
}
