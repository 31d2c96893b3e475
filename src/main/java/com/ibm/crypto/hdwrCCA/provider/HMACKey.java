/*
 * HMACKey is a secret key that holds no HMAC key bytes, only a label naming an entry in a CKDS,
 * padded by LabelUtils.padLabel in CharsetConverter.customCharset. fromString converts a label
 * string to bytes and builds the key with a fixed key type from the class string table. The
 * constructor rejects a wrong type or an empty label. getEncoded returns a copy of the label only
 * for the key type in strings[3], and equals and hashCode are built on that copy. readObject
 * re-checks the type after deserialization, and finalize zeroes the label; every method traces
 * through debug only when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class HMACKey implements SecretKey
{
  /**
   * Set once from Debug.getInstance in the static initializer; when null, each method skips all
   * tracing.
   */
  private static Debug debug;

  private static final long serialVersionUID = -7066594197346167064L;
  /**
   * Compared case-insensitively in equals, and upper-cased in hashCode to match.
   */
  private final String algorithm;
  /**
   * Returned as the key format, and it gates getEncoded, getLabelString and readObject.
   */
  private final String keyType;
  /**
   * Holds the padded label, not the raw input; it is not final because readObject replaces it with
   * a copy and finalize nulls it.
   */
  private byte[] ckdsLabel;

  /**
   * The label string is encoded with the provider's custom charset before the constructor
   * validates and pads it.
   */
  static HMACKey fromString(String hmacsha1, String ckdsLabel)
    throws InvalidKeyException
  {
    return new HMACKey(hmacsha1, strings[3], ckdsLabel.getBytes(CharsetConverter.customCharset));
  }

  private HMACKey(String hmacsha1, String ckds, byte[] label)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] arrayOfObject = { hmacsha1, ckds, label };
      debug.entry(Debug.TYPE_PUBLIC, className, strings[2], arrayOfObject);
    }
    // The type is checked first, so a wrong type is reported even when the label is also empty.
    if (!(strings[27].equals(ckds))) {
      InvalidKeyException iKEx = new InvalidKeyException(strings[11]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[8], iKEx);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
      }
      throw iKEx;
    }

    // A null or zero-length label is rejected before padding, so ckdsLabel is never built from
    // empty input.
    if ((null == label) || (0 == label.length)) {
      InvalidKeyException iKEx = new InvalidKeyException(strings[1]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[8], iKEx);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
      }
      throw iKEx;
    }
    this.algorithm = hmacsha1;
    this.keyType = ckds;
    this.ckdsLabel = LabelUtils.padLabel(label, CharsetConverter.customCharset);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
  }

  @Override
  public String getAlgorithm()
  {
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[22], this.algorithm);
    }

    return this.algorithm;
  }

  @Override
  public String getFormat()
  {
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[17], this.keyType);
    }

    return this.keyType;
  }

  @Override
  public byte[] getEncoded()
  {
    byte[] retval = null;
    // For any other key type, retval stays null. The clone means callers, including equals when it
    // zeroes its arrays, cannot alter the stored label.
    if (strings[3].equals(this.keyType)) {
      retval = (byte[])this.ckdsLabel.clone();
    }
    if (debug != null)
    {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[12], retval);
    }

    return retval;
  }

  public String getLabelString() throws InvalidKeyException {
    // The label is only meaningful for the key type that getEncoded exposes, so other types fail
    // here rather than returning text.
    if (!(strings[3].equals(this.keyType))) {
      InvalidKeyException iKEx = new InvalidKeyException(strings[13]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[10], iKEx);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
      }
      throw iKEx;
    }
    // The padded label is decoded, so the returned string includes any padding that padLabel
    // added.
    String label = new String(this.ckdsLabel, CharsetConverter.customCharset);

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[9], label);
    }

    return label;
  }

  public void deleteCKDSEntry() throws InvalidKeyException {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[26]);
    }
    // The key passes itself, so the entry that is removed is found from this key's own label and
    // type.
    SymmetricKeyUtils.deleteCKDSEntry(this);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[25]);
  }

  @Override
  public int hashCode()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
    }
    int result = 0;
    // The hash works on the encoded label copy, so two keys that equals treats as equal hash
    // alike.
    byte[] keyValue = getEncoded();
    // The loop starts at 1, so byte 0 adds nothing. For label bytes {9, 2, 3}, the sum is 2*1 +
    // 3*2 = 8 before the XOR with the algorithm hash.
    for (int i = 1; i < keyValue.length; ++i) {
      result += keyValue[i] * i;
    }
    // The name is upper-cased so that names differing only in case, which equals accepts, give the
    // same hash.
    result ^= this.algorithm.toUpperCase().hashCode();

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[21], result);
    }

    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[20], obj);
    }

    boolean returnValue = false;

    if (this == obj) {
      returnValue = true;

      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[30], returnValue);
      }
      return returnValue;
    }

    if (!(obj instanceof HMACKey)) {
      if (debug != null)
      {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[0], returnValue);
      }
      return returnValue;
    }

    // Identity and type checks run before these casts, so the casts cannot fail.
    String thisAlgorithm = ((HMACKey)obj).getAlgorithm();
    if (!(thisAlgorithm.equalsIgnoreCase(this.algorithm))) {
      if (debug != null)
      {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[24], returnValue);
      }
      return returnValue;
    }

    String thisFormat = ((HMACKey)obj).getFormat();
    // The format is compared exactly, unlike the algorithm, which ignores case.
    if (!(thisFormat.equals(this.keyType))) {
      if (debug != null)
      {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[19], returnValue);
      }
      return returnValue;
    }

    byte[] thisEncoded = (byte[])null;
    byte[] thatEncoded = (byte[])null;
    try {
      thisEncoded = getEncoded();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[14], e);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[28], false);
      }

      return returnValue;
    }
    try {
      thatEncoded = ((HMACKey)obj).getEncoded();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[31], false);
      }

      return returnValue;
    }
    // Both arrays are fresh clones from getEncoded, so zeroing them below leaves both keys' stored
    // labels intact.
    boolean returnValue2 = Arrays.equals(thisEncoded, thatEncoded);

    Arrays.fill(thisEncoded, (byte)0);
    Arrays.fill(thatEncoded, (byte)0);

    return returnValue2;
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINER, className, strings[18], s);
    }

    // The default read restores all three instance fields before the key type is checked.
    s.defaultReadObject();

    if (!(strings[3].equals(this.keyType))) {
      InvalidObjectException ioEx = new InvalidObjectException(strings[4]);
      if (debug != null) {
        debug.exception(Debug.TYPE_FINER, className, strings[29], ioEx);
        debug.exit(Debug.TYPE_FINER, className, strings[29]);
      }

      throw ioEx;
    }
    // The copy gives this key its own array rather than one that other objects read from the same
    // stream could also reference.
    this.ckdsLabel = ((byte[])this.ckdsLabel.clone());

    if (debug != null)
      debug.exit(Debug.TYPE_FINER, className, strings[29]);
  }

  @Override
  protected void finalize()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
    }
    // The null check keeps a second call, or a key that never got a label, from failing; the bytes
    // are zeroed before the reference is dropped.
    if (null != this.ckdsLabel) {
      Arrays.fill(this.ckdsLabel, (byte)0);
      this.ckdsLabel = null;
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
  }

  private static String className;
  private static final String[] strings;

  // decodes the obfuscated string table: two blocks, each a run of
  // segments where the char after a segment gives the next segment's length
  static
  {
    String[] as = new String[32];
    int i = 0;
    String s = "";
    int j = "".length();
    int k = 7;
    int n = -1;
    int i1 = 57;
    boolean secondBlock = false;
    while (true) {
      n++;
      char[] chars = s.substring(n, n + k).toCharArray();
      int i5 = 0;
      do {
        int mask;
        switch (i5 % 7) {
          case 0: mask = 75; break;
          case 1: mask = 49; break;
          case 2: mask = 111; break;
          case 3: mask = 51; break;
          case 4: mask = 92; break;
          case 5: mask = 107; break;
          default: mask = 85; break;
        }
        chars[i5] = (char)(chars[i5] ^ (i1 ^ mask));
        i5++;
      } while (i5 < chars.length);
      as[(i++)] = new String(chars).intern();
      if ((n += k) < j) {
        k = s.charAt(n);
        continue;
      }
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      s = "";
      j = "".length();
      k = 7;
      n = -1;
      i1 = 36;
    }
    strings = as;

    // The tracer and the class name used in every trace call both come from the decoded table, so
    // they are set only after the table is built.
    debug = Debug.getInstance(strings[23]);
    className = strings[5];
  }
}
