/*
 * Gson model of a video resolution with id, description, and width and height under "w" and "h".
 * Equality and hashing use only width and height through the getters, so two resolutions with
 * different ids but the same size count as equal, for example in a HashSet.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Resolution implements Cloneable  {

    @SerializedName("id")
    @Expose
    String identifier;

    @SerializedName("descr")
    @Expose
    String description;

    @SerializedName("w")
    @Expose
    Integer width = 0;

    @SerializedName("h")
    @Expose
    Integer height = 0;

    Resolution(String mIdentifier, String mDescription, int mWidth, int mHeight) {
        identifier = mIdentifier;
        description = mDescription;
        width = mWidth;
        height = mHeight;
    }

    /**
     * Formats only the size, for example "1280x720".
     */
    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    protected Resolution clone() {
        try {
            return (Resolution) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // The comparison goes through the getters, so a null width or height equals a stored 0.
        if (obj != null && obj instanceof Resolution) {
            if (this.getWidth() == ((Resolution)obj).getWidth() && this.getHeight() == ((Resolution)obj).getHeight()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals, so equal objects hash alike; for example 1280x720 gives
        // 31*1280+720 = 40400.
        return 31 * getWidth() + getHeight();
    }

    public String getId() {
        return this.identifier;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * A null height, which can come from deserialization, is read as 0.
     */
    public int getHeight() {
        if (this.height == null) {
            return 0;
        }
        return this.height;
    }

    public int getWidth() {
        if (this.width == null) {
            return 0;
        }
        return this.width;
    }
}
