/*
 * Turns encoded key bytes into key objects. X.509 bytes become a PublicKey and PKCS#8 bytes become
 * a PrivateKey, each through a KeyFactory whose provider depends on which providers are
 * registered. If that provider lacks the algorithm, the code retries with the default provider
 * search. Secret bytes are wrapped directly in a SecretKeySpec. The static initializer must fill
 * the shared string table first, because provider names, trace labels and error text all come from
 * it, and every method traces only while debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static, and the class is final and package-private, so these helpers are reached
 * only from this package.
 */
final class ConstructKeys {
    /**
     * Shared by all three methods; each call site checks it for null, so a null value turns
     * tracing off.
     */
    private static Debug debug;
    /**
     * Set once from table entry 5 and passed as the class label in every trace call.
     */
    private static String className;
    private static final String stringTable[];

    // The string table is stored encoded in two parts; each chunk is preceded
    // by its length and decoded with the part's key and a seven-value mask.
    static {
        // Sixteen slots, filled in decode order; the methods read entries 0 to 15 by fixed index,
        // so the order of decoded chunks matters.
        String[] table = new String[16];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '/';
        // Starts at -1 because the first chunk's length comes from the literal above rather than
        // from a length char, so the increment below lands on index 0.
        int position = -1;
        int key = 63;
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
                        mask = 116;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 50;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                // XOR with key ^ mask, where the mask cycles every seven chars. For example, index
                // 9 gives 9 % 7 = 2, so the mask is 114, and with key 63 each char is XORed with
                // 63 ^ 114 = 77.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            // Interning makes equal table entries share one String instance.
            table[count++] = new String(chars).intern();
            // Skips past the chunk to the next length char; while that is still inside the text,
            // its value becomes the next chunk length.
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Resets the state for the second part, which has its own first chunk length and key
            // 49; its chunks append after the first part's entries.
            encoded = "";
            length = encoded.length();
            chunkLength = '\u0013';
            position = -1;
            key = 49;
            secondPart = true;
        }
        stringTable = table;
        debug = Debug.getInstance(stringTable[12]);
        className = stringTable[5];
    }

    static final PublicKey toPublicKey(byte keyBytes[], String keyAlgo)
        throws InvalidKeyException, NoSuchAlgorithmException {

        PublicKey retKey = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0x4], keyBytes, keyAlgo);
        }
        KeyFactory fac;
        try {
            // Checks for a provider registered under entry 13, then asks for the factory from
            // entry 1 when it is absent or entry 3 when it is present. getInstance with a provider
            // name throws NoSuchProviderException if that name is not registered.
            if (Security.getProvider(stringTable[0xd]) == null) {
                fac = KeyFactory.getInstance(keyAlgo, stringTable[0x1]);

            } else {
                fac = KeyFactory.getInstance(keyAlgo, stringTable[0x3]);
            }

            retKey = fac
                     .generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (NoSuchAlgorithmException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x2], e);
            try {
                // The retry passes no provider name, so the JCA searches the installed providers
                // in preference order for keyAlgo.
                fac = KeyFactory.getInstance(keyAlgo);
                retKey = fac
                         .generatePublic(new X509EncodedKeySpec(keyBytes));
            } catch (NoSuchAlgorithmException e1) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x2], e1);
                // Reached only when no installed provider supports keyAlgo; the message places the
                // algorithm name between two table entries.
                throw new NoSuchAlgorithmException(stringTable[0x8] + keyAlgo
                                                   + stringTable[0xf]);
            } catch (InvalidKeySpecException e1) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x2], e1);
                throw new InvalidKeyException(e1.getMessage(), e1);
            }
        } catch (InvalidKeySpecException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x2], e);
            // Malformed key bytes surface as InvalidKeyException, keeping the message and the
            // cause, so callers catch a single type for bad input.
            throw new InvalidKeyException(e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            // A missing provider is logged and not rethrown, so control falls through with retKey
            // still null, and null is returned.
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x2], e);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0x2], retKey);
        }
        return retKey;
    }

    /**
     * Mirrors toPublicKey for PKCS#8 bytes, with the same retry and exception mapping, but its
     * provider check differs: entry 3 is used when it is registered, and entry 7 otherwise.
     */
    static final PrivateKey toPrivateKey(byte keyBytes[], String keyAlgo)
        throws InvalidKeyException, NoSuchAlgorithmException {

        PrivateKey retKey = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0xe], keyBytes, keyAlgo);
        }

        KeyFactory fac;
        try {
            if (Security.getProvider(stringTable[0x3]) == null) {
                fac = KeyFactory.getInstance(keyAlgo, stringTable[0x7]);
            } else {
                fac = KeyFactory.getInstance(keyAlgo, stringTable[0x3]);
            }

            retKey = fac
                     .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        } catch (NoSuchAlgorithmException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x9], e);
            try {
                fac = KeyFactory.getInstance(keyAlgo);
                retKey = fac
                         .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            } catch (NoSuchAlgorithmException e1) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x9], e1);
                throw new NoSuchAlgorithmException(stringTable[0x0] + keyAlgo
                                                   + stringTable[0xa]);
            } catch (InvalidKeySpecException e1) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x9], e1);
                throw new InvalidKeyException(e1.getMessage(), e1);
            }
        } catch (InvalidKeySpecException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x9], e);
            throw new InvalidKeyException(e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            // As in toPublicKey, this path returns null instead of throwing.
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0x9], e);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0x9], retKey);
        }
        return retKey;
    }

    /**
     * Unlike the other two methods, no encoding is parsed and no provider is looked up; the bytes
     * and algorithm name go straight into a SecretKeySpec.
     */
    static final SecretKey toSecretKey(byte keyBytes[], String keyAlgo) {
        
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0x6], keyBytes, keyAlgo);
        }
        SecretKeySpec retKey = new SecretKeySpec(keyBytes, keyAlgo);
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0xb], retKey);
        }
        return retKey;
    }

}
