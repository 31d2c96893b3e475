/*
 * Tests that signatures pass between the card's Crypto class and the JDK Signature engines for DSA
 * and ECDSA. The card signs a SHA-1 digest and the JDK verifies over the raw data, or the JDK
 * signs and the card verifies. Card keys come from KeyPairUtils: its generate call turns a
 * skeleton token into a key pair, and importExternalToken turns that into the internal token that
 * Crypto.sign takes. extractPublicKey gives the public token that both verify paths read.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CryptoTest {
    /**
     * The message both sides sign. The card receives only its 20-byte SHA-1 digest, while
     * jdkVerifies hashes it again inside the SHA1with... algorithm, so the two sides cover the
     * same bytes.
     */
    private static final byte[] DATA = "signed through the card".getBytes();

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /**
     * The card's internal token of an EC key pair. (KeyPairUtils' EC initialize reads the card's
     * capabilities, whose class can't initialize here, so the skeleton comes from the card's
     * token build verb with the key values KeyPairUtils writes: curve type, 0, field size, no d, no Q.)
     */
    private static byte[] cardEcKey(ECNamedCurve.CurveType type, int fieldSize) {
        // Field size is written big-endian in two bytes. For example, 256 becomes 1, 0 and 160
        // becomes 0, (byte) 160. The trailing four zero bytes carry the empty d and Q.
        byte[] keyValues = {type.getId(), 0, (byte) (fieldSize >> 8), (byte) fieldSize, 0, 0, 0, 0};
        // The buffer must be large enough for the built skeleton; after the call, length holds the
        // size actually written, and copyOf trims the skeleton to it.
        byte[] skeleton = new byte[100];
        hikmNativeInteger length = new hikmNativeInteger(skeleton.length);
        hikmNativeInteger none = new hikmNativeInteger(0);
        // Every section except the key values is passed with a zero count or length and an empty
        // array, so the token is built from keyValues alone.
        new HIKM().CSNDPKBJ(new hikmNativeInteger(0), new hikmNativeInteger(0), none, new byte[0], none, new byte[0],
                            new hikmNativeInteger(keyValues.length), keyValues, none, new byte[0], none, new byte[0],
                            none, new byte[0], none, new byte[0], none, new byte[0], none, new byte[0], length, skeleton);
        KeyPairUtils utils = new KeyPairUtils();
        // The card generates the pair from the trimmed skeleton, and the result is then imported
        // as an EC internal token that sign accepts.
        return utils.importExternalToken(utils.generate(Arrays.copyOf(skeleton, length.getValue())),
                                         KeyPairUtils.KeyPairAlgorithm.EC);
    }

    /**
     * Returns the JDK's verdict on a signature over DATA, which the algorithm hashes itself.
     */
    private static boolean jdkVerifies(String algorithm, PublicKey key, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(DATA);
        return verifier.verify(signature);
    }

    @Test
    void dsaSignaturesAreDerBothWays() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        // 1024 bits gives a 160-bit q, which matches the 20-byte SHA-1 digest passed as the hash.
        generator.initialize(1024);
        KeyPair jdkPair = generator.generateKeyPair();
        DSAParams params = ((DSAPublicKey) jdkPair.getPublic()).getParams();
        KeyPairUtils utils = new KeyPairUtils();
        // The card key is generated on the same p, q and g as the JDK pair. This lets buildToken
        // later describe the JDK public key in the same domain.
        utils.initialize(1024, null, (DSAKeyHWAttributes) null, null,
                         new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        byte[] key = utils.importExternalToken(utils.generate(utils.buildToken(null)), KeyPairUtils.KeyPairAlgorithm.DSA);
        Crypto crypto = new Crypto();

        byte[] cardSignature = crypto.sign(key, sha1(DATA), 0, 20, Crypto.Algorithm.DSA, true, "");
        // DSAPublicKeySpec takes y, p, q, g, so dsaPublicValues must return p, q, g in slots 0 to
        // 2 and y in slot 3.
        BigInteger[] v = KeyPairUtils.dsaPublicValues(KeyPairUtils.extractPublicKey(key));
        PublicKey cardPublic = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(v[3], v[0], v[1], v[2]));
        // The JDK SHA1withDSA verifier accepts only a DER-encoded signature, so this passing shows
        // the card's output is in that form.
        assertTrue(jdkVerifies("SHA1withDSA", cardPublic, cardSignature));

        Signature signer = Signature.getInstance("SHA1withDSA");
        signer.initSign(jdkPair.getPrivate());
        signer.update(DATA);
        byte[] jdkSignature = signer.sign();
        // Wraps the JDK public key in a card public key token, so the card can verify the JDK's
        // signature.
        byte[] jdkPublicToken = utils.buildToken(jdkPair.getPublic());
        assertTrue(crypto.verify(jdkPublicToken, sha1(DATA), 0, 20, jdkSignature, 0, jdkSignature.length,
                                 Crypto.Algorithm.DSA, true, ""));
        // A digest of other data must make verify return false rather than throw.
        assertFalse(crypto.verify(jdkPublicToken, sha1("other data".getBytes()), 0, 20, jdkSignature, 0,
                                  jdkSignature.length, Crypto.Algorithm.DSA, true, ""));
        byte[] truncated = Arrays.copyOf(jdkSignature, 40);
        // A cut-off signature must raise SignatureException, which sets malformed input apart from
        // a mismatch.
        assertThrows(SignatureException.class, () -> crypto.verify(jdkPublicToken, sha1(DATA), 0, 20, truncated, 0, 40,
                                                                   Crypto.Algorithm.DSA, true, ""));
    }

    @Test
    void ecdsaSignatureOfTheCardVerifiesWithTheJdk() throws Exception {
        // NISTPRIME with a 256-bit field gives the curve that matches the secp256r1 parameters
        // below.
        byte[] key = cardEcKey(ECNamedCurve.CurveType.NISTPRIME, 256);
        byte[] signature = new Crypto().sign(key, sha1(DATA), 0, 20, Crypto.Algorithm.ECDSA, true, "");

        // EC public key token: [20..21] length of Q, Q (uncompressed) from 22
        byte[] token = KeyPairUtils.extractPublicKey(key);
        // readShort at offset 20 gives Q's byte count, and Q is copied from offset 22 for that
        // many bytes.
        byte[] q = Arrays.copyOfRange(token, 22, 22 + KeyPairUtils.readShort(token, 20));
        ECParameterSpec params = ECNamedCurve.getParameterSpec("secp256r1");
        // The first byte of an uncompressed point is its format marker. For a 256-bit field, x
        // fills bytes 1 to 32 and y fills bytes 33 to 64.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(q, 1, 33)), new BigInteger(1, Arrays.copyOfRange(q, 33, 65)));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
        assertTrue(jdkVerifies("SHA1withECDSA", publicKey, signature));
    }

    @Test
    void aShortEcPublicKeyTokenIsNoLabel() throws Exception {
        // The 160-bit Brainpool curve gives the smallest public token, which the next assertion
        // pins under 64 bytes.
        byte[] key = cardEcKey(ECNamedCurve.CurveType.BRAINPOOL, 160);
        Crypto crypto = new Crypto();
        byte[] signature = crypto.sign(key, sha1(DATA), 0, 20, Crypto.Algorithm.ECDSA, true, "");
        byte[] publicToken = KeyPairUtils.extractPublicKey(key);
        assertTrue(publicToken.length < 64);
        // Even a public token this short must be used as key material and verify the card's own
        // signature.
        assertTrue(crypto.verify(publicToken, sha1(DATA), 0, 20, signature, 0, signature.length,
                                 Crypto.Algorithm.ECDSA, true, ""));
    }
}
