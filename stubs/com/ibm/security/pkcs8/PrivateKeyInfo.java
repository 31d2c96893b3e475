/*
 * Replacement of the outside class com.ibm.security.pkcs8.PrivateKeyInfo: base of the provider's
 * private keys; encodes and decodes PKCS#8 = SEQUENCE { INTEGER version, AlgorithmIdentifier,
 * OCTET STRING key, ... }.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The privateKey octets. */
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    /** Builds the PKCS#8 encoding (version 0) from algid and key. */
    public byte[] encode() throws InvalidKeyException {
        try {
            DerOutputStream contents = new DerOutputStream();
            contents.putInteger(0);
            algid.encode(contents);
            contents.putOctetString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, contents);
            encodedKey = out.toByteArray();
            return encodedKey.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** Reads a PKCS#8 encoding (version 0 or 1) into algid and key, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws IOException {
        DerInputStream in = new DerInputStream(encoded);
        DerValue[] info = in.getSequence(3);
        if (info.length < 3 || in.available() != 0) {
            throw new IOException("invalid PKCS#8 PrivateKeyInfo");
        }
        BigInteger version = info[0].getInteger();
        if (version.signum() < 0 || version.compareTo(BigInteger.ONE) > 0) {
            throw new IOException("unsupported PKCS#8 version " + version);
        }
        algid = AlgorithmId.parse(info[1]);
        key = info[2].getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    protected void parseKeyBits() throws IOException {
    }

    protected byte[] getKeyBytes() {
        return key.clone();
    }

    @Override
    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (InvalidKeyException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }

    @Override
    public String getAlgorithm() {
        return algid.getName();
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }
}
