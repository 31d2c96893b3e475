/*
 * Runs output feedback mode on top of a block cipher supplied through setCipher. The wrapped
 * cipher repeatedly encrypts a shift register, and its output is XORed with the data as a
 * keystream. setCipher must run before either init, because it sets the block size and allocates
 * the register and keystream buffers that init, reset, encrypt and decrypt all use. init stores an
 * IV, either random or taken from an IvParameterSpec, and loads it into the register; reset loads
 * it again to restart the keystream. The register is fed from the keystream rather than from the
 * data, so encrypt and decrypt perform the same computation.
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

class OfbCipher extends SymmetricCipher implements FeedbackCipher
{
  private static final String feedbackName;
  /**
   * One block of wrapped-cipher output per step; only its first feedbackBytes bytes, or fewer on a
   * trailing partial segment, are used.
   */
  private byte[] keystream;
  /**
   * Input to the wrapped cipher for each keystream step. It is loaded from iv by init and reset,
   * then advanced by encrypt and decrypt, so it carries the stream position from one call to the
   * next.
   */
  private byte[] shiftRegister = null;
  private SymmetricCipher cipher;
  private byte[] iv = null;
  /**
   * Stays -1 until setCipher copies the wrapped cipher's block size.
   */
  private int blockSize = -1;
  /**
   * Keystream bytes used per cipher call and fed back into the register. It is 8 unless the
   * constructor supplies another value, and setCipher lowers it to blockSize when it is larger.
   */
  private int feedbackBytes = 8;
  private static Debug debug;
  private static String debugClassName;
  /**
   * Filled by the static initializer; its entries supply trace text, exception messages and names.
   */
  private static final String[] strings;
  
  OfbCipher()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[35]);
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[35]);
    }
  }
  
  /**
   * The value is stored unchecked here; setCipher later caps it, for example 16 with an 8-byte
   * block becomes 8.
   */
  OfbCipher(int feedbackBytes)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[18], new Integer(feedbackBytes));
    }
    this.feedbackBytes = feedbackBytes;
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[35]);
    }
  }
  
  @Override
  public String getFeedback()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[36]);
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[5], strings[34]);
    }
    return feedbackName;
  }
  
  @Override
  public byte[] getIV()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[17]);
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[26], this.iv);
    }
    return this.iv;
  }
  
  /**
   * Rejects a null cipher, or one reporting a block size of zero or less, with
   * NoSuchAlgorithmException; otherwise it sizes both working buffers to one block.
   */
  void setCipher(SymmetricCipher cipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[29], cipher);
    }
    if ((cipher == null) || ((this.blockSize = cipher.getBlockSize()) <= 0))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[11], strings[27]);
      }
      throw new NoSuchAlgorithmException(strings[23]);
    }
    this.cipher = cipher;
    this.keystream = new byte[this.blockSize];
    this.shiftRegister = new byte[this.blockSize];
    if (this.feedbackBytes > this.blockSize) {
      this.feedbackBytes = this.blockSize;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[11]);
    }
  }
  
  @Override
  int getBlockSize()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[1]);
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[10], new Integer(this.blockSize));
    }
    return this.blockSize;
  }
  
  /**
   * Reports the feedback width in bits, for example 8 feedback bytes give 64.
   */
  int getFeedbackBits()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[8]);
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[33], new Integer(this.feedbackBytes * 8));
    }
    return this.feedbackBytes * 8;
  }
  
  @Override
  void init(Key key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[20], key);
    }
    // For a key whose format matches this table entry, the wrapped cipher is not initialised here;
    // any other key is passed on to it.
    if (!key.getFormat().equalsIgnoreCase(strings[12])) {
      this.cipher.init(key);
    }
    SecureRandom random = null;
    // Tries the named SecureRandom algorithm first and falls back to the default constructor, so
    // an unavailable algorithm does not make init fail.
    try
    {
      random = SecureRandom.getInstance(strings[32]);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[25], e);
      }
      random = new SecureRandom();
    }
    // A fresh random one-block IV is drawn on every call and loaded into the register; getIV is
    // the only way to obtain it for replaying the keystream later.
    this.iv = new byte[this.blockSize];
    random.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[25]);
    }
  }
  
  @Override
  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[25], key, params);
    }
    if (key == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[28]);
      }
      throw new InvalidKeyException(strings[39]);
    }
    // Keys in either of two table formats skip the wrapped cipher's init; every other key
    // initialises it.
    if (!key.getFormat().equalsIgnoreCase(strings[14]) && !key.getFormat().equalsIgnoreCase(strings[37])) {
      this.cipher.init(key);
    }
    if (params != null) {
      if ((params instanceof IvParameterSpec))
      {
        IvParameterSpec ivSpec = (IvParameterSpec)params;
        this.iv = ivSpec.getIV();
        // The IV length is checked against the key type: DES and DESede keys need 8 bytes and AES
        // keys need 16. Other key types are only traced, not checked.
        if (((key instanceof DESKey)) || ((key instanceof DESedeKey)))
        {
          if ((this.iv == null) || (this.iv.length != 8))
          {
            if (debug != null)
            {
              if (this.iv != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[3] + this.iv.length);
              } else {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[2]);
              }
            }
            throw new InvalidAlgorithmParameterException(strings[30]);
          }
        }
        else if ((key instanceof AESKey))
        {
          if ((this.iv == null) || (this.iv.length != 16))
          {
            if (debug != null)
            {
              if (this.iv != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[16] + this.iv.length);
              } else {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[13]);
              }
            }
            throw new InvalidAlgorithmParameterException(strings[9]);
          }
        }
        else if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[7] + key.getAlgorithm());
        }
        // Loading the IV into the register makes the next cipher call produce the first keystream
        // block.
        System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
        if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[25]);
        }
        return;
      }
    }
    // Reached when params is null or is not an IvParameterSpec; this overload has no random-IV
    // fallback.
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[25], strings[21]);
    }
    throw new InvalidAlgorithmParameterException(strings[0]);
  }
  
  @Override
  public void reset()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
    }
    // Restores the register from the stored IV, so the next encrypt or decrypt replays the
    // keystream from its start; it needs a prior init.
    System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[15]);
    }
  }
  
  @Override
  void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null)
    {
      Object[] args = new Object[] { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[40], args);
    }
    // shift counts the register bytes kept at each step. Example: block 16, feedbackBytes 8,
    // inputLen 20 gives shift 8, two full segments and a remainder of 4, so three cipher calls.
    int shift = this.blockSize - this.feedbackBytes;
    int end = inputOffset + inputLen;
    int segments = inputLen / this.feedbackBytes;
    int remainder = inputLen % this.feedbackBytes;
    int i;
    if (shift == 0)
    {
      // the whole register is replaced by each keystream segment
      while (segments > 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        // The loop runs blockSize bytes, which equals feedbackBytes here because shift is 0, so
        // the offsets advance in step.
        for (i = 0; i < this.blockSize; i++)
        {
          byte value = (byte)(this.keystream[i] ^ input[(i + inputOffset)]);
          output[(i + outputOffset)] = value;
          this.shiftRegister[i] = this.keystream[i];
        }
        inputOffset += this.feedbackBytes;
        outputOffset += this.feedbackBytes;
        segments--;
      }
      // A trailing partial segment uses only the first remainder keystream bytes and discards the
      // rest, so the next call begins a new cipher block rather than resuming this one.
      if (remainder > 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        for (i = 0; i < remainder; i++)
        {
          byte value = (byte)(this.keystream[i] ^ input[(i + inputOffset)]);
          output[(i + outputOffset)] = value;
          this.shiftRegister[i] = this.keystream[i];
        }
      }
    }
    else
    {
      // the register is shifted left and the keystream segment appended
      while (segments > 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        // Moves register bytes feedbackBytes to blockSize-1 to the front before new keystream
        // bytes fill the last feedbackBytes positions; with block 16 and 8 feedback bytes, old
        // bytes 8..15 move to 0..7.
        System.arraycopy(this.shiftRegister, this.feedbackBytes, this.shiftRegister, 0, shift);
        for (i = 0; i < this.feedbackBytes; i++)
        {
          byte value = (byte)(this.keystream[i] ^ input[(i + inputOffset)]);
          output[(i + outputOffset)] = value;
          this.shiftRegister[(i + shift)] = this.keystream[i];
        }
        inputOffset += this.feedbackBytes;
        outputOffset += this.feedbackBytes;
        segments--;
      }
      if (remainder != 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        // The register still shifts by the full feedbackBytes, but only remainder bytes of its
        // tail are overwritten; the other tail bytes keep what was shifted into them.
        System.arraycopy(this.shiftRegister, this.feedbackBytes, this.shiftRegister, 0, shift);
        for (i = 0; i < remainder; i++)
        {
          byte value = (byte)(this.keystream[i] ^ input[(i + inputOffset)]);
          output[(i + outputOffset)] = value;
          this.shiftRegister[(i + shift)] = this.keystream[i];
        }
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[31]);
    }
  }
  
  /**
   * Performs the same steps as encrypt, because the keystream depends only on the register.
   * Decrypting ciphertext therefore restores the plaintext when the register starts from the same
   * IV and the calls use the same lengths.
   */
  @Override
  void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    if (debug != null)
    {
      Object[] args = new Object[] { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[24], args);
    }
    int shift = this.blockSize - this.feedbackBytes;
    int end = inputOffset + inputLen;
    int segments = inputLen / this.feedbackBytes;
    int remainder = inputLen % this.feedbackBytes;
    int i;
    if (shift == 0)
    {
      while (segments > 0)
      {
        // The wrapped cipher always runs in its encrypt direction; only its output is XORed with
        // the input.
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        for (i = 0; i < this.blockSize; i++)
        {
          this.shiftRegister[i] = this.keystream[i];
          output[(i + outputOffset)] = ((byte)(input[(i + inputOffset)] ^ this.keystream[i]));
        }
        outputOffset += this.feedbackBytes;
        inputOffset += this.feedbackBytes;
        segments--;
      }
      if (remainder > 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        for (i = 0; i < remainder; i++)
        {
          this.shiftRegister[i] = this.keystream[i];
          output[(i + outputOffset)] = ((byte)(input[(i + inputOffset)] ^ this.keystream[i]));
        }
      }
    }
    else
    {
      while (segments > 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        System.arraycopy(this.shiftRegister, this.feedbackBytes, this.shiftRegister, 0, shift);
        for (i = 0; i < this.feedbackBytes; i++)
        {
          this.shiftRegister[(i + shift)] = this.keystream[i];
          output[(i + outputOffset)] = ((byte)(input[(i + inputOffset)] ^ this.keystream[i]));
        }
        outputOffset += this.feedbackBytes;
        inputOffset += this.feedbackBytes;
        segments--;
      }
      if (remainder != 0)
      {
        this.cipher.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
        System.arraycopy(this.shiftRegister, this.feedbackBytes, this.shiftRegister, 0, shift);
        for (i = 0; i < remainder; i++)
        {
          this.shiftRegister[(i + shift)] = this.keystream[i];
          output[(i + outputOffset)] = ((byte)(input[(i + inputOffset)] ^ this.keystream[i]));
        }
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[38]);
    }
  }
  
  static {
    // decodes the string table: length-prefixed parts, each XORed with a key and a 7-entry mask
    String[] decoded = new String[41];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char partLength = '!';
    // Starting at -1 lets the increment at the top of the loop step past each part's length
    // character; for the first part that step lands on index 0.
    int position = -1;
    int key = 66;
    boolean lastPart = false;
    for (;;)
    {
      position++;
      char[] chars = packed.substring(position, position + partLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
        case 0: 
          mask = 99;
          break;
        case 1: 
          mask = 6;
          break;
        case 2: 
          mask = 75;
          break;
        case 3: 
          mask = 47;
          break;
        case 4: 
          mask = 42;
          break;
        case 5: 
          mask = 127;
          break;
        default: 
          mask = 37;
        }
        // The XOR value combines the block key with a mask that repeats every seven characters of
        // a part.
        chars[index] = ((char)(chars[index] ^ (key ^ mask)));
        index++;
      } while (index < chars.length);
      // Each decoded part is interned and stored in the next free table slot, in order.
      decoded[(count++)] = new String(chars).intern();
      // When characters remain, the one after this part gives the next part's length.
      if ((position += partLength) < packedLength)
      {
        partLength = packed.charAt(position);
        continue;
      }
      // After the first block ends, the loop switches to the second block with its own key and
      // length; after the second block it stops.
      if (lastPart) {
        break;
      }
      // the second block is decoded with another key
      packed = "";
      packedLength = "".length();
      partLength = '\026';
      position = -1;
      key = 93;
      lastPart = true;
    }
    strings = decoded;
    
    // The mode name, the debug instance and the trace class name all come from the finished table,
    // so they are set only after decoding completes.
    feedbackName = strings[19];
    debug = Debug.getInstance(strings[4]);
    debugClassName = strings[22];
  }
}
