/*
 * Checks that toString(2) prints an optional data block's ID, a colon and its data after two
 * spaces of indent.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TR31OptionalDataBlockTest {

    @Test
    void optionalDataBlockPrintsItsIdAndDataIndented() {
        assertEquals("  KS: 00604B120F9292800000",
                     new TR31OptionalDataBlock("KS", "00604B120F9292800000").toString(2));
    }
}
