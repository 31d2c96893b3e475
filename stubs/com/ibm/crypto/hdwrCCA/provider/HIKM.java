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
     * (TOKEN_DES or TOKEN_AES), [5] clear key length in bytes, from [16] the clear key in 8-byte
     * parts, each enciphered under the stand-in's master key (DESede/ECB); parts of the key that
     * aren't there stay zero (bytes 24..31 of a single-length key).
     */
    static final int TOKEN_LENGTH = 64;
    static final byte TOKEN_INTERNAL = 0x01;
    static final byte TOKEN_DES = 1;
    static final byte TOKEN_AES = 2;
    private static final SecretKeySpec masterKey = newMasterKey();

    private static SecretKeySpec newMasterKey() {
        byte[] key = new byte[24];
        random.nextBytes(key);
        return new SecretKeySpec(key, "DESede");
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
        byte[] parts = masterCipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(clearKey, (clearKey.length + 7) / 8 * 8));
        System.arraycopy(parts, 0, token, 16, parts.length);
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
        return Arrays.copyOf(masterCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(token, 16, 16 + (token[5] + 7) / 8 * 8)), token[5]);
    }

    private static byte[] masterCipher(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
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
    /** Encipher: DES or triple DES in CBC mode, no padding, with a DES key token or its label. */
    void CSNBENCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                  byte[] exit, byte[] keyId, hikmNativeInteger textLen, byte[] clearText,
                  byte[] iv, hikmNativeInteger ruleCount, byte[] rule,
                  hikmNativeInteger padChar, byte[] chainingVector, byte[] cipherText) {
        desCbc(Cipher.ENCRYPT_MODE, rc, rsn, keyId, textLen, clearText, iv, cipherText);
    }

    /** Decipher: DES or triple DES in CBC mode, no padding, with a DES key token or its label. */
    void CSNBDECJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen,
                  byte[] exit, byte[] keyId, hikmNativeInteger textLen, byte[] cipherText,
                  byte[] iv, hikmNativeInteger ruleCount, byte[] rule,
                  byte[] chainingVector, byte[] clearText) {
        desCbc(Cipher.DECRYPT_MODE, rc, rsn, keyId, textLen, cipherText, iv, clearText);
    }

    private static void desCbc(int mode, hikmNativeInteger rc, hikmNativeInteger rsn, byte[] keyId,
                               hikmNativeInteger textLen, byte[] in, byte[] iv, byte[] out) {
        byte[] token = keyToken(keyId);
        if (token == null || token[4] != TOKEN_DES) {
            fail(rc, rsn, RSN_BAD_KEY);
            return;
        }
        int length = textLen.getValue();
        if (length <= 0 || length % 8 != 0 || length > in.length || length > out.length || iv.length < 8) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte[] key = clearKeyOf(token);
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        if (key.length != 8 && key.length != 24) {
            fail(rc, rsn, RSN_BAD_KEY);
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
    /*
     * PKA key tokens of this stand-in. [0] 0x1E external (clear) or 0x1F internal, [2..3] total
     * length. An external token holds one key at offset 8, named by its section id there:
     *   0x08 RSA private key, CRT form: the whole token has the layout CrtToken reads ([36] 0x40,
     *        clear), then the public exponent;
     *   0x06 RSA private key, modulus-exponent form: [12..13] modulus bits, [14..19] lengths of
     *        n, e, d, the values from 20;
     *   0x04 RSA public key: [14..15] length of e, [16..17] modulus bits, [18..19] length of n, e
     *        and n from 20;
     *   0x02 / 0x03 DSA private / public key: [12..13] bits of p, [14..23] lengths of p, q, g, y,
     *        x, the values from 24;
     *   0x20 EC private key: [12] 0 (clear), [17] curve type, [18..19] field size, [82..83] length
     *        of d, d from 84, followed by the 0x21 section;
     *   0x21 EC public key: [+8] curve type, [+10..+11] field size, [+12..+13] length of Q, Q.
     * A public key without its value (modulus, y or Q of length 0) is a skeleton to generate a key
     * from. An internal token holds the master key verification pattern at [4..11], the length
     * of the external token at [12..13] and that token, enciphered under the master key, from 16.
     * A key identifier that starts with neither token identifier is the label of a PKDS record.
     */
    static final int RC_WARNING = 4;
    static final int RSN_IMPORT_FIRST = 48;
    static final int RSN_BAD_TOKEN = 2040;
    static final int RSN_NOT_VERIFIED = 429;
    private static final byte PKA_EXTERNAL = 0x1E;
    private static final byte PKA_INTERNAL = 0x1F;
    private static final int CRT_HEADER = 140;
    private static final byte[] masterKeyPattern = masterKeyPattern();
    private static final java.util.Map<String, byte[]> pkds = new java.util.HashMap<>();

    private static byte[] masterKeyPattern() {
        try {
            return Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(masterKey.getEncoded()), 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PKA key taken from a key-values structure or a token. */
    private static final class PkaKey {
        static final int RSA = 1, DSA = 2, EC = 3;
        final int kind;
        int bits;
        java.math.BigInteger n, e, d, p, q, dp, dq, u;   // RSA
        java.math.BigInteger g, y, x;                    // DSA (p, q too); x is also the EC private value
        byte curveType;                        // EC
        byte[] point;                          // EC public point, uncompressed

        PkaKey(int kind) {
            this.kind = kind;
        }

        boolean isPrivate() {
            return kind == RSA ? d != null || p != null : x != null;
        }

        boolean isSkeleton() {
            return kind == RSA ? n == null : kind == DSA ? y == null : point == null;
        }

        PkaKey publicPart() {
            PkaKey k = new PkaKey(kind);
            k.bits = bits;
            k.n = n;
            k.e = e;
            k.p = kind == DSA ? p : null;
            k.q = kind == DSA ? q : null;
            k.g = g;
            k.y = y;
            k.curveType = curveType;
            k.point = point;
            return k;
        }

        java.security.spec.ECParameterSpec ecParams() {
            ECNamedCurve.CurveType type = ECNamedCurve.CurveType.fromId(curveType);
            return type == null ? null : ECNamedCurve.getParameterSpec(type, bits);
        }

        java.security.spec.ECPoint ecPoint() {
            int size = (point.length - 1) / 2;
            if (point.length != 2 * size + 1 || point[0] != 4) {
                throw new IllegalArgumentException("point not uncompressed");
            }
            return new java.security.spec.ECPoint(new java.math.BigInteger(1, Arrays.copyOfRange(point, 1, 1 + size)),
                               new java.math.BigInteger(1, Arrays.copyOfRange(point, 1 + size, point.length)));
        }
    }

    private static int short16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static void put16(byte[] b, int off, int value) {
        b[off] = (byte) (value >> 8);
        b[off + 1] = (byte) value;
    }

    private static byte[] magnitude(java.math.BigInteger value) {
        if (value == null) {
            return new byte[0];
        }
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] fixed(java.math.BigInteger value, int length) {
        byte[] bytes = magnitude(value);
        byte[] out = new byte[length];
        System.arraycopy(bytes, 0, out, length - bytes.length, bytes.length);
        return out;
    }

    /** Reads count values whose lengths stand at lengthsAt and whose bytes start at valuesAt. */
    private static java.math.BigInteger[] values(byte[] b, int lengthsAt, int count, int valuesAt, int end) {
        java.math.BigInteger[] values = new java.math.BigInteger[count];
        int pos = valuesAt;
        for (int i = 0; i < count; i++) {
            int length = short16(b, lengthsAt + 2 * i);
            if (pos + length > end) {
                throw new IllegalArgumentException("values overrun");
            }
            values[i] = length == 0 ? null : new java.math.BigInteger(1, Arrays.copyOfRange(b, pos, pos + length));
            pos += length;
        }
        return values;
    }

    private static int sum(byte[] b, int lengthsAt, int count) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += short16(b, lengthsAt + 2 * i);
        }
        return total;
    }

    /**
     * Key-values structure of CSNDPKBJ, told apart by its shape (all lengths big-endian shorts):
     * EC [0] curve type, [1] 0, [2..3] field size, [4..7] lengths of d and Q, then d, Q;
     * DSA [0..1] bits of p, [2..11] lengths of p, q, g, y, x, then the values;
     * RSA [0..1] modulus bits, [2..17] lengths of n, e, d, p, q, dp, dq, u, then the values.
     */
    private static PkaKey fromKeyValues(byte[] kv, int length) {
        if (length >= 8 && kv[1] == 0 && (kv[0] & 0xff) <= 1 && length == 8 + sum(kv, 4, 2)) {
            PkaKey k = new PkaKey(PkaKey.EC);
            k.curveType = kv[0];
            k.bits = short16(kv, 2);
            int dLength = short16(kv, 4);
            k.x = dLength == 0 ? null : new java.math.BigInteger(1, Arrays.copyOfRange(kv, 8, 8 + dLength));
            k.point = length == 8 + dLength ? null : Arrays.copyOfRange(kv, 8 + dLength, length);
            return k.ecParams() == null ? null : k;
        }
        if (length >= 12 && length == 12 + sum(kv, 2, 5)) {
            PkaKey k = new PkaKey(PkaKey.DSA);
            java.math.BigInteger[] v = values(kv, 2, 5, 12, length);
            k.bits = short16(kv, 0);
            k.p = v[0]; k.q = v[1]; k.g = v[2]; k.y = v[3]; k.x = v[4];
            return k.p == null || k.q == null || k.g == null ? null : k;
        }
        if (length >= 18 && length == 18 + sum(kv, 2, 8)) {
            PkaKey k = new PkaKey(PkaKey.RSA);
            java.math.BigInteger[] v = values(kv, 2, 8, 18, length);
            k.bits = short16(kv, 0);
            k.n = v[0]; k.e = v[1]; k.d = v[2]; k.p = v[3]; k.q = v[4]; k.dp = v[5]; k.dq = v[6]; k.u = v[7];
            if (k.p != null && (k.q == null || k.dp == null || k.dq == null || k.u == null || k.n == null || k.e == null)) {
                return null;
            }
            return k.bits == 0 || (k.d != null && (k.n == null || k.e == null)) ? null : k;
        }
        return null;
    }

    /** The external token of a key. */
    private static byte[] externalToken(PkaKey k) {
        byte[][] parts;
        byte[] head;
        if (k.kind == PkaKey.RSA && k.p != null) {
            return crtToken(k);
        } else if (k.kind == PkaKey.RSA) {
            parts = k.d != null ? new byte[][] {magnitude(k.n), magnitude(k.e), magnitude(k.d)}
                                : new byte[][] {magnitude(k.e), magnitude(k.n)};
            head = new byte[20];
            head[8] = (byte) (k.d != null ? 0x06 : 0x04);
            if (k.d != null) {
                put16(head, 12, k.bits);
                for (int i = 0; i < 3; i++) {
                    put16(head, 14 + 2 * i, parts[i].length);
                }
            } else {
                put16(head, 14, parts[0].length);
                put16(head, 16, k.bits);
                put16(head, 18, parts[1].length);
            }
        } else if (k.kind == PkaKey.DSA) {
            parts = new byte[][] {magnitude(k.p), magnitude(k.q), magnitude(k.g), magnitude(k.y), magnitude(k.x)};
            head = new byte[24];
            head[8] = (byte) (k.x != null ? 0x02 : 0x03);
            put16(head, 12, k.bits);
            for (int i = 0; i < 5; i++) {
                put16(head, 14 + 2 * i, parts[i].length);
            }
        } else {
            byte[] q = k.point == null ? new byte[0] : k.point;
            byte[] d = magnitude(k.x);
            int publicAt = k.x != null ? 84 + d.length : 8;
            head = new byte[publicAt + 14];
            if (k.x != null) {
                head[8] = 0x20;
                put16(head, 10, publicAt - 8);
                head[17] = k.curveType;
                put16(head, 18, k.bits);
                put16(head, 82, d.length);
                System.arraycopy(d, 0, head, 84, d.length);
            }
            head[publicAt] = 0x21;
            put16(head, publicAt + 2, 14 + q.length);
            head[publicAt + 8] = k.curveType;
            put16(head, publicAt + 10, k.bits);
            put16(head, publicAt + 12, q.length);
            parts = new byte[][] {q};
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(head);
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        byte[] token = out.toByteArray();
        token[0] = PKA_EXTERNAL;
        put16(token, 2, token.length);
        if (token[8] != 0x20) {
            put16(token, 10, token.length - 8);
        }
        return token;
    }

    /** An RSA CRT key in the layout CrtToken reads. */
    private static byte[] crtToken(PkaKey k) {
        byte[][] parts = {magnitude(k.p), magnitude(k.q), magnitude(k.dp), magnitude(k.dq), magnitude(k.u), magnitude(k.n)};
        byte[] e = magnitude(k.e);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] head = new byte[CRT_HEADER];
        head[0] = PKA_EXTERNAL;
        head[8] = 0x08;
        head[36] = 0x40;
        head[60] = (byte) (k.bits >> 8);
        head[61] = (byte) k.bits;
        for (int i = 0; i < 6; i++) {
            put16(head, 62 + 2 * i, parts[i].length);
        }
        out.writeBytes(head);
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        byte[] tail = new byte[12];
        put16(tail, 6, e.length);
        put16(tail, 8, k.bits);
        out.writeBytes(tail);
        out.writeBytes(e);
        byte[] token = out.toByteArray();
        put16(token, 2, token.length);
        return token;
    }

    /** The key of a clear token, or null if it is none of this stand-in's PKA tokens. */
    private static PkaKey fromClearToken(byte[] t) {
        try {
            if (t.length < 12 || t[0] != PKA_EXTERNAL || short16(t, 2) != t.length) {
                return null;
            }
            PkaKey k;
            switch (t[8]) {
                case 0x08: {
                    k = new PkaKey(PkaKey.RSA);
                    java.math.BigInteger[] v = values(t, 62, 6, CRT_HEADER, t.length);
                    k.p = v[0]; k.q = v[1]; k.dp = v[2]; k.dq = v[3]; k.u = v[4]; k.n = v[5];
                    int tail = CRT_HEADER + sum(t, 62, 6) + short16(t, 78);
                    k.bits = short16(t, tail + 8);
                    k.e = new java.math.BigInteger(1, Arrays.copyOfRange(t, tail + 12, tail + 12 + short16(t, tail + 6)));
                    return k;
                }
                case 0x06: {
                    k = new PkaKey(PkaKey.RSA);
                    java.math.BigInteger[] v = values(t, 14, 3, 20, t.length);
                    k.bits = short16(t, 12);
                    k.n = v[0]; k.e = v[1]; k.d = v[2];
                    return k;
                }
                case 0x04: {
                    k = new PkaKey(PkaKey.RSA);
                    int eLength = short16(t, 14);
                    k.bits = short16(t, 16);
                    k.e = eLength == 0 ? null : new java.math.BigInteger(1, Arrays.copyOfRange(t, 20, 20 + eLength));
                    int nLength = short16(t, 18);
                    k.n = nLength == 0 ? null : new java.math.BigInteger(1, Arrays.copyOfRange(t, 20 + eLength, 20 + eLength + nLength));
                    return k;
                }
                case 0x02:
                case 0x03: {
                    k = new PkaKey(PkaKey.DSA);
                    java.math.BigInteger[] v = values(t, 14, 5, 24, t.length);
                    k.bits = short16(t, 12);
                    k.p = v[0]; k.q = v[1]; k.g = v[2]; k.y = v[3]; k.x = v[4];
                    return k;
                }
                case 0x20:
                case 0x21: {
                    k = new PkaKey(PkaKey.EC);
                    int publicAt = 8;
                    if (t[8] == 0x20) {
                        int dLength = short16(t, 82);
                        k.x = new java.math.BigInteger(1, Arrays.copyOfRange(t, 84 + short16(t, 80), 84 + short16(t, 80) + dLength));
                        publicAt = 8 + short16(t, 10);
                    }
                    if (t[publicAt] != 0x21) {
                        return null;
                    }
                    k.curveType = t[publicAt + 8];
                    k.bits = short16(t, publicAt + 10);
                    int qLength = short16(t, publicAt + 12);
                    k.point = qLength == 0 ? null : Arrays.copyOfRange(t, publicAt + 14, publicAt + 14 + qLength);
                    return k.ecParams() == null ? null : k;
                }
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] internalToken(byte[] clear) {
        byte[] enciphered = masterCipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(clear, (clear.length + 15) / 16 * 16));
        byte[] token = new byte[16 + enciphered.length];
        token[0] = PKA_INTERNAL;
        put16(token, 2, token.length);
        System.arraycopy(masterKeyPattern, 0, token, 4, 8);
        put16(token, 12, clear.length);
        System.arraycopy(enciphered, 0, token, 16, enciphered.length);
        return token;
    }

    private static boolean isInternal(byte[] t) {
        return t.length > 16 && t[0] == PKA_INTERNAL && short16(t, 2) == t.length && (t.length - 16) % 16 == 0;
    }

    private static String labelOf(byte[] id, int length) {
        return new String(id, 0, length, cardCharset()).replaceAll("[\\s\\x00]+$", "");
    }

    /**
     * The key a key identifier names: a label, an internal token or an external token. With
     * forUse set, only keys under the current master key serve; otherwise rsn RSN_IMPORT_FIRST.
     * On failure it sets rc and rsn and returns null.
     */
    private static PkaKey resolve(byte[] id, int length, boolean forUse, hikmNativeInteger rc, hikmNativeInteger rsn) {
        if (length < 0 || length > id.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return null;
        }
        byte[] token = Arrays.copyOf(id, length);
        if (length == 0 || (id[0] != PKA_EXTERNAL && id[0] != PKA_INTERNAL)) {
            synchronized (pkds) {
                token = pkds.get(labelOf(id, length));
            }
            if (token == null) {
                fail(rc, rsn, RSN_NO_RECORD);
                return null;
            }
        }
        PkaKey key;
        if (isInternal(token)) {
            if (!Arrays.equals(masterKeyPattern, Arrays.copyOfRange(token, 4, 12))) {
                fail(rc, rsn, RSN_IMPORT_FIRST);
                return null;
            }
            byte[] clear = masterCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(token, 16, token.length));
            key = fromClearToken(Arrays.copyOf(clear, short16(token, 12)));
        } else {
            key = fromClearToken(token);
            if (key != null && forUse && key.isPrivate()) {
                fail(rc, rsn, RSN_IMPORT_FIRST);
                return null;
            }
        }
        if (key == null || key.isSkeleton()) {
            fail(rc, rsn, RSN_BAD_TOKEN);
            return null;
        }
        return key;
    }

    /** Writes a result into an output buffer and its in/out length holder. */
    private static boolean output(byte[] result, hikmNativeInteger length, byte[] buffer,
                                  hikmNativeInteger rc, hikmNativeInteger rsn) {
        if (result.length > length.getValue() || result.length > buffer.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return false;
        }
        System.arraycopy(result, 0, buffer, 0, result.length);
        length.setValue(result.length);
        succeed(rc, rsn);
        return true;
    }

    private static PkaKey generateFrom(PkaKey skeleton) throws GeneralSecurityException {
        if (skeleton.kind == PkaKey.EC) {
            java.security.spec.ECParameterSpec params = skeleton.ecParams();
            PkaKey k = skeleton.publicPart();
            java.math.BigInteger order = params.getOrder();
            do {
                k.x = new java.math.BigInteger(order.bitLength(), random);
            } while (k.x.signum() == 0 || k.x.compareTo(order) >= 0);
            java.security.spec.ECPoint w = ECPointMath.multiply(k.x, params.getGenerator(), params.getCurve());
            int size = (params.getCurve().getField().getFieldSize() + 7) / 8;
            java.io.ByteArrayOutputStream point = new java.io.ByteArrayOutputStream();
            point.write(4);
            point.writeBytes(fixed(w.getAffineX(), size));
            point.writeBytes(fixed(w.getAffineY(), size));
            k.point = point.toByteArray();
            return k;
        }
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(skeleton.kind == PkaKey.RSA ? "RSA" : "DSA");
        if (skeleton.kind == PkaKey.RSA) {
            generator.initialize(new java.security.spec.RSAKeyGenParameterSpec(skeleton.bits,
                skeleton.e == null ? java.security.spec.RSAKeyGenParameterSpec.F4 : skeleton.e), random);
            java.security.KeyPair pair = generator.generateKeyPair();
            java.security.interfaces.RSAPrivateCrtKey key = (java.security.interfaces.RSAPrivateCrtKey) pair.getPrivate();
            PkaKey k = new PkaKey(PkaKey.RSA);
            k.bits = key.getModulus().bitLength();
            k.n = key.getModulus(); k.e = key.getPublicExponent(); k.p = key.getPrimeP(); k.q = key.getPrimeQ();
            k.dp = key.getPrimeExponentP(); k.dq = key.getPrimeExponentQ(); k.u = key.getCrtCoefficient();
            return k;
        }
        generator.initialize(new java.security.spec.DSAParameterSpec(skeleton.p, skeleton.q, skeleton.g), random);
        java.security.KeyPair pair = generator.generateKeyPair();
        PkaKey k = skeleton.publicPart();
        k.y = ((java.security.interfaces.DSAPublicKey) pair.getPublic()).getY();
        k.x = ((java.security.interfaces.DSAPrivateKey) pair.getPrivate()).getX();
        return k;
    }

    private static java.security.PrivateKey rsaPrivateKey(PkaKey k) throws GeneralSecurityException {
        java.security.spec.KeySpec spec = k.d != null ? new java.security.spec.RSAPrivateKeySpec(k.n, k.d)
            : new java.security.spec.RSAPrivateCrtKeySpec(k.n, k.e, k.e.modInverse(k.p.subtract(java.math.BigInteger.ONE).multiply(k.q.subtract(java.math.BigInteger.ONE))),
                                       k.p, k.q, k.dp, k.dq, k.u);
        return java.security.KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    /** Leftmost bits of a hash as a number below the order's bit length. */
    private static java.math.BigInteger hashValue(byte[] hash, java.math.BigInteger order) {
        java.math.BigInteger value = new java.math.BigInteger(1, hash);
        int excess = hash.length * 8 - order.bitLength();
        return excess > 0 ? value.shiftRight(excess) : value;
    }

    /** DSA or ECDSA signature r || s. */
    private static byte[] dsaSign(PkaKey k, byte[] hash) {
        java.security.spec.ECParameterSpec params = k.kind == PkaKey.EC ? k.ecParams() : null;
        java.math.BigInteger order = params != null ? params.getOrder() : k.q;
        java.math.BigInteger h = hashValue(hash, order);
        java.math.BigInteger r, s;
        do {
            java.math.BigInteger nonce = new java.math.BigInteger(order.bitLength() + 64, random).mod(order.subtract(java.math.BigInteger.ONE)).add(java.math.BigInteger.ONE);
            r = params != null ? ECPointMath.multiply(nonce, params.getGenerator(), params.getCurve()).getAffineX().mod(order)
                               : k.g.modPow(nonce, k.p).mod(order);
            s = nonce.modInverse(order).multiply(h.add(k.x.multiply(r))).mod(order);
        } while (r.signum() == 0 || s.signum() == 0);
        int size = (order.bitLength() + 7) / 8;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(fixed(r, size));
        out.writeBytes(fixed(s, size));
        return out.toByteArray();
    }

    private static boolean dsaVerify(PkaKey k, byte[] hash, byte[] signature) {
        java.security.spec.ECParameterSpec params = k.kind == PkaKey.EC ? k.ecParams() : null;
        java.math.BigInteger order = params != null ? params.getOrder() : k.q;
        if (signature.length % 2 != 0) {
            return false;
        }
        int half = signature.length / 2;
        java.math.BigInteger r = new java.math.BigInteger(1, Arrays.copyOf(signature, half));
        java.math.BigInteger s = new java.math.BigInteger(1, Arrays.copyOfRange(signature, half, signature.length));
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(order) >= 0 || s.compareTo(order) >= 0) {
            return false;
        }
        java.math.BigInteger w = s.modInverse(order);
        java.math.BigInteger u1 = hashValue(hash, order).multiply(w).mod(order);
        java.math.BigInteger u2 = r.multiply(w).mod(order);
        java.math.BigInteger v;
        if (params != null) {
            java.security.spec.ECPoint point = ECPointMath.add(ECPointMath.multiply(u1, params.getGenerator(), params.getCurve()),
                                            ECPointMath.multiply(u2, k.ecPoint(), params.getCurve()), params.getCurve());
            if (point.equals(java.security.spec.ECPoint.POINT_INFINITY)) {
                return false;
            }
            v = point.getAffineX().mod(order);
        } else {
            v = k.g.modPow(u1, k.p).multiply(k.y.modPow(u2, k.p)).mod(k.p).mod(order);
        }
        return v.equals(r);
    }

    /** PKA key token build: a token from a key-values structure (see fromKeyValues). */
    void CSNDPKBJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyValuesLen, byte[] keyValues,
                  hikmNativeInteger nameLen, byte[] name, hikmNativeInteger assocLen, byte[] assoc,
                  hikmNativeInteger derivationLen, byte[] derivation, hikmNativeInteger reserved3Len, byte[] reserved3,
                  hikmNativeInteger reserved4Len, byte[] reserved4, hikmNativeInteger reserved5Len, byte[] reserved5,
                  hikmNativeInteger tokenLen, byte[] token) {
        int length = keyValuesLen.getValue();
        if (length < 0 || length > keyValues.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        PkaKey key;
        try {
            key = fromKeyValues(keyValues, length);
        } catch (IllegalArgumentException e) {
            key = null;
        }
        if (key == null) {
            fail(rc, rsn, RSN_BAD_TOKEN);
            return;
        }
        output(externalToken(key), tokenLen, token, rc, rsn);
    }

    /**
     * PKA key generate: a key pair from a skeleton token. A label in the generated-key field
     * names the PKDS record that takes the key, enciphered under the master key; otherwise the
     * field receives the clear external token.
     */
    void CSNDPKGJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger regenerationLen, byte[] regeneration,
                  hikmNativeInteger skeletonLen, byte[] skeleton, byte[] transportKey,
                  hikmNativeInteger generatedLen, byte[] generated) {
        int length = skeletonLen.getValue();
        PkaKey request = length < 0 || length > skeleton.length ? null : fromClearToken(Arrays.copyOf(skeleton, length));
        if (request == null || !request.isSkeleton()) {
            fail(rc, rsn, RSN_BAD_TOKEN);
            return;
        }
        byte[] token;
        try {
            token = externalToken(generateFrom(request));
        } catch (GeneralSecurityException e) {
            fail(rc, rsn, RSN_BAD_TOKEN);
            return;
        }
        int targetLength = generatedLen.getValue();
        if (targetLength > 0 && targetLength <= 64 && targetLength <= generated.length && generated[0] != 0) {
            String label = labelOf(generated, targetLength);
            synchronized (pkds) {
                if (!pkds.containsKey(label)) {
                    fail(rc, rsn, RSN_NO_RECORD);
                    return;
                }
                pkds.put(label, internalToken(token));
            }
            succeed(rc, rsn);
            return;
        }
        output(token, generatedLen, generated, rc, rsn);
    }

    /** PKA key import: the clear external private token becomes an internal token. */
    void CSNDPKIJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger sourceLen, byte[] source,
                  byte[] importer, hikmNativeInteger targetLen, byte[] target) {
        int length = sourceLen.getValue();
        byte[] token = length < 0 || length > source.length ? new byte[0] : Arrays.copyOf(source, length);
        PkaKey key = fromClearToken(token);
        if (key == null || !key.isPrivate() || key.isSkeleton()) {
            fail(rc, rsn, RSN_BAD_TOKEN);
            return;
        }
        output(internalToken(token), targetLen, target, rc, rsn);
    }

    /** PKA public key extract: the public key token of a label or token. */
    void CSNDPKXJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger sourceLen, byte[] source,
                  hikmNativeInteger targetLen, byte[] target) {
        PkaKey key = resolve(source, sourceLen.getValue(), false, rc, rsn);
        if (key != null) {
            output(externalToken(key.publicPart()), targetLen, target, rc, rsn);
        }
    }

    /** PKDS key record create: a record under the label, holding the given token. */
    void CSNDKRCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, byte[] label,
                  hikmNativeInteger tokenLen, byte[] token) {
        int length = tokenLen.getValue();
        if (label.length != 64 || length < 0 || length > token.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        synchronized (pkds) {
            if (pkds.putIfAbsent(labelOf(label, 64), Arrays.copyOf(token, length)) != null) {
                fail(rc, rsn, RSN_DUPLICATE_RECORD);
                return;
            }
        }
        succeed(rc, rsn);
    }

    /** PKDS key record delete. */
    void CSNDKRDJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, byte[] label) {
        boolean removed;
        synchronized (pkds) {
            removed = pkds.remove(labelOf(label, Math.min(label.length, 64))) != null;
        }
        if (removed) {
            succeed(rc, rsn);
        } else {
            fail(rc, rsn, RSN_NO_RECORD);
        }
    }

    /**
     * Digital signature generate. RSA: a hash field as long as the modulus is signed as it
     * stands, a shorter one with PKCS #1 block type 1 padding; DSA and EC: r || s of the hash.
     */
    void CSNDDSGJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
                  hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger signatureLen,
                  hikmNativeInteger signatureBits, byte[] signature) {
        PkaKey key = resolve(keyId, keyIdLen.getValue(), true, rc, rsn);
        if (key == null) {
            return;
        }
        if (hashLen.getValue() < 0 || hashLen.getValue() > hash.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte[] data = Arrays.copyOf(hash, hashLen.getValue());
        byte[] result;
        try {
            if (key.kind != PkaKey.RSA) {
                result = dsaSign(key, data);
            } else if (data.length == (key.n.bitLength() + 7) / 8) {
                Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
                raw.init(Cipher.DECRYPT_MODE, rsaPrivateKey(key));
                result = raw.doFinal(data);
            } else {
                java.security.Signature signer = java.security.Signature.getInstance("NONEwithRSA");
                signer.initSign(rsaPrivateKey(key));
                signer.update(data);
                result = signer.sign();
            }
        } catch (GeneralSecurityException e) {
            fail(rc, rsn, RSN_BAD_TOKEN);
            return;
        }
        if (output(result, signatureLen, signature, rc, rsn)) {
            signatureBits.setValue(key.kind == PkaKey.RSA ? key.n.bitLength() : result.length * 8);
        }
    }

    /** Digital signature verify: rc 4 / rsn 429 when the signature does not match. */
    void CSNDDSVJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
                  hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
                  hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger signatureLen, byte[] signature) {
        PkaKey key = resolve(keyId, keyIdLen.getValue(), false, rc, rsn);
        if (key == null) {
            return;
        }
        if (hashLen.getValue() < 0 || hashLen.getValue() > hash.length
            || signatureLen.getValue() < 0 || signatureLen.getValue() > signature.length) {
            fail(rc, rsn, RSN_BAD_LENGTH);
            return;
        }
        byte[] data = Arrays.copyOf(hash, hashLen.getValue());
        byte[] sig = Arrays.copyOf(signature, signatureLen.getValue());
        boolean valid;
        try {
            if (key.kind != PkaKey.RSA) {
                valid = dsaVerify(key, data, sig);
            } else if (data.length == (key.n.bitLength() + 7) / 8) {
                valid = new java.math.BigInteger(1, sig).modPow(key.e, key.n).equals(new java.math.BigInteger(1, data));
            } else {
                java.security.Signature verifier = java.security.Signature.getInstance("NONEwithRSA");
                verifier.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(key.n, key.e)));
                verifier.update(data);
                valid = verifier.verify(sig);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            valid = false;
        }
        if (valid) {
            succeed(rc, rsn);
        } else {
            rc.setValue(RC_WARNING);
            rsn.setValue(RSN_NOT_VERIFIED);
        }
    }


    // ---- verbs of PBE and the key ring ----
}
