/*
 * Checks ECPointMath.multiply against the JDK's own EC key generation and checks the lookups in
 * ECNamedCurve by name, OID and key size.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.junit.jupiter.api.Test;

class ECNamedCurveTest {

    @Test
    void multiplyGivesThePublicPointOfAJdkKeyPair() throws Exception {
        // For each curve, the private scalar s times the generator must give exactly the public
        // point W that the JDK produced.
        for (String name : new String[] {"secp256r1", "secp384r1"}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(name));
            var pair = generator.generateKeyPair();
            ECParameterSpec params = ((ECPublicKey) pair.getPublic()).getParams();
            assertEquals(((ECPublicKey) pair.getPublic()).getW(),
                ECPointMath.multiply(((ECPrivateKey) pair.getPrivate()).getS(),
                                     params.getGenerator(), params.getCurve()), name);
        }
    }

    @Test
    void findsACurveByNameOidAndKeySize() {
        ECParameterSpec byName = ECNamedCurve.getParameterSpec("brainpoolP256r1");
        assertEquals("brainpoolP256r1", ECNamedCurve.getCurveName(byName));
        // 1.3.132.0.34 is the standard OID of secp384r1, so a lookup by OID resolves to the same
        // named curve as a lookup by name.
        assertEquals("secp384r1", ECNamedCurve.getCurveName(ECNamedCurve.getParameterSpec("1.3.132.0.34")));
        // A key size alone selects the curve of that field size, here 521 bits.
        assertEquals("secp521r1", ECNamedCurve.getCurveName(521));
        // The OID sits under the Brainpool arc, so it maps to the BRAINPOOL curve type.
        assertEquals(ECNamedCurve.CurveType.BRAINPOOL, ECNamedCurve.getCurveType("1.3.36.3.3.2.8.1.1.7"));
        // Unknown names and sizes give null rather than an exception, so callers must check for
        // null.
        assertNull(ECNamedCurve.getParameterSpec("nosuchcurve"));
        assertNull(ECNamedCurve.getCurveName(100));
    }
}
