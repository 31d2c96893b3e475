package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set used with
 * the DESede algorithm.
 * Currently the only parameter needed to initialize
 * this object is an Initialization Vector (IV).
 *
 */
public final class DESedeParameters extends AlgorithmParametersSpi
{
  private byte[] iv = null;

  private static Debug debug;
  private static String debugTag;

  private static final String[] strings;

  /**
   * This method places the contents
   * of the supplied AlgorithmParameterSpec
   * into the internal representation
   * of the parameters.
   *
   * @param spec The input parameters.
   *
   * @exception InvalidParameterSpecException is thrown
   *            when the parameters do not meet the
   *            following requirements.
   *            <pre>
   *            AlgorithmParameterSpec must be an
   *            instance of javax.crypto.spec.IvParameterSpec.
   *            </pre>
   *            <pre>
   *            Length of the IV is not equal to 8 bytes.
   *            </pre>
   */
  @Override
protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[18], spec);
    }

    if (!(spec instanceof IvParameterSpec)) {
      if (debug != null) {
        debug.text (Debug.TYPE_PUBLIC, debugTag,
                    strings[3], strings[7]);
      }

      throw new InvalidParameterSpecException(strings[14]);
    }

    byte[] nextIV = ((IvParameterSpec)spec).getIV();
    if (nextIV.length != 8) {
      if (debug != null) {
        debug.text (Debug.TYPE_PUBLIC, debugTag,
                    strings[3], strings[17]);
      }

      throw new InvalidParameterSpecException(strings[10]);
    }

    iv = (byte[])nextIV.clone();

    if (debug != null) {
      debug.exit (Debug.TYPE_FINE, debugTag, strings[3]);
    }
  }

  /**
   * This method places the contents of the
   * supplied byte array into the internal
   * representation of the parameters.
   *
   * @param encoded The input bytes in an encoded format.
   *
   * @exception IOException is thrown when the data
   *            contained in 'encoded' does not meet
   *            the following requirements.
   *            <pre>
   *            The input must be an octet string containing
   *            the initialization vector (IV).
   *            </pre>
   *            <pre>
   *            Length of the IV is not equal to 8 bytes.
   *            </pre>
   */
  @Override
