package com.renriza.inappbilling;

public class IabHelper {

   private static final String[] RESPONSE_DESCRIPTIONS = {
         "0:OK",
         "1:User Canceled",
         "2:Service Unavailable",
         "3:Billing Unavailable",
         "4:Item unavailable",
         "5:Developer Error",
         "6:Error",
         "7:Item Already Owned",
         "8:Item not owned"
   };

   /**
    * Text for an in-app billing response code, e.g. "1:User Canceled". Codes outside the known
    * range give "<code>:Unknown".
    */
   public static String getResponseDesc(int code) {
      if (code < 0 || code >= RESPONSE_DESCRIPTIONS.length) {
         return code + ":Unknown";
      }
      return RESPONSE_DESCRIPTIONS[code];
   }
}
