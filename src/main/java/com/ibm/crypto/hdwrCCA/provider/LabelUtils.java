package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Provides support for generating, validating and padding 64 byte labels.
 */
public final class LabelUtils {


  /** Debug name for this class. */
  private static String debugName;

  /** Base64 encoder. */
  private static Base64Encoder encoder;

  /** Debug variable for this provider. */
  private static Debug debug;

  /** Messages used for debug tracing and exceptions. */
  private static final String[] messages;

  static {
    // The messages are stored XOR-scrambled in two packed strings; each chunk
    // after the first is preceded by a character holding its length.
    String[] decoded = new String[23];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 23;
    int pos = -1;
    int key = 118;
    boolean secondPart = false;
    while (true) {
      pos++;
      decoded[count++] = decode(packed.substring(pos, pos + chunkLength), key);
      pos += chunkLength;
      if (pos < packedLength) {
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (secondPart)
        break;
      packed = "";
      packedLength = packed.length();
      chunkLength = 42;
      pos = -1;
      key = 102;
      secondPart = true;
    }
    messages = decoded;

    debug = Debug.getInstance(messages[1]);
    debugName = messages[21];
    encoder = debug != null ? new Base64Encoder() : null;
  }

  /**
   * Reverses the XOR scrambling of one stored message.
   * @param text scrambled text
   * @param key key of the packed string the text came from
   * @return plain text
   */
  private static String decode(String text, int key) {
    char[] chars = text.toCharArray();
    int i = 0;
    do {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 127;
          break;
        case 1:
          mask = 45;
          break;
        case 2:
          mask = 71;
          break;
        case 3:
          mask = 116;
          break;
        case 4:
          mask = 69;
          break;
        case 5:
          mask = 22;
          break;
        default:
          mask = 6;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Generate a random 64 byte label
   * @return generated label
   */
  protected static String generateLabel() {
    byte[] lab 		  		= new byte[64];
    byte[] temp 			= new byte[24];
    byte[] labb   	      	= null;
    SecureRandom 			random;

      if(debug != null)
        debug.entry(
            8192L,
            debugName,
            messages[14]);

    try {
      random  			= SecureRandom.getInstance
	  						(messages[3], messages[6]);
    }
    catch(NoSuchAlgorithmException | NoSuchProviderException e) {
      if(debug != null)
        debug.exception(
            8192L,
            debugName,
            messages[16],
            e);
     random 			= new SecureRandom ();
    }
    random.nextBytes(temp);
    BigInteger bI 		= new BigInteger(1, temp);
    String tempString 	= bI.toString();
    labb 				= tempString.getBytes
    									(CharsetConverter.latin1Charset);
    int n 				= tempString.length();
    if (n > 62)
      n = 62;

    Arrays.fill(lab, (byte)' ');
    System.arraycopy(labb, 0, lab, 0, n);
    lab[0] = 'I';
    lab[1] = 'B';
    lab[2] = 'M';
    lab[3] = '4';
    lab[4] = '7';
    lab[5] = '5';
    lab[6] = '8';
    
    for(int mT=8; mT<n; mT+=9)
      lab[mT] = (mT == n - 1) ? (byte) 0x20 : (byte) 0x2e;

    if(debug != null)
      debug.exit(
          8192L,
          debugName,
          messages[16],
          lab);

    return new String(lab, CharsetConverter.latin1Charset);
  }

  /**
   * Padded label is valid if it is 64 bytes long and the first byte
   * matches the charset used.
   * Custom charset: first byte is above 0x40.
   * LATIN: first byte is above 0x20 and its not 0xff.
   *
   * @param pLabel Padded label byte array
   * @param c      Charset used
   * @return true if the label is valid
   */
  protected static boolean isValidLabel(final byte[] pLabel, final Charset c) {
    if(debug != null)
    {
    	String mdbcS11 	= messages[4] + c.displayName() +  messages[5] +  encoder.encodeBuffer(pLabel);
        debug.entry(Debug.TYPE_PUBLIC, debugName, messages[7], mdbcS11);
    }
    if (pLabel == null) {
      if(debug != null) {
    	  debug.text(Debug.TYPE_PUBLIC, debugName, 
    			  messages[20], messages[18]);
    	  debug.exit(Debug.TYPE_PUBLIC, debugName, messages[20], false);
      }
      return false;
    }
    if (pLabel.length != 64) {
      if(debug != null) 		{
    		String dbugS11 		= messages[19] + pLabel.length + messages[15];
    		debug.text(Debug.TYPE_PUBLIC, debugName, 						
    				messages[20], dbugS11);
    		debug.exit(Debug.TYPE_PUBLIC, debugName, 						
    				messages[20], false);
      }
      return false;
    }

    if (c.equals(CharsetConverter.customCharset)) {
      if((pLabel[0] & 0xff) > 0x40) {
        if(debug != null) 					{
        String dbugS12 						= messages[13] + c.displayName();
        debug.text(Debug.TYPE_PUBLIC, debugName, 
        		messages[20], dbugS12);
        debug.exit(Debug.TYPE_PUBLIC, debugName, 
        		messages[20], true);
                }
        return true;
      }
    }

    if (c.equals(CharsetConverter.latin1Charset)) {
      if((pLabel[0] & 0xff) > 0x20)
			        if(pLabel[0] != (byte)0xff) {
			          if(debug != null) 						{
			          String dbugS13 						    = messages[11] + c.displayName();
			          debug.text(Debug.TYPE_PUBLIC, debugName, 
			        		  messages[20], dbugS13);
			          debug.exit(Debug.TYPE_PUBLIC, debugName, 
			        		  messages[20], true);
		                 		}
			          return true;
			        }
    }
    if(debug != null) {
    String dbugS14 								= messages[22] + c.displayName() +  messages[8];
    debug.text(Debug.TYPE_PUBLIC, debugName, 
    		messages[20], dbugS14);
    debug.exit(Debug.TYPE_PUBLIC, debugName, 
    		messages[20], false);
    }
    
    return false;
  }

  /**
   * Create a 64 bytes padded label. If the binary length of a generated label
   * falls below 64 bytes then the generated label will be appended by the
   * character path filler(pF). The filler is acquired by the requested character
   * set encoding of the generated label.
   * LATIN: pF = 0x20.
   * Custom charset: pF = 0x40.
   * @param label binary label name
   * @param charset the label is passed through
   * @return padded label
   */
  protected static byte[] padLabel(
      final byte[] label,
      final Charset charset) {
    if(debug != null)
      debug.entry(
          Debug.TYPE_PUBLIC,
          debugName,
          messages[10],
          label);

    if (label.length == 64) {
      byte[] l = label.clone();
      if(debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugName, 
        		messages[12], messages[9]);
        debug.exit(Debug.TYPE_PUBLIC, debugName, 
        		messages[12], label);
      }
      return l;
    }

    if (label.length < 64) {
      byte[] lab = new byte[64];
      if (charset.equals(CharsetConverter.customCharset))
        Arrays.fill(lab, (byte)0x40);
      else if (charset.equals(CharsetConverter.latin1Charset))
             Arrays.fill(lab, (byte)0x20);
           else {
                 RuntimeException e =
					  new RuntimeException(
					  messages[0]);
				  if(debug != null) {
				    debug.exception(
				        Debug.TYPE_PUBLIC,
				        debugName,
				        messages[12],
				        e);
				    debug.exit(
				        Debug.TYPE_PUBLIC,
				        debugName,
				        messages[12]);
				  }
				  throw e;
                }
      System.arraycopy(label, 0, lab, 0, label.length);
      if(debug != null) {
      	debug.text(Debug.TYPE_PUBLIC, debugName, 
      			messages[12], messages[17]);
      	debug.exit(Debug.TYPE_PUBLIC, debugName, 
      			messages[12], lab);
      }
      return lab;
    } 
    else {
      RuntimeException e =
	  new RuntimeException(messages[2]);
      if(debug != null) {
      	debug.exception(Debug.TYPE_PUBLIC, debugName, 
      			messages[12], e);
      	debug.exit(Debug.TYPE_PUBLIC, debugName, 
      			messages[12]);
      }
      
      throw e;
    }
  }
}
