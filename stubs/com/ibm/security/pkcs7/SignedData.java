/*
 * Replacement of the outside class com.ibm.security.pkcs7.SignedData: the certificates and CRLs
 * of a PKCS#7 SignedData blob, read by the JDK's SUN certificate factory.
 */
package com.ibm.security.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData {
    private final byte[] encoded;
    private final CertificateFactory factory;

    public SignedData(byte[] encoded) throws IOException {
        this.encoded = encoded.clone();
        try {
            this.factory = CertificateFactory.getInstance("X.509", "SUN");
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The certificates, or null when there are none. */
    public X509Certificate[] getCertificates() throws CertificateException {
        X509Certificate[] certs = factory.generateCertificates(new ByteArrayInputStream(encoded))
                .toArray(new X509Certificate[0]);
        return certs.length == 0 ? null : certs;
    }

    /** The CRLs, or null when there are none. */
    public X509CRL[] getCRLs() throws CRLException {
        X509CRL[] crls = factory.generateCRLs(new ByteArrayInputStream(encoded)).toArray(new X509CRL[0]);
        return crls.length == 0 ? null : crls;
    }
}
