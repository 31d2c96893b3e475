package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * This class defines a CipherSpi for performing symmetric key wrapping with the AES algorithm in CCA COPRO.
 *
 */

public final class AESKeyWrap extends SymmetricKeyWrap {
	private static final int BLOCK_SIZE = 16;
	
	// fixed output sizes reported for wrap and unwrap mode
	private static final int WRAP_OUTPUT_SIZE = 900;
	private static final int UNWRAP_OUTPUT_SIZE = 725;
	private CipherState cipherState = CipherState.UNINITIALIZED;
	private Key key = null;
	private SymmetricKeyConstants.KeyType keyType = defaultKeyType;
	private String label = null;

	public AESKeyWrap() {	
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[11]);
		}
		IBMJCECCA.ensureInitialized();
		if(!IBMJCECCA.isClassVerified(getClass())) {
			SecurityException e = new SecurityException(STRINGS[31]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[33], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[33]);
			}
			throw e;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[33]);
		}
	}

	@Override
	protected int engineGetBlockSize() {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[39]);
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[47], BLOCK_SIZE);
		}
		return BLOCK_SIZE;
	}

	@Override
	protected int engineGetOutputSize(int inputLength) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[42], Integer.valueOf(inputLength));
		}
		int outSize = WRAP_OUTPUT_SIZE;
		if(cipherState == CipherState.UNWRAP) {
			outSize = UNWRAP_OUTPUT_SIZE;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[36], outSize);
		}
		return outSize;
	}

	@Override
	protected int engineGetKeySize(Key key) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[46], key);
		}
		int keySize = 128;
		try {
			keySize = Cipher.getMaxAllowedKeyLength(STRINGS[51]);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						STRINGS[16], e);
			}
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[16], keySize);
		}
		return keySize;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {	
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[49],
					new Object[] {opmode, key, random});
		}

		try {
			checkInitParameters(opmode, key, null, random);
		} catch (InvalidAlgorithmParameterException e) {
			// no parameters are passed here, so this is ignored
		}

		// validate key
		if(!(key instanceof AESKey)){
			InvalidKeyException e = new InvalidKeyException(STRINGS[5]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						STRINGS[49], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
			}
			throw e;
		}
		CipherState cs = opmode == 3 ? CipherState.WRAP: CipherState.UNWRAP;
		
		cipherState = cs;
		this.key = key;
		this.keyType = defaultKeyType;
		this.label = null;
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[49],
					new Object[] {opmode, key, spec, random});
		}

		checkInitParameters(opmode, key, spec, random);
		
		// validate key
		if(!(key instanceof AESKey)) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[5]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						STRINGS[49], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
			}
			throw e;
		}
		CipherState cs = opmode == 3 ? CipherState.WRAP: CipherState.UNWRAP;
		
		cipherState = cs;
		this.key = key;
		this.keyType = defaultKeyType;
		this.label = null;
		CCAAlgorithmParameterSpec ccaSpec = (CCAAlgorithmParameterSpec)spec;
		if(ccaSpec != null) {
			this.keyType = SymmetricKeyConstants.KeyType.fromHwType(ccaSpec.getHwType(), defaultKeyType);
			this.label = ccaSpec.getLabel();
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
		}
	}
	
	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters parameters, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[23],
					new Object[] {opmode, key, parameters, random});
		}

		CCAAlgorithmParameterSpec spec = null;

		if (parameters != null) {
			try {
				spec = parameters
						.getParameterSpec(CCAAlgorithmParameterSpec.class);
			} catch (InvalidParameterSpecException ipse) {
				InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
						STRINGS[37], ipse);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							STRINGS[49], e);
					debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
				}
				throw e;
			}
		}

		checkInitParameters(opmode, key, spec, random);

		// validate key
		if(!(key instanceof AESKey)){
			InvalidKeyException e = new InvalidKeyException(STRINGS[25]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						STRINGS[49], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
			}
			throw e;
		}
		CipherState cs = opmode == 3 ? CipherState.WRAP: CipherState.UNWRAP;
		
		cipherState = cs;
		this.key = key;
		this.keyType = defaultKeyType;
		this.label = null;
		if(spec != null) {
			this.keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), defaultKeyType);
			this.label = spec.getLabel();
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[49]);
		}
	}


	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[20], key);
		}
		if (key == null) {
			NullPointerException e = new NullPointerException(
					STRINGS[50]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[22], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[22]);
			}
			throw e;
		} else if (key.getFormat().equals(STRINGS[28])) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[0]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[22], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[22]);
			}
			throw e;
		} else if(cipherState != CipherState.WRAP) {
			IllegalStateException e = new IllegalStateException(STRINGS[21]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[22], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[22]);
			}
			throw e;
		}
		
		byte[] result = null;
		if(key instanceof AESKey) {
			result = wrapAesKey((SecretKey)key);
		} else if(key instanceof DESKey || key instanceof DESedeKey) {
			result = wrapDesKey((SecretKey)key);
		} else {
			InvalidKeyException e = new InvalidKeyException(STRINGS[26]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[22], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[22]);
			}
			throw e;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[22], result);
		}
		return result;
	}
	
	private byte[] wrapAesKey(SecretKey key) {
		if (debug != null) {
			debug.entry(8192L, debugTag, STRINGS[19], key);
		}
		int mode = 2;
		byte[] keyBytes = null;
		if(key.getFormat().equals(STRINGS[18])) {
			try {
				keyBytes = SymmetricKeyUtils.extractKeyBytes(key);
			} catch (InvalidKeyException e) {
				if (debug != null) {
					debug.exception(8192L, debugTag, STRINGS[8],e);
				}
			} 
		} else {
			keyBytes = key.getEncoded();
		}
		if(SymmetricKeyUtils.needsWrapConversion(keyBytes)) {
			byte[] temp = SymmetricKeyUtils.convertForWrap(keyBytes);
			Arrays.fill(keyBytes, (byte)0);
			keyBytes = temp;
		}
		String keyForm = STRINGS[30];
		byte[] keyData = this.key.getEncoded();
		if(CharsetConverter.getIso88591Mode()) {
			if(this.key.getFormat().equals(STRINGS[9])){
				keyData = CharsetConverter.convertCustomToLatin1(keyData);
			}
		}
		byte[] result = SymmetricKeyUtils.wrapKey(mode, keyForm, keyBytes, keyData);
		if (debug != null) {
			debug.exit(8192L, debugTag, STRINGS[8], result);
		}
		return result;
	}
	
	private byte[] wrapDesKey(SecretKey key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(8192L, debugTag, STRINGS[12], key);
		}
		if(!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[35]);
			if (debug != null) {
				debug.exception(8192L, debugTag, STRINGS[24], e);
				debug.exit(8192L, debugTag, STRINGS[24]);
			}
			throw e;
		}
		int mode = 2;
		String keyForm = STRINGS[48];
		byte[] keyData = key.getEncoded();
		byte[] kekData = this.key.getEncoded();
		if(CharsetConverter.getIso88591Mode()) {
			if(key.getFormat().equals(STRINGS[9])){
				keyData = CharsetConverter.convertCustomToLatin1(keyData);
			}
			if(this.key.getFormat().equals(STRINGS[9])){
				kekData = CharsetConverter.convertCustomToLatin1(kekData);
			}
		}
		byte[] result = SymmetricKeyUtils.wrapKey(mode, keyForm, keyData, kekData);
		if (debug != null) {
			debug.exit(8192L, debugTag, STRINGS[24], result);
		}
		return result;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, STRINGS[52],
					new Object[] {wrappedKey, wrappedKeyAlgorithm, wrappedKeyType});
		}
		if(wrappedKey == null) {
			NullPointerException e = new NullPointerException(STRINGS[29]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[27], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[27]);
			}
			throw e;
		}
		if(wrappedKeyType != Cipher.SECRET_KEY) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[17]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[27], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[27]);
			}
			throw e;
		}
		if(cipherState != CipherState.UNWRAP) {
			IllegalStateException e = new IllegalStateException(STRINGS[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[27], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[27]);
			}
			throw e;
		}
		SecretKey result = null;
		if(STRINGS[40].equalsIgnoreCase(wrappedKeyAlgorithm)) {
			byte[] aesKeyBytes = unwrapAesKey(wrappedKey);
			try {
			result =  new AESKey(STRINGS[43], aesKeyBytes);
			if(keyType == SymmetricKeyConstants.KeyType.CKDS) {
				result = AESKey.fromLabel(
						SymmetricKeyUtils.storeInCkds(
								result, label));
			}
			} finally {
				Arrays.fill(aesKeyBytes, (byte)0);
			}
		} else if(STRINGS[3].equalsIgnoreCase(wrappedKeyAlgorithm)) {
			byte[] aesKeyBytes = unwrapDesKey(wrappedKey);
			try {
			result = new DESKey(STRINGS[2], aesKeyBytes);
			if(keyType == SymmetricKeyConstants.KeyType.CKDS) {
				result = DESKey.fromString(
						SymmetricKeyUtils.storeInCkds(
								result, label));
			}
			} finally {
				Arrays.fill(aesKeyBytes, (byte)0);
			}
		} else if(STRINGS[38].equalsIgnoreCase(wrappedKeyAlgorithm) || STRINGS[41].equalsIgnoreCase(wrappedKeyAlgorithm)
				|| STRINGS[44].equalsIgnoreCase(wrappedKeyAlgorithm)) {
			byte[] aesKeyBytes = unwrapDesKey(wrappedKey);
			try {
			result = new DESedeKey(STRINGS[2], aesKeyBytes);
			if(keyType == SymmetricKeyConstants.KeyType.CKDS) {
				result = DESedeKey.fromLabel(
						SymmetricKeyUtils.storeInCkds(
								result, label));
			}
			} finally {
				Arrays.fill(aesKeyBytes, (byte)0);
			}
		} else {
			InvalidKeyException e = new InvalidKeyException(STRINGS[45]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag, STRINGS[27], e);
				debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[27]);
			}
			throw e;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag, STRINGS[27], result);
		}
		return result;
	}

	private byte[] unwrapAesKey(byte[] wrappedKey) {
		if (debug != null) {
			debug.entry(8192L, debugTag, STRINGS[1],wrappedKey);
		}
		int mode = 2;
		String keyForm = STRINGS[34];
		byte[] keyData = key.getEncoded();
		if(CharsetConverter.getIso88591Mode()) {
			if(key.getFormat().equals(STRINGS[9])){
				keyData = CharsetConverter.convertCustomToLatin1(keyData);
			}
		}
		byte[] result = SymmetricKeyUtils.unwrapKey(mode, keyForm, wrappedKey, keyData);
		
		if(SymmetricKeyUtils.needsUnwrapConversion(result)) {
			byte[] temp = SymmetricKeyUtils.convertAfterUnwrap(result);
			Arrays.fill(result, (byte)0);
			result = temp;
		}
		if (debug != null) {
			debug.exit(8192L, debugTag, STRINGS[15], result);
		}
		return result;
	}
	
	private byte[] unwrapDesKey(byte[] wrappedKey) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(8192L, debugTag, STRINGS[6],wrappedKey);
		}
		if(!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[32]);
			if (debug != null) {
				debug.exception(8192L, debugTag, STRINGS[4], e);
				debug.exit(8192L, debugTag, STRINGS[4]);
			}
			throw e;
		}
		
		int mode = 2;
		String keyForm = STRINGS[10];
		byte[] keyData = key.getEncoded();
		if(CharsetConverter.getIso88591Mode()) {
			if(key.getFormat().equals(STRINGS[9])){
				keyData = CharsetConverter.convertCustomToLatin1(keyData);
			}
		}
		byte[] result = SymmetricKeyUtils.unwrapKey(mode, keyForm, wrappedKey, keyData);
		if (debug != null) {
			debug.exit(8192L, debugTag, STRINGS[4], result);
		}
		return result;
	}
	
	// Debug setup
	private static Debug debug;
	private static String debugTag;
	private static final String[] STRINGS;

	// decodes the message and trace name table before the debug setup
	static {
		String[] decoded = new String[53];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		char segmentLength = '/';
		int position = -1;
		decode:
		while (true) {
			int seed = 105;
			position++;
			String segment = blob.substring(position, position + segmentLength);
			int stage = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 102;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 80;
						break;
					case 4:
						mask = 126;
						break;
					case 5:
						mask = 79;
						break;
					default:
						mask = 17;
						break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ mask));
					index++;
				} while (index < chars.length);
				String value = new String(chars).intern();
				decoded[count++] = value;
				position += segmentLength;
				if (stage == 0) {
					if (position < blobLength) {
						segmentLength = blob.charAt(position);
					} else {
						break decode;
					}
				} else {
					if (position < blobLength) {
						segmentLength = blob.charAt(position);
						continue decode;
					}
					blob = "";
					blobLength = blob.length();
					segmentLength = '\u0003';
					position = -1;
				}
				seed = 28;
				position++;
				segment = blob.substring(position, position + segmentLength);
				stage = 0;
			}
		}
		STRINGS = decoded;
		debug = Debug.getInstance(STRINGS[14]);
		debugTag = STRINGS[7];
	}
}
