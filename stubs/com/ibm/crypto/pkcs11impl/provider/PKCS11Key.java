/*
 * Replacement of the outside PKCS#11 provider's key base (com.ibm.crypto.pkcs11impl.provider.PKCS11Key):
 * a key that is an object on a PKCS#11 token.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import java.security.Key;

public abstract class PKCS11Key implements Key {
    private static final long serialVersionUID = 1L;

    private final transient PKCS11Object object;

    protected PKCS11Key(PKCS11Object object) {
        this.object = object;
    }

    public PKCS11Object getObject() {
        return object;
    }
}
