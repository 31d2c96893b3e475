package com.ibm.crypto.hdwrCCA.provider;

/**
 * The two key tokens of a generated key pair: the operational token and the paired token
 * (the same key exported under a key-encrypting key). The caller zeroes both after use.
 */
final class KeyMaterial {

    private final byte[] firstToken;
    private final byte[] secondToken;

    KeyMaterial(byte[] firstToken, byte[] secondToken) {
        this.firstToken = firstToken;
        this.secondToken = secondToken;
    }

    byte[] getFirstToken() {
        return firstToken;
    }

    byte[] getSecondToken() {
        return secondToken;
    }
}
