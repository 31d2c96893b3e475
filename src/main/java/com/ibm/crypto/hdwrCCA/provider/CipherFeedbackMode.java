/*
 * Implements cipher feedback (CFB) mode over a wrapped block cipher, so data of any byte length
 * can be encrypted with it. setCipher must run first, because it records the block size and
 * allocates the keystream and register that every later call uses. An init overload then loads the
 * register from a random or supplied IV. Encrypt and decrypt each run the wrapped cipher forward
 * on the register, XOR part of the result with the data and shift the ciphertext back into the
 * register, so state carries across calls until reset restores the IV. Debug tracing wraps each
 * method when a Debug instance exists.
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

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher
{
  private static final String feedbackName;
  private SymmetricCipher cipher;
  /**
   * Scratch output of the wrapped cipher for the current register, sized to one block by
   * setCipher.
   */
  private byte[] keystream;
  /**
   * Shift register holding the ciphertext fed back; it stays null until setCipher, so init, reset,
   * encrypt and decrypt all depend on setCipher having run.
   */
  private byte[] register = null;
  private byte[] iv = null;
  /**
   * -1 marks that no cipher has been set yet.
   */
  private int blockSize = -1;
  /**
   * Bytes of ciphertext fed back per step, so the default is 8 bytes; getFeedbackSize reports it
   * in bits.
   */
  private int feedbackSize = 8;

  private static Debug debug;
  private static String className;

  /**
   * Log labels and exception messages filled by the static block and looked up by index throughout
   * the class.
   */
  private static final String[] strings;
  static
  {
    // Decodes the string table from two encoded runs of length-prefixed segments.
    String[] decoded = new String[36];
    int stringIndex = 0;
    String s = "";
    int length = "".length();
    int offset = 5;
    int start = -1;
    int key = 83;
    boolean lastRun = false;
    while (true)
    {
      start++;
      char[] c = s.substring(start, start + offset).toCharArray();
      int i = 0;
      do
      {
        int mask;
        switch (i % 7) {
          case 0:
            mask = (int)']';
            break;
          case 1:
            mask = (int)'\025';
            break;
          case 2:
            mask = (int)'!';
            break;
          case 3:
            mask = (int)'\027';
            break;
          case 4:
            mask = (int)'|';
            break;
          case 5:
            mask = (int)'F';
            break;
          default:
            mask = (int)'\002';
        }
        c[i] = (char) (c[i] ^ (key ^ mask));
        i++;
      }
      while (i < c.length);

      // Segments are interned and stored in the order they are read, so the indexes used elsewhere
      // depend on that order.
      decoded[(stringIndex++)] = new String(c).intern();
      if ((start += offset) < length)
      {
        offset = s.charAt(start);
        continue;
      }
      // After the second run ends the loop exits; the first run's end only switches to new segment
      // length and key values.
      if (lastRun)
        break;
      s = "";
      length = "".length();
      offset = 38;
      start = -1;
      key = 37;
      lastRun = true;
    }
    strings = decoded;
    feedbackName = strings[26];
    debug = Debug.getInstance(strings[19]);
    className = strings[30];
  }

  CipherFeedbackMode()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[21]);

      debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
    }
  }

  /**
   * The size is taken in bytes; setCipher later lowers it to the block size when it is larger.
   */
  CipherFeedbackMode(int size)
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[22], new Integer(size));
    }

    this.feedbackSize = size;
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
    }
  }

  @Override
  public String getFeedback()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[35]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[27], strings[9]);
    }
    return feedbackName; }
  @Override
  public byte[] getIV() { if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[29]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[0], this.iv);
    }
    return this.iv;
  }

  void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[32], cipher);
    }

    // The assignment inside the condition stores the block size even when the check then fails; a
    // null cipher or a non-positive block size is rejected.
    if ((cipher == null) || ((this.blockSize = cipher.getBlockSize()) <= 0)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[8], strings[15]);
      }
      throw new NoSuchAlgorithmException(strings[14]);
    }
    this.cipher = cipher;
    this.keystream = new byte[this.blockSize];
    this.register = new byte[this.blockSize];
    // Caps feedback at one block, e.g. a 16-byte request on an 8-byte cipher becomes 8, which
    // makes blocks zero in encrypt and decrypt.
    if (this.feedbackSize > this.blockSize)
      this.feedbackSize = this.blockSize;
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
    }
  }

  @Override
  int getBlockSize() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[23], new Integer(this.blockSize));
    }

    return this.blockSize;
  }

  /**
   * Converts bytes to bits, so the default 8 bytes gives 64.
   */
  int getFeedbackSize() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[1], new Integer(this.feedbackSize * 8));
    }

    return this.feedbackSize * 8;
  }

  @Override
  void init(Key key) throws InvalidKeyException {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[12], key);
    }

    // The key goes to the wrapped cipher first, so a bad key throws before any IV is generated.
    this.cipher.init(key);
    SecureRandom random;
    try {
      random = SecureRandom.getInstance(strings[31]);
    } catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[12], e);
      }

      random = new SecureRandom();
    }
    // Each call makes a fresh random one-block IV and copies it into the register; callers read it
    // back through getIV.
    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
    }
  }

  @Override
  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[4], key, params);
    }

    // Only these three spec types supply an IV; any other type, or null, ends in the final else
    // branch.
    if ((params != null) && ((params instanceof IvParameterSpec)))
    {
      this.iv = ((IvParameterSpec)params).getIV();
      if ((this.iv == null) || ((this.iv.length != 8) && (this.iv.length != 16)))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[7]);
        }
        throw new InvalidAlgorithmParameterException(strings[18]);
      }
      // Copies blockSize bytes from the IV, and the wrapped cipher gets only the key here.
      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      this.cipher.init(key);
    }
    else if ((params != null) && ((params instanceof RC5ParameterSpec)))
    {
      this.iv = ((RC5ParameterSpec)params).getIV();
      if ((this.iv == null) || (this.iv.length != 8)) {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[34]);
        }
        throw new InvalidAlgorithmParameterException(strings[28]);
      }

      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      // RC5 and RC2 specs are also passed on to the wrapped cipher, since they carry its own
      // parameters besides the 8-byte IV.
      this.cipher.init(key, params);
    }
    else if ((params != null) && ((params instanceof RC2ParameterSpec)))
    {
      this.iv = ((RC2ParameterSpec)params).getIV();
      if ((this.iv == null) || (this.iv.length != 8)) {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[33]);
        }
        throw new InvalidAlgorithmParameterException(strings[24]);
      }

      System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
      this.cipher.init(key, params);
    } else {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[2]);
      }
      throw new InvalidAlgorithmParameterException(strings[11]);
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
  }

  @Override
  public void reset()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
    }
    // Restores the register to the IV so the next call restarts the feedback chain; it needs a
    // prior init, since iv is null before one.
    System.arraycopy(this.iv, 0, this.register, 0, this.blockSize);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
  }

  @Override
  void encrypt(byte[] in, int offset, int length, byte[] out, int outOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      Object[] dbgobjs = { in, new Integer(offset), new Integer(length), out, new Integer(outOffset) };

      debug.entry(Debug.TYPE_PUBLIC, className, strings[25], dbgobjs);
    }

    // blocks is how many register bytes survive each shift: blockSize 8 and feedbackSize 1 give
    // blocks 7, so each step keeps 7 old bytes and appends 1 ciphertext byte.
    int blocks = this.blockSize - this.feedbackSize;
    int endOffset = offset + length;
    // Splits the input into whole feedback segments and a tail; length 20 with feedbackSize 8
    // gives 2 segments and a 4-byte tail.
    int blockLength = length / this.feedbackSize;
    int tailLength = length % this.feedbackSize;
    // With full-block feedback the whole register is replaced by the ciphertext, so no shift is
    // needed and blockSize equals feedbackSize in this loop.
    if (blocks == 0) {
      while (blockLength > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < this.blockSize; i++) {
          // The ciphertext byte becomes the next register byte; it is computed from in before out
          // is written, so in and out may share the same bytes.
          out[(i + outOffset)] = (this.register[i] = (byte)(this.keystream[i] ^ in[(i + offset)]));
        }
        offset += this.feedbackSize;
        outOffset += this.feedbackSize;
        blockLength--;
      }
      // The tail uses only the first tailLength keystream bytes and overwrites only that much of
      // the register.
      if (tailLength > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < tailLength; i++)
          out[(i + outOffset)] = (this.register[i] = (byte)(this.keystream[i] ^ in[(i + offset)]));
      }
    }
    else {
      while (blockLength > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        // Shifts the register left by feedbackSize after the keystream has been computed from it,
        // freeing the end for the new ciphertext.
        System.arraycopy(this.register, this.feedbackSize, this.register, 0, blocks);
        for (int i = 0; i < this.feedbackSize; i++)
          out[(i + outOffset)] = (this.register[(i + blocks)] = (byte)(this.keystream[i] ^ in[(i + offset)]));
        offset += this.feedbackSize;
        outOffset += this.feedbackSize;
        blockLength--;
      }
      if (tailLength != 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.feedbackSize, this.register, 0, blocks);
        for (int i = 0; i < tailLength; i++)
          out[(i + outOffset)] = (this.register[(i + blocks)] = (byte)(this.keystream[i] ^ in[(i + offset)]));
      }
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[20]);
  }

  @Override
  void decrypt(byte[] in, int offset, int length, byte[] out, int outOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      Object[] dbgobjs = { in, new Integer(offset), new Integer(length), out, new Integer(outOffset) };

      debug.entry(Debug.TYPE_PUBLIC, className, strings[3], dbgobjs);
    }

    // Uses the same segment and tail split as encrypt.
    int blocks = this.blockSize - this.feedbackSize;
    int endOffset = offset + length;
    int blockLength = length / this.feedbackSize;
    int tailLength = length % this.feedbackSize;
    if (blocks == 0) {
      while (blockLength > 0) {
        // Decryption also runs the wrapped cipher forward, since CFB makes its keystream from the
        // register in the encrypt direction only.
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < this.blockSize; i++) {
          // The input is the ciphertext here, so it is what gets fed back; copying it into the
          // register before out is written keeps in-place decryption correct.
          this.register[i] = in[(i + offset)];
          out[(i + outOffset)] = (byte)(in[(i + offset)] ^ this.keystream[i]);
        }
        outOffset += this.feedbackSize;
        offset += this.feedbackSize;
        blockLength--;
      }
      if (tailLength > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int i = 0; i < tailLength; i++) {
          this.register[i] = in[(i + offset)];
          out[(i + outOffset)] = (byte)(in[(i + offset)] ^ this.keystream[i]);
        }
      }
    }
    else {
      while (blockLength > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.feedbackSize, this.register, 0, blocks);
        for (int i = 0; i < this.feedbackSize; i++) {
          // New ciphertext goes after the blocks bytes kept by the shift, matching the order
          // encrypt uses so both sides hold the same register.
          this.register[(i + blocks)] = in[(i + offset)];
          out[(i + outOffset)] = (byte)(in[(i + offset)] ^ this.keystream[i]);
        }
        outOffset += this.feedbackSize;
        offset += this.feedbackSize;
        blockLength--;
      }
      if (tailLength != 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        System.arraycopy(this.register, this.feedbackSize, this.register, 0, blocks);
        for (int i = 0; i < tailLength; i++) {
          // The tail refills only tailLength bytes past the shifted part, as the encrypt tail
          // does.
          this.register[(i + blocks)] = in[(i + offset)];
          out[(i + outOffset)] = (byte)(in[(i + offset)] ^ this.keystream[i]);
        }
      }
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, className, strings[13], strings[16] + out.toString());
      debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
    }
  }
}
