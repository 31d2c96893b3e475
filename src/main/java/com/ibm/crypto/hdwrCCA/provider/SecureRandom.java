/*
 * Supplies random bytes to the Java SecureRandom framework by asking the CCA card for fixed-size
 * blocks and copying them into the caller's array. The constructor opens a HIKM connection and
 * encodes a rule array, and each card call reuses both. engineNextBytes checks
 * HardwareCapabilities on every call to choose between CSNBRNGL and CSNBRNG, fills a buffer block
 * by block, and stops with JCECCARuntimeException on the first nonzero return code. The return
 * code, reason code and exit data fields are instance state that each card call overwrites, so
 * they are only read inside synchronized methods. Seeds are accepted but ignored, and
 * engineGenerateSeed always throws. Debug labels and the class name come from a string table built
 * once when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.SecureRandomSpi;

/**
* Random number generator backed by the CCA crypto card.
* Blocks of random bytes are requested from the card with the
* CSNBRNGL service where it is supported, and with CSNBRNG otherwise.
*
* <p>
* <b>Note:</b> Seeding is not supported by this provider.
* <b>engineSetSeed()</b> ignores its input and <b>engineGenerateSeed()</b>
* throws an <code>UnsupportedOperationException</code>.
*/
final public class SecureRandom extends SecureRandomSpi {
   /**
    * Serialization version.
    */
    static final long serialVersionUID = 3710442104357176287L;

   /**
    * Debug setup
    */
  private static Debug debug;

    /**
     * Class name for debug.
     */
    private static String className;

    /**
     * Object used to connect to the crypto card.
     */
    private HIKM hikm;

