/*
 * Holds one vendor record parsed from JSON by Gson, pairing each JSON key with a field through
 * @SerializedName and exposing the values through plain getters and setters, plus three public
 * fields that callers use directly. It is also a list item of the BaseModel family: both
 * constructors pass 5 to BaseModel, and isDivider and getItemOffsets branch on the subview type.
 * Subview type 14 gives start and end spacing with no divider, while any other value gives a
 * divider and a top gap on the first item only. toString prints every field.
 */
package app.model;

import android.graphics.Rect;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields missing from the JSON keep their Java defaults (null, 0, 0.0 or false), because Gson
 * builds the object through the no-argument constructor and writes only the keys it finds. So a
 * false flag or a zero count cannot tell an absent key from a real value.
 */
public class VendorModel extends BaseModel {

    @SerializedName(value = "token")
    @Expose
    private String token;

    @SerializedName(value = "title")
    @Expose
    private String title;

    /**
     * The JSON key is isPrivate while the field is aPrivate, reached through isPrivate() and
     * setPrivate(). Renaming the field is harmless, but changing the key string breaks parsing of
     * this flag.
     */
    @SerializedName(value = "isPrivate")
    @Expose
    private boolean aPrivate;

    @SerializedName(value = "alias")
    @Expose
    private String alias;

    @SerializedName(value = "telegram")
    @Expose
    private String telegram;

    @SerializedName(value = "twitter")
    @Expose
    private String twitter;

    @SerializedName(value = "wapp")
    @Expose
    private String wapp;

    @SerializedName(value = "fb")
    @Expose
    private String fb;

    @SerializedName(value = "linkedin")
    @Expose
    private String linkedin;

    @SerializedName(value = "instagram")
    @Expose
    private String instagram;

    @SerializedName(value = "phone")
    @Expose
    private String phone;

    @SerializedName(value = "email")
    @Expose
    private String email;

    @SerializedName(value = "web")
    @Expose
    private String web;

    @SerializedName(value = "monshi")
    @Expose
    private String monshi;

    /**
     * The key here is codeNezamPezeshki, while the field, getter and setter use nezamPezeshkiCode
     * and toString labels it msc, so search by all three names when tracing this value.
     */
    @SerializedName(value = "codeNezamPezeshki")
    @Expose
    private String nezamPezeshkiCode;

    @SerializedName(value = "quickAccess")
    @Expose
    private String quickAccess;

    /**
     * Each numeric id here has a separate name field (categoryName, subcategoryName) filled from
     * the payload; setCategory and setSubcategory leave the names untouched, so nothing in this
     * class keeps an id and its name in step.
     */
    @SerializedName(value = "category")
    @Expose
    private int category;

    @SerializedName(value = "subcategory")
    @Expose
    private int subcategory;

    @SerializedName(value = "owner")
    @Expose
    private String owner;

    @SerializedName(value = "text")
    @Expose
    private String text;

    /**
     * The JSON key is spelled uniqe_image and must stay that way to match the payload; Java code
     * reaches it only as image through getImage and setImage.
     */
    @SerializedName(value = "uniqe_image")
    @Expose
    private String image;

    @SerializedName(value = "ostan")
    @Expose
    private int ostan;

    @SerializedName(value = "shahr")
    @Expose
    private int shahr;

    /**
     * lat and lng are plain doubles with no range check, so a vendor without a location reads as
     * 0.0, 0.0 rather than null.
     */
    @SerializedName(value = "lat")
    @Expose
    private double lat;

    @SerializedName(value = "lng")
    @Expose
    private double lng;

    /**
     * Gson matches key names case-sensitively, so this key has to keep its capital L, unlike every
     * other key in this class.
     */
    @SerializedName(value = "LocationAddress")
    @Expose
    private String locationAddress;

    @SerializedName(value = "isvip")
    @Expose
    private boolean isVip;

    @SerializedName(value = "created_at")
    @Expose
    private String createdAt;

    /**
     * The three counters accept any int through their setters, including negatives, and none of
     * them is changed by the matching flag setters such as setSaved.
     */
    @SerializedName(value = "seenCount")
    @Expose
    private int seenCount;

