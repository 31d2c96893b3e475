package com.ibm.crypto.hdwrCCA.provider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Constants of the symmetric keys: where a key is kept and what it may be used for.
 */
public final class SymmetricKeyConstants {

    private SymmetricKeyConstants() {
    }

    /**
     * Where a generated or unwrapped key is kept.
     */
    public enum KeyType {
        /** stored in the CKDS under a label */
        CKDS,
        /** clear key material */
        CLEAR,
        /** a key token enciphered under the card's master key */
        SECURE_INTERNAL_TOKEN;

        /**
         * Returns the key type of a hardware type code of CCAAlgorithmParameterSpec,
         * or <code>dflt</code> for an unknown code.
         */
        public static KeyType fromHwType(byte hwType, KeyType dflt) {
            switch (hwType) {
                case CCAAlgorithmParameterSpec.CKDS:
                    return CKDS;
                case CCAAlgorithmParameterSpec.CLEAR:
                    return CLEAR;
                case CCAAlgorithmParameterSpec.PROTECTED:
                case CCAAlgorithmParameterSpec.SECURE_INTERNAL_TOKEN:
                    return SECURE_INTERNAL_TOKEN;
                default:
                    return dflt;
            }
        }
    }

    /**
     * What a key may be used for. The OPEX usages are key pairs: an operational key and
     * the same key exported under a key-encrypting key.
     */
    public enum KeyUsage {
        OP_DATA,
        OP_CIPHER,
        OP_IMPORTER,
        OP_EXPORTER,
        OPEX_EXPORTER_IMPORTER,
        OPEX_IMPORTER_EXPORTER;

        private static final Set<KeyUsage> SINGLE_KEY_USAGES =
            Collections.unmodifiableSet(EnumSet.of(OP_DATA, OP_CIPHER, OP_IMPORTER, OP_EXPORTER));

        /**
         * Returns the usages a key unwrapped by DESedeKeyWrap can have.
         */
        public static Set<KeyUsage> unwrapUsages() {
            return SINGLE_KEY_USAGES;
        }

        /**
         * Returns the usages DESedeTR31KeyWrap supports: the operational single keys.
         */
        public static Set<KeyUsage> supportedUsages() {
            return SINGLE_KEY_USAGES;
        }
    }
}
