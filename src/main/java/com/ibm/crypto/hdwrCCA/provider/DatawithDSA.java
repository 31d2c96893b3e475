/*
 * Implements a DSA Signature engine that keeps every message byte in memory and signs or verifies
 * the whole message in one call to Crypto. Before signing or verifying, engineInitSign or
 * engineInitVerify records the mode in state, takes the key's token and empties the buffer. The
 * update methods append to the shared buffer. engineSign and engineVerify pass the buffer, the
 * token and Crypto.Algorithm.DSA to Crypto, then reset the length so the same key can process the
 * next message. Parameters are not supported.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class DatawithDSA extends SignatureSpi {
	private final static int STATE_UNINITIALIZED = 0;
	private final static int STATE_SIGN = 1;
	private final static int STATE_VERIFY = 2;
	/**
	 * Current mode, one of the STATE_ constants; toString uses it as an index into modeNames, so
	 * it has to stay within 0 to 2.
	 */
	private int state;
	/**
	 * Display names for the three modes, filled in the static block in the same order as the
	 * STATE_ values.
	 */
	private static final String[] modeNames;
	/**
	 * Token bytes from the private key given to the last engineInitSign, passed unchanged to
	 * Crypto.sign.
	 */
	private byte[] signToken;
	/**
	 * Token bytes from the public key given to the last engineInitVerify, passed unchanged to
	 * Crypto.verify.
	 */
	private byte[] verifyToken;
	/**
	 * Both the initial buffer size and the spare capacity added each time the buffer grows.
	 */
	private static final int BUFFER_GROWTH = 256;
	/**
	 * Count of valid bytes at the start of buffer; bytes past it are leftovers and are ignored.
	 * Both init methods reset it to zero, and so does each sign or verify.
	 */
	private int bufferedLength;
	private byte[] buffer;
	private static Debug debugLog;
	private static String debugSource;
	/**
	 * Decoded text for trace messages, exception messages and mode names, looked up by position
	 * and filled once in the static block.
	 */
	private static final String[] strings;

	public DatawithDSA() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		state = STATE_UNINITIALIZED;
		bufferedLength = 0;
		buffer = new byte[BUFFER_GROWTH];

		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[13]);
		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[10]);
	}

	@Override
	protected java.lang.Object engineGetParameter(java.lang.String param)
			throws UnsupportedOperationException {
		if (null != debugLog) {
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[25], param);
			debugLog.text(Debug.TYPE_PUBLIC, debugSource,
					strings[15],
					strings[3]);
		}
		// Parameters are never supported, so the call is traced and then always fails.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[5], privateKey);

		// Only this provider's hardware private key type is accepted, because signing needs its
		// token. Any other key, null included, is rejected before state changes.
		if (!(privateKey instanceof DSAPrivateHWKey)) {
			if (null != debugLog)
				debugLog.text(Debug.TYPE_PUBLIC, debugSource,
						strings[23],
						strings[28] + privateKey
								+ strings[1]);
			throw new InvalidKeyException(
					strings[12] + privateKey);
		}

		state = STATE_SIGN;
		DSAPrivateHWKey key = (DSAPrivateHWKey) privateKey;
		signToken = key.getToken();
		// Discards any bytes buffered before this call or under the previous key.
		bufferedLength = 0;

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[23]);
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[29], publicKey);

		// The provider's own public key class is tested first so that its token can be used
		// directly.
		if (publicKey instanceof com.ibm.crypto.hdwrCCA.provider.DSAPublicKey)
		{
			DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
			state = STATE_VERIFY;
			verifyToken = dsaPublicKey.getToken();
			bufferedLength = 0;
		}
		else if (publicKey instanceof java.security.interfaces.DSAPublicKey)
		{
			// A DSA public key from elsewhere is rebuilt from its encoded form as the provider's
			// class, which is how a token is obtained for it.
			DSAPublicKey dsaPublicKey = new DSAPublicKey(
					publicKey.getEncoded());
			state = STATE_VERIFY;
			verifyToken = dsaPublicKey.getToken();
			bufferedLength = 0;
		} else {
			// Any other key, null included, leaves state, token and buffer untouched and is
			// rejected.
			if (null != debugLog)
				debugLog.text(Debug.TYPE_PUBLIC, debugSource,
						strings[11],
						strings[22] + publicKey
								+ strings[18]);
			if (null != debugLog)
				debugLog.exit(Debug.TYPE_FINE, debugSource,
						strings[11]);
			throw new InvalidKeyException(
					strings[27] + publicKey);
		}

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[11]);
	}

	@Override
	protected void engineSetParameter(java.lang.String param, java.lang.Object value)
			throws UnsupportedOperationException {
		if (null != debugLog) {
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[2], param, value);
			debugLog.text(Debug.TYPE_PUBLIC, debugSource,
					strings[21],
					strings[0]);
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[16]);

		// Signs only the first bufferedLength bytes, not the whole buffer array, which is usually
		// larger.
		byte[] ba = new Crypto().sign(signToken, buffer, 0, bufferedLength,
				Crypto.Algorithm.DSA, false, new String());
		// Lets the next message be signed with the same key without calling init again; the old
		// bytes stay in buffer until they are overwritten.
		bufferedLength = 0;

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[9], ba);

		return ba;
	}

	@Override
	protected void engineUpdate(byte value) throws SignatureException {
		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[19], new Byte(value));

		// Grows when just one free slot is left, so a slot is still free after the write. For
		// example, with a 256-byte array holding 255 bytes, the next byte first grows the array to
		// 511.
		if (buffer.length == bufferedLength + 1) {
			byte[] newBuffer = new byte[bufferedLength + BUFFER_GROWTH];
			// Only the used prefix is copied into the larger array.
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}

		buffer[bufferedLength] = value;
		bufferedLength++;

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[19]);
	}

	@Override
	protected void engineUpdate(byte[] data, int offset, int length)
			throws SignatureException {
		if (null != debugLog) {
			Object[] params = { data, new Integer(offset), new Integer(length) };
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[30], params);
		}

		// Grows when the new data would fill or overflow the array, sizing it for the data plus
		// 256 spare. For example, a 256-byte array holding 100 bytes, with 200 arriving, becomes
		// 556 bytes.
		if (buffer.length <= bufferedLength + length) {
			byte[] newBuffer = new byte[bufferedLength + length + BUFFER_GROWTH];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}

		// System.arraycopy throws if offset and length do not fit within data.
		System.arraycopy(data, offset, buffer, bufferedLength, length);
		bufferedLength += length;

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[19]);
	}

	@Override
	protected boolean engineVerify(byte signature[]) throws SignatureException {
		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[8], signature);

		// Checks the whole signature array against the buffered message using the verify token.
		boolean result = new Crypto().verify(verifyToken, buffer, 0,
				bufferedLength, signature, 0, signature.length, Crypto.Algorithm.DSA, false,
				new String());
		// Cleared whether or not the signature matched, ready for the next message.
		bufferedLength = 0;

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[20], new Boolean(result));

		return (result);
	}

	@Override
	public String toString() {
		if (null != debugLog)
			debugLog.entry(Debug.TYPE_FINE, debugSource,
					strings[31]);

		StringBuffer stringBuffer = new StringBuffer(128);

		stringBuffer.append(strings[4]);
		stringBuffer.append(modeNames[state]);
		stringBuffer.append(')');

		// Uninitialized objects return here, so no exit trace is written on this path.
		if (state == STATE_UNINITIALIZED)
			return (stringBuffer.toString());

		stringBuffer.append("\n");

		if (null != debugLog)
			debugLog.exit(Debug.TYPE_FINE, debugSource,
					strings[26], stringBuffer.toString());

		return (stringBuffer.toString());
	}

	static {
		// Receives the 32 decoded entries that become strings.
		String[] decoded = new String[32];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		// Length of the first segment, which is not stored in data; each later length is read from
		// the char that follows a segment.
		char chunkLength = '-';
		int position = -1;
		int key = 123;
		boolean lastPart = false;
		// strings are stored XOR-encoded, each one preceded by its length
		while (true) {
			// Moves past the length char, or from -1 to 0 for the first segment.
			position++;
			char[] chars = data.substring(position, position + chunkLength)
					.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 23;
					break;
				case 2:
					mask = 78;
					break;
				case 3:
					mask = 39;
					break;
				case 4:
					mask = 114;
					break;
				case 5:
					mask = 20;
					break;
				default:
					mask = 27;
					break;
				}
				// Each char is XORed with key combined with a mask that repeats every 7 positions,
				// so the same char decodes differently at different offsets.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			// If a segment of length 5 starts at 0, position becomes 5, the char at 5 gives the
			// next length, and the next segment starts at 6.
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// A second pass runs over a further data string with its own key and first length, and
			// the loop ends after it.
			lastPart = true;
			data = "";
			dataLength = ""
					.length();
			chunkLength = '\f';
			position = -1;
			key = 127;
		}
		strings = decoded;
		// Built only after strings is set, in the same order as the STATE_ constants.
		modeNames = new String[] { strings[7], strings[24], strings[17] };
		// Every trace call in the class checks debugLog for null before using it.
		debugLog = Debug.getInstance(strings[14]);
		debugSource = strings[6];
	}
}
