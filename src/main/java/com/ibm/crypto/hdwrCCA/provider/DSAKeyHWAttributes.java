package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * Attributes of a DSA key in the crypto card: the key type (0 = stored in the PKDS under a
 * label, 2 = external token) and the key usage.
 */
public class DSAKeyHWAttributes implements Serializable {
    static final long serialVersionUID = 1L;

    private final byte keyType;
    private final byte keyUsage;

    public DSAKeyHWAttributes(byte keyType, byte keyUsage) {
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
