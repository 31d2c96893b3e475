/*
 * Builds and uses crypto card key tokens for RSA, RSASSA-PSS, DSA and EC key pairs. An initialize
 * overload stores the algorithm, size, key type, usage, label and curve or DSA parameters in
 * instance fields. buildToken then turns those fields, or a given public key, into a skeleton or
 * public token; generate passes the skeleton to the card, and getKeyPair wraps the result in the
 * provider's key classes. Each card call follows one pattern: new return and reason code holders,
 * an output buffer of BUFFER_SIZE whose length holder the card updates, check on the return code,
 * then a copy trimmed to the reported length. The static helpers lay out key values as big-endian
 * 16-bit lengths followed by unsigned magnitudes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

/**
 * Key pairs and key tokens of RSA, DSA and EC keys in the crypto card. One of the initialize
 * methods sets the key's parameters; the token calls then work on the same instance.
 * Card failures come back as JCECCARuntimeException, bad parameters as InvalidParameterException.
 */
final class KeyPairUtils {

    enum KeyPairAlgorithm { RSA, RSAPSS, DSA, EC }

    /** Room for the largest key token (a 4096-bit RSA key). */
    private static final int BUFFER_SIZE = 3500;

    /**
     * Defaults that apply before any initialize call: RSA, key type 2 (the type generate handles
     * without a label) and usage 4.
     */
    private KeyPairAlgorithm algorithm = KeyPairAlgorithm.RSA;
    private int keySize;
    private byte keyType = 2;
    private byte keyUsage = 4;
    private byte[] label;
    private DSAParameterSpec dsaParameters;
    private ECNamedCurve.CurveType curveType;
    private ECParameterSpec ecParameters;

    void initialize(int keySize, SecureRandom random, RSAKeyHWAttributes attributes, byte[] label,
                    KeyPairAlgorithm algorithm) {
        configure(keySize, label);
        // Any algorithm other than RSAPSS, including DSA, EC or null, is stored as RSA.
        this.algorithm = algorithm == KeyPairAlgorithm.RSAPSS ? algorithm : KeyPairAlgorithm.RSA;
        // Without attributes, the type and usage left by the defaults or by an earlier initialize
        // call stay in force.
        if (attributes != null) {
            keyType = attributes.getKeyType();
            keyUsage = attributes.getKeyUsage();
        }
    }

    void initialize(int keySize, SecureRandom random, DSAKeyHWAttributes attributes, byte[] label,
                    DSAParameterSpec parameters) {
        // Checked before any field changes, so a rejected call leaves the instance as it was. p
        // must have exactly keySize bits, and keySize must be a multiple of 64 from 512 to 1024:
        // 768 passes, while 800 fails because 800 % 64 = 32.
        if (parameters == null || parameters.getP().bitLength() != keySize
            || keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
            throw new InvalidParameterException("DSA prime of " + keySize + " bits");
        }
        configure(keySize, label);
        algorithm = KeyPairAlgorithm.DSA;
        dsaParameters = parameters;
        // Usage 3 unless the attributes override it.
        keyUsage = 3;
        if (attributes != null) {
            keyType = attributes.getKeyType();
            keyUsage = attributes.getKeyUsage();
        }
    }

    void initialize(ECNamedCurve.CurveType curveType, int keySize, SecureRandom random,
                    ECHWKeyAttributes attributes, String label) {
        // A null family, or a size with no curve in that family (e.g. NISTPRIME with 160), is
        // rejected before any field changes.
        ECParameterSpec parameters = curveType == null ? null : ECNamedCurve.getParameterSpec(curveType, keySize);
        if (parameters == null) {
            throw new InvalidParameterException("no " + curveType + " curve of " + keySize + " bits");
        }
        // The label string is converted to Latin-1 bytes, so the 64 limit in configure counts
        // bytes.
        configure(keySize, label == null ? null : label.getBytes(CharsetConverter.latin1Charset));
        algorithm = KeyPairAlgorithm.EC;
        this.curveType = curveType;
        ecParameters = parameters;
        keyUsage = ECHWKeyAttributes.DEFAULT_USAGE;
        if (attributes != null) {
            keyType = attributes.getKeyType();
            keyUsage = attributes.getKeyUsage();
        }
    }

