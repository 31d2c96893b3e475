package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class represents a TDES key held as raw key material, an ICSF token
 * or a CKDS label.
 */
public class DESedeKey implements SecretKey
{
	static final long serialVersionUID = -7197786037005065777L;

	private String keyType;
	private byte[] key;
	private byte[] icsfToken;
	private byte[] ckdsLabel;
	private byte[] pairedExportedICSFToken;
	
	//Internal Debugging data for SECJCE
	private static final Debug debug;
	private static final String className;
	
	//Decoded string table of this class
	private static final String[] STRINGS;
	
    
	// Construct the key from the key data
	/**
	 * Creates an DESedeKey object using the first 24 (or 16) bytes in <code>key</code>
	 * as DESedeKey key material.
	 *
	 * @param key the buffer with the DESedeKey key material.  The first
	 * 24 bytes are used as the DESede key material.  The
	 * bytes that constitute the DESede key are those
	 * <code>key[0]</code> through <code>key[23]</code>.
	 *
	 * @exception InvalidKeyException if the given key material
	 * is inappropriate for initializing a DESedeKey.
	 */
	DESedeKey(byte[] key) throws InvalidKeyException {
		this(key, 0);
	}

	DESedeKey(String keyType, byte [] keyData) throws InvalidKeyException {
		this(keyType, keyData, null);
	}
	
	DESedeKey(String keyType, byte [] keyData, byte[] pairedExportedToken) throws InvalidKeyException {
		if(debug != null) {
			final Object [] args = {keyType, keyData, pairedExportedToken};
    		debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[35], args);
    	}
	
		if(STRINGS[32].equals(keyType)) {
			if(pairedExportedToken != null) {
	   			IllegalArgumentException e = new IllegalArgumentException(STRINGS[18]);
	   			if(debug != null) {
	        		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[46], e);
	        		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
	        	}
	   			throw e;
	   		}
			
			int keyDataLength = 0;
			if(keyData != null) {
				keyDataLength = keyData.length;
			}
			
			//Raw keys can be given as 16 or 24 bytes; for 16-byte keys the
			//first 8 bytes are repeated as the last 8 bytes.
			
