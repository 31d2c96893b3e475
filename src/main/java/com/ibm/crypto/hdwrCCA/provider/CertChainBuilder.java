/*
 * Finds the PKIX path from one target certificate through a collection of certificates. Every
 * self-signed certificate of the collection is taken as a trust anchor, and the whole collection
 * is the store the builder searches, with revocation checking off. build must run before the
 * getters, which return null until a build succeeds. A failed build leaves the results of the
 * previous successful one in place.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certificate chain of a certificate from a collection of certificates
 * with the JDK's PKIX builder; the self-signed certificates of the collection are
 * the trust anchors.
 */
class CertChainBuilder {
	private List<? extends Certificate> intermediates;
	private X509Certificate root;

	void build(X509Certificate target, Collection<?> certs)
			throws CertificateException, InvalidAlgorithmParameterException {
		Set<TrustAnchor> anchors = new HashSet<>();
		for (Object cert : certs) {
			// Every element must be an X509Certificate; any other type throws ClassCastException
			// here.
			X509Certificate x509 = (X509Certificate) cert;
			// Self-signed is judged only by the subject being equal to the issuer; no signature is
			// checked at this step.
			if (x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
				anchors.add(new TrustAnchor(x509, null));
			}
		}
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(target);
		// When no certificate is self-signed, the anchor set is empty and this constructor throws
		// InvalidAlgorithmParameterException.
		PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
		params.setRevocationEnabled(false);
		try {
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
			PKIXCertPathBuilderResult result =
					(PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
			intermediates = result.getCertPath().getCertificates();
			root = result.getTrustAnchor().getTrustedCert();
		} catch (CertPathBuilderException | NoSuchAlgorithmException e) {
			// Both builder failures reach the caller as a CertificateException, with the original
			// exception kept as the cause.
			throw new CertificateException(e.getMessage(), e);
		}
	}

	/** The chain from the target up to, but without, the root. */
	List<? extends Certificate> getIntermediates() {
		return intermediates;
	}

	X509Certificate getRoot() {
		return root;
	}
}
