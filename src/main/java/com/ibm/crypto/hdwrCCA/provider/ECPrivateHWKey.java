/*
 * Represents an elliptic-curve private key whose secret stays on a hardware device. The object
 * holds an internal token or a label and, for keys of type 2, an external token, together with the
 * curve parameters and a type and usage pair. Three package-private constructors fill this state:
 * one imports a software PKCS#8 key through ECKeyFactory, one takes a single token and imports it
 * when it is external, and one takes both tokens. Each constructor ends by storing a DER SEQUENCE
 * that wraps the internal token in the inherited key field. Accessors hand out copies of the token
 * arrays and branch on the key type, where 0 means a label and 2 an external token. Once destroy
 * has zeroed the tokens, nearly every accessor throws IllegalStateException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

/**
 * Extends PrivateKeyInfo so that the inherited algid and key fields carry the encoded view of the
 * key, while the hardware state lives in the fields below.
 */
@SuppressWarnings("restriction")
final public class ECPrivateHWKey extends PrivateKeyInfo implements ECPrivateKey, ECKey, Serializable
{
   static final long serialVersionUID = 3503623093811037403L;
		/**
		 * Set only by destroy and never reset; the accessors check it through isDestroyed before
		 * they touch any other state.
		 */
		private boolean hasBeenDestroyed = false;
   /**
    * Set only when the key type is 2; it stays null for labels and plain internal tokens, and
    * getExternalKeyToken then returns null.
    */
   private byte[] externalKeyToken = null;
   /**
    * Holds the internal token from the device, or the label bytes when the type is 0; it is always
    * a private copy of what was passed in, and destroy zeroes it.
    */
   private byte[] internalKeyTokenOrLabel = null;
   /**
    * Held by reference, and getParams returns this same instance.
    */
   private ECParameterSpec parameterSpec = null;
   /**
    * Built fresh from the type and usage values of the source attributes, so later reads never
    * touch the caller's object.
    */
   private ECHWKeyAttributes keyAttributes = null;

   /**
    * Stays null when tracing is off; every trace call in the class is guarded by a null check on
    * it.
    */
   private static Debug debug = null;
   private static String className = null;
   private static final String[] decodedStrings;

