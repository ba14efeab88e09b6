/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, for both strings and raw byte
 * arrays, and every public method goes through transform. Strings become UTF-8 bytes before
 * encryption and are returned as Android Base64; decryption reverses both steps. Missing input, a
 * bad key or any cipher failure gives null instead of an exception.
 */
package com.renriza.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtility {

	public static String encryptedString(String inputString, String secretKey){
		if (inputString == null || inputString.isEmpty() ||
				secretKey == null || secretKey.isEmpty()) {
			return null;
		}
		
		String result =  null;
		try {
			byte[] inputBytes = inputString.getBytes("UTF-8");
			byte[] outputBytes = transform(inputBytes, secretKey, Cipher.ENCRYPT_MODE);
            if (outputBytes != null) {
                // Trace: a 5-byte input pads to one 16-byte block, which encodes to 24 Base64
                // characters. The DEFAULT flag also adds a line terminator, which Base64.decode in
                // decryptedString accepts.
                result = Base64.encodeToString(outputBytes, Base64.DEFAULT);
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        return result;
	}
	
	public static String decryptedString(String inputString, String secretKey){
		if (inputString == null || inputString.isEmpty() ||
				secretKey == null || secretKey.isEmpty()) {
			return null;
		}
		
        String outputString = null;
        try {
        	byte[] inputBytes = Base64.decode(inputString, Base64.DEFAULT);
        	
        	byte[] outputBytes = transform(inputBytes, secretKey, Cipher.DECRYPT_MODE);
            if (outputBytes != null) {
                outputString = new String(outputBytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
        
        return outputString;
	}
	
	/**
	 * Unlike encryptedString, an empty array is accepted and encrypts to one full 16-byte padding
	 * block.
	 */
	public static byte[] encryptedData(byte[] inputData, String secretKey){
		if (secretKey == null || secretKey.isEmpty() ||
				inputData == null) {
			return null;
		}
		
		return transform(inputData, secretKey, Cipher.ENCRYPT_MODE);
	}
	
	public static byte[] decryptedData(byte[] inputData, String secretKey){
		if (secretKey == null || secretKey.isEmpty() ||
				inputData == null) {
			return null;
		}
		
		return transform(inputData, secretKey, Cipher.DECRYPT_MODE);
	}
	
	/**
	 * The UTF-8 bytes of the key string are the AES key, so they must number 16, 24 or 32. Any
	 * other length makes init throw, which is caught and gives null. The IV is the same 16 zero
	 * bytes in both directions, so decrypting needs only the key. A mode other than encrypt or
	 * decrypt skips the switch and returns null.
	 */
	private static byte[] transform(byte[] inputData, String secretKey, int mode){
		if (secretKey == null || secretKey.isEmpty() ||
				inputData == null) {
			return null;
		}
		
		byte[] outputData = null;
        switch (mode) {
            case Cipher.ENCRYPT_MODE:
            case Cipher.DECRYPT_MODE:

                byte[] iv = new byte[16];

                IvParameterSpec apparams = new IvParameterSpec(iv);
                try {
                	SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
					Cipher aesCMSPadding = Cipher.getInstance("AES/CBC/PKCS5Padding");
					aesCMSPadding.init(mode, skeySpec, apparams);
					outputData = aesCMSPadding.doFinal(inputData);
				} catch (Exception e) {
					e.printStackTrace();
				}

                break;
        }
        
        return outputData;
	}
}
