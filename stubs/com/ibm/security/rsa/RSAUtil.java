/*
 * Replacement of the outside class com.ibm.security.rsa.RSAUtil: the two RSA key types and
 * their AlgorithmIdentifiers.
 */
package com.ibm.security.rsa;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

public class RSAUtil {
    public enum KeyType {
        RSA("RSA"),
        PSS("RSASSA-PSS");

        private final String algorithm;

        KeyType(String algorithm) {
            this.algorithm = algorithm;
        }

        /** The JCA name of the key algorithm. */
        public String keyAlgo() {
            return algorithm;
        }
    }

    /** rsaEncryption for RSA; id-RSASSA-PSS with the given parameters, if any, for PSS. */
    public static AlgorithmId createAlgorithmId(KeyType type, AlgorithmParameterSpec params) {
        if (type == KeyType.RSA) {
            return new AlgIdRSA();
        }
        if (params == null) {
            return new AlgorithmId(AlgorithmId.RSAPSS_oid);
        }
        try {
            AlgorithmParameters pssParams = AlgorithmParameters.getInstance(type.keyAlgo());
            pssParams.init(params);
            return new AlgorithmId(AlgorithmId.RSAPSS_oid, pssParams);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }
}