    /**
     * Error return code.
     */
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);

    /**
     * Error reason code.
     */
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);

    /**
     * Error exit data.
     */
    private byte[] exitData = new byte[4];

    /**
     * Length of error exit data.
     */
    private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

    /**
     * Rule array passed to the random number services of the card.
     */
    byte[] ruleArray = null;

    /**
     * Constructor
     */
    public SecureRandom() {
        // The entry and exit logs read from the strings table, which the static initializer fills
        // before any instance can be created, so the constructor never sees it unset.
        if (SecureRandom.debug != null) {
          SecureRandom.debug.entry(Debug.TYPE_FINE, SecureRandom.className, SecureRandom.strings[30]);
        }

        try {
            // One HIKM instance per object carries every later card call made by engineNextBytes,
            // so the connection is set up once here rather than per request.
            hikm = new HIKM();
            // The rule array is encoded once here and passed unchanged to every CSNBRNGL and
            // CSNBRNGJ call; engineNextBytes never rebuilds it.
            ruleArray = CharsetConverter.encodeString(strings[39]);
            if (SecureRandom.debug != null) {
              SecureRandom.debug.exit(Debug.TYPE_FINE, SecureRandom.className, SecureRandom.strings[37]);
            }
        } catch (final IllegalArgumentException re) {
            // rethrow returns its argument unchanged, so this throws the same
            // IllegalArgumentException object with its original stack trace.
            throw SecureRandom.rethrow(re);
        }
    }

    /**
     * The seed is ignored and construction matches the no-argument constructor, which fits
     * engineSetSeed doing nothing.
     */
    public SecureRandom(final byte[] seed) {
        this();
    }

    /**
     * Note: This function does nothing. It was included for compatibility.
     */
    @Override
    synchronized public void engineSetSeed(final byte[] bytes) {
        // Only debug output happens here: the input bytes are logged when debug is on and are
        // otherwise dropped, so the random stream never depends on them.
        try {
            if (SecureRandom.debug != null) {
              SecureRandom.debug.entry(Debug.TYPE_FINE, SecureRandom.className, SecureRandom.strings[41], bytes);
            debug.text(Debug.TYPE_PUBLIC, SecureRandom.className, SecureRandom.strings[27], SecureRandom.strings[14]);
            SecureRandom.debug.exit(Debug.TYPE_FINE, SecureRandom.className, SecureRandom.strings[27]);
            }

 } catch (final IllegalArgumentException re) {
            // rethrow hands back the same exception, so any IllegalArgumentException from the
            // debug calls reaches the caller unchanged.
            throw SecureRandom.rethrow(re);
        }
    }
    /**
     * Scratch buffer rounded up to whole blocks; it is reallocated on each engineNextBytes call,
     * and it is an instance field only touched under that method's lock.
     */
    private byte[] temp;

    /**
     * Generate nearly any length of random bytes using the crypto card.
     * @param bytes The location to place the random bytes.
     * @exception InternalError An environment error occurred while
     *     generating the random bytes.
     * @exception RuntimeException An environment error or hardware
     *     error occurred while generating the random bytes.
     */
    @Override
    synchronized public void engineNextBytes(final byte[] bytes)
            throws InternalError, RuntimeException {
        // The outer catch only passes IllegalArgumentException through unchanged; errors from the
        // card calls are first turned into RuntimeException or JCECCARuntimeException by the inner
        // handlers.
        try {
          if (SecureRandom.debug != null) {
            SecureRandom.debug.entry(Debug.TYPE_FINE, 
                     SecureRandom.className, 
                     SecureRandom.strings[2], 
                     (bytes == null) ? SecureRandom.strings[6] : Integer.valueOf(bytes.length),
                     bytes);
          }
            // A null array fails fast with InternalError before any card call. An empty array
            // gives zero blocks, so no card call is made and nothing is copied.
            if (bytes == null) {
              throw new InternalError(SecureRandom.strings[29]);
            }
            // The capability is checked again on every call rather than cached, so one instance
            // can switch services if the reported capability changes.
            boolean is4096 = HardwareCapabilities.getIs4096RNGLSupported();
            // Compute entropy block size = 8 for RNG or 8192 for RNGL
            int  esize = (is4096) ? 8192 : 8 ;

            // Compute no of blocks required for the no of bytes
            int numBlocks = bytes.length / esize;
            // Rounds up so a partial tail still gets a whole block. Example with RNG: 20 bytes
            // gives 20 / 8 = 2 with remainder 4, so 3 blocks and a 24-byte temp buffer. Afterwards
            // the first 20 bytes are copied back to the caller.
            if (bytes.length % esize > 0) {
                ++numBlocks;
            }

            // Allocate temporary byte array make it multiple of esize
            // and create entropy input block of size esize
            temp = new byte[numBlocks * esize];
            // After each card call, this block is copied into temp at offset n * esize for its own
            // length. The final copy back takes only bytes.length bytes, so any extra bytes from
            // the last RNG block are dropped.
            byte[] block = new byte[esize];

            // Initialize bytesLeft with total bytes to be created
            int bytesLeft = bytes.length;

            // Fill the output one block at a time
            for (int n = 0; n < numBlocks; n++) {
                // With CSNBRNGL the request size is given explicitly, so the last block can ask
                // for exactly what is left and need not be rounded up.
                if (is4096) {
                    try {
                        // Calculate amount of data to create.
                        final hikmNativeInteger entropy;
                        // Example: 10000 bytes needs 2 blocks; the first asks for 8192, leaving
                        // 1808, and the second reallocates block to 1808 bytes and asks for 1808.
                        if (bytesLeft >= esize) {
                            entropy = new hikmNativeInteger(esize);
                        } else {
                            // A smaller block is needed because the card is told to return entropy
                            // bytes and the later copy uses block.length; after this the block is
                            // only used for this final iteration.
                            block = new byte[bytesLeft];
                            entropy = new hikmNativeInteger(bytesLeft);
                        }   
                        // print rng hardware call parms if debug is turned on
                        if (null != SecureRandom.debug) {
                            Base64Encoder enc = new Base64Encoder();
                            StringBuilder buf = new StringBuilder();

                            // Before the call, these fields still hold values from the previous
                            // card call on this instance, or zero and empty on the first one, so
                            // this log shows the input state.
                            final String entropyInputText=   "\n"+enc.encodeBuffer(exitData);
                            
                            final String entropyOutputText = "\n"+enc.encodeBuffer(ruleArray);
                            buf.append(SecureRandom.strings[4]);
                            buf.append( returnCode.getValue() );
                            buf.append(SecureRandom.strings[38]);
                            buf.append( reasonCode.getValue() );
                            buf.append(SecureRandom.strings[5]);
                            buf.append( exitDataLength.getValue() );
                            buf.append(SecureRandom.strings[42]);
                            buf.append( entropyInputText );
                            buf.append(SecureRandom.strings[44]);
                            buf.append( entropyOutputText );
                            buf.append(SecureRandom.strings[40]);
                            buf.append( entropy.getValue() );
                            buf.append("\n");
                            SecureRandom.debug.
                                 text(Debug.TYPE_FINEST, 
                                       SecureRandom.className, 
                                       SecureRandom.strings[20], 
                                       buf.toString());
                        }
                        // Request one block of random data with CSNBRNGL
                        try {

			// The rule-array count of 1 matches the single rule encoded in the constructor; the
			// next two arguments pass a zero length with an empty array. The card writes the
			// random bytes into block and its status into returnCode and reasonCode.
			hikm.CSNBRNGLJ(
           	     returnCode,
             	     reasonCode,
             	     exitDataLength,
             	     exitData,
             	     new hikmNativeInteger(1),
             	     ruleArray,
             	     new hikmNativeInteger(0),
             	     new byte[0],
             	     entropy,
             	     block);
                           // Logged right after the call and before the status check, so a failing
                           // return code is still recorded at this level.
                           if (SecureRandom.debug != null) {
                             SecureRandom.debug.text(Debug.TYPE_FINE, 
                                 SecureRandom.className, 
                                 SecureRandom.strings[20], 
                                 SecureRandom.strings[33] 
                                 + returnCode.getValue() 
                                 + SecureRandom.strings[1] 
                                 + reasonCode.getValue());
                            }
                        } catch (final IllegalArgumentException inare) {
                            // The rethrown IllegalArgumentException is caught by the enclosing
                            // handler below, which wraps it in a RuntimeException with a fixed
                            // message prefix.
                            throw SecureRandom.rethrow(inare);
                        }

                        // print results from rng hardware call parms if debug is turned on
                        if (null != SecureRandom.debug) {
                            Base64Encoder enc = new Base64Encoder();
                            StringBuilder buf = new StringBuilder();

                            // Only the length of the output block is logged, not its contents, so
                            // the generated random bytes never reach the debug output.
                            final String entropyInputText=   "\n"+enc.encodeBuffer(exitData);
                            final String entropyOutputText = "\n[" + block.length + " bytes]";
                            buf.append(SecureRandom.strings[22]);
                            buf.append( returnCode.getValue() );
                            buf.append(SecureRandom.strings[19]);
                            buf.append( reasonCode.getValue() );
                            buf.append(SecureRandom.strings[10]);
                            buf.append( exitDataLength.getValue() );
                            buf.append(SecureRandom.strings[7]);
                            buf.append( entropyInputText );
                            buf.append(SecureRandom.strings[31]);
                            buf.append( entropy.getValue() );
                            buf.append(SecureRandom.strings[8]);
                            buf.append( entropyOutputText );
                            buf.append("\n");
                            SecureRandom.debug.text(Debug.TYPE_FINEST, SecureRandom.className, SecureRandom.strings[20], buf.toString());
                        }
                        // Subtracts the requested count as stored in entropy; with the 10000-byte
                        // example this goes from 10000 to 1808 to 0.
                        bytesLeft = bytesLeft - entropy.getValue() ;
                    } catch (final IllegalArgumentException inare) {
                        if (SecureRandom.debug != null) {
                            SecureRandom.debug.exception(Debug.TYPE_PUBLIC, SecureRandom.className, SecureRandom.strings[20], inare);
                        }
                        // Wrapping hides the IllegalArgumentException type from callers; they see
                        // a plain RuntimeException whose message includes the original exception
                        // text.
                        throw new RuntimeException(SecureRandom.strings[13] + inare);
                    }
                    // The status is checked after every block, so a failure stops the loop with
                    // earlier blocks only in temp, and the caller's array is left untouched.
                    if(returnCode.getValue() != 0) {
                        if (SecureRandom.debug != null) {
                            SecureRandom.debug.text(Debug.TYPE_PUBLIC, 
                                 SecureRandom.className, 
                                 SecureRandom.strings[20], 
                                 SecureRandom.strings[43] 
                                 + returnCode.getValue() 
                                 + SecureRandom.strings[16] 
                                 + reasonCode.getValue());
                        }
                        // Return and reason codes are given both in the message and as separate
                        // arguments, so handlers can read them without parsing text.
                        throw new JCECCARuntimeException(1,SecureRandom.strings[45],  SecureRandom.strings[15] 
                                                         + returnCode.getValue() 
                                                         + SecureRandom.strings[35] 
                                                         + reasonCode.getValue(),
                                                         returnCode.getValue(), 
                                                         reasonCode.getValue());
                    }
                } else {// RNGL not supported, use CSNBRNG
                    // CSNBRNG takes no length argument, so each call fills the whole 8-byte block;
                    // that is why esize is 8 on this path.
                    try {
                        // print rng hardware call parms if debug is turned on
                        if (null != SecureRandom.debug) {
                            Base64Encoder enc = new Base64Encoder();
                            StringBuilder buf = new StringBuilder();
                            final String entropyInputText=   "\n"+enc.encodeBuffer(exitData);
                            final String entropyOutputText = "\n"+enc.encodeBuffer(ruleArray);
                            buf.append(SecureRandom.strings[26]);
                            buf.append( returnCode.getValue() );
                            buf.append(SecureRandom.strings[19]);
                            buf.append( reasonCode.getValue() );
                            buf.append(SecureRandom.strings[10]);
                            buf.append( exitDataLength.getValue() );
                            buf.append(SecureRandom.strings[7]);
                            buf.append( entropyInputText );
                            buf.append(SecureRandom.strings[23]);
                            buf.append( entropyOutputText );
                            buf.append("\n");
                            SecureRandom.debug.text(Debug.TYPE_FINEST, SecureRandom.className, SecureRandom.strings[20], buf.toString());
                        }
                        try {
			// Unlike CSNBRNGL, this call passes no rule-array count or length, only the shared
			// status fields, the rule array and the 8-byte output block.
			hikm.CSNBRNGJ( 
             	     returnCode,
             	     reasonCode,
             	     exitDataLength,
             	     exitData,
             	     ruleArray,
             	     block);
                           if (SecureRandom.debug != null) {
                             SecureRandom.debug.text(Debug.TYPE_FINE, 
                                 SecureRandom.className, 
                                 SecureRandom.strings[20], 
                                 SecureRandom.strings[11] 
                                 + returnCode.getValue() 
                                 + SecureRandom.strings[9] 
                                 + reasonCode.getValue());
                            }
                        } catch (final IllegalArgumentException inare) {
                            throw SecureRandom.rethrow(inare);
                        }

                        // print results from rng hardware call parms if debug is turned on
                        if (null != SecureRandom.debug) {
                            Base64Encoder enc = new Base64Encoder();
                            StringBuilder buf = new StringBuilder();
                            final String entropyInputText=   "\n"+enc.encodeBuffer(exitData);
                            final String entropyOutputText = "\n[" + block.length + " bytes]";
                            buf.append(SecureRandom.strings[34]);
                            buf.append( returnCode.getValue() );
                            buf.append(SecureRandom.strings[19]);
                            buf.append( reasonCode.getValue() );
                            buf.append(SecureRandom.strings[10]);
                            buf.append( exitDataLength.getValue() );
                            buf.append(SecureRandom.strings[7]);
                            buf.append( entropyInputText );
                            buf.append(SecureRandom.strings[21]);
                            buf.append( entropyOutputText );
                            buf.append("\n");
                            SecureRandom.debug.text(Debug.TYPE_FINEST, SecureRandom.className, SecureRandom.strings[20], buf.toString());
                        }
                    } catch (final IllegalArgumentException inare) {
                        if (SecureRandom.debug != null) {
                            SecureRandom.debug.exception(Debug.TYPE_PUBLIC, SecureRandom.className, SecureRandom.strings[20], inare);
                        }
                        // Same wrapping as the CSNBRNGL path but with a different message prefix,
                        // so logs show which service failed.
                        throw new RuntimeException(SecureRandom.strings[24] + inare);
                    }
                    // The same stop-on-first-failure rule as the CSNBRNGL path, with its own
                    // message strings so the failing service can be told apart.
                    if(returnCode.getValue() != 0) {
                        if (SecureRandom.debug != null) {
                            SecureRandom.debug.text(Debug.TYPE_PUBLIC, 
                                 SecureRandom.className, 
                                 SecureRandom.strings[20], 
                                 SecureRandom.strings[12]
                                 + returnCode.getValue()
                                 + SecureRandom.strings[35]
                                 + reasonCode.getValue());
                        }
                        throw new JCECCARuntimeException(1,SecureRandom.strings[3],  SecureRandom.strings[18]  
                                                         + returnCode.getValue() 
                                                         + SecureRandom.strings[35] 
                                                         + reasonCode.getValue(),
                                                         returnCode.getValue(), 
                                                         reasonCode.getValue());
                    }
                }
                // Just copy the number of bytes generated from the entropy block size
                System.arraycopy(block, 0, temp, n * esize, block.length);
            }
             // copy it back to the caller array
            System.arraycopy(temp, 0, bytes, 0, bytes.length);
            // Reached only after every block succeeded and the caller's array has been filled; the
            // exit log records the byte count.
            if (SecureRandom.debug != null) {
                SecureRandom.debug.exit(Debug.TYPE_FINE, SecureRandom.className, SecureRandom.strings[20], bytes.length);
            }
        } catch (final IllegalArgumentException re) {
            throw SecureRandom.rethrow(re);
        }
    }

    /**
     * Generate the requested number random bytes to be used as a seed.
     *
     * @param numBytes The number of seed bytes to generate.
     * @return an array of seed bytes.
     * @exception UnsupportedOperationException Function not supported by this provider.
     */
    @Override
    public byte[] engineGenerateSeed(final int numBytes) throws UnsupportedOperationException {
        // The try only guards the debug calls; whatever numBytes is, including zero or negative,
        // the method ends in the throw below.
        try {
          if (SecureRandom.debug != null) {
            SecureRandom.debug.entry(Debug.TYPE_PUBLIC, SecureRandom.className, SecureRandom.strings[0], new Integer(numBytes));
          debug.text(Debug.TYPE_PUBLIC, SecureRandom.className, SecureRandom.strings[28], SecureRandom.strings[32]);
          }
        } catch (final UnsupportedOperationException re) {
            throw SecureRandom.rethrow(re);
        }
          // Thrown on every call, so callers of generateSeed on this provider must handle
          // UnsupportedOperationException.
          throw new UnsupportedOperationException(SecureRandom.strings[25]);
    }
	
    
  /**
   * Returns its argument unchanged, so every throw rethrow(x) in this class behaves like throw x.
   */
  private static RuntimeException rethrow(final RuntimeException original) {
    return original;
  }

