/*
 * Converts between Java strings and bytes, and between two byte charsets, using two flags read
 * from system properties once when the class loads. encodeString and decodeBytes use the custom
 * charset if the override flag is set, else Latin-1 if the mode flag is set, and otherwise throw.
 * The conversion methods decode bytes in one charset and re-encode them in the other. The checked
 * variants convert only what LabelUtils.isValidLabel accepts. Every method logs entry and exit
 * through debugLog when it is not null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class CharsetConverter {
   /**
    * Set only in the static initializer, so it stays fixed for the life of the class.
    */
   private static boolean iso88591Mode;
   /**
    * Takes precedence over iso88591Mode in encodeString and decodeBytes.
    */
   private static boolean encodingOverride;
   // The charset ISO-8859-1 is also known as Latin-1.
   protected static final Charset latin1Charset;
   /**
    * Resolved by name at class load; if Charset.forName rejects the name, class initialization
    * fails.
    */
   protected static final Charset customCharset;
   protected static final Charset utf8Charset;
   /**
    * May be null; every use is guarded by a null check.
    */
   private static Debug debugLog;
   private static String debugSource;
   /**
    * Entries are used by their position in decode order, so the decode order must not change.
    */
   private static final String[] strings;

   static {
      // Decode the string table: length-prefixed chunks, each XOR-ed with a per-part key.
      String[] decoded = new String[20];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      // The first chunk's length is a fixed constant; every later length is read from the
      // character after the previous chunk.
      int chunkLength = 'S';
      int key = 2;
      boolean secondPart = false;
      int pos = -1;
      while (true) {
         // Steps past the length character, or from -1 to 0 at the start of a part, before reading
         // the chunk.
         pos++;
         char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            // The mask cycles with period 7 over each character's position within the chunk.
            switch (index % 7) {
               case 0:
                  mask = 65;
                  break;
               case 1:
                  mask = 21;
                  break;
               case 2:
                  mask = 125;
                  break;
               case 3:
                  mask = 117;
                  break;
               case 4:
                  mask = 87;
                  break;
               case 5:
                  mask = 52;
                  break;
               default:
                  mask = 38;
                  break;
            }
            // With key 2, position 0 is XOR-ed with 65 ^ 2 = 67, and position 7 uses the same
            // value again.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         // Interned so that equal decoded strings share one instance.
         decoded[count++] = new String(chars).intern();
         pos += chunkLength;
         // More data remains, so the character at pos gives the next chunk's length.
         if (pos < encodedLength) {
            chunkLength = encoded.charAt(pos);
            continue;
         }
         // Both parts are done, so decoding stops.
         if (secondPart) {
            break;
         }
         // Starts the second part with its own source, first chunk length and key.
         encoded = "";
         encodedLength = encoded.length();
         chunkLength = 16;
         pos = -1;
         key = 12;
         secondPart = true;
      }
      strings = decoded;

      // The property must be set, because equals is called directly on the result of getProperty.
      iso88591Mode = System.getProperty(strings[17]).equals(strings[10]);
      encodingOverride = System.getProperty(strings[3]).equals(strings[9]);
      latin1Charset = StandardCharsets.ISO_8859_1;
      customCharset = Charset.forName(strings[4]);
      utf8Charset = StandardCharsets.UTF_8;
      debugLog = Debug.getInstance(strings[7]);
      debugSource = strings[1];
   }

   protected static boolean getIso88591Mode() {
      return iso88591Mode;
   }

   protected static boolean getEncodingOverride() {
      return encodingOverride;
   }

   protected static byte[] encodeString(String inString) {
      final byte[] retval;

      if (debugLog != null) {
         debugLog.entry(Debug.TYPE_PUBLIC, debugSource, strings[16], inString);
      }
      // When both flags are true, the custom charset wins.
      if (encodingOverride) {
         retval = inString.getBytes(customCharset);
      } else if (iso88591Mode) {
         retval = inString.getBytes(latin1Charset);
      } else {
         // If neither flag is set, no charset is chosen and the call fails; the exception is
         // logged before it is thrown.
         RuntimeException e = new RuntimeException(strings[0]);
         if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, strings[18], e);
            debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[18]);
         }
         throw e;
      }

      if (debugLog != null) {
         debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[18], retval);
      }
      return (retval);
   }

   protected static String decodeBytes(byte[] inBytes) {
      final String retval;

      if (debugLog != null) {
         debugLog.entry(Debug.TYPE_PUBLIC, debugSource, strings[2], inBytes);
      }
      // Uses the same precedence as encodeString, so a round trip uses one charset.
      if (encodingOverride) {
         retval = new String(inBytes, customCharset);
      } else if (iso88591Mode) {
         retval = new String(inBytes, latin1Charset);
      } else {
         RuntimeException e = new RuntimeException(strings[13]);
         if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, strings[15], e);
            debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[15]);
         }
         throw e;
      }
      if (debugLog != null) {
         debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[15], retval);
      }
      return (retval);
   }

   protected static byte[] convertLatin1ToCustom(byte[] in) {
      return convertCharset(in, latin1Charset, customCharset);
   }

   protected static byte[] convertCustomToLatin1(byte[] in) {
      return convertCharset(in, customCharset, latin1Charset);
   }

   /**
    * Builds an intermediate String, so bytes that cannot be mapped get the charsets' default
    * replacement instead of raising an error.
    */
   private static byte[] convertCharset(byte[] in, Charset sourceCS, Charset targetCS) {
      final byte[] retval;
      final byte[] mybytes = in;
      final Charset source = sourceCS;
      final Charset target = targetCS;

      if (debugLog != null) {
         Object[] args = {in, sourceCS.displayName(), targetCS.displayName()};
         debugLog.entry(Debug.TYPE_PUBLIC, debugSource, strings[14], args);
      }
      // A null input is returned as null without conversion.
      if (in == null) {
         if (debugLog != null) {
            debugLog.text(Debug.TYPE_PUBLIC, debugSource, strings[12], strings[8]);
            debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[12], in);
         }
         return in;
      }
      final String temp = new String(mybytes, source);
      if (debugLog != null) {
         debugLog.text(Debug.TYPE_PUBLIC, debugSource, strings[12], strings[6] + temp + "");
      }
      retval = temp.getBytes(target);

      if (debugLog != null) {
         debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[12], retval);
      }
      return retval;
   }

   protected static byte[] convertCustomToLatin1Checked(byte[] in) {
      return convertCharsetChecked(in, customCharset, latin1Charset);
   }

   protected static byte[] convertLatin1ToCustomChecked(byte[] in) {
      return convertCharsetChecked(in, latin1Charset, customCharset);
   }

   private static byte[] convertCharsetChecked(byte[] in, Charset sourceCS, Charset targetCS) {
      if (debugLog != null) {
         Object[] args = {in, sourceCS.displayName(), targetCS.displayName()};
         debugLog.entry(Debug.TYPE_PUBLIC, debugSource, strings[5], args);
      }
      // A rejected label is returned unchanged as the same array, not converted.
      if (!LabelUtils.isValidLabel(in, sourceCS)) {
         if (debugLog != null) {
            debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[11], strings[19]);
         }
         return in;
      }
      final byte[] retval = convertCharset(in, sourceCS, targetCS);
      if (debugLog != null) {
         debugLog.exit(Debug.TYPE_PUBLIC, debugSource, strings[11], retval);
      }
      return (retval);
   }
}
