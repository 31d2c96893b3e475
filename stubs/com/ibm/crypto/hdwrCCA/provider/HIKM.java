/*
 * Stand-in for the crypto card (HIKM, the card's verb interface). It is no card: it does the
 * verbs' work in software with the JDK and keeps its key records in memory. Verb names and
 * argument lists are the card's; results come back in the holders (rc, rsn first) and in the
 * given arrays. rc 0 / rsn 0 is success, a non-zero rc with a reason is a failure.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class HIKM {
    /** Return code and reasons of a failed verb. */
    static final int RC_FAILED = 8;
    static final int RSN_BAD_LENGTH = 72;

    /** Card level written by SetupCardInformation: characters 3 to 6 are the hex firmware level. */
    private static final String CARD_LEVEL = "HCRFFFF ";

    /** Facility query answer: 8-byte fields; field 4 is the OFB/CFB/GCM level, field 8 the ECC key level. */
    private static final int[] QUERY_FIELDS = {1, 1, 1, 8, 1, 1, 1, 2, 0, 0, 0, 0};

    /** Capability flags of HardwareCapabilities that only the card sets. */
    private static final String[] CARD_FLAGS = {
        "IsPCICAPresent", "IsPCIXCCPresent", "IsPCICCPresent", "IsCryptoAssistPresent",
        "IsDESCryptoAssistPresent", "Is3DESCryptoAssistPresent", "IsICSFPresent",
        "IsSHACryptoAssistPresent", "Is4096RNGLSupported", "IsSHA256CryptoAssistPresent",
        "IsSHA512CryptoAssistPresent", "IsAES128CryptoAssistPresent", "IsAES192CryptoAssistPresent",
        "IsAES256CryptoAssistPresent", "Is64Bit"};

    private static final SecureRandom random = new SecureRandom();

    /**
     * Symmetric key token of this stand-in, 64 bytes: [0] 0x01 (internal token), [4] algorithm
     * (TOKEN_DES or TOKEN_AES), [5] clear key length in bytes, [16..48) the clear key, zero-padded
     * to 32 bytes and enciphered under the stand-in's master key (AES/ECB).
     */
    static final int TOKEN_LENGTH = 64;
    static final byte TOKEN_INTERNAL = 0x01;
    static final byte TOKEN_DES = 1;
    static final byte TOKEN_AES = 2;
    private static final SecretKeySpec masterKey = newMasterKey();

    private static SecretKeySpec newMasterKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return new SecretKeySpec(key, "AES");
    }

    /** Builds a key token of this stand-in around a clear key of at most 32 bytes. */
    static byte[] symmetricToken(byte algorithm, byte[] clearKey) {
        if (clearKey.length == 0 || clearKey.length > 32) {
            throw new IllegalArgumentException("key length " + clearKey.length);
        }
        byte[] token = new byte[TOKEN_LENGTH];
        token[0] = TOKEN_INTERNAL;
        token[4] = algorithm;
        token[5] = (byte) clearKey.length;
        System.arraycopy(masterCipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(clearKey, 32)), 0, token, 16, 32);
        return token;
    }

    /** True for a key token that this stand-in built. */
    static boolean isSymmetricToken(byte[] token) {
        return token != null && token.length >= TOKEN_LENGTH && token[0] == TOKEN_INTERNAL
            && (token[4] == TOKEN_DES || token[4] == TOKEN_AES) && token[5] > 0 && token[5] <= 32;
    }

    /** The clear key inside a key token of this stand-in. */
    static byte[] clearKeyOf(byte[] token) {
        if (!isSymmetricToken(token)) {
            throw new IllegalArgumentException("not a key token");
        }
        return Arrays.copyOf(masterCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(token, 16, 48)), token[5]);
    }

    private static byte[] masterCipher(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
            cipher.init(mode, masterKey);
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void succeed(hikmNativeInteger rc, hikmNativeInteger rsn) {
        rc.setValue(0);
        rsn.setValue(0);
    }

    private static void fail(hikmNativeInteger rc, hikmNativeInteger rsn, int reason) {
        rc.setValue(RC_FAILED);
        rsn.setValue(reason);
    }

    private static Charset cardCharset() {
        return CharsetConverter.getEncodingOverride() ? CharsetConverter.customCharset
                                                      : CharsetConverter.latin1Charset;
    }

    /** Random number generate: fills the whole 8-byte block. */
    void CSNBRNGJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                  byte[] exit, byte[] form, byte[] randomNumber) {
        random.nextBytes(randomNumber);
        succeed(rc, rsn);
    }

    /** Random number generate long: fills randomLen bytes of the buffer. */
    void CSNBRNGLJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                   byte[] exit, hikmNativeInteger ruleCount, byte[] rule,
                   hikmNativeInteger keyIdLen, byte[] keyId,
                   hikmNativeInteger randomLen, byte[] randomNumber) {
        int length = randomLen.getValue();
        if (length < 0 || length > randomNumber.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, randomNumber, 0, length);
        succeed(rc, rsn);
    }

    /** Facility query: answers in space-padded 8-byte text fields, as many as the buffer holds. */
    void CSFIQF(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                byte[] exit, hikmNativeInteger ruleCount, byte[] rule,
                hikmNativeInteger dataLen, byte[] data,
                hikmNativeInteger reservedLen, byte[] reserved) {
        int length = dataLen.getValue();
        if (length < 0 || length > data.length || length % 8 != 0) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        StringBuilder answer = new StringBuilder();
        for (int field = 0; field < length / 8; field++) {
            String value = field < QUERY_FIELDS.length ? Integer.toString(QUERY_FIELDS[field]) : "";
            answer.append(String.format("%-8s", value));
        }
        byte[] bytes = answer.toString().getBytes(cardCharset());
        System.arraycopy(bytes, 0, data, 0, length);
        succeed(rc, rsn);
    }

    /** Sets the card's capability flags in HardwareCapabilities and writes the card level. */
    void SetupCardInformation(HardwareCapabilities capabilities, byte[] level) {
        for (String flag : CARD_FLAGS) {
            setFlag(flag, true);
        }
        byte[] bytes = CARD_LEVEL.getBytes(cardCharset());
        System.arraycopy(bytes, 0, level, 0, Math.min(bytes.length, level.length));
    }

    /** This stand-in runs in software only: no speculative-execution hardening is reported. */
    void CheckSpectreHardend(HardwareCapabilities capabilities) {
        setFlag("IsSpectreHardend", false);
    }

    private static void setFlag(String name, boolean value) {
        try {
            Field field = HardwareCapabilities.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    // ---- verbs of the DER and certificate work (none) ----

    // ---- verbs of the symmetric cipher engine ----
    /** Reason of a key identifier that is no DES key token of this stand-in. */
    private static final int RSN_NO_DES_KEY = 2040;

    /** Clear key import: builds the DES key token of an 8-byte clear key. */
    void CSNBCKIJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                  byte[] exit, byte[] clearKey, byte[] keyId) {
        if (clearKey.length < 8 || keyId.length < TOKEN_LENGTH) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        System.arraycopy(symmetricToken(TOKEN_DES, Arrays.copyOf(clearKey, 8)), 0, keyId, 0, TOKEN_LENGTH);
        succeed(rc, rsn);
    }

    /** Encipher: DES or triple DES in CBC mode, no padding, with a DES key token. */
    void CSNBENCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                  byte[] exit, byte[] keyId, hikmNativeInteger textLen, byte[] clearText,
                  byte[] iv, hikmNativeInteger ruleCount, byte[] rule,
                  hikmNativeInteger padChar, byte[] chainingVector, byte[] cipherText) {
        desCbc(Cipher.ENCRYPT_MODE, rc, rsn, keyId, textLen, clearText, iv, cipherText);
    }

    /** Decipher: DES or triple DES in CBC mode, no padding, with a DES key token. */
    void CSNBDECJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                  byte[] exit, byte[] keyId, hikmNativeInteger textLen, byte[] cipherText,
                  byte[] iv, hikmNativeInteger ruleCount, byte[] rule,
                  byte[] chainingVector, byte[] clearText) {
        desCbc(Cipher.DECRYPT_MODE, rc, rsn, keyId, textLen, cipherText, iv, clearText);
    }

    private static void desCbc(int mode, hikmNativeInteger rc, hikmNativeInteger rsn, byte[] keyId,
                               hikmNativeInteger textLen, byte[] in, byte[] iv, byte[] out) {
        if (!isSymmetricToken(keyId) || keyId[4] != TOKEN_DES) {
            fail(rc, rsn, RSN_NO_DES_KEY);
            return;
        }
        int length = textLen.getValue();
        if (length <= 0 || length % 8 != 0 || length > in.length || length > out.length || iv.length < 8) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte[] key = clearKeyOf(keyId);
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        if (key.length != 8 && key.length != 24) {
            fail(rc, rsn, RSN_NO_DES_KEY);
            return;
        }
        String algorithm = key.length == 8 ? "DES" : "DESede";
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding", "SunJCE");
            cipher.init(mode, new SecretKeySpec(key, algorithm),
                        new javax.crypto.spec.IvParameterSpec(iv, 0, 8));
            cipher.doFinal(in, 0, length, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        succeed(rc, rsn);
    }


    // ---- verbs of the symmetric keys and TR-31 ----

    // ---- verbs of the asymmetric keys and signatures ----

    // ---- verbs of PBE and the key ring ----
}
