/*
 * Provides cipher-block-chaining over another SymmetricCipher that works on single blocks.
 * setCipher must run first: it fixes blockSize and sizes the scratch and chain buffers, which both
 * init overloads, reset, encrypt and decrypt then use. init fills iv, either with random bytes or
 * from an IvParameterSpec, and copies it into chain. encrypt and decrypt then walk the data one
 * block at a time, XORing with chain and replacing chain with the latest ciphertext block. reset
 * rewinds chain back to iv so the same IV can start a new message.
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
 * This class implements CBC Mode for the hardware SymmetricCipher classes
 */
class CipherBlockChaining2 extends SymmetricCipher implements FeedbackCipher {

    /** Current vector is an IV or last block sent/received */
    private byte[] chain;

    /** Private scratch space reused in several operations */
    private byte[] scratch;

    /** IV we were initialized with */
    private byte[] iv = null;

    /** Underlying block cipher */
    private SymmetricCipher cipher;
    /**
     * Stays -1 until setCipher reads the wrapped cipher's size; every buffer and loop in this
     * class uses this width.
     */
    private int blockSize = -1;

    /**
     * Logging calls throughout are guarded by a null check, so logging is skipped whenever
     * getInstance yields null.
     */
    private static Debug debug;
    private static String debugName;
    private static final String FEEDBACK_NAME;

    /** Debug and feedback strings, decoded at class load */
    private static final String[] __messages;

    static {
        // Holds 38 entries, which covers every index from 0 to 37 that the class reads from
        // __messages.
        String[] strings = new String[38];
        int count = 0;
        // Two encoded blobs, each a sequence of segments prefixed by their length
        String blob = "";
        int blobLength = ""
                .length();
        // The first segment of the first blob is 9 chars and is decoded with key 32; the second
        // blob starts with a 7-char segment and key 28.
        int segmentLength = 9;
        int pos = -1;
        int key = 32;
        boolean secondBlob = false;
        while (true) {
            pos++;
            String segment = blob.substring(pos, pos + segmentLength);
            char[] chars = segment.toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 20;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                // Each char is XORed with the blob key combined with one of seven masks, chosen by
                // the char's position modulo 7.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            strings[count++] = new String(chars).intern();
            pos += segmentLength;
            // The char right after a segment gives the length of the next segment, so segment
            // boundaries are read from the data itself.
            if (pos < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            // When the first blob runs out, decoding restarts on the second blob with fresh
            // settings; the loop ends only after the second blob is used up.
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            segmentLength = 7;
            pos = -1;
            key = 28;
            secondBlob = true;
        }
        __messages = strings;
        FEEDBACK_NAME = __messages[29];
        debug = Debug.getInstance(__messages[21]);
        debugName = __messages[37];
    }

    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[5],cipher);

