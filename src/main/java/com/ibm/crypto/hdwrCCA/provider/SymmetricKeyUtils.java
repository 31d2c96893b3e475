package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Helpers of the symmetric keys that do their work on the card: CKDS records, key tokens,
 * key generation, and wrapping keys under a key-encrypting key (KEK).
 */
final class SymmetricKeyUtils {

    /** Length of a key token and of a wrapped key of the DES path */
    private static final int TOKEN_SIZE = 64;

    /** Key size in bits of the skeleton built from keywords: a double-length DES key */
    private static final int KEYWORD_SKELETON_BITS = 112;

    private SymmetricKeyUtils() {
    }

    /**
     * Stores the key token of <code>key</code> in the CKDS under <code>label</code>, or
     * under a generated label if <code>label</code> is null or empty.
     *
     * @return the label of the new CKDS record
     * @exception InvalidKeyException if the card refuses the record
     */
    static String storeInCkds(SecretKey key, String label) throws InvalidKeyException {
        if (label == null || label.isEmpty()) {
            label = LabelUtils.generateLabel().trim();
        }
        byte[] token = key.getEncoded();
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        new HIKM().CSNBKRCJ(rc, rsn, new hikmNativeInteger(0), new byte[0],
                            CharsetConverter.encodeString(label),
                            new hikmNativeInteger(token == null ? 0 : token.length), token);
        if (rc.getValue() != 0) {
            throw new InvalidKeyException("CKDS record " + label + " not stored: return code "
                                          + rc.getValue() + ", reason code " + rsn.getValue());
        }
        return label;
    }

    /**
     * Deletes the CKDS record of a key that holds a CKDS label.
     *
     * @exception InvalidKeyException if the key holds no label or the record cannot be deleted
     */
    static void deleteCKDSEntry(SecretKey key) throws InvalidKeyException {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        new HIKM().CSNBKRDJ(rc, rsn, new hikmNativeInteger(0), new byte[0], cardIdentifier(key));
        if (rc.getValue() != 0) {
            throw new InvalidKeyException("CKDS record not deleted: return code "
                                          + rc.getValue() + ", reason code " + rsn.getValue());
        }
    }

