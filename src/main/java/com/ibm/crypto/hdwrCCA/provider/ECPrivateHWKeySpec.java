package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

// <p>This class specifies an elliptic curve private key that is 
// stored on the crypto card.
// <p>The elliptic curve domain parameters associated with this
// key are specified using an <code>ECParameterSpec</code> object.
// @see java.security.spec.ECParameterSpec
// 
public class ECPrivateHWKeySpec implements KeySpec {

    // Debug object
    // 
    private static Debug debug;

    // Local class name
    // 
    private static String className;

    // Elliptic Curve private key (d) and stored on the crypto
    // card.
    // 
    private byte[] token = null;

    // Elliptic curve domain parameters associated with the
    // private key.
    // @see java.security.spec.ECParameterSpec
    // 
    private ECParameterSpec params = null;

    // Attributes of the key (type of key and its usage).
    // @see ECHWKeyAttributes
    // 
    private ECHWKeyAttributes attributes = null;

    // Decoded string table used for tracing and exception messages
    // 
    private static final String[] encStrings;

    /**
    // Static Initializers
    **/
    static {
      String[] decoded = new String[15];
      int count = 0;

      // Each packed part holds length-prefixed chunks; the first chunk
      // length of each part is fixed.
      // 
      String packed = "";
      int packedLength = packed.length();
      int chunkLength = 8;
      int pos = -1;
      int base = 60;
      boolean secondPart = false;

      while (true) {
        pos++;
        char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();

        // undo the per-character XOR with the part's base value
        // 
        int i = 0;
        do {
          int step;
          switch (i % 7) {
            case 0: step = 24; break;
            case 1: step = 101; break;
            case 2: step = 94; break;
            case 3: step = 122; break;
            case 4: step = 34; break;
            case 5: step = 64; break;
            default: step = 115; break;
          }
          chars[i] = (char) (chars[i] ^ (base ^ step));
          i++;
        } while (i < chars.length);

        decoded[count++] = new String(chars).intern();

        pos += chunkLength;
        if (pos < packedLength) {
          chunkLength = packed.charAt(pos);
          continue;
        }
        if (secondPart) {
          break;
        }

        // switch to the second packed part
        // 
        packed = "";
        packedLength = packed.length();
        chunkLength = 30;
        pos = -1;
        base = 47;
        secondPart = true;
      }

      encStrings = decoded;

      /**
      //  Debug object
      **/
      debug = Debug.getInstance(encStrings[10]);
      className  = encStrings[11];
    }

    /**
    // Create a new ECPrivateHWKeySpec object from the given key's 
    // byte value and parameters.
    //
    // @param token - the bytes of the private key that are 
    //                stored on the crypto card.
    // @param params - The associated elliptic curve domain 
    //                 parameters.
    // @param type - The type of key stored the input byte array
    //               containing the actual key.
    // @exception IllegalArgumentException if a valid keytype is
    //                                     not specified.
    // @exception NullPointerException if token or params is null.
    // @see ECParameterSpec#ECParameterSpec
    **/
    public ECPrivateHWKeySpec(byte[] token, 
              ECParameterSpec params, byte type) {

      this(token, params, type, ECHWKeyAttributes.DEFAULT_USAGE);
    } 

    /**
    // Create a new ECPrivateHWKeySpec with the given key's
    // byte value, parameters, and attributes.
    //
    // @param token - The bytes of the private key that are 
    //                stored on the crypto card.
    // @param params - The associated elliptic curve domain 
    //                 parameters.
    // @param type - The type of key stored in the input byte
    //               array for the actual key.
    // @param usage - The valid usage of the key.
    // @exception IllegalArgumentException if a valid keytype or
    //                                     usage is not specified, or
    //                                     the key is too long.
    // @exception NullPointerException if token or params is null.
    // @see ECParameterSpec#ECParameterSpec
    **/
    public ECPrivateHWKeySpec(byte[] token, 
                              ECParameterSpec params, byte type, 
                              byte usage) {
      if (debug != null) {
        Object[] o = new Object[4];
        // key material is not traced
        o[0] = null;
        o[1] = params;
        o[2] = new Byte(type);
        o[3] = new Byte(usage);
        debug.entry(Debug.TYPE_PUBLIC, className,
                    encStrings[6], o);
      }
      
      if (token == null) {
        NullPointerException npe = 
          new NullPointerException(encStrings[3]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className,
                          encStrings[8], npe);
          debug.exit(Debug.TYPE_PUBLIC, className, encStrings[8]);
        }
        throw npe;
      } 

      if (params == null) {
        NullPointerException npe = 
          new NullPointerException(encStrings[14]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className,
                          encStrings[8], npe);
          debug.exit(Debug.TYPE_PUBLIC, className, encStrings[8]);
        }
        throw npe;
      } 

      if ((type != 0) 
      && (type != 2)) {
        IllegalArgumentException iae = 
          new IllegalArgumentException(encStrings[9]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className,
                          encStrings[8], iae);
          debug.exit(Debug.TYPE_PUBLIC, className, encStrings[8]);
        }
        throw iae;
      }

      if ((usage != 3)
      && (usage != 4)) {
        IllegalArgumentException iae = 
          new IllegalArgumentException(encStrings[13]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className,
                          encStrings[8], iae);
          debug.exit(Debug.TYPE_PUBLIC, className, encStrings[8]);
        }
        throw iae;
      }

      if ((type == 0) 
      && (token.length > 64)) {
        IllegalArgumentException iae =
          new IllegalArgumentException(encStrings[12]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className,
                          encStrings[8], iae);
          debug.exit(Debug.TYPE_PUBLIC, className, encStrings[8]);
        }
        throw iae;
      }
      
      this.token = (byte [])token.clone();
      this.params = params;    
      this.attributes = new ECHWKeyAttributes(type, usage);
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, encStrings[8]);
      }
    } 

    /**
    // Return the encoding of the key.
    // @return the bytes of the private key that are stored
    //         on the crypto card.
    **/
    public byte[] getToken() {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, encStrings[2]);
        debug.exit(Debug.TYPE_PUBLIC, className, encStrings[0]);
      }
      return (token != null) ? (byte[]) token.clone() : null;
    } 

    /**
    // Return the attributes of the key.
    //
    // @return The attributes of the key.
    // @see ECHWKeyAttributes
    **/
    public ECHWKeyAttributes getAttributes() { 
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, encStrings[4]);
        debug.exit(Debug.TYPE_PUBLIC, className,
                   encStrings[5], attributes);
      }
      return attributes;
    } 

    /**
    // Return the params associated with the key.
    //
    // @return the parameters associated with the key.
    **/
    public ECParameterSpec getParams() {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, encStrings[1]);
        debug.exit(Debug.TYPE_PUBLIC, className,
                   encStrings[7], params);
      }
      return params;
    } 
}
