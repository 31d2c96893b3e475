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

    // ---- verbs of the symmetric keys and TR-31 ----

    /** Reasons of the symmetric key and TR-31 verbs. */
    static final int RSN_BAD_KEY = 33;
    static final int RSN_NO_RECORD = 34;
    static final int RSN_DUPLICATE_RECORD = 35;
    static final int RSN_BAD_BLOCK = 36;
    static final int RSN_BAD_MAC = 37;

    /**
     * Length of a key that CSNBKGNJ generates into a blank buffer: the key length and the
     * algorithm are in keywords, which this stand-in does not read, so it makes a
     * double-length DES key.
     */
    private static final int GENERATED_KEY_LENGTH = 16;

    /**
     * External key token of this stand-in (a key wrapped under a KEK), 64 bytes: [0] 0x02,
     * [4] algorithm, [5] key length, [6] length n of the wrapped part, [8..8+n) the wrapped
     * part (see wrappedKey).
     */
    static final byte TOKEN_EXTERNAL = 0x02;

    /**
     * TR-31 header fields that the card takes from rule keywords, which this stand-in does not
     * read: usage 00, mode of use N (no special restrictions), exportability N (not exportable).
     */
    private static final String TR31_USAGE = "00";
    private static final String TR31_MODE = "N";
    private static final String TR31_EXPORTABILITY = "N";
    private static final int TR31_HEADER_LENGTH = 16;
    private static final int TR31_MAC_LENGTH = 8;

    /** CKDS: key tokens by label. */
    private static final java.util.Map<String, byte[]> ckds = new java.util.concurrent.ConcurrentHashMap<>();

    /** Key generate: a new key into generated key 1 and 2, each under its KEK or operational. */
    void CSNBKGNJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  byte[] keyForm, byte[] keyLength, byte[] keyType1, byte[] keyType2,
                  byte[] kek1, byte[] kek2, byte[] generatedKey1, byte[] generatedKey2) {
        if (generatedKey1.length < TOKEN_LENGTH || generatedKey2.length < TOKEN_LENGTH) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte algorithm = TOKEN_DES;
        int length = GENERATED_KEY_LENGTH;
        if (isSymmetricToken(generatedKey1)) {
            algorithm = generatedKey1[4];
            length = generatedKey1[5];
        }
        byte[] key = new byte[length];
        random.nextBytes(key);
        try {
            byte[] token1 = placeKey(algorithm, key, kek1);
            byte[] token2 = placeKey(algorithm, key, kek2);
            if (token1 == null || token2 == null) {
                fail(rc, rsn, RSN_BAD_KEY);
                return;
            }
            System.arraycopy(token1, 0, generatedKey1, 0, TOKEN_LENGTH);
            System.arraycopy(token2, 0, generatedKey2, 0, TOKEN_LENGTH);
            succeed(rc, rsn);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Key token build: a token around the clear key, or a skeleton token (no key) if the clear
     * key is empty. The key size in bits tells the algorithm: 56, 112, 168 DES; 128, 192, 256 AES.
     */
    void CSNBKTBJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyBits,
                  byte[] clearKey, byte[] keyToken) {
        int bits = keyBits.getValue();
        boolean des = bits == 56 || bits == 112 || bits == 168;
        int length = des ? bits / 7 : bits / 8;
        if (!des && bits != 128 && bits != 192 && bits != 256 || keyToken.length < TOKEN_LENGTH
                || clearKey.length != 0 && clearKey.length != length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte algorithm = des ? TOKEN_DES : TOKEN_AES;
        byte[] token;
        if (clearKey.length == 0) {
            token = new byte[TOKEN_LENGTH];
            token[0] = TOKEN_INTERNAL;
            token[4] = algorithm;
            token[5] = (byte) length;
        } else {
            token = symmetricToken(algorithm, clearKey);
        }
        System.arraycopy(token, 0, keyToken, 0, TOKEN_LENGTH);
        succeed(rc, rsn);
    }

    /** Key record create: stores a key token in the CKDS under a new label. */
    void CSNBKRCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  byte[] label, hikmNativeInteger tokenLen, byte[] token) {
        if (token == null || tokenLen.getValue() < TOKEN_LENGTH || !isSymmetricToken(token)) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        String name = labelText(label);
        if (name == null) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        if (ckds.putIfAbsent(name, Arrays.copyOf(token, TOKEN_LENGTH)) != null) {
            fail(rc, rsn, RSN_DUPLICATE_RECORD);
            return;
        }
        succeed(rc, rsn);
    }

    /** Key record delete: removes the CKDS record of a label. */
    void CSNBKRDJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  byte[] label) {
        String name = isSymmetricToken(label) ? null : labelText(label);
        if (name == null || ckds.remove(name) == null) {
            fail(rc, rsn, RSN_NO_RECORD);
            return;
        }
        succeed(rc, rsn);
    }

    /**
     * Key export: the key of a token or CKDS label as an external token under a KEK, or, with
     * an empty KEK, its clear key.
     */
    void CSNBKEXJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, byte[] sourceKey, byte[] kek,
                  hikmNativeInteger targetLen, byte[] target) {
        byte[] token = keyToken(sourceKey);
        byte[] kekToken = isBlank(kek) ? null : keyToken(kek);
        if (token == null || !isBlank(kek) && kekToken == null) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        byte[] key = clearKeyOf(token);
        try {
            byte[] out = kekToken == null ? key.clone() : externalToken(token[4], key, kekToken);
            if (out.length > targetLen.getValue() || out.length > target.length) {
                fail(rc, rsn, RSN_BAD_LENGTH);
                return;
            }
            System.arraycopy(out, 0, target, 0, out.length);
            targetLen.setValue(out.length);
            succeed(rc, rsn);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** Key import: an external token under a KEK into an operational key token. */
    void CSNBKIMJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, byte[] sourceToken, byte[] kek, byte[] target) {
        byte[] kekToken = keyToken(kek);
        if (kekToken == null || sourceToken == null || sourceToken.length != TOKEN_LENGTH
                || sourceToken[0] != TOKEN_EXTERNAL || sourceToken[6] <= 0 || sourceToken[6] > TOKEN_LENGTH - 8) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        if (target.length < TOKEN_LENGTH) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte[] token = unwrappedToken(kekToken, Arrays.copyOfRange(sourceToken, 8, 8 + sourceToken[6]));
        if (token == null) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        System.arraycopy(token, 0, target, 0, TOKEN_LENGTH);
        succeed(rc, rsn);
    }

    /**
     * TR-31 export: a TR-31 key block of the key of a token or label, under a KEK. The key field
     * is the wrapped key in hex, the MAC the first 8 bytes of HmacSHA256 (key: the KEK) over the
     * block before it.
     */
    void CSNBT31XJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                   hikmNativeInteger ruleCount, byte[] rule, byte[] keyVersion,
                   hikmNativeInteger keyFieldLength, hikmNativeInteger sourceKeyLen, byte[] sourceKey,
                   hikmNativeInteger unwrapKekLen, byte[] unwrapKek, hikmNativeInteger wrapKekLen,
                   byte[] wrapKek, hikmNativeInteger optBlocksLen, byte[] optBlocks,
                   hikmNativeInteger keyBlockLen, byte[] keyBlock) {
        byte[] token = keyToken(Arrays.copyOf(sourceKey, sourceKeyLen.getValue()));
        byte[] kekToken = keyToken(Arrays.copyOf(wrapKek, wrapKekLen.getValue()));
        if (token == null || kekToken == null) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        String opt = new String(optBlocks, 0, optBlocksLen.getValue(), cardCharset());
        byte[] key = clearKeyOf(token);
        try {
            int optCount = 0;
            for (int at = 0; at < opt.length(); optCount++) {
                at = optionalBlocks(opt, at, 1)[1];
            }
            String keyField = java.util.HexFormat.of().withUpperCase().formatHex(wrappedKey(kekToken, token[4], key));
            int total = TR31_HEADER_LENGTH + opt.length() + keyField.length() + 2 * TR31_MAC_LENGTH;
            String version = kekToken[4] == TOKEN_AES ? "D" : "B";
            String algorithm = token[4] == TOKEN_AES ? "A" : key.length == 8 ? "D" : "T";
            String body = String.format("%s%04d%s%s%s%s%s%02d00", version, total, TR31_USAGE, algorithm, TR31_MODE,
                                        keyVersion.length >= 2 ? new String(keyVersion, 0, 2, cardCharset()) : "00",
                                        TR31_EXPORTABILITY, optCount) + opt + keyField;
            byte[] block = (body + java.util.HexFormat.of().withUpperCase().formatHex(tr31Mac(kekToken, body)))
                .getBytes(cardCharset());
            if (total > 9999 || optCount > 99 || block.length > keyBlockLen.getValue() || block.length > keyBlock.length) {
                fail(rc, rsn, RSN_BAD_LENGTH);
                return;
            }
            System.arraycopy(block, 0, keyBlock, 0, block.length);
            keyBlockLen.setValue(block.length);
            succeed(rc, rsn);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            fail(rc, rsn, RSN_BAD_BLOCK);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** TR-31 import: the key of a TR-31 key block under a KEK into an operational key token. */
    void CSNBT31IJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                   hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyBlockLen, byte[] keyBlock,
                   hikmNativeInteger kekLen, byte[] kek, hikmNativeInteger transportKeyLen, byte[] transportKey,
                   hikmNativeInteger targetLen, byte[] target, hikmNativeInteger optBlockCount,
                   hikmNativeInteger cvSource, hikmNativeInteger protectionMethod) {
        byte[] kekToken = keyToken(Arrays.copyOf(kek, kekLen.getValue()));
        if (kekToken == null) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        if (targetLen.getValue() < TOKEN_LENGTH || target.length < TOKEN_LENGTH) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        try {
            String text = tr31Text(keyBlock, keyBlockLen);
            int optCount = Integer.parseInt(text.substring(12, 14));
            int keyFieldStart = optionalBlocks(text, TR31_HEADER_LENGTH, optCount)[optCount];
            int macStart = text.length() - 2 * TR31_MAC_LENGTH;
            byte[] mac = java.util.HexFormat.of().parseHex(text.substring(macStart));
            if (!java.security.MessageDigest.isEqual(mac, tr31Mac(kekToken, text.substring(0, macStart)))) {
                fail(rc, rsn, RSN_BAD_MAC);
                return;
            }
            byte[] token = unwrappedToken(kekToken,
                                          java.util.HexFormat.of().parseHex(text.substring(keyFieldStart, macStart)));
            if (token == null) {
                fail(rc, rsn, RSN_BAD_KEY);
                return;
            }
            System.arraycopy(token, 0, target, 0, TOKEN_LENGTH);
            targetLen.setValue(TOKEN_LENGTH);
            optBlockCount.setValue(optCount);
            succeed(rc, rsn);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            fail(rc, rsn, RSN_BAD_BLOCK);
        }
    }

    /**
     * TR-31 optional block: appends a block (ID, length as 2 hex characters, data) to the
     * optional blocks built so far and counts it.
     */
    void CSNBT31OJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                   hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger bufferLen,
                   hikmNativeInteger optBlocksLen, byte[] optBlocks, hikmNativeInteger optBlockCount,
                   byte[] blockId, hikmNativeInteger dataLen, byte[] data) {
        String id = new String(blockId, cardCharset());
        String value = new String(data, 0, dataLen.getValue(), cardCharset());
        byte[] block = String.format("%s%02X%s", id, 4 + value.length(), value).getBytes(cardCharset());
        int at = optBlocksLen.getValue();
        if (id.length() != 2 || 4 + value.length() > 0xFF || at + block.length > bufferLen.getValue()
                || at + block.length > optBlocks.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        System.arraycopy(block, 0, optBlocks, at, block.length);
        optBlocksLen.setValue(at + block.length);
        optBlockCount.setValue(optBlockCount.getValue() + 1);
        succeed(rc, rsn);
    }

    /** TR-31 parse: the fields of a TR-31 header. */
    void CSNBT31PJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                   hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyBlockLen, byte[] keyBlock,
                   byte[] version, hikmNativeInteger blockLength, byte[] usage, byte[] algorithm, byte[] mode,
                   byte[] keyVersion, byte[] exportability, hikmNativeInteger optBlockCount) {
        try {
            String text = tr31Text(keyBlock, keyBlockLen);
            putText(version, text.substring(0, 1));
            putText(usage, text.substring(5, 7));
            putText(algorithm, text.substring(7, 8));
            putText(mode, text.substring(8, 9));
            putText(keyVersion, text.substring(9, 11));
            putText(exportability, text.substring(11, 12));
            blockLength.setValue(text.length());
            optBlockCount.setValue(Integer.parseInt(text.substring(12, 14)));
            succeed(rc, rsn);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            fail(rc, rsn, RSN_BAD_BLOCK);
        }
    }

    /**
     * TR-31 read optional blocks. With ID slots it lists the IDs and the block lengths
     * (4 + data length); without, it reads the data of the block with the given ID.
     */
    void CSNBT31RJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                   hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyBlockLen, byte[] keyBlock,
                   byte[] blockId, hikmNativeInteger idCount, byte[][] ids, char[] lengths,
                   hikmNativeInteger dataLen, byte[] data) {
        try {
            String text = tr31Text(keyBlock, keyBlockLen);
            int count = Integer.parseInt(text.substring(12, 14));
            int[] starts = optionalBlocks(text, TR31_HEADER_LENGTH, count);
            if (ids.length > 0) {
                if (idCount.getValue() > count || ids.length < idCount.getValue() || lengths.length < idCount.getValue()) {
                    fail(rc, rsn, RSN_BAD_LENGTH);
                    return;
                }
                for (int i = 0; i < idCount.getValue(); i++) {
                    putText(ids[i], text.substring(starts[i], starts[i] + 2));
                    lengths[i] = (char) (starts[i + 1] - starts[i]);
                }
                succeed(rc, rsn);
                return;
            }
            String id = new String(blockId, cardCharset());
            for (int i = 0; i < count; i++) {
                if (text.startsWith(id, starts[i])) {
                    byte[] value = text.substring(starts[i] + 4, starts[i + 1]).getBytes(cardCharset());
                    if (value.length > dataLen.getValue() || value.length > data.length) {
                        fail(rc, rsn, RSN_BAD_LENGTH);
                        return;
                    }
                    System.arraycopy(value, 0, data, 0, value.length);
                    dataLen.setValue(value.length);
                    succeed(rc, rsn);
                    return;
                }
            }
            fail(rc, rsn, RSN_NO_RECORD);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            fail(rc, rsn, RSN_BAD_BLOCK);
        }
    }

    /** The text of a label (at most 64 bytes, trailing blanks dropped), or null if it is none. */
    private static String labelText(byte[] label) {
        if (label == null || label.length > TOKEN_LENGTH) {
            return null;
        }
        String name = new String(label, cardCharset()).trim();
        return name.isEmpty() ? null : name;
    }

    /** The key token a key identifier names: the identifier itself or the token of its CKDS record. */
    private static byte[] keyToken(byte[] identifier) {
        if (isSymmetricToken(identifier)) {
            return identifier;
        }
        String name = labelText(identifier);
        return name == null ? null : ckds.get(name);
    }

    /** No KEK: an empty or all-zero identifier. */
    private static boolean isBlank(byte[] identifier) {
        for (byte b : identifier) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** The key as an operational token (blank KEK) or as an external token under the KEK; null for an unknown KEK. */
    private static byte[] placeKey(byte algorithm, byte[] key, byte[] kek) {
        if (isBlank(kek)) {
            return symmetricToken(algorithm, key);
        }
        byte[] kekToken = keyToken(kek);
        return kekToken == null ? null : externalToken(algorithm, key, kekToken);
    }

    private static byte[] externalToken(byte algorithm, byte[] key, byte[] kekToken) {
        byte[] wrapped = wrappedKey(kekToken, algorithm, key);
        byte[] token = new byte[TOKEN_LENGTH];
        token[0] = TOKEN_EXTERNAL;
        token[4] = algorithm;
        token[5] = (byte) key.length;
        token[6] = (byte) wrapped.length;
        System.arraycopy(wrapped, 0, token, 8, wrapped.length);
        return token;
    }

    /**
     * A key wrapped under a KEK: [0] algorithm, [1] key length, then from [8] the key
     * zero-padded to whole 8-byte blocks, wrapped with AES key wrap (AES KEK) or DESede key
     * wrap (DES KEK).
     */
    private static byte[] wrappedKey(byte[] kekToken, byte algorithm, byte[] key) {
        byte[] plain = new byte[8 + (key.length + 7) / 8 * 8];
        plain[0] = algorithm;
        plain[1] = (byte) key.length;
        System.arraycopy(key, 0, plain, 8, key.length);
        try {
            return kekCipher(Cipher.WRAP_MODE, kekToken, plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** The operational token of a key wrapped by wrappedKey, or null if the KEK does not fit. */
    private static byte[] unwrappedToken(byte[] kekToken, byte[] wrapped) {
        byte[] plain = null;
        try {
            plain = kekCipher(Cipher.UNWRAP_MODE, kekToken, wrapped);
            if (plain.length < 9 || plain[1] <= 0 || 8 + plain[1] > plain.length) {
                return null;
            }
            byte[] key = Arrays.copyOfRange(plain, 8, 8 + plain[1]);
            byte[] token = symmetricToken(plain[0], key);
            Arrays.fill(key, (byte) 0);
            return token;
        } catch (GeneralSecurityException e) {
            return null;
        } finally {
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    private static byte[] kekCipher(int mode, byte[] kekToken, byte[] data) throws GeneralSecurityException {
        byte[] kek = clearKeyOf(kekToken);
        try {
            Cipher cipher;
            SecretKeySpec key;
            if (kekToken[4] == TOKEN_AES) {
                cipher = Cipher.getInstance("AES/KW/NoPadding", "SunJCE");
                key = new SecretKeySpec(kek, "AES");
            } else {
                byte[] tripleKey = new byte[24];
                for (int i = 0; i < tripleKey.length; i++) {
                    tripleKey[i] = kek[i % kek.length];
                }
                cipher = Cipher.getInstance("DESedeWrap", "SunJCE");
                key = new SecretKeySpec(tripleKey, "DESede");
                Arrays.fill(tripleKey, (byte) 0);
            }
            cipher.init(mode, key);
            if (mode == Cipher.WRAP_MODE) {
                return cipher.wrap(new SecretKeySpec(data, "RAW"));
            }
            return cipher.unwrap(data, "RAW", Cipher.SECRET_KEY).getEncoded();
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    /** MAC of a TR-31 block: the first 8 bytes of HmacSHA256 under the KEK's key. */
    private static byte[] tr31Mac(byte[] kekToken, String body) {
        byte[] kek = clearKeyOf(kekToken);
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256", "SunJCE");
            mac.init(new SecretKeySpec(kek, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(body.getBytes(cardCharset())), TR31_MAC_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    /** The text of a TR-31 block, as long as its header says. */
    private static String tr31Text(byte[] keyBlock, hikmNativeInteger keyBlockLen) {
        String text = new String(keyBlock, 0, Math.min(keyBlockLen.getValue(), keyBlock.length), cardCharset());
        int length = Integer.parseInt(text.substring(1, 5));
        if (length < TR31_HEADER_LENGTH + 2 * TR31_MAC_LENGTH) {
            throw new IllegalArgumentException("TR-31 block length " + length);
        }
        return text.substring(0, length);
    }

    /** Start offsets of count optional blocks from offset from, and the offset after the last one. */
    private static int[] optionalBlocks(String text, int from, int count) {
        int[] starts = new int[count + 1];
        starts[0] = from;
        for (int i = 0; i < count; i++) {
            int length = Integer.parseInt(text.substring(starts[i] + 2, starts[i] + 4), 16);
            if (length < 4 || starts[i] + length > text.length()) {
                throw new IllegalArgumentException("optional block length " + length);
            }
            starts[i + 1] = starts[i] + length;
        }
        return starts;
    }

    private static void putText(byte[] field, String text) {
        byte[] bytes = text.getBytes(cardCharset());
        System.arraycopy(bytes, 0, field, 0, bytes.length);
    }

    // ---- verbs of the asymmetric keys and signatures ----

    // ---- verbs of PBE and the key ring ----
}
