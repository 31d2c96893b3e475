/*
 * Implements output feedback mode over another SymmetricCipher: it repeatedly encrypts a feedback
 * register to make a keystream and XORs that keystream with the data, one unit of streamUnitBytes
 * at a time. setCipher must run first, because it fixes blockSize and allocates the register and
 * keystream buffers that init, reset, encrypt and decrypt all share. Either init method then loads
 * the register from a random or a supplied IV, and reset can restore that IV later. The register
 * is fed only from the keystream and never from the data, so encrypt and decrypt do the same steps
 * and both call the underlying cipher's encrypt.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each instance holds a mutable feedback register, so two independent streams need two instances.
 */
class OutputFeedbackCipher3 extends SymmetricCipher implements FeedbackCipher
{

    public OutputFeedbackCipher3()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
        }
    }

    /**
     * unitBytes is the number of bytes handled per feedback step; it must be positive because
     * encrypt and decrypt divide by it, and setCipher lowers it to the block size if it is larger.
     */
    public OutputFeedbackCipher3(int unitBytes) {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[28], new Integer(unitBytes));
        streamUnitBytes = unitBytes;
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
    }

    @Override
    public String getFeedback()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[27], strings[26]);
        }
        // FEEDBACK is taken from the string table decoded in the static block.
        return FEEDBACK;
    }

    void setCipher(SymmetricCipher symmetricCipher)
        throws NoSuchAlgorithmException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[20], symmetricCipher);
        // For a non-null cipher, the test stores the block size as a side effect; a null cipher or
        // a size of zero or less is rejected before any buffer is allocated.
        if(symmetricCipher == null || (blockSize = symmetricCipher.getBlockSize()) <= 0)
        {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[30], strings[11]);
            throw new NoSuchAlgorithmException(strings[21]);
        }
        cipher = symmetricCipher;
        keystream = new byte[blockSize];
        feedbackRegister = new byte[blockSize];
        // A unit can never exceed one encrypted block: a 16-byte unit over an 8-byte block becomes
        // 8, while the default 8 over a 16-byte block stays 8.
        if(streamUnitBytes > blockSize){
            streamUnitBytes = blockSize;
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[30]);
    }

    @Override
    public byte[] getIV()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[16]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[16], iv);
        }
        // Null until one of the init methods has run.
        return iv;
    }

    @Override
    public int getBlockSize()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[16], blockSize);
        }
        return blockSize;
    }

    public int getStreamUnitSize()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[23]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[16], new Integer(streamUnitBytes*8));
        }
        // Reported in bits, so the default 8-byte unit gives 64.
        return streamUnitBytes*8;
    }


    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[25], key);
        // The underlying cipher is initialized only when the key's format differs, ignoring case,
        // from a table entry; for a matching format it keeps whatever key it already had.
        if(!key.getFormat().equalsIgnoreCase(strings[17]))
            cipher.init(key);
        SecureRandom random;
        try
        {
            // A named SecureRandom algorithm is tried first, with the platform default as the
            // fallback, so a missing algorithm does not make init fail.
            random = SecureRandom.getInstance(strings[19]);
        }
        catch(NoSuchAlgorithmException e)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, strings[2], e);
            random = new SecureRandom();
        }
        byte randomBytes[] = new byte[blockSize];
        random.nextBytes(randomBytes);
        System.arraycopy(randomBytes, 0, feedbackRegister, 0, blockSize);
        // iv keeps the random array and the register gets a copy, so stepping the register leaves
        // the IV used by getIV and reset unchanged.
        iv = randomBytes;
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[2], key, params);
        if(!key.getFormat().equalsIgnoreCase(strings[7]))
            cipher.init(key);
        if(params != null && (params instanceof IvParameterSpec))
        {
            IvParameterSpec ivSpec = (IvParameterSpec)params;
            iv = ivSpec.getIV();
            // The IV must be exactly one block long; with a 16-byte block, an 8-byte IV is
            // rejected here.
            if(iv == null || iv.length != blockSize)
            {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[24] + blockSize + strings[14]);
                throw new InvalidAlgorithmParameterException(strings[9] + blockSize + strings[6]);
            }
            // Copied rather than shared, for the same reason as in init(Key).
            System.arraycopy(iv, 0, feedbackRegister, 0, feedbackRegister.length);
        } else{
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[22]);
            // A null or non-IvParameterSpec parameter is rejected; unlike init(Key), no random IV
            // is made.
            throw new InvalidAlgorithmParameterException(strings[4]);
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
    }

    @Override
    public void reset()
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
        // Rewinds the keystream to its start; iv must already have been set by an init call.
        System.arraycopy(iv, 0, feedbackRegister, 0, feedbackRegister.length);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
    }

    @Override
    void encrypt(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws IllegalBlockSizeException
    {
        // streamDiff is how many register bytes survive each step; zero means the whole register
        // is replaced by the keystream.
        int streamDiff = blockSize-streamUnitBytes;
        int inputEnd = inputOffset + inputLen;
        // Example: with blockSize 16, streamUnitBytes 8 and inputLen 20, this gives two full units
        // and a remainder of 4.
        int nFullUnits = inputLen/streamUnitBytes;
        int rem = inputLen%streamUnitBytes;

        if (debug != null) {
            Object parameters[] = { input, new Integer(inputOffset), new Integer(inputLen),
                             output, new Integer(outputOffset) };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], parameters);
        }

        // When the unit equals the block, each step uses a full keystream block and the register
        // becomes that block.
        if(streamDiff==0){
            while (nFullUnits > 0) {
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

                 for (int idx = 0; idx < streamUnitBytes; idx++) {
                    output[idx + outputOffset] = (byte)(keystream[idx] ^ input[idx + inputOffset]);
                }
                 //make the keystream the new feedback register
                 System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
                 // Offsets advance by one unit, so the input and output regions are walked in
                 // step.
                 inputOffset+=streamUnitBytes;
                 outputOffset+=streamUnitBytes;
                 nFullUnits--;
            }
            // A trailing partial unit still costs a whole block encryption and advances the
            // register by a full unit, so the next call starts on a fresh keystream block and not
            // on the unused bytes.
            if(rem > 0){
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

                for(int idx = 0; idx < rem; idx++)
                {
                    output[idx + outputOffset] = (byte)(keystream[idx] ^ input[idx + inputOffset]);
                }
                //make the keystream the new feedback register
                System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
            }


        }else{

            //copy part of FB to proper place
            //encrypt
            //XOR
            //update FB      and repeat;
            while(nFullUnits > 0){
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
                //xor the unit of plainText with keystream
                for(int idx = 0; idx < streamUnitBytes; idx++){
                    // Only the first streamUnitBytes of the keystream are used in each step.
                    output[idx+outputOffset] = (byte)(keystream[idx] ^ input[idx + inputOffset]);
                }
//              update the feedback register while also possibly shifting it
                //shift the feedback register
                System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, streamDiff);
                // After the shift above, a 16-byte register with 8-byte units has its old bytes
                // 8..15 in 0..7 and the new keystream bytes 0..7 in 8..15.
                System.arraycopy(keystream, 0, feedbackRegister, streamDiff, streamUnitBytes);

                inputOffset+= streamUnitBytes;
                outputOffset+= streamUnitBytes;
                nFullUnits--;

            }
            // As in the full-block branch, the remainder uses rem keystream bytes but shifts the
            // register by a full unit.
            if(rem > 0 ){
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
                //xor the unit of plainText with keystream
                for(int idx = 0; idx < rem; idx++){
                    output[idx+outputOffset] = (byte)(keystream[idx] ^ input[idx + inputOffset]);
                }
                //update the feedback register while also possibly shifting it
                //shift the feedback register
                System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, streamDiff);
                System.arraycopy(keystream, 0, feedbackRegister, streamDiff, streamUnitBytes);
            }
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
    }

    /**
     * Mirrors encrypt step for step; it calls the underlying cipher's encrypt because the
     * keystream depends only on the register.
     */
    @Override
    void decrypt(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws IllegalBlockSizeException
    {
        int streamDiff = blockSize-streamUnitBytes;
        int inputEnd = inputOffset + inputLen;
        // Unit and remainder counts are derived exactly as in encrypt, so the same lengths produce
        // the same keystream positions.
        int nFullUnits = inputLen/streamUnitBytes;
        int rem = inputLen%streamUnitBytes;

        if (debug != null) {
            Object parameters[] = { input, new Integer(inputOffset), new Integer(inputLen),
                                    output, new Integer(outputOffset)
                                  };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[10], parameters);
        }

        // Full-block feedback, matching the encrypt branch.
        if(streamDiff==0){
            while (nFullUnits > 0) {
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

                for (int idx = 0; idx < streamUnitBytes; idx++) {
                    output[idx + outputOffset] = (byte)(input[idx + inputOffset] ^ keystream[idx]);
                }
                //make the keystream the new feedback register
                System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);

                outputOffset+= streamUnitBytes;
                inputOffset+=streamUnitBytes;
                nFullUnits--;
            }
            // The partial last unit consumes a whole keystream block, as in encrypt.
            if (rem > 0) {
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

                for(int idx = 0; idx < rem; idx++)
                {
                    output[idx + outputOffset] = (byte)(input[idx + inputOffset] ^ keystream[idx]);
                }
                //make the keystream the new feedback register
                System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
            }
        }else{
            // Partial-block feedback, where the register shifts by one unit per step.
            while (nFullUnits > 0) {
                // encrypt the feedback;
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

                //xor
                for (int idx = 0; idx < streamUnitBytes; idx++) {
                   output[idx+outputOffset] = (byte) (input[idx+inputOffset] ^ keystream[idx]);
                }

                //update FB
                System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, streamDiff);
                // Loads the new keystream bytes into the tail of the register after the shift
                // above.
                System.arraycopy(keystream, 0, feedbackRegister, streamDiff, streamUnitBytes);

                inputOffset+=streamUnitBytes;
                outputOffset+=streamUnitBytes;
                nFullUnits--;
            }
            // Updates the register by a full unit even when only rem bytes were produced.
            if(rem > 0){
                //encrypt the feedback
                cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
               //xor
               for(int idx = 0; idx < rem; idx++)
               {
                   output[idx+outputOffset] = (byte)(input[idx+inputOffset] ^ keystream[idx]);
               }
               //update FB
               System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, streamDiff);
               System.arraycopy(keystream, 0, feedbackRegister, streamDiff, streamUnitBytes);
            }
        }



        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[31]);
    }

    /**
     * The block cipher that turns the register into keystream; it is set only by setCipher.
     */
    private SymmetricCipher cipher;
    private byte iv[] = null;
    /**
     * Scratch buffer of one block, overwritten by every encryption of the register.
     */
    private byte keystream[];
    /**
     * Current OFB state; it is allocated by setCipher and loaded by init or reset.
     */
    private byte feedbackRegister[] = null;
    /**
     * Stays -1 until setCipher succeeds.
     */
    private int blockSize = -1;
    private static final String FEEDBACK;
    /**
     * When null, every trace call in this class is skipped.
     */
    private static Debug debug;
    private static String className;
    /**
     * Shared table of messages and names, filled once by the static block.
     */
    private static final String strings[];

    /**
     * Default unit of 8 bytes, which getStreamUnitSize reports as 64 bits.
     */
    private int streamUnitBytes = 8;

    /**
     * Fills strings from packed literals in two passes before any instance can use them.
     */
    static
    {
        // Decodes the length-prefixed, xor-masked string table
        String[] decoded = new String[32];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Only the first segment of a pass uses this fixed length; later lengths are read from the
        // packed text.
        int partLength = 11;
        int pos = -1;
        int key = 13;
        boolean lastPacked = false;
        while (true)
        {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                case 0:
                    mask = 123;
                    break;

                case 1:
                    mask = 120;
                    break;

                case 2:
                    mask = 29;
                    break;

                case 3:
                    mask = 104;
                    break;

                case 4:
                    mask = 74;
                    break;

                case 5:
                    mask = 121;
                    break;

                default:
                    mask = 61;
                    break;
                }
                // Each char is XORed with key ^ mask, where the mask repeats every seven positions
                // of the segment.
                chars[index] = (char)(chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are interned and stored in the order they are decoded.
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            // The char just after a segment gives the next segment's length, and the pre-increment
            // of pos at the loop top skips over it.
            if (pos < packedLength)
            {
                partLength = packed.charAt(pos);
                continue;
            }
            // The second pass uses its own key and starting length and then ends the loop.
            if (lastPacked)
                break;
            packed = "";
            packedLength = "".length();
            partLength = 17;
            pos = -1;
            key = 86;
            lastPacked = true;
        }

        strings = decoded;
        // The feedback name, the debug handle and className all depend on the table, so they are
        // assigned only after decoding.
        FEEDBACK = strings[29];
        debug = Debug.getInstance(strings[13]);
        className = strings[1];
    }
}
