package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameter set used by the
 * password-based MAC algorithm.
 * 
 * The parameters are DER encoded as:
 * 
 * <pre>
 * SEQUENCE {
 * salt  OCTETSTRING
 * owf # algorithm for transforming password into shared key
 * iterationCount # number of times to hash password-salt
 * mac # the MAC algorithm
 * }
 * </pre>
 *
 *
 * @see java.security.AlgorithmParametersSpi
 */
public final class PBMParameters extends java.security.AlgorithmParametersSpi {

	// The salt.
	// <code>salt</code> is the salt used in the PBE gen algorithm
	private byte[]       salt;

	// Algorithm for transforming password into shared key
	private AlgorithmId  owf;

	// The iteration count.
	// <code>iterationCount</code> is the iteration count used
	// in the PBE generation algorithm
	private int          iterationCount;

	// Algorithm used to create the MAC
	private AlgorithmId  mac;

	/**
	 * Initialize this parameter object, using the specified parameter
	 * specification.
	 *
	 * @param paramSpec A  <code>PBMParameterSpec</code> parameter specification.
	 *
	 * @exception InvalidParameterSpecException if the given parameter
	 * specification is inappropriate for the initialization of this
	 * parameter set.
	 */
	protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {
		if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugTag,strings[30], paramSpec);

