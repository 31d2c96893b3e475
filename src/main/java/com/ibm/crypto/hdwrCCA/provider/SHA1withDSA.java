package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 *
 * This class implements the Digital Signature Algorithm
 * (DSA) algorithm.
 * <p>
 * @see PrivateKey
 * @see DSAPrivateHWKey
 * @see PublicKey
 * @see DSAPublicKey
 */
public class SHA1withDSA extends SignatureSpi
{
   /**
    * initialized with DSAPrivateHWKey
    */
   private static final int STATE_SIGN = 1;

   /**
    * initialized with DSAPublicKey
    */
   private static final int STATE_VERIFY = 2;

   /**
    * not initialized state
    */
   private static final int STATE_UNINITIALIZED = 0;

   /**
    * current state
    */
   private int state = STATE_UNINITIALIZED;

   /**
    * message digest implementation to use
    */
   private MessageDigest messageDigest;

   /**
    * symbolic names for the states
    */
   private static final String[] stateNames;

   /**
    * token for use with signing
    */
   private byte[] signingToken;

   /**
    * token for use with verifying
    */
   private byte[] verifyToken;

   /**
    * debug facility using the debug.jar functions
    */
   private static Debug debug;
   private static String debugTag;

   private static final String[] strings;

   /**
    * Construct a new sha1withdsa instance
    *
    * @exception NoSuchAlgorithmException
    * @exception NoSuchProviderException
    */
   public SHA1withDSA()
      throws NoSuchAlgorithmException, NoSuchProviderException
   {
      if (debug != null) {
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[14]);
      }

      /*
       * Pick the digest provider by which providers are installed.
       */
      if ( Security.getProvider(strings[17]) != null) {
         messageDigest = MessageDigest.getInstance(
            strings[8],
            strings[15]);
      }

