package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey
	implements javax.crypto.SecretKey {

	static final long serialVersionUID = 463050993315590179L;

	private String IBM_PROVIDER = strings[4]; 
    
	/** 
	 * Byte array that contains the key derived from the PKCS5 generator.
	 */
	private byte[] key;
    
	/** 
	 * Byte array that contains the password.
	 */
	private byte[] pwd;

	/** 
	 * byte array that contains the salt.
	 */
	private byte[] salt;

	/** 
	 * An int that indicates the number of iterations to perform when deriving the key.
	 */
	private int iCount;
	
	/** 
	 * An int that indicates the length of the generated key.
	 */
	private int keyLen;

	/** 
	 * String that contains the encryption function.
	 */
	private String encrFunction;

	private String algorithm;
    
    /** 
	 * The instance variable for generating debugging statements.
	 */
	private static Debug debug ;

	/** 
	 * The class name used in debugging statements.
	 */
    private static String className ;
    
    private static final String[] strings;
    
    static {
        // Decodes the string table; each entry is a length character followed by that many encoded characters.
        String[] decoded = new String[37];
        int j = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char sBase = '\u0015';
        int sOffset = -1;
        int xorKey = 80;
        boolean lastPart = false;
        while (true) {
            String s1 = encoded.substring(++sOffset, sOffset + sBase);
            char[] ca = s1.toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0: mask = 91; break;
                    case 1: mask = 82; break;
                    case 2: mask = 84; break;
                    case 3: mask = 81; break;
                    case 4: mask = 108; break;
                    case 5: mask = 40; break;
                    default: mask = 49; break;
                }
                ca[k] = (char) (ca[k] ^ (xorKey ^ mask));
                k++;
            } while (k < ca.length);
            decoded[j++] = new String(ca).intern();
            if ((sOffset += sBase) < encodedLength) {
                sBase = encoded.charAt(sOffset);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = ""; 
            encodedLength = encoded.length(); sBase = '\b'; sOffset = -1;
            xorKey = 124;
            lastPart = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[26]);
		className = strings[18];
    }
	/**
	 * The constructor for PKCS5DerivedKey, and it constructs a PKCS5 derived key from the spec specified.
	 *
	 * @param spec with a valid password, salt, iteration count, key length and 
	 * encryption function.
	 * @exception InvalidKeySpecException if the password contains a character outside the printable ASCII range; <br>
	 * or if no key could be derived with the given encryption function.
	 * 
	 */
	public PKCS5DerivedKey(PKCS5DerivedKeySpec spec) throws InvalidKeySpecException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[23], spec);
		}
		int i;
		char password[] = spec.getPassword();
		for(i=0; i<password.length; i++) {
			if(password[i] < ' ') {
				if(debug!= null) {
	  		 		debug.text(Debug.TYPE_PUBLIC, className, strings[19], strings[0]);
		    	}
				throw new InvalidKeySpecException(strings[15]);    	
			}
			else {
				if(password[i] > '~') {
					if(debug!= null) {
	  			 		debug.text(Debug.TYPE_PUBLIC, className, strings[19], strings[0]);
			    	}
						throw new InvalidKeySpecException(strings[15]);
				}
			}
	 	}

		pwd =  new byte[password.length];
		for(i=0; i<password.length; i++) {
			pwd[i] = (byte)(password[i] & 0x7f);
		}
		
		Arrays.fill(password, ' ');
		
        salt = spec.getSalt();
		iCount = spec.getIterationCount();
		keyLen = spec.getKeyLength();
		encrFunction = spec.getEncryptionFunction();
		algorithm = null;
		if((encrFunction.equals(strings[13])) || (encrFunction.equals(strings[20])) || (encrFunction.equals(strings[7]))) { 
			key =  deriveDigestKey();
		}
		else {
			key = deriveUnsupported();
		}

		if(key == null){
			if(debug!= null) {
  		 		debug.text(Debug.TYPE_PUBLIC, className, strings[19], strings[11]);
	    	}
			throw new InvalidKeySpecException(strings[16]);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[19]);
		}
	}


	private byte[] deriveDigestKey() {
		if(debug != null) {
			debug.entry(8192L,className, strings[9]);
		}
		int count;

		byte[] passThrough = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, passThrough, 0, pwd.length);
		System.arraycopy(salt, 0,  passThrough, pwd.length, salt.length);

        java.security.MessageDigest digester;
        try{
                if(java.security.Security.getProvider(IBM_PROVIDER) == null) {
                       digester = java.security.MessageDigest.getInstance(encrFunction, strings[31]);
                }
        else {
               digester = java.security.MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
        }
     } catch(Exception e){
        if(debug != null) {
                debug.exception(8192L,className, strings[2], e);
        }
        // Fall back to any provider that supplies the digest.
        try{
                digester = java.security.MessageDigest.getInstance(encrFunction);
        } catch(Exception ee){
                if(debug != null) {
                        debug.exception(8192L,className, strings[2], e);
                        debug.exit(8192L,className, strings[6], null);
                }
                return null;
        }
}

		digester.update(passThrough);
		byte[] digest = digester.digest();

		for(count=1; count<iCount; count++) {
			digester.update(digest);
			digest = digester.digest();
		}
		Arrays.fill(passThrough, (byte)0);

		byte digestString[] = new byte[keyLen];

		System.arraycopy(digest, 0, digestString, 0, keyLen);	
		if (debug != null) { 
			debug.exit(8192L,className, strings[35], digestString);
		} 
		return digestString; 
	} 

	private byte[] deriveUnsupported() {
		if(debug != null) {
			debug.entry(8192L,className, strings[14]);
			debug.exit(8192L,className, strings[29], null);
		} 
		return null;
	} 

	

	/**
       * The finalizer, it clears all the private data before it gets garbage collected.
       *
	*/
	@Override
	protected void finalize() {
        	if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[25]);
		}
		if (key != null) {
        		Arrays.fill(key, (byte)0);
        		key = null;
		}
		if (pwd != null) {
			Arrays.fill(pwd, (byte)0);
			pwd = null;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
		}
	}

	
	/**
	 * The getEncoded method returns the derived key, password and salt as OCTET STRINGs, the iteration count 
	 * and key length as INTEGERs and the encryption function as a PrintableString, encoded using DER.
	 *
	 * @return the encoded key as a byte array, or null if encoding fails.
	 */

	@Override
	public byte [] getEncoded() {
		byte[] encoded;
		DerOutputStream derOut = new DerOutputStream();
 		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
 		}
		try {
			derOut.putOctetString(key);
			derOut.putOctetString(pwd);
			derOut.putOctetString(salt);
			derOut.putInteger(BigInteger.valueOf(iCount));
			derOut.putInteger(BigInteger.valueOf(keyLen));
			derOut.putPrintableString(encrFunction);
		} catch (IOException e) {
			if(debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[36], e);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[36], null);
			}
			return null;
		}
		encoded = derOut.toByteArray();
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[36], encoded);
		}
		return encoded;
	}

	/**
	 * The getAlgorithm method returns the Algorithm for this PKCS5DerivedKey. 
	 * Since there is no one specific algorithm supplied to the PKCS5DerivedKey constructor, 
	 * null is returned. Along the same line of thinking, this method should rather return the 
	 * corresponding encryption function for this PKCS5DerivedKey. Note that the getEncryptionFunction 
	 * method does this job.
	 * 
	 * @return null, as there is no algorithm corresponding to this PKCS5DerivedKey.
	 *
	 */
	@Override
	public String getAlgorithm() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[33], null );
		} 
		return null ;
	}


	/**
	 * This method returns the encryption function object. 
	 * Once a PKCS5DerivedKey is constructed with a general PKCS5DerivedKeySpec, 
	 * then the encryption function for this PKCS5DerivedKey is not encapsulated.
	 * Therefore, this getEncryptionFunction method is supplied to return the corresponding
	 * encryption function for this PKCS5DerivedKey.
	 *
	 * @return returns the corresponding encryption function for this PKCS5DerivedKey.
	 *
	 */

	public String getEncryptionFunction() {
		if (debug != null) { 	
			debug.entry(Debug.TYPE_PUBLIC, className, strings[30]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[5], new String(encrFunction));
		} 
		return new String (encrFunction);
	}
		

	/**
	 * This getEncodedKey method returns the encoded derived key, key.
	 *
	 * @return the encoded derived key.
	 */

	public byte[] getEncodedKey() {
        if (debug != null) { 	
			debug.entry(Debug.TYPE_PUBLIC, className, strings[28]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[10],
			(byte[]) key.clone());
		}
        	return (byte[]) key.clone();
    	}


	/**
	 * The getFormat method returns the format of this key.
	 *
	 * @return the key format.
	 *
	 */
	@Override
	public String getFormat(){
		if (debug != null) { 	
			debug.entry(Debug.TYPE_PUBLIC, className, strings[32]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[22], strings[1]); 
		}
        	return strings[12];
    	}
	
	/**
	 * Computes and returns the hash code of this PKCS5DerivedKey.
	 * The hash code is <code>(sum_{i=1}^{n-1} key[i]*i + sum_{i=1}^{m-1} s[i]*i) ^ c ^ k ^ e.toLowerCase().hashCode()</code>, where n is the
	 * 		length of the key, s is the salt of length m, c is the iteration count,
	 * 		k is the keylength and e is the encryption function.
	 *
	 * @return the hash code of this PKCS5DerivedKey.
	 */
	@Override
	public int hashCode() {
		if (debug != null) { 	
			debug.entry(Debug.TYPE_PUBLIC, className, strings[27]);
		}
		int i;
    	int result = 0;
		for (i=1; i<key.length; i++) {
	    	result += (key[i]*i);
		}
		for (i=1; i<salt.length; i++) {
	    	result += (salt[i]*i);
		}
		result = result ^ iCount ^ keyLen ^ this.getEncryptionFunction().toLowerCase().hashCode();

		if (debug != null) { 	
			debug.exit(Debug.TYPE_PUBLIC, className, strings[8], result);
		}
		return result;
    }
	
	/**
	 * Compare this Secret Key for equality with the specified object. 
	 * If the target object is not a SecretKey return false.  
	 * The keys are considered equal if and only if they have the same encoded form as returned
	 * by getEncoded(). Two encoded forms are equivalent if they have the same salt, iteration count, key length, 
	 * key, password and encryption function. 
	 *
	 * @param obj the object to be tested for equality with this PKCS5DerivedKey.
	 * @return true if the specified object is equal to this PKCS5DerivedKey, false otherwise.
	 **/
    @Override
    public boolean equals(Object obj) {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[21], obj);
		}
		if (obj == this) {
		   if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[34], true);
		   }
		   return true;
		}
		if (!(obj instanceof javax.crypto.SecretKey)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[34], false);
			}
			return false;
		}
		boolean flag;
		byte val[] = ((SecretKey) obj).getEncoded();

		flag = Arrays.equals(this.getEncoded(), val);
		if (val != null) {
			Arrays.fill(val, (byte)0);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34], flag);
		}
		return flag;
	}
}
