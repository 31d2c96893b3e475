/*
 * Protects byte arrays and Key objects under a password held by this instance. Each seal call
 * fills a fresh 20-byte salt from a SecureRandom and wraps the password in a PBEKey with 1000
 * iterations, then encrypts through a CipherForKeyProtector built with
 * PBES2Core.HmacSHA1AndAES_128 parameters and the provider looked up at class load. sealToken and
 * unsealToken are a pair for raw bytes: the token keeps the salt, count and cipher IV. sealKey and
 * unsealKey are a pair for a Key: the SealedObject stores the cipher parameters itself. The unseal
 * methods turn cryptographic failures into UnrecoverableKeyException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.ibm.misc.Debug;

final class PbeKeyProtector {

	/**
	 * Caller's array, kept without copying and read on every seal and unseal, so the caller must
	 * not clear it while this object is in use.
	 */
	private char[] password;

	/**
	 * Cleared only by finalize.
	 */
	private byte[] keyBytes;

	private static final String TRANSFORM_NAME;

	private static final String CIPHER_ALGORITHM;

	private static final String KEY_ALGORITHM;

	private final int BLOCK_SIZE = 16;

	/**
	 * Every seal call draws a new salt of this many bytes, so sealing the same input twice gives
	 * different ciphertext.
	 */
	private static final int SALT_LENGTH = 20;

	/**
	 * Key-derivation iteration count, stored with the salt so the unseal side can rebuild the same
	 * key.
	 */
	private static final int ITERATION_COUNT = 1000;

	private static final int KEY_LENGTH_UNUSED = 20;

	private static final int KEY_SIZE_BITS = 128;

	private static final String PROVIDER_LABEL;

	/**
	 * Set once from Security.getProvider, which returns null if no provider with that name is
	 * installed.
	 */
	private static Provider provider;

	private final int FORMAT_VERSION = 2;

	private static Debug debug;

	private static String className;
	private static final String[] strings;

	/**
	 * Basic constructor for PbeKeyProtector class.
	 */
	protected PbeKeyProtector(char[] passwordChars) {
		if (debug != null) {
			debug.entry(16384L, className, strings[17]);
		}
		if (passwordChars == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[11],
						strings[13]);
			}
			throw new IllegalArgumentException(strings[3]);
		}
		password = passwordChars;
		if (debug != null) {
			debug.exit(16384L, className, strings[11]);
		}
	}

	@Override
	protected void finalize() {
		if (debug != null) {
			debug.entry(16384L, className, strings[23]);
		}
		if (keyBytes != null) {
			Arrays.fill(keyBytes, (byte) 0);
			keyBytes = null;
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[20]);
		}
	}

	protected SealedTokenForKeyProtector sealToken(byte[] plaintext)
			throws Exception {

		SealedTokenForKeyProtector sealedToken = null;

		if (debug != null) {
			debug.entry(16384L, className, strings[14], plaintext);
		}

		SecureRandom rng = null;
		try {
			rng = SecureRandom.getInstance(strings[19]);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[18], e);
			}
			rng = new SecureRandom();
		}

		// Example: 20 random bytes with the 1000-iteration count form the salt-only spec used to
		// start encryption.
		byte[] salt = new byte[SALT_LENGTH];
		rng.nextBytes(salt);

		PBEParameterSpec paramSpec;
		paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);

		PBEKeySpec keySpec = new PBEKeySpec(password);
		PBEKey key = new PBEKey(keySpec, KEY_ALGORITHM);
		Arrays.fill(keySpec.getPassword(), ' ');

		PBES2Core.HmacSHA1AndAES_128 algParams = new PBES2Core.HmacSHA1AndAES_128();
		Cipher cipher = new CipherForKeyProtector(algParams, provider, CIPHER_ALGORITHM);

		// The spec carries no IV at this point, so the cipher must provide one during init; the
		// null argument passes no SecureRandom.
		cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec, null);

		byte[] ciphertext = cipher.doFinal(plaintext, 0, plaintext.length);

		// Read after encryption and stored with the salt and count, because unsealToken
		// initialises its cipher from exactly this spec and cannot rebuild the IV any other way.
		byte[] iv = cipher.getIV();
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT, ivSpec);

		sealedToken = new SealedTokenForKeyProtector(ciphertext, paramSpec);

		if (debug != null)
			debug.exit(16384L, className, strings[18], sealedToken);

		return sealedToken;
	}

	/**
	 * Reverses sealToken using the salt, count and IV in the token's spec. A null token fails on
	 * the first call with a NullPointerException, which none of the catch blocks handle.
	 */
	protected byte[] unsealToken(SealedTokenForKeyProtector sealedToken)
			throws UnrecoverableKeyException, NoSuchAlgorithmException {

		if (debug != null) {
			debug.entry(16384L, className, strings[22], sealedToken);
		}

		byte[] token = null;

		try {
			PBEParameterSpec paramSpec = sealedToken.getParameterSpec();

			PBEKeySpec keySpec = new PBEKeySpec(password);
			PBEKey key = new PBEKey(keySpec, strings[15]);
			Arrays.fill(keySpec.getPassword(), ' ');

			PBES2Core.HmacSHA1AndAES_128 params = new PBES2Core.HmacSHA1AndAES_128();
			Cipher decipher = new CipherForKeyProtector(params, provider, CIPHER_ALGORITHM);
			decipher.init(Cipher.DECRYPT_MODE, key, paramSpec, null);
			token = decipher.doFinal(sealedToken.getEncryptedBytes(), 0, sealedToken.getEncryptedBytes().length);
		} catch (NoSuchPaddingException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidParameterException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeyException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[16], token);
		}

		return token;
	}

	/**
	 * Unlike sealToken, no IV is read back here: SealedObject records the cipher's parameters when
	 * it is built, and unsealKey recovers them from there.
	 */
	protected SealedObject sealKey(Key key) throws Exception {

		SealedObject sealedObject = null;

		if (debug != null) {
			debug.entry(16384L, className, strings[21], key);
		}

		SecureRandom rng = null;
		try {
			rng = SecureRandom.getInstance(strings[24]);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[7], e);
			}
			rng = new SecureRandom();
		}
		byte[] salt = new byte[SALT_LENGTH];
		rng.nextBytes(salt);

		PBEParameterSpec paramSpec;
		paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);

		PBEKeySpec keySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(keySpec, KEY_ALGORITHM);
		Arrays.fill(keySpec.getPassword(), ' ');

		PBES2Core.HmacSHA1AndAES_128 algParams = new PBES2Core.HmacSHA1AndAES_128();
		Cipher cipher = new CipherForKeyProtector(algParams, provider, CIPHER_ALGORITHM);

		cipher.init(Cipher.ENCRYPT_MODE, pbeKey, paramSpec);

		// Serializes and encrypts the key with the initialised cipher; a key that cannot be
		// serialized makes this throw.
		sealedObject = new SealedObject(key, cipher);

		if (debug != null) {
			debug.exit(16384L, className, strings[7], sealedObject);
		}

		return sealedObject;
	}

	/**
	 * Reverses sealKey: builds the same password-based key, takes salt, count and IV from the
	 * sealed object, and decrypts.
	 */
	protected Key unsealKey(SealedObject sealedObj)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {

		if (debug != null) {
			debug.entry(16384L, className, strings[10], sealedObj);
		}

		Key key = null;

		try {
			PBEKeySpec keySpec = new PBEKeySpec(password);
			PBEKey pbeKey = new PBEKey(keySpec, KEY_ALGORITHM);
			Arrays.fill(keySpec.getPassword(), ' ');

			// A plain SealedObject is converted into SealedObjectForKeyProtector so that its
			// getParameters can be called; an instance already of that type is only cast.
			SealedObjectForKeyProtector sealedObject = null;
			if (!(sealedObj instanceof com.ibm.crypto.hdwrCCA.provider.SealedObjectForKeyProtector)) {
				sealedObject = new SealedObjectForKeyProtector(sealedObj);
			} else {
				sealedObject = (SealedObjectForKeyProtector) sealedObj;
			}
			AlgorithmParameters params = sealedObject.getParameters();
			// With no stored parameters the salt and IV are unknown and the cipher cannot be set
			// up, so recovery stops here.
			if (params == null) {
				if (debug != null) {
					debug.text(16384L, className, strings[9],
							strings[4]);
				}
				throw new UnrecoverableKeyException(strings[2]);
			}

			PBES2Core.HmacSHA1AndAES_128 algParams = new PBES2Core.HmacSHA1AndAES_128();
			// KEY_ALGORITHM is set from the same table entry as CIPHER_ALGORITHM, so this cipher
			// is built the same way as the sealing one.
			Cipher decipher = new CipherForKeyProtector(algParams, provider, KEY_ALGORITHM);
			decipher.init(Cipher.DECRYPT_MODE, pbeKey, params);
			// A decrypted object that is not a Key raises ClassCastException, which is not one of
			// the caught types.
			key = (Key) sealedObject.getObject(decipher);

		} catch (IOException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (ClassNotFoundException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeyException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[9], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[9], key);
		}

		return key;
	}

	// Decodes the packed string table, then sets up the constants, provider and tracing.
	static {
		// Output table of 25 entries; count moves forward by one for each chunk decoded.
		String[] decoded = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// Holds the length of the current chunk; after each chunk, the char that follows it in the
		// packed string gives the length of the next one.
		char chunkLength = '!';
		int offset = -1;
		int key = 64;
		boolean lastBlock = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// Each char is XORed with the pass key XORed with one of seven masks, chosen by
				// the char's position modulo 7.
				switch (index % 7) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 44;
					break;
				case 2:
					mask = 104;
					break;
				case 3:
					mask = 106;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 116;
					break;
				default:
					mask = 54;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// Skips past the decoded chunk; while input remains, the next char is read as the
			// following chunk length and offset then moves past it at the top of the loop.
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// The loop makes at most two passes over packed input, the second with its own key and
			// start length; lastBlock ends the loop after that pass.
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = ""
					.length();
			chunkLength = '\b';
			offset = -1;
			key = 71;
			lastBlock = true;
		}
		// The constants, provider and trace channel below are read from the table, so it must be
		// complete before any of them are set.
		strings = decoded;
		CIPHER_ALGORITHM = strings[1];
		PROVIDER_LABEL = strings[5];
		TRANSFORM_NAME = strings[6];
		KEY_ALGORITHM = strings[1];
		provider = Security.getProvider(strings[8]);
		debug = Debug.getInstance(strings[12]);
		className = strings[0];
	}
}
