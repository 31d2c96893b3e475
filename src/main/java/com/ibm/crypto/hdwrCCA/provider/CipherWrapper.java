package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher wrapper that processes data block by block through an
 * underlying cipher.
 */
class CipherWrapper
	extends SymmetricCipher
{

	private static String debugClass = null;
	private static Debug debug = null;
	private static final String[] strings;
	static {
		// Decode the string table: each part is preceded by its length and
		// xor-masked with a seed and a position dependent value.
		String[] table = new String[18];
		int idx = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u0004';
		int pos = -1;
		int seed = 25;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			int n = 0;
			// the first character is always decoded
			do {
				int mask;
				switch (n % 7) {
					case 0:
						mask = 39;
						break;
					case 1:
						mask = 18;
						break;
					case 2:
						mask = 113;
						break;
					case 3:
						mask = 7;
						break;
					case 4:
						mask = 71;
						break;
					case 5:
						mask = 108;
						break;
					default:
						mask = 37;
						break;
				}
				chars[n] = (char)(chars[n] ^ (seed ^ mask));
				n++;
			} while (n < chars.length);
			table[idx++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;

			data = "";
			dataLength = "".length();
			partLength = '\u0011';
			pos = -1;
			seed = 77;
			secondBlock = true;
		}

		strings = table;
		debug = Debug.getInstance(strings[11]);
		debugClass = strings[4];
	}
    private SymmetricCipher delegate = null;
    private int blockSize = -1;  // an invalid value

	/**
	 * Sets the real cipher underlying this wrapper. Should be called
	 * before use of the wrapper.
	 */
	void setCipher(SymmetricCipher underlyingCipher)
		throws NoSuchAlgorithmException
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[10], underlyingCipher);
		}

		if (underlyingCipher != null 
			&& (blockSize = underlyingCipher.getBlockSize()) > 0) {
			delegate = underlyingCipher;
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[16]);

			return;
		}

		if (debug != null)
			debug.text(Debug.TYPE_PUBLIC, debugClass, strings[16], strings[2]);

		throw new NoSuchAlgorithmException(strings[8]);
	}

	/**
	 * Gets the block size for the wrapped cipher.
	 */
	@Override
    int getBlockSize() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[13]);

		if (delegate == null) {
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[7], -1);

			return -1;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[7], delegate.getBlockSize());

		return delegate.getBlockSize();
	}

	/**
	 * Initializes the wrapped cipher.
	 * 
	 * @param key is the key to use to init the cipher.
	 */
	@Override
    void init(Key key) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[5], key);

		// Just let the cipher handle any errors.
		if (!key.getFormat().equalsIgnoreCase(strings[15])
			&& !key.getFormat().equalsIgnoreCase(strings[1]) ) {
			delegate.init(key);
		}
			
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[0]);

		return;
	}

	/**
	 * Initializes the wrapped cipher.
	 * 
	 * @param key is the key to use to init the cipher.
	 * @param paramSpec is the parameter specification, which is ignored.
	 */
	@Override
    void init(Key key, AlgorithmParameterSpec paramSpec)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[0], key, paramSpec);

		init(key);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[0]);

		return;
	}

	/**
	 *	Uses the wrapped cipher to encrypt and writes to the output.
	 */
	@Override
    void encrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		throws IllegalBlockSizeException {
		int end = inOffset + inLen;

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[3],
				new Object[] {
					in, new Integer(inOffset), new Integer(inLen),
					out, new Integer(outOffset)
					});
		}

		while (inOffset < end) {
			delegate.encrypt(in, inOffset, blockSize, out, outOffset);
			inOffset += blockSize;
			outOffset += blockSize;
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[6]);

		return;
	}

	/**
	 *	Uses the wrapped cipher to decrypt and writes to the output.
	 */
	@Override
    void decrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		throws IllegalBlockSizeException {
		int end = inOffset + inLen;

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[9],
				new Object[] {
					in, new Integer(inOffset), new Integer(inLen),
					out, new Integer(outOffset)
					});
		}

		while (inOffset < end) {
			delegate.decrypt(in, inOffset, blockSize, out, outOffset);
			inOffset += blockSize;
			outOffset += blockSize;
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[14]);

		return;
	}

	/**
	 * This wrapper has no initialization vector.
	 * 
	 * @return null
	 */
	@Override
    byte[] getIV() {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[12]);
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[17], null);
		}
		return null;
	}

}
