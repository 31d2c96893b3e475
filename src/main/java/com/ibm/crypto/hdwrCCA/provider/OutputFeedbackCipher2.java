/*
 * Wraps a block cipher in a chaining mode: before encryption each plaintext block is XORed with a
 * feedback register, and the register then takes the resulting ciphertext block; decryption
 * reverses this by XORing each decrypted block with the previous ciphertext. setCipher must run
 * first, because it supplies the block size and allocates the scratch and feedback buffers. init
 * then keys the inner cipher and loads the register from an IV, which is either random or taken
 * from a parameter spec. reset reloads the register from the stored IV so that a new message can
 * start, and all trace, error and name strings come from a masked table built once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class OutputFeedbackCipher2 extends SymmetricCipher
    implements FeedbackCipher
{

    @Override
    public String getFeedback()
    {
        // Entry and exit are logged only when a debug instance was obtained at class load;
        // otherwise the method just returns the table entry that is also held in feedbackName.
        if(debug != null)
        {
            Debug debug1 = debug;
            long l = com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC;
            String s = debugClassName;
            String as1[] = messages;
            debug1.entry(l, s, as1[12]);
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[26], messages[4]);
        }
        return messages[18];
    }

    void setCipher(SymmetricCipher symmetriccipher)
        throws NoSuchAlgorithmException
    {
        if(debug != null)
            debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[19], symmetriccipher);
        // A null cipher falls through to the exception below and leaves blockSize as it was; a
        // non-null cipher whose block size is zero or less overwrites blockSize and is then
        // rejected.
        if(symmetriccipher != null)
        {
            blockSize = symmetriccipher.getBlockSize();
            if(blockSize > 0)
            {
                cipher = symmetriccipher;
                // Both buffers are sized to the inner block size, for example 16 bytes for a
                // 16-byte block cipher, and are reused for every block after this.
                outputBlock = new byte[blockSize];
                feedbackRegister = new byte[blockSize];
                if(debug != null)
                    debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[24]);
                return;
            }
        }
        // The two throw branches differ only in that one logs the reason first when tracing is on.
        if(debug != null)
        {
            debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[24], messages[23]);
            throw new NoSuchAlgorithmException(messages[11]);
        } else
        {
            throw new NoSuchAlgorithmException(messages[11]);
        }
    }

    @Override
    int getBlockSize()
    {
        if(debug != null)
        {
            Debug debug1 = debug;
            long l = com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC;
            String s = debugClassName;
            String as1[] = messages;
            debug1.entry(l, s, as1[0]);
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[5], new Integer(blockSize));
        }
        // This value stays at -1, the constructor's marker, until setCipher succeeds.
        return blockSize;
    }

    @Override
    public byte[] getIV()
    {
        if(debug != null)
        {
            Debug debug1 = debug;
            long l = com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC;
            String s = debugClassName;
            String as1[] = messages;
            debug1.entry(l, s, as1[9]);
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[2], iv);
        }
        // Returns the array held by this object, not a copy; reset reads from this same array.
        return iv;
    }

    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[1], key);
        // The inner cipher is keyed before a new IV is chosen, so a key error leaves the old IV
        // and register as they were.
        cipher.init(key);
        java.security.SecureRandom securerandom = null;
        try
        {
            // A generator named in the string table is preferred; if the platform lacks it, the
            // default SecureRandom is used, so this method never fails for want of that algorithm.
            securerandom = java.security.SecureRandom.getInstance(messages[10]);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            if(debug != null)
                debug.exception(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28], nosuchalgorithmexception);
            securerandom = new java.security.SecureRandom();
        }
        // The fresh IV is exactly one block long and also seeds the feedback register, so the
        // first block of a message is chained to it.
        iv = new byte[blockSize];
        securerandom.nextBytes(iv);
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
        if(debug != null)
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec algorithmparameterspec)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
            debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28], key, algorithmparameterspec);
        // Only three spec types are accepted; a null spec or any other type reaches the final
        // branch and is rejected.
        if(algorithmparameterspec != null && (algorithmparameterspec instanceof IvParameterSpec))
        {
            iv = ((IvParameterSpec)algorithmparameterspec).getIV();
            // A plain IV spec may be 8 or 16 bytes long; blockSize bytes are copied from it into
            // the register, and the inner cipher is keyed without the spec because that spec
            // carries nothing but the IV.
            if(iv != null && (iv.length == 8 || iv.length == 16))
            {
                System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
                cipher.init(key);
            } else
            if(debug != null)
            {
                debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28], messages[27]);
                throw new InvalidAlgorithmParameterException(messages[21]);
            } else
            {
                throw new InvalidAlgorithmParameterException(messages[21]);
            }
        } else
        if(algorithmparameterspec != null && (algorithmparameterspec instanceof RC5ParameterSpec))
        {
            iv = ((RC5ParameterSpec)algorithmparameterspec).getIV();
            if(iv != null && iv.length == 8)
            {
                System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
                cipher.init(key, algorithmparameterspec);
            } else
            if(debug != null)
            {
                debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28], messages[15]);
                throw new InvalidAlgorithmParameterException(messages[29]);
            } else
            {
                throw new InvalidAlgorithmParameterException(messages[29]);
            }
        } else
        if(algorithmparameterspec != null && (algorithmparameterspec instanceof RC2ParameterSpec))
        {
            iv = ((RC2ParameterSpec)algorithmparameterspec).getIV();
            if(iv != null && iv.length == 8)
            {
                System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
                cipher.init(key, algorithmparameterspec);
            } else
            if(debug != null)
            {
                debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28], messages[7]);
                throw new InvalidAlgorithmParameterException(messages[3]);
            } else
            {
                throw new InvalidAlgorithmParameterException(messages[3]);
            }
        } else
        if(debug != null)
        {
            debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28], messages[13]);
            throw new InvalidAlgorithmParameterException(messages[30]);
        } else
        {
            throw new InvalidAlgorithmParameterException(messages[30]);
        }
        // Only the three accepted branches reach this point, and each has already stored iv and
        // loaded the register.
        if(debug != null)
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[28]);
    }

    @Override
    public void reset()
    {
        if(debug != null)
            debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[20]);
        // Requires init to have stored an IV; after this, the next block is chained to the IV
        // again, as at the start of a message.
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
        if(debug != null)
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[17]);
    }

    @Override
    void encrypt(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws IllegalBlockSizeException
    {
        // l is the end offset of the input; the loop advances a whole block at a time, so j must
        // be a multiple of blockSize or the last step reads past the data.
        int l = i + j;
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k)
            };
            debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[16], aobj);
        }
        for(; i < l; i += blockSize)
        {
            // XORing into the separate outputBlock reads the whole input block before anything is
            // written to the output, so input and output may be the same array at the same offset.
            for(int i1 = 0; i1 < blockSize; i1++)
                outputBlock[i1] = (byte)(abyte0[i1 + i] ^ feedbackRegister[i1]);

            cipher.encrypt(outputBlock, 0, blockSize, abyte1, k);
            // The ciphertext just written becomes the feedback for the next block; with an 8-byte
            // block and 16 input bytes, block two is XORed with output bytes k to k+7 before it is
            // encrypted.
            System.arraycopy(abyte1, k, feedbackRegister, 0, blockSize);
            k += blockSize;
        }

        if(debug != null)
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[8]);
    }

    @Override
    void decrypt(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws IllegalBlockSizeException
    {
        byte abyte2[] = null;
        int l = i + j;
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k)
            };
            debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[25], aobj);
        }
        // When decrypting in place with the output starting at, or up to one block before, the
        // input, the ciphertext would be overwritten before it is copied into the register. For
        // example, i=4, k=0 and blockSize 8 writes bytes 0-7 and clobbers input bytes 4-7. The
        // clone keeps the original ciphertext at the same offsets.
        if(abyte0 == abyte1 && i >= k && i - k < blockSize)
            abyte2 = (byte[])abyte0.clone();
        for(int i1 = i; i1 < l; i1 += blockSize)
        {
            // The inner cipher writes into the scratch block, so the output write that follows
            // cannot disturb this ciphertext block before it is read.
            cipher.decrypt(abyte0, i1, blockSize, outputBlock, 0);
            for(int j1 = 0; j1 < blockSize; j1++)
                abyte1[j1 + k] = (byte)(outputBlock[j1] ^ feedbackRegister[j1]);

            // The register takes the ciphertext block, not the recovered plaintext, which mirrors
            // encrypt, where it took the block the inner cipher produced.
            if(abyte2 == null)
                System.arraycopy(abyte0, i1, feedbackRegister, 0, blockSize);
            else
                System.arraycopy(abyte2, i1, feedbackRegister, 0, blockSize);
            k += blockSize;
        }

        if(debug != null)
            debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, messages[6]);
    }

    OutputFeedbackCipher2()
    {
        // A blockSize of -1 marks that no inner cipher has been set yet.
        iv = null;
        blockSize = -1;
    }

    /**
     * Scratch block that holds the XOR result in encrypt and the inner decryption result in
     * decrypt.
     */
    private byte outputBlock[];
    private byte iv[];
    /**
     * Holds the previous ciphertext block, or the IV before the first block of a message.
     */
    private byte feedbackRegister[];
    private int blockSize;
    private SymmetricCipher cipher;
    private static final String feedbackName;
    private static Debug debug;
    private static String debugClassName;
    private static final String messages[];

    static 
    {
        // Decodes the packed string table: two segments of length-prefixed chunks, each XOR-masked.
        String decoded[] = new String[31];
        // Entries are stored in order, one per chunk, and interned; the number of chunks must fit
        // the 31 slots.
        int count = 0;
        String s = "";
        int j = s.length();
        // The first chunk's length is fixed here; after each chunk, the character that follows
        // gives the length of the next, and the pre-increment at the top of the loop moves k past
        // that character.
        char i = '\f';
        int k = -1;
        int key = 93;
        boolean secondSegment = false;
        do
        {
            k++;
            char chars[] = s.substring(k, k + i).toCharArray();
            int n = 0;
            do
            {
                int mask;
                // The mask cycles through seven values by position within the chunk and is
                // combined with the current segment's key, so equal characters at different
                // positions are masked differently.
                switch(n % 7)
                {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 63;
                    break;
                case 4:
                    mask = 124;
                    break;
                case 5:
                    mask = 46;
                    break;
                default:
                    mask = 99;
                    break;
                }
                chars[n] = (char)(chars[n] ^ (key ^ mask));
                n++;
            } while(n < chars.length);
            decoded[count++] = new String(chars).intern();
            if((k += i) < j)
            {
                i = s.charAt(k);
                continue;
            }
            // When the first segment is used up, the state is reset for the second segment, with
            // its own first-chunk length and key; the end of the second segment stops decoding.
            if(secondSegment)
                break;
            s = "";
            j = s.length();
            i = '%';
            k = -1;
            key = 12;
            secondSegment = true;
        } while(true);
        // The named statics are taken from the table only after it is complete, since each of them
        // indexes into it.
        messages = decoded;
        feedbackName = messages[18];
        debug = Debug.getInstance(messages[22]);
        debugClassName = messages[14];
    }
}
