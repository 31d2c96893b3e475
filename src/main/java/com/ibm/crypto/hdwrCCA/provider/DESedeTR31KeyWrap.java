package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class implements symmetric key wrapping per ANSI X9 TR 31 -
 * Interoperable Secure Key Exchange Key Block Specification for Symmetric
 * Algorithms.
 */
public final class DESedeTR31KeyWrap 
  extends com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap
{
    /** Reference to the native CCA interface */
    private static final HIKM hikm;

    /**
     * Key length value passed for a single-length DES key
     */
    private static final int SINGLE_KEY_TOKEN_SIZE = 64 / 4;

    /**
     * Key length value passed for a double-length DES key
     */
    private static final int DOUBLE_KEY_TOKEN_SIZE = 128 / 4;
    
    /** Current state of this cipher */
    private com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState state = com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.UNINITIALIZED;
    
    /** Wrapping key */
    private java.security.Key key = null;

    /** Key Type */
    private com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType keyType = defaultKeyType;

    /** Optional label for the unwrapped key */
    private java.lang.String label = null;

    /** Optional key usage to specify use of wrapping key */
    private com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage keyUsage = null;

    /** Number of optional data blocks */
    private int optDataCount = 0;

    /** TR31 optional data blocks */
    private com.ibm.crypto.hdwrCCA.provider.TR31OptionalDataBlock[] optDataBlocks = null;

    /** Encoded TR31 optional data blocks */
    private byte[] optData = null;

    /** Encoded TR31 optional data blocks length */
    private int optDataLength = 0;

    /**
     * Debug variables
     */
    private static Debug debug;

    private static java.lang.String debugClassName;

    /** Utility to dump arrays */
    private static Base64Encoder encoder;

    /** Decoded string table */
    private static final java.lang.String[] strings;

    static {
        // Decode the string table
        java.lang.String[] decoded = new java.lang.String[150];
        int count = 0;
        java.lang.String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u0017';
        int position = -1;
        int xorKey = 72;
        boolean secondBlock = false;
        while (true) {
            position++;
            java.lang.String part = encoded.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 57;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new java.lang.String(chars).intern();
            position += partLength;
            if (position < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            partLength = '\u0003';
            position = -1;
            xorKey = 77;
            secondBlock = true;
        }
        strings = decoded;

        hikm = new HIKM();
        // get Debug for this class
        debug = Debug.getInstance(strings[130]);
        debugClassName = strings[134];
        encoder = null;
    }

    /**
     * Zero arg constructor.
     */
    public DESedeTR31KeyWrap() 
      
    {    
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[53]);
            }

            // Verify that this class is enabled in the IBMJCECCA provider
            IBMJCECCA.ensureInitialized();
            if (IBMJCECCA.isClassVerified(this.getClass()) != true) {
                java.lang.SecurityException e = new java.lang.SecurityException(strings[109]);
                try {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC,
                                        debugClassName,
                                        strings[122],
                                        e);
                        debug.exit(Debug.TYPE_FINE,
                                   debugClassName,
                                   strings[122]);
                    }
                }
                catch (java.lang.SecurityException se) {
                    throw wrapException(se);
                }
                throw e;
            }
            
            try {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE,
                               debugClassName,
                               strings[122]);
                }
            }
            catch (java.lang.SecurityException se) {
                throw wrapException(se);
            }
            return;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    /**
     * Not supported by this key wrap cipher.
     * 
     * @exception java.lang.UnsupportedOperationException always
     */    
    @Override
    protected int engineGetBlockSize () 
    {    
        try {
            java.lang.UnsupportedOperationException ue = new java.lang.UnsupportedOperationException(strings[60]);
            try {
                if (debug != null) {
                    debug.entry(Debug.TYPE_FINE, 
                                debugClassName,
                                strings[93]);
                    debug.exception(Debug.TYPE_PUBLIC,
                                    debugClassName,
                                    strings[19],
                                    ue);
                    debug.exit(Debug.TYPE_FINE,
                               debugClassName,
                               strings[19]);
                }
            }
            catch (java.lang.SecurityException se) {
                throw wrapException(se);
            }
            throw ue;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    /**
     * This method returns an output maximum size
     * based on the cipher state.
     * 
     * @param inputLen size of the input buffer
     * @return size of output buffer
     */
    @Override
    protected int engineGetOutputSize(int inputLen) 
    {    
        try {
            int outputSize = 0;
            try {
                if (debug != null) {
                    debug.entry(Debug.TYPE_FINE,
                                debugClassName,
                                strings[5],
                                inputLen);
                }
            }
            catch (java.lang.SecurityException se) {
                throw wrapException(se);
            }
            if (com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.UNWRAP == state) {
                outputSize = 64;
            } else {
                outputSize = 9992;
            }
            try {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE,
                               debugClassName,
                               strings[38],
                               outputSize);
                }
            }
            catch (java.lang.SecurityException se) {
                throw wrapException(se);
            }
            return outputSize;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * Returns the maximum allowed key length for the algorithm,
     * or 128 if it cannot be determined.
     */
    @Override
    protected int engineGetKeySize(java.security.Key key) 
    {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE,
                            debugClassName,
                            strings[98],
                            key);
            }
            int maxKeySize = 128;
            try {
                maxKeySize = javax.crypto.Cipher.getMaxAllowedKeyLength(strings[121]);
            }
            catch (java.security.NoSuchAlgorithmException nsae) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC,
                                    debugClassName,
                                    strings[144],
                                    nsae);
                }
            }
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE,
                           debugClassName,
                           strings[144],
                           maxKeySize);
            }
            return maxKeySize;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * @param opmode  Operation to perform
     * @param key  Wrapping key
     * @param random Secure random generator to use.
     * @exception java.security.InvalidKeyException
     * @exception java.security.InvalidParameterException
     */
    @Override
    protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
            throws java.security.InvalidKeyException
    {    
        try {
            if (debug != null) {
                java.lang.Object[] entryParms = { opmode, key, random };
                debug.entry(Debug.TYPE_FINE,
                        debugClassName,
                        strings[80],
                        entryParms);
            }
            try {
                // Common input validation
                validateInit(opmode, key, null);
            }
            catch (java.security.InvalidAlgorithmParameterException e) {
                // Eat this exception for this init method
            }
            
            // The key must be a DESedeKey
            if (!(key instanceof DESedeKey)) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[37]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC,
                            debugClassName,
                            strings[119],
                            ike);
                    debug.exit(Debug.TYPE_FINE,
                            debugClassName,
                            strings[119]);
                }
                throw ike;
            }
            
            state = (opmode == javax.crypto.Cipher.WRAP_MODE ?
                            com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.WRAP : com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.UNWRAP);
            this.key = key;
            
            keyUsage = com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_CIPHER;  // default
            keyType = defaultKeyType;
            label = null;
            
            // No optional data blocks outbound
            optDataCount = 0;
            optDataBlocks = new com.ibm.crypto.hdwrCCA.provider.TR31OptionalDataBlock[optDataCount];
            optData = null;
            optDataLength = 0;
            
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE,
                        debugClassName,
                        strings[119]);
            }
            return;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * @param opmode Operation to perform
     * @param key  Wrapping key
     * @param params  The <code>CCAAlgorithmParameterSpec</code>
     * @param random  Secure random generator to use.
     * @exception java.security.InvalidKeyException
     * @exception java.security.InvalidAlgorithmParameterException 
     * @exception java.security.InvalidParameterException
     */
    @Override
    protected void engineInit(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
    {    
        try {
            if (debug != null) {
                java.lang.Object[] entryParms = { opmode, key, params, random };
                debug.entry(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[18],
                            entryParms);
            }
            
            // Common input validation and handling done by common method
            validateInit(opmode, key, params);
            
            // The key must be a DESedeKey
            if (!(key instanceof DESedeKey)) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[21]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[133],
                                    ike);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[133]);
                }
                throw ike;
            }
            
            state = ((opmode == javax.crypto.Cipher.WRAP_MODE) ?
                            com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.WRAP : com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.UNWRAP);
            this.key = key;
            
            keyType = defaultKeyType;  // default
            label = null;
            keyUsage = com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_CIPHER; // default
            
            // No optional data blocks outbound
            optDataCount = 0;
            optDataBlocks = new com.ibm.crypto.hdwrCCA.provider.TR31OptionalDataBlock[optDataCount];
            optData = null;
            optDataLength = 0;
            
            // If a CCAAlgorithmParameterSpec, get some values from it
            com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec customSpec = (CCAAlgorithmParameterSpec)params;
            if (null != customSpec) {
                byte hwType = customSpec.getHwType();
                keyType = com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType.fromHwType(hwType, defaultKeyType);
                
                label = customSpec.getLabel();
                
                keyUsage = customSpec.getKeyUsage();
                if (null == keyUsage) {
                    keyUsage = com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_CIPHER;
                }
                    
                // Check for valid optional data block ids
                TR31OptionalDataBlock optBlocks[] = customSpec.getTR31OptionalDataBlocks(); 
                if (null != optBlocks) {
                    optDataCount = optBlocks.length;
                    java.lang.StringBuilder invalidIds = new StringBuilder();
                    int invalidCount = 0;
                    
                    for (int i = 0; i < optDataCount; i++) {
                        java.lang.String optDataID = optBlocks[i].getOptDataID();
                        int optDataIDLen = 0;
                        if (null != optDataID) {
                            optDataIDLen = optDataID.length();
                        }
                        if (2 != optDataIDLen) {
                            // This must be 2-characters in length, so note any invalids
                            if (0 < invalidCount) {
                                invalidIds.append(strings[4]);
                            }
                            invalidIds.append(optDataID);
                            invalidIds.append(strings[36]);
                            invalidIds.append(i);
                            invalidCount++;
                        }                        
                    }
                    
                    // Invalid ids found?
                    if (0 < invalidCount) {
                        java.lang.String ids = invalidIds.toString();
                        java.security.InvalidParameterException ipe = null;
                        if (1 < invalidCount) {
                            ipe = new java.security.InvalidParameterException(strings[147] +  ids);
                        } else if  (1 == invalidCount) {
                            ipe = new java.security.InvalidParameterException(strings[140] + ids);
                        }
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC,
                                            debugClassName,
                                            strings[133],
                                            ipe);
                            debug.exit(Debug.TYPE_FINE,
                                       debugClassName,
                                       strings[133]);
                        }
                        throw ipe;
                    }
                    
                    // Save these optional data blocks...only custom spec uses
                    // them
                    optDataBlocks = optBlocks;
                }
            }
            
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, 
                        debugClassName,
                        strings[133]);
            }
            return;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * Initializes this cipher with a key, a set of algorithm
     * parameters, and a source of randomness.
     *
     * @param opmode the mode this cipher is initialized for.
     * @param key the wrapping key.
     * @param params the parameters, holding a <code>CCAAlgorithmParameterSpec</code>, or null.
     * @param random the source of randomness.
     * 
     * @exception java.security.InvalidKeyException if <code>key</code> is
     * not appropriate.
     * @exception java.security.InvalidAlgorithmParameterException if
     * <code>params</code> cannot be converted to a
     * <code>CCAAlgorithmParameterSpec</code> or is inappropriate.
     */
    @Override
    protected void engineInit(int opmode, java.security.Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random) 
        throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
    {    
        try {
            if (debug != null) {
                java.lang.Object[] entryParms = { opmode, key, params, random };
                debug.entry(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[90],
                            entryParms);
            }
            
            // If no algorithm parameters, initialize with null remaining parms
            AlgorithmParameterSpec spec = null;
            if (null != params) {
                try {
                    spec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
                }
                catch (java.security.spec.InvalidParameterSpecException ipse) {
                    java.security.InvalidAlgorithmParameterException iape = new java.security.InvalidAlgorithmParameterException(strings[32], ipse); 
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, 
                                        debugClassName,
                                        strings[7],
                                        iape);
                        debug.exit(Debug.TYPE_FINE, 
                                   debugClassName,
                                   strings[7]);
                    }
                    throw iape;
                }
            }
            
            // Initialize using algorithm parameter spec
            engineInit(opmode, key, spec, random);
            
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, 
                        debugClassName,
                        strings[7]);
            }
            
            return;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * Wrap a key.
     * 
     * @param key the key to be wrapped
     * @return the wrapped key
     * @exception java.security.InvalidKeyException
     */
    @Override
    protected byte[] engineWrap(java.security.Key key) throws java.security.InvalidKeyException
    {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, 
                        debugClassName,
                        strings[84],
                        key);
                
                // Create encoder for debug dump of arrays
                encoder = new com.ibm.crypto.hdwrCCA.provider.Base64Encoder();
            }
            
            if (key == null) {
                java.lang.NullPointerException npe = new java.lang.NullPointerException(strings[46]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[16],
                                    npe);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[16]);
                }
                throw npe;
            }

            // Verify the key format.
            if (key.getFormat().equals(strings[148])) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[3]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[16],
                                    ike);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[16]);
                }
                throw ike;
            }
            
            // Verify that we are in WRAP mode...
            if (state != com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.WRAP) {
                java.lang.IllegalStateException ise = new java.lang.IllegalStateException(strings[20]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[16],
                                    ise);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[16]);
                }
                
                throw ise;
            }      
            
            // Get the token (or label) of the key to wrap
            int keysize;
            byte[] clearKeyto;
            java.lang.String keyFormat = "";
            if (key instanceof DESKey) {
                DESKey dK = ((DESKey)key);
                keysize = SINGLE_KEY_TOKEN_SIZE;
                keyFormat = dK.getFormat();
                if (keyFormat.equalsIgnoreCase(strings[23]))
                    clearKeyto = CharsetConverter.encodeString(java.lang.String.format(strings[149], 
                        dK.getLabelString()));
                else
                    clearKeyto = dK.getToken();
            }
            else if (key instanceof DESedeKey) {
                DESedeKey dK = ((DESedeKey)key);
                keysize = DOUBLE_KEY_TOKEN_SIZE;
                keyFormat = dK.getFormat();
                if (keyFormat.equalsIgnoreCase(strings[23]))
                    clearKeyto = CharsetConverter.encodeString(java.lang.String.format(strings[149], 
                        dK.getLabelString()));
                else
                    clearKeyto = dK.getToken();
            }
            else {
                // Other key types cannot be exported using DESedeTR31KeyWrap wrap
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[101]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[16],
                                    ike);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[16]);
                }
                
                throw ike;
            }
            
            // TR31 optional data block(s) ...
            if (0 < optDataCount) {
                buildOptionalData();
            } else {
                optData = new byte[0];
            }
            
            hikmNativeInteger optDataBlockLength = new hikmNativeInteger(optDataLength);
            
            // RC = return code from HIKM
            hikmNativeInteger rc = new hikmNativeInteger(0);
            // REASON = reason code from HIKM
            hikmNativeInteger rsn = new hikmNativeInteger(0);
            // outputData = Internal to HIKM not really used
            byte[] outputData = new byte[0];
            hikmNativeInteger outputDataLength = new hikmNativeInteger(0);
            int sc = 0;
            
            // Build the rule array
            java.lang.StringBuilder tempString = new java.lang.StringBuilder();
            tempString.append(strings[88]);
            sc++;
            if ((keyUsage.equals(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_CIPHER)) 
                    || (keyUsage.equals(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_DATA))) {
                tempString.append(strings[118]);
                sc++;
                tempString.append(strings[120]);
                sc++;
            } else {
                tempString.append(strings[76]);
                sc++;
                if (keyUsage.equals(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_EXPORTER)) {
                    tempString.append(strings[8]);
                    sc++;
                } else {
                    tempString.append(strings[135]);
                    sc++;
                }
            }
            tempString.append(strings[9]);
            sc++;
            
            // Build the rule array block
            byte[] ruleArrayBlock_Array = CharsetConverter.encodeString(tempString.toString());               
            hikmNativeInteger ruleArrayCount = new hikmNativeInteger(sc);
            
            byte[] keyBlockAttribute = CharsetConverter.encodeString(strings[110]);
            hikmNativeInteger keyLength = new hikmNativeInteger(keysize);

            hikmNativeInteger clearKeyLength = new hikmNativeInteger(clearKeyto.length);
            
            byte[] wrappingKeyId = new byte[0];
            hikmNativeInteger wrappingKeyIdLength = new hikmNativeInteger(wrappingKeyId.length);
            
            // Token (or label) of the wrapping key
            DESedeKey wrapKey = (DESedeKey)(this.key);
            byte[] wrappingKey;
            if (wrapKey.getFormat().equalsIgnoreCase(strings[23]))
                wrappingKey = CharsetConverter.encodeString(java.lang.String.format(strings[149], 
                        wrapKey.getLabelString()));
            else
                wrappingKey = wrapKey.getToken();

            hikmNativeInteger wrappingKeyLength = new hikmNativeInteger(wrappingKey.length);
            
            byte[] outKey = new byte[9992];
            hikmNativeInteger outKeyLength = new hikmNativeInteger(9992);
            
            if (null != debug) {
                String ruleArrayBlock_Array_s = encoder.encodeBuffer(ruleArrayBlock_Array);
                String keyBlockAttribute_s = encoder.encodeBuffer(keyBlockAttribute);
                String clearKeyto_s = encoder.encodeBuffer(clearKeyto);
                String wrappingKeyId_s = strings[61];
                java.lang.String wrappingKey_s = encoder.encodeBuffer(wrappingKey);
                String optData_s = strings[61];
                if (null != optData && 0 < optData.length) {
                    optData_s = encoder.encodeBuffer(optData);
                }
                java.lang.StringBuilder dspl = new java.lang.StringBuilder();
                java.lang.String displayString = dspl.append(strings[10]).append(rc.getValue())
                    .append(strings[65]).append(rsn.getValue())
                    .append(strings[139]).append(ruleArrayCount.getValue())
                    .append(strings[115]).append(ruleArrayBlock_Array_s)
                    .append(strings[52]).append(keyBlockAttribute_s)
                    .append(strings[132]).append(keyLength.getValue())
                    .append(strings[75]).append(clearKeyLength.getValue())
                    .append(strings[70]).append(clearKeyto_s)
                    .append(strings[42]).append(wrappingKeyIdLength.getValue())
                    .append(strings[128]).append(wrappingKeyId_s)
                    .append(strings[17]).append(wrappingKeyLength.getValue())
                    .append(strings[0]).append(wrappingKey_s)
                    .append(strings[85]).append(optDataBlockLength.getValue())
                    .append(strings[117]).append(optData_s)
                    .append(strings[81]).append(outKeyLength.getValue())
                    .append("\n").toString();
                
                debug.text(Debug.TYPE_FINEST,
                        debugClassName,
                        strings[16],
                        displayString);
            }
            
            try {
                hikm.CSNBT31XJ(rc,
                               rsn,
                               outputDataLength,
                               outputData,
                               ruleArrayCount,
                               ruleArrayBlock_Array,
                               keyBlockAttribute,
                               keyLength,
                               clearKeyLength,
                               clearKeyto,
                               wrappingKeyIdLength,
                               wrappingKeyId,
                               wrappingKeyLength,
                               wrappingKey,
                               optDataBlockLength,
                               optData,
                               outKeyLength,
                               outKey
                               );
            }
            catch (java.lang.Exception ecae) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC,
                                    debugClassName,
                                    strings[16],
                                    ecae);
                }
                throw new java.lang.RuntimeException(strings[112] + ecae); 
            }
            
            if (debug != null) {
                debug.text(Debug.TYPE_FINE,
                           debugClassName,
                           strings[16],
                           strings[35] + rc.getValue() + strings[25] + rsn.getValue());
            }
            
            // Truncate the output
            int outputLength = outKeyLength.getValue();
            byte[] outputTo = new byte[outputLength];
            for (int i = 0; i < outputLength; i++) {
                outputTo[i] = outKey[i];
            }
            
            if (null != debug) {
                java.lang.String outputData_s = strings[61];
                if (0 < outputDataLength.getValue())
                    outputData_s = encoder.encodeBuffer(outputData);
                java.lang.String outTo_s = strings[61];
                if (0 < outputLength)
                    outTo_s = encoder.encodeBuffer(outputTo);
                java.lang.StringBuilder displayString1 = new StringBuilder();
                java.lang.String  ddd = displayString1.append(strings[57]).append(rc.getValue())
                    .append(strings[47]).append(rsn.getValue())
                    .append(strings[96]).append(outputDataLength.getValue())
                    .append(strings[89]).append(outputData_s)
                    .append(strings[74]).append(outputLength)
                    .append(strings[124]).append(outTo_s)
                    .append("\n").toString();
                
                debug.text(Debug.TYPE_FINEST,
                        debugClassName,
                        strings[16],
                        ddd);
            }
            
            if (rc.getValue() != 0) {
                JCECCARuntimeException e = new JCECCARuntimeException(1,
                                                                      strings[103],
                                                                      new StringBuilder(strings[39]).append(rc.getValue())
                                                                          .append(strings[113]).append(rsn.getValue()).toString(),
                                                                      rc.getValue(),
                                                                      rsn.getValue());
                if (debug != null) {
                    debug.exception(8192L,
                                    debugClassName,
                                    strings[16],
                                    e);
                    debug.exit(8192L,
                               debugClassName,
                               strings[16]);
                }
                throw e;
            }
            
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, 
                           debugClassName,
                           strings[16], 
                           outputTo);
            }
            
            return(outputTo);
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * Unwrap a key.
     * 
     * @param cipherText the key to be unwrapped
     * @param algorithm the algorithm name
     * @param wrapKeyType must be SECRET_KEY
     * @exception java.security.InvalidKeyException
     */
    @Override
    protected java.security.Key engineUnwrap(byte[] cipherText, java.lang.String algorithm, int wrapKeyType) 
        throws java.security.InvalidKeyException
    {    
        try {
            SecretKey keyReturn = null;
            
            if (debug != null) {
                java.lang.Object[] entryParms = { cipherText, algorithm, wrapKeyType };
                debug.entry(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[137],
                            entryParms);

                // Create encoder for debug dump of arrays
                encoder = new com.ibm.crypto.hdwrCCA.provider.Base64Encoder();
            }
            
            if (cipherText == null) {
                java.lang.NullPointerException npe = new java.lang.NullPointerException(strings[63]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[123],
                                    npe);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[123]);
                }
                throw npe; 
            }
            
            if (0 == cipherText.length) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[64]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[123],
                                    ike);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[123]);
                }
                throw ike; 
            }
    
            // Check the requested key algorithm
            if (!strings[68].equalsIgnoreCase(algorithm) && 
                !strings[56].equalsIgnoreCase(algorithm) && 
                !strings[141].equalsIgnoreCase(algorithm) && 
                !strings[111].equalsIgnoreCase(algorithm)) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[129]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                            debugClassName,
                            strings[123],
                            ike);
                    debug.exit(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[123]);
                }
                throw ike;
            }
    
            if (wrapKeyType != javax.crypto.Cipher.SECRET_KEY) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[114]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                            debugClassName,
                            strings[123],
                            ike);
                    debug.exit(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[123]);
                }
                throw ike;
            }
                
            if (state != com.ibm.crypto.hdwrCCA.provider.SymmetricKeyWrap.CipherState.UNWRAP) {
                java.lang.IllegalStateException ise = new java.lang.IllegalStateException(strings[83]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[123],
                                    ise);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[123]);
                }
                
                throw ise;
            }
            
            // RC = return code from HIKM
            hikmNativeInteger rc = new hikmNativeInteger(0);
            // REASON = reason code from HIKM
            hikmNativeInteger rsn = new hikmNativeInteger(0);
            // outputData = Internal to HIKM not really used
            byte[] outputData = new byte[0];
            hikmNativeInteger outputDataLength = new hikmNativeInteger(0);
            int sc = 0;
            
            // Build the rule array
            java.lang.StringBuilder tempString = new java.lang.StringBuilder();
            tempString.append(strings[33]);
            sc++;
            if (keyUsage.equals(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_EXPORTER)){
                tempString.append(strings[40]);
                sc++;
            } else if (keyUsage.equals(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.OP_IMPORTER)){
                tempString.append(strings[79]);
                sc++;
            }
            
            // Build the rule array block...
            byte[] ruleArrayBlock_Array = CharsetConverter.encodeString(tempString.toString());
            hikmNativeInteger ruleArrayCount = new hikmNativeInteger(sc);
            
            hikmNativeInteger keyBlockLength = new hikmNativeInteger(cipherText.length);
            
            // Token (or label) of the wrapping key
            DESedeKey dK = ((DESedeKey)(this.key));
            java.lang.String wrappingKeyfmt = dK.getFormat();
            byte[] wrappingKey;
            if (wrappingKeyfmt.equalsIgnoreCase(strings[2]))
                wrappingKey = CharsetConverter.encodeString(java.lang.String.format(strings[73], 
                        dK.getLabelString()));
            else
                wrappingKey = dK.getToken();
            
            hikmNativeInteger wrappingKeyLength = new hikmNativeInteger(wrappingKey.length);
            
            byte tranKey[] = new byte[0];
            hikmNativeInteger tranKeyLength1 = new hikmNativeInteger(tranKey.length);
            
            byte[] outKey = new byte[64]; 
            hikmNativeInteger outKeyLength = new hikmNativeInteger(outKey.length);
            
            hikmNativeInteger clearKeyBlockLength = new hikmNativeInteger(0);
            hikmNativeInteger clearKeyTokenLength = new hikmNativeInteger(0);
            hikmNativeInteger keyCheckLength = new hikmNativeInteger(0);
            
            if (debug != null) {
                java.lang.String ruleArrayBlock_Array_s = encoder.encodeBuffer(ruleArrayBlock_Array);
                java.lang.String wrappingKey_s = encoder.encodeBuffer(wrappingKey);
                java.lang.String tranKey_s = strings[45];
                java.lang.String cipherText_Array_s = encoder.encodeBuffer(cipherText);
                java.lang.String outKey_s = encoder.encodeBuffer(outKey);
                java.lang.String  ds = strings[44]
                    + rc.getValue()
                    + strings[104]
                    + rsn.getValue()
                    + strings[94]
                    + ruleArrayCount.getValue()
                    + strings[125]
                    + ruleArrayBlock_Array_s
                    + strings[49]
                    + keyBlockLength.getValue()
                    + strings[31]
                    + cipherText_Array_s
                    + strings[71]
                    + wrappingKeyLength.getValue() + strings[22]
                    + wrappingKey_s
                    + strings[102]
                    + tranKeyLength1.getValue()
                    + strings[1]
                    + tranKey_s
                    + strings[69]
                    + outKeyLength.getValue()
                    + strings[82]
                    + outKey_s
                    + "\n";
                debug.text(Debug.TYPE_FINEST,
                        debugClassName,
                        strings[123],
                        ds);
            }
            
            try {
                hikm.CSNBT31IJ(rc,
                               rsn,
                               outputDataLength,
                               outputData,
                               ruleArrayCount,
                               ruleArrayBlock_Array,
                               keyBlockLength,
                               cipherText,
                               wrappingKeyLength,
                               wrappingKey,
                               tranKeyLength1,
                               tranKey,
                               outKeyLength,
                               outKey,
                               clearKeyBlockLength,
                               clearKeyTokenLength,
                               keyCheckLength
                               );
            }
            catch (java.lang.Exception ecae) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC,
                                    debugClassName,
                                    strings[123],
                                    ecae);
                }
                throw new java.lang.RuntimeException(strings[142] + ecae); 
            }
            
            if (debug != null) {
                debug.text(Debug.TYPE_FINE,
                           debugClassName,
                           strings[123],
                           strings[126]
                    + rc.getValue() + strings[107] + rsn.getValue());
            }                
            
            if (null != debug) {
                java.lang.String outputData_s = strings[61];
                if (0 < outputDataLength.getValue())
                    outputData_s = encoder.encodeBuffer(outputData);
                
                java.lang.String outKey_s = strings[61];
                int outputToLengthi = outKeyLength.getValue();
                if (0 < outputToLengthi)
                    outKey_s = encoder.encodeBuffer(outKey);
                
                java.lang.StringBuilder dspl = new java.lang.StringBuilder();
                java.lang.String displayString = dspl.append(strings[41]).append(rc.getValue())
                    .append(strings[58]).append(rsn.getValue())
                    .append(strings[136]).append(outputDataLength.getValue())
                    .append(strings[105]).append(outputData_s)
                    .append(strings[92]).append(outKeyLength.getValue())
                    .append(strings[11]).append(outKey_s)
                    .append(strings[27]).append(clearKeyBlockLength.getValue())
                    .append(strings[77]).append(clearKeyTokenLength.getValue())
                    .append(strings[86]).append(keyCheckLength.getValue())
                    .append("\n").toString();
                debug.text(Debug.TYPE_FINEST,
                           debugClassName,
                           strings[123],
                           displayString);
           }
            
            // Build a CCA key ...
            if (rc.getValue() == 0) {
                if (strings[50].equalsIgnoreCase(algorithm)) {
                    try {
                        keyReturn = new DESKey(strings[72],
                                               outKey); 
                        if (keyType == com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType.CKDS) {
                            keyReturn = DESKey.fromString(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyUtils.storeInCkds(keyReturn, label));
                        }
                    }
                    finally {
                        // Zeroize the key material before it is discarded
                        Arrays.fill(outKey, (byte)0);
                    }  
                } else {
                    try {
                        keyReturn = new DESedeKey(strings[54],
                                                  outKey);
                        if (keyType == com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType.CKDS) {
                            keyReturn = DESedeKey.fromLabel(com.ibm.crypto.hdwrCCA.provider.SymmetricKeyUtils.storeInCkds(keyReturn, label));
                        }
                    }
                    finally {
                        // Zeroize the key material before it is discarded 
                        Arrays.fill(outKey, (byte)0);
                    }  
                }
            }
            else {
                JCECCARuntimeException e = new JCECCARuntimeException(1,
                                                                      strings[145],
                                                                      new StringBuilder(strings[67]).append(rc.getValue())
                                                                          .append(strings[100]).append(rsn.getValue()).toString(),
                                                                      rc.getValue(),
                                                                      rsn.getValue());
                if (debug != null) {
                    debug.exception(8192L,
                                    debugClassName,
                                    strings[123],
                                    e);
                    debug.exit(8192L,
                               debugClassName,
                               strings[123]);
                }
                throw e;
            }
            
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, 
                           debugClassName,
                           strings[123], 
                           keyReturn);
            }    
            return(keyReturn);
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    
    /**
     * Common engineInit() validation
     * @param opmode
     * @param key
     * @param spec
     */
    private void validateInit(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec spec) 
            throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException 
    {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, 
                        debugClassName,
                        strings[48]);
            }
            
            // Encrypt and decrypt are not supported
            if (opmode == javax.crypto.Cipher.ENCRYPT_MODE ||
                opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                java.lang.UnsupportedOperationException uoe = new java.lang.UnsupportedOperationException(strings[146]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    uoe);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[87]);
                }
                throw uoe;
            }
            
            // Check the operation mode...
            if (opmode != javax.crypto.Cipher.WRAP_MODE &&
                opmode != javax.crypto.Cipher.UNWRAP_MODE) {
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(strings[43] + opmode);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    ipe);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[87]);
                }
                throw ipe;
            }
            
            // Verify valid key...
            if (key == null) {
                java.lang.NullPointerException npe = new NullPointerException(strings[51]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    npe);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[87]);
                }
                throw npe;
            }
            
            // Verify the key format.
            if (key.getFormat().equals(strings[78])) {
                java.security.InvalidKeyException ike = new java.security.InvalidKeyException(strings[15]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    ike);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[87]);
                }
                throw ike;
            }
                
            // Check the init parameters
            if (spec == null) {  
                if (debug == null) {
                   return;
                } else {
                   debug.exit(Debug.TYPE_FINE, 
                           debugClassName,
                           strings[87]);
                }
                return;
            }
            
            // Only a custom spec is supported...
            if (!(spec instanceof com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec)) {
                java.security.InvalidAlgorithmParameterException iape = new java.security.InvalidAlgorithmParameterException(strings[59]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    iape);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[87]);
                }
                throw iape;
            }
            
            // useNoCvKEK is not supported
            com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec customParms = (com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec)spec;
            if (customParms.getNoCvKEK()) {
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(strings[12]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    ipe);
                    debug.exit(Debug.TYPE_FINE, 
                            debugClassName,
                            strings[87]);
                }
                throw ipe;
            }
            
            // The key usage, if given, must be a supported one
            com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage keyUse1 = customParms.getKeyUsage();
            if (keyUse1 != null && !com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyUsage.supportedUsages().contains(keyUse1)) {
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(strings[97]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, 
                                    debugClassName,
                                    strings[87],
                                    ipe);
                    debug.exit(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[87]);
                }
                throw ipe;
            }
            
            // Clear keys cannot be the target of an unwrap
            if (opmode == javax.crypto.Cipher.UNWRAP_MODE) {
                com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType keyType1 = com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType.fromHwType(customParms.getHwType(), null);
                if (keyType1 == com.ibm.crypto.hdwrCCA.provider.SymmetricKeyConstants.KeyType.CLEAR) {
                    java.security.InvalidAlgorithmParameterException iape = new java.security.InvalidAlgorithmParameterException(strings[138]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, 
                                        debugClassName,
                                        strings[87],
                                        iape);
                        debug.exit(Debug.TYPE_FINE, 
                                   debugClassName,
                                   strings[87]);
                    }
                    throw iape;
                }
            }
            
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, 
                           debugClassName,
                           strings[87]);
            }
            return;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }
    
    /**
     * Build the encoded TR31 optional data blocks
     *
     */
    private void buildOptionalData() 
    {
        try {
            try {
                if (debug != null) {
                    debug.entry(Debug.TYPE_FINE,
                                debugClassName,
                                strings[143]);
                encoder = new com.ibm.crypto.hdwrCCA.provider.Base64Encoder();
                }
            }
            catch (java.lang.Exception ecae) {
                throw wrapException(ecae);
            }

            byte optData_array[] = new byte[9992];
            hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
            byte[] ruleArray = new byte[0];
            byte[] outputData = new byte[0];
            hikmNativeInteger outputDataLength = new hikmNativeInteger(0);
            hikmNativeInteger optDataBufferLength = new hikmNativeInteger(optData_array.length);
            hikmNativeInteger optBlockCount = new hikmNativeInteger(0);
            hikmNativeInteger optDataTotalLength = new hikmNativeInteger(0);
            
            // Add each optional data block...result is hikm wrapper variables
            for (int i = 0; i < optDataCount; i++) {
                hikmNativeInteger rc0 = new hikmNativeInteger(0);
                hikmNativeInteger rsn0 = new hikmNativeInteger(0);
                
                byte[] optDataBlockId = CharsetConverter.encodeString(optDataBlocks[i].getOptDataID());
                byte[] dataBlock = CharsetConverter.encodeString((optDataBlocks[i].getOptData()));
                
                hikmNativeInteger dataBlockLength = new hikmNativeInteger(dataBlock.length);
                
                if (null != debug) {
                    String ruleArray_s = strings[61];
                    if (null != ruleArray)
                        ruleArray_s = encoder.encodeBuffer(ruleArray);
                    String optData_s = strings[61];
                    int currentLength = optDataTotalLength.getValue();
                    if (0 < currentLength) {
                        byte current[] = new byte[currentLength];
                        for (int ii = 0; ii < currentLength; ii++) {
                            current[ii] = optData_array[ii];
                        }
                        optData_s = encoder.encodeBuffer(current);
                    }
                    java.lang.String optDataBlockId_s = strings[61];
                    if (null != optDataBlockId) 
                        optDataBlockId_s = encoder.encodeBuffer(optDataBlockId);
            
                    java.lang.String dataBlock_s = strings[61];
                    if (null != dataBlock) 
                        dataBlock_s = encoder.encodeBuffer(dataBlock);
            
                    java.lang.StringBuilder dspl = new java.lang.StringBuilder();
                    java.lang.String displayString = dspl.append(strings[30]).append(rc0.getValue())
                         .append(strings[65]).append(rsn0.getValue())
                         .append(strings[139]).append(ruleArrayCount.getValue())
                         .append(strings[115]).append(ruleArray_s)
                         .append(strings[131]).append(optDataBufferLength.getValue())
                         .append(strings[24]).append(optBlockCount.getValue())
                         .append(strings[28]).append(optDataTotalLength.getValue())
                         .append(strings[6]).append(optData_s)
                         .append(strings[13]).append(optDataBlockId_s)
                         .append(strings[106]).append(dataBlockLength.getValue())
                         .append(strings[127]).append(dataBlock_s)
                         .append("\n").toString();
                    debug.text(Debug.TYPE_FINEST,
                               debugClassName,
                               strings[99],
                               displayString);
                }
                
                try {
                    hikm.CSNBT31OJ(rc0,
                                   rsn0,
                                   outputDataLength,
                                   outputData,
                                   ruleArrayCount,
                                   ruleArray,
                                   optDataBufferLength,
                                   optDataTotalLength,
                                   optData_array,
                                   optBlockCount,
                                   optDataBlockId,
                                   dataBlockLength,
                                   dataBlock
                                   );
                }
                catch (java.lang.Exception e) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_FINE, 
                                   debugClassName,
                                   strings[99],
                                   strings[26] + i);
                        debug.exception(Debug.TYPE_PUBLIC,
                                        debugClassName,
                                        strings[99],
                                        e);
                    }
                    // Translate the native exception into a runtime exception
                    java.lang.String errorText = strings[95] + e;
                    throw new RuntimeException(errorText);
                }
                
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, 
                               debugClassName,
                               strings[99],
                               strings[116] + rc0.getValue() + strings[25] + rsn0.getValue());
                }
                
                if (null != debug) {
                    java.lang.String optData_s = strings[61];
                    int currentLength = optDataTotalLength.getValue();
                    if (0 < currentLength) {
                        byte current[] = new byte[currentLength];
                        for (int ii = 0; ii < currentLength; ii++) {
                            current[ii] = optData_array[ii];
                        }
                        optData_s = encoder.encodeBuffer(current);
                    }
                    java.lang.StringBuilder dspl = new java.lang.StringBuilder();
                    java.lang.String displayString = dspl.append(strings[66]).append(rc0.getValue())
                        .append(strings[65]).append(rsn0.getValue())
                        .append(strings[108]).append(optDataBufferLength.getValue())
                        .append(strings[62]).append(optBlockCount.getValue())
                        .append(strings[55]).append(optDataTotalLength.getValue())
                        .append(strings[91]).append(optData_s)
                        .append("\n").toString();
                    
                    debug.text(Debug.TYPE_FINEST,
                            debugClassName,
                            strings[99],
                            displayString);
                }
                
                if (rc0.getValue() != 0) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1,
                                                                          strings[34],
                                                                          new StringBuilder(strings[29]).append(rc0.getValue())
                                                                              .append(strings[113]).append(rsn0.getValue())
                                                                              .append(strings[14]).append(i).toString(),
                                                                          rc0.getValue(),
                                                                          rsn0.getValue());
                    if (debug != null) {
                        debug.exception(8192L,
                                        debugClassName,
                                        strings[99],
                                        e);
                        debug.exit(8192L,
                                   debugClassName,
                                   strings[99]);
                    }
                    throw e;
                }
            }
            
            optDataLength = optDataTotalLength.getValue();
            optData = new byte[optDataLength];
            for (int i = 0; i < optDataLength; i++) {
                optData[i] = optData_array[i];
            }
            
            try {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE,
                            debugClassName,
                            strings[99]);
                }
            }
            catch (java.lang.Exception ecae) {
                throw wrapException(ecae);
            }
            return;
        }
        catch (Throwable t0) {
            throw sneakyThrow(t0);
        }
        
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
