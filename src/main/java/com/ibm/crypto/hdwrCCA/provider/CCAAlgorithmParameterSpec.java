package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * <p>
 * This class implements the {@link java.security.spec.AlgorithmParameterSpec} interface.
 * 
 * This class is used to pass parameters to algorithms that have options, such as
 * specifying the length of a generated key.
 */
public class CCAAlgorithmParameterSpec implements AlgorithmParameterSpec {

   private static Debug debug;
   private static String debugClassName;

   public static final byte CKDS = 0;
   @Deprecated
   public static final byte PROTECTED = 1;
   public static final byte CLEAR = 2;
   public static final byte SECURE_INTERNAL_TOKEN = 3;

   static public final byte WRAPPING_MODE_DEFAULT = 10;
   static public final byte WRAPPING_MODE_ECB = 11;
   static public final byte WRAPPING_MODE_CBC = 12;

   private int keySize = 0;
   private byte hwType  = SECURE_INTERNAL_TOKEN;   // Set the default to SECURE_INTERNAL_TOKEN
   private String label = null;
   private OAEPParameterSpec oaepParameterSpec = null;
   private byte tokenWrappingMode = WRAPPING_MODE_DEFAULT;
   private boolean noCvKek = false;
   TR31OptionalDataBlock[] tr31OptionalDataBlocks = null;
   private SymmetricKeyConstants.KeyUsage keyUsage = null;
   private SecretKey key2KeyEncryptingKey = null;
   private static final String[] lookupStrings;

   // Decodes the lookup string table and sets up tracing.
   static
   {
      String[] runningTable = new String[50];
      int tableIndex = 0;
      String source = "";
      int sourceLength = source.length();
      char increment = '\t';
      int j = -1;
      deciphering: while (true)
      {
        int key = 122;
        j++;
        String limit = source.substring(j, j + increment);
        int index = -1;
        while (true)
        {
          char[] characters = limit.toCharArray();
          int max = characters.length;
          int i = 0;
          do
          {
            int mask;
            switch (i % 7)
            {
              case 0:
                mask = 23;
                break;
              case 1:
                mask = 51;
                break;
              case 2:
                mask = 36;
                break;
              case 3:
                mask = 15;
                break;
              case 4:
                mask = 36;
                break;
              case 5:
                mask = 70;
                break;
              default:
                mask = 94;
                break;
            }
            characters[i] = (char) (characters[i] ^ (key ^ mask));
            i++;
          } while (i < max);
          String value = new String(characters).intern();
          runningTable[tableIndex++] = value;
          j += increment;
          if (index == 0)
          {
            if (j < sourceLength)
            {
              increment = source.charAt(j);
            }
            else
            {
              break deciphering;
            }
          }
          else
          {
            if (j < sourceLength)
            {
              increment = source.charAt(j);
              continue deciphering;
            }
            source = "";
            sourceLength = source.length();
            increment = '\b';
            j = -1;
          }
          key = 90;
          j++;
          limit = source.substring(j, j + increment);
          index = 0;
        }
      }
      lookupStrings = runningTable;
      debug = Debug.getInstance(lookupStrings[0]);
      debugClassName = lookupStrings[23];
   }
   

