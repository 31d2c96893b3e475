/*
 * Holds an EC public point with its curve parameters in two forms: the X.509 fields algid and key
 * of the X509Key base, and the card's public key token. The constructors either build algid and
 * key from a point and parameters, or decode an encoding, in which case parseKeyBits rebuilds the
 * point and parameters from algid and key. In every constructor the token is built last, from getW
 * and getParams, through KeyPairUtils.buildToken.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;
import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * EC public key: X.509 encoding (id-ecPublicKey with the curve's parameters, the point
 * uncompressed) and the crypto card's public key token.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey, Serializable {
    static final long serialVersionUID = 1L;

    private ECPoint w;
    private ECParameterSpec params;
    private byte[] token;

    /** From the X.509 encoding. */
    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        // w and params must be set before the token is built, since buildToken reads them through
        // getParams and getW.
        decode(encoded);
        token = publicKeyToken();
    }

    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException, InvalidKeyException {
        // The three-argument constructor sets w, params and the X.509 fields with a null token;
        // the token is then computed from them.
        this(null, w, params);
        token = publicKeyToken();
    }

    /** With the card's public key token. */
    ECPublicKey(byte[] token, ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException {
        this.w = w;
        this.params = params;
        // A copy is kept, and getToken hands out another copy, so callers cannot change the stored
        // token.
        this.token = token == null ? null : token.clone();
        algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(params));
        try {
            key = ECParameters.encodePoint(w, params.getCurve());
        } catch (IOException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    private byte[] publicKeyToken() throws InvalidKeyException {
        try {
            return new KeyPairUtils().buildToken(this);
        } catch (InvalidParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException {
        try {
            AlgorithmParameters parameters = algid.getAlgParameters();
            // Without parameters in the algorithm identifier the point cannot be decoded, because
            // decodePoint needs the curve.
            if (parameters == null) {
                throw new InvalidKeyException("EC parameters missing");
            }
            params = parameters.getParameterSpec(ECParameterSpec.class);
            w = ECParameters.decodePoint(key, params.getCurve());
        } catch (InvalidParameterSpecException | IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    public ECPoint getW() {
        return w;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }

    /** The card's public key token. */
    public byte[] getToken() {
        return token == null ? null : token.clone();
    }
}
