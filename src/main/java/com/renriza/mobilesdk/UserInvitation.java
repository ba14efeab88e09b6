/*
 * Holds one device invitation as mapped by Gson: target email, note, role ids, expiry and a status
 * kept as raw text. The nested Status enum normalizes that text. getStatus converts it, treats an
 * ACTIVE invitation whose expirationDttm has passed as INACTIVE, and writes the normalized code
 * back into the field. setExpirationDttm reruns that check as soon as a date is set, so the stored
 * status matches the new expiry.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class UserInvitation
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
         * Unlike valueOf, this never throws: both code and word forms are matched, so Inactive
         * gives INACTIVE, and null or any other text also gives INACTIVE.
         */
        private static UserInvitation.Status parseStatus(String text)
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
    private String invitationId;
    @Expose
    @SerializedName("deviceId")
    private String deviceId;
    @Expose
    @SerializedName("note")
    private String note;
    @Expose
    @SerializedName("emailAddress")
    private String emailAddress;
    /**
     * Both a list of role ids and a single roleId are carried, each with its own JSON name and
     * setter, and the class does not keep the two in step.
     */
    @Expose
    @SerializedName("roleIdList")
    private List<String> roleIdList;
    @Expose
    @SerializedName("roleId")
    private String roleId;
    /**
     * Raw text, so deserialization does not fail on an unexpected status; read it through
     * getStatus.
     */
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("expirationDttm")
    private Date expirationDttm;


    public String getId()
    {
        return invitationId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getRoleId()
    {
        return roleId;
    }

    public void setRoleId(String roleId)
    {
        this.roleId = roleId;
    }

    public void setRoleIdList(List<String> roleIdList) { this.roleIdList = roleIdList; }

    public List<String> getRoleIdList() { return roleIdList; }

    public Status getStatus()
    {
        // For example, stored text A with an expiry one hour ago yields INACTIVE and the field
        // becomes I. ACCEPTED and INACTIVE are not changed by the date.
        Status returnStatus = Status.parseStatus(status);
        if (expirationDttm != null && expirationDttm.before(new Date()) && returnStatus  ==  Status.ACTIVE)
        {
            returnStatus = Status.INACTIVE;
        }
        // Rewriting the field means a getStatus call changes what this object serializes to.
        status = returnStatus.getValue(); //normalize string value

        return returnStatus;
    }

    public void setStatus(Status status)
    {
        // A null argument throws NullPointerException when getValue is called on it.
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
