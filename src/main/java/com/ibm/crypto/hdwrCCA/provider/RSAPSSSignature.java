/*
 * Implements RSA-PSS signing and verification on top of hardware key tokens. The caller first
 * fixes the PSS parameters, through a constructor or engineSetParameter, which chooses the message
 * digest and the salt length. Initializing with a private or public key then turns that key into a
 * token held by this object. Update calls feed a MessageDigest, and engineSign or engineVerify
 * finish it, prefix it with the four-byte salt length and pass it with the token to Crypto. The
 * private and public key fields are never both set, and together with paramSpec they decide
 * readiness and which key parameter checks apply.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Hashtable;

public final class RSAPSSSignature
  extends SignatureSpi
{
  /**
   * Every trace call in the class is guarded by a null check on this handle, so tracing is skipped
   * entirely when no handle was obtained in the static block.
   */
  private static Debug debug;
  private static String debugName;
  private RSAPrivateKey privateKey = null;
  private java.security.interfaces.RSAPublicKey publicKey = null;
  /**
   * Token of the signing key, taken from its hardware form; engineSign uses it unless
   * importedToken has been set.
   */
  private byte[] privateToken = null;
  /**
   * External token of a key that was already a hardware key, kept only so engineSign can import it
   * when the hardware rejects privateToken; null for keys converted from other providers.
   */
  private byte[] externalToken = null;
  /**
   * Result of that import, cached so later signatures with the same key use it directly; each
   * engineInitSign clears it.
   */
  private byte[] importedToken = null;
  private byte[] publicToken = null;
  /**
   * Replaced by each engineSetParameter and reset by each key init, so bytes fed before an init
   * are dropped.
   */
  private MessageDigest digest = null;
  private PSSParameterSpec paramSpec = null;
  /**
   * Passed unchanged to Crypto.sign and Crypto.verify; engineSetParameter never changes it.
   */
  private String cryptoAlgorithm = strings[89];
  private String digestName = null;
  /**
   * Written big-endian as the first four bytes of the data handed to Crypto; the default 20
   * matches the default spec.
   */
  private int saltLength = 20;
  private int trailerField = 1;
  private String mgfAlgorithm = strings[61];
  private String mgfDigestName = null;
  private KeyFactory keyFactory = null;
  
  /**
   * Maps each accepted digest name to its output length in bytes; validateSpec and checkKey only
   * test whether a name is present.
   */
  private static final Hashtable<String, Integer> digestLengths;
  
  public RSAPSSSignature()
  {
    // These names are set before init runs, and engineSetParameter inside init then replaces
    // mgfAlgorithm with the spec's own value.
    this.cryptoAlgorithm = strings[7];
    this.mgfAlgorithm = strings[50];
    init(new PSSParameterSpec(strings[14], strings[61], MGF1ParameterSpec.SHA1, 20, 1));
  }
  
  /**
   * Uses the given spec as is; an invalid spec surfaces as ProviderException from init rather than
   * a checked exception.
   */
  RSAPSSSignature(PSSParameterSpec paramPSSParameterSpec)
  {
    init(paramPSSParameterSpec);
  }
  
  /**
   * Builds a spec from a digest name. Each recognized name gets MGF1 with the matching digest and
   * a salt equal to that name's entry in digestLengths, so strings[54] gives SHA256 MGF1 with a
   * 32-byte salt. Any other name is kept but paired with SHA1 MGF1 and a 20-byte salt, which
   * validateSpec may still reject.
   */
  RSAPSSSignature(String paramString)
  {
    int i = -1;
    // The hash code only narrows the candidates; equals confirms the match, so a different name
    // with the same hash still falls to the default branch.
    switch (paramString.hashCode())
    {
    case 78861104: 
      if (paramString.equals(strings[14])) {
        i = 0;
      }
      break;
    case -1523887821: 
      if (paramString.equals(strings[77])) {
        i = 1;
      }
      break;
    case -1523887726: 
      if (paramString.equals(strings[54])) {
        i = 2;
      }
      break;
    case -1523886674: 
      if (paramString.equals(strings[58])) {
        i = 3;
      }
      break;
    case -1523884971: 
      if (paramString.equals(strings[3])) {
        i = 4;
      }
      break;
    }
    switch (i)
    {
    case 0: 
      this.paramSpec = new PSSParameterSpec(paramString, strings[61], MGF1ParameterSpec.SHA1, 20, 1);
      break;
    case 1: 
      this.paramSpec = new PSSParameterSpec(paramString, strings[61], MGF1ParameterSpec.SHA224, 28, 1);
      break;
    case 2: 
      this.paramSpec = new PSSParameterSpec(paramString, strings[61], MGF1ParameterSpec.SHA256, 32, 1);
      break;
    case 3: 
      this.paramSpec = new PSSParameterSpec(paramString, strings[61], MGF1ParameterSpec.SHA384, 48, 1);
      break;
    case 4: 
      this.paramSpec = new PSSParameterSpec(paramString, strings[61], MGF1ParameterSpec.SHA512, 64, 1);
      break;
    default: 
      this.paramSpec = new PSSParameterSpec(paramString, strings[61], MGF1ParameterSpec.SHA1, 20, 1);
    }
    init(this.paramSpec);
  }
  
  /**
   * Gets the key factory that engineInitSign uses to rebuild hardware keys, then applies the spec;
   * every failure is rethrown as ProviderException, so the constructors need not declare checked
   * exceptions.
   */
  private void init(PSSParameterSpec paramPSSParameterSpec)
    throws ProviderException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[71], new Object[] { paramPSSParameterSpec });
    }
    try
    {
      this.keyFactory = KeyFactory.getInstance(strings[28], strings[63]);
      engineSetParameter(paramPSSParameterSpec);
    }
    catch (Exception localException)
    {
      throw new ProviderException(localException);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[52]);
    }
  }
  
  protected void engineInitSign(PrivateKey paramPrivateKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[21], paramPrivateKey);
    }
    if (!(paramPrivateKey instanceof RSAPrivateKey)) {
      throw new InvalidKeyException(strings[41]);
    }
    // Runs before any conversion, so the parameters of a key from another provider are checked
    // against the current spec; hardware keys skip this check.
    checkKey((RSAPrivateKey)paramPrivateKey);
    if ((paramPrivateKey instanceof RSAPrivateHWKey))
    {
      try
      {
        RSAPrivateHWKey localRSAPrivateHWKey = (RSAPrivateHWKey)paramPrivateKey;
        // A hardware key without PSS parameters is rebuilt from its CRT components through
        // keyFactory, and the rebuilt key must carry PSS parameters or it is rejected.
        if (!(localRSAPrivateHWKey.getParams() instanceof PSSParameterSpec))
        {
          RSAPrivateCrtKeySpec localRSAPrivateCrtKeySpec = (RSAPrivateCrtKeySpec)this.keyFactory.getKeySpec(localRSAPrivateHWKey, RSAPrivateCrtKeySpec.class);
          localRSAPrivateHWKey = (RSAPrivateHWKey)this.keyFactory.generatePrivate(localRSAPrivateCrtKeySpec);
          if (!(localRSAPrivateHWKey.getParams() instanceof PSSParameterSpec)) {
            throw new InvalidKeyException(strings[44]);
          }
        }
        // The external token is kept for the import retry in engineSign, and importedToken is
        // cleared so a token imported for an earlier key is never reused.
        this.privateToken = localRSAPrivateHWKey.getToken();
        this.externalToken = localRSAPrivateHWKey.getExternalKeyToken();
        this.importedToken = null;
        this.digest.reset();
      }
      catch (Exception localException1)
      {
        // Any failure, including a cast failure on the rebuilt key, becomes InvalidKeyException
        // with the original exception as its cause.
        throw new InvalidKeyException(localException1.getMessage(), localException1);
      }
    }
    else if ((paramPrivateKey instanceof RSAPrivateKey))
    {
      try
      {
        // Other RSA private keys are converted from their encoding into a hardware key; they have
        // no external token, so engineSign has no import fallback for them.
        RSAPrivateHWKey localRSAPrivateHWKey = new RSAPrivateHWKey(paramPrivateKey.getEncoded(), true);
        if (!(localRSAPrivateHWKey.getParams() instanceof PSSParameterSpec)) {
          throw new InvalidKeyException(strings[35]);
        }
        this.privateToken = localRSAPrivateHWKey.getToken();
        this.externalToken = null;
        this.importedToken = null;
        this.digest.reset();
      }
      catch (Exception localException2)
      {
        throw new InvalidKeyException(localException2.getMessage(), localException2);
      }
    }
    else
    {
      throw new InvalidKeyException(strings[95] + paramPrivateKey);
    }
    // The caller's key is stored, not the rebuilt one, and clearing publicKey puts the object in
    // signing mode.
    this.privateKey = ((RSAPrivateKey)paramPrivateKey);
    this.publicKey = null;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[36]);
    }
  }
  
  protected void engineInitVerify(PublicKey paramPublicKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[0], paramPublicKey);
    }
    if (!(paramPublicKey instanceof java.security.interfaces.RSAPublicKey)) {
      throw new InvalidKeyException(strings[59]);
    }
    checkKey((java.security.interfaces.RSAPublicKey)paramPublicKey);
    // The unqualified RSAPublicKey is this package's class, distinct from the
    // java.security.interfaces type tested above. Its token is used directly, while other RSA
    // public keys are first converted from their encoding.
    if ((paramPublicKey instanceof RSAPublicKey))
    {
      this.publicToken = ((RSAPublicKey)paramPublicKey).getToken();
      this.digest.reset();
    }
    else if ((paramPublicKey instanceof java.security.interfaces.RSAPublicKey))
    {
      RSAPublicKey localRSAPublicKey = new RSAPublicKey(paramPublicKey.getEncoded());
      this.publicToken = localRSAPublicKey.getToken();
      this.digest.reset();
    }
    else
    {
      throw new InvalidKeyException(strings[2] + paramPublicKey);
    }
    // Clearing privateKey puts the object in verify mode; checkInitialized and validateSpec read
    // whichever key field is set.
    this.privateKey = null;
    this.publicKey = ((java.security.interfaces.RSAPublicKey)paramPublicKey);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[25]);
    }
  }
  
  protected void engineUpdate(byte paramByte)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[26], Byte.valueOf(paramByte));
    }
    // Rejects data until both a key and a spec are present.
    checkInitialized();
    this.digest.update(paramByte);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
    }
  }
  
  protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[10], new Object[] { paramArrayOfByte, Integer.valueOf(paramInt1), Integer.valueOf(paramInt2) });
    }
    // Same readiness rule as the single-byte update; offset and length go straight to the digest.
    checkInitialized();
    this.digest.update(paramArrayOfByte, paramInt1, paramInt2);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
    }
  }
  
  protected byte[] engineSign()
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[91]);
    }
    // digest() also resets the digest, so the next message starts empty under the same key.
    byte[] arrayOfByte1 = this.digest.digest();
    // The salt length goes big-endian before the digest. For example, salt 32 with a 32-byte
    // digest gives 00 00 00 20 followed by the digest, 36 bytes in all.
    byte[] arrayOfByte2 = { (byte)(this.saltLength >>> 24), (byte)(this.saltLength >>> 16), (byte)(this.saltLength >>> 8), (byte)this.saltLength };
    byte[] arrayOfByte3 = new byte[arrayOfByte1.length + 4];
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, 4);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, 4, arrayOfByte1.length);
    Crypto localCrypto = new Crypto();
    byte[] arrayOfByte4 = null;
    try
    {
      // Once an imported token exists it takes precedence over privateToken for every later
      // signature.
      if (this.importedToken != null) {
        arrayOfByte4 = localCrypto.sign(this.importedToken, arrayOfByte3, 0, arrayOfByte3.length, Crypto.Algorithm.RSAPSS, true, this.cryptoAlgorithm);
      } else {
        arrayOfByte4 = localCrypto.sign(this.privateToken, arrayOfByte3, 0, arrayOfByte3.length, Crypto.Algorithm.RSAPSS, true, this.cryptoAlgorithm);
      }
    }
    catch (JCECCARuntimeException localJCECCARuntimeException)
    {
      // the key token is not usable as it is: import the external token and retry once
      if ((localJCECCARuntimeException.getReturnCode() == 8) && (localJCECCARuntimeException.getReasonCode() == 48) && (this.externalToken != null) && (this.privateToken.length > 64))
      {
        // The imported token is stored, so only the first failing signature pays for the import;
        // an exception from this retry is outside the try and reaches the caller unchanged.
        KeyPairUtils localKeyPairUtils = new KeyPairUtils();
        this.importedToken = localKeyPairUtils.importExternalToken(this.externalToken, KeyPairUtils.KeyPairAlgorithm.RSA);
        arrayOfByte4 = localCrypto.sign(this.importedToken, arrayOfByte3, 0, arrayOfByte3.length, Crypto.Algorithm.RSAPSS, true, this.cryptoAlgorithm);
      }
      else
      {
        // Any other hardware failure becomes SignatureException carrying only the message text.
        throw new SignatureException(localJCECCARuntimeException.getMessage());
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[22], arrayOfByte4);
    }
    return arrayOfByte4;
  }
  
  protected boolean engineVerify(byte[] paramArrayOfByte)
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[45], paramArrayOfByte);
    }
    boolean bool = false;
    // Builds the same salt-prefixed buffer as engineSign, so both sides must use the same salt
    // length for a signature to verify.
    byte[] arrayOfByte1 = this.digest.digest();
    byte[] arrayOfByte2 = { (byte)(this.saltLength >>> 24), (byte)(this.saltLength >>> 16), (byte)(this.saltLength >>> 8), (byte)this.saltLength };
    byte[] arrayOfByte3 = new byte[arrayOfByte1.length + 4];
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, 4);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, 4, arrayOfByte1.length);
    Crypto localCrypto = new Crypto();
    // The boolean from Crypto.verify is returned as is; the digest was already reset by digest()
    // above.
    bool = localCrypto.verify(this.publicToken, arrayOfByte3, 0, arrayOfByte3.length, paramArrayOfByte, 0, paramArrayOfByte.length, Crypto.Algorithm.RSAPSS, true, this.cryptoAlgorithm);
    if (debug != null)
    {
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[1], strings[16] + this.publicToken.toString());
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[1], strings[19] + this.publicToken.length);
      debug.exit(Debug.TYPE_FINE, debugName, strings[1], bool);
    }
    return bool;
  }
  
  /**
   * @deprecated
   */
  protected void engineSetParameter(String paramString, Object paramObject)
    throws InvalidParameterException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugName, strings[4], paramString, paramObject);
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[4], strings[80]);
    }
    // Always throws the unchecked UnsupportedOperationException despite the declared exception;
    // parameters can only be set through the spec overload.
    throw new UnsupportedOperationException(strings[8]);
  }
  
  /**
   * @deprecated
   */
  protected Object engineGetParameter(String paramString)
    throws InvalidParameterException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugName, strings[27], paramString);
      debug.text(Debug.TYPE_PUBLIC, debugName, strings[60], strings[74]);
    }
    // Always throws; engineGetParameters is the supported way to read the parameters.
    throw new UnsupportedOperationException(strings[70]);
  }
  
  protected void engineSetParameter(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[55], paramAlgorithmParameterSpec);
    }
    if (!(paramAlgorithmParameterSpec instanceof PSSParameterSpec)) {
      throw new InvalidAlgorithmParameterException();
    }
    // validateSpec also checks the new spec against a key from another provider if one is set, so
    // changing parameters after init can fail.
    this.paramSpec = validateSpec(paramAlgorithmParameterSpec);
    MGF1ParameterSpec localMGF1ParameterSpec = (MGF1ParameterSpec)this.paramSpec.getMGFParameters();
    String str = this.paramSpec.getDigestAlgorithm();
    if ((str != null) && (localMGF1ParameterSpec != null))
    {
      String str1 = localMGF1ParameterSpec.getDigestAlgorithm();
      if (str1 != null)
      {
        // only certain pairs of message digest and MGF1 digest are accepted
        int i = 1;
        if ((str.equalsIgnoreCase(strings[47])) || (str.equalsIgnoreCase(strings[98])) || (str.equalsIgnoreCase(strings[73])))
        {
          if ((str1.equalsIgnoreCase(strings[23])) || (str1.equalsIgnoreCase(strings[14])) || (str1.equalsIgnoreCase(strings[75]))) {
            i = 0;
          }
        }
        else if ((str.equalsIgnoreCase(strings[90])) || (str.equalsIgnoreCase(strings[81])))
        {
          if ((str1.equalsIgnoreCase(strings[33])) || (str1.equalsIgnoreCase(strings[77]))) {
            i = 0;
          }
        }
        else if ((str.equalsIgnoreCase(strings[86])) || (str.equalsIgnoreCase(strings[29])) || (str.equalsIgnoreCase(strings[62])))
        {
          if ((str1.equalsIgnoreCase(strings[84])) || (str1.equalsIgnoreCase(strings[54])) || (str1.equalsIgnoreCase(strings[40]))) {
            i = 0;
          }
        }
        else if ((str.equalsIgnoreCase(strings[99])) || (str.equalsIgnoreCase(strings[37])) || (str.equalsIgnoreCase(strings[69])))
        {
          if ((str1.equalsIgnoreCase(strings[85])) || (str1.equalsIgnoreCase(strings[58])) || (str1.equalsIgnoreCase(strings[30]))) {
            i = 0;
          }
        }
        else if ((str.equalsIgnoreCase(strings[67])) || (str.equalsIgnoreCase(strings[12])) || (str.equalsIgnoreCase(strings[66])))
        {
          if ((str1.equalsIgnoreCase(strings[11])) || (str1.equalsIgnoreCase(strings[3])) || (str1.equalsIgnoreCase(strings[39]))) {
            i = 0;
          }
        }
        else if ((str.equalsIgnoreCase(strings[83])) || (str.equalsIgnoreCase(strings[31])))
        {
          if ((str1.equalsIgnoreCase(strings[9])) || (str1.equalsIgnoreCase(strings[48]))) {
            i = 0;
          }
        }
        else if ((str.equalsIgnoreCase(strings[32])) || (str.equalsIgnoreCase(strings[72])))
        {
          if ((str1.equalsIgnoreCase(strings[20])) || (str1.equalsIgnoreCase(strings[53]))) {
            i = 0;
          }
        }
        // The flag starts as rejected, and each branch clears it only when the MGF1 digest name is
        // in the group matching the message digest group; message digest names outside every group
        // stay rejected. The whole check is skipped when either name is null.
        if (i != 0) {
          throw new InvalidAlgorithmParameterException(strings[6]);
        }
      }
    }
    // Copies the working values out of the spec; the digest lookup below depends on digestName.
    this.digestName = this.paramSpec.getDigestAlgorithm();
    this.saltLength = this.paramSpec.getSaltLength();
    this.trailerField = this.paramSpec.getTrailerField();
    this.mgfAlgorithm = this.paramSpec.getMGFAlgorithm();
    this.mgfDigestName = localMGF1ParameterSpec.getDigestAlgorithm();
    try
    {
      // The digest provider depends on which providers are installed: strings[63] when strings[93]
      // is registered, otherwise strings[15] when strings[13] is, otherwise strings[42].
      if (Security.getProvider(strings[93]) == null)
      {
        if (Security.getProvider(strings[13]) == null) {
          this.digest = MessageDigest.getInstance(this.digestName, strings[42]);
        } else {
          this.digest = MessageDigest.getInstance(this.digestName, strings[15]);
        }
      }
      else {
        this.digest = MessageDigest.getInstance(this.digestName, strings[63]);
      }
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      // Lookup failures become InvalidAlgorithmParameterException, and the digest field keeps its
      // previous value.
      throw new InvalidAlgorithmParameterException(localNoSuchAlgorithmException);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new InvalidAlgorithmParameterException(localNoSuchProviderException);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[4]);
    }
  }
  
  protected AlgorithmParameters engineGetParameters()
    throws InvalidParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[17]);
    }
    // Returns null only while no spec has been stored.
    if (this.paramSpec == null) {
      return null;
    }
    AlgorithmParameters localAlgorithmParameters;
    try
    {
      // Uses the same provider name as the key factory and is initialized from the current spec,
      // so it reflects the spec applied last.
      localAlgorithmParameters = AlgorithmParameters.getInstance(strings[87], strings[63]);
      try
      {
        localAlgorithmParameters.init(this.paramSpec);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException)
      {
        // A spec rejected by the parameters object is reported as an unchecked RuntimeException.
        throw new RuntimeException(strings[79] + localInvalidParameterSpecException.getMessage());
      }
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new ProviderException(localNoSuchAlgorithmException);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new ProviderException(localNoSuchProviderException);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[82], localAlgorithmParameters);
    }
    return localAlgorithmParameters;
  }
  
  private PSSParameterSpec validateSpec(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[68], paramAlgorithmParameterSpec);
    }
    PSSParameterSpec localPSSParameterSpec = null;
    if (paramAlgorithmParameterSpec == null) {
      throw new InvalidAlgorithmParameterException(strings[76]);
    }
    if (!(paramAlgorithmParameterSpec instanceof PSSParameterSpec)) {
      throw new InvalidAlgorithmParameterException(strings[51]);
    }
    localPSSParameterSpec = (PSSParameterSpec)paramAlgorithmParameterSpec;
    // The spec already in use is returned without checks, so reapplying it skips the key, MGF,
    // trailer and digest tests.
    if (localPSSParameterSpec == this.paramSpec) {
      return localPSSParameterSpec;
    }
    AlgorithmParameterSpec localAlgorithmParameterSpec = null;
    RSAKey localRSAKey;
    // Uses whichever key is set; with no key, only the spec's own fields are checked.
    if (this.privateKey == null) {
      localRSAKey = this.publicKey;
    } else {
      localRSAKey = this.privateKey;
    }
    // keys of other providers must carry parameters compatible with the new ones
    if ((localRSAKey != null) && (!(localRSAKey instanceof RSAPrivateHWKey)) && (!(localRSAKey instanceof RSAPublicKey)))
    {
      localAlgorithmParameterSpec = localRSAKey.getParams();
      if (!isCompatible(localAlgorithmParameterSpec, localPSSParameterSpec)) {
        throw new InvalidAlgorithmParameterException(strings[18]);
      }
    }
    // Compared case-insensitively with strings[61], the MGF name every constructor-built spec
    // carries.
    if (!localPSSParameterSpec.getMGFAlgorithm().equalsIgnoreCase(strings[61])) {
      throw new InvalidAlgorithmParameterException(strings[88]);
    }
    if (localPSSParameterSpec.getTrailerField() != 1) {
      throw new InvalidAlgorithmParameterException(strings[43]);
    }
    String str = localPSSParameterSpec.getDigestAlgorithm();
    // Hashtable keys match exactly, so a name in a different case is rejected here even though the
    // pair check in engineSetParameter ignores case.
    Integer localInteger = digestLengths.get(str);
    if (localInteger == null) {
      throw new InvalidAlgorithmParameterException(strings[94] + str);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[65], localPSSParameterSpec);
    }
    return localPSSParameterSpec;
  }
  
  private void checkInitialized()
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[5]);
    }
    Object localObject = null;
    // Either mode counts as initialized; the spec is checked separately.
    localObject = this.privateKey == null ? this.publicKey : this.privateKey;
    if (localObject == null) {
      throw new SignatureException(strings[57]);
    }
    if (this.paramSpec == null) {
      throw new SignatureException(strings[97]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[78]);
    }
  }
  
  private void checkKey(RSAKey paramRSAKey)
    throws InvalidKeyException
  {
    // keys of this provider are not checked here
    if ((!(paramRSAKey instanceof RSAPrivateHWKey)) && (!(paramRSAKey instanceof RSAPublicKey)))
    {
      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, debugName, strings[96], paramRSAKey);
      }
      // A key with no parameters passes, and a key whose parameters are not PSS fails.
      if (!isCompatible(paramRSAKey.getParams(), this.paramSpec)) {
        throw new InvalidKeyException(strings[38]);
      }
      // When a spec is set, its digest name must also be a key of digestLengths.
      if (this.paramSpec != null)
      {
        Integer localInteger = digestLengths.get(this.paramSpec.getDigestAlgorithm());
        if (localInteger == null) {
          throw new InvalidKeyException(strings[49] + this.paramSpec.getDigestAlgorithm());
        }
      }
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugName, strings[34]);
      }
    }
  }
  
  /**
   * A key with no parameters, or no requested spec, counts as compatible. For example, key salt 20
   * against requested salt 32 passes the size test, and both specs are then encoded with salt 32,
   * so the result is true only when digest, MGF and trailer encode identically. Key salt 48
   * against requested 32 returns false at once.
   */
  private static boolean isCompatible(AlgorithmParameterSpec paramAlgorithmParameterSpec, PSSParameterSpec paramPSSParameterSpec)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugName, strings[24], new Object[] { paramAlgorithmParameterSpec, paramPSSParameterSpec });
    }
    if (paramAlgorithmParameterSpec == null) {
      return true;
    }
    if (!(paramAlgorithmParameterSpec instanceof PSSParameterSpec)) {
      return false;
    }
    if (paramPSSParameterSpec == null) {
      return true;
    }
    PSSParameterSpec localPSSParameterSpec1 = (PSSParameterSpec)paramAlgorithmParameterSpec;
    if (localPSSParameterSpec1.getSaltLength() > paramPSSParameterSpec.getSaltLength()) {
      return false;
    }
    // compare the encodings with the key's salt length replaced by the requested one
    PSSParameterSpec localPSSParameterSpec2 = new PSSParameterSpec(localPSSParameterSpec1.getDigestAlgorithm(), localPSSParameterSpec1.getMGFAlgorithm(), localPSSParameterSpec1.getMGFParameters(), paramPSSParameterSpec.getSaltLength(), localPSSParameterSpec1.getTrailerField());
    PSSParameters localPSSParameters = new PSSParameters();
    boolean bool = false;
    try
    {
      localPSSParameters.engineInit(localPSSParameterSpec2);
      byte[] arrayOfByte = localPSSParameters.engineGetEncoded();
      localPSSParameters.engineInit(paramPSSParameterSpec);
      bool = Arrays.equals(arrayOfByte, localPSSParameters.engineGetEncoded());
    }
    catch (Exception localException)
    {
      // Any encoding failure counts as incompatible.
      return false;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugName, strings[56], bool);
    }
    return bool;
  }
  
  /**
   * Returns its argument as is, with no wrapping.
   */
  private static Exception wrapException(Exception paramException)
  {
    return paramException;
  }
  
  private static final String[] strings;
  
  static
  {
    // each entry is stored as its length character followed by its masked characters
    String[] arrayOfString = new String[100];
    int count = 0;
    String str = "";
    int length = "".length();
    int chunkLength = 16;
    int key = 10;
    boolean secondTable = false;
    int pos = -1;
    // Runs two passes: the first starts with chunk length 16 and key 10, the second with length 5
    // and key 109. After each entry, the next character gives the length of the following entry,
    // and when the position passes the end the loop switches tables or stops.
    for (;;)
    {
      pos++;
      char[] arrayOfChar = str.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // The mask depends on the position within the entry modulo seven and is combined with the
        // pass key, so the same stored character maps differently at different positions.
        switch (index % 7)
        {
        case 0: 
          mask = 49;
          break;
        case 1: 
          mask = 126;
          break;
        case 2: 
          mask = 58;
          break;
        case 3: 
          mask = 78;
          break;
        case 4: 
          mask = 116;
          break;
        case 5: 
          mask = 67;
          break;
        default: 
          mask = 78;
        }
        arrayOfChar[index] = ((char)(arrayOfChar[index] ^ (key ^ mask)));
        index++;
      } while (index < arrayOfChar.length);
      // Entries are interned and stored in order, so each index into strings is fixed by the
      // entry's place in the tables.
      arrayOfString[count++] = new String(arrayOfChar).intern();
      pos += chunkLength;
      if (pos < length)
      {
        chunkLength = str.charAt(pos);
      }
      else if (!secondTable)
      {
        str = "";
        length = "".length();
        chunkLength = 5;
        key = 109;
        secondTable = true;
        pos = -1;
      }
      else
      {
        break;
      }
    }
    strings = arrayOfString;
    // Set only after strings is filled because they read from it; the instance field initializers
    // read strings as well.
    debug = Debug.getInstance(strings[46]);
    debugName = strings[92];
    // Lengths are in bytes, and several names share one: strings[14], [75] and [23] map to 20,
    // while [77], [33], [48] and [9] map to 28.
    digestLengths = new Hashtable<String, Integer>();
    digestLengths.put(strings[14], 20);
    digestLengths.put(strings[75], 20);
    digestLengths.put(strings[23], 20);
    digestLengths.put(strings[77], 28);
    digestLengths.put(strings[33], 28);
    digestLengths.put(strings[54], 32);
    digestLengths.put(strings[84], 32);
    digestLengths.put(strings[58], 48);
    digestLengths.put(strings[85], 48);
    digestLengths.put(strings[3], 64);
    digestLengths.put(strings[11], 64);
    digestLengths.put(strings[64], 16);
    digestLengths.put(strings[48], 28);
    digestLengths.put(strings[9], 28);
    digestLengths.put(strings[53], 32);
    digestLengths.put(strings[20], 32);
  }
}