protected void engineInit(byte[] encoded) throws IOException
  {
    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[3], encoded);
    }

    DerInputStream inStream;

    try {
      inStream = new DerInputStream(encoded);
    } catch (ArrayIndexOutOfBoundsException e) {
      if (debug != null) {
        debug.exception (Debug.TYPE_PUBLIC, debugTag,
                         strings[3], e);
      }

      throw new IOException(e.getMessage());
    }

    byte[] data = inStream.getOctetString();

    if (inStream.available() != 0) {
      throw new IOException(strings[16]);
    }

    if (data.length != 8) {
      if (debug != null) {
        debug.text (Debug.TYPE_PUBLIC, debugTag,
                    strings[3], strings[10]);
      }
      throw new IOException(strings[10]);
    }

    iv = data;

    if (debug != null) {
      debug.exit (Debug.TYPE_FINE, debugTag, strings[3]);
    }
  }


  /**
   * This method places the contents of the
   * supplied byte array into the internal
   * representation of the parameters.
   * The format is not used.
   *
   * @param encoded The input bytes in an encoded format.
   * @param format The format of the input data.
   *
   * @exception IOException is thrown when the data
   *            contained in 'encoded' does not meet one of
   *            these requirements.
   *            The data must be an octet string containing
   *            the initialization vector (IV).
   *            Length of the IV is not equal to 8 bytes.
   *
   */
  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[3], encoded, format);
    }
    engineInit(encoded);

    if (debug != null) {
      debug.exit (Debug.TYPE_FINE, debugTag, strings[3]);
    }
  }

  /**
   * This method returns a AlgorithmParameterSpec
   * containing the internal representation
   * of the parameters.
   *
   * @param paramSpec The specification for the return type.
   *
   * @exception InvalidParameterSpecException is thrown if
   *            paramSpec is not a supported specification class.
   */
  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[1], paramSpec);
    }

    try {
      // Determine if we recognize the class
      Class x = Class.forName(strings[8]);
      if (x.isAssignableFrom(paramSpec)) {
        if (debug != null) {
          debug.exit (Debug.TYPE_FINE, debugTag,
                      strings[15], new IvParameterSpec(iv));
        }

        return new IvParameterSpec(iv);
      }

    } catch (ClassNotFoundException e) {
      if (debug != null) {
        debug.exception (Debug.TYPE_PUBLIC, debugTag,
                         strings[15], e);
      }

      throw new InvalidParameterSpecException(strings[11] + e.getMessage());
    }

    if (debug != null) {
      debug.text (Debug.TYPE_PUBLIC, debugTag,
                  strings[15], strings[14]);
    }

    // Unrecognized class.
    throw new InvalidParameterSpecException(strings[14]);
  }


  /**
   * This method returns the contents of the
   * internal representation of the parameters
   * in an encoded format.
   *
   * @exception IOException is thrown when the
   *            encoding fails.
   *
   * @return The resulting byte array is the
   *         result of ASN.1 encoding of the
   *         internal data, which must be an
   *         octet string.
   */
  @Override
  protected byte[] engineGetEncoded() throws IOException
  {
    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[13]);
    }

    DerOutputStream out = new DerOutputStream();
    out.putOctetString(iv);

    if (debug != null) {
      debug.exit (Debug.TYPE_FINE, debugTag,
                  strings[6], out.toByteArray());
    }
    return out.toByteArray();
  }

  /**
   * This method returns the contents of the
   * internal representation of the parameters
   * in an encoded format.
   * The format is not used.
   *
   * @param format The format of the output data.
   *
   * @exception IOException is thrown when the
   *            encoding fails.
   *
   * @return The resulting byte array is the
   *         result of ASN.1 encoding of the
   *         internal data, which must be an
   *         octet string.
   */
  @Override
  protected byte[] engineGetEncoded(String format) throws IOException
  {
    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[6], format);
    }

    byte[] result = engineGetEncoded();

    if (debug != null) {
      debug.exit (Debug.TYPE_FINE, debugTag,
                  strings[6], result);
    }
    return result;
  }

  /**
   * This method returns a String
   * representation of the parameter object.
   *
   * @return A string representation of
   *         the parameter object.
   */
  @Override
  protected String engineToString()
  {
    String result = strings[2];

    if (debug != null) {
      debug.entry (Debug.TYPE_FINE, debugTag,
                   strings[12]);
    }

    Base64Encoder b64 = new Base64Encoder();
    result += b64.encodeBuffer(iv);
    result += strings[9];

    if (debug != null) {
      debug.exit (Debug.TYPE_FINE, debugTag,
                  strings[0], result);
    }
    return result;
  }

  static {

    // Decode the string table: two blocks of length-prefixed chunks,
    // each chunk XOR-masked with the block's key.
    String[] tmpStrings = new String[19];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = 14;
    int pos = -1;
    int key = 72;
    boolean secondBlock = false;

    while (true) {
      pos++;
      char chunk[] = data.substring(pos, pos + chunkLength).toCharArray();

      int index = 0;
      do {
        char c1;
        switch (index % 7) {
        case 0:
          c1 = 80;
          break;
        case 1:
          c1 = 73;
          break;
        case 2:
          c1 = 28;
          break;
        case 3:
          c1 = 40;
          break;
        case 4:
          c1 = 15;
          break;
        case 5:
          c1 = 14;
          break;
        default:
          c1 = 32;
        }

        chunk[index] = (char)(chunk[index] ^ (key ^ c1));
        index++;
      } while (index < chunk.length);

      tmpStrings[count++] = new String(chunk).intern();

      pos += chunkLength;
      if (pos < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }

      if (secondBlock) {
        break;
      }

      data = "";
      dataLength = data.length();
      chunkLength = 19;
      pos = -1;
      key = 94;
      secondBlock = true;
    }

    strings = tmpStrings;
    // debug may be null; every use checks it.
    debug = Debug.getInstance(strings[5]);
    debugTag = strings[4];
  }

}
