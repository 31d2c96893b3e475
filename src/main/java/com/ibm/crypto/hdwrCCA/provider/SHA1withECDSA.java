package com.ibm.crypto.hdwrCCA.provider;

import java.security.NoSuchAlgorithmException;

/**
 * This class encapsulates the Elliptic Curve Digital Signature Algorithm
 * using SHA1 as the digest and ECDSA for the signature.
 */
public final class SHA1withECDSA extends SHAwithECDSA
{
   private final static String reservedName;
   
   private final static String reservedAltName;

   private static final String[] strings;

   /**
    * debug facility using the debug.jar functions.
    */
   private static Debug debug;
   private static String debugTag;

   /**
    * Construct a new SHA1withECDSA instance.
    *
    * @exception NoSuchAlgorithmException
    */
   public SHA1withECDSA() throws NoSuchAlgorithmException
   {
      super(
           strings[0],
           strings[3]);
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugTag, strings[5]);
      }
   }

   static {
      String[] decoded = new String[7];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      char chunkLength = '\r';
      int pos = -1;
      // the packed text holds chunks, each followed by the length of the next one
      while (true) {
         pos++;
         decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 86);
         pos += chunkLength;
         if (pos >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(pos);
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\r';
      pos = -1;
      while (true) {
         pos++;
         decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 27);
         pos += chunkLength;
         if (pos >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(pos);
      }
   	strings = decoded;
   	reservedName = strings[6];
   	reservedAltName = strings[4];
    debug = Debug.getInstance(strings[1]);
    debugTag = strings[2];
   }

   /**
    * Decodes one chunk of packed text by XOR with a position-dependent key.
    */
   private static String decode(String chunk, int keyBase)
   {
      char[] chars = chunk.toCharArray();
      int index = 0;
      do {
         int key;
         switch (index % 7) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 107;
            break;
         case 2:
            key = 29;
            break;
         case 3:
            key = 19;
            break;
         case 4:
            key = 46;
            break;
         case 5:
            key = 15;
            break;
         default:
            key = 9;
            break;
         }
         chars[index] = (char) (chars[index] ^ (keyBase ^ key));
         index++;
      } while (index < chars.length);
      return new String(chars).intern();
   }
}
