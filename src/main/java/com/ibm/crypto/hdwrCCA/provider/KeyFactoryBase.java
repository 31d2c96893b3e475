/*
 * Converts between label key specs and HMACKey objects for the algorithm a subclass passes to the
 * constructor; keys are never read or built from raw bytes. engineGenerateSecret turns a
 * KeyLabelKeySpec into an HMACKey, engineGetKeySpec does the reverse, and engineTranslateKey
 * accepts only an HMACKey and returns it unchanged.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Secret key factory of label keys: a KeyLabelKeySpec gives the HMACKey of that CKDS label
 * for the factory's algorithm, and an HMACKey gives back its label spec.
 */
abstract class KeyFactoryBase extends SecretKeyFactorySpi {
    private final String algorithm;

    KeyFactoryBase(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof KeyLabelKeySpec)) {
            throw new InvalidKeySpecException("Only a KeyLabelKeySpec is supported");
        }
        try {
            // Failures from HMACKey.fromString are rethrown as InvalidKeySpecException with the
            // original exception as the cause.
            return HMACKey.fromString(algorithm, ((KeyLabelKeySpec) keySpec).getLabelString());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        // isAssignableFrom accepts a request for KeyLabelKeySpec itself or any of its supertypes,
        // such as KeySpec; any other spec class is refused.
        if (!(key instanceof HMACKey) || !keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
            throw new InvalidKeySpecException("Only an HMACKey gives a KeyLabelKeySpec");
        }
        try {
            return new KeyLabelKeySpec(((HMACKey) key).getLabelString());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if (!(key instanceof HMACKey)) {
            throw new InvalidKeyException("Only an HMACKey is supported");
        }
        // The same instance is returned, with no copy or re-import.
        return key;
    }
}
