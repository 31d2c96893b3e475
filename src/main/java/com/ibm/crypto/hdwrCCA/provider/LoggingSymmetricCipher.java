package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * A LoggingSymmetricCipher wraps another SymmetricCipher, traces its calls
 * and passes data to it one block at a time.
 */

class LoggingSymmetricCipher extends SymmetricCipher
{
    private SymmetricCipher delegate = null;
    private static Debug debug = null;
    private static String debugClassName = null;
    private int blockSize = -1;

    private static final String[] messages;

    static {
        String[] table = new String[18];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        int salt = 6;
        boolean secondBlock = false;

        // Each block holds length-prefixed chunks; the first chunk has an implicit length of 7.
        while (true) {
            pos++;
            table[count++] = decodeChunk(data.substring(pos, pos + chunkLength), salt);
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock)
                break;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0007';
            pos = -1;
            salt = 46;
            secondBlock = true;
        }

        messages = table;
        debug = Debug.getInstance(messages[14]);
        debugClassName = messages[12];
    }


    void setCipher( SymmetricCipher delegate )
	throws NoSuchAlgorithmException {

        final String METHOD_NAME = messages[2];

        try {
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, METHOD_NAME, delegate);

            if( delegate == null || (this.blockSize = delegate.getBlockSize()) <= 0 ) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[4], messages[11] );
                }
                throw new NoSuchAlgorithmException(messages[8]);
            }

            this.delegate = delegate;

            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[4]);

        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }   

    @Override
    int getBlockSize() {

        final String METHOD_NAME = messages[3];
        int result=-1;

        try {
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, METHOD_NAME);
            if (delegate != null) {
                if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[9], delegate.getBlockSize());

                return delegate.getBlockSize();
            }
            
            else {
                if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[9], result );
            }

            return result;

        } catch (InvalidParameterException e) {
            throw e;
        }
    }

    @Override
    void init(Key key) throws InvalidKeyException {

        final String METHOD_NAME = messages[1];

        try {

            if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, METHOD_NAME, key);

            delegate.init(key);

            if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, METHOD_NAME);

        } catch (InvalidKeyException e) {
            throw e;
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
    	throws InvalidKeyException, InvalidAlgorithmParameterException {

        final String METHOD_NAME = messages[5];

        try {

            if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, METHOD_NAME, key, params);

            if( (params != null) && (params instanceof RC5ParameterSpec))
                delegate.init(key, params);
            else if( (params != null) && (params instanceof RC2ParameterSpec))
                delegate.init(key, params);
            else if( (params != null) && (params instanceof IvParameterSpec))
                delegate.init(key);
            else {

                if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[1], messages[10] );
                throw new InvalidParameterException(messages[15]);

            }
                

            if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[1]);

        } catch (InvalidKeyException e ) {
            throw e;
        }
    }


    @Override
    void encrypt(byte[] source, int sourceOffset, int sourceLength,
                 byte[] destination, int destinationOffset)
        throws IllegalBlockSizeException {

        final String METHOD_NAME = messages[16];

        int maxOffset = sourceOffset + sourceLength;

        if (debug != null) {
            Object[] pList = { source,
                               new Integer(sourceOffset),
                               new Integer(sourceLength),
                               destination,
                               new Integer(destinationOffset) };



                               debug.entry(Debug.TYPE_PUBLIC, debugClassName,
                                           METHOD_NAME, pList);
        }


         while (sourceOffset < maxOffset) {

            delegate.encrypt(source, sourceOffset, blockSize,
                         destination, destinationOffset);

            sourceOffset += blockSize;
            destinationOffset += blockSize;
        }
        if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[6]);


    }   

    @Override
    void decrypt (byte[] source, int sourceOffset, int sourceLength,
                  byte[] destination, int destinationOffset)
        throws IllegalBlockSizeException {

        final String METHOD_NAME = messages[0];

        int maxOffset = sourceOffset + sourceLength;

        if (debug != null) {
            Object[] pList = { source,
                               new Integer(sourceOffset),
                               new Integer(sourceLength),
                               destination,
                               new Integer(destinationOffset) };



                               debug.entry(Debug.TYPE_PUBLIC, debugClassName,
                                           METHOD_NAME, pList);
        }


         while (sourceOffset < maxOffset) {
            

            delegate.decrypt(source, sourceOffset, blockSize,
                         destination, destinationOffset);

            sourceOffset += blockSize;
            destinationOffset += blockSize;
        }
        
        if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[7]);
    }

    @Override
    byte[] getIV(){

        final String METHOD_NAME = messages[17];

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, METHOD_NAME);
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[13], null );
            }
            return null;

        } catch(InvalidParameterException e){
            throw e;
        }
    }

    private static String decodeChunk( String chunk, int salt )
    {
        char buffer[] = chunk.toCharArray( );
        int i = 0;
        do {
            int toXOR;
            switch( i % 7 ) {
            case 0: toXOR = 0x006A;
                break;
            case 1: toXOR = 0x0021;
                break;
            case 2: toXOR = 0x0027;
                break;
            case 3: toXOR = 0x0060;
                break;
            case 4: toXOR = 0x0066;
                break;
            case 5: toXOR = 0x004F;
                break;
            default: toXOR = 0x0010;
            }
            buffer[ i ] = (char)(buffer[ i ] ^ (salt ^ toXOR));
            i++;
        } while( i < buffer.length );

        return (new String( buffer )).intern( );
    }

}
