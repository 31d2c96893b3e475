/*
 * Runs DES by pairing a mode object with a CardEngine that sends single 8-byte blocks to the card.
 * engineSetMode builds the mode around the shared engine, and each init sets the key on the engine
 * before the mode. Updates run only whole units of the mode and keep the rest in buffered, while
 * processed counts the bytes already run, so the final call can pad for the length of the whole
 * message. When decrypting with padding, at least one block is held back for the final call, which
 * removes the padding. The final call clears the held input and the count and resets a mode that
 * is a FeedbackCipher, so the next message starts fresh.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The DES cipher: a mode (ECB, CBC, PCBC, CFBn, OFBn) on the card's DES engine, with PKCS#5
 * padding or none. It keeps the input that does not fill a whole unit of the mode until more
 * comes or the final call.
 */
final class DESCipher extends CipherSpi implements DESConstants
{
    /**
     * A single engine serves every mode set on this cipher; engineSetMode hands it to each new
     * mode.
     */
    private final CardEngine engine = new CardEngine();
    private SymmetricCipher mode;
    /**
     * null means NoPadding.
     */
    private Padding padding;
    /**
     * Bytes per unit of the mode: 8 for ECB, CBC and PCBC, and n / 8 for CFBn and OFBn.
     */
    private int unitBytes = DES_BLOCK_SIZE;
    /**
     * True for DECRYPT_MODE and UNWRAP_MODE. ENCRYPT_MODE and WRAP_MODE encrypt.
     */
    private boolean decrypting;
    /**
     * Input received but not yet run, because it does not fill a unit or is held back for
     * unpadding.
     */
    private byte[] buffered = new byte[0];
    /**
     * Bytes run by updates since the last init or final call. The padding length depends on
     * processed plus the bytes still to come.
     */
    private int processed;

    DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    protected void engineSetMode(String name) throws NoSuchAlgorithmException
    {
        // Locale.ENGLISH keeps the case mapping independent of the default locale.
        String upper = name.toUpperCase(Locale.ENGLISH);
        SymmetricCipher chosen;
        int unit = DES_BLOCK_SIZE;
        if (upper.equals("ECB")) {
            chosen = new CipherWrapper();
        } else if (upper.equals("CBC")) {
            chosen = new CipherBlockChaining2();
        } else if (upper.equals("PCBC")) {
            chosen = new OutputFeedbackCipher();
        } else if (upper.startsWith("CFB") || upper.startsWith("OFB")) {
            // CFB or OFB with no number keeps a unit of one whole block. "CFB8" gives a unit of 1
            // byte and "OFB64" a unit of 8; "CFB12" (not whole bytes) and "CFB72" (more than a
            // block) are rejected.
            if (upper.length() > 3) {
                int bits;
                try {
                    // Text that is not a number after the mode name, such as "CFBX", ends as
                    // NoSuchAlgorithmException. A negative number is caught by the range check.
                    bits = Integer.parseInt(upper.substring(3));
                } catch (NumberFormatException e) {
                    throw new NoSuchAlgorithmException("unknown mode " + name);
                }
                if (bits <= 0 || bits > 8 * DES_BLOCK_SIZE || bits % 8 != 0) {
                    throw new NoSuchAlgorithmException("unit of " + name + " is no whole number of bytes of a block");
                }
                unit = bits / 8;
            }
            chosen = upper.startsWith("CFB") ? new CipherFeedbackMode(unit) : new OutputFeedbackCipher3(unit);
        } else {
            throw new NoSuchAlgorithmException("unknown mode " + name);
        }
        // The fields are replaced only after the name is accepted, so a rejected name leaves the
        // previous mode and unit in place.
        chosen.setCipher(engine);
        mode = chosen;
        unitBytes = unit;
    }

