/*
 * Generates AES secret keys for a JCE KeyGenerator in one of three ways chosen at init time: plain
 * software keys from a SecureRandom, hardware-generated key tokens from a native call, or key
 * tokens wrapped under a caller-supplied key-encrypting key. The engineInit overloads only record
 * state in instance fields (size, usage, wrapping flags, label, key-encrypting key, random
 * source). engineGenerateKey then reads those fields to pick a path, delegating to
 * generateKeyBytes or buildKeyMaterial and optionally storing the result under a label. Each
 * engineInit call resets the fields it does not set, so only the most recent init decides the next
 * key. Trace and message text comes from a static string table filled when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * AES Key Generator implementations.
 */
public final class AESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Used when no size is given, and by the spec-based init when the spec reports a size of zero.
     */
    private static final int DEFAULT_KEY_SIZE = 128;
    /**
     * Used by the spec-based init when the spec reports no key usage.
     */
    private static final SymmetricKeyConstants.KeyUsage DEFAULT_KEY_USAGE = SymmetricKeyConstants.KeyUsage.OP_DATA;

    /**
     * Both hardware modes set this to null. On the software path a null value is replaced lazily
     * by engineGenerateKey and kept for later calls.
     */
    private java.security.SecureRandom random = null;
    private int keySize = AESKeyGenerator.DEFAULT_KEY_SIZE;
    /**
     * True selects one of the two hardware paths in engineGenerateKey; false selects software
     * generation from random.
     */
    private boolean tokenWrapping = false;
    /**
     * Only read when tokenWrapping is true; always set together with keyEncryptingKey according to
     * keyUsage.
     */
    private boolean hasKeyEncryptingKey = false;
    private SymmetricKeyConstants.KeyUsage keyUsage = null;
    /**
     * generateKeyBytes clears this on a partial success; engineGenerateKey reads it once and sets
     * it back to true straight after.
     */
    private boolean exportable = true;
    /**
     * Only the hwType zero branch of the spec-based init sets this, so only keys from that branch
     * are stored under a label.
     */
    private boolean labelled = false;
    private String label = null;
    private SecretKey keyEncryptingKey = null;

    private static Debug tracer;
    private static String tracerClass;
    /**
     * Every index used below is fixed by the order in which the static block decodes the segments;
     * inserting or reordering a segment shifts all of them.
     */
    private final static String[] strings;

    static {
        // Room for eighty entries; the second decode pass starts at the slot count returned by the
        // first, so the entries fill the array consecutively.
        String[] decoded = new String[80];
        int count = decodeStrings("", 15, 76, decoded, 0);
        decodeStrings("", 17, 127, decoded, count);
        strings = decoded;
        // tracer may be null, and every trace call in the class checks for null first.
        tracer = Debug.getInstance(strings[67]);
        tracerClass = strings[24];
    }

    /*
     * The packed text holds length-prefixed segments; the first segment's length
     * is given, each following one is preceded by its length character.
     */
    private static int decodeStrings(String packed, int firstLength, int key, String[] out, int count) {
        // pos starts at -1 so the increment at the top of the loop lands on index 0 for the first
        // segment; later it steps past the length character read at the end of the previous pass.
        int segmentLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int i = 0;
            do {
                // Each character is XORed with the key combined with a position mask that repeats
                // every seven characters, so applying the same step twice restores the input.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
                i++;
            } while (i < chars.length);
            // Interning lets equal decoded texts share one String instance.
            out[count++] = new String(chars).intern();
            pos += segmentLength;
            // Stops once a segment ends at or beyond the end of the packed text. The count
            // returned is the next free slot, which the caller uses as the start for the next
            // pass.
            if (pos >= packed.length()) {
                return count;
            }
            segmentLength = packed.charAt(pos);
        }
    }

    /**
     * The result depends only on index modulo seven; for example, positions 0 and 7 both get the
     * first value.
     */
    private static int mask(int index) {
        switch (index % 7) {
            case 0: return 21;
            case 1: return 49;
            case 2: return 75;
            case 3: return 55;
            case 4: return 63;
            case 5: return 63;
            default: return 35;
        }
    }

    /**
     * Construction fails with SecurityException unless the provider reports this class as
     * verified, so no instance exists without passing that check.
     */
    public AESKeyGenerator() {
        if (!IBMJCECCA.isClassVerified(getClass())) {
            throw new SecurityException(strings[28]);
        }
    }

    /**
     * No-spec init: stores random and resets every other field to the software defaults (128-bit
     * size, no wrapping, no label, no key-encrypting key), so settings from an earlier spec-based
     * init do not carry over.
     */
    @Override
    protected void engineInit(java.security.SecureRandom random) {

        if (tracer != null) tracer.entry(Debug.TYPE_FINE,
                                         tracerClass,
                                         strings[18],
                                         random);

        // The caller's random is kept as is, even when it is null; engineGenerateKey supplies a
        // provider instance later in that case.
        this.random = random;
        this.keySize = AESKeyGenerator.DEFAULT_KEY_SIZE;
        this.tokenWrapping = false;
        this.hasKeyEncryptingKey = false;
        this.keyUsage = null;
        this.exportable = true;
        this.labelled = false;
        this.label = null;
        this.keyEncryptingKey = null;

        if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[72]);

    }

    /**
     * Accepts only a CCAAlgorithmParameterSpec and sets up one of three modes from it: secure
     * hardware type, hwType zero, or any other hwType, which falls back to software generation
     * with the given random. Size zero means 128 and a null usage means OP_DATA. After the mode is
     * chosen, the size must be 128, 192 or 256, and either hardware mode rejects a non-null
     * random.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params,
            java.security.SecureRandom random) throws InvalidAlgorithmParameterException {

        if (tracer != null) tracer.entry(Debug.TYPE_FINE,
                                         tracerClass,
                                         strings[72],
                                         params,
                                         random);

        // A null params also fails this test, so null yields InvalidAlgorithmParameterException
        // rather than a NullPointerException.
        if (!(params instanceof CCAAlgorithmParameterSpec)) {
            InvalidAlgorithmParameterException ex = 
            new InvalidAlgorithmParameterException(strings[50]);

            if (tracer != null) {
                tracer.exception(Debug.TYPE_PUBLIC,
                                 tracerClass,
                                 strings[72],
                                 ex);
                tracer.exit(Debug.TYPE_FINE,
                            tracerClass,
                            strings[72]);
            }

            throw ex;
        }

        CCAAlgorithmParameterSpec aesParams = (CCAAlgorithmParameterSpec) params;

        int keySize = aesParams.getKeySize();
        // Example: a spec reporting size 0 becomes 128, while 64 stays 64 and is rejected by the
        // size check further down.
        if ( keySize == 0  ) keySize = AESKeyGenerator.DEFAULT_KEY_SIZE;

        SymmetricKeyConstants.KeyUsage keyUsage = aesParams.getKeyUsage();
        if (keyUsage == null) keyUsage = AESKeyGenerator.DEFAULT_KEY_USAGE;

        byte hwType = aesParams.getHwType();

        byte tokenWrappingMode = aesParams.getTokenWrappingMode();

        SecretKey key2KeyEncryptingKey = aesParams.getKey2KeyEncryptingKey();

        // Only a wrapping mode of 0xa is accepted. Any other value throws RuntimeException before
        // any field of this instance has been changed.
        if (tokenWrappingMode != 0xa) {
            RuntimeException ex =
                new RuntimeException(strings[54]);

            if (null != tracer) {
                tracer.exception(Debug.TYPE_PUBLIC, tracerClass, strings[72], ex);
                tracer.exit(Debug.TYPE_FINE, tracerClass, strings[72]);
            }

            throw ex;
        }
        // Secure hardware type: the key becomes a hardware token, is never labelled, and the
        // stored random is cleared.
        if (aesParams.isSecureHwType()) {
            this.random = null;

            this.keySize = keySize;

            this.tokenWrapping = true;

            this.keyUsage = keyUsage;
            this.exportable = true;
            this.labelled = false;
            this.label = null;

            // The exporter/importer usages need a key-encrypting key, checked by checkKey, which
            // later sends engineGenerateKey to buildKeyMaterial. OP_DATA needs none and leads to
            // generateKeyBytes. Any other usage throws.
            switch (this.keyUsage) {
            case OPEX_EXPORTER_IMPORTER:
            case OPEX_IMPORTER_EXPORTER: {
                this.hasKeyEncryptingKey = true;
                this.keyEncryptingKey = checkKey(key2KeyEncryptingKey);
                break;
            }
            case OP_DATA: {
                this.hasKeyEncryptingKey = false;
                this.keyEncryptingKey = null;
                break;
            }
            default: {
                InvalidParameterException ex =
                    new InvalidParameterException(strings[27] + keyUsage);

                if (tracer != null) {
                    tracer.exception(Debug.TYPE_PUBLIC,
                                     tracerClass,
                                     strings[72],
                                     ex);
                    tracer.exit(Debug.TYPE_FINE,
                                tracerClass,
                                strings[72]);
                }

                throw ex;
            }
            }
            
            if (tracer != null) tracer.text(Debug.TYPE_PUBLIC,
                                            tracerClass,
                                            strings[72],
                                            strings[37]);
        }
        else {
            
            // hwType zero uses the same hardware generation as the secure type, but labelled is
            // set, so engineGenerateKey also stores the key under the spec's label.
            if ( hwType == 0 ) {
                // Hardware-generated key, optionally stored under a label
                this.random = null;
                
                this.keySize = keySize;

                this.tokenWrapping = true;

                this.keyUsage = keyUsage;
                this.exportable = true;
                this.labelled = true;
                this.label = aesParams.getLabel();
                
                // Same usage rules as the secure branch: exporter/importer usages need a checked
                // key-encrypting key, OP_DATA takes none, and anything else throws.
                switch (this.keyUsage) {
                case OPEX_EXPORTER_IMPORTER:
                case OPEX_IMPORTER_EXPORTER: {
                    this.hasKeyEncryptingKey = true;
                    this.keyEncryptingKey = checkKey(key2KeyEncryptingKey);
                    break;
                    }
                case OP_DATA: {
                    this.hasKeyEncryptingKey = false;
                    this.keyEncryptingKey = null;
                    break;
                    }
                default: {
                    InvalidParameterException ex =
                        new InvalidParameterException(strings[59] + keyUsage);

                    if (tracer != null) {
                        tracer.exception(Debug.TYPE_PUBLIC,
                                         tracerClass,
                                         strings[72],
                                         ex);
                        tracer.exit(Debug.TYPE_FINE,
                                    tracerClass,
                                    strings[72]);
                    }

                    throw ex;
                    }
                }
                
                if (tracer != null) {
                    String keyLabel = strings[42];
                    // A null or empty label only changes the trace text here; the label field
                    // keeps whatever the spec returned.
                    if (null != this.label && !"".equals(this.label)) keyLabel = strings[29] + this.label;
                    tracer.text(Debug.TYPE_PUBLIC, tracerClass, strings[72], (strings[33] + keyLabel));
                }
             }
             else {
                 // Any other hwType means software generation with the caller's random. Usage,
                 // wrapping, label and key-encrypting key are all cleared.
                 this.random = random;

                 this.keySize = keySize;

                 this.tokenWrapping = false;

                 this.hasKeyEncryptingKey = false;
                 this.keyUsage  = null;
                
                 this.exportable = true;
                 
                 this.labelled = false;
                 this.label = null;

                 this.keyEncryptingKey = null;
                 
                 if (tracer != null) tracer.text(Debug.TYPE_PUBLIC,
                                                 tracerClass,
                                                 strings[72],
                                                 strings[56]);
            }
        }

        // Checks the local size after zero was replaced by 128. For example, 0 passes as 128,
        // while 160 is rejected.
        if ((keySize != 128) && (keySize != 192)
                && (keySize != 256)) {
            InvalidParameterException ex = 
            new InvalidParameterException(
                    strings[47]);

            if (tracer != null) {
                tracer.exception(Debug.TYPE_PUBLIC,
                                 tracerClass,
                                 strings[72],
                                 ex);
                tracer.exit(Debug.TYPE_FINE,
                            tracerClass,
                            strings[72]);
            }

            throw ex;
        }

        // Tests the random argument, not the field. Either hardware mode refuses a caller-supplied
        // SecureRandom, while the software branch accepts one.
        if (((null != random) && this.tokenWrapping)) {
            InvalidAlgorithmParameterException ex = 
            new InvalidAlgorithmParameterException(
                strings[34]);
            if (tracer != null) {
                tracer.exception(Debug.TYPE_PUBLIC,
                                 tracerClass,
                                 strings[72],
                                 ex);
                tracer.exit(Debug.TYPE_FINE,
                            tracerClass,
                            strings[72]);
            }

            throw ex;
        }
        
        if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[72]);

    }

    /**
     * Size-only init: validates the size, resets all fields through the no-spec engineInit, then
     * applies the size.
     */
    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {

        if (tracer != null) tracer.entry(Debug.TYPE_FINE,
                                         tracerClass,
                                         strings[72],
                                         keySize,
                                         random);

        if ((keySize != 128) && (keySize != 192) && (keySize != 256)) {
            InvalidParameterException ex = 
            new InvalidParameterException(
                    strings[79]);

            if (tracer != null) {
                tracer.exception(Debug.TYPE_PUBLIC,
                                 tracerClass,
                                 strings[72],
                                 ex);
                tracer.exit(Debug.TYPE_FINE,
                            tracerClass,
                            strings[72]);
            }

            throw ex;
        }

        // This reset sets keySize back to 128, so the assignment below must come after it or the
        // requested size would be lost.
        engineInit(random);

        this.keySize = keySize;

        if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[72]);
    }

    /**
     * Checks a key-encrypting key: it must be non-null, an AESKey, and have a format other than
     * one table entry. The same key object is returned unchanged.
     */
    private final static SecretKey checkKey(SecretKey key) {
        if (tracer != null) tracer.entry(8192L,
                                         tracerClass,
                                         strings[45],
                                         key);

        if (key == null) {
            InvalidParameterException ex = 
            new InvalidParameterException(strings[1]);

            if (tracer != null) {
                tracer.exception(8192L,
                                 tracerClass,
                                 strings[2],
                                 ex);
                tracer.exit(8192L,
                            tracerClass,
                            strings[2]);
            }

            throw ex;
        }

        if (!(key instanceof AESKey)) {
            InvalidParameterException ex = 
            new InvalidParameterException(strings[10]);

            if (tracer != null) {
                tracer.exception(8192L,
                                 tracerClass,
                                 strings[2],
                                 ex);
                tracer.exit(8192L,
                            tracerClass,
                            strings[2]);
            }

            throw ex;
        }

        String format = key.getFormat();

        // Compares the format ignoring case.
        if (format.equalsIgnoreCase(strings[13])) {
            InvalidParameterException ex = 
            new InvalidParameterException(
                strings[40]);

            if (tracer != null) {
                tracer.exception(8192L,
                                 tracerClass,
                                 strings[2],
                                 ex);
                tracer.exit(8192L,
                            tracerClass,
                            strings[2]);
            }

            throw ex;
        }
        
        if (tracer != null) tracer.exit(8192L,
                                        tracerClass,
                                        strings[2],
                                        key);

        return key;
    }

    /**
     * Picks the path from the init state. Wrapping with a key-encrypting key uses
     * buildKeyMaterial. Wrapping without one uses generateKeyBytes. No wrapping generates random
     * bytes in software. Either hardware path may then store the key under the label.
     */
    @Override
    protected SecretKey engineGenerateKey() {

        if (tracer != null) tracer.entry(Debug.TYPE_FINE,
                                         tracerClass,
                                         strings[36]);

        AESKey secretKey;

        if (tokenWrapping) {
            if (hasKeyEncryptingKey) {
                // buildKeyMaterial returns two tokens. The first is passed to AESKey as the key
                // token and the second as its companion value.
                KeyMaterial km = buildKeyMaterial();

                byte[] cipheredKey = km.getFirstToken();
                byte[] mac = km.getSecondToken();

                try {
                    secretKey = new AESKey(strings[57], cipheredKey, mac);
                } catch (InvalidKeyException ex) {
                    if (tracer != null) {
                        tracer.exception(Debug.TYPE_PUBLIC,
                                         tracerClass,
                                         strings[78],
                                         ex);
                        tracer.exit(Debug.TYPE_FINE,
                                    tracerClass,
                                    strings[78]);
                    }

                    throw new RuntimeException(
                        strings[16] + ex.getMessage(), ex);
                } finally {
                    // Both token buffers are zeroed in finally, both when construction succeeds
                    // and when it throws.
                    Arrays.fill(cipheredKey, (byte) 0);
                    Arrays.fill(mac, (byte) 0);
                }

                if (labelled) {
                    try {
                        // The key is stored under the label. The reference returned by the store,
                        // together with the paired external token of the key just built, produces
                        // the key that replaces it as the result.
                        secretKey = AESKey.fromLabel(
                            SymmetricKeyUtils.storeInCkds(secretKey, this.label), secretKey.getPairedExternalToken());
                    } catch (InvalidKeyException ex) {
                        if (tracer != null) {
                            tracer.exception(Debug.TYPE_PUBLIC,
                                             tracerClass,
                                             strings[78],
                                             ex);
                            tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[78]);
                        }

                        throw new RuntimeException(
                            strings[5] + ex.getMessage(), ex);
                    }
                }

            }
            else {

                // generateKeyBytes may clear exportable, so it is read right after the call and
                // then set back to true, which makes the next call start from true.
                byte[] keyToken = generateKeyBytes();
                boolean canBeUsedOutsideSecureHW = this.exportable;
                this.exportable = true;
                try {
                    secretKey = new AESKey(strings[43], keyToken);
                    // Example: return code 8 with reason 2093 and a non-zero key leaves exportable
                    // false, so setCanBeStored(false). Return code 0 gives setCanBeStored(true).
                    secretKey.setCanBeStored(canBeUsedOutsideSecureHW);
                } catch (InvalidKeyException ex) {
                    if (tracer != null) {
                        tracer.exception(Debug.TYPE_PUBLIC,
                                         tracerClass,
                                         strings[78],
                                         ex);
                        tracer.exit(Debug.TYPE_FINE,
                                    tracerClass,
                                    strings[78]);
                    }
                    throw new RuntimeException(
                            strings[32] + ex.getMessage(), ex);
                } finally {
                    // The returned buffer is zeroed in finally, whether or not AESKey construction
                    // succeeds.
                    Arrays.fill(keyToken, (byte) 0);
                }

                if (labelled) {
                    try {
                        // Any exception from storing or rebuilding is wrapped in RuntimeException
                        // with the label in its message.
                        secretKey = AESKey.fromLabel(SymmetricKeyUtils.storeInCkds(secretKey, this.label));
                    } catch (Exception ex) {
                        if (tracer != null) {
                            tracer.exception(Debug.TYPE_PUBLIC,
                                             tracerClass,
                                             strings[78],
                                             ex);
                            tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[78]);
                        }

                        throw new RuntimeException(
                            strings[66] + this.label
                                    + strings[19] + ex.getMessage(), ex);
                    }
                }

            }

        } else {
            // A random source is obtained lazily and stored in the field, so later calls reuse it.
            // If either the algorithm or the provider lookup fails, a default SecureRandom is used
            // instead.
            if (random == null) {
                try {
                    random = java.security.SecureRandom.getInstance(
                        strings[48], strings[35]);
                } catch (NoSuchAlgorithmException nsae) {
                    if (tracer != null) tracer.exception(Debug.TYPE_PUBLIC,
                                                         tracerClass,
                                                         strings[78],
                                                         nsae);
                    random = new java.security.SecureRandom(); 
                } catch (NoSuchProviderException nspe) {
                    if (tracer != null) tracer.exception(Debug.TYPE_PUBLIC,
                                                         tracerClass,
                                                         strings[78],
                                                         nspe);
                    random = new java.security.SecureRandom(); 
                }

            }

            // Key length in bytes is keySize / 8: 128 gives 16, 192 gives 24, 256 gives 32.
            byte[] rawKeyMaterial = new byte[keySize / 8];
            random.nextBytes(rawKeyMaterial);

            try {
                secretKey = new AESKey(rawKeyMaterial);
            } catch (InvalidKeyException ex) {
                if (tracer != null) {
                    tracer.exception(Debug.TYPE_PUBLIC,
                                     tracerClass,
                                     strings[78],
                                     ex);
                    tracer.exit(Debug.TYPE_FINE,
                                tracerClass,
                                strings[78]);
                }
                // Only the message is carried over; the original exception is not attached as the
                // cause.
                throw new RuntimeException(ex.getMessage());
            } finally {
                // The raw bytes are zeroed in finally, on success and on failure.
                Arrays.fill(rawKeyMaterial, (byte) 0);
            }
        }

        if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[78],
                                        secretKey);

        return secretKey;

    }

    /**
     * Fills 64-byte buffers through one native call on an HIKM instance, passing a rule array, a
     * size-dependent count entry and a key type, and traces inputs and outputs in Base64 at the
     * finest level. Return code zero returns the clear-key buffer. Return code 8 with reason 2093
     * and a buffer that is not all zero also returns it, but clears exportable. Every other
     * outcome throws JCECCARuntimeException carrying both codes.
     */
    private byte[] generateKeyBytes() {
        
        Base64Encoder encoder = null;
        if (tracer != null) {
            tracer.entry(Debug.TYPE_FINE,
                         tracerClass,
                         strings[14]);
            // The encoder exists only when tracing, so each later use of it sits inside the same
            // tracer check.
            encoder = new Base64Encoder();
        }

        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte[] exitData = new byte[0];
        // Every output buffer is 64 bytes, and the array returned is clearKey at that length
        // whatever the key size.
        byte[] keyIdentifier = new byte[64];
        byte[] clearKeyBuffer = new byte[64];

        byte[] ruleArray = CharsetConverter.encodeString(strings[64]);
        byte[] ruleArrayCount;
        // The size selects the count entry: 256 and 192 each have their own entry, and any other
        // size, including 128, uses the third.
        if (this.keySize == 256) {            
            ruleArrayCount = CharsetConverter.encodeString(strings[68]);
        } else if (this.keySize == 192) {            
            ruleArrayCount = CharsetConverter.encodeString(strings[25]);
        } else {            
            ruleArrayCount = CharsetConverter.encodeString(strings[39]);
        }
        byte[] keyTypeString = CharsetConverter.encodeString(strings[6]);
        byte[] keyPartName = new byte[8];

        byte[] clearKey = new byte[64];

        // keyParts starts as a separate all-zero array of the same length as clearKey.
        byte[] keyParts = (byte[]) clearKey.clone();

        if (null != tracer) {
            String sx_Exit_Data = encoder.encodeBuffer(exitData);
            String sx_Key_Identifer = encoder.encodeBuffer(keyIdentifier);
            String sx_Clear_Key_Buffer = encoder.encodeBuffer(clearKeyBuffer);
            String sx_Rule_Array = encoder.encodeBuffer(ruleArray);
            String sx_Rule_Array_Count = encoder.encodeBuffer(ruleArrayCount);
            String sx_Key_Type_String = encoder.encodeBuffer(keyTypeString);
            String sx_Keypart_Name = encoder.encodeBuffer(keyPartName);
            String sx_Clear_Key = encoder.encodeBuffer(clearKey);
            String sx_Key_Parts = encoder.encodeBuffer(keyParts);
                                                    
            String msg =    strings[49] + exitDataLength.getValue()
                    + strings[31] + sx_Exit_Data
                    + strings[60] + sx_Key_Identifer
                    + strings[3] + sx_Clear_Key_Buffer
                    + strings[15] + sx_Rule_Array
                    + strings[52] + sx_Rule_Array_Count
                    + strings[38] + sx_Key_Type_String
                    + strings[55] + sx_Keypart_Name
                    + strings[74] + sx_Clear_Key
                    + strings[22] + sx_Key_Parts
                    + "\n";

            tracer.text(Debug.TYPE_FINEST,
                      tracerClass,
                      strings[75],
                      msg);
        }

        try {
            // The return, reason and exit-data-length values come back through the
            // hikmNativeInteger holders passed in.
            hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength, exitData, 
                ruleArray, ruleArrayCount, keyTypeString, keyPartName, keyIdentifier, 
                  clearKeyBuffer, clearKey, keyParts);
        } catch (IllegalArgumentException iae) {
            if (tracer != null) {
                tracer.exception(Debug.TYPE_PUBLIC,
                                 tracerClass,
                                 strings[75],
                                 iae);
                tracer.exit(Debug.TYPE_FINE,
                            tracerClass,
                            strings[75]);
            }
            // Only IllegalArgumentException is converted here, into a RuntimeException with its
            // text appended; other exceptions from the native call propagate unchanged.
            throw new RuntimeException(strings[65] + iae);
        }

        if (tracer != null) tracer.text(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[75],
                                        (strings[12] + returnCode.getValue() + strings[0] + reasonCode.getValue()));

        if (tracer != null) {
            String sx_Exit_Data = encoder.encodeBuffer(exitData);
            String sx_Key_Identifer = encoder.encodeBuffer(keyIdentifier);     
            String sx_Clear_Key_Buffer = encoder.encodeBuffer(clearKeyBuffer);
            
            String sx_Clear_Key = encoder.encodeBuffer(clearKey);
            String sx_Key_Parts = encoder.encodeBuffer(keyParts);
            
            String msg =    strings[11] + returnCode.getValue()
                    + strings[4] + reasonCode.getValue()
                    + strings[61] + exitDataLength.getValue()
                    + strings[30] + sx_Exit_Data
                    + strings[73] + sx_Key_Identifer
                    + strings[62] + sx_Clear_Key_Buffer
                    + strings[53] + sx_Clear_Key
                    + strings[23] + sx_Key_Parts
                    + "\n";
                    
            tracer.text(Debug.TYPE_FINEST, tracerClass, strings[75], msg);
        }

        // Return code zero goes straight to the return.
        if ((returnCode.getValue() != 0)) { 
            // Examples: code 8 with reason 2093 and an all-zero key throws; code 8 with any other
            // reason throws; code 4 throws whatever the reason.
            if (  (returnCode.getValue() != 8) || (reasonCode.getValue() != 2093) || isAllZero( clearKey )) {
                if (tracer != null) {
                    tracer.text(Debug.TYPE_PUBLIC,
                                tracerClass,
                                strings[75],
                                strings[51] + returnCode.getValue() + strings[63] + reasonCode.getValue());
                    tracer.exit(Debug.TYPE_FINE,
                                tracerClass,
                                strings[75]);
                }

                throw new JCECCARuntimeException(1, strings[9], strings[8] + returnCode.getValue() + strings[77] + reasonCode.getValue(),  returnCode.getValue(), reasonCode.getValue());
            }
            else {
                if (tracer != null) tracer.text(Debug.TYPE_PUBLIC,
                                                tracerClass,
                                                strings[75],
                                                strings[7] + returnCode.getValue() + strings[21] + reasonCode.getValue());
                // Return code 8 / reason 2093 with a non-zero key: the key is usable but must not be stored
                exportable = false;
            }
        }
        
        if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[75],
                                        clearKey);
                                  
        return clearKey;

    }
    
    /**
     * Builds a wrapped key token through SymmetricKeyUtils.buildKeyToken at version 2, using the
     * configured size, usage-dependent strings and the encoded key-encrypting key. It requires a
     * hardware capability and returns the token pair consumed by engineGenerateKey.
     */
    private final KeyMaterial buildKeyMaterial() {
        
        if (tracer != null) tracer.entry(8192L,
                                         tracerClass,
                                         strings[58]);

        // Throws UnsupportedOperationException when the capability is absent, before the
        // key-encrypting key is read.
        if (!HardwareCapabilities.getIsHCR7790OrLaterPresent()) {
            UnsupportedOperationException ex = 
            new UnsupportedOperationException(
                strings[69]);

            if (tracer != null) {
                tracer.exception(8192L,
                                 tracerClass,
                                 strings[71],
                                 ex);
                tracer.exit(8192L,
                            tracerClass,
                            strings[71]);
            }

            throw ex;
        }

        String keyUsage;
        String m_opt;

        // Only OPEX_EXPORTER_IMPORTER gets the first pair of strings; every other usage, including
        // OPEX_IMPORTER_EXPORTER, gets the second.
        switch (this.keyUsage) {
        case OPEX_EXPORTER_IMPORTER:
            keyUsage = strings[20];
            m_opt = strings[44];
            break;
        default:
            keyUsage = strings[17];
            m_opt = strings[76];
        }

        int version = 2;
        String identifier = strings[41];
        // Passed to buildKeyToken as null.
        byte[] m_wk = null;
        // keyEncryptingKey is non-null here because the spec-based init set it through checkKey
        // whenever it set hasKeyEncryptingKey, and only that case reaches this method.
        byte[] kek = this.keyEncryptingKey.getEncoded();
        // The encoded bytes are converted to Latin-1 only when the converter is in ISO-8859-1 mode
        // and the key has one particular format; otherwise they are passed as returned.
        if (CharsetConverter.getIso88591Mode()
				&& this.keyEncryptingKey.getFormat().equals(strings[46])) {
        	kek = CharsetConverter.convertCustomToLatin1(kek);
        }
        
        KeyMaterial result = SymmetricKeyUtils.buildKeyToken(version,
                                                 identifier,
                                                 this.keySize,
                                                 keyUsage,
                                                 m_opt,
                                                 m_wk,
                                                 kek);
        
        if (tracer != null) tracer.exit(8192L,
                                        tracerClass,
                                        strings[71],
                                        result);

        return result;
    }
    
    /**
     * Returns true only when every byte is zero. An empty array also returns true, because the
     * loop body never runs.
     */
    private final static boolean isAllZero(byte[] buf) {
        
        if (tracer != null) tracer.entry(Debug.TYPE_FINE,
                                         tracerClass,
                                         strings[70],
                                         buf);
        
        // Stops and returns false at the first non-zero byte.
        for ( int i=0; i<buf.length; i++) {
            if ( buf[i] != 0) {
                if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                                tracerClass,
                                                strings[26],
                                                false);
                return false;
                
            }
        }
        
        if (tracer != null) tracer.exit(Debug.TYPE_FINE,
                                        tracerClass,
                                        strings[26],
                                        true);
        
        return true;
    }

}
