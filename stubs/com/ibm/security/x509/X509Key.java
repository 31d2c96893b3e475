/*
 * Replacement of the outside class com.ibm.security.x509.X509Key: base of the provider's public
 * keys; encodes and decodes SubjectPublicKeyInfo = SEQUENCE { AlgorithmIdentifier, BIT STRING key }.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The subjectPublicKey bits. */
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key() {
    }

    /** Builds the SubjectPublicKeyInfo from algid and key. */
    public byte[] encode() throws InvalidKeyException {
        try {
            DerOutputStream contents = new DerOutputStream();
            algid.encode(contents);
            contents.putBitString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, contents);
            encodedKey = out.toByteArray();
            return encodedKey.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** Reads a SubjectPublicKeyInfo into algid and key, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerInputStream in = new DerInputStream(encoded);
            DerValue[] spki = in.getSequence(2);
            if (spki.length != 2 || in.available() != 0) {
                throw new InvalidKeyException("invalid SubjectPublicKeyInfo");
            }
            algid = AlgorithmId.parse(spki[0]);
            // A key BIT STRING with unused bits fails here with InvalidKeyException, whereas the
            // library class keeps keys of any bit length.
            key = new DerInputStream(spki[1].toByteArray()).getBitString();
            encodedKey = encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        parseKeyBits();
    }

    protected void parseKeyBits() throws InvalidKeyException {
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
        return "X.509";
    }
}
