/*
 * Implements a JCA key factory for RSA and RSA-PSS that turns key specs into hardware-backed keys
 * and turns those keys back into specs. Public keys come from modulus/exponent specs, X.509
 * encodings, or a key label that KeyPairUtils resolves to a stored pair. Private keys come from
 * labels, from existing hardware tokens, or from software specs (CRT, plain, PKCS#8). Software
 * specs are first parsed by another installed provider's KeyFactory and then handed to
 * KeyPairUtils.generatePrivateHWKey. engineGetKeySpec and toCrtKeySpec go the other way, and
 * engineTranslateKey chains both directions to import keys from other providers. The key type
 * chosen in the constructor fixes the algorithm id, name and KeyPairAlgorithm used by every later
 * call.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;
import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Holds no per-call state beyond what the constructor sets, so one instance can serve repeated
 * calls. The static debug object may be null, so every trace call is guarded.
 */
public class RSAKeyFactory extends KeyFactorySpi {
    private static final String[] stringTable;
    private static Debug debug;
    private static String className;
    /**
     * Set once by the constructor and passed to every KeyPairUtils.initialize call, so it decides
     * whether stored or generated pairs are RSA or PSS.
     */
    private KeyPairUtils.KeyPairAlgorithm keyPairAlgorithm;
    private AlgorithmId algorithmId;
    /**
     * Names the provider asked for software RSA keys in engineGeneratePrivate; a
     * NoSuchProviderException from that lookup ends up as an InvalidKeySpecException.
     */
    private String providerName = stringTable[40];
    private String algorithmName;

