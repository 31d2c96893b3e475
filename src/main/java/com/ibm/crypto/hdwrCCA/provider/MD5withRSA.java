/*
 * Provides an MD5-with-RSA signature engine for the standard Signature API, backed by key tokens
 * rather than raw key material. The constructor picks a digest implementation, and the init
 * methods turn each supported key type into a token and reset that digest. The update methods feed
 * the digest only. Sign and verify then hash the data and pass the hash, the token and the
 * algorithm name to Crypto. Once set, the imported token is reused for later signs until the next
 * engineInitSign.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

public final class MD5withRSA extends SignatureSpi {
	/**
	 * Token used for signing; for sensitive PKCS#11 keys it holds the key label's bytes instead of
	 * a key token.
	 */
	private byte[] privateToken;
	/**
	 * External form of a hardware key, kept only so engineSign can import it if signing with
	 * privateToken fails.
	 */
	private byte[] externalToken;
	/**
	 * Cached result of that import; engineInitSign clears it so a token from an earlier key is
	 * never reused.
	 */
	private byte[] importedToken;
	private byte[] publicToken;
	/**
	 * Created once in the constructor; each init resets it so data fed before init is not hashed.
	 */
	private MessageDigest digest;
	private String algorithmName = strings[16];
	private static Debug debug;
	private static String debugName;
	private static final String[] strings;

	static {
		// Decodes the obfuscated string table, stored as two packed blocks with different keys
		String[] decoded = new String[39];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\t';
		int position = -1;
		int key = 100;
		boolean secondBlock = false;

		while (true) {
			++position;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;

			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 23;
					break;
				case 3:
					mask = 114;
					break;
				case 4:
					mask = 18;
					break;
				case 5:
					mask = 87;
					break;
				default:
					mask = 52;
				}

				// Each char is XORed with the block key combined with one of seven masks chosen by
				// its index modulo 7.
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				++index;
			} while (index < chars.length);

			decoded[count++] = (new String(chars)).intern();
			position += chunkLength;
			if (position < packedLength) {
				// The char after each chunk gives the next chunk's length; the pre-increment at
				// the loop top then skips past it.
				chunkLength = packed.charAt(position);
				continue;
			}

			if (secondBlock) {
				break;
			}

			packed = "";
			packedLength = packed.length();
			chunkLength = '\n';
			position = -1;
			key = 72;
			secondBlock = true;
		}

		strings = decoded;
		// Logging is optional: every method checks for a null debug before logging.
		debug = Debug.getInstance(strings[0]);
		debugName = strings[13];
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
		if (debug != null) {
			Object[] params = new Object[]{param, value};
			debug.entry(Debug.TYPE_FINE, debugName, strings[34], params);
			debug.text(Debug.TYPE_PUBLIC, debugName, strings[33], strings[14]);
		}

		throw new UnsupportedOperationException(strings[4]);
	}

	@Override
	protected Object engineGetParameter(String param) throws UnsupportedOperationException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[9], param);
			debug.text(Debug.TYPE_PUBLIC, debugName, strings[26], strings[25]);
		}

		throw new UnsupportedOperationException(strings[27]);
	}

	/**
	 * The digest provider depends on which providers are installed. Both lookup failures are
	 * rethrown unchecked, keeping only the message, so construction fails rather than leaving
	 * digest null.
	 */
	public MD5withRSA() throws RuntimeException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[19]);
		}

		try {
			if (Security.getProvider(strings[10]) != null) {
				this.digest = MessageDigest.getInstance(strings[20], strings[15]);
			} else if (Security.getProvider(strings[8]) == null) {
				this.digest = MessageDigest.getInstance(strings[31], strings[37]);
			} else {
				this.digest = MessageDigest.getInstance(strings[20], strings[36]);
			}
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings[38], e);
			}

			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings[38], e);
			}

			throw new RuntimeException(e.getMessage());
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[38]);
		}

	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[5], key);
		}

		if (key instanceof RSAPrivateHWKey) {
			this.privateToken = ((RSAPrivateHWKey)key).getToken();
			this.externalToken = ((RSAPrivateHWKey)key).getExternalKeyToken();
			this.importedToken = null;
			this.digest.reset();
		} else if (key instanceof PKCS11RSAPrivateKey && Boolean.TRUE.equals(((PKCS11RSAPrivateKey)key).getSensitive())) {
			// A sensitive PKCS#11 key is accepted only if the helper's flag is set and it has a
			// label. Otherwise it is rejected.
			if (PKCS11KeyHelper.getFlag((PKCS11RSAPrivateKey)key)) {
				String label = PKCS11KeyHelper.getKeyLabel((PKCS11RSAPrivateKey)key);
				if (label == null) {
					InvalidKeyException e = new InvalidKeyException(strings[24]);
					if (debug != null) {
						debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], e);
						debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
					}

					throw e;
				}

				// ISO-8859-1 maps each char of the label to exactly one byte.
				this.privateToken = label.getBytes(StandardCharsets.ISO_8859_1);
				this.externalToken = null;
				this.importedToken = null;
				this.digest.reset();
			} else {
				InvalidKeyException e = new InvalidKeyException(strings[1]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], e);
					debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
				}

				throw e;
			}
		} else if (key instanceof RSAPrivateKey) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugName, strings[28], strings[17]);
			}

			try {
				// A software RSA key is converted through its encoded form. Any failure becomes an
				// InvalidKeyException that keeps the cause.
				this.privateToken = (new RSAPrivateHWKey(key.getEncoded())).getToken();
				this.externalToken = null;
				this.importedToken = null;
				this.digest.reset();
			} catch (Exception cause) {
				InvalidKeyException e = new InvalidKeyException(cause.getMessage(), cause);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], cause);
					debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], e);
					debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
				}

				throw e;
			}
		} else {
			InvalidKeyException e = new InvalidKeyException(strings[7] + key);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], e);
				debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
			}

			throw e;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[28]);
		}

	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[6], key);
		}

		if (key instanceof RSAPublicKey) {
			this.publicToken = ((RSAPublicKey)key).getToken();
			this.digest.reset();
		} else {
			if (!(key instanceof java.security.interfaces.RSAPublicKey)) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, debugName, strings[30], strings[18] + key + strings[12]);
				}

				if (debug != null) {
					debug.exit(Debug.TYPE_FINE, debugName, strings[30]);
				}

				throw new InvalidKeyException(strings[2] + key);
			}

			this.publicToken = (new RSAPublicKey(key.getEncoded())).getToken();
			this.digest.reset();
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[30]);
		}

	}

	@Override
	protected void engineUpdate(byte b) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[11], new Byte(b));
		}

		// Only the digest sees the data; nothing reaches Crypto until sign or verify.
		this.digest.update(b);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[11]);
		}

	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) {
		if (debug != null) {
			Object[] params = new Object[]{b, new Integer(off), new Integer(len)};
			debug.entry(Debug.TYPE_FINE, debugName, strings[3], params);
		}

		this.digest.update(b, off, len);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[11]);
		}

	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[32]);
		}

		byte[] hash = this.digest.digest();
		Crypto crypto = new Crypto();
		byte[] signature = null;

		try {
			if (this.importedToken != null) {
				signature = crypto.sign(this.importedToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
			} else {
				signature = crypto.sign(this.privateToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
			}
		} catch (JCECCARuntimeException e) {
			// On this specific CCA failure, retry with a token imported from the external key token
			if (e.getReturnCode() == 8 && e.getReasonCode() == 48 && this.externalToken != null && this.privateToken.length > 64) {
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugName, strings[21], e);
					debug.text(Debug.TYPE_FINE, debugName, strings[21], strings[22]);
					debug.text(Debug.TYPE_FINE, debugName, strings[21], strings[23]);
				}

				this.importedToken = (new KeyPairUtils()).importExternalToken(this.externalToken, KeyPairUtils.KeyPairAlgorithm.RSA);
				signature = crypto.sign(this.importedToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
			} else {
				throw e;
			}
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[21], signature);
		}

		return signature;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugName, strings[35], sigBytes);
		}

		byte[] hash = this.digest.digest();
		Crypto crypto = new Crypto();
		boolean verified = crypto.verify(this.publicToken, hash, 0, hash.length, sigBytes, 0, sigBytes.length, Crypto.Algorithm.RSA, true, this.algorithmName);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugName, strings[29], new Boolean(verified));
		}

		return verified;
	}
}
