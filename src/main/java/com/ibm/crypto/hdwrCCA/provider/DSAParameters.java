package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi
{
    protected BigInteger prime;
    protected BigInteger subprime;
    protected BigInteger generator;
    private static Debug debug;
    private static String debugTag;
    private static final String[] stringTable;

    public DSAParameters()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[5]);
            debug.exit(Debug.TYPE_FINE, debugTag, stringTable[22]);
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
        throws InvalidParameterSpecException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, stringTable[4], paramAlgorithmParameterSpec);
        if ((paramAlgorithmParameterSpec instanceof DSAParameterSpec))
        {
            this.prime = ((DSAParameterSpec)paramAlgorithmParameterSpec).getP();
            this.subprime = ((DSAParameterSpec)paramAlgorithmParameterSpec).getQ();
            this.generator = ((DSAParameterSpec)paramAlgorithmParameterSpec).getG();
        }
        else
        {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[4], stringTable[25]);
            }
            throw new InvalidParameterSpecException(stringTable[25]);
        }
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, stringTable[4]);
    }

    @Override
    protected void engineInit(byte[] paramArrayOfByte)
        throws IOException
    {
        DerValue localDerValue = new DerValue(paramArrayOfByte);

        if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, stringTable[8], paramArrayOfByte);
        if (localDerValue.getTag() != 48) {
            if (debug != null) {
            	debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[4], stringTable[16]);
        	}
            throw new IOException(stringTable[6]);
        }
        localDerValue.getData().reset();
        this.prime = localDerValue.getData().getInteger();
        this.subprime = localDerValue.getData().getInteger();
        this.generator = localDerValue.getData().getInteger();
        if (localDerValue.getData().available() != 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[4],
                        stringTable[15] + localDerValue.getData().available() + stringTable[19]);
            }
        	throw new IOException(stringTable[2] + localDerValue.getData().available() + stringTable[11]);
        }
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, stringTable[4]);
    }

    @Override
    protected void engineInit(byte[] paramArrayOfByte, String paramString)
        throws IOException
    {
        if (debug != null) {
            Object[] arrayOfObject = { paramArrayOfByte, paramString };
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[4], arrayOfObject);
        }
        engineInit(paramArrayOfByte);
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, stringTable[4]);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramClass)
        throws InvalidParameterSpecException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, stringTable[12], paramClass);
        DSAParameterSpec localDSAParameterSpec;
        try {
            if (Class.forName(stringTable[24]).isAssignableFrom(paramClass)) {
                localDSAParameterSpec = new DSAParameterSpec(this.prime, this.subprime, this.generator);
                if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, stringTable[17], localDSAParameterSpec); 
            }
            else {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[17], stringTable[27]);
                throw new InvalidParameterSpecException(stringTable[10]);
            }
        } catch (ClassNotFoundException cnfEx) {
        	 if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugTag, stringTable[17], cnfEx);
        	 throw new InvalidParameterSpecException(stringTable[7] + cnfEx.getMessage());
        	}
        return localDSAParameterSpec;
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream localDerOutputStream1 = new DerOutputStream();
        DerOutputStream localDerOutputStream2 = new DerOutputStream();

        if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, stringTable[14]);
        localDerOutputStream2.putInteger(this.prime);
        localDerOutputStream2.putInteger(this.subprime);
        localDerOutputStream2.putInteger(this.generator);
        localDerOutputStream1.write((byte)48, localDerOutputStream2);
        byte[] arrayOfByte = localDerOutputStream1.toByteArray();
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, stringTable[26], arrayOfByte);
        return arrayOfByte;
    }

    @Override
    protected byte[] engineGetEncoded(String paramString)
        throws IOException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, stringTable[26], paramString);
        byte[] arrayOfByte = engineGetEncoded();
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, stringTable[26], arrayOfByte);
        return arrayOfByte;
    }

    @Override
    protected String engineToString()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[1]);
            debug.exit(Debug.TYPE_FINE, debugTag, stringTable[0], (stringTable[3] + this.prime.toString() + stringTable[13] + this.subprime.toString() + stringTable[18] + this.generator.toString() + "\n"));
        }
        return (stringTable[21] + this.prime.toString() + stringTable[9] + this.subprime.toString() + stringTable[23] + this.generator.toString() + "\n");
    }

    // Decodes the string table from two packed, length-prefixed parts.
    static
    {
      String[] arrayOfString = new String[29];
      int i = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\u000e';
      int position = -1;
      int xorKey = 126;
      boolean lastPart = false;

      while (true)
      {
        position++;
        String part = packed.substring(position, position + partLength);
        char[] chars = part.toCharArray();
        int n = 0;
        do
        {
          int mask;
          switch (n % 7) {
          case 0:
            mask = 19;
            break;
          case 1:
            mask = 124;
            break;
          case 2:
            mask = 41;
            break;
          case 3:
            mask = 41;
            break;
          case 4:
            mask = 64;
            break;
          case 5:
            mask = 98;
            break;
          default:
            mask = 29;
            break;
          }
          chars[n] = ((char)(chars[n] ^ (xorKey ^ mask)));
        } while (++n < chars.length);

        arrayOfString[(i++)] = new String(chars).intern();
        if ((position += partLength) < packedLength) {
          partLength = packed.charAt(position);
          continue;
        }
        if (lastPart) {
          break;
        }
        packed = "";
        packedLength = "".length();
        partLength = '%';
        position = -1;
        xorKey = 60;
        lastPart = true;
      }

      stringTable = arrayOfString;
      debug = Debug.getInstance(stringTable[20]);
      debugTag = stringTable[28];
    }
}
