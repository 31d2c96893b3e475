/*
 * Runs cipher-block-chaining mode over another block cipher supplied through setCipher. On
 * encryption, each plaintext block is XORed into a chaining buffer, that buffer is encrypted, and
 * the resulting ciphertext becomes the next chaining value. Decryption reverses this, XORing each
 * decrypted block with the previous ciphertext block or the IV. The calls must run in order:
 * setCipher, then one of the init methods, then encrypt or decrypt. The chaining buffer persists
 * across calls, so consecutive encrypt or decrypt calls continue one message until reset or init
 * restores it to the IV. Debug tracing runs only when a debug channel was obtained.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherBlockChaining
  extends SymmetricCipher
  implements FeedbackCipher
{
  /**
   * Holds the same table entry that getFeedback returns.
   */
  private static final String feedback;
  private SymmetricCipher cipher;
  private byte[] iv = null;
  /**
   * Stays -1 until setCipher succeeds; it sets the length of every IV copy and the step of both
   * block loops.
   */
  private int blockSize = -1;
  /**
   * Holds the IV or the last ciphertext block, and is overwritten in place on every block.
   */
  private byte[] chainBuffer;
  private static Debug debug;
  private static String debugName;
  private static final String[] strings;

  static
  {
    // Decodes the string table from two packed strings of length-prefixed, XOR-masked chunks.
    String[] arrayOfString = new String[29];

    int i = 0;
    String str = "";

    int j = "".length();
    int k = -1;

    char c = '\004';
    int key = 96;
    boolean lastPart = false;
    while (true) {
      k++;
      char[] arrayOfChar = str.substring(k, k + c).toCharArray();
      int n = 0;
      do {
        int mask;
        switch (n % 7) {
          case 0:
            mask = 101;
            break;
          case 1:
            mask = 27;
            break;
          case 2:
            mask = 58;
            break;
          case 3:
            mask = 123;
            break;
          case 4:
            mask = 7;
            break;
          case 5:
            mask = 115;
            break;
          default:
            mask = 72;
            break;
        }
        arrayOfChar[n] = (char) (arrayOfChar[n] ^ (key ^ mask));
        n++;
      } while (n < arrayOfChar.length);
      arrayOfString[(i++)] = new String(arrayOfChar).intern();
      if ((k += c) < j) {
        c = str.charAt(k);
      } else if (!lastPart) {
        str = "";
        j = "".length();
        c = '\f';
        k = -1;
        key = 35;
        lastPart = true;
      } else {
        break;
      }
    }
    // Every debug label, message and algorithm name below is read from this table by fixed index,
    // including feedback, the debug channel and debugName.
    strings = arrayOfString;
    feedback = strings[20];
    debug = Debug.getInstance(strings[5]);
    debugName = strings[7];
  }

  @Override
  public String getFeedback()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[21]);
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[25], strings[4]);
    }
    return strings[20];
  }

  /**
   * Must run before init, because init copies the IV into chainBuffer, which is allocated here. A
   * null cipher throws before its block size is read. A non-positive size also throws, but by then
   * blockSize has already been assigned inside the condition.
   */
  void setCipher(SymmetricCipher paramSymmetricCipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[17], paramSymmetricCipher);
    }

    if ((paramSymmetricCipher == null) || ((this.blockSize = paramSymmetricCipher.getBlockSize()) <= 0)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugName, strings[16], strings[8]);
      }

      throw new NoSuchAlgorithmException(strings[3]);
    }this.cipher = paramSymmetricCipher;
    this.chainBuffer = new byte[this.blockSize];

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[16]);
  }

  /**
   * Returns -1 if setCipher has not succeeded.
   */
  @Override
  int getBlockSize()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[15]);
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[27], this.blockSize);
    }

    return this.blockSize;
  }

  /**
   * Returns the stored array itself, so the caller shares it with reset.
   */
  @Override
  public byte[] getIV() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[12]);
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[23], this.iv);
    }

    return this.iv;
  }

  /**
   * The inner cipher is keyed first. Then a fresh random IV of blockSize bytes is drawn from the
   * named SecureRandom algorithm, or from the default SecureRandom if that algorithm is
   * unavailable.
   */
  @Override
  void init(Key paramKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[0], paramKey);
    }

    this.cipher.init(paramKey);

    SecureRandom localSecureRandom = null;
    try {
      localSecureRandom = SecureRandom.getInstance(strings[28]);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[6], localNoSuchAlgorithmException);
      }

      localSecureRandom = new SecureRandom();
    }

    this.iv = new byte[this.blockSize];
    localSecureRandom.nextBytes(this.iv);

    // The first block of the next operation is chained with the new IV.
    System.arraycopy(this.iv, 0, this.chainBuffer, 0, this.blockSize);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[6]);
  }

  /**
   * An IvParameterSpec must carry an 8- or 16-byte IV, while RC5 and RC2 specs must carry exactly
   * 8 bytes. A null spec or any other type throws InvalidAlgorithmParameterException. In every
   * branch, blockSize bytes of the IV are copied into the chaining buffer.
   */
  @Override
  void init(Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[6], paramKey, paramAlgorithmParameterSpec);
    }

    if ((paramAlgorithmParameterSpec != null) && ((paramAlgorithmParameterSpec instanceof IvParameterSpec))) {
      IvParameterSpec localIvParameterSpec = (IvParameterSpec)paramAlgorithmParameterSpec;

      this.iv = localIvParameterSpec.getIV();

      if ((this.iv == null) || 
        ((this.iv.length != 8) && 
        (this.iv.length != 16))) {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, strings[6], strings[19]);
        }
        throw new InvalidAlgorithmParameterException(strings[1]); }
      System.arraycopy(this.iv, 0, this.chainBuffer, 0, this.blockSize);

      // Only the key goes to the inner cipher here, because the IV is handled by this chaining
      // layer.
      this.cipher.init(paramKey);
    }
    else
    {
      if (((paramAlgorithmParameterSpec != null) && ((paramAlgorithmParameterSpec instanceof RC5ParameterSpec))) || (
        (paramAlgorithmParameterSpec != null) && ((paramAlgorithmParameterSpec instanceof RC2ParameterSpec))))
      {
        if ((paramAlgorithmParameterSpec instanceof RC5ParameterSpec)) {
          this.iv = ((RC5ParameterSpec)paramAlgorithmParameterSpec).getIV();

          if ((this.iv == null) || 
            (this.iv.length != 8)) {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, debugName, strings[6], strings[11]);
            }
            throw new InvalidAlgorithmParameterException(strings[10]); }
          System.arraycopy(this.iv, 0, this.chainBuffer, 0, this.blockSize);
          // The whole spec is passed on because an RC5 spec also carries cipher settings such as
          // rounds and word size.
          this.cipher.init(paramKey, paramAlgorithmParameterSpec);
        }
        else
        {
          this.iv = ((RC2ParameterSpec)paramAlgorithmParameterSpec).getIV();

          if ((this.iv == null) || 
            (this.iv.length != 8)) {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, debugName, strings[6], strings[10]);
            }
            throw new InvalidAlgorithmParameterException(strings[10]); }
          System.arraycopy(this.iv, 0, this.chainBuffer, 0, this.blockSize);
          // The RC2 spec is passed through as well, since it also carries the effective key bits.
          this.cipher.init(paramKey, paramAlgorithmParameterSpec); } 
      }
      else { if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName, strings[6], strings[9]);
        }
        throw new InvalidAlgorithmParameterException(strings[13]); } 
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[6]);
  }

  /**
   * Restores the chain to the IV so the next call starts a new message, which requires that an
   * init method has already stored an IV.
   */
  @Override
  public void reset()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[22]);
    }

    System.arraycopy(this.iv, 0, this.chainBuffer, 0, this.blockSize);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[14]);
  }

  /**
   * Processes whole blocks from inOff until inOff plus length, so the length must be a multiple of
   * blockSize. For example, with blockSize 8 and length 16 the loop runs at input offsets 0 and 8
   * and writes output at outOff and outOff plus 8.
   */
  @Override
  public void encrypt(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws IllegalBlockSizeException
  {
    int i = paramInt1 + paramInt2;

    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1), new Integer(paramInt2), paramArrayOfByte2, new Integer(paramInt3) };

      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[24], arrayOfObject);
    }

    while (paramInt1 < i) {
      // After this loop the buffer holds the plaintext XOR the previous ciphertext, or the IV for
      // the first block, which is what CBC encrypts.
      for (int j = 0; j < this.blockSize; j++)
        this.chainBuffer[j] = ((byte)(this.chainBuffer[j] ^ paramArrayOfByte1[(j + paramInt1)]));
      this.cipher.encrypt(this.chainBuffer, 0, this.blockSize, paramArrayOfByte2, paramInt3);

      // The next block is chained with the ciphertext of this block.
      System.arraycopy(paramArrayOfByte2, paramInt3, this.chainBuffer, 0, this.blockSize);
      paramInt1 += this.blockSize;
      paramInt3 += this.blockSize;
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[26]);
  }

  @Override
  public void decrypt(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws IllegalBlockSizeException
  {
    // Uses the same whole-block loop as encrypt, with the same multiple-of-blockSize requirement.
    int i = paramInt1 + paramInt2;

    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1), new Integer(paramInt2), paramArrayOfByte2, new Integer(paramInt3) };

      debug.entry(Debug.TYPE_PUBLIC, debugName, strings[2], arrayOfObject);
    }

    // The ciphertext block is saved before decrypting because input and output may be the same
    // array, and the original ciphertext is still needed as the next chain value.
    byte[] cipherBlock = new byte[this.blockSize];
    while (paramInt1 < i) {
      System.arraycopy(paramArrayOfByte1, paramInt1, cipherBlock, 0, this.blockSize);
      this.cipher.decrypt(paramArrayOfByte1, paramInt1, this.blockSize, paramArrayOfByte2, paramInt3);

      // XORing with the previous ciphertext block, or the IV for the first block, turns the raw
      // decryption into plaintext.
      for (int j = 0; j < this.blockSize; j++) {
        paramArrayOfByte2[(j + paramInt3)] = ((byte)(paramArrayOfByte2[(j + paramInt3)] ^ this.chainBuffer[j]));
      }
      // The saved ciphertext, not the output, becomes the chain value for the next block.
      System.arraycopy(cipherBlock, 0, this.chainBuffer, 0, this.blockSize);
      paramInt3 += this.blockSize;
      paramInt1 += this.blockSize;
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, debugName, strings[18]);
  }
}
