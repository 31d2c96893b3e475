/*
 * Stand-in for the crypto card (HIKM, the card's verb interface). It is no card: it does the
 * verbs' work in software with the JDK and keeps its key records in memory. Verb names and
 * argument lists are the card's; results come back in the holders (rc, rsn first) and in the
 * given arrays. rc 0 / rsn 0 is success, a non-zero rc with a reason is a failure.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.SecureRandom;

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

    // ---- verbs of the symmetric keys and TR-31 ----

    // ---- verbs of the asymmetric keys and signatures ----

    // ---- verbs of PBE and the key ring ----
}
