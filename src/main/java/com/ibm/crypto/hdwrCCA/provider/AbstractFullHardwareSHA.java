package com.ibm.crypto.hdwrCCA.provider;

abstract class AbstractFullHardwareSHA {
    /** No CPU assist for SHA is reached from here: every algorithm runs without it. */
    static boolean isSupportedByHardware(String algorithmName) {
        return false;
    }
}
