package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateKey;

/**
 * Implementation of SignatureSpi that signs and verifies data with RSA keys
 * held by the CCA hardware.
 */
public final class DatawithRSA extends java.security.SignatureSpi
{
    private static Debug debug = null;
    private static String debugTag = null;

    // Length of the data collected so far.
    private int dataLength = 0;
    private static final int INITIAL_BUFFER_SIZE = 256; 
    // Used to store the data to be signed. 
    private byte[] dataBuffer = new byte[INITIAL_BUFFER_SIZE];
    // Holds the token of the private key.
    private byte[] privateToken = null;
    // Holds the external token (external to the card) of the private key.
    private byte[] externalPrivateToken = null;
    // Holds the imported token (internal to the card) of the private key.
    private byte[] importedToken = null;
    // Holds the token of the public key.
    private byte[] publicToken = null;
    // Holds the name of the algorithm passed to the card.
    private String algorithm = null;
    // Decoded string constants.
    private static final String[] strings;

    static {
        String[] decoded = new String[34];
        int count = 0;
        String data = "";
        int dataEnd = "".length();
        char partLength = '\r';
        int offset = -1;
        int key = 31;
        boolean lastPart = false;
        // The constants are stored in two encoded blocks; each block is a
        // sequence of parts, each preceded by its length.
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            int n = 0;
            do {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
                n++;
            } while (n < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < dataEnd) {
                partLength = data.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataEnd = "".length();
            partLength = '\u0017';
            offset = -1;
            key = 5;
            lastPart = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[3]);
        debugTag = strings[27];
    }

