package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DES secret key held either as key material, as an ICSF token or as a CKDS
 * label.
 */

public class DESKey implements SecretKey {

	private static Debug debug;
	private static String className;
	/**
	 * for declaring Serializable
	 */
	final static long serialVersionUID = 3275551846378258804L;
	/**
	 * key type
	 */
	private String keyType;
	/**
	 * actual key
	 */
	private byte[] key;
	/**
	 * ICSF token
	 */
	private byte[] icsfToken;
	/**
	 * CKDS label
	 */
	private byte[] ckdsLabel;

	/**
	 * constructs a DESKey object specifying just the key material
	 */
	DESKey(byte[] keymat) throws InvalidKeyException {
		this(keymat, 0);
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[28], keymat);

		keyType = stringTable[32];

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
	}

	/**
	 * constructs a DESKey object with a specified key type and key information
	 */
	DESKey(String algorithm, byte[] keyInfo) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[28],algorithm, keyInfo);

		keyType = algorithm;

		if (stringTable[32].equals(this.keyType)) {
			int keyLength = 0;
			if (keyInfo != null) {
				keyLength = keyInfo.length;
			}
			if (keyInfo == null || keyLength != 8) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, stringTable[28],
							stringTable[44]);
					debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
				}
				throw new InvalidKeyException(stringTable[44]);
			}
			icsfToken = null;
			ckdsLabel = null;
			key = new byte[8];
			DESKeyGenerator.adjustParity(keyInfo, 0);
			System.arraycopy(keyInfo, 0, key, 0, 8);
		} else if (stringTable[26].equals(keyType)) {
			if ((null == keyInfo) || (0 == keyInfo.length)) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, stringTable[28],
							stringTable[0]);
					debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
				}
				throw new InvalidKeyException(stringTable[43]);
			}
			key = null;
			icsfToken = (byte[]) keyInfo.clone();
			ckdsLabel = null;
		} else if (stringTable[47].equals(keyType)) {
			if ((null == keyInfo) || (0 == keyInfo.length)) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, stringTable[28],
							stringTable[49]);
					debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
				}
				throw new InvalidKeyException(stringTable[38]);
			}
			key = null;
			icsfToken = null;

			ckdsLabel = LabelUtils.padLabel(keyInfo,
					CharsetConverter.customCharset);
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, stringTable[28],
						stringTable[45]);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
			}
			throw new InvalidKeyException(stringTable[11]);
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
	}

	/**
	 * constructs a DESKey object from the key material starting at the given
	 * offset
	 */
	DESKey(byte[] keymat, int offset) throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[53],
					keymat, new Integer(offset));

		if (keymat == null || (keymat.length - offset) < 8) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, stringTable[28],
						stringTable[29]);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
			}
			throw new InvalidKeyException(stringTable[44]);
		}
		key = new byte[8];
		DESKeyGenerator.adjustParity(keymat, offset);
		System.arraycopy(keymat, offset, key, 0, 8);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28]);
	}

	/**
	 * Creates a CKDS label based key from the given label string.
	 */

	static DESKey fromString(String userData) throws InvalidKeyException {
		return new DESKey(stringTable[47], userData
				.getBytes(CharsetConverter.customCharset));
	}

	/**
	 * <p>returns a copy of the key material, the ICSF token or the CKDS label,
	 * depending on the key type
	 * 
	 */
	@Override
	public byte[] getEncoded() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[13]);

		byte[] result = null;
		if (stringTable[32].equals(keyType)) {
			result = (byte[]) key.clone();
		} else {
			if (stringTable[26].equals(keyType)) {
				try {
					result = getToken();
				} catch (Exception e) {
					result = null;
				}
			} else if (stringTable[47].equals(keyType)) {
				try {
					result = getLabel();
				} catch (Exception e) {
					result = null;
				}
			}
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[27], result);

		return result;
	}

	/**
	 * <p>returns a copy of the ICSF token for the key; throws an
	 * InvalidKeyException if this key does not use an ICSF token
	 * 
	 */
	public byte[] getToken() throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[16]);

		if (stringTable[26].equals(keyType)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[22],
						(byte[])icsfToken.clone());
			}
			return (byte[]) icsfToken.clone();
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, stringTable[22],
						stringTable[1]);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[22]);
			}
			throw new InvalidKeyException(stringTable[34]);
		}
	}

	/**
	 * <p>returns a copy of the CKDS label for the key; throws an
	 * InvalidKeyException if this key does not use a CKDS label
	 * 
	 */
	public byte[] getLabel() throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[54]);

		if (stringTable[47].equals(keyType)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[33],
						(byte[]) ckdsLabel.clone());
			}
			return (byte[]) ckdsLabel.clone();

		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, stringTable[33],
						stringTable[18]);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[33]);
			}
			throw new InvalidKeyException(stringTable[18]);
		}
	}

	/**
	 * <p>
	 * returns a String version of the ckds label
	 */
	public String getLabelString() throws InvalidKeyException {

		if (!stringTable[47].equals(keyType)) {
			InvalidKeyException ike = new InvalidKeyException(
					stringTable[35]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, stringTable[12],
						ike);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[37]);
			}
			throw ike;
		} else {
			String ls = new String(ckdsLabel, CharsetConverter.customCharset);
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[37], ls);

			return ls;
		}
	}

	/**
	 * Gets the algorithm name for this key type.
	 * 
	 */
	@Override
	public String getAlgorithm() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[3]);
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[42], stringTable[10]);
		}
		return stringTable[9];
	}

	/**
	 * <p>
	 * Returns the format name of this key, which is its key type.
	 */
	@Override
	public String getFormat() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[41]);
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[40], keyType);
		}
		return keyType;
	}

	/**
	 * Removes the CKDS entry associated with this key.
	 * 
	 */
	public void deleteCKDSEntry() throws InvalidKeyException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[46]);

		SymmetricKeyUtils.deleteCKDSEntry(this);
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[39]);
	}

	/**
	 * Calculates a hash code value for this object. Objects which are equal
	 * will also have the same hashcode.
	 */
	@Override
	public int hashCode() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[24]);

		byte[] k = getEncoded();
		
		int retval = 0;
		for (int i = 1; i < k.length; i++) {
			retval += k[i] * i;
		}
		retval = (retval ^ stringTable[8].hashCode());
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[4], retval);
		}
		return retval;
	}

	/**
	 * Compares this key to the specified object. The result is <tt>true</tt>
	 * if and only if the argument is a <code>DESKey</code> with the same
	 * algorithm and format and if the encoded keys of the two objects match.
	 * 
	 * @param other
	 *            the object to be compared to this object.
	 * @return <tt>true</tt> if the objects are the same; <tt>false</tt>
	 *         otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[15], other);

		if (this == other) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[6],
						true);
			}
			return true;
		}
		if (!(other instanceof DESKey)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[17],
						false);
			}
			return false;
		}

		String otherAlg = ((DESKey) other).getAlgorithm();
		if (!otherAlg.equalsIgnoreCase(stringTable[9])) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[31],
						false);
			}
			return false;
		}

		String otherFormat = ((DESKey) other).getFormat();
		if (!otherFormat.equals(keyType)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[7],
						false);
			}
			return false;
		}

		byte[] thisKey = null;
		byte[] otherKey = null;
		try {
			thisKey = this.getEncoded();
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, stringTable[25],
						e);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[2], false);
			}
			return false;
		}
		try {
			otherKey = ((DESKey) other).getEncoded();
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, stringTable[48],
						e);
				debug.exit(Debug.TYPE_PUBLIC, className, stringTable[36], false);
			}
			return false;
		}

		boolean result = Arrays.equals(thisKey, otherKey);
		Arrays.fill(otherKey, (byte) 0);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[20], result);

		return result;
	}

	/**
	 * Reads the raw representation of this object from the ObjectInputStream,
	 * and sets up the object by the raw representation.
	 * 
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		if (debug != null)
			debug.entry(8192L, className, stringTable[23],
					in);

		in.defaultReadObject();
		if (stringTable[51].equals(keyType)) {
			key = (byte[]) key.clone();
			icsfToken = null;
			ckdsLabel = null;
		}
		else if (stringTable[21].equals(keyType)) {
			key = null;
			icsfToken = (byte[]) icsfToken.clone();
			ckdsLabel = null;
		}
		else if (stringTable[30].equals(keyType)) {
			key = null;
			icsfToken = null;
			ckdsLabel = (byte[]) ckdsLabel.clone();
		}

		if (debug != null)
			debug.exit(8192L, className, stringTable[52]);
	}

	/**
	 * Clears the key material, token or label when the object is collected.
	 */
	@Override
	protected void finalize() {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, stringTable[19]);

		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		} else {
			if (null != icsfToken) {
				Arrays.fill(icsfToken, (byte) 0);
				icsfToken = null;
			} else {
				if (null != ckdsLabel) {
					Arrays.fill(ckdsLabel, (byte) 0);
					ckdsLabel = null;
				}
			}
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, stringTable[5]);
	}
	
	// Decodes the string table: each block holds length-prefixed chunks
	// that are XOR-masked per character.
	static {
		String[] strings = new String[55];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '$';
		int position = -1;
		int mask = 42;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength)
					.toCharArray();
			int index = 0;
			do {
				int salt;
				switch (index % 7) {
				case 0:
					salt = 117;
					break;
				case 1:
					salt = 100;
					break;
				case 2:
					salt = 87;
					break;
				case 3:
					salt = 62;
					break;
				case 4:
					salt = 6;
					break;
				case 5:
					salt = 25;
					break;
				default:
					salt = 33;
					break;
				}
				chars[index] = (char) (chars[index] ^ (mask ^ salt));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			mask = 2;
			lastBlock = true;
		}

		stringTable = strings;
		debug = Debug.getInstance(strings[50]);
		className = strings[14];
	}

	private static final String stringTable[];
}
