/*
 * Turns key specifications into elliptic-curve keys that live in, or refer to, cryptographic
 * hardware, and turns such keys back into specifications, acting as the KeyFactorySpi that the JCA
 * KeyFactory calls into. Public keys come from X.509 encodings, from a curve point with
 * parameters, or from a key label looked up through HardwareEcKeyCodec. Private keys come from
 * PKCS#8 bytes, from a label, from an existing hardware-key spec, or from a clear scalar that is
 * built into a key blob and imported as an external token. engineTranslateKey sends foreign
 * private keys through engineGeneratePrivate, so both share one import path. Every message and
 * trace label comes from a string table that the static initializer fills before any method can
 * run.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory used to decode, encode, and convert keys to/from hardware-bound EC keys.
 */
public final class ECKeyFactory extends KeyFactorySpi {
    /**
     * Trace sink fetched once in the static initializer; every log call checks it for null first,
     * so tracing stays off whenever getInstance yields null.
     */
    private static Debug debug;

    /**
     * Class name passed with each trace record, taken from entry 13 of the table.
     */
    private static String className;

    /**
     * Table of 41 interned strings used for every exception message and trace label here; uses
     * refer to fixed indexes, so moving an entry changes the text at each use.
     */
    private static final String[] strings;    public ECKeyFactory() {
        super();
    }    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // Picks a decoder by the spec's runtime type, checked in the order X.509, point with
        // parameters, then label; any other spec type throws. Failures from the ECPublicKey
        // constructors or the codec arrive as InvalidParameterSpecException or InvalidKeyException
        // and are rewrapped as InvalidKeySpecException with the cause kept, since that is the only
        // checked type this method declares.
        PublicKey key;
        if (debug != null) debug.entry(Debug.TYPE_FINE, className, strings[16], keySpec); try { if (keySpec instanceof X509EncodedKeySpec) {
            X509EncodedKeySpec x509Keyspec = (X509EncodedKeySpec) keySpec;
            byte[] x509KeyBytes = x509Keyspec.getEncoded();
            key = new ECPublicKey(x509KeyBytes);
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[39], strings[31]); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[39], key); return key;
        } if (keySpec instanceof ECPublicKeySpec) {
            ECPublicKeySpec ecPublicKeySpec = (ECPublicKeySpec) keySpec;
            ECPoint point = ecPublicKeySpec.getW();
            ECParameterSpec params = ecPublicKeySpec.getParams();
            key = new ECPublicKey(point, params); if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[39], strings[30]); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[39], key); return key;
        } if (keySpec instanceof KeyLabelKeySpec) {
            // The label bytes are read with the provider's custom charset and re-encoded as
            // ISO-8859-1, so the codec receives one byte per character; a character outside
            // Latin-1 is replaced during the re-encode.
            String keySpecStringValue = new String(((KeyLabelKeySpec) keySpec).getLabelBytes(),
                    CharsetConverter.customCharset);
            byte[] his8859Bytes = keySpecStringValue.getBytes(StandardCharsets.ISO_8859_1);

            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[39], strings[20]);
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[39],
                    strings[26] + keySpecStringValue);

            ECPublicKey hardwareKey = HardwareEcKeyCodec.decodePublicKey(his8859Bytes);
            if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[39], hardwareKey);
            return hardwareKey;
        } InvalidKeySpecException e = new InvalidKeySpecException(strings[36]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[39], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[39]); throw e;
        } catch (InvalidParameterSpecException e) {
            // Both the original and the wrapping exception are traced before the rethrow, so the
            // log shows the root cause as well as the message the caller sees.
            InvalidKeySpecException e2 = new InvalidKeySpecException(strings[17] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[39], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[39], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[39]); throw e2;
        } catch (InvalidKeyException e) {
            InvalidKeySpecException e2 = new InvalidKeySpecException(strings[10] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[39], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[39], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[39]); throw e2;
        }
    } protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // Dispatches on the spec type in the order PKCS#8, clear EC scalar, label, then
        // hardware-key spec. The clear-scalar path builds its key with type byte 2 (imported
        // external token) and the label path with type 0 (key held by label); engineGetKeySpec
        // later checks this byte to decide which specs it can return.
        if (debug != null) debug.entry(Debug.TYPE_FINE, className, strings[9], keySpec); try { if (keySpec instanceof PKCS8EncodedKeySpec) {
            PKCS8EncodedKeySpec pkcs8Keyspec = (PKCS8EncodedKeySpec) keySpec;
            byte[] pkcsKeyBytes = pkcs8Keyspec.getEncoded();
            ECPrivateHWKey privKey = new ECPrivateHWKey(pkcsKeyBytes);

            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[23], strings[14]);
            if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23], privKey);
            return privKey;
        } if (keySpec instanceof ECPrivateKeySpec) {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[23], strings[27]);

            BigInteger S = ((ECPrivateKeySpec) keySpec).getS();
            ECParameterSpec params = ((ECPrivateKeySpec) keySpec).getParams();
            // The public point is derived as W = S·G on the spec's curve because the key blob
            // needs both halves; for example S = 3 gives W = G + G + G.
            ECPoint W = ECPointMath.multiply(S, params.getGenerator(), params.getCurve());
            ECPublicKeySpec pubSpec = new ECPublicKeySpec(W, params);
            // we need to create an external token
            ECHWKeyAttributes attrs = new ECHWKeyAttributes((byte) 2,
                    ECHWKeyAttributes.DEFAULT_USAGE);
            // Blob building has to follow point derivation and the import has to follow blob
            // building, because the external token is made from this blob; the key is then built
            // from both the blob and the token.
            byte[] keyBlock = HardwareEcKeyCodec.buildKeyBlob((ECPublicKeySpec) pubSpec,
                    (ECPrivateKeySpec) keySpec, attrs);

            byte[] externalToken = (new KeyPairUtils()).importExternalToken(keyBlock,
                    KeyPairUtils.KeyPairAlgorithm.EC);
            ECPrivateHWKey privKey = new ECPrivateHWKey(keyBlock, externalToken, params,
                    attrs);

            if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23], privKey);
            return privKey;
        } if (keySpec instanceof KeyLabelKeySpec) {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[23], strings[11]);

            // Type 0 marks a key held by label rather than an imported token; engineGetKeySpec
            // returns a KeyLabelKeySpec only for this type.
            ECHWKeyAttributes attrs = new ECHWKeyAttributes((byte) 0,
                    ECHWKeyAttributes.DEFAULT_USAGE);

            // This is the same charset round trip as the public-label path, but through
            // CharsetConverter.latin1Charset. The codec then decodes the public key for that label
            // so its curve parameters can be attached to the private key.
            String labelStringValue = new String(((KeyLabelKeySpec) keySpec).getLabelBytes(),
                    CharsetConverter.customCharset);
            byte[] keyLabelBytes = labelStringValue.getBytes(CharsetConverter.latin1Charset);

            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[23],
                    strings[2] + labelStringValue);

            ECPublicKey pubKey = HardwareEcKeyCodec.decodePublicKey(keyLabelBytes);

            ECPrivateHWKey privKey = new ECPrivateHWKey(keyLabelBytes, pubKey.getParams(), attrs);

            if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23], privKey);

            return privKey;
        } if (keySpec instanceof ECPrivateHWKeySpec) {
            if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[23], strings[38]);

            ECPrivateHWKeySpec hwSpec = (ECPrivateHWKeySpec) keySpec;

            // The spec's token, parameters and attributes go straight to the key constructor with
            // no further checks in this method.
            ECPrivateHWKey privKey = new ECPrivateHWKey(hwSpec.getToken(),
                    hwSpec.getParams(), hwSpec.getAttributes());

            if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23], privKey);

            return privKey;
        } InvalidKeySpecException e = new InvalidKeySpecException(strings[8]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23]); throw e;
        } catch (InvalidParameterSpecException e) {
            InvalidKeySpecException e2 = new InvalidKeySpecException(strings[32] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23]); throw e2;
        } catch (InvalidKeyException e) {
            InvalidKeySpecException e2 = new InvalidKeySpecException(strings[0] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[23]); throw e2;
        }
    }    @SuppressWarnings("unchecked")
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // Returns the first branch whose class matches the requested one via isAssignableFrom.
        // Asking for a supertype such as KeySpec.class therefore gets the first candidate:
        // ECPublicKeySpec for a public key, ECPrivateHWKeySpec for a hardware private key. Any
        // other key class, or a private-key request that no branch matches, reaches the final
        // throw.
        KeySpec keySpecResult;       
        if (debug != null) debug.entry(Debug.TYPE_FINE, className, strings[24], key, keySpec); if (key instanceof java.security.interfaces.ECPublicKey) {
            if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                keySpecResult = new ECPublicKeySpec(((java.security.interfaces.ECPublicKey) key).getW(),
                        ((java.security.interfaces.ECPublicKey) key) .getParams());

                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[37]);
                if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18], keySpecResult);
                return keySpec.cast(keySpecResult);
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                // Wraps the key's own getEncoded bytes; no re-encoding happens here, so a key from
                // another provider yields whatever that key encodes.
                keySpecResult = new X509EncodedKeySpec(key.getEncoded());

                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[5]);
                if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18], keySpecResult);
                return keySpec.cast(keySpecResult);
            } else {
                InvalidKeySpecException e = new InvalidKeySpecException(strings[21]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18]); throw e;
            }
        } else if (key instanceof ECPrivateHWKey) {
            if (keySpec.isAssignableFrom(ECPrivateHWKeySpec.class)) {
                // A type 0 key exports getToken and every other type exports getExternalKeyToken;
                // the type and usage are copied into the spec alongside it.
                keySpecResult = ((ECPrivateHWKey) key).getType() == 0
                        ? new ECPrivateHWKeySpec(((ECPrivateHWKey) key).getToken(),
                                ((ECPrivateHWKey) key).getParams(), ((ECPrivateHWKey) key).getType(), ((ECPrivateHWKey) key).getUsage())
                        : new ECPrivateHWKeySpec(((ECPrivateHWKey) key).getExternalKeyToken(),
                                ((ECPrivateHWKey) key).getParams(), ((ECPrivateHWKey) key).getType(), ((ECPrivateHWKey) key).getUsage());

                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[4]);
                if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18], keySpecResult);
                return keySpec.cast(keySpecResult);
            } else if (keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[3]);

                // Only label-held keys can be expressed as a label; type 2 and every other type
                // throw here.
                if (((ECPrivateHWKey) key).getType() != 0) {
                    InvalidKeySpecException e = new InvalidKeySpecException(strings[33]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18]); throw e;
                }

                byte[] token =  ((ECPrivateHWKey) key).getToken();
                // ISO-8859-1 maps each token byte to exactly one character, so no byte is dropped
                // when building the label string.
                String labelStr = new String(token, StandardCharsets.ISO_8859_1);
                keySpecResult = new KeyLabelKeySpec(labelStr);
                if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18], keySpecResult);
                return keySpec.cast(keySpecResult);
            } else if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[15]);

                // A clear scalar is only offered for imported (type 2) keys; a label-held key is
                // refused before the converter is called.
                if (((ECPrivateHWKey) key).getType() != 2) {
                    InvalidKeySpecException e = new InvalidKeySpecException(strings[28]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18]); throw e;
                }

                try {
                    // The converter's InvalidKeyException is rewrapped, because this method may
                    // only throw InvalidKeySpecException.
                    keySpecResult = ECPrivateKeyConverter.toKeySpec((ECPrivateHWKey) key);
                } catch (InvalidKeyException e) {
                    InvalidKeySpecException e2 = new InvalidKeySpecException(strings[29] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18]); throw e2;
                }

                if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18], keySpecResult);
                return keySpec.cast(keySpecResult);
            }
        } InvalidKeySpecException e = new InvalidKeySpecException(strings[34]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[18]); throw e;
    }    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys already of this provider's classes are returned unchanged. Foreign EC public keys
        // are rebuilt from W and their parameters, and foreign EC private keys are re-imported
        // through the scalar path of engineGeneratePrivate, becoming type 2 keys. Any non-EC key
        // throws InvalidKeyException.
        Key keyResult;
        if (debug != null) debug.entry(Debug.TYPE_FINE, className, strings[40], key); if (key instanceof java.security.interfaces.ECPublicKey) {
            if (key instanceof ECPublicKey) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[6]); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1], key); return key;
            } try {
                keyResult = new ECPublicKey(((java.security.interfaces.ECPublicKey) key).getW(),
                        ((java.security.interfaces.ECPublicKey) key) .getParams());
            } catch (InvalidParameterSpecException e) {
                InvalidKeyException e2 = new InvalidKeyException(strings[22] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1]); throw e2;
            } if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1], keyResult); return keyResult;
        } else if (key instanceof ECPrivateKey) {
            if (key instanceof ECPrivateHWKey) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[35]); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1], key); return key;
            }

            // A PKCS#11 key flagged sensitive is rejected before getS is read. Boolean.TRUE.equals
            // treats a null flag as not sensitive, so such a key goes on to the import.
            if (key instanceof PKCS11PrivateKey && Boolean.TRUE.equals(((PKCS11PrivateKey) key).getSensitive())) {
                InvalidKeyException ikle = new InvalidKeyException(strings[12]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], ikle); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1]); throw ikle;
            }

            KeySpec keySpec = new ECPrivateKeySpec( ((ECPrivateKey) key).getS(),
                   ((ECPrivateKey) key).getParams());
            try {
                // A generation failure comes back as InvalidKeySpecException and is rewrapped as
                // InvalidKeyException, the only checked type this method declares.
                keyResult = engineGeneratePrivate(keySpec);
            } catch (InvalidKeySpecException e) {
                InvalidKeyException e2 = new InvalidKeyException(strings[7] + e.getMessage(), e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e2); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1]); throw e2;
            } if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1], keyResult); return keyResult;
        } InvalidKeyException e = new InvalidKeyException(strings[25]); if (debug != null) debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e); if (debug != null) debug.exit(Debug.TYPE_FINE, className, strings[1]); throw e;
    }

    static private GeneralSecurityException passThrough(GeneralSecurityException gse) { return gse; }



    // Decodes the XOR-encoded string table. The encoded data holds
    // length-prefixed chunks; the first chunk length is given up front.
    static {

// Slots for all 41 entries; the loop below fills them in order, one entry per chunk.
String[] s = new String[41];
int si = 0; // current index into the string table
String se = ""; // current encoded string
int sl = se.length(); // length of current encoded string
char di = 29; // length of the next chunk
int ki = -1; // position in the current encoded string
int key = 75; // XOR key of the current encoded string
boolean secondPart = false;

while (true) {
  ki++;
  char[] c = se.substring(ki, ki + di).toCharArray();

  int ci = 0;
  do {
    int iv;
    // Each character is XORed with the current string's key and with one of seven values chosen by
    // its position modulo 7, so position 7 reuses the value at position 0.
    switch (ci % 7) {
    case 0: iv = 0x77; break;
    case 1: iv = 0x2d; break;
    case 2: iv = 0x41; break;
    case 3: iv = 0x32; break;
    case 4: iv = 0x44; break;
    case 5: iv = 0x1d; break;
    default: iv = 0x79; break;
    }
    c[ci] ^= key ^ iv;
    ci++;
  } while (ci < c.length);

  s[si++] = new String(c).intern();

  // After each chunk, the next character of the encoded string gives the length of the following
  // chunk. When none remains, the loop switches once to the second encoded string with its own
  // first length and key, then stops after that string is used up.
  if ((ki += di) < sl) {
    di = se.charAt(ki);
    continue;
  }
  if (secondPart) break;

  // continue with the second encoded string
  secondPart = true;
  se = "";
  sl = se.length();
  di = 20;
  ki = -1;
  key = 118;
}

strings = s;
// debug and className are set only after strings is assigned, since both read entries from the
// table.
ECKeyFactory.debug = Debug.getInstance(strings[19]);
ECKeyFactory.className = strings[13];

}

}
