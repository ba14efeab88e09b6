/*
 * Holds one user's account record, filled in one of three ways: the validating constructor for
 * sign-up data, a Properties set, or JSON through Gson's @Expose and @SerializedName mapping. The
 * password and category fields carry no @Expose, so a Gson instance that requires @Expose neither
 * reads nor writes them. mergeFrom folds a later copy of the same user into this one, refusing
 * when the ids or aliases conflict. Getters return fields as stored, so any of them may be null.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Properties;

public class RenrizaUser {
	@Expose @SerializedName("id") private String userId;
	@Expose @SerializedName("alias") private String alias;
	@Expose @SerializedName("username") private String username;
	@Expose @SerializedName("fullName") private String displayName;
	@Expose @SerializedName("email") private String email;
	private String category;
	@Expose @SerializedName("emailVerified") private Boolean emailVerified;
	@Expose @SerializedName("emailVerificationRequired") private Boolean emailVerificationRequired;
	@Expose @SerializedName("emailVerificationSent") private Boolean emailVerificationSent;
	
	private String password;

	/**
	 * Builds a user for sign-up. If the username, password or email fails validation, the
	 * constructor returns early and leaves every field null, including username, so callers must
	 * check the getters rather than assume a valid object.
	 */
	public RenrizaUser(String username, String password, String email) {
		System.out.println("XX - RenrizaUser.RenrizaUser ");
		if (ParseUtils.getValidatedUsername(username) == null ||
			!ParseUtils.isValidPassword(password) || 
			!ParseUtils.isEmailAddress(email)) {
			return;
		}
		
		this.username = username;
		this.password = password;
		this.email = email;
		
		this.userId = null;
		this.alias = null;
		this.displayName = null;
		this.category = null;
	}
	
	/**
	 * Absent and empty properties both become null. For example, "alias" set to "" gives a null
	 * alias.
	 */
	public RenrizaUser(Properties props) {
		if (props == null || props.isEmpty()) return;
		String temp = props.getProperty("id");
		if (temp == null || temp.isEmpty()) {
			userId = null;
		} else {
			userId = temp;
		}
		temp = props.getProperty("alias");
		if (temp == null || temp.isEmpty()) {
			alias = null;
		} else {
			alias = temp;
		}
		temp = props.getProperty("username");
		if (temp == null || temp.isEmpty()) {
			username = null;
		} else {
			username = temp;
		}
		temp = props.getProperty("password");
		if (temp == null || temp.isEmpty()) {
			password = null;
		} else {
			password = temp;
		}
		temp = props.getProperty("fullName");
		if (temp == null || temp.isEmpty()) {
			displayName = null;
		} else {
			displayName = temp;
		}
		temp = props.getProperty("email");
		if (temp == null || temp.isEmpty()) {
			email = null;
		} else {
			email = temp;
		}
		temp = props.getProperty("category");
		if (temp == null || temp.isEmpty()) {
			category = null;
		} else {
			category = temp;
		}
		
		// Boolean.parseBoolean returns true only for "true" in any case, so a missing flag, or a
		// value like "yes", becomes false rather than null. JSON parsing instead leaves a missing
		// flag null.
		Boolean emailVerifiedTemp = Boolean.parseBoolean(props.getProperty("emailVerified"));
		Boolean emailVerificationRequiredTemp = Boolean.parseBoolean(props.getProperty("emailVerificationRequired"));
		Boolean emailVerificationSentTemp = Boolean.parseBoolean(props.getProperty("emailVerificationSent"));
		emailVerified = emailVerifiedTemp;
		emailVerificationRequired = emailVerificationRequiredTemp;
		emailVerificationSent = emailVerificationSentTemp;
	}
	
	/**
	 * Unlike the Properties constructor, an absent key leaves the field unchanged and only an
	 * empty value clears it. The three email flags are still always overwritten, with a missing
	 * key giving false.
	 */
	void loadFromProperties(Properties props) {
		if (props == null || props.isEmpty()) return;
		String temp = props.getProperty("id");
		if (temp != null) {
			if (temp.isEmpty()) {
				userId = null;
			} else {
				userId = temp;
			}
		}
		temp = props.getProperty("alias");
		if (temp != null) {
			if (temp.isEmpty()) {
				alias = null;
			} else {
				alias = temp;
			}
		}
		temp = props.getProperty("username");
		if (temp != null) {
			if (temp.isEmpty()) {
				username = null;
			} else {
				username = temp;
			}
		}
		temp = props.getProperty("password");
		if (temp != null) {
			if (temp.isEmpty()) {
				password = null;
			} else {
				password = temp;
			}
		}
		temp = props.getProperty("fullName");
		if (temp != null) {
			if (temp.isEmpty()) {
				displayName = null;
			} else {
				displayName = temp;
			}
		}
		temp = props.getProperty("email");
		if (temp != null) {
			if (temp.isEmpty()) {
				email = null;
			} else {
				email = temp;
			}
		}
		temp = props.getProperty("category");
		if (temp != null) {
			if (temp.isEmpty()) {
				category = null;
			} else {
				category = temp;
			}
		}
		
		Boolean emailVerifiedTemp = Boolean.parseBoolean(props.getProperty("emailVerified"));
		Boolean emailVerificationRequiredTemp = Boolean.parseBoolean(props.getProperty("emailVerificationRequired"));
		Boolean emailVerificationSentTemp = Boolean.parseBoolean(props.getProperty("emailVerificationSent"));
		emailVerified = emailVerifiedTemp;
		emailVerificationRequired = emailVerificationRequiredTemp;
		emailVerificationSent = emailVerificationSentTemp;
	}	
	
	/**
	 * The update is dropped when both sides have an id and the ids differ, or both have an alias
	 * and the aliases differ. For example, current id "a" and update id "b" returns with nothing
	 * changed. An update with a null id passes the check and then sets userId to null.
	 */
	void mergeFrom(RenrizaUser userUpdate) {
		if (userUpdate == null) return;
		String temp = userUpdate.userId;
		if (userId != null && !userId.isEmpty() && temp != null) {
			if (!userId.equals(temp)) return;
		}
		temp = userUpdate.alias;
		if (alias != null && !alias.isEmpty() && temp != null) {
			if (!alias.equals(temp)) return;
		}
		userId = userUpdate.userId;
		alias = userUpdate.alias;
		username = userUpdate.username;
		// Password and category change only when the update has a non-empty value. Username, email
		// and the three flags are copied as-is, null included.
		temp = userUpdate.password;
		if (temp != null && !temp.isEmpty()) {
			password = temp;
		}
		temp = userUpdate.displayName;
		if (temp != null && !temp.isEmpty()) {
			// A display name of "none", in any letter case, clears the field instead of storing
			// the text.
			if (temp.equalsIgnoreCase("none")) {
				displayName = null;
			} else {
				displayName = temp;
			}
		}
		email = userUpdate.email;
		temp = userUpdate.category;
		if (temp != null && !temp.isEmpty()) {
			category = temp;
		}
		
		emailVerified = userUpdate.emailVerified;
		emailVerificationRequired = userUpdate.emailVerificationRequired;
		emailVerificationSent = userUpdate.emailVerificationSent;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getUsername() {
		return username;
	}
	
	String getPassword() {
		return password;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public Boolean getKeyEmailVerified() {
		return emailVerified;
	}
	
	public Boolean getKeyEmailVerifyRequired() {
		return emailVerificationRequired;
	}
	
	public Boolean getKeyEmailVerifySent() {
		return emailVerificationSent;
	}
}
