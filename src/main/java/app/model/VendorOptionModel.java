/*
 * Holds one option entry parsed from JSON by Gson: an icon, title, key and value, each mapped
 * through @SerializedName. Both constructors pass 11 to BaseModel, and the second one then sets a
 * subview type.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VendorOptionModel extends BaseModel {
    @SerializedName(value = "icon")
    @Expose
    private String icon;

    @SerializedName(value = "title")
    @Expose
    private String title;

    @SerializedName(value = "key")
    @Expose
    private String key;

    @SerializedName(value = "value")
    @Expose
    private String value;


    /**
     * Gson uses this no-argument constructor when parsing, so every parsed option passes 11 to
     * BaseModel and keeps its default subview type.
     */
    public VendorOptionModel() {
        super(11);
    }

    public VendorOptionModel(int subviewType) {
        super(11);

        setSubviewType(subviewType);
    }


    public String getIcon() {
        return icon;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "VendorOptionModel{" +
                ", title='" + title + '\'' +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
