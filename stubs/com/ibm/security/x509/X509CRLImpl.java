/*
 * Replacement of the outside class com.ibm.security.x509.X509CRLImpl: one X.509 CRL, parsed by
 * the JDK's SUN certificate factory, to which every method hands on.
 */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class X509CRLImpl extends X509CRL {
    private final X509CRL crl;

    public X509CRLImpl(byte[] encoded) throws CRLException {
        this(new ByteArrayInputStream(encoded));
    }

    /** Reads one DER CRL from the stream. */
    public X509CRLImpl(InputStream in) throws CRLException {
        try {
            // Parsing depends on the JDK's SUN provider being installed; without it the
            // constructor throws CRLException, whereas the library class parses the bytes itself.
            crl = (X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(in);
        } catch (CertificateException | NoSuchProviderException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @Override
    public Principal getIssuerDN() {
        return crl.getIssuerDN();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public String toString() {
        return crl.toString();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }
}
