/*
 * Wraps a provider-supplied AlgorithmParametersSpi, Provider and algorithm name in a
 * java.security.AlgorithmParameters, whose constructor is protected. When a debug instance is
 * present, it also traces the construction through com.ibm.misc.Debug. The trace texts come from
 * strings, which the static block decodes before any instance can be built.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

final class ProviderAlgorithmParameters extends AlgorithmParameters {
    private static com.ibm.misc.Debug debugLog;
    private static String debugSource;
    private static final String[] strings;
	/**
	 * Java requires super to be called first, so the entry trace is written after the object is
	 * already set up; both trace calls are skipped when debugLog is null.
	 */
	protected ProviderAlgorithmParameters(AlgorithmParametersSpi spi, Provider provider, java.lang.String algorithm) {
        super(spi, provider, algorithm);
        
        if (null != ProviderAlgorithmParameters.debugLog) {
         	Object[] args = {spi, provider, algorithm};
            ProviderAlgorithmParameters.debugLog.entry(16384L, ProviderAlgorithmParameters.debugSource, ProviderAlgorithmParameters.strings[2], args);
        }

        if (null != ProviderAlgorithmParameters.debugLog) {
            ProviderAlgorithmParameters.debugLog.exit(16384L, ProviderAlgorithmParameters.debugSource, ProviderAlgorithmParameters.strings[0]);
        }
	}

	static {
		// Receives the 4 decoded entries: entry 1 names the Debug instance and entry 3 is the
		// trace source.
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// Length of the first segment; each later length comes from the char that follows a
		// segment.
		char chunkLength = '\u0016';
		int position = -1;
		int key = 50;
		boolean lastPart = false;
		// strings are stored XOR-encoded, each one preceded by its length
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 46;
					break;
				case 3:
					mask = 8;
					break;
				case 4:
					mask = 35;
					break;
				case 5:
					mask = 24;
					break;
				default:
					mask = 59;
					break;
				}
				// XORs each char with key combined with a mask that repeats every 7 positions.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// Starts a second pass with its own key and first length, after which the loop stops.
			lastPart = true;
			data = "";
			dataLength = ""
					.length();
			chunkLength = '\u0016';
			position = -1;
			key = 15;
		}
		strings = decoded;
		ProviderAlgorithmParameters.debugLog = com.ibm.misc.Debug.getInstance(ProviderAlgorithmParameters.strings[1]);
		ProviderAlgorithmParameters.debugSource = ProviderAlgorithmParameters.strings[3];
	}
}
