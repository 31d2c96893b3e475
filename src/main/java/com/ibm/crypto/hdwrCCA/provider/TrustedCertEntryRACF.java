package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/** A trusted certificate entry of a key ring as RACFInputStream writes it. */
final class TrustedCertEntryRACF implements Serializable {
    private static final long serialVersionUID = 2403765340406813924L;

    String alias;
    Date date;
    String certOwner;
    Certificate cert;
}
