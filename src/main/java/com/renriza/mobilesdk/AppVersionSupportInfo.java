/*
 * Pairs the running version's support record with the record of a newer version, and stores the
 * pair as encrypted JSON. Serialization uses the default Gson from JsonMapper, and encryption uses
 * AesUtility with the key from getArchiveKey. The string form and the byte-array form each have
 * their own restore method, and a value is restored with the method that matches how it was
 * archived. Empty or failed results come back as null rather than as empty values.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.util.AesUtility;

import java.io.UnsupportedEncodingException;

public class AppVersionSupportInfo {

    @Expose
    @SerializedName("currentVersion") private AppVersionInfo currentVersion;

    @Expose
    @SerializedName("newVersion") private AppVersionInfo newVersion;

    public AppVersionInfo getCurrentVersion() {
        return currentVersion;
    }

    public AppVersionInfo getNewVersion() {
        return newVersion;
    }

    /**
     * Serializes both version records, including any status already rewritten by
     * AppVersionInfo.getStatus, then encrypts the JSON text. An empty result becomes null.
     */
    public String archivedString() {
        String archivedString = null;
        String jsonString = JsonMapper.getDefaultGson().toJson(this);
        if(jsonString != null && !jsonString.isEmpty()) {
            String key = getArchiveKey();
            archivedString = AesUtility.encryptedString(jsonString, key);

            if(archivedString == null || archivedString.isEmpty()) {
                archivedString = null;
            }
        }
        return archivedString;
    }

    /**
     * Same as archivedString, but encrypts the UTF-8 bytes of the JSON. The Java platform always
     * supports UTF-8, so the catch is not expected to run.
     */
    public byte[] archivedData() {
        byte[] result = null;
        String jsonString = JsonMapper.getDefaultGson().toJson(this);
        if(jsonString != null && !jsonString.isEmpty()) {
            try {
                byte[] archiveEncoded = jsonString.getBytes("UTF-8");
                String key = getArchiveKey();
                result = AesUtility.encryptedData(archiveEncoded, key);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(result == null || result.length == 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns null for null or empty input, or when decryption yields nothing. Malformed JSON
     * makes Gson's fromJson throw, and that exception is not caught here.
     */
    public static AppVersionSupportInfo infoFromArchivedString(String archivedString) {

        AppVersionSupportInfo info = null;

        if(archivedString != null && !archivedString.isEmpty()) {

            String key = getArchiveKey();
            String jsonString = AesUtility.decryptedString(archivedString, key);

            if(jsonString != null && !jsonString.isEmpty()) {
                Gson gson = JsonMapper.getDefaultGson();
                info = gson.fromJson(jsonString, AppVersionSupportInfo.class);
            }
        }
        return info;
    }

    /**
     * Byte-array counterpart of infoFromArchivedString. It decodes the decrypted bytes as UTF-8
     * before parsing them.
     */
    public static AppVersionSupportInfo infoFromArchivedData(byte[] archivedData) {

        AppVersionSupportInfo info = null;

        if(archivedData != null && archivedData.length != 0) {
            String key = getArchiveKey();
            byte[] decrypted = AesUtility.decryptedData(archivedData, key);
            if(decrypted != null && decrypted.length != 0) {
                try {
                    String jsonString = new String(decrypted, "UTF-8");
                    Gson gson = JsonMapper.getDefaultGson();
                    info = gson.fromJson(jsonString, AppVersionSupportInfo.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    /**
     * Both archive methods and both restore methods take their key from here, so values archived
     * earlier can only be restored while this key stays the same.
     */
    private static String getArchiveKey() {
        return "ARCHIVE_KEY_PLACEHOLDER_32_CHARS";
    }
}
