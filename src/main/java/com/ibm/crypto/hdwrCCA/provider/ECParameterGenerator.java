package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECParameterGenerator extends AlgorithmParameterGeneratorSpi {

  // NamedCurve spec
  private AlgorithmParameterSpec spec = null;

  // the AlgorithmParameters object holding the curve's domain parameters
  private AlgorithmParameters params = null;

  // debug tracing
  private static Debug debug = null;
  private static String debugName = null;

  // encrypted strings
  private static final String[] strings;

  // decode the packed string table, then set up tracing
  static {
    String[] decoded = new String[19];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = '4';
    int pos = -1;
    boolean lastPart = false;

    while (true) {

      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      int n = 0;
      do {
        int key;
        switch (n % 7) {
          case 0:
            key = 111;
            break;
          case 1:
            key = 27;
            break;
          case 2:
            key = 65;
            break;
          case 3:
            key = 125;
            break;
          case 4:
            key = 122;
            break;
          case 5:
            key = 19;
            break;
          default:
            key = 26;
            break;
        }
        chars[n] = (char) (chars[n] ^ (107 ^ key));
        n++;
      } while (n < chars.length);
      decoded[count++] = new String(chars).intern();

      // each chunk is followed by the length of the next one
      if ((pos += chunkLength) < packedLength) {
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (lastPart) {
        break;
      }

      // continue with the second packed string
      lastPart = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u001f';
      pos = -1;
    }

    strings = decoded;
    debug = Debug.getInstance(strings[15]);
    debugName = strings[0];
  }

  /*
   * c the key size (in bits) used to look up the named curve.
   *
   * random unused
   *
   * InvalidParameterException no curve is known for the key size or its
   *   parameters could not be set up
   */
  protected void engineInit(int c, SecureRandom random) {

    // declare traceData for tracing and logging here, so it can be available
    // under all conditions
    final String engMethodName = strings[4];
    String traceData = null;

    if (debug != null) {

      debug.entry(Debug.TYPE_FINE,
                  debugName, 
                  engMethodName,
                  new Integer(c),
                  random);
    }

    // discard any previously generated parameters
    params = null;

    if ((spec = ECNamedCurve.getParameterSpec(c)) == null) {

      String msg = null;
      InvalidParameterException ip = null;

      msg = strings[18];
      ip = new InvalidParameterException(msg);

      if (debug != null) {

        debug.exception(Debug.TYPE_PUBLIC,
                        debugName,
                        engMethodName,
                        ip);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   engMethodName);
      }
      throw ip;
    }

    // encapsulate the parameters required to setup the curve we'll be dealing 
    // with into the AlgorithmParameters class that we can work with the same 
    // way with all EC based keys and params.
    try {

      initParameters();
    }
    catch (InvalidAlgorithmParameterException e) {

      // reset class state, print the failure, and throw the expected exception
      spec = null;

      traceData = strings[13] + c;
      InvalidParameterException ip = new InvalidParameterException(traceData);

      if (debug != null) {

        debug.exception(Debug.TYPE_PUBLIC,
                        debugName,
                        engMethodName,
                        e);
        debug.exception(Debug.TYPE_PUBLIC,
                        debugName,
                        engMethodName,
                        ip);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   engMethodName);
      }
      throw ip;
    }

    if (debug != null) {

      debug.exit(Debug.TYPE_FINE,
                 debugName,
                 engMethodName);
    }
  }

  /*
   * spec the AlgorithmParameterSpec that we should use when creating the 
   *   AlgorithmParameters to hold the EC-Curve's domain parameters.
   *
   * random unused
   *
   * InvalidAlgorithmParameterException an error occurred and the given spec
   *   is not sufficient or entirely invalid for this parameter generator
   */
  protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException {

    // the entry trace uses its own name, everything after it the shared one
    final String entryMethodName = strings[7];
    final String engMethodName = strings[4];

    if (debug != null) {

      debug.entry(Debug.TYPE_FINE,
                  debugName, 
                  entryMethodName,
                  spec,
                  random);
    }

    // discard any previously generated parameters
    params = null;

    // a null spec is rejected
    this.spec = spec;
    if (this.spec == null) {

      String msg = null;
      NullPointerException e = null;

      msg = strings[8];
      e = new NullPointerException(msg);

      if (debug != null) {

        debug.exception(Debug.TYPE_PUBLIC,
                        debugName,
                        engMethodName,
                        e);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   engMethodName);
      }
      throw e;
    }

    // encapsulate the parameters required to setup the curve we'll be dealing
    // with into the AlgorithmParameters class so we can work with the same way
    // with all EC based keys and params.
    try {

      initParameters();
    }
    catch (InvalidAlgorithmParameterException e) {

      // reset class state, print the failure, and throw the expected exception
      this.spec = null;

      String msg = strings[11];
      InvalidAlgorithmParameterException iap =
          new InvalidAlgorithmParameterException(msg, e);

      if (debug != null) {

        debug.exception(Debug.TYPE_PUBLIC,
                        debugName,
                        engMethodName,
                        e);
        debug.exception(Debug.TYPE_PUBLIC,
                        debugName,
                        engMethodName,
                        iap);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   engMethodName);
      }
      throw iap;
    }

    if (debug != null) {

      debug.exit(Debug.TYPE_FINE,
                 debugName,
                 engMethodName);
    }
  }

  /*
   * return the AlgorithmParameters instance holding the EC-Curve's domain 
   *   parameters, creating it first if no engineInit() call has done so.
   *
   * RuntimeException tunneled exception if an error occurs
   */
  protected AlgorithmParameters engineGenerateParameters() {

    // the entry trace uses its own name, everything after it the shared one
    final String entryMethodName = strings[9];
    final String engMethodName = strings[5];

    if (debug != null) {

      debug.entry(Debug.TYPE_FINE, 
                  debugName,
                  entryMethodName);
    }

    // if neither engineInit() method has set up the parameters yet, set them
    // up now from the current spec or the default curve.
    InvalidAlgorithmParameterException cause = null;
    if (params == null) {

      try {
         initParameters();
      }
      catch (InvalidAlgorithmParameterException e) {

        cause = e;
      }
    }

    if (cause != null) {

      String msg = null;
      RuntimeException e = null;

      msg = strings[16];
      e = new RuntimeException(msg, cause);

      if (debug != null) {

        debug.exception(8192L,
                        debugName,
                        engMethodName,
                        cause);
        debug.exception(8192L,
                        debugName,
                        engMethodName,
                        e);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   engMethodName);
      }
      throw e;
    }

    if (debug != null) {

      debug.exit(Debug.TYPE_FINE,
                 debugName,
                 engMethodName,
                 params);
    }

    return params;
  }

  /*
   * initialize the internal algorithm parameters that we'll return from the
   *   current spec, or from the default 256-bit named curve if none is set.
   *
   * InvalidAlgorithmParameterException the curve spec was rejected by the 
   *   AlgorithmParameters instance
   */
  private void initParameters() throws InvalidAlgorithmParameterException {

    // declare traceData for tracing and logging here, so it can be available
    // under all conditions
    final String entryMethodName = strings[2];
    final String helpMethodName = strings[12];
    Exception cause = null;
    String traceData = null;
    AlgorithmParameterSpec curve = null;

    if (debug != null) {

      debug.entry(Debug.TYPE_FINE, 
                  debugName, 
                  entryMethodName);
    }

    // fall back to the default 256-bit named curve
    curve = (spec != null
             ? spec
             : ECNamedCurve.getParameterSpec(256));

    try {

      // create and initialize the AlgorithmParameters instance 
      params = AlgorithmParameters.getInstance(strings[14], strings[3]);
      params.init(curve);

      if (debug != null) {

        traceData = strings[1] + params;
        debug.text(8192L,
                   debugName, 
                   helpMethodName,
                   traceData);
      }
    }
    catch (NoSuchAlgorithmException e) {

      // reset internal state because of failure followed by actuall exception
      params = null;

      traceData = strings[17];
      cause = new RuntimeException(traceData, e);

      if (debug != null) {

        debug.exception(8192L,
                        debugName,
                        helpMethodName,
                        e);
        debug.exception(8192L,
                        debugName,
                        helpMethodName,
                        cause);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   helpMethodName);
      }
      throw (RuntimeException)cause;
    }
    catch (NoSuchProviderException e) {

      // reset internal state because of failure followed by actuall exception
      params = null;

      traceData = strings[10];
      cause = new RuntimeException(traceData, e);

      if (debug != null) {

        debug.exception(8192L,
                        debugName,
                        helpMethodName,
                        e);
        debug.exception(8192L,
                        debugName,
                        helpMethodName,
                        cause);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   helpMethodName);
      }
      throw (RuntimeException)cause;
    }
    catch (InvalidParameterSpecException e) {

      // reset internal state before throwing the expected exception
      params = null;

      traceData = e.getMessage();
      cause = new InvalidAlgorithmParameterException(traceData, e);

      if (debug != null) {

        debug.text(8192L,
                   debugName, 
                   helpMethodName,
                   strings[6]);
        debug.exception(8192L,
                        debugName,
                        helpMethodName,
                        e);
        debug.exception(8192L,
                        debugName,
                        helpMethodName,
                        cause);
        debug.exit(Debug.TYPE_FINE,
                   debugName,
                   helpMethodName);
      }
      throw (InvalidAlgorithmParameterException)cause;
    }

    if (debug != null) {

      debug.exit(Debug.TYPE_FINE,
                 debugName,
                 helpMethodName);
    }
  }
}
