/*
 * Serves random bytes from a direct ByteBuffer cache that is refilled by hardware random-number
 * calls made through HIKM. engineNextBytes copies straight from the cache when enough unread bytes
 * remain. A request larger than the whole cache gets its own temporary buffer. Otherwise the
 * consumed part of the cache is refilled before the request is retried. fillBufferChunks splits
 * every refill into calls of at most maxAvailChunkSize bytes, reusing the per-instance return,
 * reason and exit-data holders, so each refill runs inside the synchronized engineNextBytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandomSpi;

public final class SecureRandomWithCache extends SecureRandomSpi
{
  private static final long serialVersionUID = 1L;
  /**
   * Output holders written by each hardware call and read right after it; they are reused across
   * all chunk calls and are safe only because every caller of the fill path holds the instance
   * lock.
   */
  private transient final hikmNativeInteger returnCode = new hikmNativeInteger(0);
  private transient final hikmNativeInteger reasonCode = new hikmNativeInteger(0);
  private transient final hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
  private final byte exitData[] = new byte[0];
  private transient final hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
  /**
   * Set once in the constructor and passed unchanged to both hardware calls and to the trace
   * output.
   */
  private byte ruleArray[];
  private transient final hikmNativeInteger reservedLen = new hikmNativeInteger(0);
  private final byte reserved[] = new byte[0];
  private static final transient HIKM hardwareKeyManager;
  private static final HardwareCapabilities hardwareCapabilities;
  /**
   * The bytes between position and limit are the unread cache; limit stays at capacity after
   * construction, and a refill only resets position.
   */
  private transient ByteBuffer cache_;
  private static final int DEF_CACHE_SIZE = 14400;
  private transient final Base64Encoder ENCODER_ = new Base64Encoder();
  private static Debug debug;
  private static String className;
  /**
   * Either 8192, when the 4096 RNGL capability is reported, or 8; it selects which hardware call
   * is used and sets the size of each chunk.
   */
  private final int maxAvailChunkSize;
  /**
   * Scratch array sized to one chunk; each hardware call writes into it and only the requested
   * count is copied out.
   */
  private final byte randomData[];
  /**
   * Message table filled by the static block; the rest of the class refers to these texts only by
   * index.
   */
  private static final String strings[] = new String[78];

  /**
   * The loop reads two encoded sections; within each, the char after a chunk gives the next
   * chunk's length, and each chunk's chars are XORed with the key and a 7-entry cycle before being
   * interned into the table in order.
   */
  static
  {
    // decode the string table
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 29;
    int pos = -1;
    int key = 31;
    boolean secondPart = false;
    for (;;)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do
      {
        chars[index] = (char) (chars[index] ^ (key ^ (new int[]
        { 73, 115, 98, 30, 111, 97, 109 }[index % 7])));
        index++;
      }
      while (index < chars.length);

      strings[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < encodedLength)
      {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (secondPart)
        break;

      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 94;
      pos = -1;
      key = 38;
      secondPart = true;
    }

    // Debug may be null, so every trace call in this class is guarded by a null check.
    debug = Debug.getInstance(strings[30]);
    className = strings[6];
    hardwareKeyManager = new HIKM();
    hardwareCapabilities = new HardwareCapabilities();
  }

  public SecureRandomWithCache()
  {

    // randomData must match this size, because the 8-byte path passes the whole array without a
    // length.
    maxAvailChunkSize = hardwareCapabilities
        .getIs4096RNGLSupported() ? 8192 : 8;
    randomData = new byte[maxAvailChunkSize];
    String m = strings[35];
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, m);
    // The cache size comes from a system property; a value that is not an integer throws
    // InternalError rather than falling back to the default.
    String cacheSizeStr = System.getProperty(strings[42]);
    if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, m, strings[7] + cacheSizeStr);
    int cacheSize = 0;
    if (cacheSizeStr != null)
      try
      {
        cacheSize = (new Integer(cacheSizeStr)).intValue();
      }
      catch (NumberFormatException e)
      {
        InternalError ie = new InternalError(
            strings[4] + cacheSizeStr + strings[74] + e);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, m, ie);
          debug.exit(Debug.TYPE_FINE, className, m);
        }
        throw ie;
      }
    // Only an absent property selects the 14400-byte default; an explicit "0" or a negative value
    // reaches the check below and fails.
    if (cacheSizeStr == null)
      cacheSize = DEF_CACHE_SIZE;
    if (cacheSize <= 0)
    {
      InternalError ie = new InternalError(strings[3]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, m, ie);
        debug.exit(Debug.TYPE_FINE, className, m);
      }
      throw ie;
    }
    cache_ = ByteBuffer.allocateDirect(cacheSize);
    if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, m, strings[64] + cacheSize);
    // Setting position to the capacity leaves zero bytes remaining, so the first engineNextBytes
    // call takes the stitch path and fills the whole cache.
    cache_.position(cacheSize);
    cache_.limit(cacheSize);

    ruleArray = CharsetConverter.encodeString(strings[21]);
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, m);
  }

  /**
   * The seed is ignored; construction is the same as with the no-argument constructor.
   */
  public SecureRandomWithCache(byte[] seed)
  {
    this();
  }

  /**
   * The seed does not reach the hardware or the cache; the method only traces its arguments.
   */
  @Override
  public synchronized void engineSetSeed(byte[] seed)
  {
    String m = strings[29];
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, className, m, seed);
      debug.text(Debug.TYPE_PUBLIC, className, m, strings[2]);
      debug.exit(Debug.TYPE_FINE, className, m);
    }
  }

  /**
   * Chooses one of three paths based on the unread bytes and the cache limit. A null array throws
   * InternalError. A zero-length array takes the consume path and copies nothing.
   */
  @Override
  public synchronized void engineNextBytes(byte[] bytes)
      throws InternalError,
      BufferUnderflowException
  {
    String m = strings[49];
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, m, (bytes == null) ? strings[31]
          : bytes.length, bytes);
    if (bytes == null)
    {
      InternalError ie = new InternalError(strings[43]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, m, ie);
        debug.exit(Debug.TYPE_FINE, className, m);
      }
      throw ie;
    }
    if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, m,
          strings[45] +
          cache_.remaining() + strings[54] +
          bytes.length + strings[34] +
          cache_.position() + strings[1]);

    if (cache_.remaining() >= bytes.length) // consume
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, className, m, strings[51] + bytes.length);
      cache_.get(bytes);
    }
    else
    {
      // The limit equals the cache capacity, so a request bigger than the whole cache bypasses it.
      // For example, 20000 bytes with a 14400-byte cache fills a fresh 20000-byte buffer and
      // leaves the cache untouched.
      if (cache_.limit() < bytes.length) // fill
      {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, m, strings[46]);
        ByteBuffer b = ByteBuffer.allocateDirect(bytes.length);
        fillBuffer(b);
        b.get(bytes);
      }
      else // stitch
      {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, m, strings[76]);
        // Capacity minus remaining is the count of bytes already handed out. With capacity 14400
        // and 100 unread, rem is 14300, so positions 0 to 14299 are refilled and the 100 old bytes
        // at the tail are kept.
        int rem = cache_.capacity() - cache_.remaining();
        cache_.position(0);
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, m, strings[13] + rem + strings[0]);
        // fillBufferChunks requires position 0, which the previous line sets, and resets position
        // to 0 afterwards, so the whole cache becomes readable again.
        fillBufferChunks(cache_, rem);
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, m, strings[75]);
        // After the refill, remaining equals capacity, and this branch is only reached when the
        // request fits the limit, so the recursive call takes the consume path and recurses only
        // once.
        engineNextBytes(bytes);
      }
    }
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, m, bytes.length);
  }

  /**
   * Fills the entire buffer; used for the temporary oversized-request buffer.
   */
  private void fillBuffer(ByteBuffer buffer)
      throws InternalError,
      RuntimeException
  {
    fillBufferChunks(buffer, buffer.capacity());
  }

  /**
   * Writes requestSize hardware bytes starting at position 0, then resets position to 0, leaving
   * limit unchanged. It throws InternalError if the buffer is null, if it does not start at
   * position 0, or if the request exceeds its capacity.
   */
  private void fillBufferChunks(ByteBuffer buffer, int requestSize)
      throws InternalError,
      RuntimeException
  {
    String m = strings[72];
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, m, new Object[]
      { (buffer == null) ? strings[73] : buffer.capacity(), requestSize });
    if (buffer == null)
    {
      InternalError ie = new InternalError(strings[67]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, m, ie);
        debug.exit(Debug.TYPE_FINE, className, m);
      }
      throw ie;
    }
    if (buffer.position() != 0)
    {
      InternalError ie = new InternalError(
          strings[62]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, m, ie);
        debug.exit(Debug.TYPE_FINE, className, m);
      }
      throw ie;
    }
    if (requestSize > buffer.capacity())
    {
      InternalError ie = new InternalError(
          strings[63]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, m, ie);
        debug.exit(Debug.TYPE_FINE, className, m);
      }
      throw ie;
    }
    // Ceiling division by the chunk size. For example, 20000 bytes with 8192-byte chunks needs 2
    // full calls plus one call of 3616 bytes, which is 3 cycles. With 8-byte chunks, 14300 bytes
    // needs 1788 cycles, and the last one copies 4 bytes.
    int cycles = (requestSize / maxAvailChunkSize);
    if ((requestSize % maxAvailChunkSize) > 0)
      cycles++;
    if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, m, strings[8] + cycles);
    int remain = requestSize;
    // Holds the length requested from the hardware on each cycle; for the 8-byte path it only
    // limits how much of randomData is copied out.
    hikmNativeInteger numberOfRandomBytes = new hikmNativeInteger(0);

    for (int i = 0; i < cycles;)
    {
      if (remain >= maxAvailChunkSize)
        numberOfRandomBytes.setValue(maxAvailChunkSize);
      else
        numberOfRandomBytes.setValue(remain);
      // The 8192-byte path uses CSNBRNGLJ with an explicit length and reserved fields; the other
      // path uses CSNBRNGJ, which fills randomData without a length argument.
      if (maxAvailChunkSize == (8 * 1024))
      {
        try
        {
          if (null != debug)
          {
            traceFullRequest(strings[56],
                m, returnCode, reasonCode, exitDataLength,
                exitData, ruleArrayCount, ruleArray, reservedLen,
                reserved, numberOfRandomBytes, randomData);
          }
          hardwareKeyManager.CSNBRNGLJ(returnCode, reasonCode,
              exitDataLength, exitData, ruleArrayCount, ruleArray,
              reservedLen, reserved, numberOfRandomBytes,
              randomData);
          if (null != debug)
          {
            traceFullRequest(strings[15], m,
                returnCode, reasonCode, exitDataLength,
                exitData, ruleArrayCount, ruleArray, reservedLen,
                reserved, numberOfRandomBytes, randomData);
          }
        }
        catch (IllegalArgumentException ex)
        {
          RuntimeException ae = new RuntimeException(strings[41], ex);
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, m, ae);
            debug.exit(Debug.TYPE_FINE, className, m);
          }
          throw ae;
        }

        if (debug != null)
          debug.text(Debug.TYPE_FINE, className, strings[22], strings[26]
              + returnCode.getValue() + strings[10]
              + reasonCode.getValue());

        // A nonzero return code ends the fill with JCECCARuntimeException, which carries the
        // return and reason codes. Bytes already put into the buffer stay there, and its position
        // is not reset.
        if (returnCode.getValue() != 0) /* failure */
        {

          JCECCARuntimeException err = new JCECCARuntimeException(1,
              strings[77],
              strings[24]
                  + returnCode.getValue()
                  + strings[70] + reasonCode.getValue(),
              returnCode.getValue(), reasonCode.getValue());
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, m, strings[14]
                + returnCode.getValue()
                + strings[40] + reasonCode.getValue());
            debug.exception(Debug.TYPE_PUBLIC, className, m, err);
            debug.exit(Debug.TYPE_FINE, className, m);
          }
          throw err;
        }
      }
      else
      {
        try
        {
          if (null != debug)
          {
            traceRequest(strings[55],
                m, returnCode, reasonCode, exitDataLength,
                exitData, ruleArray, randomData);
          }
          // As in the other branch, an IllegalArgumentException from the native call is wrapped in
          // a RuntimeException, so callers see an unchecked failure.
          hardwareKeyManager.CSNBRNGJ(returnCode, reasonCode,
              exitDataLength, exitData, ruleArray, randomData);
          if (null != debug)
          {
            traceRequest(strings[47],
                m, returnCode, reasonCode, exitDataLength,
                exitData, ruleArray, randomData);
          }
        }
        catch (IllegalArgumentException ex)
        {
          RuntimeException ae = new RuntimeException(strings[60], ex);
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, m, ae);
            debug.exit(Debug.TYPE_FINE, className, m);
          }
          throw ae;
        }

        if (debug != null)
          debug.text(Debug.TYPE_FINE, className, strings[20], strings[32]
              + returnCode.getValue() + strings[11]
              + reasonCode.getValue());

        if (returnCode.getValue() != 0) /* failure */
        {

          JCECCARuntimeException err = new JCECCARuntimeException(1,
              strings[58],
              strings[50]
                  + returnCode.getValue()
                  + strings[40] + reasonCode.getValue(),
              returnCode.getValue(), reasonCode.getValue());
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, m, strings[53]
                + returnCode.getValue()
                + strings[40] + reasonCode.getValue());
            debug.exception(Debug.TYPE_PUBLIC, className, m, err);
            debug.exit(Debug.TYPE_FINE, className, m);
          }
          throw err;
        }
      }

      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, className, m,
            strings[28] + numberOfRandomBytes.getValue() + strings[38] + buffer.position()
                + ""); /* filling buffer */
      }

      // Copies only this cycle's length, so a final partial chunk takes just the leading bytes of
      // randomData.
      buffer.put(randomData, 0, numberOfRandomBytes.getValue());
      remain -= numberOfRandomBytes.getValue();
      i++; // cycle
    }

    int bytesFilled = buffer.position();
    // Rewinding here lets callers read the filled bytes at once. engineNextBytes relies on this
    // for both the temporary buffer and the cache.
    buffer.position(0);
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, m,
          bytesFilled);
  }

  /**
   * Throws UnsupportedOperationException on every call; seed generation is not offered.
   */
  @Override
  public byte[] engineGenerateSeed(int numBytes)
      throws UnsupportedOperationException
  {
    String m = strings[16];
    UnsupportedOperationException e = new UnsupportedOperationException(
        strings[57]);
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, className, m,
          (int) numBytes);
      debug.exception(Debug.TYPE_PUBLIC, className, m, e);
      debug.exit(Debug.TYPE_FINE, className, m);
    }
    throw e;
  }

  /**
   * Formats the parameters of a CSNBRNGLJ call at finest trace level. Exit data, rule array and
   * reserved data are Base64-encoded, but the random output appears only as a byte count. It calls
   * debug without a null check, so callers must test debug first.
   */
  private void traceFullRequest(String type, String methodName,
      hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
      hikmNativeInteger exitDataLength, byte[] exitData,
      hikmNativeInteger ruleArrayCount, byte[] ruleArray,
      hikmNativeInteger reservedLen, byte[] reserved,
      hikmNativeInteger lengthOfRandom, byte[] randomNumbers)
  {
    String A = "\n" + ENCODER_.encodeBuffer(exitData);
    String B = "\n" + ENCODER_.encodeBuffer(ruleArray);
    String C = "\n" + ENCODER_.encodeBuffer(reserved);
    String Z = "\n[" + lengthOfRandom.getValue() + " bytes]";
    String msg = strings[71]
        + type
        + strings[18] + returnCode.getValue()
        + strings[44] + reasonCode.getValue()
        + strings[23] + exitDataLength.getValue()
        + strings[33] + A
        + strings[27] + ruleArrayCount.getValue()
        + strings[17] + B
        + strings[68] + reservedLen.getValue()
        + strings[48] + C
        + strings[19] + lengthOfRandom.getValue()
        + strings[37] + Z + "\n";

    debug.text(Debug.TYPE_FINEST, className, methodName, msg);
  }

  /**
   * Same trace format for CSNBRNGJ calls; it also calls debug without a null check.
   */
  private void traceRequest(String type, String methodName,
      hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
      hikmNativeInteger exitDataLength, byte[] exitData,
      byte[] ruleArray, byte[] randomNumber)
  {
    String A = "\n" + ENCODER_.encodeBuffer(exitData);
    String B = "\n" + ENCODER_.encodeBuffer(ruleArray);
    // Reports the length of the scratch array, not how many of its bytes the current cycle copies.
    String C = "\n[" + randomNumber.length + " bytes]";
    String msg = strings[59]
        + type
        + strings[36] + returnCode.getValue()
        + strings[25] + reasonCode.getValue()
        + strings[61] + exitDataLength.getValue()
        + strings[5] + A
        + strings[66] + B
        + strings[52] + C
        + "\n";
    debug.text(Debug.TYPE_FINEST, className, methodName, msg);
  }
}
