/*
 * Represents a DSA public key as an X.509 key whose key bits are the DER INTEGER encoding of y and
 * whose algorithm id carries p, q and g. Each constructor first sets up y and the encoding, one
 * from the numbers and the other by decoding X.509 bytes. It then passes the domain parameters
 * through KeyPairUtils.initialize as a check, and lastly has KeyPairUtils build a token from the
 * finished key, which getToken returns. getParams recovers the parameters either straight from the
 * algorithm id or from its AlgorithmParameters. Tracing goes through a static Debug instance, with
 * text from a table filled at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key  implements java.security.interfaces.DSAPublicKey, Serializable{

    /**
     * A fixed value lets serialized keys keep matching this class even when its members change.
     */
    static final long serialVersionUID = 3427401475246011291L;

    /**
     * DSA Public Key
     */
    private BigInteger y;
    /**
     * Set by KeyPairUtils.buildToken as the last step of each constructor, after the key has been
     * fully built and checked.
     */
    private byte [] token;

    // counter for key instances
    static int number = 0;
    /**
     * Set only by the byte-array constructor, from the class-wide counter number, which that
     * constructor increments once per key.
     */
    private int id;

    /**
     * Make a DSA public key out of a public key value {@code y}, and a
     * set of DSA domain parameters.
     *
     * @param y the public key
     * @param p the prime
     * @param q the sub-prime
     * @param g the base
     * @exception InvalidKeyException if there is a problem with the key
     * being used.
     */
    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
      throws InvalidKeyException {
      if (debug != null) {
        Object[] logArguments = { y, p, q, g };
        debug.entry(Debug.TYPE_PUBLIC, className, messages[20], logArguments);
      }
      this.y = y;
      // getParams later reads the domain parameters back out of this algorithm id.
      this.algid = new AlgIdDSA(p, q, g);
      KeyPairUtils utility = new KeyPairUtils();
      try {
        // The key bits are a DER INTEGER holding y's two's-complement bytes; for example, y = 255
        // gives the bytes 00 FF and encodes as 02 02 00 FF.
        key = new DerValue(DerValue.tag_Integer, y.toByteArray()).
          toByteArray();
        // Runs only after both key and algid are set. An IOException from this step or from the
        // DER step above becomes an InvalidKeyException, with the cause's message appended.
        encode();
      } catch (IOException e) {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, messages[0], e);
        }
        throw new InvalidKeyException(messages[14] +
                                      e.getMessage());
      }
      
      // A DSAParameterSpec is rebuilt from getParams and passed to KeyPairUtils.initialize
      // together with the bit length of p. An InvalidParameterException from that call rejects the
      // key as an InvalidKeyException.
      try {
        /*just a consistency checker*/
        DSAParams params = getParams();
        DSAParameterSpec spec = new 
          DSAParameterSpec(params.getP(), params.getQ(), params.getG());
        utility.initialize(p.bitLength(), null, null, null, spec);
      } catch (InvalidParameterException e) { 
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, messages[0], e);
        }
        throw new InvalidKeyException(messages[5]);
      }
      // buildToken receives this object, so it must come last, once y, the encoding and the
      // parameter check are all in place.
      this.token = utility.buildToken(this);      
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, messages[0]);
      }
    }
    
    /**
     * Make a DSA public key from its DER encoding (X.509).
     *
     * @param encoded the encoding bytes
     * @exception InvalidKeyException if there is a problem with the key
     * being used.
     */
    public DSAPublicKey(byte[] encoded) throws InvalidKeyException { 
       if (debug != null) {
          debug.entry(Debug.TYPE_PUBLIC, className, messages[0], encoded);
       }
       KeyPairUtils utility = new KeyPairUtils();
       // Each key built from bytes takes the current counter value as its id; the counter then
       // moves up by one, giving ids 0, 1, 2 and so on.
       id = number++;     
       // The algorithm id and key bits come from the X.509 bytes here, before the parameters are
       // read below.
       decode(encoded);
       try { 
          DSAParams params = getParams();
          // When the encoding carries no DSA parameters, getParams returns null, and initialize is
          // then called with a size of 0 and a null spec instead of failing here.
          utility.initialize(params == null ? 0 : params.getP().bitLength(), null, null, null,
              params == null ? null : new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
       } catch (InvalidParameterException e) {
          if (debug != null) {
             debug.exception(Debug.TYPE_PUBLIC, className, messages[0], e);
          }
          throw new InvalidKeyException(messages[3]);
       }
       token = utility.buildToken(this);
       if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, messages[0]);
       }
    }
    
    /**
     * Returns the public key
     *
     * @return the public key
     */
    public BigInteger getY() {
        if (debug != null) {
           debug.entry(Debug.TYPE_PUBLIC, className, messages[19]);
        }
        BigInteger bigInteger = y;
        if (debug != null) {
           debug.exit(Debug.TYPE_PUBLIC, className, messages[9], bigInteger);
        }
        return bigInteger;
    }

    public byte[] getToken() {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, messages[21]);
      }
      // The stored array itself is returned, not a copy, so any change the caller makes also
      // changes this key's token.
      byte [] temp = token;
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, messages[2], temp);
      }
      return temp;
    }

    // Inherit javadoc
    public DSAParams getParams() {
        if (debug != null) {
           debug.entry(Debug.TYPE_PUBLIC, className, messages[8]);
        }
        // If algid itself implements DSAParams, it is returned as it is. Otherwise the parameters
        // are taken from its AlgorithmParameters as a DSAParameterSpec. A missing
        // AlgorithmParameters, or one that cannot give that spec, yields null instead of an
        // exception.
        try {
            if (algid instanceof DSAParams) {
               if (debug != null) {
                  debug.exit(Debug.TYPE_PUBLIC, className, messages[17], algid);
               }
               return (DSAParams) algid;
            } else {
               AlgorithmParameters algParams = algid.getAlgParameters();
               if (algParams == null) {
                  if (debug != null) {
                     debug.exit(Debug.TYPE_PUBLIC, className, messages[17], 
                         null);
                  }
                  return null;
               } else {
                  DSAParams dsaParams = (DSAParams)
                    algParams.getParameterSpec(DSAParameterSpec.class);
                  if (debug != null) {
                     debug.exit(Debug.TYPE_PUBLIC, className, messages[17], 
                         dsaParams);
                  }
                  return dsaParams;
               }
            }
        } catch (InvalidParameterSpecException e) {
           if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, messages[17], e);
              debug.exit(Debug.TYPE_PUBLIC, className, messages[17], null);
           }
           return null;
        }
    }

    // Inherit javadoc
    protected void parseKeyBits() throws InvalidKeyException {
       if (debug != null) {
          debug.entry(Debug.TYPE_PUBLIC, className, messages[16]);
       }
        try {
            // The key bits must hold one DER INTEGER, which becomes y. Malformed bytes raise an
            // IOException, which is turned into an InvalidKeyException with the cause's message
            // appended.
            DerInputStream in = new DerInputStream(key);
            y = in.getInteger();
        } catch (IOException e) {
           if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, messages[12], e);
           }
           throw new InvalidKeyException(messages[4] +
                                         e.getMessage());
        }
        if (debug != null) {
           debug.exit(Debug.TYPE_PUBLIC, className, messages[12]);
        }
    }

    /**
     * Returns a string representation of this DSA public key.
     *
     * @return a string representation of this DSA public key.
     */
    public String toString() {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, messages[11]);
        debug.exit(Debug.TYPE_PUBLIC, className, messages[1]);
      }
        // The text prefix depends on whether either of two named providers is installed in the
        // Security registry at the time of the call. In both cases y follows in decimal, ending
        // with a newline.
        String key =
          (Security.getProvider(messages[13])
           != null)
        || (Security.getProvider(messages[10])
            != null) ?
        messages[15] + y.toString() + "\n" :
         messages[18] + y.toString() + "\n";
        return key;
    }



    //inserted for alternate debugging: writes trace entries
    private static Debug debug;
    private static String className;
    //messages
    private static final String messages[];

    // decodes the message table, then sets up tracing
    static
    {
        // The table has exactly twenty-two slots, matching trace indexes 0 to 21. It is filled by
        // the same per-segment XOR scheme: a mask picked by char index modulo 7, a length char
        // after each segment, and a second text with its own key.
        String[] decoded = new String[22];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = 12;
        int position = -1;
        int key = 60;
        boolean secondPart = false;
        while (true) {
           position++;
           char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
           int index = 0;
           do {
              int mask;
              switch (index % 7) {
                 case 0:
                    mask = 70;
                    break;
                 case 1:
                    mask = 106;
                    break;
                 case 2:
                    mask = 23;
                    break;
                 case 3:
                    mask = 57;
                    break;
                 case 4:
                    mask = 21;
                    break;
                 case 5:
                    mask = 40;
                    break;
                 default:
                    mask = 15;
                    break;
              }
              chars[index] = (char) (chars[index] ^ (key ^ mask));
              index++;
           } while (index < chars.length);
           decoded[count++] = new String(chars).intern();
           position += segmentLength;
           if (position < encodedLength) {
              segmentLength = encoded.charAt(position);
              continue;
           }
           if (secondPart) {
              break;
           }
           encoded = "";
           encodedLength = encoded.length();
           segmentLength = 12;
           position = -1;
           key = 78;
           secondPart = true;
        }
        messages = decoded;
        // The instance counter starts from 0 when the class loads, so the first key built from
        // bytes gets id 0.
        number = 0;
        // Every trace call in the class is guarded by debug != null, so a null result here turns
        // tracing off.
        debug = Debug.getInstance(messages[6]);
        className = messages[7];
    }
}
