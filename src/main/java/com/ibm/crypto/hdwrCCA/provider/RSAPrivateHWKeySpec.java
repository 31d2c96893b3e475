/*
 * Holds a hardware RSA private key token together with the algorithm and key-type attributes that
 * describe it, as a KeySpec. Each constructor clones the token and replaces out-of-range algorithm
 * and key-type bytes with defaults before building one RSAKeyHWAttributes. getToken returns a
 * fresh copy of the token, while getAttributes returns the stored attributes object. Trace calls
 * happen only when the static initializer obtained a Debug instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec implements KeySpec {
	// Debug variables.
	private static Debug debug;
	private static String className;

	private byte token[];
	private RSAKeyHWAttributes attributes = null;

	private static final String[] lookupStrings;

	// decodes the lookup strings, held as two runs of length-prefixed chunks
	static {
		String[] strings = new String[8];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '3';
		int key = 127;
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
					mask = 8;
					break;
				case 1:
					mask = 7;
					break;
				case 2:
					mask = 69;
					break;
				case 3:
					mask = 120;
					break;
				case 4:
					mask = 80;
					break;
				case 5:
					mask = 102;
					break;
				default:
					mask = 111;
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
			chunkLength = '\u0013';
			key = 67;
			pos = -1;
			lastRun = true;
		}
		lookupStrings = strings;
		// Debug and className read from lookupStrings, so these assignments must come after the
		// array is filled.
		debug = Debug.getInstance(lookupStrings[7]);
		className = lookupStrings[0];
	}

	/**
	 * This form always uses key type 4. An algType other than 0, 1 or 2 becomes 2; for example,
	 * algType 5 yields attributes (2, 4). A null token fails with NullPointerException at the
	 * clone.
	 */
	public RSAPrivateHWKeySpec(byte[] token, byte algType) {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[6],
					token, new Byte(algType));
		}
		// Cloning keeps later changes to the caller's array out of this spec.
		this.token = (byte[]) token.clone();
		if ((algType != 0)
				&& (algType != 1)
				&& (algType != 2))
			algType = 2;
		attributes = new RSAKeyHWAttributes(algType,
				(byte) 4);
		if (debug != null) {
			debug.exit(8192L, className, lookupStrings[3]);
		}
	}

	/**
	 * keysType is kept only if it is 3 or 4, and anything else becomes 4. algType is corrected the
	 * same way as in the two-argument constructor, so (7, 9) yields attributes (2, 4).
	 */
	public RSAPrivateHWKeySpec(byte[] token, byte algType, byte keysType) {
		if (debug != null) {
			debug.entry(
					Debug.TYPE_PUBLIC,
					className,
					lookupStrings[3],
					new Object[] { token, new Byte(algType),
							new Byte(keysType) });
		}
		this.token = (byte[]) token.clone();
		if ((algType != 0)
				&& (algType != 1)
				&& (algType != 2))
			algType = 2;
		if ((keysType != 3)
				&& (keysType != 4))
			keysType = 4;
		attributes = new RSAKeyHWAttributes(algType, keysType);
		if (debug != null) {
			debug.exit(8192L, className, lookupStrings[3]);
		}
	}

	/**
	 * Each call returns a new copy, so callers cannot alter the stored token.
	 */
	public byte[] getToken() {
		if (debug != null)
			debug.exit(8192L, className, lookupStrings[5]);
		if (debug != null)
			debug.exit(8192L, className, lookupStrings[2], token
					.clone());
		return (byte[]) token.clone();
	}

	/**
	 * The same attributes instance is returned on every call, not a copy.
	 */
	public RSAKeyHWAttributes getAttributes() {
		if (debug != null)
			debug.exit(8192L, className, lookupStrings[1]);
		if (debug != null)
			debug.exit(8192L, className, lookupStrings[4],
					attributes);
		return attributes;
	}
}
