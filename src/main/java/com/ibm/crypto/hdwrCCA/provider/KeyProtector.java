/*
 * Encrypts key material under a password with a PBE cipher (PBEWithMD5AndTripleDESCipher) and
 * decrypts it again, in two pairs: sealBytes/unsealBytes turn raw bytes into a
 * SealedTokenForKeyProtector and back, while sealKey/unsealKey serialize a Key into a SealedObject
 * and back. Each seal call draws a fresh 8-byte salt, uses 200000 iterations and stores those
 * parameters with the result, so the matching unseal call needs only the same password. The
 * password array given to the constructor is shared by all four methods. Tracing goes through the
 * optional static debug object, and most labels and names come from the string table built once at
 * class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class KeyProtector
{
    private static final int SALT_LEN       = 20;

    private static final int DIGEST_LEN     = 20;

    private char[] password;

    private byte[] passwdBytes;

    /**
     * Looked up by name in the static initializer and handed to each CipherForKeyProtector that
     * sealKey and unsealKey build.
     */
    private static Provider provider;

    /**
     * May be null, so every trace call is guarded by a null check.
     */
    private static Debug debug;

    private static String className;

    private static final String[] strings;

    static
    {
        // Decode the masked string table: two packed blocks, each a run of
        // length-prefixed parts XOR-masked with the block key and a 7-value cycle.
        String[] decoded = new String[23];
        // Number of strings decoded so far, which is also the next free slot in the 23-entry
        // table.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first part in the block; every later part takes its length from the char
        // just before its text.
        int partLength = 12;
        // Starts at -1 because the loop increments pos before each substring, so the first part
        // begins at offset 0.
        int pos = -1;
        int key = 20;
        boolean secondBlock = false;
        while (true)
            {
                // Steps past the length char read at the end of the previous pass, so the part's
                // text starts right after it.
                pos++;
                char[] chars = packed.substring(pos, pos + partLength).toCharArray();
                int index = 0;
                do
                    {
                        int mask;
                        // The mask repeats every seven chars, so index 7 uses the same mask as
                        // index 0 and index 8 the same as index 1.
                        switch (index % 7)
                            {
                            case 0:
                                mask = 111;
                                break;
                            case 1:
                                mask = 116;
                                break;
                            case 2:
                                mask = 25;
                                break;
                            case 3:
                                mask = 21;
                                break;
                            case 4:
                                mask = 12;
                                break;
                            case 5:
                                mask = 21;
                                break;
                            default:
                                mask = 68;
                                break;
                            }
                        chars[index] = (char)(chars[index] ^ (key ^ mask));
                        index++;
                    }
                while (index < chars.length);
                // Interning lets equal decoded strings share one instance.
                decoded[count++] = new String(chars).intern();
                pos += partLength;
                if (pos < packedLength)
                    {
                        // The char at pos gives the length of the next part, and the next pass
                        // starts one char later.
                        partLength = packed.charAt(pos);
                        continue;
                    }
                // When the first block is used up the loop resets for the second, and the second
                // ending stops the loop.
                if (secondBlock)
                    {
                        break;
                    }
                packed = "";
                packedLength = packed.length();
                // The second block starts with a 31-char part and uses block key 100 instead of
                // 20.
                partLength = 31;
                pos = -1;
                key = 100;
                secondBlock = true;
            }
        strings = decoded;
        // The provider, the debug channel and the class name used in every trace call are all read
        // from fixed slots of the table.
        provider = Security.getProvider(strings[7]);
        debug = Debug.getInstance(strings[17]);
        className = strings[8];
    }

    KeyProtector(char[] password)
    {
        try
            {
                if (debug != null)
                    {
                        debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
                    }
                // A null password is rejected at construction, so the seal and unseal methods can
                // rely on a non-null array.
                if (!(password != null))
                    {
                        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[2]);
                        throw new IllegalArgumentException(strings[16]);
                    }
                // Stores the caller's array itself, not a copy, so changes the caller makes to it
                // later also change what later seal and unseal calls use.
                this.password = password;
                if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
            }
        catch (IllegalArgumentException e)
            {
                throw e;
            }
    }

    @Override
    protected void finalize()
    {
        try
            {
                if (debug != null)
                    {
                        debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
                    }
                // Zeroes passwdBytes when the object is finalized, if it is set; the password char
                // array is left unchanged.
                if (passwdBytes != null)
                    {
                        Arrays.fill(passwdBytes, (byte)0);
                        this.passwdBytes = null;
                    }
                if (debug != null)
                    {
                        debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
                    }
            }
        catch (IllegalArgumentException e)
            {
                throw e;
            }
    }

    SealedTokenForKeyProtector sealBytes(byte[] encodedKey)
    throws Exception
    {
        try
            {
                if (debug != null)
                    {
                        debug.entry(Debug.TYPE_PUBLIC, className, strings[15], encodedKey);
                    }
            }
        catch (IllegalArgumentException e)
            {
                throw e;
            }

        /*
         * encrypt the key bytes into a sealed token
         */

        SecureRandom random;
        try
            {
                // Asks for a named SecureRandom algorithm and falls back to the default generator
                // if it is not available.
                random = SecureRandom.getInstance(strings[22]);
            }
        catch (NoSuchAlgorithmException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[10], e);
                random = new SecureRandom();
            }
        byte[] salt = new byte[8];
        random.nextBytes(salt);

        // create PBE parameters from salt and iteration count
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, 200000);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
        PBEKey sKey = new PBEKey(pbeKeySpec, strings[14]);
        // PBEKeySpec copies the password in its constructor, so this fill never overwrites
        // this.password, which later calls still need.
        Arrays.fill(pbeKeySpec.getPassword(), (char)0x20);

        // encrypt the key bytes
        PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
        // A null SecureRandom is passed because the salt is already fixed in pbeSpec.
        cipher.engineInit(Cipher.ENCRYPT_MODE, sKey, pbeSpec, null);

        SealedTokenForKeyProtector sealedKey;
        // Encrypts the whole array in one call, so a null encodedKey fails here with a
        // NullPointerException.
        byte[] sealedKeyBytes = cipher.engineDoFinal(encodedKey, 0, encodedKey.length);
        sealedKey = new SealedTokenForKeyProtector(sealedKeyBytes, pbeSpec);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[10], sealedKey);
        return sealedKey;
    }

    /**
     * Reverses sealBytes: it derives the key from the same password and the salt and count stored
     * in the token, then decrypts the stored bytes. Each checked crypto failure is turned into
     * UnrecoverableKeyException with only the original message, while NoSuchAlgorithmException
     * passes through unchanged.
     */
    byte[] unsealBytes(SealedTokenForKeyProtector sealedKey)
    throws UnrecoverableKeyException,
