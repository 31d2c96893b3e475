/*
 * Replacement of the outside PKCS#11 provider's RSA private key
 * (com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey): an RSA private key on a PKCS#11 token.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import java.security.interfaces.RSAPrivateKey;

public abstract class PKCS11RSAPrivateKey extends PKCS11PrivateKey implements RSAPrivateKey {
    private static final long serialVersionUID = 1L;

    protected PKCS11RSAPrivateKey(PKCS11Object object) {
        super(object);
    }
}
