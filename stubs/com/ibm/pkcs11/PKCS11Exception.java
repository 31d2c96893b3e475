/*
 * Replacement of the outside PKCS#11 library's exception (com.ibm.pkcs11.PKCS11Exception):
 * a request to a PKCS#11 token object that failed.
 */
package com.ibm.pkcs11;

public class PKCS11Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public PKCS11Exception(String message) {
        super(message);
    }
}