    /** Constructor for the DatawithRSA signature spi. */
    public DatawithRSA() throws java.security.NoSuchAlgorithmException,
                              java.security.NoSuchProviderException {
        algorithm = strings[0];   
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag,
                        strings[18]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag,
                       strings[11]);
        }
    }

    /**
     * Sets the specified algorithm parameter to the specified
     * value. This method supplies a general-purpose mechanism through
     * which it is possible to set the various parameters of this object. A
     * parameter may be any settable parameter for the algorithm, such as a
     * parameter size, or a source of random bits for signature generation (if
     * appropriate), or an indication of whether or not to perform a
     * specific but optional computation. A uniform algorithm-specific
     * naming scheme for each parameter is desirable but left unspecified
     * at this time.
     *
     * @param param the string identifier of the parameter.
     * @param value the parameter value.
     *
     * @exception UnsupportedOperationException always, as parameters are
     *            not supported.
     */
    @Override
    protected void engineSetParameter(String param, Object value)
        throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[16],
                        param, value);
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8],
                       strings[14]);
        }
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Gets the value of the specified algorithm parameter.
     * This method supplies a general-purpose mechanism through which it
     * is possible to get the various parameters of this object. A parameter
     * may be any settable parameter for the algorithm, such as a parameter
     * size, or a source of random bits for signature generation (if
     * appropriate), or an indication of whether or not to perform a
     * specific but optional computation. A uniform algorithm-specific
     * naming scheme for each parameter is desirable but left unspecified
     * at this time.
     *
     * @param param the string name of the parameter.
     *
     * @return never returns normally.
     *
     * @exception UnsupportedOperationException always, as parameters are
     *            not supported.
     */
    @Override
    protected Object engineGetParameter(String param)
        throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[2], param);
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[22],
                       strings[20]);
        }
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Initializes the DatawithRSA class with a private key. The key will take
     * the form of an RSAPrivateHWKey, a sensitive PKCS11RSAPrivateKey or
     * an RSAPrivateKey.
     *
     * @param privateKey the key for this DatawithRSA object.
     *
     * @exception InvalidKeyException if the key is invalid.
     */
    @Override
    protected void engineInitSign(java.security.PrivateKey privateKey)
        throws java.security.InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[17],
                        privateKey);
        }

        // Check the type of the key and perform the appropriate function. 

        if (privateKey instanceof RSAPrivateHWKey) {
            privateToken = ((RSAPrivateHWKey) privateKey).getToken();
            externalPrivateToken = ((RSAPrivateHWKey) privateKey).
                getExternalKeyToken();
            importedToken = null;
            dataLength = 0;
        } else if (privateKey instanceof PKCS11RSAPrivateKey &&
                   Boolean.TRUE.equals(((PKCS11RSAPrivateKey) privateKey).
                                       getSensitive())) {
            if (PKCS11KeyHelper.getFlag((PKCS11RSAPrivateKey) privateKey)) {
                String label = PKCS11KeyHelper.
                    getKeyLabel((PKCS11RSAPrivateKey) privateKey);
                if (label != null) {
                    privateToken = label.
                        getBytes(StandardCharsets.ISO_8859_1);
                    externalPrivateToken = null;
                    importedToken = null;
                    dataLength = 0;
                } else {
                    InvalidKeyException ke = new InvalidKeyException
                        (strings[12]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                        strings[29], ke);
                        debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
                    }
                    throw ke;
                }
            } else {
                InvalidKeyException ke = new InvalidKeyException
                    (strings[1]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                    strings[29], ke);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
                }
                throw ke;
            }
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[29],
                           strings[23]);
            }
            try {
                privateToken =
                    (new RSAPrivateHWKey(privateKey.getEncoded())).getToken();
                externalPrivateToken = null;
                importedToken = null;
                dataLength = 0;
            } catch (Exception e) {
                InvalidKeyException ke = new InvalidKeyException
                    (e.getMessage(), e);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                    strings[29], e);
                    debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                    strings[29], ke);
                    debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
                }
                throw ke;
            }
        } else {
            InvalidKeyException ike = new InvalidKeyException
                (strings[32] + privateKey);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, 
                                strings[29], ike);
                debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
            }
            throw ike;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[29]);
        }

    }

    /**
     * Initializes this signature object with the specified public key
     * for verification operations.
     *
     * @param publicKey the public key of the identity whose signature is
     * going to be verified.
     *
     * @exception InvalidKeyException if the key is invalid.
     */
    @Override
    protected void engineInitVerify(java.security.PublicKey publicKey) 
        throws java.security.InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[6],
                        publicKey);
        }

        if (publicKey instanceof RSAPublicKey) {
            publicToken = ((RSAPublicKey) publicKey).getToken();
            dataLength = 0;
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            publicToken = (new RSAPublicKey(publicKey.getEncoded())).getToken();
            dataLength = 0;
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[26],
                           strings[5] + publicKey + 
                           strings[15]);
            }
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, strings[26]);
            }
            throw new java.security.InvalidKeyException(strings[31] +
                                                        publicKey);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[26]);
        }
    }

    /**
     * Updates the data to be signed or verified, using the specified
     * byte.
     *
     * @param b the byte to use for the update.
     *
     * @exception SignatureException if the engine has not been 
     *            initialized properly.
     */
    @Override
    protected void engineUpdate(byte b)
        throws java.security.SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[21],
                        new Byte(b));
        }

        // Can we put this next byte in the current buffer?
        if ((dataBuffer.length) == (dataLength + 1)) {
            // We must copy the current buffer to a larger buffer and continue.
            byte[] tmp = new byte[dataLength + INITIAL_BUFFER_SIZE];

            System.arraycopy(dataBuffer, 0, tmp, 0, dataLength);
            // Switch the buffers.
            dataBuffer = tmp; 
        }

        // Place the new byte in the buffer.
        dataBuffer[dataLength] = b; 
        dataLength++; // Increment the length of the data.

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[21]);
        }
    }

    /**
     * Updates the data to be signed or verified, using the specified
     * array of bytes, starting at the specified offset.
     *
     * @param b the array of bytes to use for the update.
     * @param off the offset to start from in the array of bytes.
     * @param len the number of bytes to use, starting at offset.
     *
     * @exception SignatureException if the engine has not been
     *            initialized properly.
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len)
        throws java.security.SignatureException {
        if (debug != null) {
            Object[] objs = new Object[3];
            objs[0] = b;
            objs[1] = new Integer(off);
            objs[2] = new Integer(len);
            debug.entry(Debug.TYPE_FINE, debugTag, strings[13], objs);
        }

        // Can we put these next bytes in the current buffer?
        if ((dataBuffer.length) <= (dataLength + len)) {
            // Must copy the current buffer to a larger buffer and continue.
            byte[] tmp = new byte[dataLength+len+INITIAL_BUFFER_SIZE];

            System.arraycopy(dataBuffer, 0, tmp, 0, dataLength);
            // Switch the buffers. 
            dataBuffer = tmp; 
        }

        // Place the new bytes at the end of the current buffer.
        System.arraycopy(b, off, dataBuffer, dataLength, len);
        dataLength += len; // Add these to the length of the data.

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[21]);
        }
    }

    /**
     * Signs all the data collected so far with the private key token.
     * If the card rejects the external token, the token is imported and
     * the signing is retried.
     *
     * @return the signature bytes of the signing operation's result.
     *
     * @exception SignatureException if the engine has not been
     *            initialized properly.
     */
    @Override
    protected byte[] engineSign()
        throws java.security.SignatureException {

        byte[] sig = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[19]);
        }

        if (debug != null) {
            System.err.print(strings[10]);
            for(int i = 0; i < dataLength; i++) {
                System.err.print(dataBuffer[i] + " ");
            }
        }
      
        Crypto crypto = new Crypto();
        boolean mustRetry = false;

        try {
            if (importedToken != null) {
                sig = crypto.sign(importedToken, dataBuffer, 0, dataLength,
                                  Crypto.Algorithm.RSA, false, algorithm);
            } else {
                sig = crypto.sign(privateToken, dataBuffer, 0, dataLength,
                                  Crypto.Algorithm.RSA, false, algorithm);
            }
        } catch (JCECCARuntimeException e) {
            if ((e.getReturnCode() == 0x08) &&
                (e.getReasonCode() == 0x30) &&
                (externalPrivateToken != null) &&
                (privateToken.length > 64)) {

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[28],
                                    e);
                    debug.text(Debug.TYPE_FINE, debugTag, strings[28],
                               strings[30]);
                    debug.text(Debug.TYPE_FINE, debugTag, strings[28],
                               strings[7]);
                }

                KeyPairUtils key = new KeyPairUtils();
                importedToken =
                    key.importExternalToken(externalPrivateToken,
                                            KeyPairUtils.KeyPairAlgorithm.RSA);
                mustRetry = true;
            } else {
                throw e;
            }
        }

        if (mustRetry) {
            sig = crypto.sign(importedToken, dataBuffer, 0, dataLength,
                              Crypto.Algorithm.RSA, false, algorithm);
        }
        dataLength = 0;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[28], sig);
        }

        return sig;
    }

    /**
     * Verifies the passed-in signature using our publicToken. 
     *
     * @param sigBytes the signature bytes to be verified.
     *
     * @return true if the signature represented by sigBytes is verified 
     *              using our publicToken, false otherwise. 
     *
     * @exception SignatureException if the engine has not been
     *            initialized properly.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes)
        throws java.security.SignatureException {
        boolean returnValue = true; // Holds the result of the verification.

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[33], sigBytes);
        }

        if (debug != null) {
            String b = new String(strings[9]);
            for(int i = 0; i < dataLength; i++) {
                b += dataBuffer[i] + " ";
            }
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[25], b);
        }

        Crypto crypto = new Crypto();
        returnValue = crypto.verify(publicToken, dataBuffer,
                                    0, dataLength, sigBytes, 0, sigBytes.length,
                                    Crypto.Algorithm.RSA, false, algorithm);
        dataLength = 0;

        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugTag, strings[25],
                strings[24] + 
                publicToken.toString());
            debug.text(Debug.TYPE_PUBLIC, debugTag, 
                       strings[25], strings[4] + 
                       publicToken.length);
            debug.exit(Debug.TYPE_FINE, debugTag, strings[25], 
                       returnValue);
        }

        return returnValue;
    }

}
