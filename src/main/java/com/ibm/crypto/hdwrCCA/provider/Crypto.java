/*
 * Prepares each input in Java, calls the card once through CSNDDSGJ to sign or CSNDDSVJ to verify,
 * and reshapes the result. Hashed RSA input is wrapped in its DigestInfo. For RSA-PSS the EMSA-PSS
 * encoding is built here from the public key read out of the card, and verification makes no card
 * call: the signature is raised to the public exponent and checked in Java. DSA and ECDSA
 * signatures are converted between DER and two fixed-width halves sized by the subgroup or curve
 * order. Rule keywords, and key labels when the encoding override is on, are converted to the
 * card's character set first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Signs and verifies with keys in the crypto card: the key is a label or a key token (which
 * starts with its token identifier). DSA and ECDSA signatures are DER SEQUENCEs of r and s;
 * the card's are r || s. Card failures come back as JCECCARuntimeException with the card's
 * return and reason codes.
 */
final class Crypto {

    enum Algorithm { RSA, RSAPSS, DSA, ECDSA }

    /**
     * Size of the buffer handed to the card for the signature; the card reports the real length
     * back in signatureLength.
     */
    private static final int MAX_SIGNATURE = 1024;

    /** Token identifiers of the card's PKA key tokens: external and internal. */
    static final byte EXTERNAL_TOKEN = 0x1E;
    private static final byte INTERNAL_TOKEN = 0x1F;

    /** DER prefixes of the PKCS #1 DigestInfo, by hash length (MD5, SHA-1, SHA-224/256/384/512). */
    private static final String[][] DIGEST_INFO = {
        {"16", "3020300c06082a864886f70d020505000410"},
        {"20", "3021300906052b0e03021a05000414"},
        {"28", "302d300d06096086480165030402040500041c"},
        {"32", "3031300d060960864801650304020105000420"},
        {"48", "3041300d060960864801650304020205000430"},
        {"64", "3051300d060960864801650304020305000440"}};

    /**
     * Maps the digest length to the MessageDigest used for both the PSS hash and MGF1. A 16-byte
     * digest has no row here, so PSS rejects it.
     */
    private static final String[][] PSS_DIGESTS = {
        {"20", "SHA-1"}, {"28", "SHA-224"}, {"32", "SHA-256"}, {"48", "SHA-384"}, {"64", "SHA-512"}};

    /**
     * Signs data[off..off+len). hashed: the data is a message digest, for RSA wrapped in its
     * DigestInfo; otherwise it is signed as given. For RSAPSS the data is the salt length
     * (4 bytes, big-endian) followed by the digest. rule names the card's formatting rule.
     */
    byte[] sign(byte[] key, byte[] data, int off, int len, Algorithm algorithm, boolean hashed, String rule)
        throws SignatureException {
        // Works on a copy of the range, so the steps below never change the caller's array.
        byte[] input = Arrays.copyOfRange(data, off, off + len);
        if (algorithm == Algorithm.RSA && hashed) {
            input = digestInfo(input);
        } else if (algorithm == Algorithm.RSAPSS) {
            // The encoded message is emLength = ceil((bits - 1) / 8) bytes, which can be one byte
            // shorter than the modulus. It is right-aligned with leading zeros: a 2049-bit modulus
            // gives 256 encoded bytes in a 257-byte input, while a 2048-bit modulus gives 256 in
            // 256.
            BigInteger modulus = rsaPublicKey(key)[0];
            byte[] encoded = pssEncode(input, modulus.bitLength());
            input = new byte[(modulus.bitLength() + 7) / 8];
            System.arraycopy(encoded, 0, input, input.length - encoded.length, encoded.length);
        }
        byte[] keyId = cardKeyId(key);
        // The keyword count passed to the card is the array length divided by 8, because ruleArray
        // pads to whole 8-byte keywords.
        byte[] ruleArray = ruleArray(rule);
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        // In and out: on the call it holds the buffer size, and on return the number of signature
        // bytes written.
        hikmNativeInteger signatureLength = new hikmNativeInteger(MAX_SIGNATURE);
        hikmNativeInteger signatureBits = new hikmNativeInteger(0);
        byte[] signature = new byte[MAX_SIGNATURE];
        new HIKM().CSNDDSGJ(rc, rsn, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(ruleArray.length / 8), ruleArray,
                            new hikmNativeInteger(keyId.length), keyId,
                            new hikmNativeInteger(input.length), input,
                            signatureLength, signatureBits, signature);
        KeyPairUtils.check("CSNDDSGJ", rc, rsn);
        // Trims the fixed buffer to the length the card reported.
        signature = Arrays.copyOf(signature, signatureLength.getValue());
        // The card's r || s is converted to DER for DSA and ECDSA only; RSA and RSAPSS signatures
        // are returned as the card produced them.
        return algorithm == Algorithm.DSA || algorithm == Algorithm.ECDSA ? derSignature(signature) : signature;
    }

