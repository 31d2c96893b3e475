/*
 * Checks and stores an AES key for a hardware-backed cipher that offers a 16-byte block size and
 * no IV, but refuses every encrypt and decrypt request. Both init overloads go through the same
 * key checks, which fill keyBytes. A static initializer first builds the METHOD_NAME string table,
 * and every exception message and trace label comes from that table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AESCipher extends SymmetricCipher {

  private static final int BLOCK_SIZE = 16;
  /**
   * Stays null until init(Key) succeeds, and only ever holds an encoded key of 16, 24 or 32 bytes.
   */
  byte[]  keyBytes = null;

  AESCipher() {
    if (Debug != null) Debug.entry(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[3]);
    
    if (Debug != null) Debug.exit(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[19]);
  }

  //Save off the key information
  @Override
  void init(Key key) throws InvalidKeyException {
    // Every trace call is guarded, so tracing is skipped whenever Debug is null.
    if (Debug != null) Debug.entry(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[5],key);
    
    if (key == null) {
      throw new InvalidKeyException(METHOD_NAME[18]);

    } 
    // The algorithm and format names are compared without regard to case against entries in the
    // table.
    if (!key.getAlgorithm().equalsIgnoreCase(METHOD_NAME[17])) {
      if (Debug != null) Debug.text(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2],METHOD_NAME[0]);
      throw new InvalidKeyException(METHOD_NAME[16]);

    } 
    if (!key.getFormat().equalsIgnoreCase(METHOD_NAME[14])) {
      if (Debug != null) Debug.text(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2],METHOD_NAME[20]);
      throw new InvalidKeyException(METHOD_NAME[11]);

    } 
    byte[] tmpKeyBytes = key.getEncoded();
    if (tmpKeyBytes == null) {
      if (Debug != null) Debug.text(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2],METHOD_NAME[22]);
      throw new InvalidKeyException(METHOD_NAME[8]);

    } 
    // Only the three AES key sizes pass: for example, a 20-byte key is rejected and its length is
    // added to the trace text.
    if ((tmpKeyBytes.length != 16) && (tmpKeyBytes.length != 24) && (tmpKeyBytes.length != 32)) {
      if (Debug != null) Debug.text(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2],METHOD_NAME[7] + tmpKeyBytes.length);
      throw new InvalidKeyException(METHOD_NAME[9]);

    } 
    // The field is assigned only after all checks pass, so a rejected key leaves any earlier key
    // in place.
    keyBytes = tmpKeyBytes;

    if (Debug != null) Debug.exit(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2]);}

  //Initialize key and algo params

  @Override
  void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException {
    if (Debug != null) Debug.entry(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2],key,params);
    
    // The params argument is not used, so this overload accepts the same keys as init(Key).
    init(key);

    
    if (Debug != null) Debug.exit(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[2]);}

  @Override
  int getBlockSize() {
    if (Debug != null) Debug.entry(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[4]);
      if (Debug != null) Debug.exit(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[1],16);return BLOCK_SIZE;
  }

  @Override
  public byte[] getIV() {
    if (Debug != null) Debug.entry(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[6]);
      // A null IV is returned because the cipher keeps no IV state.
      if (Debug != null) Debug.exit(Debug.TYPE_PUBLIC,cn2,METHOD_NAME[10],null);return null;
  }

    /**
     * Whatever the input, an IllegalBlockSizeException is thrown with pKLen added to its message.
     */
    @Override
    void encrypt(byte[] pK, int pKOffset, int pKLen, byte[] pC, int pCOffset)
        throws IllegalBlockSizeException {
    //always rejects the data with its length
      throw new IllegalBlockSizeException(METHOD_NAME[13] + pKLen);
  }

    /**
     * Like encrypt, this throws with pLength added to the message and writes nothing to pK.
     */
    @Override
    void decrypt(byte[] pC, int pOffset, int pLength, byte[] pK, int pKOffset) 
        throws IllegalBlockSizeException {
    //always rejects the data with its length
      
       throw new IllegalBlockSizeException(METHOD_NAME[12] + pLength);
  }

  private static Debug Debug;
  private static String cn2;
  private static final String[] METHOD_NAME;

  static {
    // Fills a 23-entry table from two packed parts, which are read in turn, each with its own
    // mask.
    String[] s = new String[23];
    int i = 0;
    String input = "";
    int inputLength = "".length();
    char constChar = '\u001d';
    int consti = -1;
    int mask = 50;
    boolean lastPart = false;
    while (true) {
      // each chunk is preceded by a char holding its length
      consti++;
      String decodeString = input.substring(consti, consti + constChar);
      char[] ascii = decodeString.toCharArray();
      int j = 0;
      do {
        int salt;
        // The salt repeats every seven positions, so j = 8 gives j % 7 = 1 and salt 26, and under
        // mask 50 each char is XORed with 50 ^ 26 = 40.
        switch (j % 7) {
          case 0:
            salt = 96;
            break;
          case 1:
            salt = 26;
            break;
          case 2:
            salt = 121;
            break;
          case 3:
            salt = 102;
            break;
          case 4:
            salt = 98;
            break;
          case 5:
            salt = 109;
            break;
          default:
            salt = 9;
            break;
        }
        ascii[j] = (char) (ascii[j] ^ (mask ^ salt));
        j++;
      } while (j < ascii.length);
      String word = new String(ascii).intern();
      // consti then points at the length char of the next chunk.
      s[i++] = word; consti += constChar;
      if (consti < inputLength) {
        constChar = input.charAt(consti);
        continue;
      }
      // The flag stops the loop after the second part, so the table is built in exactly two
      // passes.
      if (lastPart) {
        break;
      }
      // switch to the second packed part, which uses another mask
      input = "";
      inputLength = "".length();
      constChar = '\t';
      consti = -1;
      mask = 72;
      lastPart = true;
    }
    METHOD_NAME = s;
    // Entry 15 is the class label passed to every trace call.
    Debug = com.ibm.crypto.hdwrCCA.provider.Debug.getInstance(METHOD_NAME[21]);
    cn2 = METHOD_NAME[15];
  }

}
