package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates a pair of keys for elliptic curve cryptography usage.
 */
public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

    private static Debug debug;
    private static String debugName;
    private static final String[] stringTable;

    private int keySize = 256;
    private ECHWKeyAttributes attributes = null;
    private String label = null;
    private ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.NISTPRIME;
    private SecureRandom random = null;

    static {
        // Decodes the packed string table: two packed parts, each made of
        // length-prefixed chunks XOR-masked with a per-part seed.
        String[] strings = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0015';
        int offset = -1;
        int seed = 77;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 76;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 32;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u000b';
            offset = -1;
            seed = 80;
            secondPart = true;
        }
        stringTable = strings;
        debug = Debug.getInstance(stringTable[13]);
        debugName = stringTable[3];
    }


    /**
     * Initializes this EC-specific key pair generator for a
     * certain parameter set, and a user-provided source of randomness for
     * generating the key.
     *
     * @param param    the parameter set used to generate the keys.
     * @param random   the source of randomness for generating the keys.
     *
     * @exception InvalidAlgorithmParameterException  if <code>params</code> is
     * inappropriate for this key generator.
     */
    @Override
    public void initialize(AlgorithmParameterSpec param, SecureRandom random)
               throws InvalidAlgorithmParameterException {

        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    this.debugName,
                    ECKeyPairGenerator.stringTable[10],
                    param, random);
        }

        if (param instanceof ECHWKeyParameterSpec) {

            ECHWKeyParameterSpec hwParam = (ECHWKeyParameterSpec) param;

            ECGenParameterSpec ecGenSpec;

            try {
                ecGenSpec = hwParam.getParameterSpec(ECGenParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                InvalidAlgorithmParameterException iape =
                    new InvalidAlgorithmParameterException(
                            ECKeyPairGenerator.stringTable[6], e);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                            ECKeyPairGenerator.stringTable[10], e);

                    debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                            ECKeyPairGenerator.stringTable[10], iape);

                    debug.exit(Debug.TYPE_FINE, this.debugName,
                            ECKeyPairGenerator.stringTable[10]);
                }

                throw iape;
            }

            this.curveType = ECNamedCurve.getCurveType(ecGenSpec.getName());

            if (this.curveType == null) {
                InvalidAlgorithmParameterException iape =
                    new InvalidAlgorithmParameterException(
                            ECKeyPairGenerator.stringTable[11]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                            ECKeyPairGenerator.stringTable[10], iape);
                    debug.exit(Debug.TYPE_FINE, this.debugName,
                            ECKeyPairGenerator.stringTable[10]);
                }

                throw iape;
            }

            this.keySize = hwParam.getKeySize();
            this.attributes = hwParam.getAttributes();
            this.label = hwParam.getLabel();

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10],
                        ECKeyPairGenerator.stringTable[7]
                                + this.keySize
                                + ECKeyPairGenerator.stringTable[4]
                                + this.label);
            }

        } else if (param instanceof ECParameterSpec) {

            ECParameterSpec ecParam = (ECParameterSpec) param;

            String stdName = ECNamedCurve.getCurveName(ecParam);

            if (stdName == null) {
                InvalidAlgorithmParameterException iape
                    = new InvalidAlgorithmParameterException(
                        ECKeyPairGenerator.stringTable[1]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                            ECKeyPairGenerator.stringTable[10], iape);
                    debug.exit(Debug.TYPE_FINE, this.debugName,
                            ECKeyPairGenerator.stringTable[10]);
                }

                throw iape;
            }

            this.curveType = ECNamedCurve.getCurveType(stdName);

            if (this.curveType == null) {
                InvalidAlgorithmParameterException iape
                    = new InvalidAlgorithmParameterException(
                        ECKeyPairGenerator.stringTable[1]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                            ECKeyPairGenerator.stringTable[10], iape);
                    debug.exit(Debug.TYPE_FINE, this.debugName,
                            ECKeyPairGenerator.stringTable[10]);
                }

                throw iape;
            }

            this.keySize = ecParam.getCurve().getField().getFieldSize();

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10],
                        ECKeyPairGenerator.stringTable[14] + this.keySize);
            }

        } else if (param instanceof ECGenParameterSpec) {

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10],
                        ECKeyPairGenerator.stringTable[0] + param);
            }

            ECGenParameterSpec ecdomain = (ECGenParameterSpec) param;

            String stdName = ECNamedCurve.getStandardName(ecdomain);

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10],
                        ECKeyPairGenerator.stringTable[8] + stdName);
            }

            this.curveType = ECNamedCurve.getCurveType(stdName);
            this.keySize = ECNamedCurve.getKeySize(stdName);

            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10],
                        ECKeyPairGenerator.stringTable[14] + this.keySize);
            }

            if (this.curveType == null || this.keySize <= 0) {
                InvalidAlgorithmParameterException iape
                    = new InvalidAlgorithmParameterException(
                        ECKeyPairGenerator.stringTable[1]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                            ECKeyPairGenerator.stringTable[10], iape);
                    debug.exit(Debug.TYPE_FINE, this.debugName,
                            ECKeyPairGenerator.stringTable[10]);
                }

                throw iape;
            }

        } else {
            InvalidAlgorithmParameterException iape
                = new InvalidAlgorithmParameterException(
                    ECKeyPairGenerator.stringTable[9]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10], iape);
                debug.exit(Debug.TYPE_FINE, this.debugName,
                        ECKeyPairGenerator.stringTable[10]);
            }

            throw iape;
        }

        this.random = random;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, this.debugName,
                    ECKeyPairGenerator.stringTable[10]);
        }
    }


    /** Initializes the key pair generator for an EC key size with a certain
     * number of bits.
     *
     * @param keySize the size of the key.
     * @param random the source of randomness for generating the keys.
     *
     * @exception InvalidParameterException if the keysize is not supported.
     */
    @Override
    public void initialize(int keySize, SecureRandom random)
               throws InvalidParameterException {

        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    this.debugName,
                    ECKeyPairGenerator.stringTable[5],
                    new Integer(keySize),
                    random);
        }

        String stdName = ECNamedCurve.getCurveName(keySize);

        if (stdName == null) {
            InvalidParameterException e =
                new InvalidParameterException(
                        ECKeyPairGenerator.stringTable[15]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, this.debugName,
                        ECKeyPairGenerator.stringTable[10], e);
                debug.exit(Debug.TYPE_FINE, this.debugName,
                        ECKeyPairGenerator.stringTable[10]);
            }

            throw e;
        }

        this.random = random;
        this.curveType = ECNamedCurve.getCurveType(stdName);
        this.keySize = keySize;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, this.debugName,
                    ECKeyPairGenerator.stringTable[10]);
        }
    }


    /** Generates a key pair based on the parameters specified in the
     * initialize methods. If no random source was supplied, a new
     * SecureRandom is used.
     *
     * @return the key pair
     */
    @Override
    public KeyPair generateKeyPair() {

        if (debug != null) {
            debug.entry(
                    Debug.TYPE_FINE,
                    this.debugName,
                    ECKeyPairGenerator.stringTable[12]);
        }

        if (this.random == null) {
            this.random = new SecureRandom();
        }

        if (this.attributes == null) {
            this.attributes = new ECHWKeyAttributes(
                    (byte) 2,
                    ECHWKeyAttributes.DEFAULT_USAGE);
        }

        KeyPairUtils kpu = new KeyPairUtils();

        kpu.initialize(
                this.curveType,
                this.keySize,
                this.random,
                this.attributes,
                this.label);

        KeyPair keyPair = kpu.getKeyPair(kpu.generate(kpu.buildToken((Key) null)));

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, this.debugName,
                    ECKeyPairGenerator.stringTable[2], keyPair);
        }

        return keyPair;
    }
}