    /** Verifies sig[sigOff..sigOff+sigLen) over data[off..off+len), arguments as for sign. */
    boolean verify(byte[] key, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen,
                   Algorithm algorithm, boolean hashed, String rule) throws SignatureException {
        byte[] input = Arrays.copyOfRange(data, off, off + len);
        byte[] signature = Arrays.copyOfRange(sig, sigOff, sigOff + sigLen);
        if (algorithm == Algorithm.RSAPSS) {
            BigInteger[] publicKey = rsaPublicKey(key);
            BigInteger value = new BigInteger(1, signature);
            // A signature value not below the modulus cannot be a valid representative, so it is
            // rejected without any arithmetic.
            if (value.compareTo(publicKey[0]) >= 0) {
                return false;
            }
            return pssVerify(input, value.modPow(publicKey[1], publicKey[0]), publicKey[0].bitLength());
        }
        // Wrapped exactly as in sign, so the card compares the same DigestInfo form.
        if (algorithm == Algorithm.RSA && hashed) {
            input = digestInfo(input);
        } else if (algorithm == Algorithm.DSA || algorithm == Algorithm.ECDSA) {
            // For example, a curve order of 256 bits gives two 32-byte halves, 64 bytes in all.
            signature = rawSignature(signature, order(key, algorithm));
        }
        byte[] keyId = cardKeyId(key);
        byte[] ruleArray = ruleArray(rule);
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        new HIKM().CSNDDSVJ(rc, rsn, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(ruleArray.length / 8), ruleArray,
                            new hikmNativeInteger(keyId.length), keyId,
                            new hikmNativeInteger(input.length), input,
                            new hikmNativeInteger(signature.length), signature);
        // A warning from the card is read as a signature that does not match, so it is reported as
        // false. Any other return code goes to check.
        if (rc.getValue() == HIKM.RC_WARNING) {
            return false;
        }
        KeyPairUtils.check("CSNDDSVJ", rc, rsn);
        return true;
    }

    /** A label in the card's character set; a token as it is. */
    static byte[] cardKeyId(byte[] key) {
        // The first byte tells a token from a label, and an empty key counts as a label. key must
        // not be null.
        boolean token = key.length > 0 && (key[0] == EXTERNAL_TOKEN || key[0] == INTERNAL_TOKEN);
        if (!token && CharsetConverter.getEncodingOverride()) {
            return CharsetConverter.convertLatin1ToCustomChecked(key);
        }
        // A copy is returned, so the card call never shares the caller's array.
        return key.clone();
    }

    /** The rule as 8-byte keywords in the card's character set. */
    private static byte[] ruleArray(String rule) {
        // No rule gives an empty array and a keyword count of 0.
        if (rule == null || rule.isEmpty()) {
            return new byte[0];
        }
        // Pads with spaces to a multiple of 8 characters. For example, "PKCS" gets 4 spaces and
        // becomes one keyword, and an 8-character rule gets none.
        return CharsetConverter.encodeString(rule + " ".repeat((8 - rule.length() % 8) % 8));
    }

    /**
     * A linear scan on the first column. A hash length missing from the table fails here, before
     * any card call.
     */
    private static String lookup(String[][] table, int hashLength) throws SignatureException {
        for (String[] entry : table) {
            if (Integer.parseInt(entry[0]) == hashLength) {
                return entry[1];
            }
        }
        throw new SignatureException("no digest of " + hashLength + " bytes");
    }

    private static byte[] digestInfo(byte[] hash) throws SignatureException {
        byte[] prefix = HexFormat.of().parseHex(lookup(DIGEST_INFO, hash.length));
        byte[] info = Arrays.copyOf(prefix, prefix.length + hash.length);
        System.arraycopy(hash, 0, info, prefix.length, hash.length);
        return info;
    }

    /** Modulus and public exponent of the key, from the card's public key token. */
    private static BigInteger[] rsaPublicKey(byte[] key) {
        // The key is passed through cardKeyId first, so a label is converted just as it is for
        // signing.
        byte[] token = KeyPairUtils.extractPublicKey(cardKeyId(key));
        return KeyPairUtils.rsaPublicValues(token);
    }

