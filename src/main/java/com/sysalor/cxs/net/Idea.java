package com.sysalor.cxs.net;

/**
 * The IDEA implementation used for CX_SECURITY_IDEA sessions. This build carries no IDEA key,
 * so no instance is ever valid and sessions use SSL or no encryption.
 */
public class Idea
{
   public static void initLib()
   {
   }

   public Idea()
   {
   }

   public boolean isValid()
   {
      return false;
   }
}
