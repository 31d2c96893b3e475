package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 *
 * Hashed Message Authentication Code (MAC) implementation.
 *
 */


public final class HmacMD2
extends javax.crypto.MacSpi 
implements Cloneable {

  private MessageDigest digest;

  /**
   * Inner padding content accumulated from a call to <tt>engineInit</tt>.
   * Contents are xor'd with ipad.
   * @see engineInit
   */
  private byte[] innerPad; 

  /**
   * Outer padding content accumulated from a call to <tt>engineInit</tt>.
   * Contents are xor'd with opad.
   * @see engineInit
   */
  private byte[] outerPad; 

  private boolean innerPadPending = true;

  private final static int blockSize = 16;
  private final static int digestSize = 16;

  // Debugging support

  private static Debug debug;

  private static String debugName;

  /**
   * Constructs an HMAC generator.
   */
  public HmacMD2() {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[8]);
    }

    try {
      if (Security.getProvider(strings[22]) == null) {
        digest = MessageDigest.getInstance(strings[23], 
                                           strings[6]);
      }
      else {
        digest = MessageDigest.getInstance(strings[17], 
                                           strings[18]);
      }
    }
    catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugName,
                        strings[5], e);
      }
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugName,
                        strings[5], e);
      }
      throw new RuntimeException(e.getMessage());
    }

    innerPad = new byte[blockSize];
    outerPad = new byte[blockSize];

    IBMJCECCA.ensureInitialized();

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[5]);
    }
  }

  /**
   * Returns the length of the HMAC in bytes.
   * @return the HMAC length in bytes.
   */
  protected int engineGetMacLength() {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[9]);
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[11], digest.getDigestLength());
    }

    return digest.getDigestLength();
  }

  /**
   * Initializes the HMAC with the given secret key and algorithm parameters.
   * Note: a new HMAC key must be supplied for each initialization.
   * @param key the secret key.
   * @exception InvalidKeyException if the given key is inappropriate for 
   * initializing this MAC.
   */
  protected void engineInit(Key key, AlgorithmParameterSpec spec)
  throws InvalidKeyException, InvalidAlgorithmParameterException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[15], key, spec);
    }
    
    {
      InvalidKeyException e;
      if (key == null) {
        e = new InvalidKeyException(strings[7]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugName,
                          strings[20], e);
          debug.exit(Debug.TYPE_PUBLIC, debugName,
                     strings[20]);
        }
        throw e;
      }
      if (!(key instanceof SecretKey)) {
        e = new InvalidKeyException(strings[21]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugName,
                          strings[20], e);
          debug.exit(Debug.TYPE_PUBLIC, debugName,
                     strings[20]);
        }
        throw e;
      }
      if (!key.getFormat().equalsIgnoreCase(strings[0])) {
        e = new InvalidKeyException(strings[1]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugName,
                          strings[20], e);
          debug.exit(Debug.TYPE_PUBLIC, debugName,
                     strings[20]);
        }
        throw e;
      }

      byte[] keyc = key.getEncoded();

      if (keyc == null || keyc.length == 0) {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugName,
                     strings[20], strings[2]);
        }
        throw new InvalidKeyException(strings[12]);
      }
      
      if (keyc.length > blockSize) {
        keyc = digest.digest(keyc);
      }
      byte[] ipad;
      if (keyc.length != blockSize) {
        ipad = new byte[blockSize];
        System.arraycopy(keyc, 0, ipad, 0, keyc.length);
        for (int i = keyc.length; i < blockSize; i++) {
          ipad[i] = 0;
        }
      }
      else {
        ipad = keyc;
      }

      for (int i = 0; i < blockSize; i++) {
        innerPad[i] = (byte)(ipad[i] ^ 0x36);
        outerPad[i] = (byte)(ipad[i] ^ 0x5c);
      }

      // reset the key content in the temporary array to 0
      for (int i = 0; i < keyc.length; i++) {
        keyc[i] = 0;
      }

      // reset temporary array containing padded key content
      if (ipad != keyc) {
        for (int i = 0; i < ipad.length; i++) {
          ipad[i] = 0;
        }
      }
      engineReset();
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[20]);
    }

  }

  /**
   * Processes the given byte.
   * @param input the input byte to be processed.
   */
  protected void engineUpdate(byte input) {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[3], new Byte(input));
    }

    if (innerPadPending) {
      digest.update(innerPad);
      innerPadPending = false;
    }

    digest.update(input);

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[3]);
    }
  }

  /**
   * Processes the given number of bytes of the input byte array,
   * starting at the given offset.
   * @param input the input byte array.
   * @param offset the offset in the input byte array where the data starts.
   * @param length the number of bytes to process.
   */
  protected void engineUpdate(byte[] input, int offset, int length) {

    if (debug != null) {
      Object[] objs = new Object[3];
      objs[0] = input;
      objs[1] = new Integer(offset);
      objs[2] = new Integer(length);
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[4]);
    }

    if (innerPadPending) {
      digest.update(innerPad);
      innerPadPending = false;
    }

    digest.update(input, offset, length);

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[3]);
    }
  }

  /**
   * Processes the data returning the Hmac value.
   * This method completes the HMAC operation.
   * A call to engineDoFinal resets the HMAC object to its initial state.
   * @return the signature in an array of bytes.
   */
  protected byte[] engineDoFinal() {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[16]);
    }
    
    if (innerPadPending) {
      digest.update(innerPad);
    } else {
      innerPadPending = true;
    }
    byte[] inner = digest.digest();

    digest.update(outerPad);
    byte[] mac = digest.digest(inner);

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[10], mac);
    }

    return mac;
  }

  /**
   * Resets the HMAC for further use.
   */
  protected void engineReset() {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName,
                  strings[26]);
    }

    digest.reset();
    innerPadPending = true;

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName,
                 strings[13]);
    }
  }

  /**
   * Returns a clone of this Mac.
   */
  public Object clone() {
    HmacMD2 mac = null;
    try {

      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, debugName,
                    strings[25]);
      }

      mac = (HmacMD2)super.clone();
      mac.digest = (MessageDigest)digest.clone();
      mac.innerPad = (byte[])innerPad.clone();
      mac.outerPad = (byte[])outerPad.clone();
      mac.innerPadPending = innerPadPending;

    } 
    catch (CloneNotSupportedException e) {
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugName,
                   strings[19], mac);
      }
    }
    return mac;
  }

  private final static String[] strings;
  static {
    String[] ss = new String[27];
    int n = 0;
    String s = "";
    int s_length = "".length();
    int i = -1;
    char c = 3;
    int key = 79;
    boolean secondString = false;
    // Each encoded string is a sequence of segments, each preceded by its
    // length; the first string is decoded with key 79, the second with key 16.
    while (true) {
      char[] cs = s.substring(++i, i + c).toCharArray();
      int j = 0;
      do {
        cs[j] = (char)(cs[j] ^ (key ^
                (0 == (j % 7) ? 0x71 : 
               (1 == (j % 7) ? 0x07 :
              (2 == (j % 7) ? 0x69 : 
             (3 == (j % 7) ? 0x69 : 
            (4 == (j % 7) ? 0x03 : 
           (5 == (j % 7) ? 0x24 : 0x10))))))));
        j++;
      } while (j < cs.length);
      ss[n++] = new String(cs).intern();

      if ((i += c) < s_length) {
        c = s.charAt(i);
        continue;
      }
      if (secondString) {
        break;
      }

      s = "";
      s_length = "".length();
      c = 5;
      i = -1;
      key = 16;
      secondString = true;
    }

    strings = ss;

    debug = Debug.getInstance(strings[24]);
    debugName = strings[14];
  }
}
