package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * Names a key stored in the crypto card by its label (at most 64 characters).
 */
public class KeyLabelKeySpec implements KeySpec {
    private final String label;

    public KeyLabelKeySpec(String label) {
        if (label == null || label.length() > 64) {
            throw new IllegalArgumentException("label of 1 to 64 characters expected");
        }
        this.label = label;
    }

    /** The label as given. */
    public String getLabelString() {
        return label;
    }

    /** The label in the card's character set. */
    public byte[] getLabelBytes() {
        return label.getBytes(CharsetConverter.customCharset);
    }
}
