/*
 * Converts elliptic-curve private keys between the standard Java interface and spec types and a
 * hardware-backed key class. Going in, the public point is recomputed from the private scalar and
 * both halves are encoded into a key blob. That blob is imported into an internal token, which,
 * depending on the requested key type, is either kept with the key or stored under a fresh label
 * through the CSNDKRCJ call. Going out, the scalar is parsed from the key's external token at
 * fixed offsets and rebuilt into a spec, which a KeyFactory can turn into a standard key.
 * Messages, method names and lookup names all come from the strings table filled by the static
 * initializers, and every trace call is skipped when no Debug instance is configured.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class ECPrivateKeyConverter
{
  /**
   * Null when tracing is off; every trace statement tests it first, so disabled tracing does no
   * formatting work.
   */
  private static Debug debug = null;
  private static String className = null;
  /**
   * Created only when debug is non-null, which is why the trace blocks in buildExternalToken can
   * use it without a null check of their own.
   */
  private static Base64Encoder traceLogger;

  private ECPrivateKeyConverter()
  {
  } //end constructor

  //Convert the java.security.interfaces.ECPrivateKey object to an ECPrivateHWKey       
  static ECPrivateHWKey toHardwareKey( ECPrivateKey privateKey, ECHWKeyAttributes hwAttrs ) throws InvalidKeyException
  {
    if (debug != null) { debug.entry (Debug.TYPE_PUBLIC, className, strings[0], privateKey, hwAttrs); }

    ECPrivateHWKey privKey      = null;
    KeyPairUtils keyPairUtils   = null;
    byte privKeyTok[]           = null;
    byte[] internalKeyToken     = null;
    // The scalar and curve parameters are read straight from the caller's key; if getParams
    // returns null, the generator lookup below throws NullPointerException before any import is
    // attempted.
    BigInteger s                = privateKey.getS();
    ECParameterSpec params      = privateKey.getParams();
    //Public point derived from the scalar s and the curve generator
    ECPoint newX_Y              = ECPointMath.multiply(s, params.getGenerator(), params.getCurve()); 
    // Using the recomputed point means the blob carries a public key that matches s, since
    // ECPrivateKey exposes no public point of its own.
    ECPublicKeySpec pubKeySpec  = new ECPublicKeySpec(newX_Y, params);

    ECPrivateKeySpec privKeySpec    = new ECPrivateKeySpec(s, params);
    privKeyTok                      = HardwareEcKeyCodec.buildKeyBlob(pubKeySpec, privKeySpec, hwAttrs);
 
    keyPairUtils = new KeyPairUtils ();
    // Runs before the switch, so an import failure surfaces here whatever key type was asked for,
    // and an unsupported key type is only caught after the import has been done.
    internalKeyToken = keyPairUtils.importExternalToken(privKeyTok, KeyPairUtils.KeyPairAlgorithm.EC);

    try /*-----------------------------------------------------------*/
    {
    // Type 2 keeps both the encoded blob and the imported internal token on the key. Type 0 stores
    // the internal token under a generated label and keeps only those label bytes. Any other value
    // raises an InternalError, not a checked exception.
    switch (hwAttrs.getKeyType())
    {
        case 2:
          if (debug != null) { debug.text (Debug.TYPE_PUBLIC, className, strings[33], strings[31]); }
          privKey = new ECPrivateHWKey (privKeyTok, internalKeyToken, params, hwAttrs);
          break;

        case 0:
          if (debug != null) { debug.text (Debug.TYPE_PUBLIC, className, strings[33], strings[8]); }
          
          // From here privKeyTok holds the label bytes returned by buildExternalToken, not the
          // blob built above.
          privKeyTok = buildExternalToken (internalKeyToken);
          privKey = new ECPrivateHWKey(privKeyTok, params, hwAttrs);
          break;
        default:
          InternalError ie = new InternalError(strings[24] + hwAttrs.getKeyType());
          
          if (debug != null)
          {
              debug.exception (Debug.TYPE_PUBLIC, className, strings[33], ie);
              debug.exit (Debug.TYPE_PUBLIC, className, strings[33]);
          }
          
          throw ie;
    }
    }
    catch (InvalidParameterSpecException ipse)
    {
        // Only InvalidParameterSpecException from the key constructors is turned into
        // InvalidKeyException, with the original kept as the cause.
        InvalidKeyException ike = new InvalidKeyException(strings[25], ipse);
        
        if (debug != null)
        {
            debug.exception (Debug.TYPE_PUBLIC, className, strings[33], ipse);
            debug.exception (Debug.TYPE_PUBLIC, className, strings[33], ike);
            debug.exit (Debug.TYPE_PUBLIC, className, strings[33]);
        }
        
        throw ike;
    }/*--------------------------------------------------------*/

    if (debug != null) { debug.exit (Debug.TYPE_PUBLIC, className, strings[33], privKey); }

    return privKey;  
  } //end toHardwareKey

  //Convert the ECPrivateHWKey object to a java.security.spec.ECPrivateKeySpec object.
  static ECPrivateKeySpec toKeySpec(ECPrivateHWKey privateHWKey) throws InvalidKeyException
  { 
    if (debug != null) { debug.entry (Debug.TYPE_PUBLIC, className, strings[7], privateHWKey); }

    ECPrivateKeySpec keySpec = null;  
    byte[] externalKeyToken = null;

    externalKeyToken = privateHWKey.getExternalKeyToken();
     
    // A key without an external token cannot be exported as a spec, so it is rejected here rather
    // than parsed.
    if (externalKeyToken == null)
    {
      InvalidKeyException ike = new InvalidKeyException(strings[5]);
      
      if (debug != null)
      {
          debug.exception (Debug.TYPE_PUBLIC, className, strings[4], ike);
          debug.exit (Debug.TYPE_PUBLIC, className, strings[4]);
      }
      
      throw ike;
    }

    BigInteger s = extractScalar(externalKeyToken);
    // The scalar comes from the token, while the curve parameters come from the key object itself.
    keySpec = new ECPrivateKeySpec(s, privateHWKey.getParams());

    if (debug != null) { debug.exit (Debug.TYPE_PUBLIC, className, strings[4], keySpec); }

    return keySpec;  
  } //end toKeySpec

  //Convert the ECPrivateHWKey object to an instance of a class 
  //that implements the java.security.interfaces.ECPrivateKey interface.
  static java.security.interfaces.ECPrivateKey toPrivateKey(ECPrivateHWKey privHWKey) throws InvalidKeyException
  {  
    if (debug != null) { debug.entry (Debug.TYPE_PUBLIC, className, strings[10], privHWKey); }

    // Any failure to extract the scalar propagates before a KeyFactory is looked up.
    ECPrivateKeySpec keySpec = toKeySpec(privHWKey); 
    ECPrivateKey privKey = null;
    KeyFactory keyFactory = null;

    try /*---------------------------------------------------------------*/
    {
        // Algorithm and provider names both come from the strings table. A missing provider or
        // algorithm is rethrown as an unchecked RuntimeException, while a spec the factory rejects
        // becomes a checked InvalidKeyException.
        keyFactory = KeyFactory.getInstance(strings[44], strings[3]);
    }
    catch (NoSuchProviderException nspe)
    {
        RuntimeException rte = new RuntimeException(strings[35], nspe);
        
        if (debug != null)
        {
            debug.exception (Debug.TYPE_PUBLIC, className, strings[34], nspe);
            debug.exception (Debug.TYPE_PUBLIC, className, strings[34], rte);
            debug.exit (Debug.TYPE_PUBLIC, className, strings[34]);
        }
        
        throw rte;
    }
    catch (NoSuchAlgorithmException nsae)
    {
        RuntimeException rte = new RuntimeException(strings[27], nsae);
        
        if (debug != null)
        {
            debug.exception (Debug.TYPE_PUBLIC, className, strings[34], nsae);
            debug.exception (Debug.TYPE_PUBLIC, className, strings[34], rte);
            debug.exit (Debug.TYPE_PUBLIC, className, strings[34]);
        }
        
        throw rte;                   
    }/*-----------------------------------------------------------------*/

    try /*---------------------------------------------------------------*/
    {
        // The cast assumes the factory returns an EC private key for an ECPrivateKeySpec.
        privKey = (ECPrivateKey) keyFactory.generatePrivate(keySpec);
    }
    catch (InvalidKeySpecException ikse)
    {
        InvalidKeyException ike = new InvalidKeyException(strings[23], ikse);
        
        if (debug != null)
        {
            debug.exception (Debug.TYPE_PUBLIC, className, strings[34], ikse);
            debug.exception (Debug.TYPE_PUBLIC, className, strings[34], ike);
            debug.exit (Debug.TYPE_PUBLIC, className, strings[34]);
        }
        
        throw ike;
    }/*-----------------------------------------------------------------*/

    if (debug != null) { debug.exit (Debug.TYPE_PUBLIC, className, strings[34], privKey); }

    return privKey;  
  } //end toPrivateKey
 
  //Given a octet string that represents an ECC private key,
  //extract the scalar s and return it
  private static BigInteger extractScalar(byte[] octetStringECCPrivKey) throws InvalidKeyException
  {
    if (debug != null) { debug.entry (8192L, className, strings[28], octetStringECCPrivKey); }

    // Fixed byte offsets into the token. A token shorter than the offsets read here throws
    // ArrayIndexOutOfBoundsException rather than InvalidKeyException.
    final int TAG_INDEX            = 0;
    final int BIT_LEN_INDEX        = 8;
    final int CRT_KEY_FORMAT_INDEX = 12;
    final int MBLINK_INDEX         = 80; //MBLINK field
    final int MBFLEN_INDEX         = 81; //MBFLEN field
    final int MBSLINK_INDEX        = 82; //MBSLINK field
    final int MBSFLEN_INDEX        = 83; //MBSFLEN field
    final int MBSTART_INDEX        = 84; //MBSTART      

    BigInteger s = null;    

    // Each header check compares one exact byte and rejects the token with its own message: byte 0
    // first, then byte 8, then byte 12.
    if (octetStringECCPrivKey[TAG_INDEX] != (byte) 0x1E)
    {
      InvalidKeyException ike = new InvalidKeyException(strings[22]);

      if (debug != null)
      {
          debug.exception (8192L, className, strings[12], ike);
          debug.exit (8192L, className, strings[12]);
      }

      throw ike;
    }

    if (octetStringECCPrivKey[BIT_LEN_INDEX] != (byte) 0x20)
    {
      InvalidKeyException ike = new InvalidKeyException(strings[45]);

      if (debug != null)
      {
          debug.exception (8192L, className, strings[12], ike);
          debug.exit (8192L, className, strings[12]);
      }

      throw ike;
    }

    if (octetStringECCPrivKey[CRT_KEY_FORMAT_INDEX] != (byte) 0x00)
    {
      InvalidKeyException ike = new InvalidKeyException(strings[21]);
   
      if (debug != null)
      {
          debug.exception (8192L, className, strings[12], ike);
          debug.exit (8192L, className, strings[12]);
      }

      throw ike;
    }

    ByteBuffer integerBuf = ByteBuffer.allocate(2);

    // Bytes 80 and 81 are read together as one big-endian short, ByteBuffer's default order, and
    // give the distance from offset 84 to the scalar; for example 0x00 0x41 gives 65, so the
    // scalar starts at 84 + 65 = 149.
    integerBuf.put(octetStringECCPrivKey[MBLINK_INDEX]).put(octetStringECCPrivKey[MBFLEN_INDEX]);
    short mblink = integerBuf.getShort(0);  
    integerBuf = ByteBuffer.allocate(2);
    integerBuf.put(octetStringECCPrivKey[MBSLINK_INDEX]).put(octetStringECCPrivKey[MBSFLEN_INDEX]);
    // Bytes 82 and 83 likewise form the scalar length, so 0x00 0x20 gives 32 bytes. A value with
    // the top bit set reads as negative, and the array allocation below then throws
    // NegativeArraySizeException.
    short scalarLen = integerBuf.getShort(0);
    byte[] scalarBuf = new byte[scalarLen]; //s's byte array has scalarLen bytes

    // If offset plus length runs past the end of the token, arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(octetStringECCPrivKey, MBSTART_INDEX + mblink, scalarBuf, 0, scalarLen);
    // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80 or
    // more still gives a positive scalar.
    s = new BigInteger(1, scalarBuf); //Create the BigInteger s
    // Once the BigInteger is built, the temporary copy of the scalar bytes is overwritten with
    // spaces so the scalar does not stay in that array.
    fillArray(scalarBuf, (byte) 0x20);

    if (debug != null) { debug.exit (8192L, className, strings[12]); }

    return s;
  } //end extractScalar

  //Generates a key label, passes it with the internal token to CSNDKRCJ
  //and returns the label bytes.
  private static byte[] buildExternalToken(byte[] internalToken)
  {
      if (debug != null) { debug.entry (8192L, className, strings[36], internalToken); }

      //CCA CSNDKRCJ parameters
      byte[]         keyMetaData       = new byte[0];
      // The label occupies a fixed 64-byte field, padded on the right with 0x20 spaces.
      byte[]         keyIdentifier     = new byte[64];
      byte[]         exitData          = new byte[0];  
      // The return and reason codes are read back from these holders after the native call.
      hikmNativeInteger returnCode        = new hikmNativeInteger(0);
      hikmNativeInteger reasonCode        = new hikmNativeInteger(0);
      hikmNativeInteger exitDataLength    = new hikmNativeInteger(0);
      hikmNativeInteger internalTokenLength = new hikmNativeInteger(internalToken.length);
      hikmNativeInteger keyMetaDataLength = new hikmNativeInteger(0);
      
      HIKM keyManager = new HIKM();

      // Generate the label and copy it into the byte[] keyIdentifier
      byte[] label = LabelUtils.generateLabel().getBytes(CharsetConverter.latin1Charset);
      
      fillArray(keyIdentifier, (byte) 0x20);
      System.arraycopy(label, 0, keyIdentifier, 0, label.length);

      if (debug != null) { debug.text(8192L, className, strings[37], strings[6]); }
      
      // When an encoding override is active, the identifier is converted from Latin-1 before the
      // call, but the label returned at the end is still the unconverted Latin-1 bytes.
      if (CharsetConverter.getEncodingOverride()){
			byte[] tmpBuf = CharsetConverter.convertLatin1ToCustomChecked(keyIdentifier);
			keyIdentifier = tmpBuf;
	  }
      
      // Dumps every input parameter, Base64-encoded, at the finest trace level; the dump after the
      // call shows the codes the call set.
      if (null != debug) {
          StringBuilder tB_newline = new StringBuilder("\n");
          StringBuilder metaD_newline = new StringBuilder("\n");
          StringBuilder keyIdent_newline = new StringBuilder("\n");
          
          String metaDataNewLend = tB_newline.append(traceLogger.encodeBuffer(keyMetaData)).toString();
          String keyIdentNewLend = metaD_newline.append(traceLogger.encodeBuffer(keyIdentifier)).toString();
          String internalTokenNewLend = keyIdent_newline.append(traceLogger.encodeBuffer(internalToken)).toString();
          
          String message = strings[9] + returnCode.getValue()+
  		  strings[29] + reasonCode.getValue()+
  		  strings[13] + exitDataLength.getValue()+
  		  strings[30] + metaDataNewLend+
  		  strings[38] + keyMetaDataLength.getValue()+
  		  strings[15] + keyIdentNewLend+
  		  strings[26] + internalTokenLength.getValue()+
  		  strings[42] + internalTokenNewLend + "\n";
          
          debug.text(Debug.TYPE_FINEST, className, strings[37], message);
      }
      
      try {
      // Empty metadata and exit data are passed with zero lengths, and the internal token length
      // is taken from the array itself.
      keyManager.CSNDKRCJ(
        returnCode,
        reasonCode,
        exitDataLength,
        keyMetaData,
        keyMetaDataLength,
        exitData,
        keyIdentifier,
        internalTokenLength,
        internalToken);
      } catch (IllegalArgumentException iae)
      {
    	  // An IllegalArgumentException from the native wrapper is rethrown unchecked, keeping it
    	  // as the cause.
    	  RuntimeException rte = new RuntimeException(strings[1] + iae, iae);
    	  
    	  if (debug != null)
          {
              debug.exception (8192L, className, strings[37], iae);
              debug.exception (8192L, className, strings[37], rte);
              debug.exit (8192L, className, strings[37]);
          }
          
          throw rte;
      }

      if (null != debug) {
    	  StringBuilder metaD_newline = new StringBuilder("\n");
          String keyMetaDataNewLend = metaD_newline.append(traceLogger.encodeBuffer(keyMetaData)).toString();
          String message = strings[19] + returnCode.getValue() +
  		  strings[16] + reasonCode.getValue() +
  		  strings[20] + exitDataLength.getValue()+
  		  strings[11] + keyMetaDataNewLend + "\n";
          
          debug.text(Debug.TYPE_FINEST, className, strings[37], message);
      }
      
      if (debug != null) {
    	  StringBuilder sB = new StringBuilder(strings[17]);
          debug.text (Debug.TYPE_FINE, className, strings[37], sB.append(returnCode).append(strings[40]).append(reasonCode).toString());
      }
      
      // Any non-zero return code is treated as failure and reported with both the return and
      // reason codes.
      if (returnCode.getValue() != 0)
      {
    	  JCECCARuntimeException ike = 
        new JCECCARuntimeException(1, strings[2],
           strings[32] + returnCode.getValue() +
           strings[43] + reasonCode.getValue(),
          returnCode.getValue(), reasonCode.getValue());

        if (debug != null)
        {
            debug.exception (8192L, className, strings[37], ike);
            debug.exit (8192L, className, strings[37]);
        }

        throw ike;
      } 

      if (debug != null) { debug.exit (8192L, className, strings[37], label); } 

      // Returns the raw label bytes, not the 64-byte padded identifier, so the key records the
      // label without padding.
      return label;
  } //end buildExternalToken

  /**
   * Overwrites every element with fillValue; it pads the identifier field and overwrites the
   * scalar copy. An empty array is left unchanged.
   */
  private static void fillArray(byte[] data, byte fillValue)
  {
    if (debug != null) 
    { 
        Object params[] = { data, new Byte(fillValue) };   
        debug.entry (8192L, className, strings[18], params);
    } 

    for(int i = 0; i < data.length; ++i)
    {
      data[i] = fillValue;
    }

    if (debug != null) 
    { 
        debug.exit (8192L, className, strings[41]);
    } 
  } //end fillArray

