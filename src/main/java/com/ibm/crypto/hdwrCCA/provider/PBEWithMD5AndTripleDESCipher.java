package com.ibm.crypto.hdwrCCA.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * The password-based cipher of KeyProtector: PBE with MD5 and triple DES, done by the JDK's
 * cipher of that name in the same way as PBES2Core does its ciphers.
 */
final class PBEWithMD5AndTripleDESCipher extends PBES2Core {
    PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        super("PBEWithMD5AndTripleDES");
    }
}
