/*
 * Wraps the block cipher passed to setCipher in a chaining mode. Each block is XORed with a
 * register before it is enciphered, and afterwards the register becomes that block's plaintext XOR
 * its ciphertext. setCipher must run first, since it fixes blockSize and allocates the register;
 * an init call then keys the embedded cipher and seeds the register from a random or supplied IV.
 * encrypt and decrypt walk the input one block at a time and carry the register across calls, so
 * consecutive calls continue one chain until reset copies the IV back in. Trace text and all
 * messages come from the STRINGS table built in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class OutputFeedbackCipher extends SymmetricCipher implements FeedbackCipher {
   private static final String FEEDBACK_NAME;
   /**
    * Performs the raw single-block transforms; this class only adds the chaining around them.
    */
   private SymmetricCipher embeddedCipher;
   /**
    * Stays -1 until setCipher succeeds; every loop bound and array copy uses it as the block
    * length.
    */
   private int blockSize = -1;
   /**
    * Starting register value, kept so reset can rewind the chain; null until an init call sets it.
    */
   private byte[] iv = null;
   /**
    * Chaining value carried between blocks and between separate encrypt or decrypt calls; sized to
    * one block by setCipher.
    */
   private byte[] register;
   private static Debug debug;
   private static String className;
   private static final String[] STRINGS;

   @Override
   public String getFeedback() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[24]);
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[23], STRINGS[4]);
      }

      // Returns the same table entry that FEEDBACK_NAME holds.
      return STRINGS[16];
   }

   void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[13], cipher);
      }

      // The assignment inside the test stores blockSize even when it is zero or negative and the
      // call then throws; a null cipher leaves blockSize unchanged.
      if (cipher != null && (this.blockSize = cipher.getBlockSize()) > 0) {
         this.embeddedCipher = cipher;
         this.register = new byte[this.blockSize];
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[26]);
         }

      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, STRINGS[26], STRINGS[1]);
         }

         throw new NoSuchAlgorithmException(STRINGS[15]);
      }
   }

   @Override
   int getBlockSize() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[18]);
         debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[14], this.blockSize);
      }

      return this.blockSize;
   }

   @Override
   public byte[] getIV() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[12]);
         debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[25], this.iv);
      }

      // Returns the stored array itself, not a copy.
      return this.iv;
   }

   @Override
   void init(Key key) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[2], key);
      }

      // setCipher must already have run, or embeddedCipher and register are still null here.
      this.embeddedCipher.init(key);
      SecureRandom random = null;

      try {
         // A named generator is tried first, with the platform default SecureRandom used if that
         // algorithm is unavailable.
         random = SecureRandom.getInstance(STRINGS[21]);
      } catch (NoSuchAlgorithmException e) {
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[2], e);
         }

         random = new SecureRandom();
      }

      // A fresh random IV is drawn on every keying without parameters, so a caller must read getIV
      // afterwards to decrypt the result.
      this.iv = new byte[this.blockSize];
      random.nextBytes(this.iv);
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[2]);
      }

   }

   @Override
   void init(Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[6], key, algorithmParameterSpec);
      }

      this.embeddedCipher.init(key);
      if (algorithmParameterSpec != null && algorithmParameterSpec instanceof IvParameterSpec) {
         this.iv = ((IvParameterSpec)algorithmParameterSpec).getIV();
         // Only an IV of exactly 8 bytes is accepted; any other length, or a parameter that is not
         // an IvParameterSpec, raises InvalidAlgorithmParameterException.
         if (this.iv != null && this.iv.length == 8) {
            System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[2]);
            }

         } else {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, STRINGS[2], STRINGS[3]);
            }

            throw new InvalidAlgorithmParameterException(STRINGS[7]);
         }
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, STRINGS[2], STRINGS[8]);
         }

         throw new InvalidAlgorithmParameterException(STRINGS[11]);
      }
   }

   @Override
   public void reset() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[22]);
      }

      // Rewinds the chain so the next encrypt or decrypt starts from the IV again; before any
      // init, iv is null and arraycopy throws NullPointerException.
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[10]);
      }

   }

   @Override
   void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws IllegalBlockSizeException {
      // Each pass consumes a whole block, so 16 input bytes with an 8-byte block take exactly two
      // passes.
      int end = inOffset + inLength;
      if (debug != null) {
         Object[] args = new Object[]{in, new Integer(inOffset), new Integer(inLength), out, new Integer(outOffset)};
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[17], args);
      }

      while(inOffset < end) {
         // The plaintext is copied before any output is written because in and out may be the same
         // array, and the register update below still needs it.
         byte[] plainBlock = Arrays.copyOfRange(in, inOffset, inOffset + this.blockSize);
         for(int i = 0; i < this.blockSize; ++i) {
            // Example with 8-byte blocks: the first block enciphers IV ^ P1 to give C1, the
            // register becomes P1 ^ C1, and the second block then enciphers P1 ^ C1 ^ P2.
            this.register[i] ^= in[i + inOffset];
         }

         this.embeddedCipher.encrypt(this.register, 0, this.blockSize, out, outOffset);

         // the next block is chained with plaintext XOR ciphertext
         for(int j = 0; j < this.blockSize; ++j) {
            this.register[j] = (byte)(plainBlock[j] ^ out[j + outOffset]);
         }

         inOffset += this.blockSize;
         outOffset += this.blockSize;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[20]);
      }

   }

   @Override
   void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws IllegalBlockSizeException {
      int end = inOffset + inLength;
      if (debug != null) {
         Object[] args = new Object[]{in, new Integer(inOffset), new Integer(inLength), out, new Integer(outOffset)};
         debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[0], args);
      }

      while(inOffset < end) {
         // The ciphertext is saved first because decrypting in place would overwrite it before the
         // register update.
         byte[] cipherBlock = Arrays.copyOfRange(in, inOffset, inOffset + this.blockSize);
         this.embeddedCipher.decrypt(in, inOffset, this.blockSize, out, outOffset);

         for(int i = 0; i < this.blockSize; ++i) {
            // Undoes the pre-encryption XOR: D(C1) ^ IV yields P1, and on the next block D(C2) ^
            // (P1 ^ C1) yields P2.
            out[i + outOffset] ^= this.register[i];
         }

         // the next block is chained with plaintext XOR ciphertext
         for(int j = 0; j < this.blockSize; ++j) {
            // Mirrors the update in encrypt, so both sides hold the same register after every
            // block.
            this.register[j] = (byte)(out[j + outOffset] ^ cipherBlock[j]);
         }

         inOffset += this.blockSize;
         outOffset += this.blockSize;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[19]);
      }

   }

   // Decodes the string table used for trace and error messages.
   static {
      // Entries are filled in order. Each chunk's length is read from the character just after the
      // previous chunk, and each character is XORed with the key combined with one of seven masks
      // chosen by its position in the chunk.
      String[] decoded = new String[27];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int chunkLength = 7;
      int position = -1;
      int key = 65;
      boolean lastPart = false;

      while(true) {
         ++position;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 122;
               break;
            case 1:
               mask = 92;
               break;
            case 2:
               mask = 18;
               break;
            case 3:
               mask = 57;
               break;
            case 4:
               mask = 7;
               break;
            case 5:
               mask = 54;
               break;
            default:
               mask = 117;
            }

            chars[index] = (char)(chars[index] ^ (key ^ mask));
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         position += chunkLength;
         if (position < packedLength) {
            chunkLength = packed.charAt(position);
            continue;
         }

         // Two packed sources are read in turn, each with its own key and first chunk length;
         // lastPart ends the loop after the second.
         if (lastPart) {
            break;
         }

         packed = "";
         packedLength = packed.length();
         chunkLength = 5;
         position = -1;
         key = 70;
         lastPart = true;
      }

      STRINGS = decoded;
      // debug and className are assigned only after STRINGS exists because both read from it, and
      // every trace call uses them.
      FEEDBACK_NAME = STRINGS[16];
      debug = Debug.getInstance(STRINGS[5]);
      className = STRINGS[9];
   }
}
