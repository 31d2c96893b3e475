/*
 * Generates DSA domain parameters (p, q, g) for the JCA AlgorithmParameterGenerator service, or
 * wraps parameters the caller supplies. engineInit with a spec builds an AlgorithmParameters
 * object at once through initParams, while engineInit with a key size only records the size and
 * random source and clears any cached result. engineGenerateParameters returns the cached object,
 * or when there is none runs generateParams. That method searches random seeds for a 160-bit prime
 * q and a keySize-bit prime p with q dividing p - 1, derives g through computeGenerator, and
 * stores the result through initFromValues and initParams. All strings and hex constants come from
 * a table decoded in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
    /**
     * Replaced by every engineInit call; generateParams draws seeds from it and computeGenerator
     * draws candidate h values from it.
     */
    private java.security.SecureRandom random = new java.security.SecureRandom();
    /**
     * Bit length of p, read only by generateParams; engineInit with a spec leaves it unchanged.
     */
    private int keySize = 1024;
    /**
     * Cached result; null means the next engineGenerateParameters call must generate new values.
     */
    private AlgorithmParameters params;
    /**
     * These and the fields below are parsed as base-16 integers from string table entries near the
     * end of the static initializer.
     */
    static final BigInteger primeP512;
    static final BigInteger primeP1024;
    static final BigInteger primeQ1;
    static final BigInteger baseG1;
    static final BigInteger baseG2;
    static final BigInteger baseG3;
    static final BigInteger primeQ2;
    static final BigInteger primeQ3;
    static final BigInteger primeQ4;
    /**
     * Null means tracing is off; every method checks it before each entry, exit or exception call.
     */
    private static Debug debug;
    private static String className;
    private static final BigInteger two;
    /**
     * Matches the literal 160 that generateParams uses both for the size of q and for the width of
     * each word of p.
     */
    private static final int subprimeBits = 160;
    /**
     * Equals 2^160; seed arithmetic wraps modulo this value so that seed-derived numbers stay
     * within 160 bits.
     */
    private static final BigInteger qModulus;
    /**
     * Matches the literal passed to isProbablePrime, which bounds the chance of accepting a
     * composite at 2^-80.
     */
    private static final int certainty = 80;
    /**
     * Holds the 35 decoded entries, indexed for trace tags, the class name, algorithm and provider
     * names, and hex constants.
     */
    private static final String[] strings;
    
    public DSAParameterGenerator() {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[25]);
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[4]);
        }
    }
    
    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[30]);
        }
        // Generation is lazy and cached, so repeated calls after one init return the same object.
        if (this.params == null) {
            this.generateParams();
        }
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[28], this.params);
        }
        return this.params;
    }
    
    @Override
    protected void engineInit(final AlgorithmParameterSpec spec, final java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[21], new Object[] { spec, random });
        }
        // Only the random source is stored here; keySize keeps its earlier value and is used only
        // if params ends up null.
        this.random = random;
        this.initParams(spec);
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[8]);
        }
    }
    
    private void initParams(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[12], spec);
        }
        AlgorithmParameters parameters;
        try {
            parameters = AlgorithmParameters.getInstance(DSAParameterGenerator.strings[10]);
        }
        catch (NoSuchAlgorithmException e) {
            // A failed lookup is not reported; params stays null, so a later
            // engineGenerateParameters call generates values with the current keySize.
            this.params = null;
            if (DSAParameterGenerator.debug != null) {
                DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[17]);
            }
            return;
        }
        try {
            parameters.init(spec);
        }
        catch (InvalidParameterSpecException e) {
            if (DSAParameterGenerator.debug != null) {
                DSAParameterGenerator.debug.exception(8192L, DSAParameterGenerator.className, DSAParameterGenerator.strings[17], e);
            }
            // The new exception is created without the original cause or message.
            throw new InvalidAlgorithmParameterException();
        }
        this.params = parameters;
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[17]);
        }
    }
    
    @Override
    protected void engineInit(final int keySize, final java.security.SecureRandom random) {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[8]);
        }
        this.keySize = keySize;
        this.random = random;
        // Discards any earlier result, including one built from a spec, so the new size takes
        // effect.
        this.params = null;
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[8]);
        }
    }
    
    private BigInteger computeGenerator(final BigInteger p, final BigInteger q) {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[9], new Object[] { p, q });
        }
        // With p = k*q + 1 this is k, so h^k has an order that divides q.
        final BigInteger exponent = p.subtract(BigInteger.ONE).divide(q);
        BigInteger generator;
        do {
            BigInteger h;
            // pick h with 1 < h < p
            do {
                // Rejection sampling: the draw has p.bitLength() bits, and since p is at least
                // 2^(bits-1), at least half of draws fall below p.
                h = new BigInteger(p.bitLength(), this.random);
            } while (h.compareTo(p) >= 0 || h.compareTo(BigInteger.ONE) <= 0);
            generator = h.modPow(exponent, p);
        } while (generator.compareTo(BigInteger.ONE) == 0);
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[18], generator);
        }
        return generator;
    }
    
    private void initFromValues(final BigInteger p, final BigInteger q, final BigInteger g) {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[13], new Object[] { p, q, g });
        }
        try {
            // Any InvalidAlgorithmParameterException here is rethrown as an unchecked
            // RuntimeException carrying only its text.
            this.initParams(new DSAParameterSpec(p, q, g));
        }
        catch (InvalidAlgorithmParameterException e) {
            if (DSAParameterGenerator.debug != null) {
                DSAParameterGenerator.debug.exception(8192L, DSAParameterGenerator.className, DSAParameterGenerator.strings[33], e);
            }
            throw new RuntimeException(e.toString());
        }
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[33]);
        }
    }
    
    private byte[] xorBytes(final byte[] first, final byte[] second) {
        // The result length comes from first, so second must be at least as long.
        final byte[] result = new byte[first.length];
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[5], new Object[] { first, second });
        }
        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte)(first[i] ^ second[i]);
        }
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[7], result);
        }
        return result;
    }
    
    private void generateParams() {
        if (DSAParameterGenerator.debug != null) {
            DSAParameterGenerator.debug.entry(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[23]);
        }
        // For keySize 1024: blockCount = 1023/160 = 6, remainderBits = 1023 - 960 = 63, lowerBound
        // = 2^1023 and remainderModulus = 2^63.
        final int blockCount = (this.keySize - 1) / 160;
        final int remainderBits = this.keySize - 1 - blockCount * 160;
        final BigInteger lowerBound = DSAParameterGenerator.two.pow(this.keySize - 1);
        final BigInteger remainderModulus = DSAParameterGenerator.two.pow(remainderBits);
        // search for a prime q from a random seed, then for a prime p with q dividing p - 1
        while (true) {
            // A new 160-bit seed is drawn for each attempt to find q.
            final byte[] seedBytes = new byte[20];
            this.random.nextBytes(seedBytes);
            final BigInteger seed = new BigInteger(1, seedBytes);
            MessageDigest messageDigest;
            try {
                // The digest algorithm and provider are picked by which named providers are
                // installed; a failed lookup ends generation with a RuntimeException.
                if (Security.getProvider(DSAParameterGenerator.strings[15]) == null) {
                    if (Security.getProvider(DSAParameterGenerator.strings[31]) == null) {
                        messageDigest = MessageDigest.getInstance(DSAParameterGenerator.strings[2], DSAParameterGenerator.strings[16]);
                    }
                    else {
                        messageDigest = MessageDigest.getInstance(DSAParameterGenerator.strings[3], DSAParameterGenerator.strings[27]);
                    }
                }
                else {
                    messageDigest = MessageDigest.getInstance(DSAParameterGenerator.strings[3], DSAParameterGenerator.strings[14]);
                }
            }
            catch (NoSuchAlgorithmException e) {
                if (DSAParameterGenerator.debug != null) {
                    DSAParameterGenerator.debug.exception(8192L, DSAParameterGenerator.className, DSAParameterGenerator.strings[34], e);
                }
                throw new RuntimeException(e.getMessage());
            }
            catch (NoSuchProviderException e) {
                if (DSAParameterGenerator.debug != null) {
                    DSAParameterGenerator.debug.exception(8192L, DSAParameterGenerator.className, DSAParameterGenerator.strings[34], e);
                }
                throw new RuntimeException(e.getMessage());
            }
            messageDigest.update(seedBytes, 0, seedBytes.length);
            final byte[] seedHash = messageDigest.digest();
            // Wraps at 2^160, so a seed of 2^160 - 1 gives 0.
            final BigInteger nextSeed = seed.add(BigInteger.ONE).mod(DSAParameterGenerator.qModulus);
            messageDigest.reset();
            // toByteArray gives the minimal two's-complement form, so this array can be shorter
            // than 20 bytes or have an extra leading zero byte.
            final byte[] nextSeedBytes = nextSeed.toByteArray();
            messageDigest.update(nextSeedBytes, 0, nextSeedBytes.length);
            final byte[] nextSeedHash = messageDigest.digest();
            final byte[] combinedHash = this.xorBytes(seedHash, nextSeedHash);
            int counter = 0;
            // Bit 0 makes q odd, and bit 159 gives q at least 160 bits.
            final BigInteger q = new BigInteger(1, combinedHash).setBit(0).setBit(159);
            if (q.isProbablePrime(80)) {
                // counter restarts at 0 for each q and allows 4096 candidate p values before a new
                // seed is drawn; offset goes 2, 11, 29, ... for blockCount 6, since each step sets
                // it to 2*offset + blockCount + 1.
                for (BigInteger offset = DSAParameterGenerator.two; counter < 4096; counter += 1, offset = offset.add(offset).add(BigInteger.valueOf(blockCount)).add(BigInteger.ONE)) {
                    final BigInteger[] values = new BigInteger[blockCount + 1];
                    final BigInteger base = seed.add(offset);
                    for (int i = 0; i <= blockCount; ++i) {
                        // Each word is (seed + offset + i) mod 2^160.
                        values[i] = base.add(BigInteger.valueOf(i)).mod(DSAParameterGenerator.qModulus);
                    }
                    // Words 0 to blockCount-1 are packed at bit positions 0, 160, 320, and so on.
                    BigInteger w = values[0];
                    for (int j = 1; j < blockCount; ++j) {
                        w = w.add(values[j].shiftLeft(160 * j));
                    }
                    // The last word is cut to remainderBits bits and placed above the others, and
                    // adding 2^(keySize-1) sets the top bit of x.
                    final BigInteger x = w.add(values[blockCount].mod(remainderModulus).shiftLeft(160 * blockCount)).add(lowerBound);
                    // Makes p congruent to 1 mod 2q: if x mod 2q is 5, p = x - 4, so q divides p -
                    // 1 and p is odd.
                    final BigInteger p = x.subtract(x.mod(DSAParameterGenerator.two.multiply(q)).subtract(BigInteger.ONE));
                    // The subtraction can take p below 2^(keySize-1), so such candidates are
                    // skipped along with composite ones.
                    if (p.compareTo(lowerBound) >= 0 && p.isProbablePrime(80)) {
                        // computeGenerator uses the same random source, and initFromValues stores
                        // the result in params.
                        this.initFromValues(p, q, this.computeGenerator(p, q));
                        if (DSAParameterGenerator.debug != null) {
                            DSAParameterGenerator.debug.exit(Debug.TYPE_FINE, DSAParameterGenerator.className, DSAParameterGenerator.strings[34]);
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
    
    // decodes one chunk of the packed string table
    private static String decodeChunk(final String chunk, final int keyPart) {
        // Each character is XORed with keyPart ^ mask, where mask cycles through seven values by
        // index mod 7; the result is interned.
        final char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 105;
                    break;
                case 4:
                    mask = 102;
                    break;
                case 5:
                    mask = 16;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char)(chars[index] ^ (keyPart ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    static {
        // Decodes two packed tables of chunks into the shared string array: the first with key
        // part 2 and first chunk length 128, the second with key part 19 and first chunk length
        // 13.
        final String[] decoded = new String[35];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0080';
        int position = -1;
        int keyPart = 2;
        while (true) {
            position++;
            // position starts one before each chunk; after a chunk, the character at position
            // gives the next chunk length, and the next increment steps past it.
            final String chunk = packed.substring(position, position + chunkLength);
            decoded[count++] = decodeChunk(chunk, keyPart);
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // The second table ends the loop, and the first table switches the state to the second
            // one.
            if (keyPart == 19) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\r';
            position = -1;
            keyPart = 19;
        }
        // strings must be set before anything below, because debug, className and every BigInteger
        // constant read from it.
        strings = decoded;
        DSAParameterGenerator.debug = Debug.getInstance(DSAParameterGenerator.strings[20]);
        DSAParameterGenerator.className = DSAParameterGenerator.strings[11];
        primeP512 = new BigInteger(DSAParameterGenerator.strings[0], 16);
        primeP1024 = new BigInteger(DSAParameterGenerator.strings[1], 16);
        primeQ1 = new BigInteger(DSAParameterGenerator.strings[6], 16);
        baseG1 = new BigInteger(DSAParameterGenerator.strings[26], 16);
        baseG2 = new BigInteger(DSAParameterGenerator.strings[32], 16);
        baseG3 = new BigInteger(DSAParameterGenerator.strings[24], 16);
        primeQ2 = new BigInteger(DSAParameterGenerator.strings[29], 16);
        primeQ3 = new BigInteger(DSAParameterGenerator.strings[22], 16);
        primeQ4 = new BigInteger(DSAParameterGenerator.strings[19], 16);
        // two must be set before qModulus, which is computed from it.
        two = BigInteger.valueOf(2L);
        qModulus = DSAParameterGenerator.two.pow(160);
    }
}
