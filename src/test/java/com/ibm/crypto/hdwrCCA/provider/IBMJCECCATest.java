/*
 * Checks that the provider registers only usable services, and that the provider refuses to work
 * when its class fails verification.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.security.Provider;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IBMJCECCATest {
    /**
     * Maps each service type to the SPI base class its implementation must extend. A type missing
     * from the map gives null, which fails the assertion at the end of the loop.
     */
    private static final Map<String, Class<?>> SPI_TYPES = Map.ofEntries(
        Map.entry("AlgorithmParameterGenerator", java.security.AlgorithmParameterGeneratorSpi.class),
        Map.entry("AlgorithmParameters", java.security.AlgorithmParametersSpi.class),
        Map.entry("CertificateFactory", java.security.cert.CertificateFactorySpi.class),
        Map.entry("Cipher", javax.crypto.CipherSpi.class),
        Map.entry("KeyFactory", java.security.KeyFactorySpi.class),
        Map.entry("KeyGenerator", javax.crypto.KeyGeneratorSpi.class),
        Map.entry("KeyPairGenerator", java.security.KeyPairGeneratorSpi.class),
        Map.entry("Mac", javax.crypto.MacSpi.class),
        Map.entry("SecretKeyFactory", javax.crypto.SecretKeyFactorySpi.class),
        Map.entry("SecureRandom", java.security.SecureRandomSpi.class),
        Map.entry("Signature", java.security.SignatureSpi.class));

    @Test
    void everyServiceNamesAPublicSpiClass() throws Exception {
        Provider provider = new IBMJCECCA();
        assertFalse(provider.getServices().isEmpty());
        for (Provider.Service service : provider.getServices()) {
            Class<?> spi = SPI_TYPES.get(service.getType());
            // Passing false loads the class without running its static initializers, so only the
            // class declaration is checked.
            Class<?> c = Class.forName(service.getClassName(), false, getClass().getClassLoader());
            String name = service.getType() + "." + service.getAlgorithm();
            // The framework creates engines reflectively from the class name, which needs a public
            // class.
            assertTrue(Modifier.isPublic(c.getModifiers()), name + " is not public");
            assertTrue(spi != null && spi.isAssignableFrom(c), name + " is no " + service.getType() + " SPI");
        }
    }

    @Test
    void theUnverifiedProviderRefusesOnEveryCall() {
        // The call is repeated so that a second call must still throw: a failed check may not turn
        // into success on a later call.
        assertThrows(SecurityException.class, IBMJCECCA::ensureInitialized);
        assertThrows(SecurityException.class, IBMJCECCA::ensureInitialized);
        // In this test run, the provider's own class is not verified, which is why both calls
        // above throw.
        assertFalse(IBMJCECCA.isClassVerified(IBMJCECCA.class));
    }
}
