/*
 * Replacement of the outside class com.ibm.security.x509.AlgIdRSA: the rsaEncryption
 * AlgorithmIdentifier (NULL parameters).
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

public class AlgIdRSA extends AlgorithmId {
    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(oid("RSA"), new byte[] {DerValue.tag_Null, 0});
    }
}