/**
 * Filled once by the static initializer below and read by index throughout the class for debug
 * labels, messages and the rule-array text.
 */
private static final String[] strings;
static {
	// The table has 46 slots, and the class reads indices up to 45.
	String[] pool = new String[46];
	int count = 0;
	String encoded = "";
	int encodedLength = encoded.length();
	int chunkLength = 18;
	int position = -1;
	// The first pass uses this key and chunk length; the second pass switches to its own text, key
	// and starting length.
	int key = 93;
	boolean lastPart = false;
	// Each chunk is followed by the length of the next one; two encoded parts use different keys.
	while (true) {
		position++;
		// Position starts at -1 and is moved past the length character before each read, so each
		// chunk begins right after the character giving its length.
		char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
		int j = 0;
		do {
			int mask;
			// The mask repeats every 7 characters, so character j is XORed with key ^ mask(j % 7).
			switch (j % 7) {
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 127;
					break;
				case 3:
					mask = 36;
					break;
				case 4:
					mask = 42;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 55;
					break;
			}
			// XOR with the same value twice gives the original character back, so this step
			// reverses an XOR done with the same key and mask cycle.
			chars[j] = (char) (chars[j] ^ (key ^ mask));
			j++;
		} while (j < chars.length);
		// Interning lets equal decoded strings share one instance.
		pool[count++] = new String(chars).intern();
		position += chunkLength;
		// While text remains, the character after this chunk gives the next chunk's length, and
		// the loop continues within the same part.
		if (position < encodedLength) {
			chunkLength = encoded.charAt(position);
			continue;
		}
		// lastPart is set only when the second part starts, so the loop ends after both parts are
		// read.
		if (lastPart) {
			break;
		}
		// Switching to the second part resets the text, key, starting length and position before
		// the next pass.
		encoded = "";
		encodedLength = encoded.length();
		chunkLength = 45;
		position = -1;
		key = 38;
		lastPart = true;
	}
	// Assigned only after every chunk has been decoded, so the final field never refers to a
	// partly filled array.
	strings = pool;
	{
  // Debug and className are set here, after the table is ready, because both values come from it;
  // everything else in the class reads these fields afterwards.
  debug = Debug.getInstance(SecureRandom.strings[36]);
  SecureRandom.className = SecureRandom.strings[17];
}
}
}