    /** The order of the key's subgroup (DSA q) or curve, from the card's public key token. */
    private static BigInteger order(byte[] key, Algorithm algorithm) throws SignatureException {
        byte[] token = KeyPairUtils.extractPublicKey(cardKeyId(key));
        if (algorithm == Algorithm.DSA) {
            return KeyPairUtils.dsaPublicValues(token)[1];
        }
        // EC public key token: [16] curve type, [18..19] field size
        ECParameterSpec params = ECNamedCurve.getParameterSpec(
            ECNamedCurve.CurveType.fromId(token[16]), KeyPairUtils.readShort(token, 18));
        // Without the curve parameters the order is unknown, and so is the width of r and s.
        if (params == null) {
            throw new SignatureException("no EC public key token");
        }
        return params.getOrder();
    }

    /** DER SEQUENCE { INTEGER r, INTEGER s } of the card's r || s. */
    private static byte[] derSignature(byte[] rs) throws SignatureException {
        // The card's output is split evenly: the first half is r and the second is s, each read as
        // an unsigned number.
        int half = rs.length / 2;
        try {
            DerOutputStream values = new DerOutputStream();
            values.putInteger(new BigInteger(1, Arrays.copyOf(rs, half)));
            values.putInteger(new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length)));
            DerOutputStream sequence = new DerOutputStream();
            sequence.write(DerValue.tag_Sequence, values);
            return sequence.toByteArray();
        } catch (IOException e) {
            throw new SignatureException(e);
        }
    }

    /** r || s, each half as long as the order, of a DER SEQUENCE { INTEGER r, INTEGER s }. */
    private static byte[] rawSignature(byte[] der, BigInteger order) throws SignatureException {
        // Bytes per half, from the order. For example, an order of 521 bits gives 66 bytes, and rs
        // is 132 bytes.
        int size = (order.bitLength() + 7) / 8;
        byte[] rs = new byte[2 * size];
        try {
            DerValue sequence = new DerValue(der);
            if (sequence.getTag() != DerValue.tag_Sequence) {
                throw new IOException("no SEQUENCE");
            }
            DerInputStream values = sequence.getData();
            for (int i = 0; i < 2; i++) {
                BigInteger value = values.getInteger();
                // Rejects negative values and values wider than a half, so the right-aligned copy
                // below always fits.
                if (value.signum() < 0 || value.bitLength() > 8 * size) {
                    throw new IOException("INTEGER out of range");
                }
                byte[] magnitude = KeyPairUtils.magnitude(value);
                // Right-aligns the value in its half: r ends at byte size and s at byte 2 * size.
                // The leading bytes stay zero.
                System.arraycopy(magnitude, 0, rs, (i + 1) * size - magnitude.length, magnitude.length);
            }
            // Bytes after the second INTEGER make the encoding invalid.
            if (values.available() != 0) {
                throw new IOException("more than two INTEGERs");
            }
        } catch (IOException e) {
            throw new SignatureException("Invalid encoding for signature", e);
        }
        return rs;
    }

    private static int saltLength(byte[] input) throws SignatureException {
        if (input.length < 4) {
            throw new SignatureException("salt length missing");
        }
        // Big-endian from the first four bytes. A value with the top bit set comes out negative,
        // which pssEncode rejects.
        return ((input[0] & 0xff) << 24) | ((input[1] & 0xff) << 16) | ((input[2] & 0xff) << 8) | (input[3] & 0xff);
    }

    /**
     * The digest is chosen from the length of mHash, so the caller's hash length decides the PSS
     * hash.
     */
    private static MessageDigest pssDigest(int hashLength) throws SignatureException {
        try {
            return MessageDigest.getInstance(lookup(PSS_DIGESTS, hashLength));
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException(e);
        }
    }

    private static byte[] mgf1(MessageDigest digest, byte[] seed, int length) {
        byte[] mask = new byte[length];
        // Concatenates H(seed || counter) for counter 0, 1, … and cuts the result to length. For
        // example, with SHA-256 and a length of 223, 7 blocks are hashed and the last one adds 31
        // bytes. digest() resets the digest, so it can be reused for each block.
        for (int counter = 0, pos = 0; pos < length; counter++) {
            digest.update(seed);
            digest.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            byte[] block = digest.digest();
            System.arraycopy(block, 0, mask, pos, Math.min(block.length, length - pos));
            pos += block.length;
        }
        return mask;
    }

    /** H(0^8 || mHash || salt). */
    private static byte[] pssHash(MessageDigest digest, byte[] mHash, byte[] salt) {
        digest.update(new byte[8]);
        digest.update(mHash);
        digest.update(salt);
        return digest.digest();
    }

    /** EMSA-PSS encoding (RFC 8017, 9.1.1) of salt length || mHash, MGF1 with the same digest. */
    private static byte[] pssEncode(byte[] input, int modulusBits) throws SignatureException {
        int saltLength = saltLength(input);
        byte[] mHash = Arrays.copyOfRange(input, 4, input.length);
        MessageDigest digest = pssDigest(mHash.length);
        int emBits = modulusBits - 1;
        int emLength = (emBits + 7) / 8;
        // The encoded message must hold the hash, the salt, the 0x01 separator and the trailing
        // 0xbc byte.
        if (saltLength < 0 || emLength < mHash.length + saltLength + 2) {
            throw new SignatureException("salt length " + saltLength + " too long for the key");
        }
        byte[] salt = new byte[saltLength];
        // A fresh random salt is drawn for every signature.
        new SecureRandom().nextBytes(salt);
        byte[] h = pssHash(digest, mHash, salt);
        // Example with a 2048-bit key, SHA-256 and a 32-byte salt: emLength is 256 and dbLength is
        // 223. The 0x01 sits at index 190, the salt at 191..222, H at 223..254 and 0xbc at 255.
        int dbLength = emLength - mHash.length - 1;
        byte[] db = new byte[dbLength];
        db[dbLength - saltLength - 1] = 1;
        System.arraycopy(salt, 0, db, dbLength - saltLength, saltLength);
        byte[] mask = mgf1(digest, h, dbLength);
        byte[] em = new byte[emLength];
        for (int i = 0; i < dbLength; i++) {
            em[i] = (byte) (db[i] ^ mask[i]);
        }
        // Clears the top 8 * emLength - emBits bits so that em stays below 2^emBits. With a
        // 2048-bit key that is one bit, giving a mask of 0x7f.
        em[0] &= (byte) (0xff >>> (8 * emLength - emBits));
        System.arraycopy(h, 0, em, dbLength, h.length);
        em[emLength - 1] = (byte) 0xbc;
        return em;
    }

    /** EMSA-PSS verification (RFC 8017, 9.1.2) of the recovered message representative. */
    private static boolean pssVerify(byte[] input, BigInteger representative, int modulusBits) throws SignatureException {
        int saltLength = saltLength(input);
        byte[] mHash = Arrays.copyOfRange(input, 4, input.length);
        MessageDigest digest = pssDigest(mHash.length);
        int emBits = modulusBits - 1;
        int emLength = (emBits + 7) / 8;
        // The representative is already below the modulus; here it must also fit in emBits, and
        // the lengths must allow the layout that pssEncode builds.
        if (representative.bitLength() > emBits || emLength < mHash.length + saltLength + 2) {
            return false;
        }
        byte[] em = new byte[emLength];
        byte[] value = representative.toByteArray();
        int copy = Math.min(value.length, emLength);
        // toByteArray may add a leading sign byte or return fewer bytes than emLength. The copy
        // keeps the low emLength bytes, right-aligned, with leading zeros.
        System.arraycopy(value, value.length - copy, em, emLength - copy, copy);
        if (em[emLength - 1] != (byte) 0xbc) {
            return false;
        }
        int dbLength = emLength - mHash.length - 1;
        // H is read from the same place where pssEncode wrote it, just after the masked DB.
        byte[] h = Arrays.copyOfRange(em, dbLength, dbLength + mHash.length);
        byte[] mask = mgf1(digest, h, dbLength);
        byte[] db = new byte[dbLength];
        for (int i = 0; i < dbLength; i++) {
            db[i] = (byte) (em[i] ^ mask[i]);
        }
        // Clears the same top bits that pssEncode clears before DB is checked.
        db[0] &= (byte) (0xff >>> (8 * emLength - emBits));
        int separator = dbLength - saltLength - 1;
        // Every byte before the separator must be zero, and the separator must be 0x01; otherwise
        // the encoding is rejected.
        for (int i = 0; i < separator; i++) {
            if (db[i] != 0) {
                return false;
            }
        }
        if (db[separator] != 1) {
            return false;
        }
        byte[] salt = Arrays.copyOfRange(db, dbLength - saltLength, dbLength);
        // The salt taken from DB recomputes H' over the expected hash, and the signature is valid
        // only if H' equals the H found in the message.
        return MessageDigest.isEqual(h, pssHash(digest, mHash, salt));
    }
}
