/*
 * Checks that X509Key and PrivateKeyInfo produce byte-for-byte the same RSA encodings as the JDK.
 * The test generates a 1024-bit pair and builds the inner SEQUENCE of modulus and exponent by
 * hand. It then compares its encoding and decoding of both keys with the JDK's bytes.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

class KeyEncodingTest {
    @Test
    void rsaKeyEncodingsEqualTheJdks() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey jdkPublic = (RSAPublicKey) pair.getPublic();
        byte[] jdkPrivate = pair.getPrivate().getEncoded();

        DerOutputStream modulusAndExponent = new DerOutputStream();
        // BigInteger.toByteArray gives two's complement with a leading zero when the top bit is
        // set, which is the DER INTEGER content form.
        modulusAndExponent.putSequence(new DerValue[] {
            new DerValue(DerValue.tag_Integer, jdkPublic.getModulus().toByteArray()),
            new DerValue(DerValue.tag_Integer, jdkPublic.getPublicExponent().toByteArray())});
        // The initializer sets algid and key before calling encode(), whose result getEncoded
        // returns.
        X509Key publicKey = new X509Key() {
            {
                algid = new AlgIdRSA();
                key = modulusAndExponent.toByteArray();
                encode();
            }
        };
        assertArrayEquals(jdkPublic.getEncoded(), publicKey.getEncoded());
        X509Key decodedPublic = new X509Key() {
            {
                decode(jdkPublic.getEncoded());
                // Decoding leaves the inner modulus-and-exponent SEQUENCE in key.
                assertArrayEquals(modulusAndExponent.toByteArray(), key);
            }
        };
        assertEquals("RSA", decodedPublic.getAlgorithm());

        PrivateKeyInfo privateKey = new PrivateKeyInfo() {
            {
                // The PKCS #1 bytes taken from the JDK's PKCS #8 encoding are re-encoded, and the
                // match below shows the round trip is exact.
                decode(jdkPrivate);
                byte[] pkcs1 = getKeyBytes();
                algid = new AlgIdRSA();
                key = pkcs1;
                encode();
            }
        };
        assertArrayEquals(jdkPrivate, privateKey.getEncoded());
        assertEquals("RSA", privateKey.getAlgorithm());
    }
}
