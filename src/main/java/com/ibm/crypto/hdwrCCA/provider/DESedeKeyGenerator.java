/*
 * Generates triple-DES secret keys for the JCE, either as clear keys built from random bytes or as
 * key tokens produced through the hardware layer. The three engineInit overloads set shared
 * instance fields: size, usage, wrapping mode, label, key-encrypting key and whether a spec chose
 * the hardware path. engineGenerateKey reads those fields and takes one of three routes: a token
 * pair via buildKeyToken and deriveKeyLabel, a single token via generateKeyMaterial, or random
 * bytes with DES parity applied. Labelled keys are then stored with SymmetricKeyUtils.storeInCkds
 * and rebuilt from that label, so each later init call replaces the settings the next generated
 * key uses.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DESedeKeyGenerator
        extends KeyGeneratorSpi {
  /**
   * 168 bits is three independent 56-bit DES keys; 112 bits is two, with the third key equal to
   * the first.
   */
  private static final int DEFAULT_KEY_SIZE = 168;

  /**
   * Assigned OP_DATA in the static block and used when the parameter spec supplies no key usage.
   */
  private static final SymmetricKeyConstants.KeyUsage DEFAULT_KEY_USAGE;

  /**
   * Source for the software route only; null makes engineGenerateKey obtain one lazily and cache
   * it here, and both hardware spec branches clear it.
   */
  private SecureRandom random = null;

  private int keySize = 168;

  /**
   * True once a spec selected a hardware route, which makes engineGenerateKey build tokens instead
   * of reading this.random.
   */
  private boolean specInitialized = false;

  /**
   * Set only by the hwType 0 branch; when true the generated key is stored under label and
   * returned as a label-based key.
   */
  private boolean labelled = false;

  private String label = null;

  /**
   * Only 10, 11 or 12 survive spec init; 11 and 12 also need enhanced wrapping hardware, and 12
   * adds the enhanced keyword in deriveKeyLabel.
   */
  private byte tokenWrappingMode = 10;

  /**
   * True only for the OPEX usages at 112 bits, and selects the token-pair route in
   * engineGenerateKey.
   */
  private boolean useKeyEncryptingKey = false;

  private SymmetricKeyConstants.KeyUsage keyUsage = null;

  /**
   * Can only become true in the hwType 0 branch for an OPEX usage, and then forces rule-based
   * tokens in buildKeyToken.
   */
  private boolean noCvKek = false;

  /**
   * Already checked by validateKey before it is stored; buildKeyToken reads its encoded form as
   * the KEK token.
   */
  private SecretKey key2KeyEncryptingKey = null;

  private static Debug debug;

  private static String className;

  /**
   * Message and name table filled by the static block, which must assign it before debug and
   * className are read from it.
   */
  private static final String[] strings;

  public DESedeKeyGenerator() {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[13]);
    }
    // Every instance runs the provider's one-time setup before any init or generate call can reach
    // the hardware layer.
    IBMJCECCA.ensureInitialized();
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, strings[43]);
    }
  }

  @Override
  protected void engineInit(SecureRandom secureRandom) {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[53], secureRandom);
    }
    // Resets every field to the software defaults, so a generator that was spec-initialized
    // returns to random-byte keys at 168 bits.
    this.noCvKek = false;
    this.random = secureRandom;
    this.keySize = 168;
    this.specInitialized = false;
    this.tokenWrappingMode = 10;
    this.useKeyEncryptingKey = false;
    this.keyUsage = null;
    this.labelled = false;
    this.label = null;
    this.key2KeyEncryptingKey = null;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, strings[53]);
    }
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom)
      throws InvalidAlgorithmParameterException {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[16], params, secureRandom);
    }
    // Only the provider's own spec type carries the hardware settings; any other spec, including
    // null, is rejected.
    if (!(params instanceof CCAAlgorithmParameterSpec)) {
      InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(strings[71]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
        debug.exit(Debug.TYPE_FINE, className, strings[53]);
      }
      throw ex;
    }
    CCAAlgorithmParameterSpec ccaSpec = (CCAAlgorithmParameterSpec) params;
    int size = ccaSpec.getKeySize();
    // A size of zero means the spec did not set one, so it defaults to 168 bits.
    if (size == 0) {
      size = 168;
    }
    SymmetricKeyConstants.KeyUsage usage = ccaSpec.getKeyUsage();
    if (usage == null) {
      usage = DEFAULT_KEY_USAGE;
    }
    byte wrappingMode = ccaSpec.getTokenWrappingMode();
    byte hwType = ccaSpec.getHwType();
    SecretKey kek = ccaSpec.getKey2KeyEncryptingKey();
    boolean noCv = ccaSpec.getNoCvKEK();
    // The no-CV option is checked first: unless hwType is 2, it needs an OPEX usage and hwType 0.
    // For example, OP_DATA with noCv set and hwType 0 is rejected here, and with hwType 2 the
    // whole check is skipped.
    if (true == noCv && hwType != 2) {
      if ((usage == SymmetricKeyConstants.KeyUsage.OPEX_EXPORTER_IMPORTER)
          || (usage == SymmetricKeyConstants.KeyUsage.OPEX_IMPORTER_EXPORTER)) {
        if (hwType != 0) {
          InvalidParameterException ex = new InvalidParameterException(strings[21]);
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[53]);
          }
          throw ex;
        }
      } else {
        InvalidParameterException ex = new InvalidParameterException(strings[81]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
          debug.exit(Debug.TYPE_PUBLIC, className, strings[53]);
        }
        throw ex;
      }
    }
    // Two hardware routes follow: a secure hardware type without a label, and hwType 0 with the
    // spec's label; any other hwType falls back to the software route.
    if (ccaSpec.isSecureHwType()) {
      // Wrapping modes 11 and 12 are accepted only when enhanced wrapping is present; mode 10 or
      // any other value passes on to the mode check below.
      if ((wrappingMode != 11 && wrappingMode != 12) || HardwareCapabilities.getIsEnhancedWrappingPresent()) {
        this.random = null;
        this.keySize = size;
        this.specInitialized = true;
        this.tokenWrappingMode = wrappingMode;
        this.keyUsage = usage;
        this.labelled = false;
        this.label = null;
        // The no-CV setting from the spec is not carried into this branch; only the hwType 0
        // branch keeps it.
        this.noCvKek = false;
        switch (this.keyUsage) {
          case OP_DATA:
            this.useKeyEncryptingKey = false;
            this.key2KeyEncryptingKey = null;
            break;
          case OPEX_EXPORTER_IMPORTER:
          case OPEX_IMPORTER_EXPORTER:
            // Key-encrypting keys are built only as two-key triple DES, so an OPEX usage at 168
            // bits is rejected.
            if (size == 112) {
              this.useKeyEncryptingKey = true;
              this.key2KeyEncryptingKey = validateKey(kek);
            } else {
              InvalidParameterException ex = new InvalidParameterException(strings[87]);
              if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
                debug.exit(Debug.TYPE_FINE, className, strings[53]);
              }
              throw ex;
            }
            break;
          default:
            InvalidParameterException ex = new InvalidParameterException(strings[48] + usage);
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
              debug.exit(Debug.TYPE_FINE, className, strings[53]);
            }
            throw ex;
        }
        // After the usage switch the wrapping mode is checked explicitly; values other than 10, 11
        // and 12 are rejected here.
        if (wrappingMode == 11) {
          if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[29]);
          }
        } else if (wrappingMode == 12) {
          if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[75]);
          }
        } else if (wrappingMode == 10) {
          if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[90]);
          }
        } else {
          InvalidParameterException ex = new InvalidParameterException(strings[2] + wrappingMode);
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
            debug.exit(Debug.TYPE_FINE, className, strings[53]);
          }
          throw ex;
        }
      } else {
        RuntimeException ex = new RuntimeException(strings[28]);
        if (null != debug) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
          debug.exit(Debug.TYPE_FINE, className, strings[53]);
        }
        throw ex;
      }
    } else if (hwType == 0) {
      if ((wrappingMode != 11 && wrappingMode != 12) || HardwareCapabilities.getIsEnhancedWrappingPresent()) {
        this.random = null;
        this.keySize = size;
        this.specInitialized = true;
        this.tokenWrappingMode = wrappingMode;
        this.keyUsage = usage;
        // This route always marks the key as labelled, even when the spec returns a null or empty
        // label; the label text is used only for debug output below.
        this.labelled = true;
        this.label = ccaSpec.getLabel();
        this.noCvKek = false;
        switch (this.keyUsage) {
          case OP_DATA:
            this.useKeyEncryptingKey = false;
            this.key2KeyEncryptingKey = null;
            break;
          case OPEX_EXPORTER_IMPORTER:
          case OPEX_IMPORTER_EXPORTER:
            if (size == 112) {
              this.useKeyEncryptingKey = true;
              this.key2KeyEncryptingKey = validateKey(kek);
              this.noCvKek = noCv;
            } else {
              InvalidParameterException ex = new InvalidParameterException(strings[51]);
              if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
                debug.exit(Debug.TYPE_FINE, className, strings[53]);
              }
              throw ex;
            }
            break;
          default:
            InvalidParameterException ex = new InvalidParameterException(strings[82] + usage);
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
              debug.exit(Debug.TYPE_FINE, className, strings[53]);
            }
            throw ex;
        }
        String labelText;
        if (wrappingMode == 11) {
          if (debug != null) {
            labelText = strings[5];
            if ((null != this.label) && (!"".equals(this.label))) {
              labelText = strings[62] + this.label;
            }
            debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[54] + labelText);
          }
        } else if (wrappingMode == 12) {
          if (debug != null) {
            labelText = strings[7];
            if ((null != this.label) && (!"".equals(this.label))) {
              labelText = strings[38] + this.label;
            }
            debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[76] + labelText);
          }
        } else if (wrappingMode == 10) {
          if (debug != null) {
            labelText = strings[7];
            if ((null != this.label) && (!"".equals(this.label))) {
              labelText = strings[38] + this.label;
            }
            debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[24] + labelText);
          }
        } else {
          InvalidParameterException ex = new InvalidParameterException(strings[40] + wrappingMode);
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
            debug.exit(Debug.TYPE_FINE, className, strings[53]);
          }
          throw ex;
        }
      } else {
        RuntimeException ex = new RuntimeException(strings[26]);
        if (null != debug) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
          debug.exit(Debug.TYPE_FINE, className, strings[53]);
        }
        throw ex;
      }
    } else {
      // Software route: the caller's SecureRandom is kept, hardware settings are cleared, and only
      // the key size from the spec is used.
      this.random = secureRandom;
      this.keySize = size;
      this.specInitialized = false;
      this.tokenWrappingMode = 10;
      this.useKeyEncryptingKey = false;
      this.keyUsage = null;
      this.labelled = false;
      this.label = null;
      this.key2KeyEncryptingKey = null;
      this.noCvKek = false;
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[53], strings[49]);
      }
    }
    // The size is checked after the fields are set, so a spec with, say, 128 bits is rejected even
    // though the branch above accepted it.
    if ((size != 112) && (size != 168)) {
      InvalidParameterException ex = new InvalidParameterException(strings[33]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
        debug.exit(Debug.TYPE_FINE, className, strings[53]);
      }
      throw ex;
    }
    // The hardware routes never read this.random, so a caller-supplied source cannot be honoured
    // together with a spec that selected them.
    if ((null != secureRandom) && (this.specInitialized)) {
      InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(strings[73]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
        debug.exit(Debug.TYPE_FINE, className, strings[53]);
      }
      throw ex;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, strings[53]);
    }
  }

  @Override
  protected void engineInit(int size, SecureRandom secureRandom) {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[53], Integer.valueOf(size), secureRandom);
    }
    // Only 112 and 168 are accepted; for example, 192 is rejected before any state changes.
    if ((size != 112) && (size != 168)) {
      InvalidParameterException ex = new InvalidParameterException(strings[89]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[53], ex);
        debug.exit(Debug.TYPE_FINE, className, strings[53]);
      }
      throw ex;
    }
    // The reset sets keySize back to 168, so the requested size must be assigned after it and not
    // before.
    engineInit(secureRandom);
    this.keySize = size;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, strings[53]);
    }
  }

  /**
   * Returns the same key object unchanged when all checks pass; it is used only for the
   * key-encrypting key of the OPEX usages.
   */
  private static final SecretKey validateKey(SecretKey key) {
    if (debug != null) {
      debug.entry(8192L, className, strings[20], key);
    }
    if (key == null) {
      InvalidParameterException ex = new InvalidParameterException(strings[58]);
      if (debug != null) {
        debug.exception(8192L, className, strings[98], ex);
        debug.exit(8192L, className, strings[98]);
      }
      throw ex;
    }
    // The token-pair route needs this provider's own key class, so keys from other providers are
    // rejected.
    if (!(key instanceof DESedeKey)) {
      InvalidParameterException ex = new InvalidParameterException(strings[61]);
      if (debug != null) {
        debug.exception(8192L, className, strings[98], ex);
        debug.exit(8192L, className, strings[98]);
      }
      throw ex;
    }
    // A key whose format matches this name, compared without case, cannot serve as the
    // key-encrypting key.
    if (key.getFormat().equalsIgnoreCase(strings[37])) {
      InvalidParameterException ex = new InvalidParameterException(strings[80]);
      if (debug != null) {
        debug.exception(8192L, className, strings[98], ex);
        debug.exit(8192L, className, strings[98]);
      }
      throw ex;
    }
    if (debug != null) {
      debug.exit(8192L, className, strings[98], key);
    }
    return key;
  }

  @Override
  protected SecretKey engineGenerateKey() {
    DESedeKey key;
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[83]);
    }
    if (this.specInitialized) {
      // The token-pair route yields two tokens, and the key is built from both; both arrays are
      // zeroed in finally even when construction fails.
      if (this.useKeyEncryptingKey) {
        KeyMaterial material = buildKeyToken();
        byte[] firstToken = material.getFirstToken();
        byte[] secondToken = material.getSecondToken();
        try {
          key = new DESedeKey(strings[10], firstToken, secondToken);
        } catch (InvalidKeyException ex) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
            debug.exit(Debug.TYPE_FINE, className, strings[67]);
          }
          throw new RuntimeException(strings[68] + ex.getMessage(), ex);
        } finally {
          Arrays.fill(firstToken, (byte) 0);
          Arrays.fill(secondToken, (byte) 0);
        }
        if (this.labelled) {
          try {
            // The key is first stored under the label, then rebuilt from the returned label while
            // keeping its paired external token, so the caller gets a label-based key.
            key = DESedeKey.fromLabel(SymmetricKeyUtils.storeInCkds(
                key, this.label), key.getPairedExternalToken());
          } catch (InvalidKeyException ex) {
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
              debug.exit(Debug.TYPE_FINE, className, strings[67]);
            }
            throw new RuntimeException(strings[34] +
                ex.getMessage(), ex);
          }
        }
      } else {
        // Single-token route: generateKeyMaterial returns the token, which is zeroed once the key
        // object has been built from it.
        byte[] keyToken = generateKeyMaterial();
        try {
          key = new DESedeKey(strings[86], keyToken);
        } catch (InvalidKeyException ex) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
            debug.exit(Debug.TYPE_FINE, className, strings[67]);
          }
          throw new RuntimeException(strings[55] + ex.getMessage(), ex);
        } finally {
          Arrays.fill(keyToken, (byte) 0);
        }
        if (this.labelled) {
          try {
            key = DESedeKey.fromLabel(SymmetricKeyUtils.storeInCkds(
                key, this.label));
          } catch (Exception ex) {
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
              debug.exit(Debug.TYPE_FINE, className, strings[67]);
            }
            throw new RuntimeException(strings[18] + this.label + strings[57] +
                ex.getMessage(), ex);
          }
        }
      }
    } else {
      // The lazily obtained instance is cached in the field, so later calls reuse it; if that
      // algorithm or provider is unavailable, the platform default SecureRandom is used.
      if (this.random == null) {
        try {
          this.random = SecureRandom.getInstance(
              strings[66],
              strings[64]);
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
          }
          this.random = new SecureRandom();
        }
      }
      byte[] keyBytes = new byte[24];
      // At 168 bits all 24 bytes are random, and parity is set on each 8-byte DES key at offsets
      // 0, 8 and 16.
      if (this.keySize == 168) {
        this.random.nextBytes(keyBytes);
        DESKeyGenerator.adjustParity(keyBytes, 0);
        DESKeyGenerator.adjustParity(keyBytes, 8);
        DESKeyGenerator.adjustParity(keyBytes, 16);
      } else if (this.keySize == 112) {
        // Two-key triple DES: the third key repeats the first one.
        byte[] twoKeys = new byte[16];
        // Layout example: bytes 0 to 7 hold K1 and 8 to 15 hold K2, then bytes 0 to 7 are copied
        // again into 16 to 23, giving K1 K2 K1.
        this.random.nextBytes(twoKeys);
        DESKeyGenerator.adjustParity(twoKeys, 0);
        DESKeyGenerator.adjustParity(twoKeys, 8);
        System.arraycopy(twoKeys, 0, keyBytes, 0,
            twoKeys.length);
        System.arraycopy(twoKeys, 0, keyBytes,
            twoKeys.length, 8);
        Arrays.fill(twoKeys, (byte) 0);
      } else {
        InvalidParameterException ex = new InvalidParameterException(strings[89]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
          debug.exit(Debug.TYPE_FINE, className, strings[67]);
        }
        throw ex;
      }
      try {
        key = new DESedeKey(keyBytes);
      } catch (InvalidKeyException ex) {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ex);
          debug.exit(Debug.TYPE_FINE, className, strings[67]);
        }
        throw new RuntimeException(ex.getMessage());
      } finally {
        // The clear bytes are zeroed whether or not key construction succeeded.
        Arrays.fill(keyBytes, (byte) 0);
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, strings[67],
          key);
    }
    return key;
  }

  private byte[] generateKeyMaterial() {
    // The encoder is created only when debug is active, and every later use is guarded by the same
    // check.
    Base64Encoder encoder = null;
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[9]);
      encoder = new Base64Encoder();
    }
    HIKM hikm = new HIKM();
    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

    byte[] exitData = new byte[0];
    // Both KEK identifier buffers are 64 zero bytes, and the second key-type field is 8 zero
    // bytes.
    byte[] kekIdentifier1 = new byte[64];
    byte[] kekIdentifier2 = new byte[64];
    byte[] keyForm = CharsetConverter.encodeString(strings[19]);
    byte[] keyLength;
    // keyLength is the keyword for the configured size; init has already limited it to 112 or 168,
    // so the else branch is a guard.
    if (this.keySize == 168) {
      keyLength = CharsetConverter.encodeString(strings[31]);
    } else if (this.keySize == 112) {
      keyLength = CharsetConverter.encodeString(strings[41]);
    } else {
      InvalidParameterException ex = new InvalidParameterException(strings[89]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[11], ex);
        debug.exit(Debug.TYPE_FINE, className, strings[11]);
      }
      throw ex;
    }
    byte[] keyType2 = new byte[8];
    byte[] keyType1;
    byte[] generatedKey1;
    byte[] generatedKey2;
    // For wrapping modes 11 and 12, the output buffer starts as a prebuilt token for the size and
    // mode; for mode 10 it is a 64-byte zeroed buffer. The second output is a copy of the first in
    // both cases.
    if (this.tokenWrappingMode != 10) {
      keyType1 = CharsetConverter.encodeString(strings[56]);

      generatedKey1 = SymmetricKeyUtils.buildKeyToken(this.keySize, this.tokenWrappingMode);
      generatedKey2 = (byte[]) generatedKey1.clone();
    } else {
      keyType1 = CharsetConverter.encodeString(strings[42]);
      generatedKey1 = new byte[64];
      generatedKey2 = (byte[]) generatedKey1.clone();
    }
    if (null != debug) {
      String exitDataText = encoder.encodeBuffer(exitData);
      String kekIdentifier1Text = encoder.encodeBuffer(kekIdentifier1);
      String kekIdentifier2Text = encoder.encodeBuffer(kekIdentifier2);
      String keyFormText = encoder.encodeBuffer(keyForm);
      String keyLengthText = encoder.encodeBuffer(keyLength);
      String keyType1Text = encoder.encodeBuffer(keyType1);
      String keyType2Text = encoder.encodeBuffer(keyType2);
      String generatedKey1Text = encoder.encodeBuffer(generatedKey1);
      String generatedKey2Text = encoder.encodeBuffer(generatedKey2);
      StringBuilder builder = new StringBuilder();
      String message = builder.append(strings[45]).append(exitDataLength.getValue()).append(strings[65]).append(exitDataText).append(strings[50]).append(kekIdentifier1Text).append(strings[22]).append(kekIdentifier2Text).append(strings[47]).append(keyFormText).append(strings[96]).append(keyLengthText).append(strings[1]).append(keyType1Text).append(strings[72]).append(keyType2Text).append(strings[94]).append(generatedKey1Text).append(strings[15]).append(generatedKey2Text).append("\n").toString();
      debug.text(Debug.TYPE_FINEST, className, strings[11], message);
    }
    try {
      // The service call fills generatedKey1 and generatedKey2 in place and reports status through
      // returnCode and reasonCode.
      hikm.CSNBKGNJ(returnCode, reasonCode,
          exitDataLength, exitData, keyForm, keyLength, keyType1,
          keyType2, kekIdentifier1, kekIdentifier2, generatedKey1, generatedKey2);
    } catch (IllegalArgumentException ex) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[11], ex);
        debug.exit(Debug.TYPE_FINE, className, strings[11]);
      }
      throw new RuntimeException(strings[88] + ex);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE, className, strings[11], strings[78] +
          returnCode.getValue() + strings[25] + reasonCode.getValue());
    }
    if (debug != null) {
      String exitDataText = encoder.encodeBuffer(exitData);
      String kekIdentifier1Text = encoder.encodeBuffer(kekIdentifier1);
      String kekIdentifier2Text = encoder.encodeBuffer(kekIdentifier2);
      String generatedKey1Text = encoder.encodeBuffer(generatedKey1);
      String generatedKey2Text = encoder.encodeBuffer(generatedKey2);

      String message = new StringBuilder().append(strings[93])
          .append(returnCode.getValue()).append(strings[23]).append(reasonCode.getValue())
          .append(strings[46]).append(exitDataLength.getValue()).append(strings[60]).append(exitDataText)
          .append(strings[36]).append(kekIdentifier1Text).append(strings[79]).append(kekIdentifier2Text).append(strings[4])
          .append(generatedKey1Text).append(strings[63]).append(generatedKey2Text).append("\n").toString();

      debug.text(Debug.TYPE_FINEST, className, strings[11], message);
    }
    // Any nonzero return code fails the call, and both codes are passed to the exception for the
    // caller.
    if (returnCode.getValue() != 0) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[11], strings[70] +
            returnCode.getValue() + strings[44] + reasonCode.getValue());
        debug.exit(Debug.TYPE_FINE, className, strings[11]);
      }
      throw new JCECCARuntimeException(1,
          strings[92], strings[74] + returnCode.getValue() + strings[32]
          + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, strings[11],
          generatedKey1);
    }
    // Only the first output token is returned; the second one from the service is not used.
    return generatedKey1;
  }

  private final KeyMaterial buildKeyToken() {
    if (debug != null) {
      debug.entry(8192L, className, strings[77]);
    }
    String keyType1;
    String keyType2;
    // OPEX_EXPORTER_IMPORTER gets its own pair of key types; the default case covers
    // OPEX_IMPORTER_EXPORTER, the only other usage that reaches this method.
    switch (this.keyUsage) {
      case OPEX_EXPORTER_IMPORTER:
        keyType1 = strings[35];
        keyType2 = strings[84];
        break;
      default:
        keyType1 = strings[30];
        keyType2 = strings[27];
        break;
    }
    String keyForm = strings[91];
    String keyLength;
    // Init allows this route only at 112 bits, so in practice the first keyword is always used.
    if (this.keySize == 112) {
      keyLength = strings[8];
    } else {
      keyLength = strings[0];
    }
    byte[] firstKek = null;
    byte[] kekToken = this.key2KeyEncryptingKey.getEncoded();
    byte[] firstRules = null;
    byte[] secondRules = null;
    // In ISO-8859-1 mode, a KEK with this format is converted to Latin-1 before it is passed to
    // token generation.
    if ((CharsetConverter.getIso88591Mode()) && (this.key2KeyEncryptingKey
        .getFormat().equals(strings[14]))) {
      kekToken = CharsetConverter.convertCustomToLatin1(kekToken);
    }
    // Equivalent to wrapping mode not 10, or no-CV set. In that case each half gets a rule-based
    // token from deriveKeyLabel, and the key types are replaced with fixed values; only the first
    // half carries the no-CV keyword.
    if (!((this.tokenWrappingMode == 10) && (!this.noCvKek))) {
      firstRules = deriveKeyLabel(keyType1, strings[85], keyLength, this.tokenWrappingMode == 12, this.noCvKek);
      secondRules = deriveKeyLabel(keyType2, strings[17], keyLength, this.tokenWrappingMode == 12, false);

      keyType1 = strings[12];
      keyType2 = strings[56];
    }
    // firstKek is always null here, so only the second KEK token is passed.
    KeyMaterial material = SymmetricKeyUtils.generateTokenPair(keyForm, keyLength, keyType1,
        keyType2, firstKek, kekToken, firstRules, secondRules);
    if (debug != null) {
      debug.exit(8192L, className, strings[52],
          material);
    }
    return material;
  }

  /**
   * Builds a key token from the key type and a rule string, not from a label.
   */
  private static final byte[] deriveKeyLabel(String keyType, String keyword, String keyLength, boolean enhancedWrapping, boolean noCv) {
    if (debug != null) {
      Object[] arguments = {keyType, keyword, keyLength, Boolean.valueOf(enhancedWrapping), Boolean.valueOf(noCv)};
      debug.entry(8192L, className, strings[59], arguments);
    }
    // Number of keywords contained in the rule string.
    int ruleCount = 3;
    // Example: with enhancedWrapping and noCv both false the count stays 3; with both true the
    // rules gain two keywords and the count becomes 5.
    String rules = strings[3] + keyword + keyLength;
    if (enhancedWrapping) {
      rules = rules + strings[6];
      ruleCount++;
    }
    if (noCv) {
      rules = rules + strings[95];
      ruleCount++;
    }
    // The count passed must match the number of keywords joined into rules, which is why each
    // appended keyword increments it.
    byte[] result = SymmetricKeyUtils.buildKeyToken(keyType, ruleCount, rules);
    if (debug != null) {
      debug.exit(8192L, className, strings[69],
          result);
    }
    return result;
  }

  static {
    // Decodes the obfuscated string table.
    String[] decoded = new String[99];
    // Fills the table by reading packed chunks; each chunk's length is stored as a character just
    // before it, which is why the offset is advanced by one at the top of the loop.
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 8;
    int offset = -1;
    int key = 53;
    boolean secondBlock = false;
    while (true) {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        // Each character is XORed with the key combined with one of seven masks, chosen by the
        // character's position within the chunk modulo 7.
        switch (pos % 7) {
          case 0:
            mask = 115;
            break;
          case 1:
            mask = 70;
            break;
          case 2:
            mask = 39;
            break;
          case 3:
            mask = 56;
            break;
          case 4:
            mask = 98;
            break;
          case 5:
            mask = 118;
            break;
          default:
            mask = 63;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        pos++;
      } while (pos < chars.length);
      decoded[count++] = new String(chars).intern();
      // The character after a chunk gives the next chunk's length; once the current source runs
      // out, the loop moves to the second source.
      if ((offset += chunkLength) < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondBlock) {
        break;
      }
      // The second source uses its own key and first chunk length, and the loop ends when that
      // source is also used up.
      secondBlock = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 9;
      offset = -1;
      key = 101;
    }
    // The table must be assigned first, because debug and className are both looked up from it.
    strings = decoded;
    DEFAULT_KEY_USAGE = SymmetricKeyConstants.KeyUsage.OP_DATA;
    debug = Debug.getInstance(strings[97]);
    className = strings[39];
  }
}
