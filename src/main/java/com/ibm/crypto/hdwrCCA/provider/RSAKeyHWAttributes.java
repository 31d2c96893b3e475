package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Attributes of an RSA key in the crypto card: the key type (0 = stored in the PKDS under a
 * label, 1 = kept in the card under a label, 2 = external token) and the key usage (3 or 4).
 */
public class RSAKeyHWAttributes implements Serializable {
    static final long serialVersionUID = 1L;

    private final byte keyType;
    private final byte keyUsage;

    public RSAKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException {
        if (keyType < 0 || keyType > 2) {
            throw new InvalidParameterException("key type " + keyType);
        }
        if (keyUsage != 3 && keyUsage != 4) {
            throw new InvalidParameterException("key usage " + keyUsage);
        }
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
