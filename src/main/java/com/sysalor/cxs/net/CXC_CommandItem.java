package com.sysalor.cxs.net;

import java.io.UnsupportedEncodingException;

/**
 * One item of the command vector built from a server packet. Type 1 is text, 2 binary data, 3 a
 * video segment and 4 an audio segment. The item holds its own copy of the given range.
 */
public class CXC_CommandItem
{
   private byte[] dataBuf;
   private int type;

   public CXC_CommandItem(byte[] buf, int off, int len, int type)
   {
      dataBuf = new byte[len];
      System.arraycopy(buf, off, dataBuf, 0, len);
      this.type = type;
   }

   public int getType()
   {
      return type;
   }

   public byte[] getDataBuf()
   {
      return dataBuf;
   }

   public int getOffset()
   {
      return 0;
   }

   public int getLength()
   {
      return dataBuf.length;
   }

   @Override
   public String toString()
   {
      try
      {
         return new String(dataBuf, "UTF-8");
      }
      catch(UnsupportedEncodingException e)
      {
         return new String(dataBuf);
      }
   }
}
