package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

/**
 * This class implements a DSA private key stored in hardware.
 */
public final class DSAPrivateHWKey
        extends PrivateKeyInfo
        implements Serializable {

	static final long serialVersionUID = -8860382468882882467L;
	private static Debug debug;
	private static String className;

	private byte[] keyToken;
	private byte[] externalKeyToken = null;
	private DSAKeyHWAttributes attribs = null;

	private boolean hasBeenDestroyed = false;

	/**
	 * Make a DSA key from a hardware key token and the DSA parameters.
	 * <P>
	 * @param bytes the key token.
	 * @param p the DSA prime.
	 * @param q the DSA subprime.
	 * @param g the DSA base.
	 * @param attributes the key attributes.
	 * @throws InvalidKeyException
	 */
	public DSAPrivateHWKey(byte[] bytes, BigInteger p, BigInteger q, BigInteger g,
            DSAKeyHWAttributes attributes) throws InvalidKeyException {


		if (attributes.getKeyType() == 2) {
			//external token
			KeyPairUtils kpu = new KeyPairUtils();

			externalKeyToken = (byte[]) bytes.clone();

			keyToken = kpu.importExternalToken(bytes, KeyPairUtils.KeyPairAlgorithm.DSA);
		} else {
			//internal token
			keyToken = (byte[]) bytes.clone();
		}

		attribs = new DSAKeyHWAttributes(attributes.getKeyType(), attributes.getKeyUsage());

		algid = new AlgIdDSA(p, q, g);
		try
		{
			DerValue[] tmp = {new DerValue((byte) 4, bytes)}	;
			DerOutputStream out = new DerOutputStream()	;
			out.putSequence(tmp)	;
			key = out.toByteArray()	;
			encode()	;
		}
		catch (IOException e)
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[21], e)	;
			throw new InvalidKeyException(strings[35] + e.getMessage())	;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[14])	;
	}

	/**
	 * make a DSA key from its DER encoding (PKCS #8)
	 * <P>
	 * @param bytes DER encoded Private key information.
	 * @throws InvalidKeyException
	 */
	public DSAPrivateHWKey(byte[] bytes) throws InvalidKeyException {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[14], bytes)	;
		}

		try {
			decode(bytes)	;
		}
		catch (IOException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[14], e)	;
			}
			throw new InvalidKeyException(e.getMessage())	;
		}

		// the encoding holds a label or an external token, told apart by its first byte
		byte type = keyToken.length > 0 && keyToken[0] == Crypto.EXTERNAL_TOKEN ? (byte) 2 : (byte) 0;
		if (type == 2) {
			externalKeyToken = keyToken;
			keyToken = new KeyPairUtils().importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.DSA);
		}
		attribs = new DSAKeyHWAttributes(type, (byte) 3);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[14])	;
	}

	/**
	 * Get the DSA params associated with this key.
	 * <P>
	 * @return the DSA params associated with this key.
	 */
	public DSAParams getParams() {


		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[19])	;

		if (true == this.isDestroyed())
		{
			IllegalStateException ise = new IllegalStateException(strings[29])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ise)	;
			throw ise	;
		}

		try
		{
			if (algid instanceof java.security.interfaces.DSAParams)
			{
				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, className, strings[25], (java.security.interfaces.DSAParams) algid)	;
				return (java.security.interfaces.DSAParams) algid;
			}
			AlgorithmParameters algParams = algid.getAlgParameters();
			if (algParams == null)
			{
				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, className, strings[4], null)	;
				return null;
			}
			DSAParameterSpec dsaParams = algParams.getParameterSpec(DSAParameterSpec.class);
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[4], dsaParams)	;
			return dsaParams;
		}
		catch (InvalidParameterSpecException e)
		{
			if (debug != null)
			{
				debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e)	;
				debug.exit(Debug.TYPE_PUBLIC, className, strings[4], null)	;
			}
			return null		;
		}
	}

	public BigInteger getX() throws UnsupportedOperationException {
		if (debug != null)
		{
			debug.entry(Debug.TYPE_PUBLIC, className, strings[24])	;
			debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[30])	;
		}
		throw new UnsupportedOperationException(strings[16])	;
	}

	public byte[] getEncoded() {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[23])	;
		}

		if (true == this.isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[29])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[10], ise)	;
			throw ise	;
		}

		byte[] bytes = getToken()	;

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[10], bytes)	;

		return bytes		;
	}

	public byte[] getToken() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[5])	;
		}

		if (true == this.isDestroyed())	{
			IllegalStateException ise = new IllegalStateException(strings[29])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[22], ise)	;
			throw ise	;
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[22], keyToken)	;

		return keyToken;
	}

	public byte getType() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[3])	;
		}

		if (true == this.isDestroyed())	{
			IllegalStateException ise = new IllegalStateException(strings[29])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[1], ise)	;
			throw ise	;
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[1], attribs.getKeyType())	;

		return attribs.getKeyType();
	}

	protected void parseKeyBits() throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[36])	;
		}

		if (true == this.isDestroyed())	{
			IllegalStateException ise = new IllegalStateException(strings[29])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[34], ise)	;
			throw ise	;
		}

		try {

			DerValue derKey = new DerValue(key);

			keyToken = derKey.getData().getOctetString();

			if (derKey.getData().available() != 0) {
				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, className, strings[34], strings[33])	;
				throw new IOException(strings[32])	;
			}
		} catch (Exception e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[31], e)	;
			throw new IOException(e.getMessage())	;
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34])	;
	}

	/**
	 * Delete key from PKDS
	 */
	public void deletePKDSEntry() throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[17])	;
		}

		if (true == this.isDestroyed())	{
			IllegalStateException ise = new IllegalStateException(strings[9])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[37], ise)	;
			throw ise	;
		}

		if (getType() != 0) {
			InvalidKeyException iae = new InvalidKeyException(strings[6])	;
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[37], iae)	;
				debug.exit(Debug.TYPE_PUBLIC, className, strings[37])	;
			}
			throw iae	;
		}

		byte[] token = getToken()	;
		if (token.length > 64) {
			RuntimeException re = new RuntimeException(strings[38]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[37], re)	;
				debug.exit(Debug.TYPE_PUBLIC, className, strings[37])	;
			}
			throw re	;
		}

		KeyPairUtils.deletePKDSEntry(token);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[37])	;
	}

	public String toString() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[15])	;
		}

		if (true == this.isDestroyed())	{
			IllegalStateException ise = new IllegalStateException(strings[29])	;
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[13], ise)	;
			throw ise	;
		}

		String ret = (new Base64Encoder()).encodeBuffer(keyToken);
		if (Security.getProvider(strings[20]) != null || Security
				.getProvider(strings[28]) != null) {
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[13])	;
			return new StringBuilder().append(strings[12]).append(ret).append("\n")	.toString();
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[13])	;

		return new StringBuilder().append(strings[8]).append(ret).append("\n").toString();
	}

	/**
	 * Destroy this key and zero its token data.
	 * @throws DestroyFailedException
	 */

	public void destroy() throws DestroyFailedException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[27])	;
		}

		if (null != keyToken) {
			for (int i=0; i<keyToken.length; i++) {
				keyToken[i] = 0;
			}

			keyToken = null;
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[7])	;
			}
		}

		if (null != externalKeyToken) {
			for (int i=0; i<externalKeyToken.length; i++) {
				externalKeyToken[i] = 0;
			}

			externalKeyToken = null;
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[27], strings[2])	;
			}
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[27])	;
		}

		hasBeenDestroyed = true;
	}

	public boolean isDestroyed() {
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[0], "" + hasBeenDestroyed)	;
		return hasBeenDestroyed;
	}
	private static final String[] strings	;
	static {
		String[] decoded = new String[39]	;
		int index = 0	;
		String encoded = ""	;
		int encodedLength = encoded.length()	;
		char partLength = '\u0007'	;
		int pos = -1	;
		int key = 123	;
		boolean secondBlock = false	;
		for (;;)
		{
			pos++	;
			char[] chars = encoded.substring(pos, pos + partLength).toCharArray()	;
			// each part is decoded by xor with the block key and a 7-entry mask
			int i = 0	;
			do
			{
				int mask	;
				switch (i % 7)
				{
				case 0		:
					mask = 66;
					break;
				case 1		:
					mask = 78;
					break;
				case 2		:
					mask = 10;
					break;
				case 3		:
					mask = 59;
					break;
				case 4		:
					mask = 112;
					break;
				case 5		:
					mask = 56;
					break;
				default		:
					mask = 59;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask))	;
				i++;
			} while (i < chars.length)	;
			decoded[index++] = new String(chars).intern()	;
			pos += partLength	;
			if (pos < encodedLength)
			{
				// the next part's length follows the current part
				partLength = encoded.charAt(pos)	;
				continue	;
			}
			if (secondBlock) break	;
			encoded = ""	;
			encodedLength = encoded.length()	;
			partLength = '\u000f'	;
			pos = -1	;
			key = 65	;
			secondBlock = true	;
		}
		strings = decoded	;
		debug = Debug.getInstance(strings[26])	;
		className = strings[11]	;
	}
}
