/*
 * Stand-in for a record of the host's key ring service (RACF): one labelled entry of a key ring,
 * as the stand-in RACF reads it.
 */
package com.ibm.crypto.hdwrCCA.provider;

public final class RACFObject {
    private final byte[] cert;
    private final int usage;
    private final String certOwner;
    private final int keyType;
    private final byte[] key;

    RACFObject(byte[] cert, int usage, String certOwner, int keyType, byte[] key) {
        this.cert = cert;
        this.usage = usage;
        this.certOwner = certOwner;
        this.keyType = keyType;
        this.key = key;
    }

    /** DER X.509 certificate, or null. */
    public byte[] getCert() {
        return cert;
    }

    /** 2: trusted certificate; 8: certificate with private key. */
    public int getUsage() {
        return usage;
    }

    public String getCertOwner() {
        return certOwner;
    }

    public int getKeyLength() {
        return key == null ? 0 : key.length;
    }

    /** 1: PKCS#8 RSA key; 7: PKCS#8 EC key. */
    public int getKeyType() {
        return keyType;
    }

    /** PKCS#8 key, or null. */
    public byte[] getKey() {
        return key;
    }
}
