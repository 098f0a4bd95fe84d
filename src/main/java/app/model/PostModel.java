/*
 * Describes one post as Gson reads it: state, vid, title, text, owner name and image, channel id,
 * date and time strings, seen and subscription counts, sign and desc. Every field has a public
 * getter and setter. Each JSON key matches its field name except text, which comes from Ptext.
 * getItemOffsets picks spacing from the nesting flag and the view types passed in. It lets a post
 * sit flush under a title row of view type 6, which TitleModel declares.
 */
package app.model;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostModel extends BaseModel {

    @Expose
    @SerializedName("state")
    private int state;

    @Expose
    @SerializedName("vid")
    private String vid;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * This value is read from the JSON key Ptext, not text. Renaming the field is harmless, but
     * changing the annotation breaks deserialisation.
     */
    @Expose
    @SerializedName("Ptext")
    private String text;

    @Expose
    @SerializedName("ownerImage")
    private String ownerImage;

    @Expose
    @SerializedName("ownerName")
    private String ownerName;

    @Expose
    @SerializedName("channelId")
    private String channelId;

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("time")
    private String time;

    /**
     * The counts are plain ints, so a key missing from the JSON leaves them at 0.
     */
    @Expose
    @SerializedName("seen")
    private int seen;

    @Expose
    @SerializedName("subscription")
    private int subscription;

    @Expose
    @SerializedName("sign")
    private String sign;

    @Expose
    @SerializedName("desc")
    private String desc;


    public PostModel() {
        // view type
        super(12);
    }

    public String getTitle() {
        return title;
    }

    public String getVid() {
        return vid;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOwnerImage(String ownerImage) {
        this.ownerImage = ownerImage;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSubscription(int subscription) {
        this.subscription = subscription;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, int viewType, int position, int itemCount, int preViewType, int nextViewType, boolean isNested) {
        // Inside a nested list only the start and end sides get 4 each. Top and bottom are not
        // touched in this branch.
        if (isNested){
            applyStartSpace(outRect,4);
            applyEndSpace(outRect,4);
        }else {
            // Outside nesting, only view type 17 gets spacing. Every other view type passes
            // through with outRect unchanged.
            if (viewType == 17) {
                // Example: a type 17 post right after a TitleModel row gets start 16, top 0 and
                // end 16, so the title's own bottom gap of 8 is the only space between them. After
                // any other row the top gap is 8.
                applyStartSpace(outRect, 16);
                // no top space directly below a title row (view type 6)
                applyTopSpace(outRect, (preViewType == 6) ? 0 : 8);
                applyEndSpace(outRect, 16);
            }
        }
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getOwnerImage() {
        return ownerImage;
    }

    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public String toString() {
        return "PostModel{" +
                "state=" + state +
                ", vid='" + vid + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", ownerImage='" + ownerImage + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", channelId='" + channelId + '\'' +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", seen=" + seen +
                ", subscription=" + subscription +
                ", sign='" + sign + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }

    public int getSeen() {
        return seen;
    }

    public String getSign() {
        return sign;
    }

    public int getState() {
        return state;
    }

    public int getSubscription() {
        return subscription;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }
}
