/*
 * Implements block padding in the PKCS#5 style. pad appends N bytes, each holding the value N,
 * where N = blockSize - len % blockSize, so input that already fills whole blocks gets one extra
 * full block. unpad reads the last byte, checks every padding byte and returns the index where the
 * padding starts, or -1. padWithLen fills len bytes with the low byte of len, and padLength
 * computes N without touching any data. Each padding method traces entry and exit through the
 * shared static debug object when it is non-null, using strings from the messages table built in
 * the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

class BlockPadding implements Padding
{
  /**
   * Trace sink set in the static block; while it is null, every tracing branch is skipped.
   */
  private static Debug debug = null;
  private static String className = null;
    

  // Decodes the class's string table.
  static 
  {
    // Each decoded segment goes into the next of these 20 slots, and every messages index used
    // below must fall within them.
    String[] s = new String[20];
    int i = 0;

    String s1 = "";

    int k = s1.length();
    int partLen = 11;
    int l = -1;
    int key = 38;
    boolean secondPass = false;
    while(true)
    {
      // After the first segment, the length of each segment is read from the character just before
      // it.
      char ac[] = s1.substring(l += 1, l + partLen).toCharArray();
      int j = 0;
      do
      {
        // Each character is XORed with the current key combined with a value from a seven-step
        // cycle indexed by its position in the segment.
        ac[j] = (char)(ac[j] ^ (key ^ (
                  j % 7 == 0 ? 15 :
                  j % 7 == 1 ? 1 :
                  j % 7 == 2 ? 118 :
                  j % 7 == 3 ? 60 :
                  j % 7 == 4 ? 124 :
                  j % 7 == 5 ? 74 :
                  72)));
        j++;
      } while(j < ac.length);

      s[i++] = new String(ac).intern();
      l += partLen;
      if(l < k)
      {
        partLen = s1.charAt(l);
        continue;
      }
      // The second pass starts over on another source string with its own segment length and key,
      // and keeps appending to the same table.
      if(!secondPass)
      {
        s1 = "";

        k = s1.length();
        partLen = 10;
        l = -1;
        key = 83;
        secondPass = true;
        continue;
      }
      break;
    }
    messages = s;
    // debug and className index into messages, so they must be assigned after it.
    debug = Debug.getInstance(BlockPadding.messages[7]);
    className = BlockPadding.messages[3];
  }
  
  public BlockPadding()
  {
  }
  
  /**
   * Sets the block size used by all padding arithmetic; the no-argument constructor keeps the
   * default of 8.
   */
  public BlockPadding(int i)
  {
    blockSize = i;
  }
  
  public int pad(byte[] data, int offset, int len) throws ShortBufferException
  {        
    if (debug != null) {
       Object[] objs = {data, new Integer(offset), new Integer(len)};
       debug.entry(Debug.TYPE_PUBLIC, className, messages[5], objs);
    }
    
    if (data == null) {
       if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, messages[11], 
                     0);
       }
       return(0);
    }
    
    // With blockSize 8 and len 13, 13 % 8 = 5, so padValue is 3; with len 16 it is 8, a whole
    // block.
    byte padValue = (byte)(blockSize - ( len % blockSize ));
    
    // The padding must fit after offset + len, so the method throws before writing anything rather
    // than writing part of it.
    if ((offset + len + padValue) > data.length) {
       if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, messages[12], 
                     messages[17]);
       }
       throw new ShortBufferException(messages[17]);
    }
    
    // Writes in place into the caller's array, directly after the data.
    for (int i = 0; i < padValue; i++)
        data[i + offset + len] = padValue;

    if (debug != null) {
       debug.exit(Debug.TYPE_PUBLIC, className, messages[6], 0);
    }

    return( padValue );
  }
  
  public void padWithLen(byte[] data, int offset, int len)
    throws ShortBufferException
  {
    if (debug != null) {
       Object[] objs = {data, new Integer(offset), new Integer(len)};
       debug.entry(Debug.TYPE_PUBLIC, className, messages[10], objs);
    }
        
    if (data == null) {
       if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, messages[9]);
       }
       return;
    }
    
    // This check covers only the len bytes that will be written from offset.
    if ((offset + len) > data.length) {
       if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, messages[18], 
                     messages[14]);
       }
       throw new ShortBufferException(messages[17]);
    }

    // Only the low 8 bits of len are stored; for len 300, 300 bytes of value 44 are written.
    byte padValue = (byte)(len & 0xff);

    for (int i=0; i < len; i++)
      data[i + offset] = padValue;

    if (debug != null) {
       debug.exit(Debug.TYPE_PUBLIC, className, messages[0]);
    } 
  }
  
  public int unpad(byte[] data, int offset, int len)
  {
    if (debug != null) {
       Object[] objs = {data, new Integer(offset), new Integer(len)};
       debug.entry(Debug.TYPE_PUBLIC, className, messages[1], objs);
    }

    if (data == null || len == 0) {        
       if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, messages[15], 
                     0);
       }
       return(0);
    }
    
    // The last byte gives the pad count, masked with 0xff so it reads as 0 to 255.
    byte padValue = data[offset + len - 1];
    
    if ((padValue & 0xff) < 1 || (padValue & 0xff) > blockSize) {          
       if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, messages[4], 
                     -1);
       }
       return(-1);
    }
    
    // idx is an absolute index into data, so the unpadded length is idx - offset; for offset 0,
    // len 16 and a last byte of 3, idx is 13.
    int idx = offset + len - (padValue & 0xff);

    // Rejects a pad count larger than len.
    if (idx < offset) {
       if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, messages[13], 
                     -1);
       }
       return(-1);
    }

    // Every padding byte must equal the pad value, and the first mismatch returns -1.
    for (int i = 0; i < (padValue & 0xff); i++) {
      if (data[idx + i] != padValue) {
           if (debug != null) {
              debug.exit(Debug.TYPE_PUBLIC, className, 
                         messages[19], -1);
           }
           return(-1);
      }
    }

    if (debug != null) {
       debug.exit(Debug.TYPE_PUBLIC, className, messages[8], idx);
    }

    return idx;
  }
  
  public int padLength(int len)
  {
    // Uses the same formula as pad, so the result ranges from 1 to blockSize; len 8 with block
    // size 8 gives 8.
    int pad = blockSize - len % blockSize;
    if (debug != null) {
       debug.entry(Debug.TYPE_PUBLIC, className, messages[2], new Integer(len));
       debug.exit(Debug.TYPE_PUBLIC, className, messages[16], pad);
    }
    return(pad);
  }
  
  private int blockSize = 8;
private static final String[] messages;
}
