package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements parameters used with password-based encryption.
 *
*/

public final class PBEParameters extends AlgorithmParametersSpi {

    private byte[] salt;
    private int iterationCount;

    /**
     * Initializes this parameters object using the specified
     * parameter specification.
     *
     * @param paramSpec the parameter specification.
     *
     * @exception InvalidParameterSpecException if the given
     * parameter specification is inappropriate for the initialization
     * of these algorithm parameters
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
                              throws InvalidParameterSpecException {

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, PBEParameters.strings[4], paramSpec);

	if (!(paramSpec instanceof PBEParameterSpec))
	    {
	    if (debug != null)
		debug.text(Debug.TYPE_PUBLIC, logSource, strings[4], strings[9]);

	    throw new InvalidParameterSpecException(strings[19]);
	    }

	salt = (byte[])((PBEParameterSpec)paramSpec).getSalt().clone();
	iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();

	if (debug != null)
	    debug.exit(Debug.TYPE_FINE, logSource, strings[4]);
    }

    /**
     * Imports the specified parameters and decodes them.
     *
     * @param params the encoded parameters.
     *
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params) throws IOException {

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, PBEParameters.strings[2], params);

	try {
	    DerValue pbeSeq = new DerValue(params);

	    // Check type
	    if (pbeSeq.getTag() != DerValue.tag_Sequence)
	        throw new IOException(PBEParameters.strings[8]);

	    pbeSeq.getData().reset();

	    // Read salt
	    salt = pbeSeq.getData().getOctetString();

	    // Read iteration count, but where it fits into the intValue
	    iterationCount = pbeSeq.getData().getInteger().intValue();

	    if (pbeSeq.getData().available() != 0)
	        {
	        if (debug != null)
	            debug.text(Debug.TYPE_PUBLIC, logSource, strings[4], strings[6]);

	        throw new IOException(PBEParameters.strings[11]);
	        }
	}
	catch (NumberFormatException nfe) {
	    if (debug != null)
	        debug.exception(Debug.TYPE_PUBLIC, logSource, strings[4], nfe);

	    throw new IOException(strings[12]);
	}

	if (debug != null)
	    debug.exit(Debug.TYPE_FINE, logSource, PBEParameters.strings[4]);
    }

    /**
     * Imports the parameters from params and decodes them.
     * In contrast to engineInit(byte []), this method
     * simply provides a wrapper.
     *
     * @param params the encoded parameters.
     * @param decodingMethod the name of the decoding method, ignored.
     *
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params, String decodingMethod)
                              throws IOException {

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, strings[4], params, decodingMethod);

        engineInit(params);

        if (debug != null)
	    debug.exit(Debug.TYPE_FINE, logSource, strings[4]);
    }

    /**
     * Returns a (transparent) specification of this parameters object.
     * The returned specification is converted to an instance of the
     * specified <code>paramSpec</code> class.
     *
     * @param paramSpec the specification class in which
     *        the parameters should be provided.
     * @return the parameter specification.
     *
     * @exception InvalidParameterSpecException if the requested
     *            parameter specification is inappropriate for this
     *            set of parameters.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        		                    throws InvalidParameterSpecException {

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, strings[10], paramSpec);
            try {

	    	Class pbeClass = Class.forName(strings[5]);

	    	if(pbeClass.isAssignableFrom(paramSpec)) {

		    	if (debug != null)
		            debug.exit(Debug.TYPE_FINE, logSource, strings[0],
	    		               new PBEParameterSpec(salt, iterationCount));
		    	return new PBEParameterSpec(salt, iterationCount);
    	    }

    	    else {
		       if (debug != null)
                   debug.text(Debug.TYPE_PUBLIC, logSource, strings[0], strings[19]);
	    	   throw new InvalidParameterSpecException(strings[19]);
    	    }
		}

    	catch (ClassNotFoundException cnfe) {

	    	if (debug != null)
		        debug.exception(Debug.TYPE_PUBLIC, logSource, strings[0], cnfe);

	    	throw new InvalidParameterSpecException(strings[1] + cnfe.getMessage());
		}
    }

    /**
     * Returns the parameters in DER encoding (ASN.1).
     *
     * @return the parameters encoded using the DER (ASN.1) encoding format.
     *
     * @exception IOException on encoding errors.
     */
    protected byte[] engineGetEncoded() throws IOException {

        DerOutputStream out = new DerOutputStream();
        DerOutputStream pBEParameterElementSeq = new DerOutputStream();

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, strings[14]);

	pBEParameterElementSeq.putOctetString(salt);
	pBEParameterElementSeq.putInteger(BigInteger.valueOf(iterationCount));
	out.write((byte)DerValue.tag_Sequence, pBEParameterElementSeq);

	byte[] result = out.toByteArray();

	if (debug != null)
	    debug.exit(Debug.TYPE_FINE, logSource, strings[14], result);

	return result;
    }

    /**
     * Returns the parameters in DER encoding (ASN.1).
     * In contrast to engineGetEncoded(), this method simply provides
     * a wrapper.
     *
     * @param encodingMethod the name of the encoding method, ignored.
     *
     * @return the parameters encoded using the DER (ASN.1) encoding format.
     *
     * @exception IOException on encoding errors.
     */
    protected byte[] engineGetEncoded(String encodingMethod)
                                      throws IOException  {

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, strings[15], encodingMethod);

        byte[] encoded = engineGetEncoded();

	if (debug != null)
	    debug.exit(Debug.TYPE_FINE, logSource, strings[14], encoded);

        return encoded;
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string describing the parameters.
     */
    protected String engineToString() {

	String ret = strings[7];

        if (debug != null)
	    debug.entry(Debug.TYPE_FINE, logSource, strings[13]);

        ret += new Base64Encoder().encodeBuffer(salt);
	ret += "";

        if (debug != null)
	    debug.exit(Debug.TYPE_FINE, logSource, strings[16],
	               ret + strings[3] + BigInteger.valueOf(iterationCount).toString() + "\n");

	return ret + strings[18] + BigInteger.valueOf(iterationCount).toString() + "\n";
    }

    // debug support
    private static Debug debug;
    private static String logSource;

    private static final String[] strings;

	//The String Table
	static {
		String[] tempString = new String[21];

		String tempText = "";
		int i = tempText.length();
		int j = 0;
		int index = -1;
		char z = '\026';
		int seed = 51;
		boolean lastBlock = false;
		// Each chunk is followed by a character holding the length of the next chunk
		while(true) {
			index++;
			String tempEncrypted = tempText.substring(index,index+z);
			char chars[] = tempEncrypted.toCharArray();
			int k = 0;
			do {
				int key;
				switch(k % 7) {
					case 0:
					key = 117;
					break;
					case 1:
					key = 21;
					break;
					case 2:
					key = 3;
					break;
					case 3:
					key = 16;
					break;
					case 4:
					key = 50;
					break;
					case 5:
					key = 105;
					break;
					default:
					key = 76;
					break;
				}
				chars[k] = (char)(chars[k] ^ (seed ^ key));
				k++;
			} while(chars.length > k);
			tempString[j++] = new String(chars).intern();
			if((index += z) < i) {
				z = tempText.charAt(index);
				continue;
			}
			if(lastBlock)
				break;
			// Continue with the second block
			tempText = "";
			i = tempText.length();
			z = '%';
			index = -1;
			seed = 30;
			lastBlock = true;
		}
		strings = tempString;
		debug = Debug.getInstance(strings[17]);
		logSource = strings[20];
	}
}
