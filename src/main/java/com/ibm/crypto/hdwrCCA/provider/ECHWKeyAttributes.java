package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * Attributes of an EC key in the crypto card: the key type (0 = stored in the PKDS under a
 * label, 2 = external token) and the key usage (3 = signatures only, 4 = signatures and key
 * management).
 */
public class ECHWKeyAttributes implements Serializable {
    static final long serialVersionUID = 1L;

    /** Key management where the card supports EC Diffie-Hellman, else signatures only. */
    public static final byte DEFAULT_USAGE =
        HardwareCapabilities.getIsECCDiffieHellmanSupported() ? (byte) 4 : (byte) 3;

    private final byte keyType;
    private final byte keyUsage;

    public ECHWKeyAttributes(byte keyType, byte keyUsage) {
        this.keyType = keyType;
        this.keyUsage = keyUsage;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte getKeyUsage() {
        return keyUsage;
    }
}
