package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class OutputFeedbackCipher4 extends SymmetricCipher implements FeedbackCipher
{
    private static final String feedbackName;

    private SymmetricCipher cipher = null;
    private byte[] iv = null;
    private byte[] register = null;
    private int blockSize = -1;
    private int streamUnitBytes = 8; // number of plaintext bytes per stream unit (default is 64-bit = 8 bytes)
    private byte[] keyStream;

    private static Debug debug;
    private static String debugClassName;

    private static final String[] stringTable;
        static
        {
            // Decode the string table: two encoded blocks of length-prefixed chunks,
            // each chunk XOR-masked with a per-block value and a 7-entry key cycle.
            final String[] strings = new String[33];
            int count = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char chunkLength = '!';
            int pos = -1;
            int mask = 79;
            boolean lastBlock = false;
            while(true)
            {
                pos++;
                char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
                int n = 0;
                do
                {
                    int key;
                    switch(n % 7)
                    {
                        case 0:
                            key = 66;
                            break;
                        case 1:
                            key = 18;
                            break;
                        case 2:
                            key = 118;
                            break;
                        case 3:
                            key = 38;
                            break;
                        case 4:
                            key = 119;
                            break;
                        case 5:
                            key = 27;
                            break;
                        default:
                            key = 2;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (mask ^ key));
                    n++;
                } while(n < chars.length);
                strings[count++] = new String(chars).intern();

                if((pos += chunkLength) < encodedLength)
                {
                    chunkLength = encoded.charAt(pos);
                    continue;
                }
                if(lastBlock)
                    break;

                // switch over to the second encoded block
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\u0003';
                pos = -1;
                mask = 27;
                lastBlock = true;
            }

            stringTable = strings;
            feedbackName = stringTable[23];
            debug = Debug.getInstance(stringTable[19]);
            debugClassName = stringTable[0];
    }

    /*
     * Default constructor. The stream unit stays at 8 bytes.
     */
     public OutputFeedbackCipher4( )
     {
         if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[14] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[14] );
         }
     }

     /*
      * Constructor which takes in the stream unit size in bytes.
      */
     public OutputFeedbackCipher4( int streamUnit )
     {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[28], new Integer( streamUnit ) );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[14] );
        }
        streamUnitBytes = streamUnit;
     }

    /**
     * Returns the feedback mode.
     */
    @Override
    public String getFeedback()
    {
      if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[16] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[17], stringTable[31] );
      }
      return feedbackName;
   }

    /**
     * Attach an underlying cipher implementation.
     */
    void setCipher(SymmetricCipher cipher) throws
        NoSuchAlgorithmException
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[26], cipher );
        }

        if(cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
        {
            if(debug != null)
                debug.text( Debug.TYPE_PUBLIC, debugClassName, stringTable[2], stringTable[11]);

            throw new NoSuchAlgorithmException(stringTable[24]);
        }

        this.cipher = cipher;
        keyStream = new byte[blockSize];
        register = new byte[blockSize];

        /* The stream unit can be no larger than the block size */
        if(streamUnitBytes > blockSize)
            streamUnitBytes = blockSize;

        if ( debug != null ) {
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, stringTable[2]);
        }
    }

    /**
     * Return the input IV.
     */
    @Override
    public byte[] getIV()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[32] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[20], iv);
        }
        return iv;
    }

    /**
     * Get the cipher's block size.
     */
    @Override
    public int getBlockSize()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[3] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[4], blockSize );
        }

        return blockSize;
    }


    /**
     * Get the cipher's stream size. Value is in bits.
     */
    public int getStreamUnitSize()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[27] );
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[8], streamUnitBytes * 8 );
        }
        return streamUnitBytes * 8;
    }

    /**
     * Initialize the mode with a key. No parameters were given,
     * so create a random IV.
     */
    @Override
    void init(Key key) throws
        InvalidKeyException
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[9], key );
        }
        cipher.init(key);
        java.security.SecureRandom random = null;
        try {
            random = java.security.SecureRandom.getInstance( stringTable[25] );
        }
        catch ( NoSuchAlgorithmException nsae ) {
            if ( debug != null ) {
                debug.exception( Debug.TYPE_PUBLIC, debugClassName, stringTable[9], nsae );
            }
            random = new java.security.SecureRandom();
        }
        byte[] b = new byte[ blockSize ];
        random.nextBytes( b );
        System.arraycopy( b, 0, register, 0, blockSize );
        iv = b;

        if ( debug != null ) {
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[9] );
        }
       }

   /**
    * Initialize the mode with a key and an initial vector.
    */
    @Override
    void init(Key key, AlgorithmParameterSpec params) throws
       InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[30], key, params );
        }
        if(params != null && params instanceof IvParameterSpec)
        {
       IvParameterSpec ivParams = (IvParameterSpec) params;
       iv = ivParams.getIV();
       if(iv != null && (iv.length == 8 || iv.length == 16))
       {
           System.arraycopy(iv, 0, register, 0, register.length);
           cipher.init(key);
       }
       else
       {
           if(debug != null)
               debug.text( Debug.TYPE_PUBLIC, debugClassName, stringTable[9], stringTable[5]);

           throw new InvalidAlgorithmParameterException(stringTable[15]);
       }
        }
        else
        if(params != null && params instanceof RC5ParameterSpec)
        {
       iv = ((RC5ParameterSpec)params).getIV();
       if(iv != null && iv.length == 8)
       {
           System.arraycopy(iv, 0, register, 0, blockSize);
           cipher.init(key, params);
       }
       else
       {
           if(debug != null)
               debug.text( Debug.TYPE_PUBLIC, debugClassName, stringTable[9], stringTable[21]);

           throw new InvalidAlgorithmParameterException(stringTable[10]);
       }
        }
        else
        if(params != null && params instanceof RC2ParameterSpec)
        {
            iv = ((RC2ParameterSpec)params).getIV();
       if(iv != null && iv.length == 8)
       {
           System.arraycopy(iv, 0, register, 0, blockSize);
           cipher.init(key, params);
       }
       else
       {
           if(debug != null)
               debug.text( Debug.TYPE_PUBLIC, debugClassName, stringTable[9], stringTable[10]);

           throw new InvalidAlgorithmParameterException(stringTable[10]);
       }
        }
        else
        {
       if(debug != null)
           debug.text( Debug.TYPE_PUBLIC, debugClassName, stringTable[9], stringTable[7] );

       throw new InvalidAlgorithmParameterException(stringTable[13]);
        }

     if ( debug != null ) {
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[9] );
     }
    }

    /**
     * Reset the mode.
     */
    @Override
    public void reset()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[22] );
        }
        System.arraycopy(iv, 0, register, 0, register.length);

        if( debug != null ) {
            debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[29] );
        }
    }

    /**
     * Encrypt a buffer.
     */
    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out,
        int outOffset) throws
        IllegalBlockSizeException
    {
              int destPos = blockSize - streamUnitBytes;
              int lim = inOffset + len;
              int datalen = len / streamUnitBytes; // number of full stream units
              int morebytes = len % streamUnitBytes; // number of partial bytes

              if ( debug != null ) {
                  Object[] params = new Object[]{ in, new Integer( inOffset ), new Integer( len ), out, new Integer( outOffset ) };
                  debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[1], params );
              }

              if(destPos == 0)
              {
                  for(; datalen > 0; datalen--)
                  {           
                      cipher.encrypt(register, 0, blockSize, keyStream, 0);
                      for(int i = 0; i < streamUnitBytes; i++)
                        out[i + outOffset] = (byte)(keyStream[i] ^ in[i + inOffset]);
                      System.arraycopy(keyStream, 0, register, 0, streamUnitBytes);
                      inOffset += streamUnitBytes;
                      outOffset += streamUnitBytes;
                  }
                  if(morebytes > 0)
                  {
                      cipher.encrypt(register, 0, blockSize, keyStream, 0);
                      for(int i = 0; i < morebytes; i++)
                        out[i + outOffset] = (byte)(keyStream[i] ^ in[i + inOffset]);
                      System.arraycopy(keyStream, 0, register, 0, streamUnitBytes);
                  }
              } 
              else
              {
                  for(; datalen > 0; datalen--)
                  {
                      cipher.encrypt(register, 0, blockSize, keyStream, 0);
                      for(int i = 0; i < streamUnitBytes; i++)
                        out[i + outOffset] = (byte)(keyStream[i] ^ in[i + inOffset]);
                      System.arraycopy(register, streamUnitBytes, register, 0, destPos);
                      System.arraycopy(keyStream, 0, register, destPos, streamUnitBytes);
                      inOffset += streamUnitBytes;
                      outOffset += streamUnitBytes;
                  }
                  if(morebytes > 0)
                  {
                      cipher.encrypt(register, 0, blockSize, keyStream, 0);
                      for(int i = 0; i < morebytes; i++)
                        out[i + outOffset] = (byte)(keyStream[i] ^ in[i + inOffset]);
                      System.arraycopy(register, streamUnitBytes, register, 0, destPos);
                      System.arraycopy(keyStream, 0, register, destPos, streamUnitBytes);
                  }
              }

              if ( debug != null ) {
                  debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[12] );
              }
    }

  /**
   * Decrypt a buffer.
   */
  @Override
  void decrypt(byte[] in, int inOffset, int len, byte[] out,
        int outOffset) throws
        IllegalBlockSizeException
    {
        int destPos = blockSize - streamUnitBytes;
              int lim = inOffset + len;
              int datalen = len / streamUnitBytes; // number of full stream units
              int morebytes = len % streamUnitBytes; // number of partial bytes

              if ( debug != null ) {
                  Object[] params = new Object[]{ in, new Integer( inOffset ), new Integer( len ), out, new Integer( outOffset ) };
                  debug.entry( Debug.TYPE_PUBLIC, debugClassName, stringTable[18], params );
              }

          if(destPos == 0)
          {
        for(; datalen > 0; datalen--)
        {           
          cipher.encrypt(register, 0, blockSize, keyStream, 0);
          for(int i = 0; i < streamUnitBytes; i++)
              out[i + outOffset] = (byte)(in[i + inOffset] ^ keyStream[i]);
          System.arraycopy(keyStream, 0, register, 0, streamUnitBytes);
          outOffset += streamUnitBytes;
          inOffset += streamUnitBytes;
        }
        if(morebytes > 0)
        {
            cipher.encrypt(register, 0, blockSize, keyStream, 0);
            for(int i = 0; i < morebytes; i++)
                out[i + outOffset] = (byte)(in[i + inOffset] ^ keyStream[i]);
            System.arraycopy(keyStream, 0, register, 0, streamUnitBytes);
        }
          } 
        else
        {
        for(; datalen > 0; datalen--)
        {
        cipher.encrypt(register, 0, blockSize, keyStream, 0);
        for(int i = 0; i < streamUnitBytes; i++)
            out[i + outOffset] = (byte)(in[i + inOffset] ^ keyStream[i]);
        System.arraycopy(register, streamUnitBytes, register, 0, destPos);
        System.arraycopy(keyStream, 0, register, destPos, streamUnitBytes);
        outOffset += streamUnitBytes;
        inOffset += streamUnitBytes;
        }
        if(morebytes > 0)
        {
            cipher.encrypt(register, 0, blockSize, keyStream, 0);
            for(int i = 0; i < morebytes; i++)
                out[i + outOffset] = (byte)(in[i + inOffset] ^ keyStream[i]);
            System.arraycopy(register, streamUnitBytes, register, 0, destPos);
            System.arraycopy(keyStream, 0, register, destPos, streamUnitBytes);
        }
        }
                if ( debug != null ) {
                    debug.exit( Debug.TYPE_PUBLIC, debugClassName, stringTable[6] );
              }
    }

}
