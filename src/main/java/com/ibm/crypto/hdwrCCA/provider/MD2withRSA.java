/*
 * Implements a JCA signature engine that hashes the input in software with a MessageDigest and
 * passes only the finished hash, with a key token, to the Crypto class for RSA signing or
 * verification. The constructor chooses the digest according to which providers are installed.
 * engineInitSign or engineInitVerify must then run to set the token fields, and each resets the
 * digest. engineUpdate calls feed the digest, and engineSign or engineVerify take the hash, which
 * also resets it for the next message. Signing retries once through an imported external token on
 * one specific error code and keeps that imported token for later signatures.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

public final class MD2withRSA
extends SignatureSpi {
    /**
     * Token passed to Crypto.sign when no imported token exists; engineInitSign sets it from a
     * hardware key's token, a sensitive PKCS#11 key's label bytes, or a converted software key.
     */
    private byte[] hardwareKeyToken;
    /**
     * Set only for RSAPrivateHWKey keys; engineSign imports it when the first signing attempt
     * fails with return code 8, reason 48.
     */
    private byte[] externalKeyToken;
    /**
     * Token produced by that import; once set it takes precedence over hardwareKeyToken in
     * engineSign until engineInitSign clears it.
     */
    private byte[] importedToken;
    /**
     * Used only by engineVerify and set only by engineInitVerify, independently of the signing
     * fields.
     */
    private byte[] publicToken;
    private MessageDigest digest;
    /**
     * Fixed in the constructor and passed with every sign and verify call.
     */
    private String algorithmName;
    /**
     * Null when tracing is off; every log call in the class is guarded by a null check on it.
     */
    private static Debug debug;
    private static String debugClassName;
    private static final String[] strings;

    static {
        // Decodes the class's string table from two encoded segments, each a
        // sequence of chunks prefixed by their length.
        String[] decoded = new String[42];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = 'E';
        int position = -1;
        int key = 59;
        boolean lastSegment = false;
        while (true) {
            // Skips the length character in front of each chunk; starting at -1 makes the first
            // chunk begin at index 0.
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                // Each character is XORed with the segment key combined with one of seven
                // constants chosen by its index modulo 7.
                chars[index] = (char)(chars[index] ^ (key ^ (index % 7 == 0 ? 53 : (index % 7 == 1 ? 101 : (index % 7 == 2 ? 78 : (index % 7 == 3 ? 68 : (index % 7 == 4 ? 90 : (index % 7 == 5 ? 29 : 41))))))));
                ++index;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // The character right after a chunk gives the next chunk's length, which the next pass
            // skips before reading.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // When the first segment is used up, the loop restarts on the second with its own key
            // and starting length; the end of the second stops it.
            if (lastSegment) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0018';
            position = -1;
            key = 60;
            lastSegment = true;
        }
        strings = decoded;
        // The Debug instance and class name are read once at class load and shared by all
        // instances.
        debug = Debug.getInstance(strings[14]);
        debugClassName = strings[33];
    }

    public MD2withRSA()
    throws RuntimeException {
        this.algorithmName = strings[38];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[32]);
        }
        try {
            // Pick the digest implementation according to the installed providers
            if (Security.getProvider(strings[2]) != null) {
                this.digest = MessageDigest.getInstance(strings[34], strings[27]);
            } else if (Security.getProvider(strings[26]) != null) {
                this.digest = MessageDigest.getInstance(strings[34], strings[25]);
            } else {
                this.digest = MessageDigest.getInstance(strings[41], strings[13]);
            }
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[20], noSuchAlgorithmException);
            }
            throw new RuntimeException(noSuchAlgorithmException.getMessage());
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[20], noSuchProviderException);
            }
            throw new RuntimeException(noSuchProviderException.getMessage());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[20]);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[6], algorithmParameterSpec);
            debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[6], strings[11]);
        }
        // No parameters are supported; this always throws, whether or not tracing is on.
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[23], param, value);
            debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[6], strings[18]);
        }
        throw new UnsupportedOperationException(strings[21]);
    }

    @Override
    protected Object engineGetParameter(String param) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[29], param);
            debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[3], strings[31]);
        }
        throw new UnsupportedOperationException(strings[4]);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[30], privateKey);
        }
        // For a provider hardware key both tokens are kept, which is the only case in which
        // engineSign can fall back to importing.
        if (privateKey instanceof RSAPrivateHWKey) {
            this.hardwareKeyToken = ((RSAPrivateHWKey)privateKey).getToken();
            this.externalKeyToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
            this.importedToken = null;
            // Each successful branch resets the digest so bytes fed before initialisation are not
            // signed, and clears importedToken so a token imported for an earlier key is never
            // used with this one.
            this.digest.reset();
        } else if (privateKey instanceof PKCS11RSAPrivateKey && Boolean.TRUE.equals(((PKCS11RSAPrivateKey)privateKey).getSensitive())) {
            if (!PKCS11KeyHelper.getFlag((PKCS11RSAPrivateKey)privateKey)) {
                InvalidKeyException invalidKeyException = new InvalidKeyException(strings[1]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[12], invalidKeyException);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[12]);
                }
                throw invalidKeyException;
            }
            // A sensitive PKCS#11 key is referenced by its label instead of a key token
            String keyLabel = PKCS11KeyHelper.getKeyLabel((PKCS11RSAPrivateKey)privateKey);
            if (keyLabel == null) {
                InvalidKeyException invalidKeyException = new InvalidKeyException(strings[36]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[12], invalidKeyException);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[12]);
                }
                throw invalidKeyException;
            }
            // ISO-8859-1 turns each character in the range U+0000 to U+00FF into one byte, so a
            // 12-character label gives a 12-byte token.
            this.hardwareKeyToken = keyLabel.getBytes(StandardCharsets.ISO_8859_1);
            this.externalKeyToken = null;
            this.importedToken = null;
            this.digest.reset();
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[12], strings[5]);
            }
            try {
                // The key is rebuilt from its encoded form into a hardware key; anything that
                // throws is wrapped as InvalidKeyException with the original cause kept. No
                // external token exists here, so the sign retry is never taken for such keys.
                this.hardwareKeyToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
                this.externalKeyToken = null;
                this.importedToken = null;
                this.digest.reset();
            }
            catch (Exception exception) {
                InvalidKeyException invalidKeyException = new InvalidKeyException(exception.getMessage(), exception);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[12], exception);
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[12], invalidKeyException);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[12]);
                }
                throw invalidKeyException;
            }
        } else {
            // Any other key type is refused; the message includes the key's toString.
            StringBuilder stringBuilder = new StringBuilder();
            InvalidKeyException invalidKeyException = new InvalidKeyException(stringBuilder.append(strings[19]).append(privateKey).toString());
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[12], invalidKeyException);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[12]);
            }
            throw invalidKeyException;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[12]);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[16], publicKey);
        }
        // The unqualified RSAPublicKey is the provider package's class whose token is used
        // directly; the qualified one below is the standard interface.
        if (publicKey instanceof RSAPublicKey) {
            this.publicToken = ((RSAPublicKey)publicKey).getToken();
            this.digest.reset();
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            // A standard RSA public key from another provider is converted through its encoded
            // form into the provider's class to obtain a token.
            this.publicToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
            this.digest.reset();
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[39], strings[10] + publicKey + strings[40]);
            }
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[39]);
            }
            throw new InvalidKeyException(strings[24] + publicKey);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[39]);
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[9], new Byte(input));
        }
        // Only hashing happens here; because init resets the digest, anything fed before
        // engineInitSign or engineInitVerify is discarded.
        this.digest.update(input);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[9]);
        }
    }

    @Override
    protected void engineUpdate(byte[] data, int offset, int length) {
        if (debug != null) {
            Object[] objectArray = new Object[3];
            objectArray[0] = data;
            objectArray[1] = new Integer(offset);
            objectArray[2] = new Integer(length);
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[37], objectArray);
        }
        // MessageDigest rejects an offset and length that fall outside data.
        this.digest.update(data, offset, length);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[9]);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[17]);
        }
        // digest() also resets the digest, so a following update starts a new message under the
        // same key.
        byte[] hash = this.digest.digest();
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[22] + new String(hash));
        }
        Crypto crypto = new Crypto();
        byte[] signature;
        try {
            // An imported token from an earlier retry is used directly, so the failing first
            // attempt and the import are not repeated.
            if (this.importedToken != null) {
                signature = crypto.sign(this.importedToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
            } else {
                signature = crypto.sign(this.hardwareKeyToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
            }
        }
        catch (JCECCARuntimeException jCECCARuntimeException) {
            // Only return code 8 with reason 48 triggers a retry; any other pair, such as return
            // code 8 with reason 12, is rethrown unchanged.
            if (jCECCARuntimeException.getReturnCode() != 8 || jCECCARuntimeException.getReasonCode() != 48) {
                throw jCECCARuntimeException;
            }
            // The retry also needs an external token and a hardware token longer than 64 bytes; a
            // PKCS#11 label or converted software key leaves externalKeyToken null and so always
            // rethrows.
            if (this.externalKeyToken == null || this.hardwareKeyToken.length <= 64) {
                throw jCECCARuntimeException;
            }
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[15], jCECCARuntimeException);
                debug.text(Debug.TYPE_FINE, debugClassName, strings[15], strings[7]);
                debug.text(Debug.TYPE_FINE, debugClassName, strings[15], strings[35]);
            }
            // Retry with the external key token imported into the device
            this.importedToken = new KeyPairUtils().importExternalToken(this.externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
            signature = crypto.sign(this.importedToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[15], signature);
        }
        return signature;
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // The hash is taken before tracing and the digest is reset, as in engineSign; the result
        // is whatever Crypto.verify reports for publicToken, which engineInitVerify must have set
        // beforehand.
        byte[] hash = this.digest.digest();
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[8], signature);
        }
        boolean verified = new Crypto().verify(this.publicToken, hash, 0, hash.length, signature, 0, signature.length, Crypto.Algorithm.RSA, true, this.algorithmName);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[28], verified);
        }
        return verified;
    }

}
