package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP
    extends CipherSpi
{
    
    private DESCipher cipher;
    
    public DCNP() {
    	try {
    	    cipher = new DESCipher(DCNP.stringTable[0x1],
                                   DCNP.stringTable[0x0]);
    	}
	    catch (Exception exception) {
	            System.out.println(String.format(DCNP.stringTable[0x2], exception.getClass().getName(), exception.getMessage()));
	            if (null != debug)
	                exception.printStackTrace();
	    }
    }
    
    protected void engineSetMode(String name)
        throws NoSuchAlgorithmException
    {
        cipher.engineSetMode(name);
    }

    protected void engineSetPadding(String name)
        throws NoSuchPaddingException
    {
        cipher.engineSetPadding(name);
    }

    protected int engineGetBlockSize()
    {
        return 8;
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return cipher.engineGetParameters();
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        cipher.engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key,
                                   AlgorithmParameterSpec params,
                                   SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.engineInit(opmode, key, params, random);
    }

    protected void engineInit(int opmode, Key key,
                                   AlgorithmParameters params,
                                   SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.engineInit(opmode, key, params, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                       int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }


    protected int engineUpdate(byte[] input, int inputOffset,
                                    int inputLen, byte output[],
                                    int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                        int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset,
                                     int inputLen, byte output[],
                                     int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException,
               BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
    {
        return cipher.engineGetKeySize(key);
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        return cipher.engineWrap(key);
    }

    protected Key engineUnwrap(byte[] wrappedKey,
                                    String wrappedKeyAlgorithm,
                                    int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    private static Debug debug;
    private static final String stringTable[];

    // The string table is stored encoded in two parts; each chunk is preceded
    // by its length and decoded with the part's key and a seven-value mask.
    static {
        String[] table = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\t';
        int position = -1;
        int key = 87;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // a chunk of at most one char is decoded once before any bounds check
            boolean decodeFirst = chars.length <= 1;
            while (decodeFirst || index < chars.length) {
                decodeFirst = false;
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 67;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = '\u0006';
            position = -1;
            key = 15;
            secondPart = true;
        }
        stringTable = table;
        debug = Debug.getInstance(DCNP.stringTable[3]);
    }
}
