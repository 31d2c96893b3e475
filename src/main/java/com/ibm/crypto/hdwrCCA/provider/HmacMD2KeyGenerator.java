/*
 * Makes random secret keys for the JCA KeyGenerator framework. Init calls set the key length and
 * the random source, and engineGenerateKey reads both to fill a new byte array. The key length
 * starts at 16 bytes. When no random source is supplied, one is created on the first key request
 * and then reused. Initialising with a parameter spec is always rejected. Every method traces
 * through a shared static logger only when that logger is not null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator extends KeyGeneratorSpi {
	/**
	 * Stays null until an init call or the first engineGenerateKey.
	 */
	private SecureRandom random = null;
	/**
	 * Key length in bytes, not bits.
	 */
	private int keySize = 16;

	public HmacMD2KeyGenerator() {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[1]);
		// Runs before any key can be produced through this instance.
		IBMJCECCA.ensureInitialized();
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[3]);
	}

	protected void engineInit(SecureRandom paramSecureRandom) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[7], paramSecureRandom);
			debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
		}
		this.random = paramSecureRandom;
	}

	protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
			throws InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[10], paramAlgorithmParameterSpec, paramSecureRandom);
			debug.text(Debug.TYPE_PUBLIC, debugName, strings[10], strings[4]);
		}
		// Always thrown, so this overload never stores the random source.
		throw new InvalidAlgorithmParameterException(strings[9]);
	}

	protected void engineInit(int paramInt, SecureRandom paramSecureRandom) {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[10], new Integer(paramInt), paramSecureRandom);
		// Rounds bits up to whole bytes: 128 gives 16, 100 gives 13, and 0 gives 0.
		this.keySize = ((paramInt + 7) / 8);
		// Passing null here clears any earlier source, so the next key request makes a new one.
		engineInit(paramSecureRandom);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
	}

	protected SecretKey engineGenerateKey() {
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugName, strings[5]);
		// A source created here is kept for later keys.
		if (this.random == null)
			try {
				this.random = SecureRandom.getInstance(strings[11]);
			} catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugName, strings[2], localNoSuchAlgorithmException);
				// Used only if the named algorithm is not available.
				this.random = new SecureRandom();
			}
		// Each call allocates a fresh array, so returned keys share no storage.
		byte[] arrayOfByte = new byte[this.keySize];
		this.random.nextBytes(arrayOfByte);
		SecretKeySpec localSecretKeySpec = new SecretKeySpec(arrayOfByte, strings[6]);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugName, strings[2], localSecretKeySpec);
		return localSecretKeySpec;
	}

	private static final String[] strings;
	private static Debug debug;
	private static String debugName;

	// Decodes the string table from two encoded blocks of length-prefixed chunks.
	static {
		String[] decoded = new String[12];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = '\t';
		int pos = -1;
		int key = 72;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int idx = 0;
			do {
				int mask;
				switch (idx % 7) {
				case 0:
					mask = 63;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 117;
					break;
				case 3:
					mask = 9;
					break;
				case 4:
					mask = 98;
					break;
				case 5:
					mask = 44;
					break;
				default:
					mask = 21;
					break;
				}
				// Each char is XORed with the block key combined with a mask that repeats every
				// seven positions.
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				idx++;
			} while (idx < chars.length);
			decoded[count++] = new String(chars).intern();
			// The char after a chunk gives the length of the next chunk.
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\n';
			pos = -1;
			key = 76;
			secondBlock = true;
		}
		strings = decoded;
		// May be null, which is why every trace call is guarded.
		debug = Debug.getInstance(strings[0]);
		debugName = strings[8];
	}
}
