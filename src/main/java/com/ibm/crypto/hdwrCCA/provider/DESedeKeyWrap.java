/*
 * Wraps DES or DESede keys under a DESede key-encrypting key, and unwraps 64-byte wrapped tokens
 * back into DES or DESede secret keys. One of the three engineInit overloads must run first. It
 * accepts only a DESedeKey and puts the instance into WRAP state for mode 3 (Cipher.WRAP_MODE) or
 * UNWRAP state otherwise. It also resets the key type, label, no-CV flag and usage, or fills them
 * from a CCAAlgorithmParameterSpec. engineWrap and engineUnwrap refuse to run in the wrong state,
 * hand the encoded key bytes to SymmetricKeyUtils, and can store an unwrapped key with
 * storeInCkds. Messages and names come from the lookupStrings table that the static initializer
 * builds.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class DESedeKeyWrap extends SymmetricKeyWrap
{
    /**
     * Matches the 8 that engineGetBlockSize returns, the DES-family block length in bytes.
     */
    private static final int blockSize = 8;
    /**
     * Matches the 64 that engineGetOutputSize returns, which is also the exact wrapped length that
     * engineUnwrap requires.
     */
    private static final int outputSize = 64;
    /**
     * Starts as UNINITIALIZED until an engineInit call sets WRAP or UNWRAP; engineWrap needs WRAP
     * and engineUnwrap needs UNWRAP, and either throws IllegalStateException otherwise.
     */
    private CipherState cipherState;
    /**
     * Key-encrypting key recorded by engineInit after the instanceof DESedeKey check; its encoded
     * bytes are the wrapping key in both directions.
     */
    private Key key;
    /**
     * Reset to defaultKeyType on every init; when it is CKDS, engineUnwrap hands the new key to
     * storeInCkds and returns a key rebuilt from the result.
     */
    private SymmetricKeyConstants.KeyType keyType;
    /**
     * Passed to storeInCkds with the unwrapped key; null unless a parameter spec supplied one.
     */
    private String label;
    /**
     * When true, engineUnwrap builds a key token and passes it to unwrapKey; validateSpec only
     * lets this be true in unwrap mode with importer or exporter usage.
     */
    private boolean noCvKek;
    /**
     * Chooses the usage name passed to unwrapKey and whether the zero-byte check runs after
     * unwrapping; null means the default name.
     */
    private SymmetricKeyConstants.KeyUsage keyUsage;
    /**
     * Null when tracing is off, so every trace call is guarded by a null check.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Holds the 57 entries built in the static initializer; every message, algorithm name and
     * trace name is read from it by index.
     */
    private static final String[] lookupStrings;
    
    /**
     * Sets the same defaults that engineInit later resets, then makes sure the provider is
     * initialized before asking whether this class is verified. If verification fails it throws
     * SecurityException, so no usable instance is ever created.
     */
    public DESedeKeyWrap() {
        this.cipherState = CipherState.UNINITIALIZED;
        this.key = null;
        this.keyType = DESedeKeyWrap.defaultKeyType;
        this.label = null;
        this.noCvKek = false;
        this.keyUsage = null;
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[44]);
        }
        IBMJCECCA.ensureInitialized();
        if (!IBMJCECCA.isClassVerified(this.getClass())) {
            final SecurityException ex = new SecurityException(DESedeKeyWrap.lookupStrings[20]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[2], ex);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[2]);
            }
            throw ex;
        }
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[2]);
        }
    }
    
    /**
     * Always returns 8, whatever the state or key.
     */
    @Override
    protected int engineGetBlockSize() {
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[36]);
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[1], 8);
        }
        return 8;
    }
    
    /**
     * Ignores the requested input length, so asking for 16 or 0 both yield 64, the fixed size of a
     * wrapped token.
     */
    @Override
    protected int engineGetOutputSize(final int n) {
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[6], n);
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[9], 64);
        }
        return 64;
    }
    
    /**
     * Ignores the key argument and reports the policy maximum key length from
     * Cipher.getMaxAllowedKeyLength for the algorithm named by lookupStrings[3]. If that algorithm
     * is unknown, it falls back to 128.
     */
    @Override
    protected int engineGetKeySize(final Key key) {
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[37], key);
        }
        int n = 128;
        try {
            n = Cipher.getMaxAllowedKeyLength(DESedeKeyWrap.lookupStrings[3]);
        }
        catch (NoSuchAlgorithmException ex) {
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[38], ex);
            }
        }
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[38], n);
        }
        return n;
    }
    
    /**
     * Init without parameters: after the shared checks and the DESedeKey test, mode 3 gives WRAP
     * and any other mode that checkInitParameters lets through gives UNWRAP. All spec-derived
     * fields are reset, so a re-init does not keep a label or usage from a previous init.
     */
    @Override
    protected void engineInit(final int n, final Key key, final SecureRandom secureRandom) throws InvalidKeyException {
        if (DESedeKeyWrap.debug != null) {
            final Object[] array = { n, key, secureRandom };
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35], array);
        }
        try {
            this.checkInitParameters(n, key, null, secureRandom);
        }
        // no parameters are given here, so parameter errors are ignored
        catch (InvalidAlgorithmParameterException ex) {}
        // Only a DESedeKey is accepted as the key-encrypting key, although engineWrap also accepts
        // a DESKey as the key being wrapped.
        if (!(key instanceof DESedeKey)) {
            final InvalidKeyException ex2 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[27]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35], ex2);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
            }
            throw ex2;
        }
        this.cipherState = ((n == 3) ? CipherState.WRAP : CipherState.UNWRAP);
        this.key = key;
        // Clears every spec-derived field to its default because this path has no spec to supply
        // them.
        this.keyType = DESedeKeyWrap.defaultKeyType;
        this.label = null;
        this.noCvKek = false;
        this.keyUsage = null;
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
        }
    }
    
    /**
     * Unlike the overload without parameters, errors from checkInitParameters propagate here.
     * validateSpec runs only for a non-null spec and before the key type check, so a bad spec is
     * reported ahead of a bad key.
     */
    @Override
    protected void engineInit(final int n, final Key key, final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (DESedeKeyWrap.debug != null) {
            final Object[] array = { n, key, algorithmParameterSpec, secureRandom };
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[29], array);
        }
        this.checkInitParameters(n, key, algorithmParameterSpec, secureRandom);
        if (null != algorithmParameterSpec) {
            this.validateSpec(n, key, algorithmParameterSpec);
        }
        if (!(key instanceof DESedeKey)) {
            final InvalidKeyException ex = new InvalidKeyException(DESedeKeyWrap.lookupStrings[8]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35], ex);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
            }
            throw ex;
        }
        // The state and key are assigned only after every check has passed, so a failed init
        // leaves the earlier state in place.
        this.cipherState = ((n == 3) ? CipherState.WRAP : CipherState.UNWRAP);
        this.key = key;
        this.keyType = DESedeKeyWrap.defaultKeyType;
        this.label = null;
        this.noCvKek = false;
        this.keyUsage = null;
        // The spec is treated as a CCAAlgorithmParameterSpec; when it is null, the defaults set
        // just above remain.
        final CCAAlgorithmParameterSpec ccaAlgorithmParameterSpec = (CCAAlgorithmParameterSpec)algorithmParameterSpec;
        if (ccaAlgorithmParameterSpec != null) {
            // The hardware type picks the key type, with defaultKeyType passed in as the fallback.
            this.keyType = SymmetricKeyConstants.KeyType.fromHwType(ccaAlgorithmParameterSpec.getHwType(), DESedeKeyWrap.defaultKeyType);
            this.label = ccaAlgorithmParameterSpec.getLabel();
            this.noCvKek = ccaAlgorithmParameterSpec.getNoCvKEK();
            this.keyUsage = ccaAlgorithmParameterSpec.getKeyUsage();
        }
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
        }
    }
    
    /**
     * Extracts a CCAAlgorithmParameterSpec from the AlgorithmParameters, then follows the same
     * sequence as the spec overload. If extraction fails, the InvalidParameterSpecException
     * becomes the cause of an InvalidAlgorithmParameterException. Null parameters leave the spec
     * null, so only the defaults are set.
     */
    @Override
    protected void engineInit(final int n, final Key key, final AlgorithmParameters algorithmParameters, final SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (DESedeKeyWrap.debug != null) {
            final Object[] array = { n, key, algorithmParameters, secureRandom };
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35], array);
        }
        CCAAlgorithmParameterSpec ccaAlgorithmParameterSpec = null;
        if (algorithmParameters != null) {
            try {
                ccaAlgorithmParameterSpec = algorithmParameters.getParameterSpec(CCAAlgorithmParameterSpec.class);
            }
            catch (InvalidParameterSpecException ex) {
                final InvalidAlgorithmParameterException ex2 = new InvalidAlgorithmParameterException(DESedeKeyWrap.lookupStrings[24], ex);
                if (DESedeKeyWrap.debug != null) {
                    DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35], ex2);
                    DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
                }
                throw ex2;
            }
        }
        // Runs after extraction so the shared checks see the extracted spec, not the raw
        // AlgorithmParameters.
        this.checkInitParameters(n, key, ccaAlgorithmParameterSpec, secureRandom);
        if (null != ccaAlgorithmParameterSpec) {
            this.validateSpec(n, key, ccaAlgorithmParameterSpec);
        }
        if (!(key instanceof DESedeKey)) {
            final InvalidKeyException ex3 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[27]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35], ex3);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
            }
            throw ex3;
        }
        this.cipherState = ((n == 3) ? CipherState.WRAP : CipherState.UNWRAP);
        this.key = key;
        this.keyType = DESedeKeyWrap.defaultKeyType;
        this.label = null;
        this.noCvKek = false;
        this.keyUsage = null;
        if (ccaAlgorithmParameterSpec != null) {
            this.keyType = SymmetricKeyConstants.KeyType.fromHwType(ccaAlgorithmParameterSpec.getHwType(), DESedeKeyWrap.defaultKeyType);
            this.label = ccaAlgorithmParameterSpec.getLabel();
            this.noCvKek = ccaAlgorithmParameterSpec.getNoCvKEK();
            this.keyUsage = ccaAlgorithmParameterSpec.getKeyUsage();
        }
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[35]);
        }
    }
    
    /**
     * Rules for a spec, where mode 4 is Cipher.UNWRAP_MODE. With noCvKEK set, the mode must be 4,
     * the usage non-null and OP_IMPORTER or OP_EXPORTER, and the hardware type 0. Without it, a
     * usage is checked against unwrapUsages only in mode 4. For example, mode 3 with usage OP_DATA
     * passes. Failures throw InvalidParameterException, not the declared
     * InvalidAlgorithmParameterException.
     */
    private void validateSpec(final int n, final Key key, final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[28]);
        }
        final CCAAlgorithmParameterSpec ccaAlgorithmParameterSpec = (CCAAlgorithmParameterSpec)algorithmParameterSpec;
        final boolean noCvKEK = ccaAlgorithmParameterSpec.getNoCvKEK();
        final SymmetricKeyConstants.KeyUsage keyUsage = ccaAlgorithmParameterSpec.getKeyUsage();
        // The label lets passing cases in the else branch jump past the throw and reach the exit
        // trace.
        checks: {
            if (false != noCvKEK) {
                if (n != 4) {
                    final InvalidParameterException ex = new InvalidParameterException(DESedeKeyWrap.lookupStrings[49]);
                    if (DESedeKeyWrap.debug != null) {
                        DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26], ex);
                        DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26]);
                    }
                    throw ex;
                }
                if (null == keyUsage) {
                    final InvalidParameterException ex2 = new InvalidParameterException(DESedeKeyWrap.lookupStrings[13]);
                    if (DESedeKeyWrap.debug != null) {
                        DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26], ex2);
                        DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26]);
                    }
                    throw ex2;
                }
                // Any other usage, such as OP_DATA or OP_CIPHER, is rejected whenever noCvKEK is
                // set.
                if (keyUsage != SymmetricKeyConstants.KeyUsage.OP_IMPORTER && keyUsage != SymmetricKeyConstants.KeyUsage.OP_EXPORTER) {
                    final InvalidParameterException ex3 = new InvalidParameterException(DESedeKeyWrap.lookupStrings[4]);
                    if (DESedeKeyWrap.debug != null) {
                        DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26], ex3);
                        DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26]);
                    }
                    throw ex3;
                }
                if (ccaAlgorithmParameterSpec.getHwType() != 0) {
                    final InvalidParameterException ex4 = new InvalidParameterException(DESedeKeyWrap.lookupStrings[11]);
                    if (DESedeKeyWrap.debug != null) {
                        DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26], ex4);
                        DESedeKeyWrap.debug.exit(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26]);
                    }
                    throw ex4;
                }
            }
            else {
                // Passes when not unwrapping, when no usage is given, or when the usage is one of
                // the unwrap usages; only a non-null usage outside that set in mode 4 falls
                // through to the throw.
                if (n != 4 || keyUsage == null || SymmetricKeyConstants.KeyUsage.unwrapUsages().contains(keyUsage)) {
                    break checks;
                }
                final InvalidParameterException ex5 = new InvalidParameterException(DESedeKeyWrap.lookupStrings[32]);
                if (DESedeKeyWrap.debug != null) {
                    DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26], ex5);
                    DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26]);
                }
                throw ex5;
            }
        }
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[26]);
        }
    }
    
    /**
     * Checks run in a fixed order: null key, then key type, then key format, then state. Only
     * after all of them does it pass the encoded bytes to wrapKey under the name in
     * lookupStrings[40].
     */
    @Override
    protected byte[] engineWrap(final Key key) throws InvalidKeyException {
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[21], key);
        }
        if (key == null) {
            final NullPointerException ex = new NullPointerException(DESedeKeyWrap.lookupStrings[45]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16], ex);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16]);
            }
            throw ex;
        }
        // Either DES or DESede keys may be wrapped; any other SecretKey is rejected.
        if (!(key instanceof DESKey) && !(key instanceof DESedeKey)) {
            final InvalidKeyException ex2 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[39]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16], ex2);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16]);
            }
            throw ex2;
        }
        // A key whose format equals lookupStrings[14] is refused, since its encoded bytes are not
        // accepted as input to wrapKey.
        if (key.getFormat().equals(DESedeKeyWrap.lookupStrings[14])) {
            final InvalidKeyException ex3 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[41]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16], ex3);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16]);
            }
            throw ex3;
        }
        // The state is checked after the key checks, so a bad key is reported as
        // InvalidKeyException even when the instance is not in WRAP state.
        if (this.cipherState != CipherState.WRAP) {
            final IllegalStateException ex4 = new IllegalStateException(DESedeKeyWrap.lookupStrings[7]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16], ex4);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16]);
            }
            throw ex4;
        }
        final String s = DESedeKeyWrap.lookupStrings[40];
        byte[] encoded = this.key.getEncoded();
        byte[] encoded2 = key.getEncoded();
        // Both arrays are converted together, so the wrapping key and the wrapped key reach
        // wrapKey in the same encoding.
        if (CharsetConverter.getIso88591Mode()) {
            encoded = CharsetConverter.convertCustomToLatin1Checked(encoded);
            encoded2 = CharsetConverter.convertCustomToLatin1Checked(encoded2);
        }
        // The key being wrapped comes before the key-encrypting key in the argument order.
        final byte[] wrapped = SymmetricKeyUtils.wrapKey(s, encoded2, encoded);
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[16], wrapped);
        }
        return wrapped;
    }
    
    /**
     * Validates the input in this order: non-null bytes, an algorithm name matching one of four
     * lookup names ignoring case, a key type of 3 (Cipher.SECRET_KEY), exactly 64 bytes, then
     * UNWRAP state. It then unwraps under the recorded usage, optionally rejects a result with a
     * zero tail, and wraps the bytes in a DESKey or DESedeKey.
     */
    @Override
    protected Key engineUnwrap(final byte[] array, final String s, final int n) throws InvalidKeyException {
        if (DESedeKeyWrap.debug != null) {
            final Object[] array2 = { array, s, n };
            DESedeKeyWrap.debug.entry(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[46], array2);
        }
        if (array == null) {
            final NullPointerException ex = new NullPointerException(DESedeKeyWrap.lookupStrings[22]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], ex);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50]);
            }
            throw ex;
        }
        if (!DESedeKeyWrap.lookupStrings[15].equalsIgnoreCase(s) && !DESedeKeyWrap.lookupStrings[25].equalsIgnoreCase(s) && !DESedeKeyWrap.lookupStrings[0].equalsIgnoreCase(s) && !DESedeKeyWrap.lookupStrings[19].equalsIgnoreCase(s)) {
            final InvalidKeyException ex2 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[42]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], ex2);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50]);
            }
            throw ex2;
        }
        if (n != 3) {
            final InvalidKeyException ex3 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[48]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], ex3);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50]);
            }
            throw ex3;
        }
        // A token of 63 or 65 bytes is rejected here before any call to SymmetricKeyUtils.
        if (array.length != 64) {
            final InvalidKeyException ex4 = new InvalidKeyException(DESedeKeyWrap.lookupStrings[34]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], ex4);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50]);
            }
            throw ex4;
        }
        if (this.cipherState != CipherState.UNWRAP) {
            final IllegalStateException ex5 = new IllegalStateException(DESedeKeyWrap.lookupStrings[23]);
            if (DESedeKeyWrap.debug != null) {
                DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], ex5);
                DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50]);
            }
            throw ex5;
        }
        // The default name applies when no usage is set or the usage is not one of the four listed
        // cases.
        String s2 = DESedeKeyWrap.lookupStrings[17];
        if (this.keyUsage != null) {
            switch (this.keyUsage) {
                case OP_IMPORTER: {
                    s2 = DESedeKeyWrap.lookupStrings[18];
                    break;
                }
                case OP_EXPORTER: {
                    s2 = DESedeKeyWrap.lookupStrings[54];
                    break;
                }
                case OP_DATA: {
                    s2 = DESedeKeyWrap.lookupStrings[31];
                    break;
                }
                case OP_CIPHER: {
                    s2 = DESedeKeyWrap.lookupStrings[55];
                    break;
                }
            }
        }
        byte[] keyToken = null;
        // When noCvKek is set, validateSpec has already limited the usage to importer or exporter,
        // so s2 here is lookupStrings[18] or [54]. Otherwise the token stays null for unwrapKey.
        if (true == this.noCvKek) {
            if (null != DESedeKeyWrap.debug) {
                DESedeKeyWrap.debug.text(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], DESedeKeyWrap.lookupStrings[10]);
            }
            keyToken = SymmetricKeyUtils.buildKeyToken(s2, 4, DESedeKeyWrap.lookupStrings[33]);
        }
        // The key-encrypting key is converted the same way engineWrap converts it, so both
        // directions use matching bytes.
        byte[] array2 = this.key.getEncoded();
        if (CharsetConverter.getIso88591Mode()) {
            array2 = CharsetConverter.convertCustomToLatin1Checked(array2);
        }
        byte[] unwrapped = SymmetricKeyUtils.unwrapKey(s2, array, array2, keyToken);
        // The tail check applies only to OP_CIPHER or OP_DATA usage with one of three algorithm
        // names. For example, a 32-byte result whose last eight bytes are all 0 throws
        // JCECCARuntimeException before any key object is built.
        if (this.keyUsage == SymmetricKeyConstants.KeyUsage.OP_CIPHER || this.keyUsage == SymmetricKeyConstants.KeyUsage.OP_DATA) {
            if (DESedeKeyWrap.lookupStrings[25].equalsIgnoreCase(s) || DESedeKeyWrap.lookupStrings[5].equalsIgnoreCase(s) || DESedeKeyWrap.lookupStrings[52].equalsIgnoreCase(s)) {
                // bytes 24..31 of the unwrapped key must not all be zero
                if (IntStream.rangeClosed(24, 31).map(n2 -> {
                    return (int)unwrapped[n2];
                }).allMatch(n3 -> {
                    return n3 == 0;
                })) {
                    final JCECCARuntimeException ex6 = new JCECCARuntimeException(1, DESedeKeyWrap.lookupStrings[12], DESedeKeyWrap.lookupStrings[56], 0, 0);
                    if (DESedeKeyWrap.debug != null) {
                        DESedeKeyWrap.debug.exception(Debug.TYPE_PUBLIC, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], ex6);
                        DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50]);
                    }
                    throw ex6;
                }
            }
        }
        SecretKey secretKey;
        // The name in lookupStrings[47] yields a single DESKey; every other accepted name yields a
        // DESedeKey.
        if (DESedeKeyWrap.lookupStrings[47].equalsIgnoreCase(s)) {
            try {
                secretKey = new DESKey(DESedeKeyWrap.lookupStrings[51], unwrapped);
                if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    // The key returned is rebuilt from the string that storeInCkds returns, not
                    // from the raw bytes.
                    secretKey = DESKey.fromString(SymmetricKeyUtils.storeInCkds(secretKey, this.label));
                }
            }
            finally {
                // The plaintext key bytes are zero-filled whether construction or storage succeeds
                // or throws.
                Arrays.fill(unwrapped, (byte)0);
            }
        }
        else {
            try {
                secretKey = new DESedeKey(DESedeKeyWrap.lookupStrings[43], unwrapped);
                if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
                    // DESede keys are rebuilt with fromLabel, where DES keys use fromString.
                    secretKey = DESedeKey.fromLabel(SymmetricKeyUtils.storeInCkds(secretKey, this.label));
                }
            }
            finally {
                Arrays.fill(unwrapped, (byte)0);
            }
        }
        if (DESedeKeyWrap.debug != null) {
            DESedeKeyWrap.debug.exit(Debug.TYPE_FINE, DESedeKeyWrap.debugTag, DESedeKeyWrap.lookupStrings[50], secretKey);
        }
        return secretKey;
    }
    
    static {
        // The 57 slots must match every index used above; count advances once per segment.
        final String[] strings = new String[57];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\t';
        int index = -1;
        int xorKey = 70;
        boolean lastPart = false;
        // decodes the lookup strings from two packed parts
        while (true) {
            ++index;
            final char[] chars = data.substring(index, index + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ (xorKey ^ mask));
                ++pos;
            } while (pos < chars.length);
            strings[count++] = new String(chars).intern();
            // After a run, the character at the new index gives the next run's length, so runs are
            // length-prefixed except the first, whose length is set beforehand.
            if ((index += segmentLength) < dataLength) {
                segmentLength = data.charAt(index);
                continue;
            }
            // The second packed part gets its own first length and xorKey; once it is used up as
            // well, the loop ends.
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            dataLength = "".length();
            segmentLength = '\b';
            index = -1;
            xorKey = 88;
        }
        lookupStrings = strings;
        // Runs only after the table is assigned, because the trace name and tag are both read from
        // it.
        DESedeKeyWrap.debug = Debug.getInstance(DESedeKeyWrap.lookupStrings[53]);
        DESedeKeyWrap.debugTag = DESedeKeyWrap.lookupStrings[30];
    }
}
