package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.rsa.RSAUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyPairGenerator extends KeyPairGenerator {


    private int keySize = 1024;
    java.security.SecureRandom random = null;

    private RSAKeyHWAttributes attributes = null;
    private byte[] labelBytes;
    private boolean rng4096Supported = false;
    private int maxKeySize = 2048;
    private static Debug debug;
    private static String debugName;

    private KeyPairUtils.KeyPairAlgorithm algorithm;

    public static final class PSS extends RSAKeyPairGenerator {
        public PSS() {
            super(RSAUtil.KeyType.PSS);
        }
    }

    public RSAKeyPairGenerator() { this(RSAUtil.KeyType.RSA); }

    public RSAKeyPairGenerator(RSAUtil.KeyType type) {
        super(type.keyAlgo());

        if (debug != null)  debug.entry(Debug.TYPE_FINE, debugName, strings[13]);

        rng4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
        if (true == rng4096Supported)
            maxKeySize = 4096;

        if (type == RSAUtil.KeyType.PSS) {
            algorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
        } else {
            algorithm = KeyPairUtils.KeyPairAlgorithm.RSA;
        }

        if (debug != null)  debug.exit(Debug.TYPE_FINE, debugName, strings[5],
                                                       new String(HardwareCapabilities.getICSFlevel() 
                                                                  + strings[4] + rng4096Supported));

        return;

    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidParameterException {

        if (debug != null)  debug.entry(Debug.TYPE_FINE, debugName, strings[14], spec, random);

        if (!(spec instanceof RSAKeyParameterSpec)) {
            if (debug != null)  debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[15]);
            throw new InvalidAlgorithmParameterException(strings[2]);
        }

        attributes = ((RSAKeyParameterSpec)spec).getAttributes();
        keySize = ((RSAKeyParameterSpec)spec).getKeySize();
        if (keySize < 512) {                   
            if (debug != null)  debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[17]);
            throw new InvalidParameterException(strings[9]);
        } 
           
        if (keySize > maxKeySize) {
            if (debug != null)  debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[6] + maxKeySize);
            throw new IllegalArgumentException(strings[8] + maxKeySize);
        }
        if (keySize % 8 != 0)
            throw new InvalidAlgorithmParameterException(strings[1]);

        String labelString = ((RSAKeyParameterSpec)spec).getLabelString();

        labelBytes = (labelString != null) ?
                      labelString.getBytes(CharsetConverter.latin1Charset)
                      : null;

        this.random = random;
        if (debug != null)  debug.exit(Debug.TYPE_FINE, debugName, strings[12]);
        return;
    }

    @Override
    public void initialize(int keysize, java.security.SecureRandom random) throws InvalidParameterException
    {
	if (debug != null)  debug.entry(Debug.TYPE_FINE, debugName, strings[12], keysize, random);

        if (keysize < 512)
            throw new InvalidParameterException(strings[9]);
        if (keysize > maxKeySize) {
            if (debug != null)  debug.text(Debug.TYPE_PUBLIC, debugName, strings[12], strings[8] + maxKeySize);
            throw new InvalidParameterException(strings[16] + maxKeySize);
        }
        if (keysize % 8 != 0)
            throw new InvalidParameterException(strings[7]);

        attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);

        this.keySize = keysize;
        labelBytes = null;

        this.random = random;
        if (debug != null)  debug.exit(Debug.TYPE_FINE, debugName, strings[12]);
        return;
    }

    @Override
    public KeyPair generateKeyPair() {

        if (debug != null)  debug.entry(Debug.TYPE_FINE, debugName, strings[11]);

        KeyPairUtils kpu = new KeyPairUtils();

        if (random == null)  random = new java.security.SecureRandom();

        if (attributes == null) {
            attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);
        }

        kpu.initialize(keySize, random, attributes, labelBytes, algorithm);
        KeyPair kp = kpu.getKeyPair(kpu.generate(kpu.buildToken((Key) null)));

        if (debug != null)  debug.exit(Debug.TYPE_FINE, debugName, strings[0], kp);
        return kp;

    }

    private static final String[] strings;

    // Decodes the packed string table used for debug output and exception messages.
    static {
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u000f';
        int position = -1;
        int key = 127;
        boolean secondPart = false;
        while (true) {
            position++;
            String segment = packed.substring(position, position + segmentLength);
            char[] chArray = segment.toCharArray();
            int chArrayIndex = 0;
            do {
                int mask;
                switch (chArrayIndex % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 30;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 24;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chArray[chArrayIndex] = (char) (chArray[chArrayIndex] ^ (key ^ mask));
                chArrayIndex++;
            } while (chArrayIndex < chArray.length);
            decoded[count++] = new String(chArray).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '7';
            position = -1;
            key = 96;
            secondPart = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[3]);
        debugName = strings[10];
    }
}