    @SerializedName(value = "saveCount")
    @Expose
    private int saveCount;

    @SerializedName(value = "commentCount")
    @Expose
    private int commentCount;

    @SerializedName(value = "rating")
    @Expose
    private float rating;

    @SerializedName(value = "isMute")
    @Expose
    private boolean isMute;

    /**
     * Read through both hasChannel() and isChannelEnabled(), which return this same field, and
     * written only by setHasChannel.
     */
    @SerializedName(value = "hasChannel")
    @Expose
    private boolean hasChannel;

    @SerializedName(value = "notifyCount")
    @Expose
    private int notifyCount;

    @SerializedName(value = "isSaved")
    @Expose
    private boolean isSaved;

    @SerializedName(value = "description")
    @Expose
    private String description;

    @SerializedName(value = "address")
    @Expose
    private String address;

    @SerializedName(value = "isAd")
    @Expose
    private boolean isAd;

    @SerializedName(value = "categoryName")
    @Expose
    private String categoryName;

    @SerializedName(value = "subcategoryName")
    @Expose
    private String subcategoryName;

    @SerializedName(value = "provinceName")
    @Expose
    private String provinceName;

    @SerializedName(value = "cityName")
    @Expose
    private String cityName;

    /**
     * These three fields are public. optionList and step have no accessors here, so callers read
     * and write them directly, while tag also has getTag and setTag.
     */
    @SerializedName(value = "optionList")
    @Expose
    public String optionList;

    @SerializedName(value = "step")
    @Expose
    public int step;

    @SerializedName(value = "tag")
    @Expose
    public String tag;


    /**
     * Gson uses this constructor when deserializing, so every parsed vendor passes 5 to BaseModel
     * and keeps whatever subview type BaseModel starts with.
     */
    public VendorModel() {
        super(5);
    }

    /**
     * Java requires the superclass call first, so the subview type is applied after super(5);
     * passing 14 here switches isDivider and getItemOffsets to their other branch.
     */
    public VendorModel(int subviewType) {
        super(5);

        setSubviewType(subviewType);
    }


