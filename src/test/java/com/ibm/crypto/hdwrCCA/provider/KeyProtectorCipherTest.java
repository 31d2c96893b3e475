/*
 * Tests the ciphers that protect keys with a password. The 3DES PBE cipher must agree with the JDK
 * when the key bytes are treated as the password. The PBES2 AES-128 cipher must create its IV with
 * no SecureRandom, and SealedTokenForKeyProtector must keep that IV through Java serialization.
 * SealedObjectForKeyProtector must give back the parameters it was sealed with, so a fresh cipher
 * can open it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyProtectorCipherTest {
    /**
     * The raw bytes of this key are the ASCII password, which the ciphers here read as the
     * password characters.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("ring password".getBytes(StandardCharsets.US_ASCII), "PBE");
    private static final byte[] DATA = "key token bytes".getBytes(StandardCharsets.US_ASCII);

    @Test
    void keyBytesArePasswordOfTheJdkCipher() throws Exception {
        // The 3DES PBE scheme takes an 8-byte salt, here with 20 iterations.
        PBEParameterSpec spec = new PBEParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 20);
        PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
        cipher.engineInit(Cipher.ENCRYPT_MODE, KEY, spec, null);
        byte[] sealed = cipher.engineDoFinal(DATA, 0, DATA.length);

        // The JDK derives its key from the same characters, so a successful decryption shows the
        // key bytes were used as the password.
        Cipher jdk = Cipher.getInstance("PBEWithMD5AndTripleDES");
        jdk.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES")
                .generateSecret(new PBEKeySpec("ring password".toCharArray())), spec);
        assertArrayEquals(DATA, jdk.doFinal(sealed));
    }

    @Test
    void pbes2MakesAnIvWithoutRandomAndTheTokenKeepsIt() throws Exception {
        // A 20-byte all-zero salt with 1000 iterations.
        byte[] salt = new byte[20];
        Cipher cipher = new CipherForKeyProtector(new PBES2Core.HmacSHA1AndAES_128(), new IBMJCECCA(), "PBEWithHmacSHA1AndAES_128");
        // The SecureRandom is null, yet the cipher must still create an IV, which getIV then
        // returns.
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new PBEParameterSpec(salt, 1000), null);
        byte[] sealed = cipher.doFinal(DATA);
        // The token stores the sealed bytes together with the salt, iteration count and IV, which
        // is everything the decryption needs.
        SealedTokenForKeyProtector token = new SealedTokenForKeyProtector(sealed,
                new PBEParameterSpec(salt, 1000, new IvParameterSpec(cipher.getIV())));

        // A round trip through Java serialization checks that the token keeps its parameter spec,
        // including the IV.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(token);
        }
        token = (SealedTokenForKeyProtector) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Sixteen bytes is one AES block.
        assertEquals(16, cipher.getIV().length);
        Cipher decipher = new CipherForKeyProtector(new PBES2Core.HmacSHA1AndAES_128(), new IBMJCECCA(), "PBEWithHmacSHA1AndAES_128");
        // The decipher takes its salt, count and IV only from the deserialized token, so a lost IV
        // would make the decryption fail.
        decipher.init(Cipher.DECRYPT_MODE, KEY, token.getParameterSpec(), null);
        assertArrayEquals(DATA, decipher.doFinal(token.getEncryptedBytes()));
    }

    @Test
    void sealedObjectGivesBackItsSealingParameters() throws Exception {
        Cipher cipher = new CipherForKeyProtector(new PBEWithMD5AndTripleDESCipher(), new IBMJCECCA(), "PBEWithMD5AndTripleDES");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new PBEParameterSpec(new byte[8], 20));
        // Seals the key object itself with an 8-byte zero salt and 20 iterations.
        SealedObjectForKeyProtector so = new SealedObjectForKeyProtector(new SealedObject(KEY, cipher));

        Cipher decipher = new CipherForKeyProtector(new PBEWithMD5AndTripleDESCipher(), new IBMJCECCA(), "PBEWithMD5AndTripleDES");
        decipher.init(Cipher.DECRYPT_MODE, KEY, so.getParameters());
        // SecretKeySpec equality compares the algorithm name and the key bytes.
        assertEquals(KEY, so.getObject(decipher));
    }
}
