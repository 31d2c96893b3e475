/*
 * Signs and verifies with ECDSA: the data is hashed in software and the digest goes to the crypto
 * card together with the subclass's rule. An initSign or initVerify call chooses the card token
 * that the later sign or verify uses and resets the digest, and the update calls feed that shared
 * digest. When signing, if the card rejects the key with one particular return and reason code,
 * the key is imported from its external token once and the sign is tried again. The imported token
 * is then kept for later signs until the next initSign.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.InvalidParameterSpecException;

/**
 * ECDSA over a message digest, signed and verified by the crypto card. The signature is r || s
 * as the card produces it. Subclasses name the digest algorithm and the card's rule.
 */
public class SHAwithECDSA extends SignatureSpi {
    /**
     * Shared by signing and verifying: every update feeds it, and digest() in sign or verify
     * resets it for the next message.
     */
    private final MessageDigest messageDigest;
    /**
     * Passed unchanged to each sign and verify call of the card.
     */
    private final String rule;
    /**
     * Set only by initSign and cleared by initVerify; engineSign refuses to run without it.
     */
    private byte[] signingToken;
    /**
     * Source of the import when the card rejects signingToken; it may be null, and then no retry
     * happens.
     */
    private byte[] externalToken;
    /**
     * Result of that import, used in place of signingToken on later signs; initSign clears it, so
     * it never carries over to another key.
     */
    private byte[] importedToken;
    /**
     * Set only by initVerify and cleared by initSign, so each init allows just one of the two
     * operations.
     */
    private byte[] verifyToken;

    protected SHAwithECDSA(String digestAlgorithm, String rule) throws NoSuchAlgorithmException {
        this.messageDigest = MessageDigest.getInstance(digestAlgorithm);
        this.rule = rule;
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        ECPrivateHWKey hwKey;
        if (key instanceof ECPrivateHWKey) {
            hwKey = (ECPrivateHWKey) key;
        } else if (key instanceof ECPrivateKey) {
            // A software EC private key becomes a card key of type 2 with the default usage before
            // its tokens are taken.
            hwKey = ECPrivateKeyConverter.toHardwareKey((ECPrivateKey) key,
                new ECHWKeyAttributes((byte) 2, ECHWKeyAttributes.DEFAULT_USAGE));
        } else {
            throw new InvalidKeyException("no EC private key: " + key);
        }
        signingToken = hwKey.getToken();
        externalToken = hwKey.getExternalKeyToken();
        importedToken = null;
        verifyToken = null;
        // Drops any data fed before this init.
        messageDigest.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (key instanceof ECPublicKey) {
            verifyToken = ((ECPublicKey) key).getToken();
        } else if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.interfaces.ECPublicKey ecKey = (java.security.interfaces.ECPublicKey) key;
            try {
                // A public key of another provider is rebuilt from its point and curve parameters
                // to get a card token; bad parameters become InvalidKeyException.
                verifyToken = new ECPublicKey(ecKey.getW(), ecKey.getParams()).getToken();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        } else {
            throw new InvalidKeyException("no EC public key: " + key);
        }
        signingToken = null;
        messageDigest.reset();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        messageDigest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        messageDigest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (signingToken == null) {
            throw new SignatureException("not initialized for signing");
        }
        // digest() also resets the digest, so the next message starts empty.
        byte[] digest = messageDigest.digest();
        Crypto crypto = new Crypto();
        try {
            return crypto.sign(importedToken != null ? importedToken : signingToken, digest, 0, digest.length,
                               Crypto.Algorithm.ECDSA, true, rule);
        } catch (JCECCARuntimeException e) {
            // The retry happens only for return code 8 with reason code 48, only when an external
            // token exists, and only if no import was done yet, so there is at most one import per
            // initSign; any other failure is rethrown.
            if (e.getReturnCode() != 8 || e.getReasonCode() != 48 || externalToken == null || importedToken != null) {
                throw e;
            }
            // The token is stored before the retry, so later signs with this key use it straight
            // away.
            importedToken = new KeyPairUtils().importExternalToken(externalToken, KeyPairUtils.KeyPairAlgorithm.EC);
            return crypto.sign(importedToken, digest, 0, digest.length, Crypto.Algorithm.ECDSA, true, rule);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sig) throws SignatureException {
        if (verifyToken == null) {
            throw new SignatureException("not initialized for verification");
        }
        // Verification uses up and resets the digest just as signing does, and the card's answer
        // is returned as it is.
        byte[] digest = messageDigest.digest();
        return new Crypto().verify(verifyToken, digest, 0, digest.length, sig, 0, sig.length,
                                   Crypto.Algorithm.ECDSA, true, rule);
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