    private void configure(int keySize, byte[] label) {
        // An empty or absent label passes; more than 64 bytes is rejected before keySize changes.
        // The stored copy keeps later changes to the caller's array out.
        if (label != null && label.length > 64) {
            throw new InvalidParameterException("label of " + label.length + " bytes");
        }
        this.keySize = keySize;
        this.label = label == null ? null : label.clone();
    }

    /**
     * The skeleton token of a key to generate (key null) or the public key token of an RSA, DSA
     * or EC public key.
     */
    byte[] buildToken(Key key) {
        ByteArrayOutputStream keyValues = new ByteArrayOutputStream();
        // With no key, the fields set by initialize choose the layout. EC and DSA are tested first
        // because every other algorithm, RSAPSS included, falls through to the RSA skeleton with
        // all values empty. The DSA branch needs the parameters that only the DSA initialize sets.
        if (key == null && algorithm == KeyPairAlgorithm.EC) {
            ecValues(keyValues, curveType, keySize, null, null);
        } else if (key == null && algorithm == KeyPairAlgorithm.DSA) {
            // The skeleton carries only the domain parameters; y and x are written with zero
            // length.
            dsaValues(keyValues, dsaParameters.getP(), dsaParameters.getQ(), dsaParameters.getG(), null, null);
        } else if (key == null) {
            rsaValues(keyValues, keySize, null, null, null, null);
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) key;
            // The modulus bit length gives the size, e.g. 2048 for a 256-byte modulus, and the
            // private values are left empty.
            rsaValues(keyValues, rsaKey.getModulus().bitLength(), rsaKey.getModulus(), rsaKey.getPublicExponent(), null, null);
        } else if (key instanceof java.security.interfaces.DSAPublicKey) {
            DSAParams params = ((java.security.interfaces.DSAPublicKey) key).getParams();
            dsaValues(keyValues, params.getP(), params.getQ(), params.getG(),
                      ((java.security.interfaces.DSAPublicKey) key).getY(), null);
        } else if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.interfaces.ECPublicKey ecKey = (java.security.interfaces.ECPublicKey) key;
            ECParameterSpec params = ecKey.getParams();
            // The curve is found by comparing parameter values, so a public key on a curve outside
            // the list fails here rather than in the card.
            ECNamedCurve.CurveType type = ECNamedCurve.getCurveType(ECNamedCurve.getCurveName(params));
            if (type == null) {
                throw new InvalidParameterException("curve not supported");
            }
            try {
                // The field size stands for the key size, and only the encoded point Q is written;
                // d stays empty.
                ecValues(keyValues, type, params.getCurve().getField().getFieldSize(), null,
                         ECParameters.encodePoint(ecKey.getW(), params.getCurve()));
            } catch (IOException e) {
                throw new InvalidParameterException(e.getMessage());
            }
        } else {
            throw new InvalidParameterException("no RSA, DSA or EC public key");
        }
        return buildKeyToken(keyValues.toByteArray());
    }

    /**
     * Generates the key from a skeleton token: an external token for key type 2, else a key
     * stored in the PKDS under the label (a new label if none was given), whose label it returns.
     */
    byte[] generate(byte[] skeleton) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        byte[] generated = new byte[BUFFER_SIZE];
        hikmNativeInteger generatedLength = new hikmNativeInteger(BUFFER_SIZE);
        byte[] keyLabel = null;
        // For any key type other than 2, the key is kept under a label: the caller's, or a newly
        // generated one, padded and converted by LabelUtils and Crypto before use.
        if (keyType != 2) {
            keyLabel = LabelUtils.padLabel(label != null ? label
                : LabelUtils.generateLabel().getBytes(CharsetConverter.latin1Charset), CharsetConverter.latin1Charset);
            byte[] cardLabel = Crypto.cardKeyId(keyLabel);
            // The record for the label is created from the skeleton before generation, and its
            // return code is checked before rc and rsn are reused by the next call.
            new HIKM().CSNDKRCJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                                cardLabel, new hikmNativeInteger(skeleton.length), skeleton);
            check("CSNDKRCJ", rc, rsn);
            // The generate call then receives the card label, with its length, in place of the
            // output buffer.
            generated = cardLabel;
            generatedLength.setValue(cardLabel.length);
        }
        new HIKM().CSNDPKGJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(skeleton.length), skeleton,
                            new byte[0], generatedLength, generated);
        check("CSNDPKGJ", rc, rsn);
        // A label key returns the padded label, not the buffer; a type 2 key returns the buffer
        // trimmed to the length the card reported.
        return keyLabel != null ? keyLabel : Arrays.copyOf(generated, generatedLength.getValue());
    }

    /** The key pair of a key token (key type 2) or a label, as the provider's key classes. */
    KeyPair getKeyPair(byte[] tokenOrLabel) {
        try {
            // EC keys are decoded directly from the token or label, while RSA and DSA go through
            // the extracted public key token.
            if (algorithm == KeyPairAlgorithm.EC) {
                ECPublicKey publicKey = HardwareEcKeyCodec.decodePublicKey(tokenOrLabel);
                return new KeyPair(publicKey, new ECPrivateHWKey(tokenOrLabel, publicKey.getParams(),
                                                                 new ECHWKeyAttributes(keyType, keyUsage)));
            }
            byte[] publicToken = extractPublicKey(Crypto.cardKeyId(tokenOrLabel));
            if (algorithm == KeyPairAlgorithm.DSA) {
                // The values come back as p, q, g, y, but DSAPublicKey takes y first, hence the
                // index order 3, 0, 1, 2.
                BigInteger[] v = dsaPublicValues(publicToken);
                return new KeyPair(new DSAPublicKey(v[3], v[0], v[1], v[2]),
                                   new DSAPrivateHWKey(tokenOrLabel, v[0], v[1], v[2],
                                                       new DSAKeyHWAttributes(keyType, keyUsage)));
            }
            BigInteger[] v = rsaPublicValues(publicToken);
            AlgorithmId algorithmId = algorithmId();
            // v[0] is the modulus and v[1] the exponent. Only a key type 2 key also passes its
            // token as the external token; a label key passes null.
            return new KeyPair(new RSAPublicKey(algorithmId, v[0], v[1]),
                               new RSAPrivateHWKey(algorithmId, tokenOrLabel, keyType == 2 ? tokenOrLabel : null,
                                                   new RSAKeyHWAttributes(keyType, keyUsage)));
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    /** An RSAPrivateHWKey of a software RSA private key: its internal token, and the external one it comes from. */
    PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) {
        // Both casts require RSA keys; the public key supplies only the public exponent, and the
        // private key supplies everything else.
        BigInteger modulus = ((RSAPrivateKey) privateKey).getModulus();
        BigInteger publicExponent = ((java.security.interfaces.RSAPublicKey) publicKey).getPublicExponent();
        ByteArrayOutputStream keyValues = new ByteArrayOutputStream();
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
            // A CRT key supplies p, q, dp, dq and u in the order rsaValues expects at indexes 3 to
            // 7, leaving d empty; otherwise only d is written.
            rsaValues(keyValues, modulus.bitLength(), modulus, publicExponent, null, new BigInteger[] {
                crtKey.getPrimeP(), crtKey.getPrimeQ(), crtKey.getPrimeExponentP(),
                crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient()});
        } else {
            rsaValues(keyValues, modulus.bitLength(), modulus, publicExponent,
                      ((RSAPrivateKey) privateKey).getPrivateExponent(), null);
        }
        byte[] token = buildKeyToken(keyValues.toByteArray());
        try {
            // The external token built here is imported into an internal token, and the key keeps
            // both.
            return new RSAPrivateHWKey(algorithmId(), importExternalToken(token, algorithm), token,
                                       new RSAKeyHWAttributes(keyType, keyUsage));
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    /** The internal (master-key enciphered) token of an external private key token. */
    byte[] importExternalToken(byte[] externalToken, KeyPairAlgorithm algorithm) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        byte[] target = new byte[BUFFER_SIZE];
        hikmNativeInteger targetLength = new hikmNativeInteger(BUFFER_SIZE);
        new HIKM().CSNDPKIJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(externalToken.length), externalToken, new byte[0],
                            targetLength, target);
        check("CSNDPKIJ", rc, rsn);
        // Trimmed to the length the card reports, since BUFFER_SIZE is only the room offered.
        return Arrays.copyOf(target, targetLength.getValue());
    }

    /** Deletes the PKDS record of a label. */
    static void deletePKDSEntry(byte[] label) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        // The label is padded and converted the same way generate does, so the same input gives
        // the same card label.
        new HIKM().CSNDKRDJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                            Crypto.cardKeyId(LabelUtils.padLabel(label, CharsetConverter.latin1Charset)));
        check("CSNDKRDJ", rc, rsn);
    }

    /** The public key token of a key identifier (label in the card's character set, or token). */
    static byte[] extractPublicKey(byte[] keyId) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        byte[] target = new byte[BUFFER_SIZE];
        hikmNativeInteger targetLength = new hikmNativeInteger(BUFFER_SIZE);
        new HIKM().CSNDPKXJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(keyId.length), keyId, targetLength, target);
        check("CSNDPKXJ", rc, rsn);
        return Arrays.copyOf(target, targetLength.getValue());
    }

    /**
     * Modulus and public exponent of an RSA public key token: [8] 0x04, [14..15] length of e,
     * [18..19] length of n, e and n from 20.
     */
    static BigInteger[] rsaPublicValues(byte[] token) {
        // Example: with a 3-byte exponent and a 256-byte modulus, e is bytes 20 to 22 and n is
        // bytes 23 to 278; the result lists the modulus first, then the exponent.
        if (token.length < 20 || token[8] != 0x04) {
            throw new ProviderException("no RSA public key token");
        }
        int eLength = readShort(token, 14);
        int nLength = readShort(token, 18);
        return new BigInteger[] {
            new BigInteger(1, Arrays.copyOfRange(token, 20 + eLength, 20 + eLength + nLength)),
            new BigInteger(1, Arrays.copyOfRange(token, 20, 20 + eLength))};
    }

    /** p, q, g, y of a DSA public key token: [8] 0x03, [14..21] their lengths, values from 24. */
    static BigInteger[] dsaPublicValues(byte[] token) {
        if (token.length < 24 || token[8] != 0x03) {
            throw new ProviderException("no DSA public key token");
        }
        BigInteger[] values = new BigInteger[4];
        // The lengths of p, q, g and y sit at 14, 16, 18 and 20, and each value starts where the
        // previous one ended. With lengths 128, 20, 128 and 128, p takes bytes 24 to 151, q 152 to
        // 171, g 172 to 299 and y 300 to 427.
        for (int i = 0, pos = 24; i < 4; i++) {
            int length = readShort(token, 14 + 2 * i);
            values[i] = new BigInteger(1, Arrays.copyOfRange(token, pos, pos + length));
            pos += length;
        }
        return values;
    }

    private AlgorithmId algorithmId() {
        // A PSS key gets a PSS identifier without parameters; every other algorithm gets the plain
        // RSA identifier.
        return algorithm == KeyPairAlgorithm.RSAPSS ? RSAUtil.createAlgorithmId(RSAUtil.KeyType.PSS, null) : new AlgIdRSA();
    }

    private static byte[] buildKeyToken(byte[] keyValues) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rsn = new hikmNativeInteger(0);
        byte[] token = new byte[BUFFER_SIZE];
        hikmNativeInteger tokenLength = new hikmNativeInteger(BUFFER_SIZE);
        hikmNativeInteger none = new hikmNativeInteger(0);
        // Only the key-values section is filled, and every other input is an empty array with
        // length 0. The card writes the token and its length back into the last two arguments.
        new HIKM().CSNDPKBJ(rc, rsn, none, new byte[0], none, new byte[0],
                            new hikmNativeInteger(keyValues.length), keyValues, none, new byte[0], none, new byte[0],
                            none, new byte[0], none, new byte[0], none, new byte[0], none, new byte[0],
                            tokenLength, token);
        check("CSNDPKBJ", rc, rsn);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /** RSA key values: modulus bits, lengths of n, e, d, p, q, dp, dq, u, then the values. */
    private static void rsaValues(ByteArrayOutputStream out, int bits, BigInteger n, BigInteger e, BigInteger d,
                                  BigInteger[] crt) {
        // Eight slots: n, e, d, p, q, dp, dq, u. An unset slot stays null and is written with
        // length 0, so a skeleton is 2 bytes of size plus 16 bytes of zero lengths.
        BigInteger[] values = new BigInteger[8];
        values[0] = n;
        values[1] = e;
        values[2] = d;
        if (crt != null) {
            // crt must hold at least five values; they fill indexes 3 to 7.
            System.arraycopy(crt, 0, values, 3, 5);
        }
        writeShort(out, bits);
        writeValues(out, values);
    }

    /** DSA key values: bits of p, lengths of p, q, g, y, x, then the values. */
    private static void dsaValues(ByteArrayOutputStream out, BigInteger p, BigInteger q, BigInteger g,
                                  BigInteger y, BigInteger x) {
        // The first field is the bit length of p, e.g. 1024, followed by five lengths and then the
        // values; y and x may be null.
        writeShort(out, p.bitLength());
        writeValues(out, new BigInteger[] {p, q, g, y, x});
    }

    /** EC key values: curve type, 0, field size, lengths of d and Q, then d and Q. */
    private static void ecValues(ByteArrayOutputStream out, ECNamedCurve.CurveType type, int fieldSize,
                                 byte[] d, byte[] q) {
        // A curve type byte, a zero byte and the field size in 2 bytes. A brainpoolP256r1 skeleton
        // with no d or Q is therefore 01 00 01 00 followed by the lengths 00 00 00 00.
        out.write(type.getId());
        out.write(0);
        writeShort(out, fieldSize);
        writeShort(out, d == null ? 0 : d.length);
        writeShort(out, q == null ? 0 : q.length);
        out.writeBytes(d == null ? new byte[0] : d);
        out.writeBytes(q == null ? new byte[0] : q);
    }

    private static void writeValues(ByteArrayOutputStream out, BigInteger[] values) {
        // Two passes, because the layout puts all lengths before all values; the converted bytes
        // are kept so each value is encoded only once.
        byte[][] bytes = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = magnitude(values[i]);
            writeShort(out, bytes[i].length);
        }
        for (byte[] value : bytes) {
            out.writeBytes(value);
        }
    }

    static byte[] magnitude(BigInteger value) {
        if (value == null) {
            return new byte[0];
        }
        byte[] bytes = value.toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set, and removing it gives the
        // unsigned magnitude: 255 becomes FF instead of 00 FF. Zero keeps its single 00 byte, and
        // null gives zero bytes.
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the low 16 bits
        // big-endian, e.g. 2048 as 08 00.
        out.write(value >> 8);
        out.write(value);
    }

    static int readShort(byte[] b, int off) {
        // Masking each byte avoids sign extension, so FF FF reads as 65535 rather than -1.
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static void check(String verb, hikmNativeInteger rc, hikmNativeInteger rsn) {
        // Only the return code decides failure; the reason code is reported with it, and the verb
        // name is both the exception's origin and the start of its message.
        if (rc.getValue() != 0) {
            throw new JCECCARuntimeException(1, verb, verb + " return code " + rc.getValue()
                                             + " reason code " + rsn.getValue(), rc.getValue(), rsn.getValue());
        }
    }
}
