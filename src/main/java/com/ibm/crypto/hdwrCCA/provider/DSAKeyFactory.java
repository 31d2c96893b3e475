package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi
{

  // Debug
  private static Debug debugLog = null; // debug logger
  private static String debugClassName;

  private static final String[] strings;

  // Decodes the string table used by this class.
  static {
    String[] decoded = new String[36];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int segmentLength = 18;
    int position = -1;
    int key = 84;
    boolean lastBlock = false;

    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 107;
            break;
          case 1:
            mask = 96;
            break;
          case 2:
            mask = 60;
            break;
          case 3:
            mask = 40;
            break;
          case 4:
            mask = 92;
            break;
          case 5:
            mask = 77;
            break;
          default:
            mask = 117;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);

      decoded[count++] = new String(chars).intern();

      // The next segment's length is stored in front of it.
      position += segmentLength;
      if (position < encodedLength) {
        segmentLength = encoded.charAt(position);
        continue;
      }

      if (lastBlock) {
        break;
      }

      encoded = "";
      encodedLength = encoded.length();
      segmentLength = 31;
      position = -1;
      key = 86;
      lastBlock = true;
    }

    strings = decoded;
    debugLog = Debug.getInstance(strings[9]);
    debugClassName = strings[15];
  }

  public DSAKeyFactory() {

    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugClassName, strings[24]);
      debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[19]);
    }
  }
     
  /**
   * Generates a <code>PrivateKey</code> object from the provided key
   * specification (key material).
   *
   * @param keySpec the specification value of the key.
   * @return the generated private key.
   * @exception InvalidKeySpecException if this key factory cannot produce a private
   * key from the specified key specification.
   */
  @Override
  protected java.security.PrivateKey engineGeneratePrivate(java.security.spec.KeySpec keySpec)
    throws java.security.spec.InvalidKeySpecException
  {

    try {
      if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE,
                     debugClassName,
                     strings[1],
                     keySpec);

      }

      // A DSAPrivateHWKeySpec is turned into a hardware key, a key label
      // yields the private key of a key pair generated under that label;
      // any other spec is rejected.
      
      DSAPrivateHWKey key = null;

      try {

        if (keySpec instanceof DSAPrivateHWKeySpec) {

          key = new DSAPrivateHWKey(
              ((DSAPrivateHWKeySpec)keySpec).getLabel(),
              ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(),              
              ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(),
              ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(),
              ((DSAPrivateHWKeySpec)keySpec).getAttributes() );

          if (debugLog != null) {

            debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[29], key);
          }

          return key;

        } else if ( keySpec instanceof KeyLabelKeySpec) {

          // generate a key pair under the given label and return its private key

          Object priv1 = null;
          Object priv2 = null;

          BigInteger p = DSAParameterGenerator.primeP512;
          BigInteger q2 = DSAParameterGenerator.primeP1024;
          BigInteger q = DSAParameterGenerator.primeQ1;
          DSAParameterSpec dspDataLess1024 = new DSAParameterSpec(p, q2, q);
          DSAKeyHWAttributes attribs = new DSAKeyHWAttributes((byte)0x00,
             (byte)0x03);

          KeyPairUtils kpu = new KeyPairUtils();
          int mod = 512;
          SecureRandom sr = new SecureRandom();
          byte[] token = ((KeyLabelKeySpec)keySpec).getLabelBytes();
          try {
            kpu.initialize(
               mod,
               sr,
               attribs,
               token,
               dspDataLess1024 );
          } catch (InvalidParameterException exc) {

            if (debugLog != null) {
              debugLog.exception(Debug.TYPE_PUBLIC, debugClassName,
                strings[29], exc);
            }

            throw new InvalidKeySpecException(strings[7]);
          }

          KeyPair mykp = kpu.getKeyPair(token);

          if (debugLog != null) {
            debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[29], mykp.getPrivate() );
          }

          return mykp.getPrivate();

        } else {
          
          if (debugLog != null) {
            debugLog.text(Debug.TYPE_PUBLIC, debugClassName,
              strings[29],
              strings[31]);
          }

          throw new InvalidKeySpecException(strings[32]);
        }
      } catch (InvalidKeyException exc)
      {

        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugClassName,
            strings[29], exc);
        }

        throw new InvalidKeySpecException(strings[30] + exc);
      }
    } catch (InvalidParameterException e) {
       throw (RuntimeException) wrapException(e);
    }
  }
    
  /**
   * Generates a <code>PublicKey</code> object from the provided key
   * specification (key material).
   *
   * @param spec the specification value of the key.
   * @return the generated public key, or <code>null</code> if the key
   * could not be built from a <code>DSAPublicKeySpec</code>.
   * @exception InvalidKeySpecException if this key factory cannot produce a public
   * key from the specified key specification.
   */
  @Override
  protected java.security.PublicKey engineGeneratePublic(java.security.spec.KeySpec spec)
    throws java.security.spec.InvalidKeySpecException
  {
    PublicKey k = null;

    try {
      if (debugLog != null) {
        debugLog.entry(Debug.TYPE_FINE, debugClassName, strings[12], spec);
      }

    // check if the specification (key material) is a DSAPublicKeySpec
      try {

        if (spec instanceof java.security.spec.DSAPublicKeySpec) {

          java.security.spec.DSAPublicKeySpec dspk =
            (java.security.spec.DSAPublicKeySpec)spec;

          BigInteger p = dspk.getP();
          BigInteger q = dspk.getQ();
          BigInteger g = dspk.getG();
          BigInteger y = dspk.getY();

          try {
        
            k = new DSAPublicKey(y, p, q, g);

            if (debugLog != null) {
              debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[21], k);
            }

            return k;

          } catch (Exception exc) {

            if (debugLog != null) {
              debugLog.exception(Debug.TYPE_PUBLIC, debugClassName,
                strings[22], exc);
            }
          }

        } else if (spec instanceof X509EncodedKeySpec) {

          k = new DSAPublicKey(((X509EncodedKeySpec)spec).getEncoded());

          if (debugLog != null) {

            debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[13], k);
          }

          return k;

        } else {

          if (debugLog != null) {
            debugLog.text(Debug.TYPE_PUBLIC, debugClassName, strings[22],
              strings[18]);
          }

          throw new InvalidKeySpecException(strings[35]);
        }
      } catch (InvalidKeyException exc) {

        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugClassName,
            strings[22],
            exc);
        }

        throw new InvalidKeySpecException(strings[20] + exc);
      }

      // Reached only when the key could not be built from a DSAPublicKeySpec.
      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[28], null);
      }

      return null;
    } catch (RuntimeException e) {
       throw (RuntimeException) wrapException(e);
    }
  }
          
  /**
   * Returns a specification (key material) of the given key object
   * in the requested format.
   * For a DSA public key the returned <code>KeySpec</code> is a
   * <code>DSAPublicKeySpec</code> or an <code>X509EncodedKeySpec</code>;
   * for a <code>DSAPrivateHWKey</code> it is a <code>DSAPrivateHWKeySpec</code>.
     *
     * @param key the key
     * @param keySpec the specification class in which
     * the key material is to be returned.
     *
   * @return the underlying key specification (key material).
     *
   * @exception InvalidKeySpecException if the requested key specification is not
   * appropriate for the given key or the given key cannot be dealt with
   * (e.g., the given key has an algorithm or format not supported by this
   * key factory).
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException {

      try {

        if (debugLog != null) {
          Object[] o = { key, keySpec };
          debugLog.entry(Debug.TYPE_FINE, debugClassName, strings[8], o);
        }

        try {

          // Check if the given key is a public key and if the requested
          // key specification is one this factory can produce for it.
          if (key instanceof java.security.interfaces.DSAPublicKey) {

      java.security.interfaces.DSAPublicKey publicKey =
              (java.security.interfaces.DSAPublicKey)key;

            Class firstSpecClass = Class.forName(strings[33]);
            Class secondSpecClass = Class.forName(strings[3]);

          if (firstSpecClass.isAssignableFrom(keySpec)) {
              java.security.interfaces.DSAParams params =
                        publicKey.getParams();
              KeySpec spec =
                  new java.security.spec.DSAPublicKeySpec(
                            publicKey.getY(), 
                            params.getP(), 
                            params.getQ(),
                            params.getG());
              if (debugLog != null) {
                  debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[4], spec);
              }
              return spec;
          } else if (secondSpecClass.isAssignableFrom(keySpec)) {
              KeySpec spec = new X509EncodedKeySpec(key.getEncoded());
                        if (debugLog != null) {
                debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[27], spec);
              }
              return spec;
            } else {

              if (debugLog != null) {
                debugLog.text(Debug.TYPE_PUBLIC, debugClassName,
                  strings[4], strings[2]);
              }

              throw new InvalidKeySpecException(strings[34]);
            }
        
        }

                    
          // Check if the given key is a hardware private key and if the
          // requested key specification is one this factory can produce for it.
          if (key instanceof DSAPrivateHWKey) {

      Class privateSpecClass = Class.forName(strings[17]);

      if (privateSpecClass.isAssignableFrom(keySpec)) {

                DSAPrivateHWKey dspKey = (DSAPrivateHWKey)key;

                dspKey.getParams();
                
                DSAPrivateHWKeySpec spec =
                    new DSAPrivateHWKeySpec(
                            dspKey.getToken(),
                            new DSAParameterSpec(
                                    dspKey.getParams().getP(),
                                    dspKey.getParams().getQ(),
                                    dspKey.getParams().getG()),
                            dspKey.getType() );
              
                if (debugLog != null) {
                    debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[4], spec);
                }
                return spec;
              
      } else {      
              
                if (debugLog != null) {
                  debugLog.text(Debug.TYPE_PUBLIC, debugClassName,
                    strings[4], strings[34]);
                }

                throw new InvalidKeySpecException(strings[34]);
      }
          } else {

            // The specified key type or spec choice is not recognized
            // by this service
            if (debugLog != null) {
              debugLog.text(Debug.TYPE_PUBLIC, debugClassName,
                              strings[4],
                              strings[14]);
            }
            throw new InvalidKeySpecException(strings[25]);
          }
        } catch (ClassNotFoundException exc) {
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugClassName,
              strings[4], exc);
          }

          throw new InvalidKeySpecException(strings[23] + exc.getMessage());
        }
      } catch (RuntimeException t) {

      throw (RuntimeException)wrapException(t);
    }
    }
    
    
  /**
  *  Translates a key object, whose provider may be unknown or potentially 
  *  unreliable, into a corresponding key object. 
  *
  * @param key a key object
  * @return the translated key.
  * @exception InvalidKeyException if this key factory cannot re-create the key.
  */
  @Override
  protected java.security.Key engineTranslateKey(java.security.Key key)
    throws java.security.InvalidKeyException{

    try {
      if (debugLog != null) {
            debugLog.entry(Debug.TYPE_FINE, debugClassName, strings[6], key);
    }

        try {

          // If the given key is of recognized type and format then it can 
          // be returned, else a key of such form is created.

          // Check if the given key is a public key.
        if (key instanceof java.security.interfaces.DSAPublicKey) {

          // A key of this provider's own class is returned as it is.
          if (key instanceof DSAPublicKey) {
              if (debugLog != null) {
              debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[10], key);
            }
            return key;
          }

          // Otherwise the key is rebuilt from its DSAPublicKeySpec.
          DSAPublicKeySpec xySpec =
            (DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class);

          // Instantiate the public key using the results from the call.
        PublicKey newKey = engineGeneratePublic(xySpec);
     
             if (debugLog != null) {
             debugLog.exit(Debug.TYPE_FINE, debugClassName, strings[11], newKey);
           }
          return newKey;
      
        } else {
      
            if (debugLog != null) {
              debugLog.text(Debug.TYPE_PUBLIC, debugClassName, strings[0],
            strings[26]);
        }
        
          throw new InvalidKeySpecException(strings[5]);
      }

        } catch (InvalidKeySpecException e) {
          if (debugLog != null) {
        debugLog.exception( Debug.TYPE_PUBLIC, debugClassName,
                    strings[0], e);
        }

          throw new InvalidKeyException(strings[16] + e.getMessage());
        }
  } catch (RuntimeException e) {

        throw (RuntimeException)wrapException(e);
      }
    }
    

  private static Exception wrapException(Exception inException) {

  return inException;
  }

}
