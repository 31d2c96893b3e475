/*
 * Builds the provider's algorithm table, which maps service names to class names in this package,
 * and guards use of the provider with a one-time initialisation. That initialisation runs the
 * HardwareCapabilities constructor and passes the location of the JAR holding this class to
 * JarSignatureVerifier with TRUSTED_ROOTS. ensureInitialized and isClassVerified both trigger it
 * on the first call and share its static outcome, verifiedLocation and failure, under the class
 * lock.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * The provider: registers the SPI classes whose keys live in the crypto card, and checks
 * once that its own JAR is signed by one of its trusted roots.
 */
public final class IBMJCECCA extends Provider {
    private static final long serialVersionUID = 1L;

    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    /** The provider's trusted root certificates: hidden constant data, empty in this source. */
    private static final X509Certificate[] TRUSTED_ROOTS = new X509Certificate[0];

    /**
     * initialized, verifiedLocation and failure are read and written only through initializeOnce,
     * which is called only from the synchronized methods.
     */
    private static boolean initialized;
    private static URL verifiedLocation;
    private static Throwable failure;

    public IBMJCECCA() {
        super("IBMJCECCA", "1.0", "Security provider whose keys live in the crypto card");

        // Each entry becomes a property such as Cipher.DES mapped to
        // com.ibm.crypto.hdwrCCA.provider.DCNP; a class name containing $ names a nested class.
        register("KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator");
        register("KeyGenerator", "AES", "AESKeyGenerator");
        register("KeyGenerator", "DES", "DESKeyGenerator");
        register("KeyGenerator", "DESede", "DESedeKeyGenerator");
        register("Mac", "HmacMD2", "HmacMD2");
        register("SecretKeyFactory", "HmacSHA1", "HMACSHA1KeyFactory");
        register("Cipher", "AESKeyWrap", "AESKeyWrap");
        register("Cipher", "DESedeKeyWrap", "DESedeKeyWrap");
        register("Cipher", "DESedeTR31KeyWrap", "DESedeTR31KeyWrap");
        register("Cipher", "DES", "DCNP");
        register("KeyPairGenerator", "RSA", "RSAKeyPairGenerator");
        register("KeyPairGenerator", "RSASSA-PSS", "RSAKeyPairGenerator$PSS");
        register("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");
        register("KeyPairGenerator", "EC", "ECKeyPairGenerator");
        register("KeyFactory", "RSA", "RSAKeyFactory");
        register("KeyFactory", "RSASSA-PSS", "RSAKeyFactory$PSS");
        register("KeyFactory", "DSA", "DSAKeyFactory");
        register("KeyFactory", "EC", "ECKeyFactory");
        register("Signature", "NONEwithRSA", "DatawithRSA");
        register("Signature", "MD2withRSA", "MD2withRSA");
        register("Signature", "MD5withRSA", "MD5withRSA");
        register("Signature", "RSASSA-PSS", "RSAPSSSignature");
        register("Signature", "NONEwithDSA", "DatawithDSA");
        register("Signature", "SHA1withDSA", "SHA1withDSA");
        register("Signature", "SHA1withECDSA", "SHA1withECDSA");
        register("AlgorithmParameters", "DES", "DESParameters");
        register("AlgorithmParameters", "DESede", "DESedeParameters");
        register("AlgorithmParameters", "DSA", "DSAParameters");
        register("AlgorithmParameters", "OAEP", "OAEPParameters");
        register("AlgorithmParameters", "PBE", "PBEParameters");
        register("AlgorithmParameters", "PBMParameters", "PBMParameters");
        register("AlgorithmParameters", "RSASSA-PSS", "PSSParameters");
        register("AlgorithmParameters", "EC", "ECParameters");
        register("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");
        register("AlgorithmParameterGenerator", "EC", "ECParameterGenerator");
        register("SecureRandom", "SecureRandom", "SecureRandom");
        register("SecureRandom", "SecureRandomWithCache", "SecureRandomWithCache");
        register("CertificateFactory", "X.509", "X509Factory");
    }

    private void register(String type, String algorithm, String className) {
        put(type + "." + algorithm, PACKAGE + className);
    }

    /**
     * Reads the card's capabilities and verifies the provider's own JAR, once; refuses on every call
     * while the provider is unverified.
     */
    static synchronized void ensureInitialized() {
        initializeOnce();
        // A null location means initialisation failed; the recorded cause is attached to the
        // exception thrown on this and every later call, since initialisation is not retried.
        if (verifiedLocation == null) {
            throw new SecurityException("The provider IBMJCECCA is not verified", failure);
        }
    }

    /** True only once the provider verified itself, and for a class of the verified JAR. */
    static synchronized boolean isClassVerified(Class<?> c) {
        initializeOnce();
        // Compares code source locations, so a class from another location, or one with no code
        // source, gives false.
        return verifiedLocation != null && verifiedLocation.equals(locationOf(c));
    }

    private static void initializeOnce() {
        if (initialized) {
            return;
        }
        // Set before the work is attempted, so a failure is recorded once and never retried.
        initialized = true;
        URL location = locationOf(IBMJCECCA.class);
        try {
            // The HardwareCapabilities constructor runs for its effect; anything it throws skips
            // the JAR check and is recorded as the failure.
            new HardwareCapabilities();
            new JarSignatureVerifier(location).verify(TRUSTED_ROOTS);
            // Reached only when both steps complete without throwing.
            verifiedLocation = location;
        } catch (Exception | Error e) {
            verifiedLocation = null;
            failure = e;
        }
    }

    private static URL locationOf(Class<?> c) {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        // A class whose protection domain has no code source yields null, which never equals a
        // verified location.
        return source == null ? null : source.getLocation();
    }
}
