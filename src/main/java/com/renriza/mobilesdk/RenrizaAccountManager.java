/*
 * Stores one account's username and password in the app's default shared preferences under the
 * keys "uname" and "pwd", passing each value through the encryptor before writing and after
 * reading. init must run before getInstance returns anything but null, and each call to init
 * replaces the shared instance and its encryptor. Every read or write also needs
 * SdkConfig.prepareSdk to have set the app context first: without it the getters return null and
 * the writers do nothing.
 */
package com.renriza.mobilesdk;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renriza.util.RenrizaEncryptor;

public class RenrizaAccountManager {

	/**
	 * Set only by init, so it stays null until init is called.
	 */
	private static RenrizaAccountManager instance;
	
	public static void init(String partnerId) {
		instance = new RenrizaAccountManager(partnerId);
	}
	public static RenrizaAccountManager getInstance() {
		return instance;
	}
	
	private RenrizaEncryptor encryptor;
	
	private RenrizaAccountManager(String partnerId) {
		encryptor = new RenrizaEncryptor(partnerId);
	}
	
	public String getUsername() {
		// Stays "" when the key is absent or decryption throws, so callers see "" for "nothing
		// stored" and null only for "SDK not prepared".
		String ret = ""; 
		SharedPreferences mPrefs;
		
		if (SdkConfig.getAppContext() == null) {
			return null; 
		}

		try {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
			if (mPrefs.contains("uname")) {
				ret = encryptor.decrypt(mPrefs.getString("uname", ""));
			} 
		} catch (Exception e) {
			// ret is assigned only after decrypt returns, so this returns "" on any failure.
			return ret;
		}
		
		return ret;
	}
	
	public String getPassword() {
		String ret = ""; 
		SharedPreferences mPrefs;
		
		if (SdkConfig.getAppContext() == null) {
			return null; 
		}

		try {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
			if (mPrefs.contains("pwd")) {
				ret = encryptor.decrypt(mPrefs.getString("pwd", ""));
			}
		} catch (Exception e) {
			// pass
		}

		return ret;
	}
	
	/**
	 * Nothing is written when username is null. A null password leaves any stored "pwd" in place
	 * next to the new username.
	 */
	public void saveAccount(String username, String password) {
		SharedPreferences mPrefs;
		SharedPreferences.Editor editor; 
		
		if (SdkConfig.getAppContext() == null) {
			return;
		}
		
		if (username != null) {
			try {
				mPrefs = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
				editor = mPrefs.edit();
				editor.putString("uname", encryptor.encrypt(username));
				if (password != null) {
					editor.putString("pwd", encryptor.encrypt(password));
				}
				// commit writes synchronously; if either encrypt call throws first, the editor is
				// dropped and neither key changes.
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void clearAccount() {
		SharedPreferences mPrefs;
		SharedPreferences.Editor editor; 
		
		if (SdkConfig.getAppContext() == null) {
			return;
		}
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
		editor = mPrefs.edit();
		// Both keys are removed in one commit, so they are cleared together.
		editor.remove("uname");
		editor.remove("pwd");
		editor.commit();
	}
	
	public RenrizaEncryptor getEncryptor() {
		return encryptor;
	}
}