      else if ( Security.getProvider(strings[18]) != null ) {
         messageDigest = MessageDigest.getInstance(strings[8],
            strings[0]);
      }
      else {
         messageDigest = MessageDigest.getInstance(
            strings[10],
            strings[13]);
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugTag, strings[1]);
      }
   }

   /**
    * Returns the value of the named algorithm parameter. No parameters
    * are supported.
    *
    * @param param the name of the parameter
    *
    * @return never returns normally
    * @exception UnsupportedOperationException because the method is not
    *            implemented
    */
   @Override
   protected Object engineGetParameter(String param)
      throws UnsupportedOperationException
   {
      if (debug != null) {
         debug.entry(
            Debug.TYPE_FINE,
            debugTag,
            strings[37],
            param);
         debug.text(
            Debug.TYPE_PUBLIC,
            debugTag,
            strings[12],
            strings[3]);
      }
      throw new UnsupportedOperationException();
   }

   /**
    * Initialize the signature object for signing. The signature instance
    * is switched into signing state using this method so a valid signature
    * can be obtained by a later call to engineSign().
    * @param key the private key for signing purposes.
    * @exception InvalidKeyException is thrown if the supplied key is not
    *            an instance of DSAPrivateHWKey.
    * @see DSAPrivateHWKey
    */
   @Override
   protected void engineInitSign(PrivateKey key)
      throws InvalidKeyException
   {
      if (debug != null) {
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[24],
                     key);
      }

      if (!( key instanceof DSAPrivateHWKey)) {
         if (debug != null) {
            debug.text(
                    Debug.TYPE_PUBLIC,
                    debugTag,
                    strings[2],
                    strings[22] + key + strings[16]);
         }
         throw new InvalidKeyException(strings[20] + key);
      }

      /*
       * Sign case...
       */
      state = STATE_SIGN;
      DSAPrivateHWKey k = (DSAPrivateHWKey)key;
      this.signingToken = k.getToken();
      messageDigest.reset();

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugTag, strings[2]);
      }
   }

   /**
    * Initialize the signature object for verifying. The signature instance
    * is switched into verifying state using this method so a valid signature
    * can be verified by a later call to engineVerify().
    * @param key the public key for verifying purposes. Either the hardware implementation
    *            specific DSAPublicKey, or the generic java.security.interfaces.DSAPublicKey
    *            can be passed in.
    * @exception InvalidKeyException is thrown when the given parameter is neither
    *            kind of DSA public key
    * @see DSAPublicKey
    */
   @Override
   protected void engineInitVerify(PublicKey key)
      throws InvalidKeyException
   {
      if (debug != null) {
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[7],
                     key);
      }

      /*
       * Verify case...
       */
      if (key instanceof DSAPublicKey) {
         state = STATE_VERIFY;
         this.verifyToken = ((DSAPublicKey)key).getToken();
         messageDigest.reset();
      }
      else {
         if (key instanceof java.security.interfaces.DSAPublicKey) {

            /*
             * Rebuild the key from its encoded form to obtain
             * a hardware token.
             */
            DSAPublicKey k = new DSAPublicKey(
                                             key.getEncoded());
            state = STATE_VERIFY;
            this.verifyToken = k.getToken();
            messageDigest.reset();
         }
         else {
            if (debug != null) {
               debug.text(
                       Debug.TYPE_PUBLIC,
                       debugTag,
                       strings[26],
                       strings[5] + key + strings[30]);
            }

            if (debug != null) {
               debug.exit(Debug.TYPE_FINE, debugTag, strings[26]);
            }
            throw new InvalidKeyException(strings[34] + key);
         }
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugTag, strings[26]);
      }
   }

   /**
    * Specify the value of the given parameter but this is not supported.
    *
    * @param param the name of the parameter
    * @param value the value of the parameter
    * @exception UnsupportedOperationException because the method is not implemented.
    */
   @Override
   protected void engineSetParameter(String param, Object value)
      throws UnsupportedOperationException
   {
      if (debug != null) {
         debug.entry(
            Debug.TYPE_FINE,
            debugTag,
            strings[4],
            param,
            value);
         debug.text(
            Debug.TYPE_PUBLIC,
            debugTag,
            strings[19],
            strings[6]);
      }
      throw new UnsupportedOperationException();
   }

   /**
    * Obtain the byte form of the DSA signature. The signature instance
    * had been initialized to sign mode by an earlier call to engineInitSign(),
    * and the data to be signed had been supplied by successive calls to engineUpdate().
    * @return a DSA signature as produced by the hardware implementation.
    * @exception SignatureException is thrown when signing fails for some reason.
    */
   @Override
   protected byte[] engineSign()
      throws SignatureException
   {
      if (debug != null) {
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[9]);
      }

      byte[] digest = messageDigest.digest();      
      Crypto c = new Crypto();
      byte[] sig = c.sign(
        				signingToken,
        				digest,
        				0,
        				digest.length,
        				Crypto.Algorithm.DSA,
        				true,
        				new String());

      if (debug != null) {
         debug.exit(
                   Debug.TYPE_FINE,
                   debugTag,
                   strings[29],
                   sig);
      }
      return sig;
   }

   /**
    * Update the signature object with a single byte. This update can be used for signing
    * purposes or verifying purposes depending on the initialization of the signature object
    * preceeding the call to this method.
    * @param data encapsulated as a single byte.
    * @exception SignatureException thrown when unable to update for any reason.
    */
   @Override
   protected void engineUpdate(byte data)
      throws SignatureException
   {
      if (debug != null) {
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[27],
                     new Byte(data));
      }

      messageDigest.update(data);

      if (debug != null) {
         debug.exit(
                   Debug.TYPE_FINE,
                   debugTag,
                   strings[27]);
      }
   }

   /**
    * Update the signature object with a part of a byte array. This update can be used for signing
    * purposes or verifying purposes depending on the initialization of the signature object
    * preceeding the call to this method.
    * @param data the given chunk of bytes.
    * @param offset the start of the data in the array
    * @param length the number of bytes to use
    * @exception SignatureException thrown when the signature object could not be updated.
    */
   @Override
   protected void engineUpdate(byte[] data, int offset, int length)
      throws SignatureException
   {
      if (debug != null) {
         Object[] args = { data, new Integer(offset), new Integer(length) };
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[35],
                    args);
      }

      messageDigest.update(data, offset, length);

      if (debug != null) {
         debug.exit(
                   Debug.TYPE_FINE,
                   debugTag,
                   strings[27]);
      }
   }
   /**
    * Verify that the given signature represents an updated signature object with
    * the provided signature bytes.
    *
    * @param sig signature bytes as used by the hardware implementation
    * @return true if signature is verified, false otherwise
    * @exception SignatureException is thrown if the signature could not be verified
    */
   @Override
   protected boolean engineVerify(byte[] sig)
      throws SignatureException
   {
      if (debug != null) {
         debug.entry(
                    Debug.TYPE_FINE,
                    debugTag,
                    strings[38],
                     sig);
      }

      byte[] digest = messageDigest.digest();
      Crypto c = new Crypto();
      boolean valid = c.verify(
					verifyToken,
					digest,
					0,
					digest.length,
					sig,
					0,
					sig.length,
					Crypto.Algorithm.DSA,
					true,
					new String());

      if (debug != null) {
         debug.exit(
                   Debug.TYPE_FINE,
                   debugTag,
                   strings[11],
                     new Boolean(valid));
      }

      return valid;
   }

   /**
    * Returns a description of the contents of this object.
    *
    * @return A String containing the current internal state of the object
    *         as text.
    */
   @Override
   public String toString()
   {
      if (debug != null) {
         debug.entry( Debug.TYPE_FINE, debugTag,
                        strings[21]);
      }

      StringBuffer buf = new StringBuffer(128);
      buf.append(strings[31]);
      buf.append(stateNames[state]);
      buf.append(')');

      if (state == STATE_UNINITIALIZED) {
         return buf.toString();
      }

      buf.append("\n");

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugTag, strings[23], buf.toString());
      }

      return buf.toString();
   }

   static {
      String[] decoded = new String[39];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      char chunkLength = '\n';
      int pos = -1;
      // the packed text holds chunks, each followed by the length of the next one
      while (true) {
         pos++;
         decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 107);
         pos += chunkLength;
         if (pos >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(pos);
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0012';
      pos = -1;
      while (true) {
         pos++;
         decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 99);
         pos += chunkLength;
         if (pos >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(pos);
      }
      strings = decoded;
      stateNames = new String[] { strings[32], strings[36], strings[25] };
      debug = Debug.getInstance(strings[33]);
      debugTag = strings[28];
   }

   /**
    * Decodes one chunk of packed text by XOR with a position-dependent key.
    */
   private static String decode(String chunk, int keyBase)
   {
      char[] chars = chunk.toCharArray();
      int index = 0;
      do {
         int key;
         switch (index % 7) {
         case 0:
            key = 40;
            break;
         case 1:
            key = 74;
            break;
         case 2:
            key = 91;
            break;
         case 3:
            key = 61;
            break;
         case 4:
            key = 29;
            break;
         case 5:
            key = 52;
            break;
         default:
            key = 74;
            break;
         }
         chars[index] = (char) (chars[index] ^ (keyBase ^ key));
         index++;
      } while (index < chars.length);
      return new String(chars).intern();
   }
}