    /**
     * Creates a CCAAlgorithmParameterSpec object.
     * The default hardware type and wrapping mode is SECURE_INTERNAL_TOKEN and WRAPPING_MODE_DEFAULT.
     */
   public CCAAlgorithmParameterSpec() {
      this.noCvKek = false;
      if (debug != null) 
      {
         debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
         debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);}
   }

    /**
     *  Creates a CCAAlgorithmParameterSpec object for the specified key length.
     *  
     *  @param  keySize The keysize in bits
     */
   public CCAAlgorithmParameterSpec(int keySize) {
      if (debug != null) 
             debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13], 
                         new Integer(keySize));
      
      try
      {
         setKeySize(keySize);
         this.noCvKek = false;
      }
      catch (InvalidParameterException ipe)
      {
         throw ipe;
      }
      
      if (debug != null) 
         debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
   }

    /**
     * Creates a CCAAlgorithmParameterSpec for the specified hardware type.
     * The default wrapping mode is WRAPPING_MODE_DEFAULT.
     * 
     * @param hwType  The hardware type constant
     *  
     * @throws  InvalidParameterException The specified hwType is invalid.
     *  
     */
   public CCAAlgorithmParameterSpec(byte hwType) {
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13], 
                             hwType+lookupStrings[33]+hwTypeName(hwType));
      
      try
      {
         setHwType(hwType);
         this.noCvKek = false;
      }
      catch (InvalidParameterException ipe)
      {
         throw ipe;
      }
      
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
   }

    /**
     * Creates a CCAAlgorithmParameterSpecObject for the specified key length 
     * and hardware type.
     * The default wrapping mode is WRAPPING_MODE_DEFAULT.
     * 
     * @param keySize The keysize in bits
     * @param hwType  The hardware type constant
     *
     * @throws InvalidParameterException  If the hwType is invalid.
     *  
     */
   public CCAAlgorithmParameterSpec(int keySize, byte hwType) {
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13], 
                             keySize, hwType+lookupStrings[33]+hwTypeName(hwType));
      
      try
      {
         setKeySize(keySize);
         setHwType(hwType);
         this.noCvKek = false;
      }
      catch (InvalidParameterException ipe)
      {
         throw ipe;
      }
      
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
   }

    /**
     * Creates a CCAAlgorithmParameterSpec for the specified key length, 
     * hardware type, and label.
     * The default wrapping mode is WRAPPING_MODE_DEFAULT.
     * 
     * @param keySize The keysize in bits
     * @param hwType  The hardware type constant
     * @param label   The label, can be null.
     * 
     * @throws InvalidParameterException  if the hwType or label is invalid.
     */
   public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label) {
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[18], 
                              keySize, hwType+lookupStrings[33]+hwTypeName(hwType), label);
      
      try
      {
         setKeySize(keySize);
         setHwType(hwType);
         setLabel(label);
         this.noCvKek = false;
      }
      catch (InvalidParameterException ipe)
      {
         throw ipe;
      }
      
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
   }

    /**
     * Creates a CCAAlgorithmParameterSpec for the specified hardware type and 
     * label. The default wrapping mode is WRAPPING_MODE_DEFAULT.
     * 
     * @param hwType  The hardware type constant
     * @param label   The label, can be null.
     * 
     * @throws  InvalidParameterException   if the hwType or label is invalid.
     */
   public CCAAlgorithmParameterSpec(byte hwType, String label) {
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13], 
                              hwType+lookupStrings[33]+hwTypeName(hwType), label);
      
      try
      {
         setHwType(hwType);
         setLabel(label);
         this.noCvKek = false;
      }
      catch (InvalidParameterException ipe)
      {
         throw ipe;
      }
      
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
   }

    /**
     * Creates a CCAAlgorithmParameterSpec specified key length, hardware type, 
     * label, and wrapping mode.
     * 
     * @param keySize             The keysize in bits.
     * @param hwType              The hardware type constant.
     * @param label               The label, can be null.
     * @param tokenWrappingMode   The wrapping mode: WRAPPING_MODE_DEFAULT, WRAPPING_MODE_ECB or WRAPPING_MODE_CBC.
     * 
     * @throws InvalidParameterException  If the hwType, label, or wrappingMode is invalid.
     */
   public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label, byte tokenWrappingMode) {
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13], 
                              keySize, hwType+lookupStrings[33]+hwTypeName(hwType), label,
                              tokenWrappingMode+lookupStrings[33]+wrappingModeName(tokenWrappingMode));
      
      try
      {
         setKeySize(keySize);
         setLabel(label);
         setHwType(hwType);
         setTokenWrappingMode(tokenWrappingMode);
         this.noCvKek = false;
      }
      catch (InvalidParameterException ipe)
      {
         throw ipe;
      }
      
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[13]);
   }

    /**
     *  Returns the key size 
     * 
     * @return  the key size   
     */
   public int getKeySize() {
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[9], 
                              this.keySize);
      
      return this.keySize;
   }

    /**
     * Sets the key size 
     * 
     * @param   keySize  The keysize in bits
     */
   public void setKeySize(int keySize) {
      
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[10], 
                              keySize);
      
      this.keySize = keySize; 
   }

    /**
     * Returns the hardware type
     * 
     * @return the hardware type constant
     */
   public byte getHwType()  { 
      if (debug != null) 
         debug.exit(Debug.TYPE_PUBLIC, debugClassName, 
                 lookupStrings[14], this.hwType+lookupStrings[33]+
                  hwTypeName(this.hwType));
      
      return this.hwType;
   }

    /**
     * Sets the hardware type
     * 
     * @param   hwType  The hardware type constant
     * 
     * @throws  InvalidParameterException   If the hwType is invalid.
     */
   public void setHwType(byte hwType) {
      
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[34], 
                              hwType+lookupStrings[33]+hwTypeName(hwType));
      
      if (hwType == PROTECTED || hwType == SECURE_INTERNAL_TOKEN ||
                    hwType == CKDS || hwType == CLEAR) {
         this.hwType = hwType;
      }
      else {
         InvalidParameterException ipe = new InvalidParameterException(
                     lookupStrings[16]);
         if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[49], ipe);
         
         throw ipe;
      }
   }
   
   private static final String hwTypeName(byte hwType)
   {
      String value = lookupStrings[32];
      switch (hwType)
      {
      case PROTECTED:
         value = lookupStrings[7];
         break;
      case CKDS:
         value = lookupStrings[12];
         break;
      case CLEAR:
         value = lookupStrings[3];
         break;
      case SECURE_INTERNAL_TOKEN:
         value = lookupStrings[31];
      }
      
      return value;
   }
   
    /**
     * Returns the label.
     * 
     * @return the label, can be null 
     */
   public String getLabel() 
   {
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[20], this.label);
      return this.label;
   }

    /**
     * Sets the label.
     * 
     * @param   label  the label, can be null.
     * 
     * @throws  InvalidParameterException   If the length of the label is not between 0 and 64 inclusive.
     */
   public void setLabel(String label) {
      if (debug != null) 
         debug.entry (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[48], label);
      
      if (null == label || "".equals(label) || label.length() <= 64)
      {
         this.label = label;
      }
      else {
         InvalidParameterException ipe = new InvalidParameterException(
                     lookupStrings[46]);
         if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[15], ipe);
         throw ipe;
      }
   }


    /**
     * Returns the wrapping mode
     */
   public byte getTokenWrappingMode() { 
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[24], 
                               this.tokenWrappingMode + lookupStrings[40] + wrappingModeName(this.tokenWrappingMode));
                           
      return this.tokenWrappingMode;
   }

    /**
     * Sets the wrapping mode
     * 
     * @param   tokenWrappingMode The wrapping mode: WRAPPING_MODE_DEFAULT, WRAPPING_MODE_ECB or WRAPPING_MODE_CBC
     * 
     * @throws  InvalidParameterException   If the wrappingMode is invalid.
     */
   public void setTokenWrappingMode(byte tokenWrappingMode) 
                                                    throws InvalidParameterException{
      if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, 
                     lookupStrings[44],
                             tokenWrappingMode+lookupStrings[33]+wrappingModeName(tokenWrappingMode));
                     
      if (tokenWrappingMode == WRAPPING_MODE_DEFAULT) {
         this.tokenWrappingMode = WRAPPING_MODE_DEFAULT;
      }
      else if (tokenWrappingMode == WRAPPING_MODE_CBC) {
         this.tokenWrappingMode = WRAPPING_MODE_CBC;
      }
      else if (tokenWrappingMode == WRAPPING_MODE_ECB) {
         this.tokenWrappingMode = WRAPPING_MODE_ECB;
      }
      else {
            InvalidParameterException ipe =
               new InvalidParameterException(
                   lookupStrings[1]);
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[47], ipe);
            throw ipe;
      }
   }
   
   private static final String wrappingModeName(byte tokenWrappingMode)
   {
      String value = lookupStrings[26];
      switch (tokenWrappingMode)
      {
      case WRAPPING_MODE_DEFAULT:
         value = lookupStrings[45];
         break;
      case WRAPPING_MODE_CBC:
         value = lookupStrings[25];
         break;
      case WRAPPING_MODE_ECB:
         value = lookupStrings[39];
      }
      
      return value;
   }

    /**
     * Sets the RSA optimal asymmetric encryption padding (OAEP) parameters for the RSA  
     * encryption algorithm. 
     * This method enables parameterization of the RSA OAEP key wrapping functions. 
     * @param params Used to parameterize the RSA OAEP key wrapping processing.
    */
   public void setOAEPParameterSpec(OAEPParameterSpec params) {
      
       if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[19], params);
       this.oaepParameterSpec = params;
   }

    /**
     * Returns the RSA optimal asymmetric encryption padding (OAEP) parameters for the RSA  
     * encryption algorithm. 
     * 
     * @return null or the OAEP parameters
     *
     * @see #setOAEPParameterSpec
     */
   public OAEPParameterSpec getOAEPParameterSpec() {
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[35], this.oaepParameterSpec);
      return this.oaepParameterSpec;
   }

    /**
     * Sets whether the key token is created with no control vector embedded.
     * 
     * @param   setNoCv      Set "true" to create the key token with no control vector embedded.
     */
   public void setNoCvKEK(boolean setNoCv) {
      if (debug != null) debug.entry (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[29], setNoCv);
      this.noCvKek = setNoCv;
   }
   
   /**
     * Returns the current settings for noCvKek.
     *
     * @return The current settings for noCvKek. The default value is
     * <code>false</code>.
     * 
     * @see #setNoCvKEK
     */
   public boolean getNoCvKEK() {
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[22], this.noCvKek);
      return this.noCvKek;
   }
   
   /**
    * Method setTR31OptionalDataBlocks.
    * @param tr31OptionalDataBlocks
    */
   public void setTR31OptionalDataBlocks(TR31OptionalDataBlock[] tr31OptionalDataBlocks) {
      if (debug != null) debug.entry (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[21], tr31OptionalDataBlocks);
      
      int numberOfOptDataBlocks = (null != tr31OptionalDataBlocks) ? tr31OptionalDataBlocks.length : 0; 
      this.tr31OptionalDataBlocks = new TR31OptionalDataBlock[numberOfOptDataBlocks];
      for(int i=0; i<numberOfOptDataBlocks; ++i) {
         /*
          * Make a copy so it's always our instance
          * not the callers
          */
         this.tr31OptionalDataBlocks[i] = 
            new TR31OptionalDataBlock(
               tr31OptionalDataBlocks[i].getOptDataID(),
               tr31OptionalDataBlocks[i].getOptData());
      }
      
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[27]);
   }
   
   /**
    * Method setTR31OptionalDataBlock.
    * @param tr31OptionalDataBlock
    */
   public void setTR31OptionalDataBlock(TR31OptionalDataBlock tr31OptionalDataBlock) {
      
      if (debug != null) debug.entry (Debug.TYPE_PUBLIC, debugClassName, 
                     lookupStrings[36], tr31OptionalDataBlock);
                     
      int bArrayLen = (null != tr31OptionalDataBlock) ? 1 : 0;
      this.tr31OptionalDataBlocks = new TR31OptionalDataBlock[bArrayLen];
      if (null != tr31OptionalDataBlock) {
         /*
          * Make a copy so it's always our instance
          * not the callers
          */
         this.tr31OptionalDataBlocks[0] = 
            new TR31OptionalDataBlock(
               tr31OptionalDataBlock.getOptDataID(),
               tr31OptionalDataBlock.getOptData());
      }
      
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[4]);
   }
   
   
   /**
    * Method getTR31OptionalDataBlocks.
    */
   public TR31OptionalDataBlock[] getTR31OptionalDataBlocks() {
      if (debug != null) debug.entry (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[11]);
      
      int numberOfOptDataBlocks =
         (null != this.tr31OptionalDataBlocks) ? this.tr31OptionalDataBlocks.length : 0;
         
      TR31OptionalDataBlock[] copies = new TR31OptionalDataBlock[numberOfOptDataBlocks];
      
      for(int i=0; i<numberOfOptDataBlocks; ++i) {
         /*
          * Make a copy so it's always our instance
          * so the return value isn't messed with
          */
         copies[i] = 
            new TR31OptionalDataBlock(
               this.tr31OptionalDataBlocks[i].getOptDataID(),
               this.tr31OptionalDataBlocks[i].getOptData());
      }
      
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[42], copies);
      
      return copies;
   }

    /**
     *  Sets the key usage for this key 
     */
   public void setKeyUsage(SymmetricKeyConstants.KeyUsage keyUsage) {
      if (debug != null) debug.entry (Debug.TYPE_PUBLIC, debugClassName, 
                     lookupStrings[28],keyUsage);
                     
      this.keyUsage = keyUsage;
   }
   
    /**
     * Returns the key usage for this key 
     */
   public SymmetricKeyConstants.KeyUsage getKeyUsage() {
      if (debug != null) debug.exit (Debug.TYPE_PUBLIC, debugClassName, lookupStrings[2], this.keyUsage);
      return this.keyUsage;
   }

    /**
     *  Sets the KEY2 key encrypting key (KEK). 
     * 
     *  Only null, DESedeKey and AESKey objects are accepted, and keys of
     *  the rejected key format raise an exception.
     * 
     *  @param  key2KeyEncryptingKey    the KEY2 key encrypting key object
     *  
     *  @throws InvalidParameterException Raised if the key is not a DESedeKey or
     *  AESKey, or has the rejected key format.
     */
   public void setKey2KeyEncryptingKey(SecretKey key2KeyEncryptingKey) {
      
      if (debug != null) debug.entry (Debug.TYPE_PUBLIC, debugClassName, 
                              lookupStrings[37], key2KeyEncryptingKey);
      
      checkKeyEncryptingKey(key2KeyEncryptingKey);      // throws InvalidParameterException
      this.key2KeyEncryptingKey = key2KeyEncryptingKey;
   }

    /**
     * Returns the KEY2 key encrypting key (KEK). 
     * 
     * @return the KEY2 key encrypting key (KEK) object, can be null
     *
     * @see #setKey2KeyEncryptingKey
     */
   public SecretKey getKey2KeyEncryptingKey() {
      
      if (debug != null) 
         debug.exit (Debug.TYPE_PUBLIC, debugClassName, 
                     lookupStrings[43], this.key2KeyEncryptingKey);
                     
      return this.key2KeyEncryptingKey;
   }
   
   protected boolean isSecureHwType() {
      if (debug != null) debug.entry(8192L, debugClassName, lookupStrings[5], hwType);
      
      boolean result = (hwType == SECURE_INTERNAL_TOKEN | hwType == PROTECTED);
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugClassName, lookupStrings[8], result);
      
      return result;
   }
   
   private static final void checkKeyEncryptingKey(SecretKey key) {
      if (debug != null) debug.entry (8192L, debugClassName, 
                             lookupStrings[38], key);
      
      if (key != null && !(key instanceof DESedeKey) && !(key instanceof AESKey)) {
         InvalidParameterException ipe = new InvalidParameterException(
                     lookupStrings[17]);
         
         if (debug != null) {
            debug.exception(8192L, debugClassName, lookupStrings[41], ipe);
            debug.exit(8192L, debugClassName, lookupStrings[41]);
         }
         
         throw ipe;
      }
      
      if (key != null && lookupStrings[6].equals(key.getFormat())) {
         InvalidParameterException ipe = new InvalidParameterException(
                     lookupStrings[30]);
         
         if (debug != null) {
            debug.exception(8192L, debugClassName, lookupStrings[41], ipe);
            debug.exit(8192L, debugClassName, lookupStrings[41]);
         }
         
         throw ipe;
      }
      
      if (debug != null) debug.exit(8192L, debugClassName, lookupStrings[41]);
   }
}
