/*
 * Holds the settings for generating an RSA key in hardware: a key size, an RSAKeyHWAttributes
 * object built from a key type and a padding byte, and an optional token of up to 64 bytes. Each
 * constructor checks its inputs in a fixed order: key type (0, 1 or 2), then padding (3 or 4)
 * where one is given, then token length, and last the key size against a ceiling read from
 * HardwareCapabilities. Fields are set only after every check passes. The token is copied on the
 * way in and on the way out.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyParameterSpec
  implements AlgorithmParameterSpec
{
  /**
   * Built once in the constructor; getAttributes hands back this same instance on every call.
   */
  private RSAKeyHWAttributes hwAttributes = null;
  /**
   * Stays null unless the deprecated constructor is given non-null bytes, in which case it holds
   * the spec's own copy of them.
   */
  private byte[] token = null;
  private int keySize;

  private boolean is4096RngSupported = false;
  /**
   * This default of 2048 is raised to 4096 per instance only when the hardware reports 4096 RNG
   * support. It serves only as the key-size bound and in the error text.
   */
  private int maxKeySize = 2048;

  /**
   * The static block below fills this array, and its entries are used as trace names and exception
   * messages. Because static initialisers run in textual order, it is set before debug and
   * debugClass read from it.
   */
  private static final String[] strings;

  // Decodes the encoded string table: each entry is prefixed by its length
  // and XOR-masked with a per-part key and a repeating 7-value pattern.
  static {
    String[] decoded = new String[25];
    int count = 0;
    String encoded = "";
    int encodedLength = ""
      .length();
    int chunkLength = ')';
    int pos = -1;
    int key = 24;
    boolean secondPart = false;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 15;
            break;
          case 1:
            mask = 75;
            break;
          case 2:
            mask = 41;
            break;
          case 3:
            mask = 97;
            break;
          case 4:
            mask = 59;
            break;
          case 5:
            mask = 99;
            break;
          default:
            mask = 76;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      // Interning lets equal entries share one String instance.
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      // After each chunk, the char at pos gives the length of the next chunk. The loop ends once
      // the second encoded part runs out.
      if (pos < encodedLength) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      encoded = "";
      encodedLength = ""
        .length();
      chunkLength = '3';
      pos = -1;
      key = 31;
      secondPart = true;
    }
    strings = decoded;
  }

  /**
   * May be null, so every trace call in the class is guarded by a null check.
   */
  private static Debug debug = Debug.getInstance(strings[16]);
  private static String debugClass = strings[23];

  /**
   * This form takes no padding argument and always stores padding 4. For example, keySize 4096 on
   * hardware without 4096 support leaves maxKeySize at 2048, and since 4096 > 2048 an
   * IllegalArgumentException is thrown.
   */
  public RSAKeyParameterSpec(int keySize, byte keyType)
    throws IllegalArgumentException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[6], new Integer(keySize), 
        new Byte(keyType));
    }
    if ((keyType != 0) && (keyType != 2) && (keyType != 1)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], strings[4]);
      }
      throw new IllegalArgumentException(strings[21]);
    }

    // The capability is queried on each construction, so the bound reflects the hardware state at
    // that moment.
    this.is4096RngSupported = HardwareCapabilities.getIs4096RNGLSupported();

    if (true == this.is4096RngSupported) {
      this.maxKeySize = 4096;
    }

    // The lower bound is 512 whatever the hardware supports. For example, 512 and 2048 always
    // pass, while 511 always fails.
    if ((keySize < 512) || (keySize > this.maxKeySize)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], 
          strings[0] + this.maxKeySize + "");
      }
      throw new IllegalArgumentException(strings[5] + this.maxKeySize + "");
    }

    this.hwAttributes = new RSAKeyHWAttributes(keyType, (byte) 4);
    this.keySize = keySize;
    this.token = null;
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[22], new String(HardwareCapabilities.getICSFlevel() + 
        strings[9] + this.is4096RngSupported));
    }
  }

  public RSAKeyParameterSpec(int keySize, byte keyType, byte padding)
    throws IllegalArgumentException
  {
    if (debug != null) {
      Object[] args = { new Integer(keySize), new Byte(keyType), new Byte(padding) };
      debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[22], args);
    }
    if ((keyType != 0) && (keyType != 2) && (keyType != 1)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], strings[24]);
      }
      throw new IllegalArgumentException(strings[12]);
    }

    if ((padding != 3) && (padding != 4)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], strings[11]);
      }
      throw new IllegalArgumentException(strings[2]);
    }

    this.is4096RngSupported = HardwareCapabilities.getIs4096RNGLSupported();

    if (true == this.is4096RngSupported) {
      this.maxKeySize = 4096;
    }

    if ((keySize < 512) || (keySize > this.maxKeySize)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], 
          strings[5] + this.maxKeySize + "");
      }
      throw new IllegalArgumentException(strings[5] + this.maxKeySize + "");
    }

    this.hwAttributes = new RSAKeyHWAttributes(keyType, padding);
    this.keySize = keySize;
    this.token = null;
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[22],                new String(HardwareCapabilities.getICSFlevel() + 
        strings[3] + this.is4096RngSupported));
    }
  }

  @Deprecated
  public RSAKeyParameterSpec(int keySize, byte keyType, byte padding, byte[] tokenBytes)
    throws IllegalArgumentException
  {
    if (debug != null) {
      Object[] args = { new Integer(keySize), new Byte(keyType), new Byte(padding), tokenBytes };
      debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[22], args);
    }
    if ((keyType != 0) && (keyType != 2) && (keyType != 1)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], strings[24]);
      }
      throw new IllegalArgumentException(strings[12]);
    }

    if ((padding != 3) && (padding != 4)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], strings[17]);
      }
      throw new IllegalArgumentException(strings[1]);
    }

    // A null token is allowed. A length of 64 passes and 65 fails. This check runs before the
    // key-size check, so an oversized token is reported even when the size is also out of range.
    if ((tokenBytes != null) && (tokenBytes.length > 64)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], strings[14]);
      }
      throw new IllegalArgumentException(strings[10]);
    }

    this.is4096RngSupported = HardwareCapabilities.getIs4096RNGLSupported();

    if (true == this.is4096RngSupported) {
      this.maxKeySize = 4096;
    }

    if ((keySize < 512) || (keySize > this.maxKeySize)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClass, strings[22], 
          strings[5] + this.maxKeySize + "");
      }
      throw new IllegalArgumentException(strings[5] + this.maxKeySize + "");
    }

    this.hwAttributes = new RSAKeyHWAttributes(keyType, padding);
    this.keySize = keySize;
    // Cloning means later writes to the caller's array cannot change the stored token.
    this.token = (tokenBytes == null) ? null : ((byte[])tokenBytes.clone());
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[22],                new String(HardwareCapabilities.getICSFlevel() + 
        strings[3] + this.is4096RngSupported));
    }
  }

  public RSAKeyParameterSpec(int keySize, byte keyType, byte padding, String label)
    throws IllegalArgumentException
  {
    // The label is encoded as Latin-1, one byte per character, so at most 64 characters fit.
    // Characters outside Latin-1 become replacement bytes. A null label throws
    // NullPointerException here, before any check runs.
    this(keySize, keyType, padding, label.getBytes(CharsetConverter.latin1Charset));
  }

  public RSAKeyHWAttributes getAttributes()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[18]);
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[19], this.hwAttributes);
    }

    return this.hwAttributes;
  }

  public int getKeySize() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[8]);
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[13], this.keySize);
    }

    return this.keySize;
  }

  public byte[] getToken() {
    byte[] cloneToken = null;
    if (this.token != null) {
      // A fresh copy is made on every call, so callers cannot alter the stored token. The method
      // returns null when no token was given.
      cloneToken = (byte[])this.token.clone();
    }
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[7]);
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[15], cloneToken);
    }
    return cloneToken;
  }

  public String getLabelString() {
    String label = null;
    if (this.token != null) {
      // Decodes the token bytes as Latin-1. This reproduces a label given to the String
      // constructor only if every character of that label was in Latin-1.
      label = new String(this.token, CharsetConverter.latin1Charset);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[20], label);
    }
    return label;
  }
}
