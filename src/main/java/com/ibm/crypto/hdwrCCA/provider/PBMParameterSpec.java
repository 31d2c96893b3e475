package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
* This immutable class specify the set of parameters used for password-based MAC.
*
*/

public class PBMParameterSpec implements AlgorithmParameterSpec {
	private byte[] salt;
	private int iterationCount;
	private AlgorithmId owf;
	private AlgorithmId mac;
	private static Debug debug;
	private static String sourceClass;
	private static final String[] messages;

	// Decodes the message table in two passes, then sets up tracing.
	static {
		String[] decoded = new String[21];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int segmentLength = '0';
		int index = -1;
		int key = 49;
		boolean lastPass = false;
		while (true) {
			index++;
			char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 2;
						break;
					case 2:
						mask = 9;
						break;
					case 3:
						mask = 31;
						break;
					case 4:
						mask = 5;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 87;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((index += segmentLength) < encodedLength) {
				segmentLength = encoded.charAt(index);
				continue;
			}
			if (lastPass) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0012';
			index = -1;
			key = 19;
			lastPass = true;
		}
		messages = decoded;
		debug = Debug.getInstance(messages[18]);
		sourceClass = messages[0];
	}

	/**
	* Constructs a <code>PBMParameterSpec</code> from the given salt, owf, iteration count,
	* and MAC algorithm.
	* @param salt	The salt.
	* @param owf		The one-way function for key deriving.
	* @param iterationCount The iteration count.
	* @param mac		The MAC algorithm.
	*/
	public PBMParameterSpec(byte[] salt, com.ibm.security.x509.AlgorithmId owf, int iterationCount, com.ibm.security.x509.AlgorithmId mac) {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[13], new Object[] {salt, owf, Integer.valueOf(iterationCount), mac});

		if (salt == null) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[14], messages[19]);
			throw new IllegalArgumentException(messages[12]);
		}

		if (owf == null) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[14], messages[5]);
			throw new IllegalArgumentException(messages[2]);
		}

		if (iterationCount < 0) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[14], messages[20]);
			throw new IllegalArgumentException(messages[17]);
		}

		if (mac == null) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[14], messages[4]);
			throw new IllegalArgumentException(messages[10]);
		}

		this.salt = salt.clone();
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[14], messages[3]);
	}

	/**
	* Returns the salt.
	* @return the salt value.
	*/
	public byte[] getSalt() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[1]);
			debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[16], salt.clone());
		}

		return salt.clone();
	}

	/**
	* Returns the one-way function for key deriving.
	* @return the one-way function for key deriving.
	*/
	public com.ibm.security.x509.AlgorithmId getOwf() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[7]);
			debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[9], owf);
		}

		return owf;
	}

	/**
	* Returns the iteration count.
	* @return the iteration count.
	*/
	public int getIterationCount() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[11]);
			debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[8], iterationCount);
		}

		return iterationCount;
	}

	/**
	* Returns the MAC algorithm.
	* @return the MAC algorithm.
	*/
	public com.ibm.security.x509.AlgorithmId getMac() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[6]);
			debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[15], mac);
		}

		return mac;
	}
}
