package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Bytes sealed by a key protector, with the PBE parameters that sealed them. It goes into key
 * ring entries, so it keeps salt, iteration count and IV (PBEParameterSpec is not Serializable).
 */
final class SealedTokenForKeyProtector implements Serializable {
    private static final long serialVersionUID = 4790913613262145418L;

    private final byte[] encryptedBytes;
    private final byte[] salt;
    private final int iterationCount;
    private final byte[] iv;

    SealedTokenForKeyProtector(byte[] encryptedBytes, PBEParameterSpec spec) {
        this.encryptedBytes = encryptedBytes.clone();
        this.salt = spec.getSalt();
        this.iterationCount = spec.getIterationCount();
        AlgorithmParameterSpec ivSpec = spec.getParameterSpec();
        this.iv = ivSpec instanceof IvParameterSpec ? ((IvParameterSpec) ivSpec).getIV() : null;
    }

    PBEParameterSpec getParameterSpec() {
        if (iv == null) {
            return new PBEParameterSpec(salt, iterationCount);
        }
        return new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv));
    }

    byte[] getEncryptedBytes() {
        return encryptedBytes.clone();
    }
}
