/*
 * Replacement of the outside PKCS#11 provider's private key (com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey):
 * a private key on a PKCS#11 token, which may be marked sensitive (not to be revealed).
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import java.security.PrivateKey;

public abstract class PKCS11PrivateKey extends PKCS11Key implements PrivateKey {
    private static final long serialVersionUID = 1L;

    /** PKCS#11 attribute type CKA_SENSITIVE. */
    static final int CKA_SENSITIVE = 0x103;

    protected PKCS11PrivateKey(PKCS11Object object) {
        super(object);
    }

    /** The object's CKA_SENSITIVE attribute; null where the object has none. */
    public Boolean getSensitive() {
        PKCS11Object object = getObject();
        try {
            return object == null ? null : (Boolean) object.getAttributeValue(CKA_SENSITIVE);
        } catch (PKCS11Exception e) {
            return null;
        }
    }
}
