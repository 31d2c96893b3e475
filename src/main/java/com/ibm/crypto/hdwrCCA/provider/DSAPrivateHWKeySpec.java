/*
 * Holds the inputs for a hardware-backed DSA private key: a copied label, the DSA domain
 * parameters p, q and g, and a DSAKeyHWAttributes object built in the constructor from the
 * sensitivity byte. The constructor and every getter write entry and exit trace records through a
 * shared static Debug instance whenever one is present, taking message text from a static table
 * filled in the class initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

public class DSAPrivateHWKeySpec implements KeySpec 
{
   private byte[] label;
   // key attributes
   private DSAKeyHWAttributes attributes = null;

   private DSAParameterSpec paramSpec;


   /**
    * Creates a new DSAPrivateHWKeySpec
    * @param label  label for key
    * @param paramSpec  key specification of keys p, q, and g
    * @param sensitive whether the private key is sensitive
    */
   public DSAPrivateHWKeySpec(byte[] label, DSAParameterSpec paramSpec, byte sensitive)
   {
      if (debug != null) {
         Object[] logArguments = { label, paramSpec, new Byte(sensitive) };
         debug.entry(Debug.TYPE_PUBLIC, className, messages[6], logArguments);
      }
      // The label is cloned so that later changes to the caller's array do not reach this spec; a
      // null label throws NullPointerException at this point.
      this.label = (byte[])label.clone();
      if(sensitive != (byte)0x0)
         this.attributes = new DSAKeyHWAttributes((byte)0x0,
                 (byte)3);
      else
         this.attributes = new DSAKeyHWAttributes((byte)sensitive,
                 (byte)3);


      // The parameter spec is kept by reference, not copied, so getDSAParamSpec returns the
      // caller's own object.
      this.paramSpec = paramSpec;
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, messages[0]);
      }
   }

   
   public byte[] getLabel() { 
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, messages[4]);
      }
      // A fresh clone is made on each call, so callers can never alter the stored label through
      // the returned array.
      byte[] returnValue = (byte[])label.clone();
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, messages[9], returnValue);
      }
      return returnValue;
   }

   public DSAKeyHWAttributes getAttributes()
   {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, messages[7]);
      }
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, messages[8], attributes);
      }
      // The same attributes object is returned to every caller.
      return attributes;
   }

   public DSAParameterSpec getDSAParamSpec() { 
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, messages[3]);
      }
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, messages[1], paramSpec);
      }
      return paramSpec; 
   }


   //inserted for alternate debugging: writes trace entries
   private static Debug debug;
   private static String className;
   //messages
   private static final String messages[];

   // decodes the message table, then sets up tracing
   static
   {
      // The table has exactly ten slots, matching trace indexes 0 to 9 used above; decoding more
      // segments than that would overflow the array.
      String[] decoded = new String[10];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int segmentLength = 19;
      int position = -1;
      int key = 71;
      boolean secondPart = false;
      // Each pass takes one segment starting at position and XORs every char with key combined
      // with a mask picked by the char's index modulo 7. The char right after a segment gives the
      // next segment's length. When the first text runs out, the loop switches to a second text
      // with its own key and first length, and it stops once that text is also used up.
      while (true) {
         position++;
         char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch (index % 7) {
               case 0:
                  mask = 44;
                  break;
               case 1:
                  mask = 6;
                  break;
               case 2:
                  mask = 32;
                  break;
               case 3:
                  mask = 57;
                  break;
               case 4:
                  mask = 9;
                  break;
               case 5:
                  mask = 2;
                  break;
               default:
                  mask = 51;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         decoded[count++] = new String(chars).intern();
         position += segmentLength;
         if (position < encodedLength) {
            segmentLength = encoded.charAt(position);
            continue;
         }
         if (secondPart) {
            break;
         }
         encoded = "";
         encodedLength = encoded.length();
         segmentLength = 13;
         position = -1;
         key = 125;
         secondPart = true;
      }
      messages = decoded;
      // Every trace call in the class is guarded by debug != null, so a null result here simply
      // turns tracing off.
      debug = Debug.getInstance(messages[2]);
      className = messages[5];
   }
}
