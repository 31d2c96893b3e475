/*
 * Stand-in for the card interface's integer holder: the card writes return codes, reason codes
 * and lengths back into it.
 */
package com.ibm.crypto.hdwrCCA.provider;

final class hikmNativeInteger {
    private int value;

    hikmNativeInteger(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
