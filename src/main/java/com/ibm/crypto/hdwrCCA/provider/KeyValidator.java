package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Checks that a key suits a cipher and keeps its encoded bytes.
 */
abstract class KeyValidator
{
    byte[] keyBytes;

    abstract void validateKey(Key key) throws InvalidKeyException;

    abstract void validateKeyWithSpec(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException;
}
