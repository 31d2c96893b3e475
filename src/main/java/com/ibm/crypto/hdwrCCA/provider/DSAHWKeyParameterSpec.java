/*
 * Holds the settings for generating a DSA key on a hardware token: a key size, optional DSA domain
 * parameters p, q and g, an optional label of at most 64 bytes, and a DSAKeyHWAttributes built
 * from an extractability byte of 0 and a second value of 3. Constructors either take a size and no
 * domain parameters, or take p, q and g (loose or as a DSAParameterSpec) and derive the size from
 * the bit length of p. Every constructor that accepts an extractability byte rejects any value but
 * 0. Label strings become bytes through CharsetConverter.latin1Charset. Tracing goes through the
 * static debug object, with method names and messages taken by index from constName.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
        * The DSAHWKeyParameterSpec specifies the DSA key parameter values and
        * the attributes of a DSA hardware token key
        *
        */
public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec 
{

  /**
   * Every constructor sets this to extractability 0 and second value 3. getAttributes returns this
   * same object, not a copy.
   */
  private DSAKeyHWAttributes attributes = null;

  /**
   * Holds either the checked size argument or the bit length of p.
   */
  private int keySize;

  /**
   * Either null or a private copy of at most 64 bytes. It is cloned again whenever getLabel hands
   * it out.
   */
  private byte[] label = null; 

  /**
   * Null when the spec was built from a key size alone.
   */
  private DSAParameterSpec dsaParamSpec;

  static final long serialVersionUID = 8846210499809506552L;

  /**
   * When this is null, no tracing happens. Every method tests it before each trace call.
   */
  private static Debug debug;

  private static String className;

  /**
   * Indexed table of trace names and exception messages, filled once by the static initializer.
   */
  private static final String[] constName;

  static {
    // the string table is stored encoded in two segments and decoded at class load
    String[] table = new String[25];
    // The returned count lets the second segment append its strings right after those of the
    // first.
    int count = decodeStringTable("", 15, 40, table, 0);
    decodeStringTable("", 21, 124, table, count);
    constName = table;
    // Runs only after the table is filled, because the debug name is taken from it.
    debug = Debug.getInstance(constName[1]);
    className = constName[19];
  }

  /*
   * Each segment holds chunks of encoded characters; the first chunk has the given
   * length and every following chunk is preceded by a character holding its length.
   */
  private static int decodeStringTable(String encoded, int firstLength, int key, String[] table, int count)
  {
    // Each character is XORed with the segment key combined with this mask, which repeats every 7
    // characters.
    int[] mask = { 81, 84, 30, 124, 111, 107, 34 };
    int pos = 0;
    int length = firstLength;
    while (true)
    {
      char[] chArray = encoded.substring(pos, pos + length).toCharArray();
      for (int k = 0; k < chArray.length; k++)
        chArray[k] = (char) (chArray[k] ^ (key ^ mask[k % 7]));
      // Interning lets equal strings share one instance. The table must have room for every string
      // in both segments.
      table[count++] = new String(chArray).intern();
      pos += length;
      // Stops once the whole segment has been consumed and returns the next free index.
      if (pos >= encoded.length())
        return count;
      // The character's numeric value is the length of the next chunk.
      length = encoded.charAt(pos);
      pos++;
    }
  }

  /**
         * Creates a DSAHWKeyParameterSpec object for a DSA hardware token
         * key with the specified attributes of a specified size without
         * specifying the DSA parameter values
         *
         * @param keySize the size (or length) of the key to be generated.
         * @param extractable the extractability indicator of the private key part
         *                    of the generated key; must be 0.
         * @exception InvalidParameterException if the keySize is invalid
         * @exception IllegalArgumentException if the attributes are invalid
         */
  public DSAHWKeyParameterSpec(int keySize, byte extractable)
    throws InvalidParameterException, IllegalArgumentException
  {
    if (debug != null)
    {  
      Object params[] = { new Integer(keySize), new Byte(extractable) };
      debug.entry(Debug.TYPE_PUBLIC, className, constName[12], params); 
    }
    // The valid sizes are the nine multiples of 64 from 512 to 1024. For example, 768 passes (768
    // % 64 = 0), while 800 fails (800 % 64 = 32) and 448 fails as too small.
    if (keySize<512 || keySize>1024 || (keySize % 64) != 0)
    {
      if (debug!= null)
        debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[9]);
      throw new InvalidParameterException(constName[14]);
    }
    if (extractable!=0)
    {
      if (debug!= null)
        debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[15]);
      throw new IllegalArgumentException(constName[23]);
    }
    // The extractability byte is known to be 0 here, so the attributes match those of the other
    // constructors.
    attributes = new DSAKeyHWAttributes(extractable, (byte) 3);
    this.keySize = keySize;
    // The spec built here has no label and no domain parameters, so getLabel and getDSAParamSpec
    // return null.
    this.label = null;
    this.dsaParamSpec = null;

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
    }
  }




  public DSAHWKeyParameterSpec(int keySize, String label)
    throws InvalidParameterException, IllegalArgumentException
  {
    // A null label throws NullPointerException at getBytes. The 64-byte limit applies to the
    // converted byte count, not to the string's length.
    this(keySize, (byte) 0, label.getBytes(CharsetConverter.latin1Charset));
  }							




  public DSAHWKeyParameterSpec(int keySize, byte extractable, byte[] labelByteArray)
       throws InvalidParameterException, IllegalArgumentException
  {
  if (debug != null)
  {
    Object params[] = {new Integer(keySize), new Byte(extractable), labelByteArray};
    debug.entry(Debug.TYPE_PUBLIC, className, constName[12], params); 
  }

  // The range check is the same as in the size-and-extractability constructor.
  if (keySize<512 || keySize>1024 || (keySize % 64) != 0)
  {
    if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[17]);
    throw new InvalidParameterException(constName[8]);
  }
			
  if (extractable!=0)
  {
    if (debug!= null)
      debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[15]);
    throw new IllegalArgumentException(constName[23]);
  }
  // A null label is allowed. A 64-byte label passes, while a 65-byte label is rejected.
  if (labelByteArray != null && labelByteArray.length > 64)
  {
    if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[21]);
    throw new IllegalArgumentException(constName[24]);
  }

  attributes = new DSAKeyHWAttributes(extractable, (byte) 3);
  this.keySize = keySize;
  // Cloning keeps later changes to the caller's array from altering the stored label.
  this.label = (labelByteArray != null) ? (byte[]) (labelByteArray.clone()) : null;	
  this.dsaParamSpec = null;

  if (debug != null) {
    debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
  }								

  }
						
 

  public DSAHWKeyParameterSpec(BigInteger p, BigInteger q,
                               BigInteger g, String label)
    throws  IllegalArgumentException 
  {
    // Label handling is the same as in the size-and-string constructor.
    this(p, q, g, (byte) 0, label.getBytes(CharsetConverter.latin1Charset));
  }


  public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g,
                   byte extractable, byte[] labelByteArray)
    throws  IllegalArgumentException
  {
    if (debug != null)
    {
      Object params[] = {p, q, g, new Byte(extractable), labelByteArray};
      debug.entry(Debug.TYPE_PUBLIC, className, constName[12], params);
    }
   
    if (extractable!=0)
    {
      if (debug!= null)
          debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[4]);
      throw new IllegalArgumentException(constName[23]);
    }

    if (labelByteArray != null && labelByteArray.length > 64)
    {
      if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[21]);
      throw new IllegalArgumentException(constName[24]);
    }

    attributes = new DSAKeyHWAttributes(extractable, (byte) 3);
    // A null p fails at the bitLength call below.
    this.dsaParamSpec = new DSAParameterSpec(p, q, g);

    // The size is derived, not checked. For example, a 1024-bit p gives keySize 1024, and no 512
    // to 1024 range test applies on this path.
    this.keySize = p.bitLength();
    this.label = (labelByteArray != null) ? (byte[]) (labelByteArray.clone()) : null;

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
    }
  }


  public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g,
                   byte extractable)
    throws  IllegalArgumentException
  {

    if (debug != null)
    {
      Object params[] = {p, q, g, new Byte(extractable)};
      debug.entry(Debug.TYPE_PUBLIC, className, constName[12], params);
    }
    if (extractable!=0)
    {
      if (debug!= null)
          debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[23]);
      throw new IllegalArgumentException(constName[23]);
    }

    // Only 0 gets past the check above, so the attributes are the same as elsewhere.
    attributes = new DSAKeyHWAttributes(extractable, (byte) 3);
    dsaParamSpec = new DSAParameterSpec(p, q, g);
    keySize = p.bitLength();
    label = null;

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
    }

  }

  public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] labelByteArray) throws IllegalArgumentException
  {
    if (debug != null)
    {
      Object params[] = {p, q, g, labelByteArray};
      debug.entry(Debug.TYPE_PUBLIC, className, constName[16], params);
    }

    if (labelByteArray != null && labelByteArray.length > 64)
    {
      if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[5]);
      throw new IllegalArgumentException(constName[13]);
    }

    // This constructor takes no extractability argument, so it fixes the byte at 0 without
    // checking it.
    attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
    dsaParamSpec = new DSAParameterSpec(p, q, g);
    keySize = p.bitLength();
    label = (labelByteArray != null) ? (byte[]) (labelByteArray.clone()) : null; 

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
   }

  } 
 

  public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException
  {
    if (debug != null)
    {
      Object params[] = {p, q, g};
      debug.entry(Debug.TYPE_PUBLIC, className, constName[12], params);
    }

    // This constructor has no label, and its extractability is fixed at 0.
    attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
    dsaParamSpec = new DSAParameterSpec(p, q, g);
    keySize = p.bitLength();
    label = null; 

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
    }
  
  } 

  public DSAHWKeyParameterSpec(DSAParameterSpec dsaParamSpec, String label)  throws IllegalArgumentException
  {
    // The label is converted as in the other string-label constructors. A null string throws
    // NullPointerException.
    this(dsaParamSpec, (byte) 0, label.getBytes(CharsetConverter.latin1Charset));
  }


  public DSAHWKeyParameterSpec(DSAParameterSpec dsaParamSpec,byte extractable, byte[] labelByteArray) throws IllegalArgumentException
  {
  
    if (debug != null)
    {
      Object params[] = {dsaParamSpec, new Byte(extractable), labelByteArray};
      debug.entry(Debug.TYPE_PUBLIC, className, constName[12], params);
    }
    
    if (extractable!=0)
    {
      if (debug!= null)
          debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[6]);
      throw new IllegalArgumentException(constName[23]);
    }

    if (labelByteArray != null && labelByteArray.length > 64)
    {
      if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, constName[12], constName[21]);
      throw new IllegalArgumentException(constName[24]);
    }
    
    attributes = new DSAKeyHWAttributes(extractable, (byte) 3);
    // The caller's spec object is stored as passed, and getDSAParamSpec returns it again.
    this.dsaParamSpec = dsaParamSpec;

    // A null dsaParamSpec throws NullPointerException here, after the extractability and label
    // checks have passed.
    this.keySize = dsaParamSpec.getP().bitLength();
    this.label = (labelByteArray != null) ? (byte[]) (labelByteArray.clone()) : null; 
  
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, constName[12]);
    }
 
  }
	
  public DSAKeyHWAttributes getAttributes()
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, constName[22]); 

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className,constName[18], attributes); 

    // Callers share this object with the spec.
    return attributes;
  }
 
  public int getKeySize()
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, constName[7]);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, constName[20], keySize);

    // This is either the validated argument or the bit length of p, depending on the constructor
    // used.
    return keySize;
  }  

  public DSAParameterSpec getDSAParamSpec()
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, constName[0]);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, constName[2], dsaParamSpec);

    // Null for specs built from a key size alone.
    return dsaParamSpec; 
  
  }
  
  public byte[] getLabel()
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, constName[11]);

    // Each call returns a fresh copy, so callers cannot change the stored label.
    byte[] retval = (label != null) ? (byte[])label.clone() : null;

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, constName[3], retval);

    return retval;
  }

  public String getLabelString()
  {
    // Decodes the stored bytes with the same Latin-1 charset used by the string constructors. Null
    // when there is no label.
    String retval = (label != null) ? new String(label,CharsetConverter.latin1Charset) : null;

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, constName[10], retval);

    return retval;
  }  

}