NoSuchAlgorithmException
    {
        try
            {
                if (debug != null)
                    {
                        debug.entry(Debug.TYPE_PUBLIC, className, strings[13], sealedKey);
                    }
                // Salt and iteration count come from the token, not from this instance, so each
                // token decrypts with the parameters it was sealed with.
                PBEParameterSpec pbeSpec = sealedKey.getParameterSpec();
                PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
                PBEKey sKey = new PBEKey(pbeKeySpec, strings[1]);
                Arrays.fill(pbeKeySpec.getPassword(), (char)0x20);

                // decrypt the sealed bytes
                PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
                cipher.engineInit(Cipher.DECRYPT_MODE, sKey, pbeSpec, null);
                // getEncryptedBytes is called twice, once for the data and once for its length.
                byte[] key = cipher.engineDoFinal(sealedKey.getEncryptedBytes(), 0, sealedKey.getEncryptedBytes().length);
                if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[4], key);
                return key;
            }
        catch (NoSuchPaddingException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (IllegalBlockSizeException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidParameterException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidAlgorithmParameterException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidKeyException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidKeySpecException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (BadPaddingException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[4], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
    }

    /**
     * Serializes the key and encrypts the result with a PBE cipher, using a fresh salt as in
     * sealBytes. The SealedObject records the cipher's parameters, which is where unsealKey later
     * reads the salt and count.
     */
    SealedObject sealKey(Key key)
    throws Exception
    {
        try
            {
                if (debug != null)
                    {
                        debug.entry(Debug.TYPE_PUBLIC, className, strings[19], key);
                    }
            }
        catch (IllegalArgumentException e)
            {
                throw e;
            }

        /*
         * encode the key into a SealedObject
         */

        SecureRandom random;
        try
            {
                random = SecureRandom.getInstance(strings[20]);
            }
        catch (NoSuchAlgorithmException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e);
                random = new SecureRandom();
            }
        byte[] salt = new byte[8];
        random.nextBytes(salt);

        // create PBE parameters from salt and iteration count
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, 200000);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
        PBEKey sKey = new PBEKey(pbeKeySpec, strings[14]);
        Arrays.fill(pbeKeySpec.getPassword(), (char)0x20);

        // seal key into a SealedObject
        SealedObject sealedKey;
        PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
        // Puts the PBE engine and the provider inside a Cipher, because SealedObject accepts only
        // a Cipher, not the engine class.
        Cipher cipherForEncr = new CipherForKeyProtector(cipher, provider,
        strings[14]);
        cipherForEncr.init(Cipher.ENCRYPT_MODE, sKey, pbeSpec);
        // Serialization and encryption both happen here, so a key that cannot be serialized fails
        // at this point and the exception reaches the caller through the throws Exception clause.
        sealedKey = new SealedObject(key, cipherForEncr);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18], sealedKey);
        return sealedKey;
    }

    /**
     * Reverses sealKey by rebuilding the password key, reading the PBE parameters stored in the
     * sealed object and decrypting and deserializing its content. Crypto, I/O and class-loading
     * failures all become UnrecoverableKeyException.
     */
    Key unsealKey(SealedObject sealedKey)
    throws NoSuchAlgorithmException,
