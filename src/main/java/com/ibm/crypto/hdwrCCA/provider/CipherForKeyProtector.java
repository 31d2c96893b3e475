package com.ibm.crypto.hdwrCCA.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher over a given CipherSpi, so that the key protectors can seal and unseal objects with
 * their password-based ciphers without a provider lookup.
 */
final class CipherForKeyProtector extends Cipher {
    CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String transformation) {
        super(cipherSpi, provider, transformation);
    }
}
