/*
 * Exposes AlgorithmParameters' protected constructor to this package, so a parameters object can
 * be built around a given AlgorithmParametersSpi, provider and algorithm name. Apart from
 * constructor tracing, all behavior comes from the superclass and that Spi.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

final class HdwrAlgorithmParameters
    extends AlgorithmParameters {

    /**
     * Unlike the other classes shown, this one uses com.ibm.misc.Debug; a null value skips
     * tracing.
     */
    private static com.ibm.misc.Debug debug;
    private static String className;
    private static final String stringTable[];

    // The string table is stored encoded in two parts; each chunk is preceded
    // by its length and decoded with the part's key and a seven-value mask.
    static {
        // Four entries; the constructor trace reads entries 0 and 3.
        String[] table = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u0016';
        int position = -1;
        int key = 40;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // a chunk of at most one char is decoded once before any bounds check
            boolean decodeFirst = chars.length <= 1;
            while (decodeFirst || index < chars.length) {
                decodeFirst = false;
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 5;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 66;
                        break;
                }
                // For example, index 3 gives mask 96, so with key 40 each char is XORed with 40 ^
                // 96 = 72.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part restarts with its own first chunk length and key 21, appending after
            // the first part's entries.
            encoded = "";
            length = encoded.length();
            chunkLength = '\t';
            position = -1;
            key = 21;
            secondPart = true;
        }
        stringTable = table;
        debug = com.ibm.misc.Debug.getInstance(stringTable[2]);
        className = stringTable[1];
    }
    
    protected HdwrAlgorithmParameters(AlgorithmParametersSpi paramSpi, Provider provider, String algorithm) {
	// The super call must come first, so tracing starts only after the parent has stored the Spi,
	// provider and algorithm.
	super(paramSpi, provider, algorithm);
	    if (debug != null) {
		  // The three arguments are packed into one array for a single entry trace; exit follows
		  // at once because nothing else runs after super.
		  Object[] args = {paramSpi, provider, algorithm};
		  debug.entry(16384L, className, stringTable[0x0], args);
		  debug.exit(16384L, className, stringTable[0x3]);
	    }
    }
    
}