//=================================================================
// String Encryption Management
//

  private static final String strings[];

  /**
   * Builds the strings table that every message and name in this class is read from. Each chunk of
   * the encoded text is XORed character by character, and the character after a chunk gives the
   * next chunk's length. After the first text is used up, a second text is read the same way with
   * key 46 and a starting chunk length of 2, and then the loop ends.
   */
  static
  {
      final int[] mask = { 86, 61, 52, 4, 3, 37, 55 };
      String[] decoded = new String[46];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int chunkLength = 26;
      int key = 33;
      boolean lastPart = false;
      int i = -1;

      //Each chunk is followed by the length of the next chunk
      while (true)
      {
          i++;
          // The increment at the top of the loop moves i from -1 to 0 for the first chunk, and
          // later past the length character. For example, a first chunk of 26 characters spans 0
          // to 25, its length character sits at 26, and the next chunk starts at 27.
          char[] chars = encoded.substring(i, i + chunkLength).toCharArray();
          int p = 0;

          do
          {
              // The mask entry is chosen by position modulo 7; at p = 8 that is mask[1] = 61, so
              // with key 33 the character is XORed with 33 ^ 61 = 28.
              chars[p] = (char) (chars[p] ^ (key ^ mask[p % 7]));
              p++;
          } while (p < chars.length);

          decoded[count++] = new String(chars).intern();

          if ((i += chunkLength) < encodedLength)
          {
              chunkLength = encoded.charAt(i);
          }
          else if (!lastPart)
          {
              encoded = "";
              encodedLength = encoded.length();
              chunkLength = 2;
              key = 46;
              lastPart = true;
              i = -1;
          }
          else
          {
              break;
          }
      } // end of while (true)

      strings = decoded;
  }

  static {
      // Must come after the decoding block, because static initializers run in textual order and
      // strings is still null until that block finishes.
      debug = Debug.getInstance (strings[39]);
      className = strings[14];
      traceLogger = ((debug != null) ? new Base64Encoder() : null);
  }

//================================================================

}
