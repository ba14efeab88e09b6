/*
 * Pairs a billing response code with readable text from IabHelper.getResponseDesc. Code 0 is the
 * only success; every other code is a failure.
 */
package com.renriza.inappbilling;

public class IabResult {
   int responseCode;
   String message;

   public IabResult(int response, String message) {
      this.responseCode = response;
      // A null or whitespace-only message is replaced by the description alone. Otherwise the
      // description is appended in parentheses after the message.
      if (message != null && message.trim().length() != 0) {
         this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
      } else {
         this.message = IabHelper.getResponseDesc(response);
      }

   }

   public int getResponse() {
      return this.responseCode;
   }

   public String getMessage() {
      return this.message;
   }

   public boolean isSuccess() {
      return this.responseCode == 0;
   }

   public boolean isFailure() {
      return !this.isSuccess();
   }

   public String toString() {
      return "IabResult: " + this.getMessage();
   }
}
