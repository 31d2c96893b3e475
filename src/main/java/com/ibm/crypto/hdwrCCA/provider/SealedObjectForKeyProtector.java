package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SealedObject;

/**
 * A SealedObject of a key protector: gives back the parameters it was sealed with, so that the
 * key protector's cipher can be set up to unseal it.
 */
final class SealedObjectForKeyProtector extends SealedObject {
    private static final long serialVersionUID = -3650226485480866989L;

    SealedObjectForKeyProtector(SealedObject sealedObject) {
        super(sealedObject);
    }

    /** The sealing parameters, under the name of the sealing algorithm; null if it had none. */
    AlgorithmParameters getParameters() throws NoSuchAlgorithmException, IOException {
        if (encodedParams == null) {
            return null;
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance(getAlgorithm());
        params.init(encodedParams);
        return params;
    }
}
