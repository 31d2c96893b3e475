/*
 * Builds a secret key from a password held in a PBEKeySpec, PKCS5DerivedKeySpec or SecretKeySpec,
 * keeping it as one byte per printable ASCII character along with an algorithm name. The
 * constructor validates and converts the password, getEncoded and equals work on that byte array,
 * and hashCode and equals both fold algorithm case so equal keys hash alike. A static block fills
 * a string table used for messages, trace labels and the serialized field names. Every tracing
 * call is guarded by a null check on the shared Debug instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey {
   /**
    * Password bytes, each in 32..126; cleared and set to null by finalize.
    */
   private byte[] key;
   /**
    * Algorithm name passed to the constructor, or a default from the table after deserialization.
    */
   private String type;
   static final long serialVersionUID = 6550714301310581595L;
   /**
    * Tracing is off when this is null.
    */
   private static Debug debug;
   private static String className;
   private static final String[] strings;

   static {
      // Unpacks the length-prefixed, XOR-masked string table from two packed strings.
      String[] table = new String[33];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      int segmentLength = '\t';
      int position = -1;
      int xorKey = 102;
      boolean secondPart = false;

      while (true) {
         position++;
         // Each segment is decoded on its own, and its length is read from the character just
         // before it.
         char[] chars = packed.substring(position, position + segmentLength).toCharArray();
         int index = 0;
         do {
            int mask;
            // The mask cycles with a period of 7 over the segment's character index and is
            // combined with the pass-specific xorKey.
            switch (index % 7) {
            case 0:
               mask = 37;
               break;
            case 1:
               mask = 85;
               break;
            case 2:
               mask = 56;
               break;
            case 3:
               mask = 125;
               break;
            case 4:
               mask = 75;
               break;
            case 5:
               mask = 81;
               break;
            default:
               mask = 36;
               break;
            }

            chars[index] = (char)(chars[index] ^ (xorKey ^ mask));
            index++;
         } while (index < chars.length);

         table[count++] = new String(chars).intern();
         // The character after a segment gives the next segment's length, so position moves past
         // the segment and then past that length character.
         if ((position += segmentLength) < packedLength) {
            segmentLength = packed.charAt(position);
            continue;
         }

         // The second pass reuses the same loop with its own packed text, starting length and
         // xorKey, and the loop ends once that pass is used up.
         if (secondPart) {
            break;
         }

         secondPart = true;
         packed = "";
         packedLength = "".length();
         segmentLength = '\b';
         position = -1;
         xorKey = 122;
      }

      strings = table;
      debug = Debug.getInstance(strings[0]);
      className = strings[15];
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public PBEKey(KeySpec spec, String type) throws InvalidKeySpecException {
      try {
         if(debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8], spec, type);
         }

         // Any spec other than these three types is rejected before a password is read.
         if(!(spec instanceof PBEKeySpec) && !(spec instanceof PKCS5DerivedKeySpec)) {
            if(!(spec instanceof SecretKeySpec)) {
               if(debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[5]);
               }

               throw new InvalidKeySpecException(strings[13]);
            }
         }

         char[] password = null;
         if(spec instanceof PBEKeySpec) {
            password = ((PBEKeySpec)spec).getPassword();
         }

         if(spec instanceof PKCS5DerivedKeySpec) {
            password = ((PKCS5DerivedKeySpec)spec).getPassword();
         }

         if(spec instanceof SecretKeySpec) {
            // Latin-1 maps each byte to one char from 0 to 255, so the range check below rejects
            // bytes outside printable ASCII instead of mis-decoding them.
            String text = new String(((SecretKeySpec)spec).getEncoded(), CharsetConverter.latin1Charset);
            password = text.toCharArray();
         }

         if(password == null) {
            if(debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[20]);
            }

            throw new InvalidKeySpecException(strings[32]);
         }

         // Only printable ASCII characters are accepted.
         for(int i = 0; i < password.length; ++i) {
            if(password[i] < 32 || password[i] > 126) {
               if(debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[3]);
               }

               throw new InvalidKeySpecException(strings[26]);
            }
         }

         this.key = new byte[password.length];

         for(int i = 0; i < password.length; ++i) {
            // After the check every char is at most 126, so the mask leaves it unchanged: 'A' (65)
            // becomes byte 65.
            this.key[i] = (byte)(password[i] & 127);
         }

         // Overwrites the char array so the password does not stay in it after the bytes are
         // built.
         Arrays.fill(password, ' ');
         this.type = type;
         if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public byte[] getEncoded() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[21]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[6], this.key.clone());
      }

      // Returns a copy so callers cannot change the stored key.
      return this.key.clone();
   }

   @Override
   public String getAlgorithm() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[29]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[28], this.type);
      }

      return this.type;
   }

   @Override
   public String getFormat() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[30]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[19], strings[11]);
      }

      return strings[4];
   }

   @Override
   public int hashCode() {
      int hash = 0;
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[31]);
      }

      // The loop starts at 1, so the first byte has no effect: {10,20,30} gives 20*1 + 30*2 = 80.
      for(int i = 1; i < this.key.length; ++i) {
         hash += this.key[i] * i;
      }

      // Lowercasing keeps the hash consistent with the case-insensitive algorithm match in equals.
      hash ^= this.getAlgorithm().toLowerCase().hashCode();
      if(debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[23], hash);
      }

      return hash;
   }

   @Override
   public boolean equals(Object other) {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[12]);
      }

      if(other == this) {
         if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[9], true);
         }

         return true;
      } else if(!(other instanceof SecretKey)) {
         if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[17], false);
         }

         return false;
      } else {
         SecretKey that = (SecretKey)other;
         // False only when the names differ ignoring case, the other's uppercased name is not the
         // table's special name, and this key's type does not pair with an other name starting
         // with that special name.
         if(!that.getAlgorithm().equalsIgnoreCase(this.type) && !that.getAlgorithm().toUpperCase().equals(strings[14]) && (!this.type.equals(strings[14]) || !that.getAlgorithm().toUpperCase().startsWith(strings[14]))) {
            if(debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[18], false);
            }

            return false;
         } else {
            byte[] thatEncoded = that.getEncoded();
            boolean result = Arrays.equals(this.key, thatEncoded);
            // Zeroes the array returned by the other key once it has been compared.
            Arrays.fill(thatEncoded, (byte)0);
            if(debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[10], result);
            }

            return result;
         }
      }
   }

   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      try {
         if(debug != null) {
            debug.entry(8192L, className, strings[7], stream);
         }

         ObjectInputStream.GetField fields = stream.readFields();
         this.key = (byte[])fields.get(strings[27], (Object)null);
         // Cloning keeps this key from sharing the array read from the stream.
         this.key = this.key.clone();
         this.type = (String)fields.get(strings[22], (Object)null);
         // Streams without a type field get the default algorithm name.
         if(this.type == null) {
            this.type = strings[25];
         }

         if(debug != null) {
            debug.exit(8192L, className, strings[1]);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   protected void finalize() {
      if(debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[16]);
      }

      // Null check keeps repeated finalization from failing.
      if(this.key != null) {
         Arrays.fill(this.key, (byte)0);
         this.key = null;
      }

      if(debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
      }

   }
}
