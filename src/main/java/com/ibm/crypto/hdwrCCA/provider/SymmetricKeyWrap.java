package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * The common part of the key wrap ciphers: they wrap and unwrap keys only, so the
 * cipher operations on data are refused.
 */
abstract class SymmetricKeyWrap extends CipherSpi {

    /** State of a key wrap cipher */
    enum CipherState { UNINITIALIZED, WRAP, UNWRAP }

    /** Key type of an unwrapped key when the parameters name none */
    static final SymmetricKeyConstants.KeyType defaultKeyType =
        SymmetricKeyConstants.KeyType.SECURE_INTERNAL_TOKEN;

    /** Format of a clear key, which cannot serve as a wrapping key */
    private static final String CLEAR_KEY_FORMAT = "RAW";

    /**
     * Checks the engineInit arguments that all key wrap ciphers share.
     *
     * @exception java.lang.UnsupportedOperationException for ENCRYPT_MODE and DECRYPT_MODE
     * @exception java.security.InvalidParameterException for any other mode but WRAP_MODE and UNWRAP_MODE
     * @exception java.security.InvalidKeyException if the wrapping key is a clear key
     * @exception java.security.InvalidAlgorithmParameterException if <code>spec</code> is
     * not a <code>CCAAlgorithmParameterSpec</code>, or asks for a clear key on unwrap
     */
    void checkInitParameters(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE) {
            throw new UnsupportedOperationException("a key wrap cipher does not encrypt or decrypt data");
        }
        if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
            throw new InvalidParameterException("invalid operation mode " + opmode);
        }
        if (key == null) {
            throw new NullPointerException("the wrapping key is null");
        }
        if (CLEAR_KEY_FORMAT.equals(key.getFormat())) {
            throw new InvalidKeyException("a clear key cannot be a wrapping key");
        }
        if (spec == null) {
            return;
        }
        if (!(spec instanceof CCAAlgorithmParameterSpec)) {
            throw new InvalidAlgorithmParameterException("only a CCAAlgorithmParameterSpec is supported");
        }
        if (opmode == Cipher.UNWRAP_MODE
                && SymmetricKeyConstants.KeyType.fromHwType(((CCAAlgorithmParameterSpec) spec).getHwType(), null)
                    == SymmetricKeyConstants.KeyType.CLEAR) {
            throw new InvalidAlgorithmParameterException("an unwrapped key cannot be a clear key");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("a key wrap cipher has no mode: " + mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("a key wrap cipher has no padding: " + padding);
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("a key wrap cipher does not encrypt or decrypt data");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("a key wrap cipher does not encrypt or decrypt data");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("a key wrap cipher does not encrypt or decrypt data");
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("a key wrap cipher does not encrypt or decrypt data");
    }
}
