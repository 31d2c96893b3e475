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

class HwCcaRsaSignature extends SignatureSpi {
    private String cryptoProvider = null;

    private byte[] keyToken;

    private byte[] externalKeyToken;

    private byte[] importedToken;

    private byte[] publicKeyToken;

    private MessageDigest digest;

    private String signatureAlgorithm = null;

    private String digestAlgorithm = null;

    private static String logClass;
    private static Debug debug;

    private static final String strings[];

    static {
        // Decodes the string table: two packed blocks of length-prefixed chunks, each XOR-masked.
        String[] decoded = new String[38];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int position = -1;
        int mask = 88;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int k = 0;
            do {
                int keyByte;
                switch (k % 7) {
                    case 0:
                        keyByte = 78;
                        break;
                    case 1:
                        keyByte = 125;
                        break;
                    case 2:
                        keyByte = 47;
                        break;
                    case 3:
                        keyByte = 9;
                        break;
                    case 4:
                        keyByte = 64;
                        break;
                    case 5:
                        keyByte = 103;
                        break;
                    default:
                        keyByte = 87;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (mask ^ keyByte));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u000e';
            position = -1;
            mask = 78;
            lastBlock = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[0]);
        HwCcaRsaSignature.logClass = strings[35];
    }

    HwCcaRsaSignature(String algName, String cryptoProvider, String digestAlgName) throws NoSuchAlgorithmException, NoSuchProviderException {

        if (debug != null) {
            Object[] args = {algName, cryptoProvider, digestAlgName};
            debug.entry(Debug.TYPE_FINE, logClass, strings[5], args);
        }

        this.cryptoProvider = cryptoProvider;
        this.signatureAlgorithm = algName;
        this.digestAlgorithm = digestAlgName;

        if (Security.getProvider(strings[19]) != null) {
            digest = MessageDigest.getInstance(digestAlgorithm, strings[16]);
        } else if (Security.getProvider(strings[30]) != null) {
            digest = MessageDigest.getInstance(digestAlgorithm, strings[32]);
        } else {
            digest = MessageDigest.getInstance(digestAlgorithm, strings[37]);
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, logClass, strings[24]);

    }

    protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[26], param, value);
            debug.text(Debug.TYPE_PUBLIC, logClass, strings[23], strings[20]);
        }
        throw new UnsupportedOperationException();
    }

    protected Object engineGetParameter(String param) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[14], param);
            debug.text(Debug.TYPE_PUBLIC, logClass, strings[22], strings[17]);
        }
        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[25], privateKey);
        }
        if (privateKey instanceof RSAPrivateHWKey) {
            keyToken = ((RSAPrivateHWKey) privateKey).getToken();
            externalKeyToken = ((RSAPrivateHWKey) privateKey).getExternalKeyToken();
            importedToken = null;
            digest.reset();
        } else if (privateKey instanceof PKCS11RSAPrivateKey
                && Boolean.TRUE.equals(((PKCS11RSAPrivateKey) privateKey).getSensitive())) {
            // Non-sensitive PKCS#11 keys fall through to the generic RSA private key handling.
            if (!PKCS11KeyHelper.getFlag((PKCS11RSAPrivateKey) privateKey)) {
                InvalidKeyException e = new InvalidKeyException(strings[13]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logClass, strings[36], e);
                    debug.exit(Debug.TYPE_FINE, logClass, strings[36]);
                }
                throw e;
            }

            String keyLabel = PKCS11KeyHelper.getKeyLabel((PKCS11RSAPrivateKey) privateKey);
            if (keyLabel == null) {
                InvalidKeyException e = new InvalidKeyException(strings[8]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logClass, strings[36], e);
                    debug.exit(Debug.TYPE_FINE, logClass, strings[36]);
                }
                throw e;
            } else {
                keyToken = keyLabel.getBytes(StandardCharsets.ISO_8859_1);
                externalKeyToken = null;
                importedToken = null;
                digest.reset();
            }
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, logClass, strings[36], strings[28]);
            }
            try {
                keyToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
                externalKeyToken = null;
                importedToken = null;
                digest.reset();
            } catch (Exception e) {
                InvalidKeyException e2 = new InvalidKeyException(e.getMessage(), e);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, logClass, strings[36], e);
                    debug.exception(Debug.TYPE_PUBLIC, logClass, strings[36], e2);
                    debug.exit(Debug.TYPE_FINE, logClass, strings[36]);
                }
                throw e2;
            }
        } else {
            InvalidKeyException e = new InvalidKeyException(strings[34] + privateKey);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, logClass, strings[36], e);
                debug.exit(Debug.TYPE_FINE, logClass, strings[36]);
            }
            throw e;
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, logClass, strings[36]);
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[18], publicKey);
        }
        if (publicKey instanceof RSAPublicKey) {
            publicKeyToken = ((RSAPublicKey) publicKey).getToken();
            digest.reset();
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            publicKeyToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
            digest.reset();
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, logClass, strings[11], strings[12] + publicKey + strings[7]);
            }
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, logClass, strings[11]);
            throw new InvalidKeyException(strings[4] + publicKey);
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, logClass, strings[11]);
    }

    protected void engineUpdate(byte b) throws SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[10], new Byte(b));
        }
        digest.update(b);
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, logClass, strings[10]);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (debug != null) {
            Object[] args = {b, new Integer(off), new Integer(len)};
            debug.entry(Debug.TYPE_FINE, logClass, strings[21], args);
        }
        digest.update(b, off, len);
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, logClass, strings[10]);
    }

    protected byte[] engineSign() throws SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[33]);
        }

        byte[] digestBytes = digest.digest();

        if (debug != null) {

            System.err.print(strings[29]);
            for (int i = 0; i < digestBytes.length; i++)
                System.err.print(digestBytes[i] + " ");
        }

        Crypto crypto = new Crypto();
        byte[] signature = null;
        try {
            if (importedToken != null) {
                signature = crypto.sign(importedToken, digestBytes, 0, digestBytes.length, Crypto.Algorithm.RSA, true, cryptoProvider);
            } else {
                signature = crypto.sign(keyToken, digestBytes, 0, digestBytes.length, Crypto.Algorithm.RSA, true, cryptoProvider);
            }
        } catch (JCECCARuntimeException e) {
            if ((e.getReturnCode() == 8) && (e.getReasonCode() == 48)) {
                if ((externalKeyToken != null) && (keyToken.length > 64)) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, logClass, strings[9], e);
                        debug.text(Debug.TYPE_FINE, logClass, strings[9], strings[1]);
                        debug.text(Debug.TYPE_FINE, logClass, strings[9], strings[2]);
                    }
                    KeyPairUtils keyUtils = new KeyPairUtils();
                    importedToken = keyUtils.importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
                    signature = crypto.sign(importedToken, digestBytes, 0, digestBytes.length, Crypto.Algorithm.RSA, true, cryptoProvider);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        if (debug != null)
            debug.entry(Debug.TYPE_FINE, logClass, strings[9], signature);

        return signature;
    }

    protected boolean engineVerify(byte[] signatureBytes) throws SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logClass, strings[27], signatureBytes);
        }
        byte[] digestBytes = digest.digest();

        if (debug != null) {
            String dataStr = new String(strings[15]);
            for (int i = 0; i < digestBytes.length; i++)
                dataStr += digestBytes[i] + " ";

            debug.text(Debug.TYPE_PUBLIC, logClass, strings[31], dataStr);
        }

        Crypto crypto = new Crypto();
        boolean result = crypto.verify(publicKeyToken, digestBytes, 0, digestBytes.length, signatureBytes, 0, signatureBytes.length, Crypto.Algorithm.RSA, true, cryptoProvider);
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, logClass, strings[31], strings[6] + publicKeyToken.toString());
            debug.text(Debug.TYPE_PUBLIC, logClass, strings[31], strings[3] + publicKeyToken.length);
            debug.exit(Debug.TYPE_FINE, logClass, strings[31], result);
        }
        return result;
    }
}
