/*
 * Checks that DESCipher.CardEngine gives the same bytes as SunJCE single-DES ECB in both
 * directions, and that the DESCipher constructor refuses unusable mode names.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DESCipherTest {

    @Test
    void cardEngineEnciphersEachBlockAsDesAndBack() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[] {1, 35, 69, 103, -119, -85, -51, -17}, "DES");
        // Sixteen bytes are two 8-byte DES blocks, filled with i * 17 + 3 so the two blocks
        // differ.
        byte[] plain = new byte[16];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 17 + 3);
        }
        DESCipher.CardEngine engine = new DESCipher.CardEngine();
        engine.init(key);
        byte[] sealed = new byte[16];
        engine.encrypt(plain, 0, 16, sealed, 0);
        // ECB without padding enciphers each block on its own, so equality shows the engine works
        // block by block.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
        des.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(des.doFinal(plain), sealed);
        byte[] opened = new byte[16];
        engine.decrypt(sealed, 0, 16, opened, 0);
        assertArrayEquals(plain, opened);
    }

    @Test
    void modeWithoutWholeByteUnitOfABlockIsRefused() {
        // CFB12 asks for a 12-bit unit, which is no whole byte, and OFB72 is wider than the 64-bit
        // block. GCM and a non-numeric unit are also refused.
        for (String mode : new String[] {"CFB12", "OFB72", "CFBX", "GCM"}) {
            assertThrows(NoSuchAlgorithmException.class, () -> new DESCipher(mode, "NoPadding"), mode);
        }
    }
}
