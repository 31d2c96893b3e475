package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A DES key validator.
 */
class DESKeyValidator
	extends KeyValidator
	implements DESConstants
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
		char partLength = '\u000b';
		int pos = -1;
		int seed = 79;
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
						mask = 54;
						break;
					case 1:
						mask = 92;
						break;
					case 2:
						mask = 81;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 1;
						break;
					case 5:
						mask = 21;
						break;
					default:
						mask = 95;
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
			partLength = '\u000e';
			pos = -1;
			seed = 94;
			secondBlock = true;
		}

		strings = table;
		debug = Debug.getInstance(strings[12]);
		debugClass = strings[11];
	}

	/**
	 * Creates a DES key validator.
	 */
    DESKeyValidator() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[4]);
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[0]);
		}
	}

	/**
	 * Check to see if the key is an adequate, valid DES key and
	 * keep its encoded bytes.
	 * 
	 * @param key is the key to check.
	 * @exception InvalidKeyException if the key is unsuitable.
	 */
	@Override
    void validateKey(Key key) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[9], key);

		if (key == null)
			throw new InvalidKeyException(strings[2]);

		if (!key.getAlgorithm().equalsIgnoreCase(strings[1])
			&& !key.getAlgorithm().equalsIgnoreCase(strings[10]) ) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[3]);

			throw new InvalidKeyException(strings[7]);
		}

		if (!key.getFormat().equalsIgnoreCase(strings[14])) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[17]);

			throw new InvalidKeyException(strings[15]);
		}

		byte[] b = key.getEncoded();
		if (b == null) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[13]);

			throw new InvalidKeyException(strings[5]);
		}
		if (b.length != 8 && b.length != 24) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClass, strings[9], strings[16]);

			throw new InvalidKeyException(strings[8]);
		}

		keyBytes = b;

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[9]);

		return;
	}

	/**
	 * Check to see if the specified key is an adequate, valid DES key.
	 * Only key checking is done; the parameter spec is ignored.
	 * 
	 * @param key is the key to check.
	 * @param paramSpec is the parameter specification, which is ignored.
	 * @exception InvalidKeyException if the key is unsuitable.
	 */
	@Override
	void validateKeyWithSpec(Key key, AlgorithmParameterSpec paramSpec) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[6], key, paramSpec);
		}

		validateKey(key);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[9]);

		return;
	}
}