    @Override
    protected void engineSetPadding(String name) throws NoSuchPaddingException
    {
        if (name.equalsIgnoreCase("NoPadding")) {
            padding = null;
        } else if (name.equalsIgnoreCase("PKCS5Padding")) {
            padding = new BlockPadding(DES_BLOCK_SIZE);
        } else {
            throw new NoSuchPaddingException("unknown padding " + name);
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        return DES_BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        int total = buffered.length + inputLen;
        // Decryption returns the bytes held plus the new bytes as an upper bound. Encryption with
        // padding adds the padding for the whole message so far, processed + total, not only for
        // this call.
        return decrypting || padding == null ? total : total + padding.padLength(processed + total);
    }

    @Override
    protected byte[] engineGetIV()
    {
        byte[] iv = mode.getIV();
        // Returns a clone, so callers cannot change the IV held by the mode.
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        byte[] iv = mode.getIV();
        // A mode that reports no IV has no parameters to return.
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = new ProviderAlgorithmParameters(new DESParameters(), new IBMJCECCA(), "DES");
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (InvalidParameterSpecException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        decrypting = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        // This init gives no IV, so decryption in a mode that is a FeedbackCipher is refused
        // before the key is touched.
        if (decrypting && mode instanceof FeedbackCipher) {
            throw new InvalidKeyException("decryption in this mode needs the IV");
        }
        // The engine is set up first, so the card key exists before the mode starts.
        engine.init(key);
        mode.init(key);
        // Drops any input and count left from earlier use of this cipher.
        buffered = new byte[0];
        processed = 0;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // No parameters take the key-only path, including its check on decryption.
        if (params == null) {
            engineInit(opmode, key, random);
            return;
        }
        decrypting = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        engine.init(key);
        // The IV, if any, reaches the mode from params.
        mode.init(key, params);
        buffered = new byte[0];
        processed = 0;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                // Only an IV is taken from the parameters; a conversion failure becomes
                // InvalidAlgorithmParameterException.
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        byte[] data = join(input, inputOffset, inputLen);
        int n = updateLength(data.length);
        byte[] out = new byte[n];
        try {
            // engineUpdate cannot declare IllegalBlockSizeException, so a failure in the mode is
            // rethrown unchecked.
            run(data, n, out, 0);
        } catch (IllegalBlockSizeException e) {
            throw new ProviderException(e);
        }
        // The tail that was not run is held for the next call.
        buffered = Arrays.copyOfRange(data, n, data.length);
        processed += n;
        return out;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        // The size is checked before engineUpdate changes any state, so a ShortBufferException
        // leaves the cipher as it was.
        int n = updateLength(buffered.length + inputLen);
        if (output.length - outputOffset < n) {
            throw new ShortBufferException("output needs " + n + " bytes");
        }
        byte[] out = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] data = join(input, inputOffset, inputLen);
        // The held input and count are cleared before any failure can occur, so the cipher is
        // ready for a new message even if this call throws.
        buffered = new byte[0];
        int total = data.length;
        // The full message length: bytes already run plus bytes given now.
        int message = processed + total;
        processed = 0;
        if (!decrypting && padding != null) {
            int padLength = padding.padLength(message);
            data = Arrays.copyOf(data, total + padLength);
            try {
                padding.padWithLen(data, total, padLength);
            } catch (ShortBufferException e) {
                throw new ProviderException(e);
            }
            total += padLength;
        }
        // The data must fill whole units, and padded decryption also needs whole 8-byte blocks.
        // For example, CFB8 with PKCS5Padding has a unit of 1, yet a 13-byte ciphertext is still
        // rejected.
        if (total % unitBytes != 0 || (decrypting && padding != null && message % DES_BLOCK_SIZE != 0)) {
            // The mode is reset before the exception, so its feedback restarts for the next
            // message.
            resetMode();
            throw new IllegalBlockSizeException("input length " + total + " is no multiple of the unit");
        }
        byte[] out = new byte[total];
        try {
            run(data, total, out, 0);
        } finally {
            // The reset also runs when the card call fails.
            resetMode();
        }
        if (decrypting && padding != null) {
            // unpad returns the end of the plaintext, or a negative value for bad padding.
            int end = padding.unpad(out, 0, total);
            if (end < 0) {
                throw new BadPaddingException("bad padding");
            }
            out = Arrays.copyOf(out, end);
        }
        return out;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        // Called before engineDoFinal clears buffered, so the size includes the held bytes; when
        // decrypting it is an upper bound.
        int needed = engineGetOutputSize(inputLen);
        if (output.length - outputOffset < needed) {
            throw new ShortBufferException("output needs " + needed + " bytes");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    @Override
    protected int engineGetKeySize(Key key)
    {
        // The same size is reported for every key.
        return 56;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("the key has no encoding to wrap");
        }
        try {
            // The key's encoding is encrypted as one message, so with NoPadding its length must
            // fill whole units of the mode.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoded;
        try {
            // The whole wrapped key is decrypted as one message, and the key is then rebuilt
            // according to the requested type.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException(e);
        }
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY:
                return ConstructKeys.toSecretKey(encoded, wrappedKeyAlgorithm);
            case Cipher.PUBLIC_KEY:
                return ConstructKeys.toPublicKey(encoded, wrappedKeyAlgorithm);
            case Cipher.PRIVATE_KEY:
                return ConstructKeys.toPrivateKey(encoded, wrappedKeyAlgorithm);
            default:
                throw new InvalidKeyException("unknown key type " + wrappedKeyType);
        }
    }

    /**
     * How many of total bytes an update runs: whole units, less the last block when it
     * decrypts with padding, which waits for the final call.
     */
    private int updateLength(int total)
    {
        // Example: decrypting with padding and a unit of 8, a total of 20 gives 12 and then 8, so
        // 12 bytes are held; a total of 16 also runs 8 and holds the last block. Encrypting 20
        // bytes with no padding runs 16.
        int n = Math.max(total - (decrypting && padding != null ? DES_BLOCK_SIZE : 0), 0);
        return n - n % unitBytes;
    }

    /** The held input followed by the new input. */
    private byte[] join(byte[] input, int inputOffset, int inputLen)
    {
        // A copy of the held bytes with room for the new input.
        byte[] data = Arrays.copyOf(buffered, buffered.length + inputLen);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
        }
        return data;
    }

    private void run(byte[] data, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
    {
        // Empty input never reaches the mode.
        if (length == 0) {
            return;
        }
        if (decrypting) {
            mode.decrypt(data, 0, length, out, outOffset);
        } else {
            mode.encrypt(data, 0, length, out, outOffset);
        }
    }

    private void resetMode()
    {
        // Only a mode that is a FeedbackCipher has state to reset.
        if (mode instanceof FeedbackCipher) {
            ((FeedbackCipher) mode).reset();
        }
    }

    /**
     * The raw DES block engine: it sends each block with the key's token to the card. The card
     * builds the token of a clear key first; a key held under a label goes by its label.
     */
    static final class CardEngine extends SymmetricCipher
    {
        private final HIKM hikm = new HIKM();
        /**
         * The card token or label sent with every block; it is set by init.
         */
        private byte[] keyId;

        @Override
        int getBlockSize()
        {
            return DES_BLOCK_SIZE;
        }

        @Override
        byte[] getIV()
        {
            // The engine encrypts single blocks and has no IV of its own.
            return null;
        }

        @Override
        void init(Key key) throws InvalidKeyException
        {
            if (key == null) {
                throw new InvalidKeyException("no key");
            }
            // Order of use: a token, then a label, then clear key material. Each getter that
            // throws passes on to the next choice.
            if (key instanceof DESKey) {
                DESKey desKey = (DESKey) key;
                try {
                    keyId = desKey.getToken();
                    return;
                } catch (InvalidKeyException notToken) {
                    // no token: a label or key material
                }
                try {
                    keyId = desKey.getLabel();
                    // In ISO-8859-1 mode, CharsetConverter converts the label before it is sent.
                    if (CharsetConverter.getIso88591Mode()) {
                        keyId = CharsetConverter.convertCustomToLatin1Checked(keyId);
                    }
                    return;
                } catch (InvalidKeyException notLabel) {
                    // key material
                }
            }
            byte[] clearKey = key.getEncoded();
            // Clear key material must be exactly one 8-byte block.
            if (clearKey == null || clearKey.length != DES_BLOCK_SIZE) {
                throw new InvalidKeyException("no DES key");
            }
            hikmNativeInteger rc = new hikmNativeInteger(0);
            hikmNativeInteger rsn = new hikmNativeInteger(0);
            byte[] token = new byte[64];
            hikm.CSNBKTBJ(rc, rsn, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                          new hikmNativeInteger(56), clearKey, token);
            // The encoded key bytes are zeroed as soon as the card call returns, whatever its
            // result.
            Arrays.fill(clearKey, (byte) 0);
            if (rc.getValue() != 0) {
                throw new InvalidKeyException("key token build failed, rc " + rc.getValue() + " rsn " + rsn.getValue());
            }
            keyId = token;
        }

        @Override
        void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
        {
            // Parameters are ignored, because the engine uses no IV.
            init(key);
        }

        @Override
        void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException
        {
            blocks(true, in, inOffset, len, out, outOffset);
        }

        @Override
        void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException
        {
            blocks(false, in, inOffset, len, out, outOffset);
        }

        /** One card call per block, each with a zero IV: so the card's CBC is ECB. */
        private void blocks(boolean encrypt, byte[] in, int inOffset, int len, byte[] out, int outOffset)
            throws IllegalBlockSizeException
        {
            if (len % DES_BLOCK_SIZE != 0) {
                throw new IllegalBlockSizeException("input length " + len + " is no multiple of 8");
            }
            hikmNativeInteger rc = new hikmNativeInteger(0);
            hikmNativeInteger rsn = new hikmNativeInteger(0);
            // One card call per block. rc and rsn are reused, and they are checked after each
            // call.
            for (int done = 0; done < len; done += DES_BLOCK_SIZE) {
                byte[] block = Arrays.copyOfRange(in, inOffset + done, inOffset + done + DES_BLOCK_SIZE);
                byte[] result = new byte[DES_BLOCK_SIZE];
                hikmNativeInteger textLen = new hikmNativeInteger(DES_BLOCK_SIZE);
                if (encrypt) {
                    hikm.CSNBENCJ(rc, rsn, new hikmNativeInteger(0), new byte[0], keyId, textLen, block,
                                  new byte[DES_BLOCK_SIZE], new hikmNativeInteger(0), new byte[0],
                                  new hikmNativeInteger(0), new byte[18], result);
                } else {
                    hikm.CSNBDECJ(rc, rsn, new hikmNativeInteger(0), new byte[0], keyId, textLen, block,
                                  new byte[DES_BLOCK_SIZE], new hikmNativeInteger(0), new byte[0],
                                  new byte[18], result);
                }
                // A failure stops at that block; the blocks before it have already been written to
                // out.
                if (rc.getValue() != 0) {
                    throw new JCECCARuntimeException(1, "DESCipher", "DES on the card failed, rc " + rc.getValue()
                                                     + " rsn " + rsn.getValue(), rc.getValue(), rsn.getValue());
                }
                System.arraycopy(result, 0, out, outOffset + done, DES_BLOCK_SIZE);
            }
        }
    }
}