		if ( !(paramSpec instanceof PBMParameterSpec) ) {
			if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugTag, strings[30], strings[36]);	
			throw new InvalidParameterSpecException(strings[19]);
		}

		salt = (byte[])( ((PBMParameterSpec)paramSpec).getSalt().clone());
		owf = ((PBMParameterSpec)paramSpec).getOwf();
		iterationCount = ((PBMParameterSpec)paramSpec).getIterationCount();
		mac = ((PBMParameterSpec)paramSpec).getMac();
		validate();
		if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[30]);
	}

	private void validate() throws InvalidParameterSpecException {
		if (debug != null) debug.entry(8192L, debugTag, strings[7]);
		if ( salt == null || salt.length == 0) {
			if (debug != null) debug.text(8192L, debugTag, strings[35], strings[24]);	
			throw new InvalidParameterSpecException(strings[12]);
		}

		if ( owf == null ) {
			if (debug != null) debug.text(8192L, debugTag, strings[35], strings[46]);	
			throw new InvalidParameterSpecException(strings[22]);
		}

		String owfName = owf.getName();

		if ( owfName.equalsIgnoreCase(strings[15]) 
		     || owfName.equalsIgnoreCase(strings[39])
		     || owfName.equalsIgnoreCase(strings[23])
		) {
			// ...ok
		} else {
			if (debug != null) debug.text(8192L, debugTag, strings[35], strings[1]+owfName+strings[48]);	
			throw new InvalidParameterSpecException(strings[31]+owfName+strings[13]);
		}

		if ( iterationCount < 1 ) {
			if (debug != null) debug.text(8192L, debugTag, strings[35], strings[14]+iterationCount+"");	
			throw new InvalidParameterSpecException(strings[32]+iterationCount+"");
		}

		if ( mac == null ) {
			if (debug != null) debug.text(8192L, debugTag, strings[35], strings[17]);	
			throw new InvalidParameterSpecException(strings[0]);
		}
		String macName = mac.getName();
		if ( macName.equalsIgnoreCase(strings[18]) ) {
			// ...ok
		} else {
			if (debug != null) debug.text(8192L, debugTag, strings[35], strings[34]+macName+strings[13]);	
			throw new InvalidParameterSpecException(strings[3]+macName+strings[13]);
		}
		if (debug != null) debug.exit(8192L, debugTag, strings[35]);
	}

	/**
	 * Import the specified parameters and decode them according to the
	 * ASN.1 specification given in the javadoc for this class.
	 *
	 * @param encodedParams the encoded parameters. This byte array
	 * must be encoded according to specification given
	 * in the class level javadoc.
	 *
	 * @exception IOException on decoding errors
	 */
	protected void engineInit(byte[] encodedParams)
	throws IOException {
		if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugTag,strings[42], encodedParams);

		// A NumberFormatException raised while decoding is reported as an IOException.
		try{
			DerValue encodedDerSequence = new DerValue(encodedParams);

			if ( encodedDerSequence.getTag() != DerValue.tag_Sequence ) {
				if (debug != null) debug.text (Debug.TYPE_PUBLIC, debugTag, strings[30], strings[28]);
				throw new IOException(strings[29]);
			}

			//--------------------------------------------------------------
			// The DER encoded sequence must not be empty.
			//--------------------------------------------------------------
			encodedDerSequence.getData().reset();
			if ( encodedDerSequence.getData().available() == 0) {
				if (debug != null) debug.text (Debug.TYPE_PUBLIC, debugTag, strings[30], strings[27]);
				throw new IOException(strings[44]);
			}

			//--------------------------------------------------------------
			// Read the salt; more fields must follow.
			//--------------------------------------------------------------
			salt = encodedDerSequence.getData().getOctetString();
			if ( encodedDerSequence.getData().available() == 0) {
				if (debug != null) debug.text (Debug.TYPE_PUBLIC, debugTag, strings[30], strings[21]);
				throw new IOException(strings[44]);
			}

			owf = AlgorithmId.parse( encodedDerSequence.getData().getDerValue() );

			if ( encodedDerSequence.getData().available() == 0) {
				if (debug != null) debug.text (Debug.TYPE_PUBLIC, debugTag, strings[30], strings[10]);
				throw new IOException(strings[44]);
			}

			iterationCount =encodedDerSequence.getData().getInteger().intValue();
			if ( encodedDerSequence.getData().available() == 0) {
				if (debug != null) debug.text (Debug.TYPE_PUBLIC, debugTag, strings[30], strings[41]);
				throw new IOException(strings[44]);
			}

			mac = AlgorithmId.parse( encodedDerSequence.getData().getDerValue() );

			if ( encodedDerSequence.getData().available() != 0) {
				if (debug != null) debug.text (Debug.TYPE_PUBLIC, debugTag, strings[30], strings[11]);
				throw new IOException(strings[38]);
			}

			try{ validate(); }catch( InvalidParameterSpecException ipse ){
				if (debug != null) debug.exception (Debug.TYPE_PUBLIC, debugTag, strings[30], ipse);
				throw new IOException(strings[47]+ipse);
			}
		}catch(NumberFormatException nfe){
			if (debug != null) debug.exception (Debug.TYPE_PUBLIC, debugTag, strings[30], nfe);
			throw new IOException(strings[5]);
		}

		if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[30]);
	}

	/**
	 * Import the encoded parameters from the specified buffer.
	 * This method decodes the parameters according to the ASN.1 specification
	 * given in the javadoc for this class.
	 *
	 * @param encodedParams the encoded parameters. This byte array
	 * must be encoded according to specification given
	 * in the class level javadoc.
	 *
	 * @param decodingMethod the name of the decoding scheme this implementation should use.
	 * Only ASN.1 is supported so this parameter is ignored.
	 *
	 * @exception IOException on decoding errors
	 */
	protected void engineInit(byte[] encodedParams, String decodingMethod)
	throws IOException {
		engineInit(encodedParams);
	}

	/**
	 * Returns a transparent specification of this parameter set.
	 * 
	 * @param paramSpecClass the specification class in which
	 * the parameters should be returned.
	 *
	 * @exception InvalidParameterSpecException if the requested specification class
	 * is inappropriate for this parameter set
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
	throws InvalidParameterSpecException {
		if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[6], paramSpecClass);

		AlgorithmParameterSpec returnedSpec;

		try {
			if( !Class.forName(strings[26]).isAssignableFrom(paramSpecClass) ) { 
				if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugTag, strings[16], strings[19]);	
				throw new InvalidParameterSpecException(strings[19]);
			}

			returnedSpec = new PBMParameterSpec( salt, owf, iterationCount, mac);

		} catch(ClassNotFoundException cnfe) {
			if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[16], cnfe);	
			throw new InvalidParameterSpecException(strings[43]+cnfe.getMessage());
		}
		if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[16], returnedSpec);
		return returnedSpec;
	}

	/**
	 * Returns the ASN.1 encoding of this parameter set.
	 *
	 * This method uses the ASN.1 specification given in the javadoc for this class.
	 *
	 * @return the ASN.1 encoding of this parameter set.
	 */
	protected byte[] engineGetEncoded()
	throws IOException {
		DerOutputStream out = new DerOutputStream();
		DerOutputStream incllst = new DerOutputStream();
		if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[25]);

		incllst.putOctetString(salt);
		owf.encode(incllst);
		incllst.putInteger(BigInteger.valueOf(iterationCount));
		mac.encode(incllst);

		out.write(DerValue.tag_Sequence, incllst);
		byte[] returnedParms = out.toByteArray();

		if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[2], returnedParms);
		return returnedParms;
	}

	/**
	 * Returns the value of this parameter in a specified scheme.
	 *
	 * Only ASN.1 is supported, so the encoding scheme is ignored and
	 * the ASN.1 encoding is always returned.
	 *
	 * @return the ASN.1 encoding of this parameter set.
	 */
	protected byte[] engineGetEncoded(String encodingMethod)
	throws IOException {
		return engineGetEncoded();
	}

	/**
	 * Returns a formatted string describing the parameters.
	 *
	 * @return A formatted string describing the parameters.
	 */
	protected String engineToString() {
		String  returnString = "";
		if (debug != null) debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[9]);

		returnString += strings[40];
		Base64Encoder b64enc = new Base64Encoder();
		returnString += b64enc.encodeBuffer(salt) + "";
		returnString += strings[20];
		returnString += owf.toString() + "";
		returnString += strings[8] + iterationCount+"\n";
		returnString += strings[45];
		returnString += mac.toString()+"";

		if (debug != null) debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[37], returnString);

		return returnString;
	}

	private final static String    strings[]; // String information

	private static Debug    debug;
	private static String   debugTag; // Tag passed with each debug call

	static {
		/*
		 * The string table is stored XOR-encoded in two blocks. Each block is a
		 * run of segments; the first segment of a block has a fixed length and
		 * every later segment is preceded by a char holding its length.
		 */
		String[] table = new String[49];
		int ii = 0, len, i;
		int k1;
		int seed;
		boolean secondBlock = false;
		String clearText = "";

		i = -1;
		len = clearText.length();
		k1 = '\u0011';
		seed = 77;
		for (;;) {
			i++;
			char[] sb1 = clearText.substring(i, i+k1).toCharArray();
			int i1 = 0;
			do {
				int keyChar;
				switch (i1 % 7) {
				case 0: keyChar = 120; break;
				case 1: keyChar = 46; break;
				case 2: keyChar = 106; break;
				case 3: keyChar = 83; break;
				case 4: keyChar = 30; break;
				case 5: keyChar = 100; break;
				default: keyChar = 99; break;
				}
				sb1[i1] = (char)(sb1[i1]^(seed^keyChar));
				i1++;
			} while (i1 < sb1.length);
			table[ii++]=new String(sb1).intern();
			i += k1;
			if (i<len) {
				k1=clearText.charAt(i);
				continue;
			}
			if (secondBlock) break;
			secondBlock = true;
			clearText = "";
			len = clearText.length();
			k1 = '\u001e';
			seed = 86;
			i = -1;
		}
		strings = table;
		debug = Debug.getInstance(strings[4]);
		debugTag = strings[33];
	}

}
