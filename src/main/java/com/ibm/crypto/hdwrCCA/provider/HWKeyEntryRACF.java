package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of a key ring as RACFInputStream writes it: the key's token sealed with
 * the key store password, the key's hardware attributes and its certificate chain.
 */
final class HWKeyEntryRACF implements Serializable {
    private static final long serialVersionUID = -1590871436474623271L;

    String alias;
    Date date;
    String certOwner;
    /** End-entity certificate first. */
    Certificate[] chain;
    int keyType;
    SealedTokenForKeyProtector encToken;
    /** RSAKeyHWAttributes, RSAPSSKeyHWAttributes or ECHWKeyAttributes. */
    Serializable keyAttribs;
    SealedTokenForKeyProtector externalKeyToken;
    SealedTokenForKeyProtector encodedPrivateKey;
}
