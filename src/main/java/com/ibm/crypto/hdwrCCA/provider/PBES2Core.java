/*
 * Adapts a password-based cipher of the JDK to this provider's CipherSpi. Each instance holds one
 * JDK cipher of the subclass's algorithm name and passes the init, update, final and query calls
 * on to it, while mode and padding are only checked. An init call must come first: it turns the
 * given key into a PBE key of that algorithm and hands over the parameters and a source of
 * randomness. The update and final calls then run data through the same held cipher, whose state
 * they share.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password-based cipher of the key protectors (CBC, PKCS5Padding). The JDK's cipher of the
 * subclass's algorithm name does the work; the key's encoded bytes are the password.
 */
abstract class PBES2Core extends CipherSpi {
    /**
     * Names both the JDK cipher and the secret key factory in toPbeKey, so the factory makes a key
     * of the kind this cipher accepts.
     */
    private final String algorithm;
    /**
     * One cipher for each instance, made in the constructor; each init resets it, and its state
     * carries from the update calls to doFinal.
     */
    private final Cipher cipher;

    PBES2Core(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.algorithm = algorithm;
        this.cipher = Cipher.getInstance(algorithm);
    }

    /** PBES2 with the HmacSHA1 key derivation and AES-128: a random IV on encryption. */
    public static final class HmacSHA1AndAES_128 extends PBES2Core {
        public HmacSHA1AndAES_128() throws NoSuchAlgorithmException, NoSuchPaddingException {
            super("PBEWithHmacSHA1AndAES_128");
        }
    }

    /** The JDK's cipher takes only its own PBE keys: the key's bytes become the password of one. */
    private Key toPbeKey(Key key) throws InvalidKeyException {
        byte[] encoded = key.getEncoded();
        char[] password = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Masking with 0xff keeps each value unsigned: byte 0x80 (-128) becomes char 128, not
            // the sign-extended 0xFF80.
            password[i] = (char) (encoded[i] & 0xff);
        }
        try {
            // The PBEKeySpec carries only the password; salt and iteration count reach the cipher
            // through the init parameters.
            return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
        } catch (GeneralSecurityException e) {
            // A factory failure comes out as InvalidKeyException, the checked exception that every
            // init overload declares for a bad key.
            throw new InvalidKeyException(e.getMessage(), e);
        } finally {
            // Both copies of the password are overwritten whether or not the factory succeeded.
            Arrays.fill(password, ' ');
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /** The JDK's cipher fails without a source of randomness when it has to make salt or IV. */
    private static SecureRandom orDefault(SecureRandom random) {
        return random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only CBC is accepted, in any letter case; the held cipher's mode is fixed by its
        // algorithm name, so this only checks.
        if (!mode.equalsIgnoreCase("CBC")) {
            throw new NoSuchAlgorithmException("Mode not supported: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Only PKCS5Padding is accepted, in any letter case; as with the mode, the held cipher's
        // algorithm name already fixes it.
        if (!padding.equalsIgnoreCase("PKCS5Padding")) {
            throw new NoSuchPaddingException("Padding not supported: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Before any init, the JDK Cipher throws IllegalStateException here.
        return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // After an encryption init these hold the values the held cipher uses, such as a random
        // IV; a decrypting instance needs them in its own init.
        return cipher.getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher.init(opmode, toPbeKey(key), orDefault(random));
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(opmode, toPbeKey(key), params, orDefault(random));
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Same key conversion as the other init overloads, so all three give the held cipher the
        // same PBE key for the same input key.
        cipher.init(opmode, toPbeKey(key), params, orDefault(random));
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Returns the output of the whole blocks so far; a partial block stays in the held cipher
        // until the next call.
        return cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // Encryption adds the PKCS5 padding here and decryption strips it; bad padding throws
        // BadPaddingException.
        return cipher.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