        // Assigns blockSize as a side effect of the check, so a null cipher or a non-positive size
        // is rejected before any buffer is allocated.
        if ((cipher == null) || (blockSize = cipher.getBlockSize()) <= 0) {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC,debugName,__messages[23],__messages[11]);
            throw new NoSuchAlgorithmException(__messages[19]);
        }

        this.cipher = cipher;

        // Both buffers are one block wide; encrypt and decrypt reuse them on every call, so one
        // instance cannot serve two operations at once.
        scratch = new byte[blockSize];
        chain = new byte[blockSize];

        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[23]);

    }

    /** @see com.ibm.crypto.hdwrCCA.provider.SymmetricCipher#getBlockSize */
    @Override
    int getBlockSize() {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[16]);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[28],new Integer(blockSize));
        return blockSize;
    }

    /** @see com.ibm.crypto.hdwrCCA.provider.FeedbackCipher#getFeedback */
    @Override
    public String getFeedback() {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC,debugName, __messages[25]);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[3], __messages[31]);

        // Returns the same decoded entry that was stored in FEEDBACK_NAME.
        return __messages[29];
    }

    /**
     * Get the IV.
     * @return IV
     */
    @Override
    public byte[] getIV() {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[6]);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[7],iv);
        // Returns the stored array itself, not a copy, and it is null until one of the init
        // methods has run.
        return iv;
    }

    /**
     * @see com.ibm.crypto.hdwrCCA.provider.SymmetricCipher#init */
    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug !=  null) debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[1],key);

        // The wrapped cipher is keyed only when the key's format differs from both listed formats;
        // keys of either of those formats skip cipher.init.
        if (  !key.getFormat().equalsIgnoreCase(__messages[0])
           && !key.getFormat().equalsIgnoreCase(__messages[17])
           ) {

            cipher.init(key);
        }

        SecureRandom random = null;
        try {
            // Falls back to the default SecureRandom when the named algorithm is unavailable, so a
            // missing algorithm does not make init fail.
            random = SecureRandom.getInstance(__messages[30]);
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC,debugName,__messages[1],nsae);
            random = new SecureRandom();
        }

        iv = new byte[blockSize];
        random.nextBytes(iv);
        // chain must start equal to the IV, because the first block is XORed with chain.
        System.arraycopy(iv,0,chain,0,blockSize);

        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[1]);
    }

    /**
     * @see com.ibm.crypto.hdwrCCA.provider.SymmetricCipher#init
     */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException,InvalidAlgorithmParameterException {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugName, __messages[2],key,params);

        if (key == null) {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[9]);
	    throw new InvalidKeyException(__messages[26]);
        }

        // Applies the same format-based choice as init(Key) about whether to key the wrapped
        // cipher.
        if (  !key.getFormat().equalsIgnoreCase(__messages[12]) &&
        		!key.getFormat().equalsIgnoreCase(__messages[4]))
            cipher.init(key);

        // A null params also lands in the else branch, so this overload always requires an
        // IvParameterSpec.
        if (params != null && params instanceof IvParameterSpec) {
      	  
        	IvParameterSpec p = (IvParameterSpec) params;
            iv = p.getIV();
            // DES and DESede keys need an 8-byte IV and AES keys need 16. Any other key type is
            // only logged, and its IV length is not checked here.
            if (key instanceof DESKey || key instanceof DESedeKey)
            {
              if (iv == null || iv.length != 8) 
              {
		    if (debug != null) 
                {
			if(iv == null)
			   debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[18]);
			else
			   debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[27]+iv.length);
		    }
		    throw new InvalidAlgorithmParameterException(__messages[13]);
	      }
            }
            else if (key instanceof AESKey)
            {
	      if (iv == null || iv.length != 16)
	      {
	        if (debug != null) 
                {
                       if(iv == null)
                         debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[24]);
                       else
		         debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[8]+iv.length);
                }
                throw new InvalidAlgorithmParameterException(__messages[10]);
	      }
            }
            else {
		if (debug != null) debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[20]+key.getAlgorithm());
	    }
        } else {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC,debugName,__messages[1],__messages[15]);
	    throw new InvalidAlgorithmParameterException(__messages[32]);
	}

        // Copies exactly blockSize bytes, so for AES with blockSize 16 a 16-byte IV fills chain
        // completely.
        System.arraycopy(iv,0,chain,0,blockSize);

        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[1]);
    }

    /** @see com.ibm.crypto.hdwrCCA.provider.SymmetricCipher#reset */
    @Override
    public void reset() {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[33]);
        // Requires an init call first, since iv is null before then.
        System.arraycopy(iv,0,chain,0,blockSize);
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[22]);
    }

    /** @see com.ibm.crypto.hdwrCCA.provider.SymmetricCipher#encrypt */
    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        if (debug != null) {
		Object objs[] = {in, new Integer(inOffset), new Integer(len), out, new Integer(outOffset)};
		debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[34],objs);
	}

        // len is expected to be a multiple of blockSize, because each pass consumes one whole
        // block; for example, len 32 with blockSize 16 runs two passes.
        int end = inOffset + len;
        while (inOffset < end) {
            for (int i=0;i<blockSize;i++)
                scratch[i] = (byte) (in[i+inOffset] ^ chain[i]);

            // The XOR result sits in scratch before out is written, so encrypting in place with in
            // == out still reads each plaintext block before it is overwritten.
            cipher.encrypt(scratch, 0, blockSize, out, outOffset);
            // The new ciphertext block becomes chain, the value XORed into the next plaintext
            // block.
            System.arraycopy(out,outOffset,chain,0,blockSize);
            inOffset += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[35]);
    }

    /** @see com.ibm.crypto.hdwrCCA.provider.SymmetricCipher#decrypt */
    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        byte[] inCopy = null;
        int end = inOffset+len;
        if (debug != null) {
		Object objs[] = {in, new Integer(inOffset), new Integer(len), out, new Integer(outOffset)};
		debug.entry(Debug.TYPE_PUBLIC,debugName,__messages[36],objs);
	}

        // Overlapping in-place decryption needs the original ciphertext for chaining
        if (in == out && (inOffset >= outOffset) && ((inOffset - outOffset) < blockSize)) {
            // With inOffset 4, outOffset 0 and blockSize 8, writing out[0..7] would overwrite
            // in[4..7] before that ciphertext block is copied into chain. The clone keeps the
            // original bytes for chaining.
            inCopy = (byte[])in.clone();
        }

        while (inOffset < end) {
            // Decrypts one block into scratch, so the plaintext is formed from scratch XOR chain
            // before chain moves forward.
            cipher.decrypt(in, inOffset, blockSize, scratch, 0);
            for (int i=0;i<blockSize;i++)
                out[i+outOffset] = (byte)(scratch[i] ^ chain[i]);

            // chain must take the ciphertext block, not the plaintext just written. It comes from
            // the clone whenever in-place writes could have overwritten it.
            if (inCopy == null) {
                System.arraycopy(in,inOffset,chain,0,blockSize);
	    } else {
                System.arraycopy(inCopy,inOffset,chain,0,blockSize);
	    }

            inOffset += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC,debugName,__messages[14]);
    }
}
