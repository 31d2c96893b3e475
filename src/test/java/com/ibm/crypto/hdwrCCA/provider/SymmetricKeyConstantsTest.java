/*
 * Checks how KeyType.fromHwType maps the hardware key types, using its second argument as the
 * fallback. It also checks that the unwrap usages and the supported usages are the same four
 * single usages. SymmetricKeyWrap relies on the CLEAR mapping to refuse an unwrapped clear key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType;
import com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage;

class SymmetricKeyConstantsTest {

    @Test
    void fromHwTypeMapsTheHardwareTypesAndGivesTheDefaultForOthers() {
        // The result ignores the default when the value maps to a type.
        assertEquals(KeyType.CKDS, KeyType.fromHwType(CCAAlgorithmParameterSpec.CKDS, KeyType.CLEAR));
        assertEquals(KeyType.CLEAR, KeyType.fromHwType(CCAAlgorithmParameterSpec.CLEAR, KeyType.CKDS));
        // PROTECTED and SECURE_INTERNAL_TOKEN both yield SECURE_INTERNAL_TOKEN.
        assertEquals(KeyType.SECURE_INTERNAL_TOKEN, KeyType.fromHwType(CCAAlgorithmParameterSpec.PROTECTED, null));
        assertEquals(KeyType.SECURE_INTERNAL_TOKEN,
                     KeyType.fromHwType(CCAAlgorithmParameterSpec.SECURE_INTERNAL_TOKEN, null));
        // Values 4 and -1 give back the passed default, which here is CLEAR or null.
        assertEquals(KeyType.CLEAR, KeyType.fromHwType((byte) 4, KeyType.CLEAR));
        assertNull(KeyType.fromHwType((byte) -1, null));
    }

    @Test
    void unwrapAndSupportedUsagesAreTheSingleKeyUsages() {
        // OP_DATA, OP_CIPHER, OP_IMPORTER and OP_EXPORTER, the set both methods must return.
        EnumSet<KeyUsage> single = EnumSet.of(KeyUsage.OP_DATA, KeyUsage.OP_CIPHER, KeyUsage.OP_IMPORTER,
                                              KeyUsage.OP_EXPORTER);
        assertEquals(single, KeyUsage.unwrapUsages());
        assertEquals(single, KeyUsage.supportedUsages());
    }
}
