/*
 * Holds a DES initialization vector for the Java cryptography parameter framework, as an
 * AlgorithmParametersSpi. It converts between an IvParameterSpec, a DER OCTET STRING encoding and
 * a text form. Either engineInit path stores the vector in iv, and the getters and engineToString
 * read that field, so one of the init paths must run before them. A static initializer fills a
 * shared string table and sets a static debug logger. Each method uses these for entry, exit and
 * error tracing, and for exception messages, and skips tracing whenever the logger is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters extends AlgorithmParametersSpi
{
    /**
     * The initialization vector. Both init paths check that it holds exactly 8 bytes before
     * storing it.
     */
    private byte[] iv;

    /**
     * Runs once when the class loads. It fills strings first and only then sets debugLog and
     * debugName from entries of that table, so every later trace call and exception message
     * depends on this block having finished.
     */
    static 
    {
        // The string table is packed into two blocks of length-prefixed chunks, each masked with an XOR key
        String decoded[] = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk of the first block. After each chunk, the character that
        // follows it holds the next chunk's length.
        char chunkLength = '\u0016';
        int pos = -1;
        int key = 124;
        boolean lastBlock = false;
        // The mask repeats every 7 characters (index % 7) and is combined with the current block's
        // key for each character.
        int mask[] = {49, 21, 32, 5, 113, 113, 76};
        while(true)
        {
            pos++;
            char chunk[] = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do
            {
                chunk[index] = (char)(chunk[index] ^ (key ^ mask[index % 7]));
                index++;
            } while(index < chunk.length);
            decoded[count++] = new String(chunk).intern();
            // Steps past the chunk. If data remains, the character at pos is the next length, and
            // the pos++ at the top of the loop skips over it.
            if((pos += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Once the first block is used up, the loop moves to the second block, which has its
            // own first length and key. It stops after the second block.
            if(lastBlock)
                break;
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '%';
            pos = -1;
            key = 127;
        }
        strings = decoded;
        debugLog = Debug.getInstance(decoded[8]);
        debugName = decoded[2];
    }

    public DESParameters()
    {
    }

    /**
     * Accepts only an IvParameterSpec whose vector is exactly 8 bytes long. Any other input throws
     * InvalidParameterSpecException before iv is touched, so earlier state is kept.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        Debug debug = debugLog;
        String className = debugName;
        String methodName = strings[6];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, className, methodName, paramSpec);
        if(!(paramSpec instanceof IvParameterSpec))
        {
            if(debugLog != null)
                debugLog.text(Debug.TYPE_PUBLIC, debugName, strings[3], strings[4]);
            throw new InvalidParameterSpecException(strings[18]);
        }
        byte newIv[] = ((IvParameterSpec)paramSpec).getIV();
        if(newIv.length != 8)
        {
            if(debugLog != null)
                debugLog.text(Debug.TYPE_PUBLIC, debugName, strings[3], strings[5]);
            throw new InvalidParameterSpecException(strings[14]);
        } else
        {
            // Storing a clone means that a later change to the array returned by getIV cannot
            // alter the stored vector.
            iv = (byte[])newIv.clone();
            Debug exitDebug = debugLog;
            String exitClassName = debugName;
            String exitMethodName = strings[3];
            if(exitDebug != null)
                exitDebug.exit(Debug.TYPE_FINE, exitClassName, exitMethodName);
            return;
        }
    }

    /**
     * The input must be exactly one DER OCTET STRING of 8 bytes. For example, the tag 04, the
     * length 08 and eight bytes give an 8-byte IV; a ninth trailing byte fails the available()
     * check.
     */
    protected void engineInit(byte encoded[])
        throws IOException
    {
        Debug debug = debugLog;
        String className = debugName;
        String methodName = strings[3];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, className, methodName, encoded);
        DerInputStream derStream;
        byte octetString[];
        try
        {
            // An ArrayIndexOutOfBoundsException raised here is turned into IOException, the only
            // checked failure this method declares.
            derStream = new DerInputStream(encoded);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            Debug errorDebug = debugLog;
            String errorClassName = debugName;
            String errorMethodName = strings[3];
            if(errorDebug != null)
                errorDebug.exception(Debug.TYPE_PUBLIC, errorClassName, errorMethodName, e);
            throw new IOException(e.getMessage());
        }
        octetString = derStream.getOctetString();
        // A non-zero count means bytes remain after the octet string, so the input is rejected.
        if(derStream.available() != 0)
        {
            if(debugLog != null)
                debugLog.text(Debug.TYPE_PUBLIC, debugName, strings[3], strings[17]);
            throw new IOException(strings[9]);
        }
        if(octetString.length != 8)
        {
            if(debugLog != null)
                debugLog.text(Debug.TYPE_PUBLIC, debugName, strings[3], strings[14]);
            throw new IOException(strings[14]);
        } else
        {
            iv = octetString;
            Debug exitDebug = debugLog;
            String exitClassName = debugName;
            String exitMethodName = strings[3];
            if(exitDebug != null)
                exitDebug.exit(Debug.TYPE_FINE, exitClassName, exitMethodName);
            return;
        }
    }

    /**
     * The format argument is only traced; decoding always takes the DER path of
     * engineInit(byte[]).
     */
    protected void engineInit(byte encoded[], String format)
        throws IOException
    {
        Debug debug = debugLog;
        String className = debugName;
        String methodName = strings[3];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, className, methodName, encoded, format);
        engineInit(encoded);
        Debug exitDebug = debugLog;
        String exitClassName = debugName;
        String exitMethodName = strings[3];
        if(exitDebug != null)
            exitDebug.exit(Debug.TYPE_FINE, exitClassName, exitMethodName);
    }

    /**
     * Loads a class whose name comes from the string table. If that name cannot be loaded, the
     * ClassNotFoundException is rethrown as InvalidParameterSpecException with its message
     * appended.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
        throws InvalidParameterSpecException
    {
        Debug debug = debugLog;
        String className = debugName;
        String methodName = strings[0];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, className, methodName, specClass);
        Class ivSpecClass;
        try
        {
            ivSpecClass = Class.forName(strings[1]);
        }
        catch(ClassNotFoundException e)
        {
            Debug errorDebug = debugLog;
            String errorClassName = debugName;
            String errorMethodName = strings[11];
            if(errorDebug != null)
                errorDebug.exception(Debug.TYPE_PUBLIC, errorClassName, errorMethodName, e);
            throw new InvalidParameterSpecException(strings[13] + e.getMessage());
        }
        // True when specClass is the loaded class or one of its subtypes. Only in that case is a
        // new IvParameterSpec over iv returned.
        if(ivSpecClass.isAssignableFrom(specClass))
        {
            Debug exitDebug = debugLog;
            String exitClassName = debugName;
            String exitMethodName = strings[11];
            if(exitDebug != null)
                exitDebug.exit(Debug.TYPE_FINE, exitClassName, exitMethodName, new IvParameterSpec(iv));
            return new IvParameterSpec(iv);
        } else
        {
            if(debugLog != null)
                debugLog.text(Debug.TYPE_PUBLIC, debugName, strings[11], strings[18]);
            throw new InvalidParameterSpecException(strings[18]);
        }
    }

    /**
     * Writes iv as a single DER OCTET STRING, the form that engineInit(byte[]) reads back. For an
     * 8-byte IV this gives 10 bytes: tag, length 8 and the vector.
     */
    protected byte[] engineGetEncoded()
        throws IOException
    {
        Debug debug = debugLog;
        String className = debugName;
        String methodName = strings[10];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, className, methodName);
        DerOutputStream derStream = new DerOutputStream();
        derStream.putOctetString(iv);
        Debug exitDebug = debugLog;
        String exitClassName = debugName;
        String exitMethodName = strings[12];
        byte encoded[] = derStream.toByteArray();
        if(exitDebug != null)
            exitDebug.exit(Debug.TYPE_FINE, exitClassName, exitMethodName, encoded);
        return derStream.toByteArray();
    }

    /**
     * The format is ignored and DER is always produced. When the logger is set, the encoding is
     * computed once more just to trace the exit value.
     */
    protected byte[] engineGetEncoded(String format)
        throws IOException
    {
        if(debugLog != null)
        {
            debugLog.entry(Debug.TYPE_FINE, debugName, strings[12], format);
            debugLog.exit(Debug.TYPE_FINE, debugName, strings[12], engineGetEncoded());
        }
        return engineGetEncoded();
    }

    /**
     * The result is a fixed prefix from the table, then the Base64 text of iv, then a fixed suffix
     * from the table.
     */
    protected String engineToString()
    {
        String prefix = strings[19];
        Debug debug = debugLog;
        String className = debugName;
        String methodName = strings[15];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, className, methodName);
        Base64Encoder encoder = new Base64Encoder();
        prefix = prefix + encoder.encodeBuffer(iv);
        String result = prefix + strings[7];
        Debug exitDebug = debugLog;
        String exitClassName = debugName;
        String exitMethodName = strings[16];
        if(exitDebug != null)
            exitDebug.exit(Debug.TYPE_FINE, exitClassName, exitMethodName, result);
        return result;
    }

    private static String strings[];
    private static Debug debugLog;
    private static String debugName;

}