UnrecoverableKeyException
    {
        SealedObjectForKeyProtector so;

        try
            {
                if (debug != null)
                    {
                        debug.entry(Debug.TYPE_PUBLIC, className, strings[9], sealedKey);
                    }
                PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
                PBEKey sKey = new PBEKey(pbeKeySpec, strings[14]);
                Arrays.fill(pbeKeySpec.getPassword(), (char)0x20);

                // unseal the SealedObject
                Key unsealedKey;
                // A plain SealedObject is first converted to SealedObjectForKeyProtector, whose
                // getParameters and getObject are used below; an object that already has that type
                // is used directly.
                if (!(sealedKey instanceof SealedObjectForKeyProtector))
                    {
                        so = new
                        SealedObjectForKeyProtector(sealedKey);
                    }
                else {
                        so = (SealedObjectForKeyProtector)sealedKey;
                    }

                // get parameters
                AlgorithmParameters params = so.getParameters();
                // With no stored parameters the salt and iteration count cannot be rebuilt, so the
                // key cannot be recovered.
                if (!(params != null))
                    {
                        if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[6], strings[12]);
                        throw new UnrecoverableKeyException(strings[21]);
                    }

                PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
                Cipher cipherForDecr = new
                CipherForKeyProtector(cipher, provider, strings[14]);
                cipherForDecr.init(Cipher.DECRYPT_MODE, sKey, params);
                // getObject decrypts and deserializes the content; if the stored object is not a
                // Key, the cast throws ClassCastException, which none of the catch blocks handle.
                unsealedKey = (Key)so.getObject(cipherForDecr);
                if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[6], unsealedKey);
                return unsealedKey;
            }
        catch (NoSuchPaddingException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (IllegalBlockSizeException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidAlgorithmParameterException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidKeyException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (InvalidKeySpecException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (BadPaddingException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (IOException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        catch (ClassNotFoundException e)
            {
                if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
    }

}