    public String getInstagram() {
        return instagram;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public double getLat() {
        return lat;
    }

    public void setMonshi(String monshi) {
        this.monshi = monshi;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setNezamPezeshkiCode(String msc) {
        this.nezamPezeshkiCode = msc;
    }

    public double getLng() {
        return lng;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setNotifyCount(int notifyCount) {
        this.notifyCount = notifyCount;
    }

    public String getMonshi() {
        return monshi;
    }

    public void setOstan(int ostan) {
        this.ostan = ostan;
    }

    public String getNezamPezeshkiCode() {
        return nezamPezeshkiCode;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getNotifyCount() {
        return notifyCount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getOstan() {
        return ostan;
    }

    public void setPrivate(boolean aPrivate) {
        this.aPrivate = aPrivate;
    }

    public String getOwner() {
        return owner;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getPhone() {
        return phone;
    }

    public void setQuickAccess(String quickAccess) {
        this.quickAccess = quickAccess;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getQuickAccess() {
        return quickAccess;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Only flips the flag; saveCount is not adjusted here, so a caller that toggles saving has to
     * call setSaveCount itself if the shown count should change.
     */
    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public int getSaveCount() {
        return saveCount;
    }

    public void setSeenCount(int seenCount) {
        this.seenCount = seenCount;
    }

    public int getSeenCount() {
        return seenCount;
    }

    public void setShahr(int shahr) {
        this.shahr = shahr;
    }

    public int getShahr() {
        return shahr;
    }

    public void setSubcategory(int subcategory) {
        this.subcategory = subcategory;
    }

    public void setSubcategoryName(String subcategoryName) {
        this.subcategoryName = subcategoryName;
    }

    public int getSubcategory() {
        return subcategory;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSubcategoryName() {
        return subcategoryName;
    }

    public void setTelegram(String telegram) {
        this.telegram = telegram;
    }

    public String getTag() {
        return tag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTelegram() {
        return telegram;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTitle() {
        return title;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getToken() {
        return token;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setWapp(String wapp) {
        this.wapp = wapp;
    }

    public String getWapp() {
        return wapp;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getWeb() {
        return web;
    }

    public boolean hasChannel() {
        return hasChannel;
    }

    public boolean isAd() {
        return isAd;
    }

    public boolean isChannelEnabled() {
        return hasChannel;
    }

    /**
     * True for every subview type except 14.
     */
    @Override
    public boolean isDivider() {
        return getSubviewType() != 14;
    }

    public boolean isMute() {
        return isMute;
    }

    public boolean isPrivate() {
        return aPrivate;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public boolean isVip() {
        return isVip;
    }

    /**
     * Chooses all four offsets from the subview type and the item's position, writing them through
     * the BaseModel apply helpers. With type 14 and totalCount 3, position 0 gets start 16 and end
     * 4, position 1 gets 4 and 4, and position 2 gets 4 and 16. A single item gets 16 on both
     * sides. Any other type leaves start, end and bottom at 0 and adds a top gap of 8 only at
     * position 0.
     */
    @Override
    public void getItemOffsets(Rect outRect, int viewType, int position, int totalCount, int preViewType, int nextViewType, boolean isNestedScroll) {
        if (getSubviewType() == 14) {
            applyStartSpace(outRect, (position == 0) ? 16 : 4);
            applyTopSpace(outRect, 0);
            // With totalCount 0, totalCount - 1 is -1, so no position matches and the end space
            // stays at 4.
            applyEndSpace(outRect, (position == (totalCount - 1)) ? 16 : 4);
            applyBottomSpace(outRect, 0);

        } else {
            applyStartSpace(outRect, 0);
            applyTopSpace(outRect, position == 0 ? 8 : 0);
            applyEndSpace(outRect, 0);
            applyBottomSpace(outRect, 0);
        }
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAddress() {
        return address;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getAlias() {
        return alias;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getCategory() {
        return category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCityName() {
        return cityName;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }


    /**
     * Lists every field in declaration order, strings wrapped in single quotes and numbers and
     * flags bare. A null string therefore prints as 'null' in quotes, the same as the literal text
     * null.
     */
    @Override
    public String toString() {
        return "VendorModel{" +
                "token='" + token + '\'' +
                ", title='" + title + '\'' +
                ", isPrivate=" + aPrivate +
                ", alias='" + alias + '\'' +
                ", telegram='" + telegram + '\'' +
                ", twitter='" + twitter + '\'' +
                ", wapp='" + wapp + '\'' +
                ", fb='" + fb + '\'' +
                ", linkedin='" + linkedin + '\'' +
                ", instagram='" + instagram + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", web='" + web + '\'' +
                ", monshi='" + monshi + '\'' +
                ", msc='" + nezamPezeshkiCode + '\'' +
                ", quickAccess='" + quickAccess + '\'' +
                ", category=" + category +
                ", subcategory=" + subcategory +
                ", owner='" + owner + '\'' +
                ", text='" + text + '\'' +
                ", image='" + image + '\'' +
                ", ostan=" + ostan +
                ", shahr=" + shahr +
                ", lat=" + lat +
                ", lng=" + lng +
                ", locationAddress='" + locationAddress + '\'' +
                ", isVip=" + isVip +
                ", createdAt='" + createdAt + '\'' +
                ", seenCount=" + seenCount +
                ", saveCount=" + saveCount +
                ", commentCount=" + commentCount +
                ", rating=" + rating +
                ", isMute=" + isMute +
                ", hasChannel=" + hasChannel +
                ", notifyCount=" + notifyCount +
                ", isSaved=" + isSaved +
                ", description='" + description + '\'' +
                ", address='" + address + '\'' +
                ", isAd=" + isAd +
                ", categoryName='" + categoryName + '\'' +
                ", subcategoryName='" + subcategoryName + '\'' +
                ", provinceName='" + provinceName + '\'' +
                ", cityName='" + cityName + '\'' +
                ", optionList='" + optionList + '\'' +
                ", step=" + step +
                ", tag='" + tag + '\'' +
                '}';
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setHasChannel(boolean hasChannel) {
        this.hasChannel = hasChannel;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getEmail() {
        return email;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getFb() {
        return fb;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getImage() {
        return image;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