			if(keyData == null || !((keyDataLength == 16) || (keyDataLength == 24))) {
				InvalidKeyException e = new InvalidKeyException(STRINGS[36]);
	   			if(debug != null) {
	        		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[46], e);
	        		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
	        	}
	   			throw e;
	   		}
			this.keyType = STRINGS[7];
			this.icsfToken = null;
			this.ckdsLabel = null;
			this.pairedExportedICSFToken = null;
			key = new byte[24];
			switch(keyDataLength) {
				case 24:
					DESKeyGenerator.adjustParity(keyData,0);
					DESKeyGenerator.adjustParity(keyData,8);
					DESKeyGenerator.adjustParity(keyData,16);
					System.arraycopy(keyData,0, key, 0, keyDataLength);
					break;
				case 16:
					DESKeyGenerator.adjustParity(keyData,0);
					DESKeyGenerator.adjustParity(keyData,8);
					System.arraycopy(keyData,0, key, 0, keyDataLength);
					System.arraycopy(key, 0, key, 16, 8);
					break;
				//the default shouldn't happen
				default:
			}
		} else if(STRINGS[8].equals(keyType)) {
			if(null == keyData || 0 == keyData.length) {
				InvalidKeyException e = new InvalidKeyException(STRINGS[3]);
				if(debug != null) {
	        		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[46], e);
	        		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
	        	}
	   			throw e;
			}
			this.keyType = STRINGS[8];
			this.key = null;
			this.icsfToken = (byte[])keyData.clone(); //make a defensive copy of the token
			this.ckdsLabel = null;
			this.pairedExportedICSFToken = null;
			if(pairedExportedToken != null) {
	   			pairedExportedICSFToken = (byte[])pairedExportedToken.clone(); //make a defensive copy of the token
	   		}
		} else if(STRINGS[2].equals(keyType)) {
	   		if(null == keyData || 0 == keyData.length) {
	   			InvalidKeyException e = new InvalidKeyException(STRINGS[38]);
	   			if(debug != null) {
	        		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[46], e);
	        		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
	        	}
	   			throw e;
	   		}
	   		this.keyType = STRINGS[29];
	   		this.key = null;
	   		this.icsfToken = null;
	   		this.ckdsLabel = LabelUtils.padLabel(keyData,CharsetConverter.customCharset);
	   		this.pairedExportedICSFToken = null;
	   		if(pairedExportedToken != null) {
	   			pairedExportedICSFToken = (byte[])pairedExportedToken.clone(); //make a defensive copy of the token
	   		}
	   	} else {
	   		InvalidKeyException e = new InvalidKeyException(STRINGS[34]);
	   		
	   		if(debug != null) {
        		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[46], e);
        		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
        	}
	   		throw e;
	    }
	    if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
    	}
	}

	// Construct the key from where the key data starts.
	/**
	 * Creates an DESedeKey object using the first 24 (or 16) bytes in <code>key</code>,
	 * beginning at <code>offset</code> inclusive, as DESedeKey key material.
	 * <P>
	 * The bytes that constitute the DESede key are those
	 * <code>key[offset]</code> to <code>key[offset+23]</code> where
	 * offset is the <code>offset</code> numbered byte in <code>key</code>.
	 *
	 * @param key the buffer with the DESedeKey key material.
	 * 
	 * @param offset the offset in <code>key</code>, where the DESede key 
	 * material starts.
	 *
	 * @exception InvalidKeyException if the given key material
	 * is inappropriate for initializing a DESedeKey.
	 */
	DESedeKey(byte[] key, int offset) throws InvalidKeyException {
		if(debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, className, 
				STRINGS[46], key, Integer.valueOf(offset));
    	}

		int keyDataLength = 0;
		if(key != null) {
			keyDataLength = key.length - offset;
			if(keyDataLength >= 24) {
				keyDataLength = 24;
			} else if(keyDataLength >= 16) {
				keyDataLength = 16;
			}
		}
		if(key == null || !((keyDataLength == 16) || (keyDataLength == 24))) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[44]);
			
			if(debug != null) {
	    		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[46], e);
	    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
	    	}
			throw e;
		}
		this.keyType = STRINGS[7];
		this.icsfToken = null;
		this.ckdsLabel = null;
		this.pairedExportedICSFToken = null;
		this.key = new byte[24];
		switch(keyDataLength) {
			case 24:
				DESKeyGenerator.adjustParity(key,offset);
				DESKeyGenerator.adjustParity(key,offset + 8);
				DESKeyGenerator.adjustParity(key,offset + 16);
				System.arraycopy(key, offset, this.key, 0, keyDataLength);
				break;
			case 16:
				DESKeyGenerator.adjustParity(key,offset);
				DESKeyGenerator.adjustParity(key,offset + 8);
				System.arraycopy(key, offset, this.key, 0, keyDataLength);
				System.arraycopy(this.key, 0, this.key, 16, 8);
				break;
			//the default shouldn't happen
			default:
		}

		if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[46]);
    	}
	}
	
	static DESedeKey fromLabel(String label) throws InvalidKeyException
	{
		return new DESedeKey(STRINGS[29], label.getBytes(CharsetConverter.customCharset));
	}
	
	static DESedeKey fromLabel(String label, byte[] pairedExportedToken) throws InvalidKeyException
	{
		return new DESedeKey(STRINGS[29], label.getBytes(CharsetConverter.customCharset), pairedExportedToken);
	}

	/**
	 * Returns the DESede key material, the ICSF token or the CKDS label,
	 * depending on how the key is held.
	 *
	 * @return the DESede key material.
	 */
	@Override
	public byte[] getEncoded()
	{
		byte[] toReturn = null;
		
		if(STRINGS[7].equals(keyType)) {
			toReturn = (byte[])key.clone();
		} else if (STRINGS[8].equals(keyType)) {
			try {
	   			toReturn = getToken();
			} catch (Exception e) {
	   			toReturn = null;
	   		}
		} else if (STRINGS[29].equals(keyType)) {
		   	try {
	   			toReturn = getLabel();
			} catch (Exception e) {
	   			toReturn = null;
	   		}
		}
		if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[27], toReturn);
    	}
		return toReturn;
	}
	
	/**
	 * This method returns the raw bytes of the <code>ICSFToken</code>.
	 * 
	 * @returns	the raw bytes of the <code>ICSFToken</code>.
	 * @exception InvalidKeyException if the key is not held as a token.
	 */
	public byte[] getToken() throws InvalidKeyException {
		if(!STRINGS[19].equals(keyType)) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[24]); 
			if(debug != null) {
	    		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[40], e);
	    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[21]);
	    	}
			throw e;
		}
		
		byte[] toReturn = (byte[])icsfToken.clone(); //return a defensive copy
		if(debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[21], toReturn);
    	}
		return toReturn;
	}
	
	/**
	 * This method returns the raw bytes of the <code>CKDS label</code> which
	 * may be used directly for CKDS keystore storage.
	 * 
	 * @returns	the raw bytes of the <code>CKDS label</code>.
	 * @exception InvalidKeyException if the key is not held as a label.
	 */
	public byte[] getLabel() throws InvalidKeyException {
		if(!STRINGS[29].equals(keyType)) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[41]);
			if(debug != null) {
	    		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[20], e);
	    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[30]);
	    	}
			throw e;
		}
		
		byte[] toReturn = (byte[])ckdsLabel.clone(); //return a defensive copy
		if(debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[30], toReturn);
    	}
		return toReturn;
	}
	
	/**
	 * This method returns the string representation of the 
	 * <code>CKDS label</code> which may be used directly for CKDS keystore 
	 * storage.
	 * 
	 * @returns	the string representation of the <code>CKDS label</code>.
	 * @exception InvalidKeyException if the key is not held as a label.
	 */
	public String getLabelString() throws InvalidKeyException {
		if(!STRINGS[29].equals(keyType)) {
			InvalidKeyException e = new InvalidKeyException(STRINGS[23]);
			if(debug != null) {
	    		debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[33], e);
	    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[6]);
	    	}
			throw e;
		}
		
		String toReturn = (new String(ckdsLabel,CharsetConverter.customCharset));
		if(debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[6], toReturn);
    	}
		return toReturn;
	}
	
	public byte[] getPairedExternalToken() {
		byte[] toReturn = null;
		if(pairedExportedICSFToken != null) {
			toReturn = (byte[])pairedExportedICSFToken.clone(); //return a defensive copy
		}
		if(debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[16], toReturn);
    	}
		return toReturn;
	}

	/**
	 * Returns the standard algorithm name for the
	 * key.
	 * 
	 * @return the standard algorithm name for the
	 * key.
	 * 
	 */
	@Override
	public String getAlgorithm() {
		if(debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[9], STRINGS[39]);
    	}
		return STRINGS[39];
	}

	/**
	 * Gets the name of the format of the DESedeKey key material.
	 *
	 * @return the key type, which serves as the encoding format.
	 */
	@Override
	public String getFormat()
	{
		if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[4], keyType);
    	}
		return keyType;
	}
	
	public void deleteCKDSEntry() throws InvalidKeyException
	{
		if(debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[28]);
    	}
		SymmetricKeyUtils.deleteCKDSEntry(this);
		if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[45]);
    	}
	}
	
	/**
	 * Implements a naive algorithm for the hash code.  The bytes of the
	 * encoded key are summed with weights corresponding to their location in
	 * the key, and the sum is XORed with the hash code of a fixed string.
	 * 
	 * @return the hash code of the object.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
    {
    	if(debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[5]);
    	}
    	int ret = 0;
    	byte[] data = getEncoded();
    	for(int i = 1; i < data.length; i++) {
    		ret += (data[i] * i);
    	}
    	ret = ret ^ STRINGS[12].hashCode();
    	if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[17], ret);
    	}
    	return ret;
    }
	
	/**
     * Compares this DESede key to the specified
     * object.  The result is {@code true} if and only if the argument is
     * the same object, or is a {@code DESedeKey} whose algorithm name,
     * format, and encoding are the same as this key.
     *
     * @param obj the object to be compared for key equality
     * with this key.
     *
     * @return {@code true} if the specified object is equal to this {@code Key}.
     */
	@Override
	public boolean equals(final Object obj)
    {
    	if(debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[13], obj);
    	}
    	// First, check if both objects are simply the same one, then, second, check their contents.
    	if(this == obj) {
    		if(debug != null) {
    			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[47], true);
    		}
    		return true;
    	}
    	if(obj instanceof DESedeKey) {
    		String otherAlgorithm = ((DESedeKey)obj).getAlgorithm();
    		if(!otherAlgorithm.equalsIgnoreCase(STRINGS[22]) && !otherAlgorithm.equalsIgnoreCase(STRINGS[49])) {
    			if(debug != null) {
    	    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[15], false);
    	    	}
    			return false;
    		}
    		String otherFormat = ((DESedeKey)obj).getFormat();
    		if(!otherFormat.equals(this.keyType)) {
    			if(debug != null) {
    	    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[48], false);
    	    	}
    			return false;
    		}
    		byte[] myTmp = null;
    		byte[] hisTmp = null;
    		try {
    			myTmp = getEncoded();
    		} catch (Exception e) {
    			if(debug != null) {
    				debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[31], e);
    				debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[11], false);
    			}
    			return false;
    		}
    		try {
    			hisTmp = ((DESedeKey)obj).getEncoded();
    		} catch (Exception e) {
    			if(debug != null) {
    				debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[51], e);
    				debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[0], false);
    			}
    			return false;
    		}
    		boolean ret = java.util.Arrays.equals(myTmp,hisTmp);
    		java.util.Arrays.fill(myTmp, (byte)0x00);
			java.util.Arrays.fill(hisTmp, (byte)0x00);
    		if(debug != null) {
    			debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[25], ret);
    		}
    		return ret;
    	}
    	if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[50], false);
    	}
    	return false;
    }
	
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		if(debug != null) {
    		debug.entry(8192L, className, STRINGS[52], in);
    	}
		in.defaultReadObject();
		if(STRINGS[7].equals(keyType)) {
			if(pairedExportedICSFToken != null) {
				InvalidObjectException e = new InvalidObjectException(STRINGS[43]);
	   			if(debug != null) {
	        		debug.exception(8192L, className, STRINGS[37], e);
	        		debug.exit(8192L, className, STRINGS[37]);
	        	}
	   			throw e;
	   		}
			this.key = (byte[])this.key.clone(); //make a defensive copy
			this.icsfToken = null;
			this.ckdsLabel = null;
			this.pairedExportedICSFToken = null;
		} else if(STRINGS[8].equals(keyType)) {
			this.key = null;
			this.icsfToken = (byte[])this.icsfToken.clone(); //make a defensive copy
			this.ckdsLabel = null;
			if(pairedExportedICSFToken != null) {
				this.pairedExportedICSFToken = (byte[])this.pairedExportedICSFToken.clone(); //make a defensive copy
			}
		} else if(STRINGS[29].equals(keyType)) {
			this.key = null;
			this.icsfToken = null;
			this.ckdsLabel = (byte[])this.ckdsLabel.clone(); //make a defensive copy
			if(pairedExportedICSFToken != null) {
				this.pairedExportedICSFToken = (byte[])this.pairedExportedICSFToken.clone(); //make a defensive copy
			}
		} else {
			InvalidObjectException e = new InvalidObjectException(STRINGS[14]);
   			if(debug != null) {
        		debug.exception(8192L, className, STRINGS[37], e);
        		debug.exit(8192L, className, STRINGS[37]);
        	}
   			throw e;
		}
		
		if(debug != null) {
    		debug.exit(8192L, className, STRINGS[37]);
    	}
	}
	
	@Override
	protected void finalize()
    {
    	if(debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[26]);
    	}
    	
    	if(null != key) {
    		java.util.Arrays.fill(key,(byte)0x00);
    		key = null;
    	} else if (null != icsfToken) {
    		java.util.Arrays.fill(icsfToken,(byte)0x00);
    		icsfToken = null;
    	} else if (null != ckdsLabel) {
    		java.util.Arrays.fill(ckdsLabel,(byte)0x00);
    		ckdsLabel = null;
    	}
    	
    	if (pairedExportedICSFToken != null) {
    		java.util.Arrays.fill(pairedExportedICSFToken, (byte)0x00);
    		pairedExportedICSFToken = null;
    	}
    	
    	if(debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[42]);
    	}
    }

	//Decodes the string table (two segments of length-prefixed, XOR-masked
	//chunks) and sets up the debug facility.
	static {
		String[] decoded = new String[53];
		int count = 0;
		final String[] encodedSegments = {"", ""};
		final int[] segmentKeys = {70, 108};
		final int[] mask = {43, 68, 119, 51, 99, 121, 80};
		for(int segment = 0; segment < encodedSegments.length; segment++) {
			String data = encodedSegments[segment];
			int position = 0;
			int chunkLength = 7;
			while(true) {
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				for(int i = 0; i < chars.length; i++) {
					chars[i] = (char)(chars[i] ^ (segmentKeys[segment] ^ mask[i % 7]));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if(position >= data.length()) {
					break;
				}
				chunkLength = data.charAt(position);
				position++;
			}
		}
		STRINGS = decoded;
		debug = Debug.getInstance(STRINGS[10]);
		className = STRINGS[1];
	}
}
