package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;

/**
 * The provider's trace: the outside Debug with the trace types of this package.
 * getInstance gives null unless tracing is switched on (system property com.ibm.misc.Debug).
 */
final class Debug extends com.ibm.misc.Debug {
    static final long TYPE_PUBLIC = 0x1000L;
    static final long TYPE_FINE = 0x2000L;
    static final long TYPE_FINER = 0x4000L;
    static final long TYPE_FINEST = 0x10000L;

    private Debug(String name) {
        super(name);
    }

    public static Debug getInstance(String name) {
        return isTraced(name) ? new Debug(name) : null;
    }

    static String toHexString(BigInteger value) {
        return value == null ? "null" : value.toString(16);
    }
}
