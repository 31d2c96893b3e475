/*
 * Holds the inputs for deriving a key from a password: the password, salt, iteration count, key
 * length and encryption function name. The constructor validates them once and then the getters
 * read them back. The static initializer builds a message table once, and every debug text and
 * exception message comes from it by index. The constructor checks its arguments in a fixed order
 * and throws IllegalArgumentException at the first failure, writing a debug text first when debug
 * is non-null. getPassword and getSalt return clones, and finalize blanks the stored password.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec
{
    // private data members
    private static Debug debug = null;
    private static String debugSource = null;
    private char[] password;          // entity that derived the key
    private byte[]  salt;             // PBE Salt
    private int     iterationCount;   // count used to derive key
    private int     keyLength;        // key length 
    private String  encryptionFunction;        // encryption function to be used
    private static final String[] messages;
    static {
        // decode the message table: two encoded blocks of length-prefixed chunks
        String[] decoded = new String[38];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 7;
        // Position starts at -1 because the loop increments it before each read, so the first
        // chunk begins at 0 and later increments step past each length character.
        int position = -1;
        int key = 53;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with index mod 7 and is combined with key, so each character is
                // XORed with key ^ mask; for example, at index 0 in the first block the value is
                // 53 ^ 80 = 101.
                switch (index % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 88;
                    break;
                case 4:
                    mask = 84;
                    break;
                case 5:
                    mask = 113;
                    break;
                default:
                    mask = 124;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets repeated table strings share one instance.
            decoded[count++] = new String(chars).intern();
            // After a chunk, the character at the new position gives the next chunk's length; the
            // loop keeps reading chunks while one remains.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // When the first block runs out, the same loop restarts on a second block with key 127
            // and first chunk length '#' (35). It stops after that block.
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '#';
            position = -1;
            key = 127;
            secondBlock = true;
        }
        messages = decoded;
        // Entry 22 selects the debug instance, and entry 11 is the source name passed to every
        // trace call in this class.
        debug = Debug.getInstance(messages[22]);
        debugSource = messages[11];
    }

    // Constructor 
    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength,
	    String encryptionFunction)  
    throws IllegalArgumentException
    {
	if (debug != null) {
            // The entry trace records salt, iteration count, key length and function, but not the
            // password.
            Object[] element = {salt,
              new Integer(iterationCount),
              new Integer(keyLength),
              encryptionFunction};
            debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[21], element);
	}


	// check args
	if (password == null || password.length == 0) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18], messages[37]);
	    throw new IllegalArgumentException (messages[12]);
	}

	// Cloning lets the caller wipe its own array; finalize later blanks this copy.
	this.password = (char [])password.clone();

	if (encryptionFunction == null || encryptionFunction.length() == 0) { 
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18], messages[26]);
	    throw new IllegalArgumentException (messages[19]);
	}

	this.encryptionFunction = new String(encryptionFunction);

	if (salt == null) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18], messages[35]);
	    throw new IllegalArgumentException (messages[27]);
	}

	// these functions need a salt of exactly 8 bytes, the others at least 8 bytes
	if (this.encryptionFunction.equals(messages[8]) ||
	    this.encryptionFunction.equals(messages[17]) || 
	    this.encryptionFunction.equals(messages[1])) {
	    if (!(salt.length == 8)) {
		if (debug != null)
		    debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18], messages[13]);
		throw new IllegalArgumentException (messages[34]);
	    }
	} else if (salt.length < 8) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18], messages[36]);
	    throw new IllegalArgumentException (messages[5]);
	}

	this.salt = salt;

	// Zero and negative counts are rejected, so any stored count is at least 1.
	if (iterationCount < 1) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18], messages[4]);
	    throw new IllegalArgumentException (messages[3]);
	} 

	this.iterationCount = iterationCount;

	// Two functions cap the key length at 16. For example, 18 fails with messages[23] but passes
	// with messages[10], whose cap of 20 is checked next.
	if (keyLength > 16  && (this.encryptionFunction.equals(messages[23]) ||
	    this.encryptionFunction.equals(messages[32]))) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18],
			messages[29] + keyLength + messages[25] + this.encryptionFunction + "");
	    throw new IllegalArgumentException (messages[2] + keyLength + messages[30] +
		this.encryptionFunction + "");
	}

	if (keyLength > 20 && this.encryptionFunction.equals(messages[10])) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18],
			messages[2] + keyLength + messages[30] + this.encryptionFunction + "");
	    throw new IllegalArgumentException (messages[2] + keyLength + messages[30] +
		this.encryptionFunction + "");
	}

	// This cap applies whatever the function, so a length of 30 fails here even when the earlier
	// checks passed.
	if (keyLength > 29) {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, debugSource, messages[18],
                        messages[2] + keyLength + messages[30] + this.encryptionFunction + "");
	    throw new IllegalArgumentException (messages[2] + keyLength + messages[30] +
		this.encryptionFunction + "");
	}


	this.keyLength = keyLength;

	if (debug != null)
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[18]);
    }

    // Retrieve the password
    /**
      * Returns a copy of the password.
      * <STRONG>Note:</STRONG>Subsequent changes to the internal password
      * will not be reflected in the returned password.
      * @return the password
      */
    public final char[] getPassword()  {
	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[16]);
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[28]);
	}
	// Each call returns a new clone, so wiping the result leaves the stored password unchanged.
	return (char[])password.clone();
    }		 

    // Retrieve the salt
    /**
      * Returns a copy of the salt.
      * <STRONG>Note:</STRONG>Subsequent changes to the internal salt 
      * will not be reflected in the returned salt.
      * @return the salt
      */             
    public final byte[] getSalt() {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[33]);
	    // The trace gets its own clone of the salt, separate from the array that is returned.
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[0], (byte[])salt.clone());
	}

	return (byte[])salt.clone();
    }     

    // Retrieve the Iteration Count
    /**
     * @return the iteration count
     */
    public final int getIterationCount()  {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[0]);
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[0], iterationCount);
	}

	return iterationCount;
    }        

    // Retrieve the Key Length
    /**
     * @return the key length
     */
    public final int getKeyLength()  {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[20]);
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[6], keyLength);
	}
	return keyLength;
    }

    // Retrieve the Algorithm
    /**
     * @return the algorithm
     */ 
    public final String getAlgorithm() {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[31]);
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[7], null);
	}

	// Returns null in every case; the stored function name is available only through
	// getEncryptionFunction.
	return null;
    }

    //retrieve encryption function
    /**
     *@return the encryption function
     */
    public final String getEncryptionFunction() {

	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[24]);
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[15], new String(encryptionFunction));
	}

	// The caller gets a new String rather than the stored instance.
	return new String(encryptionFunction);
    }

    @Override
    protected void finalize()  {
	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugSource, messages[9]);
	    debug.exit(Debug.TYPE_PUBLIC, debugSource, messages[14]);
	}
	// The null check guards a repeat call. The array is overwritten with spaces before the
	// reference is dropped, so the characters do not stay in the array until it is reclaimed.
	if (password != null) {
	    Arrays.fill (password, ' ');
	    password = null;
	}
    }
}