	// Decode the string table: each block holds length-prefixed chunks XORed with a per-block key
	static {
		// Sized for indices 0 to 61; the rest of the class reads its messages and trace names from
		// this table by fixed index.
		String[] strings = new String[62];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 15;
		int position = -1;
		int key = 13;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask cycles through seven values by character position and is combined with
				// the current block key before the XOR.
				switch (index % 7) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 15;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 82;
					break;
				case 4:
					mask = 41;
					break;
				case 5:
					mask = 108;
					break;
				default:
					mask = 117;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			// The character right after a chunk gives the length of the next chunk, so the loop
			// keeps reading until the block runs out.
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// When the first block ends, the second block is loaded with its own key and first
			// chunk length; the flag makes the end of that second block stop the loop.
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 'Z';
			position = -1;
			key = 53;
			lastBlock = true;
		}
		decodedStrings = strings;
		// Tracing is set up only after the table is complete, because both the trace name and
		// className come from it.
		debug = Debug.getInstance(decodedStrings[51]);
		className = decodedStrings[53];
	}

	/**
	 * Builds a hardware key from a software PKCS#8 EC private key. The inherited decode runs
	 * first, then the private scalar is parsed out, handed to ECKeyFactory, and replaced by the
	 * resulting hardware token.
	 */
	ECPrivateHWKey(byte[] pkcs8EncodedKey) throws InvalidKeyException {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
		}
		
		if (pkcs8EncodedKey == null) {
			InvalidKeyException e = new InvalidKeyException(decodedStrings[10]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e;
		}
		
		try {
			decode(pkcs8EncodedKey);
			// Reads the inherited key field once decode has filled it. The outer value must be a
			// SEQUENCE (tag 0x30); otherwise an IOException is raised and reported below as an
			// InvalidKeyException.
			DerValue var = new DerInputStream(key).getDerValue();

			if (var.getTag() != 0x30) {
				IOException e = new IOException(decodedStrings[4]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
					debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
				}
				
				throw e;
			}

			DerInputStream derStr = var.getData();
			int version = derStr.getInteger().intValue();
			
			// Only version 1 is accepted; any other integer fails before the scalar is read.
			if (version != 1) {
				IOException e = new IOException(decodedStrings[43]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
					debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
				}
				
				throw e;
			}

			byte[] extractedKeyData = derStr.getOctetString();
			// Signum 1 reads the octets as an unsigned big-endian number, so a leading 0xFF byte
			// still gives a positive scalar: the octets FF 01 give 65281, not a negative value.
			BigInteger s = new BigInteger(1, extractedKeyData);

			// Uses whatever parameterSpec holds at this point. The scalar and curve go to
			// ECKeyFactory, and the hardware key it generates supplies the tokens and attributes
			// copied below.
			ECPrivateKeySpec keySpec = new ECPrivateKeySpec(s, parameterSpec);
			ECKeyFactory keyFactory = new ECKeyFactory();
			// The cast expects the factory to return this class; an InvalidKeySpecException from
			// the factory is rethrown below as an InvalidKeyException.
			ECPrivateHWKey generatedKey = (ECPrivateHWKey) keyFactory.engineGeneratePrivate(keySpec); // Use engine method directly as this is in same package

			externalKeyToken = generatedKey.getExternalKeyToken();
			internalKeyTokenOrLabel = generatedKey.getToken();
			// The attributes are rebuilt from the generated key's type and usage rather than
			// shared with that key.
			keyAttributes = new ECHWKeyAttributes(generatedKey.getType(), generatedKey.getUsage());

			// Now encode the token as an OCTET STRING
			DerValue[] derValue = new DerValue[1];
			derValue[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);

			DerOutputStream derOut = new DerOutputStream();
			derOut.putSequence(derValue);
			// Replaces the decoded software key bytes in the inherited key field with the wrapped
			// token, giving the same DER shape as the other constructors. For a 3-byte token b1 b2
			// b3 the result is 30 05 04 03 b1 b2 b3.
			key = derOut.toByteArray();
			derOut.close();
		} catch (IOException e) {
			// Parsing and DER failures become an InvalidKeyException, with the original exception
			// kept as its cause.
			InvalidKeyException e2 = new InvalidKeyException(decodedStrings[8], e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e2);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e2;
		} catch (InvalidKeySpecException e) {
			InvalidKeyException e2 = new InvalidKeyException(decodedStrings[45], e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e2);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e2;
		}
		
		if (debug !=null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
		}
		
	}

	/**
	 * Package-private constructor.
	 *
	 * @param token
	 *            the hardware token or label for this key.
	 * @param params
	 *            the parameters for this curve.
	 */
	ECPrivateHWKey(byte[] token, ECParameterSpec params, ECHWKeyAttributes hwAttrs) throws InvalidKeyException, InvalidParameterSpecException {
		if (debug != null){
			Object args[]={token, params, hwAttrs};
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[34], args);
		}
		
		// A null token is rejected with an InvalidKeyException, but null parameters or attributes
		// are rejected with a NullPointerException; both checks run before any field is set.
		if (token == null){
			InvalidKeyException e = new InvalidKeyException(decodedStrings[31]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e;
		}
		
		if ((params == null) || (hwAttrs == null)){
			NullPointerException e = new NullPointerException(decodedStrings[15]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e;
		}

		// Both branches clone the caller's array, so later changes to it do not reach this key.
		// Only the type 2 branch leaves externalKeyToken non-null.
		if (hwAttrs.getKeyType() == 2) {
			// External token: import it to obtain the internal token
			if (debug != null){
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[50], decodedStrings[61]);
			}
			
			
			externalKeyToken = token.clone();
			// If the import throws, the exception leaves the constructor before parameterSpec,
			// keyAttributes or algid are set.
			internalKeyTokenOrLabel = new KeyPairUtils().importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.EC);
		} else {
			// Internal token or label: keep it as given
			if (debug != null){
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[50], decodedStrings[35]);
			}
			
			
			internalKeyTokenOrLabel = token.clone();
		}

		parameterSpec = params;
		keyAttributes = new ECHWKeyAttributes(hwAttrs.getKeyType(), hwAttrs.getKeyUsage());

		// Set the "algid" field in the base class
		algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(parameterSpec));

		try {
			// put our key bytes into the ASN.1 OCTET STRING format
			DerValue[] derValue = new DerValue[1];
			// Wraps the internal token as a one-element SEQUENCE of OCTET STRING. getToken and
			// getEncoded return the raw token, not this wrapping.
			derValue[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
			DerOutputStream derOut = new DerOutputStream();
			derOut.putSequence(derValue);
			key = derOut.toByteArray();
			derOut.close();
		} catch (IOException e) {
			// The cause's message is appended to the table message, and the cause itself is kept
			// as well.
			InvalidKeyException e2 = new InvalidKeyException(decodedStrings[57] + e.getMessage(), e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e2);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e2;
		}
		
		if (debug !=null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
		}
	}

	/**
	 * Package-private constructor.
	 *
	 * @param externalToken
	 *            the external hardware token corresponding to the key.
	 * @param internalToken
	 *            the internal hardware token corresponding to the key.
	 * @param params
	 *            the parameters for this curve.
	 * @throws InvalidParameterSpecException
	 * @throws InvalidKeyException
	 */
	ECPrivateHWKey(byte[] externalToken, byte[] internalToken, ECParameterSpec params, ECHWKeyAttributes hwAttrs)
			throws InvalidKeyException, InvalidParameterSpecException {
		if (debug != null){
			Object args[]={externalToken, internalToken, params, hwAttrs};
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[50], args);
		}
		
		// Both tokens are required, and no import call is made. The internal token is stored
		// exactly as given, without being derived from the external one.
		if ((externalToken == null) || (internalToken == null)){
			InvalidKeyException e = new InvalidKeyException(decodedStrings[48]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e;
		}
		
		if ((params == null) || (hwAttrs == null)){
			NullPointerException e =  new NullPointerException(decodedStrings[60]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e;
		}

		// Only type 2 is accepted, because this constructor always records an external token;
		// labels and plain internal tokens go through the single-token constructor.
		if (hwAttrs.getKeyType() != 2) {
			InvalidKeyException e = new InvalidKeyException(decodedStrings[6]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e;
		}

		externalKeyToken = externalToken.clone();
		internalKeyTokenOrLabel = internalToken.clone();

		parameterSpec = params;
		keyAttributes = new ECHWKeyAttributes(hwAttrs.getKeyType(), hwAttrs.getKeyUsage());

		// Set the "algid" field in the base class
		algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(parameterSpec));

		try {
			// put our key bytes into the ASN.1 OCTET STRING format
			DerValue[] derValue = new DerValue[1];
			derValue[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
			DerOutputStream derOut = new DerOutputStream();
			derOut.putSequence(derValue);
			// Builds the same SEQUENCE of OCTET STRING wrapping as the other constructors, so the
			// inherited key field has one shape whichever constructor ran.
			key = derOut.toByteArray();
			derOut.close();
		} catch (IOException e) {
			InvalidKeyException e2 = new InvalidKeyException(decodedStrings[30] + e.getMessage(), e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e);
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[50], e2);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
			}
			
			throw e2;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50]);
		}
	}

	/**
	 * Parse the key bits; in this case set the {@link #parameterSpec}
	 * field from the algorithm parameters of the base class.
	 *
	 * @exception IOException
	 *                parsing error occurred.
	 */
	protected void parseKeyBits() throws IOException {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[41]);
		}
		
		// Fails for a destroyed key before algid is read.
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[25], e);
			}
			
			throw e;
		}
		
		try {
			// Copies the curve from the algorithm identifier into parameterSpec; missing
			// parameters are treated as an error.
			AlgorithmParameters algParameters = algid.getAlgParameters();

			if (algParameters == null) {
				// This IOException is thrown inside the try, so the catch below catches it and
				// wraps it in a second IOException with the same message.
				IOException e = new IOException(decodedStrings[14]);
				if (debug != null){
					debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[25], e);
					debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[25]);
				}
				
				throw e;
			} else {
				parameterSpec = algParameters.getParameterSpec(ECParameterSpec.class);
			}
		} catch (Exception e) {
			// Every failure, including a parameter format that getParameterSpec cannot convert,
			// surfaces to the caller as an IOException.
			IOException e2 = new IOException(e.getMessage(), e);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[25], e);
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[25], e2);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[25]);
			}
			
			throw e2;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[25]);
		}
	}

	/**
	 * Return the hardware token.
	 *
	 * @return a copy of the hardware token.
	 */
	public byte[] getToken() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[40]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[22]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[54], e);
			}
			
			throw e;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[54], internalKeyTokenOrLabel);
		}
		
		// Returns a fresh copy, so changes the caller makes to the result never reach the stored
		// token.
		return (internalKeyTokenOrLabel != null ? internalKeyTokenOrLabel.clone() : null);
	}

	/**
	 * Return the label string.
	 * <p>
	 * Only applicable if this key is a label rather than a key token. i.e. if
	 * <code>getType()</code> returns 0.
	 *
	 * @return the label string associated with this key token.
	 * @throws InvalidKeyException
	 *             If <code>getType()</code> does not return 0.
	 */
	public String getLabelString() throws InvalidKeyException {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[7]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[36], e);
			}
			
			throw e;
		}
		
		// Only labels (type 0) have a text form; external and plain internal tokens are rejected.
		if (getType() != 0) {
			InvalidKeyException e = new InvalidKeyException(decodedStrings[28]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[36], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[36]);
			}
			
			throw e;
		}
		
		// Latin-1 maps each byte to exactly one character, so the label bytes 41 42 43 give "ABC"
		// and the string length equals the byte count.
		String returnString = new String(internalKeyTokenOrLabel, CharsetConverter.latin1Charset);
		if (debug !=null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[36], returnString);
		}
		return returnString;
	}

	/**
	 * Return the external key token giving more details about the key.
	 *
	 * @return the external key token associated with this key, or null.
	 * @throws IllegalStateException
	 *             if the key has been destroyed.
	 */
	public byte[] getExternalKeyToken() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[3]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[3], e);
			}
			
			throw e;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[3], externalKeyToken);
		}
		
		// Returns null for any key whose type is not 2, since only that path stores an external
		// token; otherwise it returns a copy.
		return (externalKeyToken != null ? externalKeyToken.clone() : null);
	}

	/**
	 * Return the type of this key.
	 *
	 * @return 0 for a label, 2 for an external key token.
	 */
	public byte getType() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[27]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e =  new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[11], e);
			}
			
			throw e;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[33], keyAttributes.getKeyType());
		};
		
		// Reads the value taken from the attributes at construction; keyAttributes is non-null
		// once any constructor returns normally.
		return keyAttributes.getKeyType();
	}

	/**
	 * Return the type of usage for this key.
	 *
	 * @return the key usage.
	 */
	public byte getUsage() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[39]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[26], e);
			}
			
			throw e;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[26], keyAttributes.getKeyUsage());			
		}
		
		return keyAttributes.getKeyUsage();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.security.interfaces.ECPrivateKey#getS()
	 */
	@Override
	public BigInteger getS() {
		// The scalar is never held by this object, so getS always throws
		// UnsupportedOperationException, whether or not the key is destroyed. For external tokens,
		// getSoftwareECPrivateKey is the route to a software key.
		UnsupportedOperationException e = new UnsupportedOperationException(decodedStrings[1]);
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[32]);
			debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[13], e);
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[13]);
		}
		
		throw e;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.security.interfaces.ECKey#getParams()
	 */
	@Override
	public ECParameterSpec getParams() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[19]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[56], e);
			}
			
			throw e;
		}
		
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[56], parameterSpec);
		}
		
		// Returns the stored instance itself, not a copy.
		return parameterSpec;
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	@Override
	public synchronized byte[] getEncoded() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[47]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[44], e);
			}
			
			throw e;
		}
		byte[] toReturn;

		/* for an external key return the external token, else the internal token or label */
		if (keyAttributes.getKeyType() == 2) {
			toReturn = getExternalKeyToken();
		} else {
			toReturn = getToken();
		}
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[44], toReturn);
		}
		return toReturn;
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[46]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[38], e);
			}
			
			throw e;
		}
		String toReturn;
		// The format name follows the same type split as getEncoded, so a caller can tell which
		// kind of token the encoded bytes hold.
		if (keyAttributes.getKeyType() == 2) {
			toReturn = decodedStrings[42];
			if (debug != null){
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[38], decodedStrings[9]);
			}
			
		} 
		else{
			toReturn = decodedStrings[20];
			if (debug != null){
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[38], decodedStrings[16]);
			}
			
		}
		
		return toReturn;
	}

	public ECPrivateKey getSoftwareECPrivateKey() throws InvalidKeyException {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[23]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[5], e);
			}
			
			throw e;
		}
		
		// Only external-token keys (type 2) are converted, through ECPrivateKeyConverter; labels
		// and plain internal tokens fall through to the InvalidKeyException below.
		if (keyAttributes.getKeyType() == 2) {
			ECPrivateKey softwareKey = ECPrivateKeyConverter.toPrivateKey(this);
			if (debug != null){
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[5], softwareKey);
			}
			
			return softwareKey;
		}

		InvalidKeyException e = new InvalidKeyException(decodedStrings[55]);
		if (debug != null){
			debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[5], e);
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[5]);
		}
		
		
		throw e;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[17]);
		}
		
		if (true == isDestroyed()) {
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[18], e);
			}
			
			throw e;
		}

		// The result is a fixed heading, then a separator, then the Base64 text of the internal
		// token or label, and ends with a newline.
		String s1 = new String(decodedStrings[29]);
		Base64Encoder encoder = new Base64Encoder();
		String renderString = encoder.encodeBuffer(internalKeyTokenOrLabel);

		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[18]);
		}
		
		return s1 + decodedStrings[21] + renderString + "\n";
	}

	/**
	 * Delete the PKDS entry named by this key's label.
	 *
	 * @throws InvalidKeyException
	 *             if this key is not a label.
	 */
	public void deletePKDSEntry() throws InvalidKeyException {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[0]);
		}
		
		if (true == isDestroyed()){
			IllegalStateException e = new IllegalStateException(decodedStrings[58]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[52], e);
			}
			
			throw e;
		}
		
		int type = this.getType();

		// Only a label (type 0) names a stored entry, so any other type is refused before the
		// label is read.
		if (type != 0) {
			InvalidKeyException e = new InvalidKeyException(decodedStrings[59]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[52], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[52]);
			}
			
			throw e;
		}

		byte[] label = this.getToken();

		// Labels longer than 64 bytes are refused with an unchecked RuntimeException before the
		// delete call; a 64-byte label passes, a 65-byte one does not.
		if (label.length >  64){
			RuntimeException e = new RuntimeException(decodedStrings[2]);
			if (debug != null){
				debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[52], e);
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[52]);
			}
			
			throw e;
		}

		// Removes the stored entry named by the label; this key object itself is left as it is and
		// is not marked destroyed.
		KeyPairUtils.deletePKDSEntry(label);
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[52]);
		}
		
	}

	/**
	 * Zeroes both token arrays in place before dropping them, then sets the flag. A second call
	 * finds both arrays already null and only keeps the flag set, so it does not throw.
	 */
	@Override
	public void destroy() throws DestroyFailedException {
		if (debug != null){
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[12]);
		}
		
		// Copies returned earlier by getToken, getExternalKeyToken or getEncoded are separate
		// arrays, so this zeroing does not reach them.
		if (null != internalKeyTokenOrLabel) {
			for (int i=0; i < internalKeyTokenOrLabel.length; i++) {
				// Overwrite the key with zeros..
				internalKeyTokenOrLabel[i]=0x00;
			}
			internalKeyTokenOrLabel=null;
			if (debug != null){
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[49], decodedStrings[24]);
			}
			
		}
		if (null != externalKeyToken) {
			for (int i=0; i < externalKeyToken.length; i++) {
				externalKeyToken[i]=0x00;
			}
			externalKeyToken=null;
			if (debug != null){
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[49], decodedStrings[37]);
			}
			
		}
		hasBeenDestroyed = true;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[49]);
		}
		
	}

	/**
	 * Logs only an exit record carrying the flag, and nearly every accessor calls it first, so the
	 * trace shows one such record for each of those calls.
	 */
	@Override
	public boolean isDestroyed() {
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[49], hasBeenDestroyed+"");
		}
		return hasBeenDestroyed;
	}

}
