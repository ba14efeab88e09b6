/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding under a 16-byte key,
 * putting a fresh random 16-byte IV in front of each ciphertext so decrypt can read it back from
 * the same buffer. Both directions return null instead of throwing on a wrong key length or a
 * cipher failure.
 */
package com.renriza.im;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtility {


   /**
    * Source characters for IV bytes, so each IV byte is one of these 62 ASCII letters and digits.
    */
   private static byte[] alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes();

   private static byte[] generateIv() {
      // SecureRandom picks each of the 16 bytes, giving every encryption a fresh IV.
      Random rand = new SecureRandom();
      byte[] iv = new byte[16];
      for (int i = 0; i <iv.length ; i++) {
         iv[i] = alphabet[rand.nextInt(alphabet.length)];
      }
      return iv;
   }


   public static byte[] encrypt(byte[] key, byte[] buffer){
      return encrypt(key,buffer,0,buffer.length);
   }

   public static byte[] encrypt(byte[] key, byte[] buffer,int offset,int len) {

      byte[] result = null;

      // Only 16-byte keys, that is AES-128, are accepted; any other length returns null.
      if ( key.length != 16){
         return result;
      }

      SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
      byte[] iv = generateIv();
      IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
         byte[] r = cipher.doFinal(buffer,offset,len);

         if ( r!=null && r.length >0 ){
            // Output is the IV followed by the ciphertext, which padding rounds up to the next
            // multiple of 16: 20 input bytes give 32 cipher bytes and 48 bytes in all.
            result = new byte[iv.length + r.length];
            System.arraycopy(iv,0,result,0,iv.length);
            System.arraycopy(r,0,result,iv.length,r.length);
         }


      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      } catch (NoSuchPaddingException e) {
         e.printStackTrace();
      } catch (InvalidKeyException e) {
         e.printStackTrace();
      } catch (InvalidAlgorithmParameterException e) {
         e.printStackTrace();
      } catch (IllegalBlockSizeException e) {
         e.printStackTrace();
      } catch (BadPaddingException e) {
         e.printStackTrace();
      }

      return result;
   }


   public static byte[] decrypt(byte[] key,byte[] encrypted){
      return decrypt(key,encrypted,0,encrypted.length);
   }

   public static byte[] decrypt(byte[] key, byte[] encrypted,int offset,int len) {

      if ( key.length != 16){
         return null;
      }

      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
         // The first 16 bytes at offset are the IV and len counts them, so the ciphertext is the
         // len minus 16 bytes after them; a len below 16 fails and returns null.
         IvParameterSpec ivspec = new IvParameterSpec(encrypted,offset,16);

         cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
         return cipher.doFinal(encrypted,offset+16,len-16);
      }catch (BadPaddingException e){
         e.printStackTrace();
      }catch (Exception e){
         e.printStackTrace();
      }

      return null;
   }




}
