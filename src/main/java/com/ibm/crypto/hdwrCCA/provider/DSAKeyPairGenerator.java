/*
 * Generates DSA key pairs. One of the two initialize overloads stores the key size, domain
 * parameters, hardware attributes, label bytes and random source in instance fields, and
 * generateKeyPair reads them later. generateKeyPair fills in whatever is still missing: domain
 * parameters chosen by keySize, default attributes, and a new SecureRandom. It then hands
 * everything to KeyPairUtils. A static table of messages, filled when the class loads, supplies
 * the debug and exception texts.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 *
 * This class generates DSA key pairs of 512 to 1024 bits and
 * defaults to 512-bit
 */

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi {


  // Key Generation Parameters
  
  private int keySize = 512; // In bits
  /**
   * May stay null after initialize; generateKeyPair then stores a new SecureRandom here so later
   * calls reuse it.
   */
  SecureRandom random = null;
  /**
   * Null means generateKeyPair derives parameters from keySize through generateDefaultParams.
   */
  private DSAParameterSpec paramSpec;

  // HW attributes

  private DSAKeyHWAttributes attributes = null;
  /**
   * Latin-1 bytes of the label from a DSAHWKeyParameterSpec; null when there is no label.
   */
  private byte[] labelBytes;

  private static Debug debug;
  private static String className;

  /**
   * Holds 21 entries, filled once by the static block and addressed by fixed index throughout the
   * class.
   */
  private static final String[] messages;

  static {
    String[] decoded = new String[21];
    // The first call fills from index 0 and returns the next free index, so the second call
    // appends after it in the same array.
    int count = decodeSegments("", '\n', 44, decoded, 0);
    decodeSegments("", '@', 95, decoded, count);
    messages = decoded;
    // debug may be null, which is why every debug call in the class is guarded.
    debug = Debug.getInstance(messages[6]);
    className = messages[9];
  }

  /**
   * Unmasks the length-prefixed segments of data into target, starting at count.
   * The char following each segment holds the length of the next one.
   * Returns the next free index in target.
   */
  private static int decodeSegments(String data, int firstLength, int key,
                                    String[] target, int count) {
    // Each segment is XORed char by char with key ^ mask, and the char after a segment gives the
    // next segment's length.
    int length = data.length();
    int segmentLength = firstLength;
    int pos = 0;
    while (true) {
      char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
      int i = 0;
      do {
        int mask;
        // The mask cycles every 7 chars and indexes 5 and 6 share the default; e.g. i = 8 gives 8
        // % 7 = 1, so mask 51.
        switch (i % 7) {
        case 0:
          mask = 12;
          break;
        case 1:
          mask = 51;
          break;
        case 2:
          mask = 28;
          break;
        case 3:
          mask = 58;
          break;
        case 4:
          mask = 82;
          break;
        default:
          mask = 119;
          break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
        i++;
      } while (i < chars.length);
      // Interning makes equal decoded strings share one instance.
      target[count++] = new String(chars).intern();
      pos += segmentLength;
      // Stops once the read position reaches the end of data; otherwise that position holds the
      // next length and is skipped.
      if (pos >= length) {
        return count;
      }
      segmentLength = data.charAt(pos);
      pos++;
    }
  }
  
  /**
   *
   * Constructor
   *
   * @exception none
   */
  public DSAKeyPairGenerator() {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[18]);
      debug.exit(Debug.TYPE_FINE, className, messages[8]);
    }
  }

  /**
   *
   * Initialize.
   *
   */
  @Override
  public void initialize(AlgorithmParameterSpec params,
                         SecureRandom random) 
    throws InvalidAlgorithmParameterException, 
           InvalidParameterException {
    if (debug != null) {
      Object[] args = new Object [] { params, random };
      debug.entry(Debug.TYPE_FINE, className, messages[1], args);
    }
    
    // A hardware spec brings its own parameters, attributes, label and key size, and the key size
    // must be a multiple of 64 from 512 to 1024: 576 passes, while 600 fails because 600 % 64 =
    // 24.
    if (params instanceof DSAHWKeyParameterSpec) {
        this.paramSpec    = ((DSAHWKeyParameterSpec)params).getDSAParamSpec();
        this.attributes   = ((DSAHWKeyParameterSpec)params).getAttributes();
	String labelString = ((DSAHWKeyParameterSpec)params).getLabelString();

	if (labelString != null) {
	    this.labelBytes = labelString.getBytes(CharsetConverter.latin1Charset);
	} else {
	    this.labelBytes = null;
	}
	this.keySize = ((DSAHWKeyParameterSpec)params).getKeySize();
	
	// Just some checking
	if ((keySize < 512) || (keySize > 1024) || (keySize%64 != 0)) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, className, messages[0], messages[14]);
	    }

	    throw new InvalidParameterException(messages[19]);
	}

    } else if (params instanceof DSAParameterSpec) {
        // A plain spec gets default attributes (0, 3); labelBytes and keySize keep whatever values
        // they had before this call.
        this.paramSpec = (DSAParameterSpec) params;
        this.attributes = new DSAKeyHWAttributes((byte)0, (byte) 3);

    } else {
      if (debug != null) {
         debug.text(Debug.TYPE_PUBLIC, className, messages[0], messages[5]);
      }
      // Any other type, null included since instanceof is false for null, is rejected, and random
      // is not updated.
      throw new InvalidAlgorithmParameterException(messages[20]);
    }

    this.random       = random;
  }
  
  /**
   *
   * Initialization.
   * @param - Integer, specifying the keyLength...Range is 512 to 1024 bits
   * @param - Radom Object
   */  
  @Override
  public void initialize(int keysize, SecureRandom random) 
    throws InvalidParameterException {
    
    if (debug != null) {
      Object[] args = new Object [] { new Integer(keysize), random };
      debug.entry(Debug.TYPE_FINE, className, messages[0], args);
    }

    // Same range rule as the hardware spec, e.g. 1088 is above 1024 and rejected.
    if ((keysize < 512) || (keysize > 1024) || (keysize%64 != 0)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, messages[0], messages[3]);
      }
      throw new InvalidParameterException(messages[3]);
    }
    else {
      keySize = keysize;
    }
    this.random = random;
    // Clearing paramSpec makes generateKeyPair pick parameters for the new size, and clearing
    // labelBytes drops any label from an earlier spec-based initialize.
    this.paramSpec = null;
    this.attributes  = new DSAKeyHWAttributes((byte)0, (byte) 3);
    this.labelBytes = null;
  } 

  /**
   *
   * Generate KeyPair
   * @param - Nothing
   * @returns - KeyPair Object
   * @exception - InternalError
   */  
  @Override
  public KeyPair generateKeyPair() throws InternalError {

    KeyPairUtils kpUtils = new KeyPairUtils();

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[4]);
    }

    // Generate DSAParameterSpec as instance variable
    if (paramSpec == null) {
      // FIXME. Handle exception
      generateDefaultParams();
    } 

    // Null only when no initialize ran.
    if (attributes == null) {
       attributes = new DSAKeyHWAttributes((byte)0, (byte) 3);
    }

    if (this.random == null) {
        this.random = new SecureRandom();
    }

    // The length passed is P's bit length rather than keySize, so parameters from a spec decide
    // the size. After that, a token is built from a null key, generated, and turned into the
    // KeyPair.
    try {

      kpUtils.initialize(paramSpec.getP().bitLength(), this.random, attributes, 
			     this.labelBytes, paramSpec);
    } catch (InvalidParameterException hddke) {

      if (debug != null)
	debug.exception(Debug.TYPE_PUBLIC, className, messages[10], hddke);
      // The caught exception is only logged, not attached as the cause.
      throw new InternalError(messages[17]);
    }
    
    // Generate DSA keyPair

    KeyPair dsaKeyPair = kpUtils.getKeyPair(kpUtils.generate(kpUtils.buildToken((Key) null)));    

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[10], dsaKeyPair);
    }

    return dsaKeyPair;
  }

  /**
   *
   * Generate Default Parameters
   * Uses fixed parameters for 512, 768 and 1024 bits and generates
   * them for any other key size.
   */  
  private void generateDefaultParams() throws Error {

    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, messages[7]);

    // Sizes 512, 768 and 1024 use fixed DSAParameterGenerator constants, and every other size
    // passing the range checks (576, 640, ...) gets freshly generated parameters.
    switch (keySize) {
    case 512: 
      paramSpec = new DSAParameterSpec(
				       DSAParameterGenerator.primeP512, 
				       DSAParameterGenerator.primeQ1, 
				       DSAParameterGenerator.baseG1);

      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, messages[12]);
      }
      return;

    case 768:
      paramSpec = new DSAParameterSpec(
				       DSAParameterGenerator.primeP1024, 
				       DSAParameterGenerator.baseG2, 
				       DSAParameterGenerator.baseG3);

      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, messages[11]);
      }
      return;
      
    case 1024:
      paramSpec = new DSAParameterSpec(
                         DSAParameterGenerator.primeQ2, 
			 DSAParameterGenerator.primeQ3, 
			 DSAParameterGenerator.primeQ4);

      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, messages[2]);
      }
      return;

    default:
      AlgorithmParameterGenerator apg2; 
      try {
	// The algorithm name comes from the message table; a lookup failure becomes a bare Error.
	apg2 = AlgorithmParameterGenerator.getInstance(messages[15]);
      }
      catch (NoSuchAlgorithmException e) {
	if (debug != null)
	  debug.exception(8192L,
			  className, messages[13], e);
	throw new Error();
      }
      // Generation uses the current keySize and this.random.
      apg2.init(keySize, random);
      AlgorithmParameters ap2 = apg2.generateParameters();
      try {
	// The generated parameters are converted to a DSAParameterSpec, and any conversion failure
	// also ends as a bare Error.
	paramSpec = 
	  ap2.getParameterSpec(DSAParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
	if (debug != null)
	  debug.exception(8192L,
			  className, messages[13], e);
	throw new Error();
      }
      
      if (debug != null) 
	debug.exit(Debug.TYPE_FINE, className, messages[16]);
      return;
    }
  } // generateDefaultParams()

}