    static {
        // The table gets 45 slots, and each decoded chunk fills the next one in order, so entry
        // numbers used below depend on chunk order.
        String[] strings = new String[45];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // The length of the first chunk comes from this initial character. Every later length is
        // the character stored right after the previous chunk.
        char chunkLength = '&';
        int position = -1;
        int key = 24;
        boolean lastPart = false;
        // Decode the string table, chunk by chunk, from two encoded parts
        while (true) {
            // The increment steps past the length character read at the end of the previous pass;
            // starting at -1 makes the first chunk begin at index 0.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Each character is XORed with key ^ mask, where mask cycles through seven fixed
                // values by the character's index within its chunk. For example, index 8 uses the
                // same mask as index 1, because 8 % 7 is 1.
                switch (index % 7) {
                    case 0:
                        mask = 30;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes equal table entries share one String instance.
            strings[count++] = new String(chars).intern();
            // If more data follows, the character at the new position is the next chunk length,
            // and the loop top skips over it.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop stops only after the second part is used up. When the first part runs out,
            // the state is reset below with its own first length and key.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '!';
            position = -1;
            key = 107;
            lastPart = true;
        }
        stringTable = strings;
        // Debug.getInstance may return null, which turns off all tracing in this class.
        debug = Debug.getInstance(stringTable[15]);
        className = stringTable[42];
    }

    public RSAKeyFactory() {
        this(RSAUtil.KeyType.RSA);
    }

    /**
     * KeyType.PSS selects the PSS algorithm id, name and pair algorithm. Any other value,
     * including the RSA used by the no-argument constructor, selects plain RSA.
     */
    public RSAKeyFactory(RSAUtil.KeyType keyType) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, stringTable[13]);
        }
        if (keyType == RSAUtil.KeyType.PSS) {
            this.keyPairAlgorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
            // A PSS id is built with no parameters, so keys made by this factory carry an
            // unparameterised PSS identifier.
            this.algorithmId = RSAUtil.createAlgorithmId(RSAUtil.KeyType.PSS, null);
            this.algorithmName = stringTable[21];
        } else {
            this.keyPairAlgorithm = KeyPairUtils.KeyPairAlgorithm.RSA;
            this.algorithmId = new AlgIdRSA();
            this.algorithmName = stringTable[38];
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, stringTable[29]);
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, className, stringTable[22], keySpec);
            }
            RSAPublicKey result = null;


            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec) keySpec;
                // The factory's own algorithm id is stamped on the key, so the PSS factory yields
                // PSS public keys from the same modulus and exponent.
                result = new RSAPublicKey(algorithmId,
                                          rsaPublicKeySpec.getModulus(),
                                          rsaPublicKeySpec.getPublicExponent());
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[1], result);
                }
                return result;

            } else if (keySpec instanceof KeyLabelKeySpec) {
                KeyPairUtils qsgKeyPairUtils = new KeyPairUtils();
                // Get the bytes in Latin1, then left-justify and pad with 0x20
                byte[] keyIdentifier = ((KeyLabelKeySpec) keySpec).getLabelString().getBytes(CharsetConverter.latin1Charset);
                // The label buffer is always 64 bytes, filled with spaces after the label. For
                // example, the label "ABC" becomes 3 Latin-1 bytes followed by 61 spaces. A label
                // longer than 64 bytes makes arraycopy throw IndexOutOfBoundsException, which is
                // not turned into InvalidKeySpecException.
                byte[] rawKeyID = new byte[64];
                Arrays.fill(rawKeyID, (byte) 0x20);
                System.arraycopy(keyIdentifier,0,rawKeyID,0,keyIdentifier.length);
                RSAKeyHWAttributes hwAttrs = new RSAKeyHWAttributes((byte) 0, (byte) 4);
                // A size of 0 and the label set up KeyPairUtils for lookup; getKeyPair then
                // fetches the stored pair under the same padded label.
                qsgKeyPairUtils.initialize(0, null, hwAttrs, rawKeyID, keyPairAlgorithm);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[1], stringTable[28] + new String(rawKeyID, CharsetConverter.latin1Charset));
                }

                KeyPair kp = qsgKeyPairUtils.getKeyPair(rawKeyID);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[1], kp.getPublic());
                }
                return kp.getPublic();

            } else if (keySpec instanceof X509EncodedKeySpec) {
                // An X.509 encoding that fails to parse raises InvalidKeyException, which the
                // catch below rewraps as InvalidKeySpecException with the original message
                // appended.
                result = new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[1], result);
                }
                return result;

            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[1], stringTable[6]);
                    debug.exit(Debug.TYPE_FINE, className, stringTable[1]);
                }
                // This is thrown outside the catch below, so it reaches the caller unchanged.
                throw new InvalidKeySpecException(stringTable[24]);
            }
        } catch (InvalidKeyException invalidKeyException) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[1], invalidKeyException);
                debug.exit(Debug.TYPE_FINE, className, stringTable[1]);
            }
            throw new InvalidKeySpecException(stringTable[43] + invalidKeyException.getMessage());
        }
    }


    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws
            InvalidKeySpecException {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, className, stringTable[30], keySpec);
            }
            RSAPrivateHWKey result = null;


            PrivateKey providerPrivateKey = null;
            PublicKey providerPublicKey = null;

            // Case where a software RSA private key spec is provided: convert it to a hardware key
            if (keySpec instanceof RSAPrivateCrtKeySpec || keySpec instanceof RSAPrivateKeySpec) {
                BigInteger modulus = null;
                // The modulus is read here only to size the hardware key later.
                if (keySpec instanceof RSAPrivateCrtKeySpec) {
                    modulus = ((RSAPrivateCrtKeySpec) keySpec).getModulus();
                } else { //keySpec instanceof RSAPrivateKeySpec
                     modulus = ((RSAPrivateKeySpec) keySpec).getModulus();
                }

                KeyFactory keyFactory;
                if (keySpec instanceof RSAPrivateCrtKeySpec) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[18]);
                    }
                    // The software keys are made by the provider named in providerName. A missing
                    // algorithm or provider is caught by the outer handlers at the end of this
                    // method.
                    keyFactory = KeyFactory.getInstance(algorithmName,providerName);
                    // Both the public and private software keys are needed, because
                    // generatePrivateHWKey takes them as a pair.
                    providerPublicKey = keyFactory.generatePublic(new RSAPublicKeySpec(
                            ((RSAPrivateCrtKeySpec) keySpec).getModulus(),
                            ((RSAPrivateCrtKeySpec) keySpec).getPublicExponent()));
                    providerPrivateKey =
                            keyFactory.generatePrivate(keySpec);
                } else {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[31]);
                    }
                    // The spec has no public exponent, so the common value 65537 is assumed
                    BigInteger publicExponent = BigInteger.valueOf(65537L);
                    // A spec without a public exponent gets a derived public key. For example, a
                    // spec (n, d) gives a public key (n, 65537), and that guessed exponent is what
                    // the hardware key is built with.
                    keyFactory = KeyFactory.getInstance(algorithmName,providerName);
                    providerPublicKey = keyFactory.generatePublic(new RSAPublicKeySpec(
                            ((RSAPrivateKeySpec) keySpec).getModulus(), publicExponent));
                    providerPrivateKey =
                            keyFactory.generatePrivate(keySpec);
                }

                KeyPairUtils keyUtils = new KeyPairUtils();
                // Imported software keys use attribute bytes (2, 4), while both label paths use
                // (0, 4).
                RSAKeyHWAttributes hwAttribute = new RSAKeyHWAttributes((byte) 2,
                                                                        (byte) 4);

                // Key size in bits, taken from the modulus
                int bitLength = modulus.toByteArray()[0] > 0x7F ?
                        modulus.toByteArray().length * 8 : modulus.bitLength();

                // The hardware key size is the modulus bit length. For example, a 2048-bit modulus
                // passes 2048. No label is passed, so a new hardware key is made from the software
                // pair rather than looked up.
                keyUtils.initialize(bitLength,
                        null, (RSAKeyHWAttributes) hwAttribute, null, keyPairAlgorithm);
                result = (RSAPrivateHWKey) keyUtils.generatePrivateHWKey(providerPublicKey,
                        providerPrivateKey);

                return result;
                // Case where RSAPrivateHWKeySpec is provided (CCA format)
            } else if (keySpec instanceof RSAPrivateHWKeySpec) {
                try {
                        if (debug != null) {
                            debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[12]);
                        }

                    // An existing token is wrapped as is, with this factory's algorithm id and the
                    // spec's attributes, and no provider lookup is made.
                    result = new RSAPrivateHWKey(algorithmId, ((RSAPrivateHWKeySpec) keySpec).getToken(),
                                                 ((RSAPrivateHWKeySpec) keySpec).getAttributes());
                    return result;
                } catch (InvalidKeyException invalidKeyException) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[27], invalidKeyException);
                    }
                    // This catch covers only the token wrap; an InvalidKeyException from other
                    // branches escapes as is.
                    throw new InvalidKeySpecException(stringTable[36] + invalidKeyException.getMessage());
                }
            } else if (keySpec instanceof KeyLabelKeySpec) {
                 if (debug != null) {
                     debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[11]);
                 }
                KeyPairUtils qsgKeyPairUtils = new KeyPairUtils();
                RSAKeyHWAttributes hwAttrs = new RSAKeyHWAttributes((byte) 0, (byte) 4);
                // Unlike the public path, the label bytes here are converted by CharsetConverter
                // and not padded to 64 bytes. The two paths therefore look up keys with
                // differently prepared labels.
                byte[] keyid = CharsetConverter.convertCustomToLatin1(((KeyLabelKeySpec) keySpec).getLabelBytes());
                qsgKeyPairUtils.initialize(0, null, hwAttrs, keyid, keyPairAlgorithm);
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[1], stringTable[20] + new String(keyid, CharsetConverter.latin1Charset));
                }
                // The pair is resolved from the stored key, and only its private half is returned.
                KeyPair kp = qsgKeyPairUtils.getKeyPair(keyid);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[27], kp.getPrivate());
                }
                return kp.getPrivate();

            } else if (keySpec instanceof PKCS8EncodedKeySpec) {

                try {
                    // PKCS#8 bytes are decoded by the other provider, and the result is read as an
                    // RSAPrivateKey to get its modulus.
                    KeyFactory keyFactory = KeyFactory.getInstance(algorithmName,providerName);
                    providerPrivateKey = keyFactory.generatePrivate(keySpec);
                    BigInteger modulus = ((RSAPrivateKey)providerPrivateKey).getModulus();
                    // A CRT key supplies its own public exponent. A key with only a modulus and
                    // private exponent falls back to 65537, just like the RSAPrivateKeySpec
                    // branch.
                    BigInteger publicExponent = providerPrivateKey instanceof RSAPrivateCrtKey ?
                            ((RSAPrivateCrtKey) providerPrivateKey).getPublicExponent() : BigInteger.valueOf(65537L);
                    providerPublicKey = keyFactory.generatePublic(new RSAPublicKeySpec(
                                         modulus, publicExponent));
                    KeyPairUtils keyUtils = new KeyPairUtils();
                    RSAKeyHWAttributes hwAttribute =
                          new RSAKeyHWAttributes((byte) 2, (byte) 4);
                    // The size comes straight from the modulus bit length. For example, a 3072-bit
                    // modulus gives 3072.
                    keyUtils.initialize(((RSAPrivateKey) providerPrivateKey).getModulus().bitLength(), null,
                                (RSAKeyHWAttributes) hwAttribute, null, keyPairAlgorithm);
                    return (RSAPrivateHWKey) keyUtils.generatePrivateHWKey(providerPublicKey,
                                                                           providerPrivateKey);
                } catch (NoSuchAlgorithmException noSuchAlgoExc) {
                    if (debug != null) {
                         debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[10]);
                         debug.exit(Debug.TYPE_FINE, className, stringTable[27]);
                     }
                     throw new InvalidKeySpecException(stringTable[37]);
                } catch (NoSuchProviderException noSuchProviderExc) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[14]);
                        debug.exit(Debug.TYPE_FINE, className, stringTable[27]);
                    }
                    throw new InvalidKeySpecException(stringTable[41]);
                }

            } else {    // Not RSAPrivateHWKeySpec, RSAPrivateCrtKeySpec, or RSAPrivateKeySpec
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[27], stringTable[44]);
                    debug.exit(Debug.TYPE_FINE, className, stringTable[27]);
                }
                // Any other spec type, including X509EncodedKeySpec and RSAPublicKeySpec, is
                // rejected here.
                throw new InvalidKeySpecException(stringTable[23]);
            }

        } catch(NoSuchAlgorithmException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[27], ex);
            }
            throw new InvalidKeySpecException(stringTable[34] + ex.getMessage());
        } catch (NoSuchProviderException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[27], ex);
            }
            throw new InvalidKeySpecException(stringTable[36] + ex.getMessage());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
            throws InvalidKeySpecException {

        // The key and the requested class are packed into one array so a single entry trace
        // records both.
        if (debug != null) {
            Object[] tmp = new Object[2];
            tmp[0] = key;
            tmp[1] = keySpec;
            debug.entry(Debug.TYPE_FINE, className, stringTable[8], tmp);
        }

        // Any RSA public key is accepted here, not only this provider's own class, because only
        // its modulus, exponent and encoding are read.
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            // isAssignableFrom also matches broader requests. A request for KeySpec.class
            // satisfies this test first, so it yields an RSAPublicKeySpec rather than an
            // X509EncodedKeySpec.
            if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
                java.security.interfaces.RSAPublicKey RSAkey = (java.security.interfaces.RSAPublicKey) key;
                RSAPublicKeySpec result =
                        new RSAPublicKeySpec(RSAkey.getModulus(), RSAkey.getPublicExponent());
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[16], result);
                }
                return keySpec.cast(result);
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                X509EncodedKeySpec result =
                        new X509EncodedKeySpec(key.getEncoded());
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[16], result);
                }
                return (T)keySpec.cast(result);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[16], stringTable[7]);
                }
                throw new InvalidKeySpecException(stringTable[7]);
            }
        } else if (key instanceof RSAPrivateHWKey) {
            // The token spec is tested first, so a request for KeySpec.class returns the token
            // form. A CRT spec is produced only when the caller asks for RSAPrivateCrtKeySpec or a
            // subtype of it.
            if (keySpec.isAssignableFrom(RSAPrivateHWKeySpec.class)) {
                RSAPrivateHWKey RSAkey = (RSAPrivateHWKey) key;
                RSAPrivateHWKeySpec result =
                        new RSAPrivateHWKeySpec(RSAkey.getToken(), RSAkey.getType(),
                                                RSAkey.getUsage());
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[16], result);
                }
                return keySpec.cast(result);
            } else if (keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[16], stringTable[4]);
                }
                // toCrtKeySpec throws InvalidKeySpecException for tokens it cannot read, and that
                // exception passes straight to the caller.
                RSAPrivateCrtKeySpec result = toCrtKeySpec((RSAPrivateHWKey) key);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[16], result);
                }
                return (T) keySpec.cast(result);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[16], stringTable[7]);
                }
                throw new InvalidKeySpecException(stringTable[7]);
            }
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[16], stringTable[2]);
            }
            throw new InvalidKeySpecException(stringTable[17]);
        }
    }


    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        Key translatedKey;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, stringTable[39], key);
        }

        try {
            // Public keys are accepted from any provider; only keys not already of this provider's
            // RSAPublicKey class are rebuilt.
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                if (key instanceof RSAPublicKey) {
                    translatedKey = key;
                } else {
                    // A foreign public key is rebuilt by going through its modulus and exponent.
                    // This drops any other details of the original key but gives this provider's
                    // key class with this factory's algorithm id.
                    translatedKey = engineGeneratePublic(engineGetKeySpec(key,
                            RSAPublicKeySpec.class));
                }

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[26], translatedKey);
                }

                return translatedKey;
            } else if (key instanceof RSAPrivateCrtKey) {
                if (key instanceof RSAPrivateHWKey) {
                    translatedKey = key;
                } else {
                    // A sensitive PKCS#11 private key cannot be converted
                    if (key instanceof PKCS11PrivateKey &&
                            Boolean.TRUE.equals(((PKCS11PrivateKey)key).getSensitive())) {
                        InvalidKeyException e = new InvalidKeyException(
                                stringTable[25]);
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC, className, stringTable[26], e);
                            debug.exit(Debug.TYPE_FINE, className, stringTable[26]);
                        }
                        throw e;
                    }
                    RSAPrivateCrtKey RSAkeyOld = (RSAPrivateCrtKey) key;
                    // The CRT components are copied into a spec and passed through
                    // engineGeneratePrivate. This sends the key through the software-provider path
                    // and makes a new hardware key with attributes (2, 4).
                    translatedKey = engineGeneratePrivate(
                            new RSAPrivateCrtKeySpec(RSAkeyOld.getModulus(),
                                                     RSAkeyOld.getPublicExponent(),
                                                     RSAkeyOld.getPrivateExponent(),
                                                     RSAkeyOld.getPrimeP(),
                                                     RSAkeyOld.getPrimeQ(),
                                                     RSAkeyOld.getPrimeExponentP(),
                                                     RSAkeyOld.getPrimeExponentQ(),
                                                     RSAkeyOld.getCrtCoefficient()));
                }
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, stringTable[26], translatedKey);
                }

                return translatedKey;
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[26], stringTable[7]);
                }
                // This is thrown inside the try so the handler below converts it to the
                // InvalidKeyException this method declares.
                throw new InvalidKeySpecException(stringTable[7]);
            }
        } catch (InvalidKeySpecException invalidKeySpec) {
            // The original InvalidKeySpecException is kept as the cause, and its message is
            // appended to a fixed prefix.
            InvalidKeyException invalidKey = new InvalidKeyException(stringTable[0] +
                                                                 invalidKeySpec.getMessage(), invalidKeySpec);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[26], invalidKeySpec);
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[26], invalidKey);
                debug.exit(Debug.TYPE_FINE, className, stringTable[26]);
            }

            throw invalidKey;
        }
    }

    /**
     * Rebuilds a CRT spec from a hardware key's external token. It passes four checks in order:
     * key type 2, a non-null external token, token byte at index 8 equal to 8, and a non-null
     * result from CrtToken. Each failure throws its own InvalidKeySpecException.
     */
    private RSAPrivateCrtKeySpec toCrtKeySpec(RSAPrivateHWKey key) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, stringTable[32], key);
        }

        InvalidKeySpecException e;

        // The value 2 is the same first attribute byte that engineGeneratePrivate uses when it
        // imports software keys; keys of any other type are refused before the token is read.
        if (key.getType() != 2) {
            e = new InvalidKeySpecException(stringTable[3]);
            if (debug != null) {
                debug.exception(8192L, className, stringTable[9], e);
                debug.exit(Debug.TYPE_FINE, className, stringTable[9]);
            }
            throw e;
        }

        byte[] tokenBytes = key.getExternalKeyToken();
        if (tokenBytes == null) {
            e = new InvalidKeySpecException(stringTable[35]);
            if (debug != null) {
                debug.exception(8192L, className, stringTable[9], e);
                debug.exit(Debug.TYPE_FINE, className, stringTable[9]);
            }
            throw e;
        }

        // Only tokens whose byte at index 8 equals 8 are parsed; any other value is refused
        // without calling CrtToken.
        if (tokenBytes[8] != 8) {
            e = new InvalidKeySpecException(stringTable[33]);
            if (debug != null) {
                debug.exception(8192L, className, stringTable[9], e);
                debug.exit(Debug.TYPE_FINE, className, stringTable[9]);
            }
            throw e;
        }

        RSAPrivateCrtKeySpec keySpec = null;
        // The token is parsed with a null second argument, and the result is read through
        // getCrtKeySpec.
        CrtToken crtToken = new CrtToken(tokenBytes, null);
        try {
            keySpec = crtToken.getCrtKeySpec();
        } catch (IOException ioe) {
            // The IOException is kept as the cause so the parse failure stays visible to the
            // caller.
            e = new InvalidKeySpecException(stringTable[19], ioe);
            if (debug != null) {
                debug.exception(8192L, className, stringTable[9], ioe);
                debug.exception(8192L, className, stringTable[9], e);
                debug.exit(Debug.TYPE_FINE, className, stringTable[9]);
            }
            throw e;
        }

        // A parse that returns no spec without throwing is still treated as a failure.
        if (keySpec == null) {
            e = new InvalidKeySpecException(stringTable[5]);
            if (debug != null) {
                debug.exception(8192L, className, stringTable[9], e);
                debug.exit(Debug.TYPE_FINE, className, stringTable[9]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, stringTable[9], keySpec);
        }

        return keySpec;
    }

    /**
     * Gives the JCA a no-argument class for the PSS variant. Its constructor fixes the key type to
     * PSS, so every method inherited from RSAKeyFactory uses PSS ids and pair algorithms.
     */
    public static final class PSS extends RSAKeyFactory {
        public PSS() {
            super(RSAUtil.KeyType.PSS);
        }
    }
}
