/*
 * Holds one device access record as mapped by Gson, with its status kept as a raw string so any
 * server value can be read. The nested Status enum turns that string into a constant. getStatus
 * both reports the status and rewrites the stored string, downgrading an expired ACTIVE record to
 * INACTIVE. setExpirationDttm applies the same expiry rule as soon as a date is set.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserAccess
{
    public enum Status
    {
        @SerializedName("A") ACTIVE("A"),
        @SerializedName("I") INACTIVE("I"),
        @SerializedName("Accepted") ACCEPTED("Accepted");

        private final String value;

        Status(String value) {
            if (value == null)
            {
                this.value = "I";
            }
            else
            {
                if (value.equals("Active"))
                {
                    value = "A";
                }
                else if (value.equals("Inactive"))
                {
                    value = "I";
                }

                if ((!"A".equals(value)) && (!"I".equals(value)) && !"Accepted".equals(value))
                {
                    this.value = "I";
                }
                else
                {
                    this.value = value;
                }
            }
        }

        /**
         * Accepts both short and long forms. For example, Active gives ACTIVE, whose value is A,
         * while null, empty or any unlisted text falls through to INACTIVE.
         */
        private static UserAccess.Status parseStatus(String text)
        {
            if (text == null)
            {
                return INACTIVE;
            }

            switch (text)
            {
                case "A":
                {
                    return ACTIVE;
                }
                case "Active":
                {
                    return ACTIVE;
                }
                case "I":
                {
                    return INACTIVE;
                }
                case "Inactive":
                {
                    return INACTIVE;
                }
                case "Accepted":
                {
                    return ACCEPTED;
                }
            }

            return INACTIVE;
        }

        public String getValue()
        {
            return value;
        }
    }

    @Expose
    @SerializedName("id")
    private String accessId;
    @Expose
    @SerializedName("deviceId")
    private String deviceId;
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("accessType")
    private DeviceAccessType accessType;
    @Expose
    @SerializedName("expirationDttm")
    private Date expirationDttm;
    /**
     * Kept as a String rather than Status so Gson accepts whatever text arrives; parseStatus
     * interprets it only when it is read.
     */
    @Expose
    @SerializedName("status")
    private String status;


    public String getId()
    {
        return accessId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public DeviceAccessType getAccessType()
    {
        return this.accessType;
    }

    public void setAccessType(DeviceAccessType accessType)
    {
        this.accessType = accessType;
    }

    public UserAccess.Status getStatus()
    {
        UserAccess.Status returnStatus = UserAccess.Status.parseStatus(status);
        // Expiry only downgrades ACTIVE. For example, status Active with expirationDttm yesterday
        // returns INACTIVE and leaves the field as I, while ACCEPTED stays ACCEPTED past its
        // expiry.
        if (expirationDttm != null && expirationDttm.before(new Date()) && returnStatus  ==  Status.ACTIVE)
        {
            returnStatus = Status.INACTIVE;
        }
        // Writing the parsed code back means a read changes what this object later serializes to,
        // such as Active becoming A.
        status = returnStatus.getValue(); //normalize string value

        return returnStatus;
    }

    public void setStatus(UserAccess.Status status)
    {
        // status must be non-null, because getValue is called on it; the stored text is the
        // constant's code, such as A.
        this.status = status.getValue();
    }

    public Date getExpirationDttm()
    {
        return expirationDttm;
    }

    public void setExpirationDttm(Date expirationDttm)
    {
        this.expirationDttm = expirationDttm;
        if (expirationDttm != null && expirationDttm.before(new Date()) && this.getStatus() == Status.ACTIVE)
        {
            setStatus(Status.INACTIVE);
        }
    }
}
