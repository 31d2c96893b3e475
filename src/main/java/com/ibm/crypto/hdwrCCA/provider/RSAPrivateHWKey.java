package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.security.auth.DestroyFailedException;

/**
 * The Hardware RSA Private key encoding contains a label that refers to a key stored
 * in the HW.
 */
public final class RSAPrivateHWKey
extends PrivateKeyInfo
implements RSAPrivateCrtKey, Serializable {

	/**
	 *  Serialization Identifier
	 */
	static final long serialVersionUID = 4391380867216055006L;

	private boolean hasBeenDestroyed = false;

	// this is the hardware key label for this object
	private byte[] keyLabel;

	// this is the external key token that defines the object
	private byte[] externalKeyToken = null;

	// the key type and key usage attributes for this object
	private RSAKeyHWAttributes keyAttribs = null;

	//An indicator if this is an RSA or RSASSA-PSS key
	private RSAUtil.KeyType rsaPssKeyType = null;

	private static Debug debug; private static String className; 

	/**
	 * Array of Strings used by this class
	 */
	private static final String[] strings;

	/**
	 * Class Initializer; decodes the string table used by this class
	 */
	static {
		String[] decoded = new String[79];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int entryLength = 10;
		int pos = -1;
		int key = 87;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + entryLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 19;
					break;
				case 1:
					mask = 103;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 49;
					break;
				case 4:
					mask = 79;
					break;
				case 5:
					mask = 81;
					break;
				default:
					mask = 70;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// the length of the next entry follows each entry
			pos += entryLength;
			if (pos < dataLength) {
				entryLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			entryLength = 8;
			pos = -1;
			key = 25;
			lastBlock = true;
		}
		strings = decoded;
		debug = Debug.getInstance(strings[25]); className = strings[32];      }

	/**
	 * constructs the RSA key pair object
	 *
	 * @param keyLabel - the byte array containing the label to the stored CCA key
	 * @param keyAttribs - the attributes for the key
	 * 
	 * @throws if the label contains an invalid key - InvalidKeyException
	 */
	@Deprecated
	public RSAPrivateHWKey( byte[] keyLabel, RSAKeyHWAttributes keyAttribs )
			throws InvalidKeyException
	{
		this( new AlgIdRSA(), keyLabel, keyAttribs );
	}

	/**
	 * constructs the RSA key pair object.
	 *
	 * @param keyLabel - the byte array containing the label to the stored CCA key
	 * @param keyAttribs - the attributes for the key
	 *
	 * @throws if the label contains an invalid key - InvalidKeyException
	 */
	RSAPrivateHWKey(AlgorithmId algId, byte[] keyLabel, RSAKeyHWAttributes keyAttribs)
		throws InvalidKeyException
	{
		super();

		// clone the given byte array to make certain we get the right value
		this.keyLabel = (byte[]) keyLabel.clone();

		// clone the given key attributes to ensure they are right
		this.keyAttribs = new RSAKeyHWAttributes( keyAttribs.getKeyType(), keyAttribs.getKeyUsage() );

		//Determine the algorithm id of the key
		if(algId != null && algId.getOID().equals(AlgorithmId.RSAPSS_oid)) {
			rsaPssKeyType = RSAUtil.KeyType.PSS;
		} else {
			rsaPssKeyType = RSAUtil.KeyType.RSA;
		}

		// ensure the algorithm ID is properly set for the encoding
		this.algid = new AlgIdRSA();

		// convert this into the OCTET STRING format as the key in the internal object
		try {
			DerValue[] key = { new DerValue( (byte) 0x04, this.keyLabel ) };
			DerOutputStream dos = new DerOutputStream();
			 dos.putSequence( key );
			this.key = dos.toByteArray();
			// if necessary, convert to the PKCS#8 format using the internal object properties

			this.encode();

		} catch ( IOException e ) {

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
			}

			InvalidKeyException ike =  new InvalidKeyException( strings[28] + e.getMessage());

			throw ike;
		}

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[71]);
		}
	}

	/**
	 * constructs the RSA key pair object.  This is typically called in the CA environment
	 * to convert the public key to the stored CCA key reference.
	 *
	 * @param keyLabel - the byte array containing the label to the stored CCA key
	 * @param externalKeyToken - the byte array containing the token used to generate the keyLabel
	 * @param keyAttribs - the attributes for the key
	 *
	 * @throws if the label contains an invalid key - InvalidKeyException
	 */
	RSAPrivateHWKey(byte[] keyLabel, byte[] externalKeyToken, RSAKeyHWAttributes keyAttribs)
		throws InvalidKeyException
	{
		this(new AlgIdRSA(), keyLabel, externalKeyToken, keyAttribs);
	}

	RSAPrivateHWKey(AlgorithmId algId, byte[] keyLabel, byte[] externalKeyToken, RSAKeyHWAttributes keyAttribs)
		throws InvalidKeyException
	{
		super();

		// clone the given byte array to make certain we get the right value
		this.keyLabel = (byte[]) keyLabel.clone();

		// clone the external key token from the token used to derive the label
		if (externalKeyToken != null) {
			this.externalKeyToken = (byte[]) externalKeyToken.clone();
		}

		// clone the given key attributes to ensure they are right
		this.keyAttribs = new RSAKeyHWAttributes( keyAttribs.getKeyType(), keyAttribs.getKeyUsage() );
	
		if(algId != null && algId.getOID().equals(AlgorithmId.RSAPSS_oid)) {
			rsaPssKeyType = RSAUtil.KeyType.PSS;
		} else {
			rsaPssKeyType = RSAUtil.KeyType.RSA;
		}

		// ensure the algorithm ID is properly set for the encoding
		this.algid = new AlgIdRSA();

		// convert this into the OCTET STRING format as the key in the internal object
		try {
			DerValue[] key = { new DerValue( (byte) 0x04, this.keyLabel ) };
			DerOutputStream dos = new DerOutputStream();
			 dos.putSequence( key );
			this.key = dos.toByteArray();
			// if necessary, convert to the PKCS#8 format using the internal object properties

			this.encode();

		} catch ( IOException e ) {

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[71], e);
			}

			InvalidKeyException ike =  new InvalidKeyException( strings[10] + e.getMessage());

			throw ike;
		}

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[71]);
		}
	}

	/**
	 * constructor for the hardware RSA private key given the label for the key.
	 * If set, the key object is parsed to fill the properties in this class.
	 * 
	 * @param keyBytes - the label encoding for the key object
	 * @throws InvalidKeyException
	 */
	protected RSAPrivateHWKey(byte[] keyBytes) throws InvalidKeyException {
		this(keyBytes, false);
	}

	protected RSAPrivateHWKey(byte[] keyBytes, boolean rsaPss)
			throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[71]);
		}
		
        DerValue derKeyInfo = null;
		DerValue [] derKeyInfoVals = null;
		
		try {
			// get the parameters from the sequence in the byte array
			derKeyInfoVals = (new DerInputStream(keyBytes)).getSequence(keyBytes.length);

			//Determine the algorithm id of the key, if one is present
			derKeyInfo = derKeyInfoVals[1];
			this.algid = AlgorithmId.parse(derKeyInfo);
			if ((rsaPss) || ((this.algid != null) && (this.algid.getOID().equals(AlgorithmId.RSAPSS_oid)))) {
				this.rsaPssKeyType = RSAUtil.KeyType.PSS;
			} else {
				this.rsaPssKeyType = RSAUtil.KeyType.RSA;
			}
			this.algid = new AlgIdRSA();

			// the KEY OCTET STRING will be the third element
			derKeyInfo = derKeyInfoVals[2];
			byte[] keyPayload = derKeyInfo.getOctetString();

			// if there is hardware key data, then process is according to the type of key
			// this will decode the KEY OCTET STRING into a sequence to determine the type
			DerValue[] keyInfoVals = (new DerInputStream(keyPayload)).getSequence(keyPayload.length);

			// process the key info appropriately for the key type
			RSAPrivateHWKey rKey;
			if (keyInfoVals.length == 9) {
				//Key represented by CRT parameters
				RSAPrivateCrtKeySpec iSpec = new RSAPrivateCrtKeySpec(
						keyInfoVals[1].getInteger(), keyInfoVals[2]
								.getInteger(), keyInfoVals[3].getInteger(),
						keyInfoVals[4].getInteger(), keyInfoVals[5].getInteger(),
						keyInfoVals[6].getInteger(), keyInfoVals[7].getInteger(),
						keyInfoVals[8].getInteger());

				rKey = (RSAPrivateHWKey) new RSAKeyFactory(this.rsaPssKeyType).engineGeneratePrivate(iSpec);
			} else if (keyInfoVals.length == 2) {
				//Key represented by Modulus & Private Exponent
				RSAPrivateKeySpec iSpec = new RSAPrivateKeySpec(
						keyInfoVals[0].getInteger(), keyInfoVals[1].getInteger());

				rKey = (RSAPrivateHWKey) new RSAKeyFactory(this.rsaPssKeyType).engineGeneratePrivate(iSpec);
			} else {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[71],
							strings[52] + keyInfoVals.length);
				}

				throw new InvalidKeyException(strings[38]);
			}

			// extract the relevant data from the new key into this object
			this.keyLabel = rKey.getToken();
			this.externalKeyToken = rKey.getExternalKeyToken();
			this.keyAttribs = new RSAKeyHWAttributes(rKey.getType(), rKey.getUsage());

			// and set the appropriate key from the new object
			// this converts it back to the payload byte array and sets it in this object
			this.key = rKey.getKeyBytes();

		} catch (IOException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[71], e);
			}

			throw new InvalidKeyException(strings[41]);
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[71], e);
			}

			throw new InvalidKeyException(strings[75], e);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[71]);
		}
	}

	/**
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		if( debug != null ) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[14]);
		}
		
		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[59] );

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[30], ise);
			}

			throw ise;
		}
		
		String toReturn = null;

		switch (this.getType()) {
			case 0: {
				toReturn  = strings[37];
				break;
			}
			case 1: {
				toReturn  = strings[11];
				break;
			}
			case 2: {
				toReturn  = strings[16];
				break;
			}
			default: {
				toReturn  = strings[17];
			}
		}

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[30], toReturn);
		}
		
		return toReturn;
	}
	
	/**
	 * @see java.security.Key#getEncoded()
	 */
	@Override
	public byte[] getEncoded() {
		if( debug != null ) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[12]);
		}
		
		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[19] );

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[54], ise);
			}

			throw ise;
		}
		
		byte[] encoded = this.getToken();

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[54], encoded);
		}
		
		return encoded;
	}

	/**
	 * returns a copy of the key label
	 */
	public byte[] getToken() {
			if( debug != null ) {
					debug.entry(Debug.TYPE_PUBLIC, className, strings[48]);
			}

			if ( true == isDestroyed() )
			{
					IllegalStateException ise = new IllegalStateException( strings[19] );

					if( debug != null ) {
							debug.exception(Debug.TYPE_PUBLIC, className, strings[65], ise);
					}

					throw ise;
			}

			if( debug != null ) {
					debug.exit(Debug.TYPE_PUBLIC, className, strings[65], this.keyLabel);
			}

			return (null != this.keyLabel)? (byte[]) this.keyLabel.clone() : null;
	}

	/**
	 * this method returns the key label as a string; only valid for keys of type 0
	 * @throws InvalidKeyException 
	 */
	public String getLabelString()
			throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[51]);
		}

		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[19]);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[43],
						ise);
			}

			throw ise;
		}

		if (this.getType() != 0 ) {
			InvalidKeyException ike = new InvalidKeyException(strings[33]);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[43],
						ike);

				debug.exit(Debug.TYPE_PUBLIC, className, strings[43]);
			}

			throw ike;
		}
		
		String str = new String(this.keyLabel,
				CharsetConverter.latin1Charset);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[43], str);
		}

		return str;
	}

	/**
	 * returns a copy of the external key token
	 */
	public byte[] getExternalKeyToken() {
		if( debug != null ) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[46]);
		}
		
		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[19] );

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[73], ise);
			}

			throw ise;
		}
		
		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[73], this.externalKeyToken);
		}
		
		return (null != this.externalKeyToken)? (byte[]) this.externalKeyToken.clone() : null;
	}

	/**
	 * returns the key type attribute
	 */
	public byte getType() {
		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[19] );

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[69], ise);
			}

			throw ise;
		}
		
		return this.keyAttribs.getKeyType();
	}

	/**
	 * returns the key usage attribute
	 */
	public byte getUsage() {
		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[19] );

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[67], ise);
			}

			throw ise;
		}
		
		return this.keyAttribs.getKeyUsage();
	}

	/**
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	@Override
	public BigInteger getModulus() throws UnsupportedOperationException {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[64]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[78],
					  strings[22]);
		}

		throw new UnsupportedOperationException(strings[74]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	@Override
	public BigInteger getPrivateExponent() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[49]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[45],
					  strings[63]);
		}

		throw new UnsupportedOperationException(strings[60]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPublicExponent()
	 */
	@Override
	public BigInteger getPublicExponent() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[44]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[4],
					  strings[6]);
		}

		throw new UnsupportedOperationException(strings[42]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeP()
	 */
	@Override
	public BigInteger getPrimeP() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[36]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[34],
					  strings[57]);
		}
		
		throw new UnsupportedOperationException(strings[40]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeQ()
	 */
	@Override
	public BigInteger getPrimeQ() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[66]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[55],
					  strings[8]);
		}

		throw new UnsupportedOperationException(strings[24]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentP()
	 */
	@Override
	public BigInteger getPrimeExponentP() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[18],
					  strings[56]);
		}

		throw new UnsupportedOperationException(strings[47]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentQ()
	 */
	@Override
	public BigInteger getPrimeExponentQ() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[70],
					  strings[50]);
		}

		throw new UnsupportedOperationException(strings[62]);
	}

	/**
	 * @see java.security.interfaces.RSAPrivateCrtKey#getCrtCoefficient()
	 */
	@Override
	public BigInteger getCrtCoefficient() {
		if ( debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[13]);
			debug.text(Debug.TYPE_PUBLIC, className, strings[2],
					  strings[35]);
		}

		throw new UnsupportedOperationException(strings[26]);
	}

	/**
	 * returns a string representation of the key
	 */
	@Override
	public String toString() {
		if( debug != null ) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[77]);
		}
		
		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[19] );
			
			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[21], ise);
			}

			throw ise;
		}
		
		// implemented method to add the key token label
		String retString = null;
		
		// find what type of provider we have to handle
		java.security.Provider ibmProv = null;
		java.security.Provider ibmJCEProv = null;

		// see what crypto engine we are using
		ibmProv = Security.getProvider( strings[27] );

		if( null == ibmProv ) {
			ibmJCEProv = Security.getProvider( strings[9] );
		}


		if( null == ibmProv && null == ibmJCEProv ) {
			retString = new String( strings[0] );
		}
		else {
			retString = new String( strings[31]);
		}
		
		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
		}

		Base64Encoder encode = new Base64Encoder();
		String labelRet = encode.encodeBuffer(this.keyLabel);
		
		return retString + strings[76] + labelRet + "\n";
	}
	
	/**
	 * @return null.  If this is an RSA key, then there are no algorithm parameters
	 * If it is an RSASSA-PSS key, then the DEFAULT values will be returned.  
	 */
	@Override
	public AlgorithmParameterSpec getParams() {
		if (rsaPssKeyType == RSAUtil.KeyType.PSS) {
			return PSSParameterSpec.DEFAULT;
		} else {
			return null;
		}
	}
	
	protected void parseKeyBits()
			throws IOException {
		if( debug != null ) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
		}

		if ( true == isDestroyed() )
		{
			IllegalStateException ise = new IllegalStateException( strings[19] );

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[23], ise);
			}

			throw ise;
		}

		try {
			DerValue  val = new DerValue( this.key );

			this.keyLabel = val.getData().getOctetString();

			if( val.getData().available() != 0 ) {
				throw(new IOException(strings[58]));
			}
		}
		catch( Exception e ) {

			if( debug != null ) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[23], e);
			}

			throw(new IOException( e.getMessage()) );
		}

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[23]);
		}
		
		return;
	}
	
	/**
	 * this will delete the PKDS key object associated with this key object
	 * 
	 * @throws InvalidKeyException
	 */
	public void deletePKDSEntry()
			throws InvalidKeyException
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
		}

		if (true == isDestroyed()) {
			IllegalStateException ise = new IllegalStateException(strings[19]);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[53],
						ise);
			}

			throw ise;
		}

		if (this.getType() != 0) {
			InvalidKeyException ike = new InvalidKeyException(strings[72]);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[53],
						ike);

				debug.exit(Debug.TYPE_PUBLIC, className, strings[53]);
			}

			throw ike;
		}
		
		// now, delete the key object through the native call
		byte[] keyLabelCheck = this.getToken();

		if (keyLabelCheck.length > 64) {
			RuntimeException rte = new RuntimeException(strings[39]);

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[53],
						rte);

				debug.exit(Debug.TYPE_PUBLIC, className, strings[53]);
			}

			throw rte;
		}

		KeyPairUtils.deletePKDSEntry (keyLabelCheck );

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[53]);
		}

		return;
	}
	
	/**
	 * Destroy this Private Key HW object
	 */
	@Override
	public void destroy()
		throws DestroyFailedException {
		if( debug != null ) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[29]);
		}

		if(null != this.keyLabel) {
			for(int i = 0; i < this.keyLabel.length; i++) {
				this.keyLabel[i] = 0;//destroy the keys
			}

			this.keyLabel = null;

			if( debug != null ) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[61], strings[20]);
			}
		}
		if(null != this.externalKeyToken) {
			for(int i = 0; i < this.externalKeyToken.length; i++) {
				this.externalKeyToken[i] = 0;
			}

			this.externalKeyToken = null;

			if( debug != null ) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[61], strings[68]);
			}
		}

		this.hasBeenDestroyed = true;

		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[61]);
		}
	}
	
	/**
	 * Check if this key has been destroyed
	 */
	@Override
	public boolean isDestroyed() {
		if( debug != null ) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[61], ("" + hasBeenDestroyed ));
		}
		return this.hasBeenDestroyed;
	}
}
