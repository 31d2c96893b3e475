/*
 * Represents an RSA public key in X.509 form and pairs it with a hardware token built from that
 * key. Both constructors follow the same path: set the modulus and exponent, reset algid to plain
 * RSA, initialize KeyPairUtils with the modulus bit length and either RSA or RSAPSS, then call
 * buildToken(this). The RSAPSS choice depends on whether the incoming algorithm id was the PSS
 * OID. parseKeyBits reads the two integers back from the DER key bits. Most methods wrap their
 * body in a catch of Throwable that rethrows through rethrowUnchecked, so checked exceptions
 * escape unchanged.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {

	static final long serialVersionUID = 5424059953276639461L;

	// the modulus
	private BigInteger modulus;

	// the public exponent
	private BigInteger publicExponent;

	// hardware token
	private byte[] token;

	private static Debug debug;
	private static String className;

	private static final String[] lookupStrings;

	// decodes the lookup strings, held as two runs of length-prefixed chunks
	static {
		String[] strings = new String[24];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int key = 46;
		boolean lastRun = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 58;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 97;
					break;
				case 4:
					mask = 117;
					break;
				case 5:
					mask = 78;
					break;
				default:
					mask = 41;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (lastRun)
				break;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\b';
			key = 45;
			pos = -1;
			lastRun = true;
		}
		lookupStrings = strings;
		debug = Debug.getInstance(lookupStrings[12]);
		className = lookupStrings[4];
	}

	/**
	 * Passes a plain RSA algorithm id, so the token is always built as RSA rather than RSAPSS.
	 */
	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
			throws InvalidKeyException, InternalError {
		this(new AlgIdRSA(), modulus, publicExponent);
	}

	public RSAPublicKey(AlgorithmId algIdParam, BigInteger modulus, BigInteger publicExponent)
			throws InvalidKeyException, InternalError {
		try {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[16],
					modulus, publicExponent);

		KeyPairUtils tokenBuilder = new KeyPairUtils();

		boolean isPSS = false;
		// algIdParam is used only for this check, and a null id counts as not PSS. Whatever was
		// passed, the stored algid is replaced on the next line.
		isPSS = (algIdParam != null) && algIdParam.getOID().equals(AlgorithmId.RSAPSS_oid);
		// the key always carries the plain RSA algorithm id
		this.algid = new AlgIdRSA();
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		try {
			// ASN.1 INTEGER tag
			DerValue rsaKeyInfo[] = new DerValue[2];
			rsaKeyInfo[0] = new DerValue((byte) 2, modulus
					.toByteArray());
			rsaKeyInfo[1] = new DerValue((byte) 2,
					publicExponent.toByteArray());

			// The two INTEGERs form the SEQUENCE body of an RSA public key. BigInteger.toByteArray
			// is two's complement, so a modulus with its top bit set gains a leading zero byte.
			DerOutputStream dos = new DerOutputStream();
			dos.putSequence(rsaKeyInfo);

			this.key = dos.toByteArray();
			// encode builds the X.509 encoding from algid and key, so it must run after both are
			// set.
			encode();
		} catch (IOException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className,
						lookupStrings[16], e);
			throw new InvalidKeyException(lookupStrings[1] + e.getMessage());
		}

		try {
			// The size comes from the modulus; for example, a 2048-bit modulus passes 2048.
			tokenBuilder.initialize(modulus.bitLength(), null,
					null, null, isPSS ? KeyPairUtils.KeyPairAlgorithm.RSAPSS : KeyPairUtils.KeyPairAlgorithm.RSA);
		} catch (InvalidParameterException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className,
						lookupStrings[16], e);
			// A rejected size is reported as InternalError, and the original exception is not
			// attached as its cause.
			throw new InternalError(lookupStrings[15]);
		}
		// buildToken receives the finished key, so this step must stay after the modulus, exponent
		// and encoding are set.
		token = tokenBuilder.buildToken(this);
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[16]);
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	public RSAPublicKey(byte encoded[]) throws InvalidKeyException,
			InternalError {
		try {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[8],
					encoded);

		KeyPairUtils tokenBuilder = new KeyPairUtils();

		// getModulus below depends on decoding having filled modulus; if it is still null,
		// bitLength throws NullPointerException.
		decode(encoded);

		// remember whether the decoded key named PSS before the
		// algorithm id is replaced by the plain RSA one
		boolean isPSS = false;
		try {
			isPSS = (algid != null) && algid.getOID().equals(AlgorithmId.RSAPSS_oid);
		} catch (InvalidParameterException e) {
			// passThrough returns the same exception, so it is rethrown unchanged.
			throw passThrough(e);
		}
		// The PSS flag has already been captured, so replacing algid here does not change which
		// token type is built.
		this.algid = new AlgIdRSA();

		try {
			tokenBuilder.initialize(getModulus().bitLength(), null,
					null, null, isPSS ? KeyPairUtils.KeyPairAlgorithm.RSAPSS : KeyPairUtils.KeyPairAlgorithm.RSA);
		} catch (InvalidParameterException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className,
						lookupStrings[16], e);
			// As in the other constructor, an unsupported size becomes InternalError without its
			// cause.
			throw new InternalError(lookupStrings[17]);
		}

		try {
			token = tokenBuilder.buildToken(this);
		} catch (InvalidParameterException e) {
			throw passThrough(e);
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[16]);
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	@Override
	public BigInteger getModulus() {
		try {
		BigInteger returnValue = null;
		try {
			if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[9]);
			// Returns the stored reference; the inner catch only rethrows and adds no handling.
			returnValue = this.modulus;
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[20],
						returnValue);
		} catch (InvalidParameterException e) {
			throw passThrough(e);
		}
		return returnValue;
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	@Override
	public BigInteger getPublicExponent() {
		try {
		BigInteger returnValue = null;
		try {
			if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[6]);
			returnValue = this.publicExponent;
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[19],
						returnValue);
		} catch (InvalidParameterException e) {
			throw passThrough(e);
		}
		return returnValue;
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	/**
	 * Returns the internal array directly, so callers share it with this key.
	 */
	public byte[] getToken() {
		try {
		byte[] returnValue = null;
		try {
			if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[21]);
			returnValue = this.token;
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[23],
						returnValue);
		} catch (InvalidParameterException e) {
			throw passThrough(e);
		}
		return returnValue;
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	@Override
	public String toString() {
		try {
		String strReturn = null;
		try {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[22]);

		// Picks one of two header strings, depending on whether either of the two named providers
		// is registered with Security.
		strReturn = (Security.getProvider(lookupStrings[18]) != null 
				|| Security.getProvider(lookupStrings[14]) != null) ?
				new String(lookupStrings[11]) : new String(lookupStrings[7]);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[0]);
		} catch (InvalidParameterException e) {
		throw passThrough(e);
		}
		// Appends the modulus and exponent in decimal and ends with a newline; a null modulus
		// would throw NullPointerException here.
		return strReturn + lookupStrings[10] + modulus.toString()
				+ lookupStrings[2] + publicExponent.toString() + "\n";
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	/**
	 * Reads the first two INTEGERs of the SEQUENCE in the key bits into modulus and
	 * publicExponent.
	 */
	protected void parseKeyBits() throws InvalidKeyException {
		try {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[5]);
		// decode the RSA modulus and public exponent from the key field of the
		// key X.509 encoding
		try {
			DerInputStream derStream = new DerInputStream(key);
			DerValue[] values = derStream
					.getSequence(2);
			modulus = values[0].getInteger();
			publicExponent = values[1].getInteger();
		} catch (Exception e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className,
						lookupStrings[3], e);
			throw new InvalidKeyException(lookupStrings[13] + e.getMessage());
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[3]);
		} catch( Throwable t) {throw rethrowUnchecked(t);}
	}

	/**
	 * Returns its argument unchanged, so callers can write throw passThrough(e) to rethrow the
	 * same exception.
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}

	// rethrows any throwable without it being declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
