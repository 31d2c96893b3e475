/*
 * Checks by length which key byte arrays SymmetricKeyUtils treats as needing conversion to a key
 * token: 16- and 32-byte arrays do, while a 64-byte array and null do not.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SymmetricKeyUtilsTest {

    @Test
    void onlyClearKeysNeedAConversionToAKeyToken() {
        assertTrue(SymmetricKeyUtils.needsWrapConversion(new byte[16]));
        assertTrue(SymmetricKeyUtils.needsUnwrapConversion(new byte[32]));
        assertFalse(SymmetricKeyUtils.needsWrapConversion(new byte[64]));
        assertFalse(SymmetricKeyUtils.needsWrapConversion(null));
    }
}