    /**
     * Returns the clear key bytes of a key token or of the key in a CKDS record.
     *
     * @exception InvalidKeyException if the card cannot give the clear key
     */
    static byte[] extractKeyBytes(SecretKey key) throws InvalidKeyException {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        hikmNativeInteger length = new hikmNativeInteger(TOKEN_SIZE);
        byte[] clearKey = new byte[TOKEN_SIZE];
        new HIKM().CSNBKEXJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                            new byte[0], cardIdentifier(key), new byte[0], length, clearKey);
        if (rc.getValue() != 0) {
            throw new InvalidKeyException("no clear key: return code "
                                          + rc.getValue() + ", reason code " + rsn.getValue());
        }
        byte[] result = Arrays.copyOf(clearKey, length.getValue());
        Arrays.fill(clearKey, (byte) 0);
        return result;
    }

    /** The card takes key tokens and labels (64 bytes); shorter bytes are a clear key. */
    static boolean needsWrapConversion(byte[] keyBytes) {
        return keyBytes != null && keyBytes.length != TOKEN_SIZE;
    }

    /** Imports a clear key into a key token of the card. */
    static byte[] convertForWrap(byte[] clearKey) {
        return buildToken(new byte[0], 0, clearKey.length * 8, clearKey);
    }

    static boolean needsUnwrapConversion(byte[] keyBytes) {
        return needsWrapConversion(keyBytes);
    }

    static byte[] convertAfterUnwrap(byte[] clearKey) {
        return convertForWrap(clearKey);
    }

    /**
     * Wraps a key token or labelled key under a KEK (the AES key wrap path).
     *
     * @param ruleCount number of keywords in <code>keyForm</code>
     */
    static byte[] wrapKey(int ruleCount, String keyForm, byte[] key, byte[] kek) {
        return export(ruleCount, CharsetConverter.encodeString(keyForm), key, kek);
    }

    /**
     * Unwraps a key wrapped by {@link #wrapKey(int, String, byte[], byte[])} into a key token.
     */
    static byte[] unwrapKey(int ruleCount, String keyForm, byte[] wrapped, byte[] kek) {
        return importKey(ruleCount, CharsetConverter.encodeString(keyForm), wrapped, kek, new byte[TOKEN_SIZE]);
    }

    /**
     * Wraps a DES key under a KEK (the DESede key wrap path): a 64-byte wrapped key.
     */
    static byte[] wrapKey(String keyType, byte[] key, byte[] kek) {
        return export(1, CharsetConverter.encodeString(keyType), key, kek);
    }

    /**
     * Unwraps a 64-byte wrapped DES key into a key token, into <code>skeleton</code> if given.
     */
    static byte[] unwrapKey(String keyType, byte[] wrapped, byte[] kek, byte[] skeleton) {
        byte[] target = skeleton != null ? skeleton.clone() : new byte[TOKEN_SIZE];
        return importKey(1, CharsetConverter.encodeString(keyType), wrapped, kek, target);
    }

    /**
     * Builds the skeleton token of a DES key of <code>keySizeBits</code> (56, 112 or 168)
     * for a wrapping mode other than the default. The tokens of the card stand-in hold no
     * wrapping method, so the mode does not show in the skeleton.
     */
    static byte[] buildKeyToken(int keySizeBits, byte wrappingMode) {
        return buildToken(new byte[0], 0, keySizeBits, new byte[0]);
    }

    /**
     * Builds the skeleton token of a double-length DES key from a key type and rule keywords.
     */
    static byte[] buildKeyToken(String keyType, int ruleCount, String rules) {
        return buildToken(CharsetConverter.encodeString(keyType + rules), ruleCount,
                          KEYWORD_SKELETON_BITS, new byte[0]);
    }

    /**
     * Generates a DES key pair with the card's key generate verb: the first token under
     * <code>kek1</code> (operational if null), the second under <code>kek2</code>.
     * A null skeleton lets the card choose the token.
     */
    static KeyMaterial generateTokenPair(String keyForm, String keyLength, String keyType1, String keyType2,
                                         byte[] kek1, byte[] kek2, byte[] skeleton1, byte[] skeleton2) {
        return generate(CharsetConverter.encodeString(keyForm), CharsetConverter.encodeString(keyLength),
                        CharsetConverter.encodeString(keyType1), CharsetConverter.encodeString(keyType2),
                        kek1, kek2, skeleton1, skeleton2);
    }

    /**
     * Generates an AES key pair of <code>keySizeBits</code>: an operational token (or one under
     * <code>wk</code> if given) and the same key under <code>kek</code>.
     *
     * @param version version of the token, the card stand-in has one
     */
    static KeyMaterial buildKeyToken(int version, String id, int keySizeBits, String usage, String opt,
                                     byte[] wk, byte[] kek) {
        byte[] skeleton = buildToken(new byte[0], 0, keySizeBits, new byte[0]);
        return generate(CharsetConverter.encodeString(id), new byte[8], CharsetConverter.encodeString(usage),
                        CharsetConverter.encodeString(opt), wk, kek, skeleton, skeleton.clone());
    }

    private static KeyMaterial generate(byte[] keyForm, byte[] keyLength, byte[] keyType1, byte[] keyType2,
                                        byte[] kek1, byte[] kek2, byte[] skeleton1, byte[] skeleton2) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        byte[] token1 = skeleton1 != null ? skeleton1.clone() : new byte[TOKEN_SIZE];
        byte[] token2 = skeleton2 != null ? skeleton2.clone() : new byte[TOKEN_SIZE];
        new HIKM().CSNBKGNJ(rc, rsn, new hikmNativeInteger(0), new byte[0], keyForm, keyLength, keyType1,
                            keyType2, kek1 != null ? kek1 : new byte[TOKEN_SIZE],
                            kek2 != null ? kek2 : new byte[TOKEN_SIZE], token1, token2);
        check(rc, rsn, "key generate");
        return new KeyMaterial(token1, token2);
    }

    private static byte[] buildToken(byte[] rules, int ruleCount, int keySizeBits, byte[] clearKey) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        byte[] token = new byte[TOKEN_SIZE];
        new HIKM().CSNBKTBJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
                            rules, new hikmNativeInteger(keySizeBits), clearKey, token);
        check(rc, rsn, "key token build");
        return token;
    }

    private static byte[] export(int ruleCount, byte[] rules, byte[] key, byte[] kek) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        hikmNativeInteger length = new hikmNativeInteger(TOKEN_SIZE);
        byte[] wrapped = new byte[TOKEN_SIZE];
        new HIKM().CSNBKEXJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
                            rules, key, kek, length, wrapped);
        check(rc, rsn, "key export");
        return Arrays.copyOf(wrapped, length.getValue());
    }

    private static byte[] importKey(int ruleCount, byte[] rules, byte[] wrapped, byte[] kek, byte[] target) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        new HIKM().CSNBKIMJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
                            rules, wrapped, kek, target);
        check(rc, rsn, "key import");
        return target;
    }

    /** The key's token or label as the card takes it (a label in Latin-1 in ISO-8859-1 mode). */
    private static byte[] cardIdentifier(SecretKey key) {
        byte[] identifier = key.getEncoded();
        if (CharsetConverter.getIso88591Mode()) {
            identifier = CharsetConverter.convertCustomToLatin1Checked(identifier);
        }
        return identifier;
    }

    private static void check(hikmNativeInteger rc, hikmNativeInteger rsn, String verb) {
        if (rc.getValue() != 0) {
            throw new JCECCARuntimeException(1, "SymmetricKeyUtils", verb + " failed: return code "
                                             + rc.getValue() + ", reason code " + rsn.getValue(),
                                             rc.getValue(), rsn.getValue());
        }
    }
}
