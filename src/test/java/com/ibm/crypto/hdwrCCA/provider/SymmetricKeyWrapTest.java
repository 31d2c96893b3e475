/*
 * Tests the shared initialization check of SymmetricKeyWrap through a subclass that does nothing
 * else. checkInitParameters is called directly with a card key, in every Cipher mode and with bad
 * keys and specs, and each call must either pass or throw one specific exception type. The test
 * never initializes the cipher, so the check is reached without any other engine work.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SymmetricKeyWrapTest {

    /** A wrap cipher with nothing of its own, to reach the shared check. */
    private static final class Wrap extends SymmetricKeyWrap {
        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return 0;
        }

        /**
         * The init overrides do nothing and the size methods return zero, because the test only
         * calls checkInitParameters.
         */
        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) {
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
        }

        @Override
        protected void engineInit(int opmode, Key key, java.security.AlgorithmParameters params,
                                  SecureRandom random) {
        }
    }

    /** A key on the card: its format is not the clear key format. */
    private static final SecretKey CARD_KEY = new SecretKey() {
        @Override
        public String getAlgorithm() {
            return "DESede";
        }

        @Override
        public String getFormat() {
            return "TOKEN";
        }

        @Override
        public byte[] getEncoded() {
            // The 64-byte encoding matches the length that SymmetricKeyUtilsTest expects
            // needsWrapConversion to reject.
            return new byte[64];
        }
    };

    @Test
    void checkInitParametersAcceptsOnlyWrapAndUnwrapWithACardKeyAndACardSpec() {
        Wrap wrap = new Wrap();
        // Both wrap modes pass with a null spec and a null random source.
        assertDoesNotThrow(() -> wrap.checkInitParameters(Cipher.WRAP_MODE, CARD_KEY, null, null));
        assertDoesNotThrow(() -> wrap.checkInitParameters(Cipher.UNWRAP_MODE, CARD_KEY, null, null));
        // ENCRYPT_MODE and DECRYPT_MODE are real Cipher modes, so they count as unsupported
        // operations.
        assertThrows(UnsupportedOperationException.class,
                     () -> wrap.checkInitParameters(Cipher.ENCRYPT_MODE, CARD_KEY, null, null));
        assertThrows(UnsupportedOperationException.class,
                     () -> wrap.checkInitParameters(Cipher.DECRYPT_MODE, CARD_KEY, null, null));
        // 5 is outside Cipher's modes 1 to 4, so it is treated as a bad parameter instead.
        assertThrows(InvalidParameterException.class, () -> wrap.checkInitParameters(5, CARD_KEY, null, null));
        // A null key fails with NullPointerException, not with InvalidKeyException.
        assertThrows(NullPointerException.class,
                     () -> wrap.checkInitParameters(Cipher.WRAP_MODE, null, null, null));
        // A SecretKeySpec reports the format "RAW", so a clear 24-byte key is refused even in a
        // valid mode.
        assertThrows(InvalidKeyException.class, () -> wrap.checkInitParameters(Cipher.WRAP_MODE,
                     new SecretKeySpec(new byte[24], "DESede"), null, null));
        // A non-null IvParameterSpec is refused even with a card key in wrap mode.
        assertThrows(InvalidAlgorithmParameterException.class, () -> wrap.checkInitParameters(Cipher.WRAP_MODE,
                     CARD_KEY, new IvParameterSpec(new byte[8]), null));
    }
}
