package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher or a mode of one: it works on whole blocks, from in[inOffset] to out[outOffset].
 * A mode runs on an underlying cipher given with setCipher.
 */
abstract class SymmetricCipher
{
    abstract int getBlockSize();

    abstract byte[] getIV();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    /**
     * Sets the cipher that a mode runs on; a cipher that is no mode has none.
     */
    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException
    {
        throw new NoSuchAlgorithmException(getClass().getName() + " runs on no other cipher");
    }
}
