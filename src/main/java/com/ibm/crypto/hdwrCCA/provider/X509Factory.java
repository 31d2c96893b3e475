package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * X509FactorySPI implementation.
 *
 */

public class X509Factory extends CertificateFactorySpi {

	/* PEM line-delimiters */
    public static final String BEGIN_CERT;
    public static final String END_CERT;

    private String pendingPrefix = null;

    /* The internal buffer size for a <code>BufferedReader</code> */
    private static int lineBufferSize;

    /* Internal buffer of EOF characters */
    private static char trailerChars[];

    /* Iterator over all supported cert path encodings */
    private Iterator certPathEncodings;


    /*
     * Supported encoding types
     */
    protected static final String pkcs7Encoding;
    protected static final String pemEncoding;
    protected static final String defaultEncoding;
    private ArrayList encodings = new ArrayList(2);

    /*
     * Debugging
     */
    private static Debug debug;
    private static String debugName;

    /* Decoded string table */
    private static final String[] strings;

    static {
        String[] table = new String[83];
        int count = unpackStrings("", '\u0013', 116, table, 0);
        unpackStrings("", '\u0014', 16, table, count);
        strings = table;

        BEGIN_CERT = strings[69];
        pemEncoding = strings[60];
        pkcs7Encoding = strings[27];
        defaultEncoding = strings[55];
        END_CERT = strings[52];
        lineBufferSize = 80;
        trailerChars = new char[] { };
        debug = Debug.getInstance(strings[18]);
        debugName = strings[58];
    }

    /*
     * Splits a packed block into its length-prefixed segments, decodes each
     * one into the table and returns the next free table index.
     */
    private static int unpackStrings(String packed, int firstLength, int mask,
            String[] table, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            table[count++] = decodeString(packed.substring(pos, pos + length), mask);
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    /*
     * Decodes a single segment of the string table.
     */
    private static String decodeString(String segment, int mask) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 102;
                    break;
                case 4:
                    key = 105;
                    break;
                case 5:
                    key = 108;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (mask ^ key));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /*
     * Constructor
     */
    public X509Factory() {

        encodings.add(strings[57]);
        encodings.add(strings[59]);

        /* Create an iterator over all supported cert path encodings */
        certPathEncodings = Collections.unmodifiableList(encodings).iterator();
    }

    /**
     * Generates an X.509 certificate object and initializes it with the data
     * read from the given input stream <code>inStream</code>.
     * 
     * @param inStream
     *            an input stream with the certificate data.
     * 
     * @return an X.509 certificate object initialized with the data from the
     *         input stream.
     * 
     * @exception CertificateException on parsing errors.
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream inStream)
	throws CertificateException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[38], inStream);
	}

	if (inStream == null) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, debugName, strings[22], strings[67]);
	    }
	    throw new CertificateException(strings[67]);
	}

	try {
            /*
             * Work on a copy that supports mark and reset.
             */
	    if (inStream.markSupported() == false) {
		byte[] buffer = readFully(new BufferedInputStream(inStream));
		inStream = new ByteArrayInputStream(buffer);
            }

	    if (isPemEncoded(inStream)) {
		byte derData[] = decodePemBlock(inStream);
		X509CertImpl cert = new X509CertImpl(derData);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[8], cert);
		}
		return cert;
	    }
	    else {
		X509CertImpl cert = new X509CertImpl(inStream);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[64], cert);
		}
		return cert;
	    }
	}
	catch (IOException e) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugName, strings[22], e);
	    }
	    throw new CertificateException(e.getMessage());
	}
    }

    /**
     * Returns a (possibly empty) collection view of X.509 certificate objects
     * read from the given input stream <code>inStream</code>.
     * 
     * @param inStream
     *            an input stream with a collection of certificate data.
     * 
     * @return a collection of X.509 certificate objects initialized with the
     *         data from the input stream.
     * 
     * @exception CertificateException on parsing errors.
     */
    @Override
    public Collection engineGenerateCertificates(InputStream inStream)
	throws CertificateException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[29], inStream);
	}

	if (inStream == null) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, debugName, strings[9], strings[67]);
	    }
	    throw new CertificateException(strings[67]);
	}

	try {
            /*
             * Work on a copy that supports mark and reset.
             */
	    if (inStream.markSupported() == false) {
		byte[] buffer = readFully(new BufferedInputStream(inStream));
		inStream = new ByteArrayInputStream(buffer);
            }

	    if (isPemEncoded(inStream)) {
		byte derData[] = decodePemBlock(inStream);
		Collection col = parseCertificates(new ByteArrayInputStream(derData));
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[9], col);
		}
		return col;
	    }
	    else {
		Collection col = parseCertificates(inStream);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[9], col);
		}
		return col;
	    }
	}
	catch (IOException e) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugName, strings[9], e);
	    }
	    throw new CertificateException(e.getMessage());
	}
    }

    /**
     * Generates a certificate revocation list (CRL) object and initializes it
     * with the data read from the input stream <code>inStream</code>.
     * 
     * @param inStream
     *            an input stream with the CRL data.
     * 
     * @return a certificate revocation list object initialized with the data
     *         from the input stream.
     * 
     * @exception CRLException on parsing errors.
     */
    @Override
    public CRL engineGenerateCRL(InputStream inStream)
	throws CRLException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[28], inStream);
	}

	if (inStream == null) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, debugName, strings[4], strings[67]);
	    }
	    throw new CRLException(strings[67]);
	}

	try {
            /*
             * Work on a copy that supports mark and reset.
             */
	    if (inStream.markSupported() == false) {
		byte[] buffer = readFully(new BufferedInputStream(inStream));
		inStream = new ByteArrayInputStream(buffer);
	    }

    	    if (isPemEncoded(inStream)) {
		byte crlData[] = decodePemBlock(inStream);
		X509CRLImpl crl = new X509CRLImpl(crlData);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[4], crl);
		}
		return crl;
	    }
	    else {
		X509CRLImpl crl = new X509CRLImpl(inStream);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[4], crl);
		}
		return crl;
	    }
	}
	catch (IOException e) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugName, strings[4], e);
	    }
	    throw new CRLException(e.getMessage());
	}
    }

    /**
     * Returns a (possibly empty) collection view of X.509 CRL objects read from
     * the given input stream <code>inStream</code>.
     * 
     * @param inStream
     *            an input stream with a collection of CRL data.
     * 
     * @return a collection of X.509 CRL objects initialized with the data from
     *         the input stream.
     * 
     * @exception CRLException on parsing errors.
     */
    @Override
    public Collection engineGenerateCRLs(InputStream inStream)
	throws CRLException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[68], inStream);
	}

	if (inStream == null) {
	    if (debug != null) {
		debug.text(Debug.TYPE_PUBLIC, debugName, strings[42], strings[15]);
	    }
	    throw new CRLException(strings[67]);
	}

	try {
            /*
             * Work on a copy that supports mark and reset.
             */
	    if (inStream.markSupported() == false) {
		byte[] buffer = readFully(new BufferedInputStream(inStream));
		inStream = new ByteArrayInputStream(buffer);
	    }

    	    if (isPemEncoded(inStream)) {
		byte crlData[] = decodePemBlock(inStream);
		Collection col = parseCRLs(new ByteArrayInputStream(crlData));
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[42], col);
		}
		return col;
	    }
	    else {
		Collection col = parseCRLs(inStream);
		if (debug != null) {
		    debug.entry(Debug.TYPE_FINE, debugName, strings[42], col);
		}
		return col;
	    }
	}
	catch (IOException e) {
	    if (debug != null) {
		debug.entry(Debug.TYPE_FINE, debugName, strings[42], e);
	    }
	    throw new CRLException(e.getMessage());
	}
    }

    private Collection parseCertificates(InputStream inStream)
	throws CertificateException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[72], inStream);
	}

	/*
	 * Check first for a single DER-encoded item.
	 */
	try {
	    try {
		inStream.mark(inStream.available());
		X509CertImpl x509Cert = new X509CertImpl(inStream);
		List list = Arrays.asList(new X509Certificate[] { x509Cert });
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[74], list);
		}
		return list;
	    }
	    catch (CertificateException ce) {
		/* FALLTHROUGH */
	    }
	}
	catch (IOException ex) {
	    if (debug != null) {
		debug.exception(8192L, debugName, strings[74], ex);
	    }
	    throw new CertificateException(ex.getMessage());
	}

	/*
	 * Fallthrough and search for a PKCS#7 format buried inside the stream.
	 */
	try {
	    inStream.reset();
	    byte[] pkcs7Data = new byte[inStream.available()];
	    inStream.read(pkcs7Data);
	    SignedData signedData = new SignedData(pkcs7Data);
	    X509Certificate[] x509Certs = (X509Certificate[]) signedData.getCertificates();
	    if (x509Certs == null) {
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[74], new ArrayList(0));
		}
		return new ArrayList(0);
	    }
	    else {
		List list = Arrays.asList(x509Certs);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[74], list);
		}
		return list;
	    }
	}
	catch (IOException ex) {
	    if (debug != null) {
		debug.exception(8192L, debugName, strings[74], ex);
	    }
	    throw new CertificateException(ex.getMessage());
	}
    }

    private Collection parseCRLs(InputStream inStream) throws CRLException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[23], inStream);
	}

	/*
	 * Check first for a single DER-encoded item.
	 */
	try {
	    try {
		inStream.mark(inStream.available());
		X509CRLImpl x509Crl = new X509CRLImpl(inStream);
		List list = Arrays.asList(new X509CRL[] { x509Crl });
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[0], list);
		}
		return list;
	    }
	    catch (CRLException ce) {
		/* FALLTHROUGH */
	    }
	}
	catch (IOException ex) {
	    if (debug != null) {
		debug.exception(8192L, debugName, strings[0], ex);
	    }
	    throw new CRLException(ex.getMessage());
	}

	/*
	 * Fallthrough and search for a PKCS#7 format buried inside the stream.
	 */
	try {
	    inStream.reset();
	    byte[] pkcs7Data = new byte[inStream.available()];
	    inStream.read(pkcs7Data);
	    SignedData signedData = new SignedData(pkcs7Data);
	    X509CRL[] x509Crls = (X509CRL[]) signedData.getCRLs();
	    if (x509Crls == null) {
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[0], new ArrayList(0));
		}
		return new ArrayList(0);
	    }
	    else {
		List list = Arrays.asList(x509Crls);
		if (debug != null) {
		    debug.exit(Debug.TYPE_FINE, debugName, strings[0], list);
		}
		return list;
	    }
	}
	catch (IOException ex) {
	    if (debug != null) {
		debug.exception(8192L, debugName, strings[20], ex);
	    }
	    throw new CRLException(ex.getMessage());
	}
    }

    private byte[] decodePemBlock(InputStream inStream) throws IOException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[80], inStream);
	}

	long startPos = 0;

	inStream.mark(inStream.available());
	BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
	InputStreamReader inputReader = null;
	try {
	    /*
	     * Pick the character encoding from the first byte of the block.
	     */
	    String peekedEncoding = detectEncoding(inStream);
	    if (peekedEncoding.equalsIgnoreCase(strings[33])) {
		inputReader = new InputStreamReader(bufferedStream, strings[33]);
	    }
	    else if (detectEncoding(inStream).equalsIgnoreCase(strings[39])) {
		inputReader = new InputStreamReader(bufferedStream, strings[39]);
	    }
	    else {
		throw new IOException(strings[40]);
	    }
	}
	catch (UnsupportedEncodingException uce) {
	    inputReader = new InputStreamReader(bufferedStream);
	}
	BufferedReader br = new BufferedReader(inputReader);

	/*
	 * Search for the start delimiter for this PEM chunk.
	 */
	String lineBuffer = null;

	lineBuffer = readLine(br);
	if (lineBuffer == null || lineBuffer.startsWith(strings[34]) == false) {
	    if (debug != null) {
		debug.text(8192L, debugName, strings[48], strings[81]);
	    }
	    throw new IOException(strings[54]);
	}
	startPos = startPos + lineBuffer.length();

	/*
	 * Read up until the final delimiter, building a buffer of the base64-
	 * encoded data and counting characters seen.
	 */
	StringBuffer base64Data = new StringBuffer();
	long endPos = 0;

	while (true) {
	    lineBuffer = readLine(br);
	    if (lineBuffer == null || lineBuffer.startsWith(strings[50])) {
		break;
	    }
	    base64Data.append(lineBuffer);
	}
	if (lineBuffer == null) {
	    if (debug != null) {
		debug.text(8192L, debugName, strings[48], strings[54]);
	    }
	    throw new IOException(strings[54]);
	}
	endPos = endPos + lineBuffer.length();

	/*
	 * Scan for this chunk I/P stream position.
	 */
	long additionalBytesToSkip = startPos + endPos + base64Data.length();
	inStream.reset();
	inStream.skip(additionalBytesToSkip);

	/*
	 * Convert to a byte array and decode.
	 */
	byte derData[] = new BASE64Decoder().decodeBuffer(base64Data.toString());
	if (debug != null) {
	    debug.exit(Debug.TYPE_FINE, debugName, strings[48], derData);
	}
	return derData;
    }

    /*
     * Read all available data from the given input stream.
     */
    private byte[] readFully(InputStream inStream) throws IOException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[2], inStream);
	}

	byte[] buffer = new byte[8192];
	ByteArrayOutputStream availData = new ByteArrayOutputStream(2048);

	availData.reset();
	int count;
	while ((count = inStream.read(buffer, 0, buffer.length)) != -1) {
	    availData.write(buffer, 0, count);
	}

	byte[] availDataBuffer = availData.toByteArray();
	if (debug != null) {
	    debug.exit(Debug.TYPE_FINE, debugName, strings[6], availDataBuffer);
	}
	return availDataBuffer;
    }

    /*
     * Return TRUE if the data of the given input stream starts with a PEM
     * begin delimiter, in ASCII or EBCDIC.
     */
    private boolean isPemEncoded(InputStream inStream) throws IOException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[63], inStream);
	}

	if (inStream.available() < 10) { // e.g. "-----BEGIN"
	    IOException ioex = new IOException(strings[53]);
	    if (debug != null) {
		debug.text(8192L, debugName, strings[49], strings[3]);
		debug.exception(8192L, debugName, strings[49], ioex);
	    }
	    throw ioex;
	}

	/*
	 * Take a peek at the first bytes without corrupting the stream state.
	 */
	int firstByte, secondByte, thirdByte, fourthByte, fifthByte,
	    sixthByte, seventhByte, eighthByte, ninthByte, tenthByte;

	inStream.mark(10);
	firstByte = inStream.read();
	secondByte = inStream.read();
	thirdByte = inStream.read();
	fourthByte = inStream.read();
	fifthByte = inStream.read();
	sixthByte = inStream.read();
	seventhByte = inStream.read();
	eighthByte = inStream.read();
	ninthByte = inStream.read();
	tenthByte = inStream.read();
	inStream.reset();

	if (firstByte == '-' && secondByte == '-' && thirdByte == '-' &&
	    fourthByte == '-' && fifthByte == '-' && sixthByte == 'B' &&
	    seventhByte == 'E' && eighthByte == 'G' && ninthByte == 'I' &&
	    tenthByte == 'N') {
	    if (debug != null) {
		debug.text(8192L, debugName, strings[49], strings[78]);
		debug.exit(Debug.TYPE_FINE, debugName, strings[49], true);
	    }
	    return true;
	}
	/* The same delimiter in EBCDIC */
	else if (firstByte == '`' && secondByte == '`' && thirdByte == '`' &&
	    fourthByte == '`' && fifthByte == '`' && sixthByte == 0xC2 &&
	    seventhByte == 0xC5 && eighthByte == 0xC7 &&
	    ninthByte == 0xC9 && tenthByte == 0xD5) {
	    if (debug != null) {
		debug.text(8192L, debugName, strings[49], strings[25]);
		debug.exit(Debug.TYPE_FINE, debugName, strings[49], true);
	    }
	    return true;
	}
	else {
	    if (debug != null) {
		debug.exit(Debug.TYPE_FINE, debugName, strings[49], false);
	    }
	    return false;
	}
    }

    /*
     * Detect which dialect of encoding a given PEM block uses.
     */
    private String detectEncoding(InputStream inStream) throws IOException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINE, debugName, strings[75], inStream);
	}

	if (inStream.available() < 1) { // e.g. "-"
	    IOException ioex = new IOException(strings[77]);
	    if (debug != null) {
		debug.text(8192L, debugName, strings[11], strings[53]);
		debug.exception(8192L, debugName, strings[11], ioex);
	    }
	    throw ioex;
	}

	/*
	 * Take a peek at the first byte without corrupting the stream state.
	 */
	inStream.mark(1);
	int firstByte = inStream.read();
	inStream.reset();

	if (firstByte == '-') {
	    if (debug != null) {
		debug.text(8192L, debugName, strings[11], strings[35]);
		debug.exit(Debug.TYPE_FINE, debugName, strings[11], true);
	    }
	    return strings[70];
	}
	else if (firstByte == '`') {
	    if (debug != null) {
		debug.text(8192L, debugName, strings[11], strings[43]);
		debug.exit(Debug.TYPE_FINE, debugName, strings[11], true);
	    }
	    return strings[1];
	}
	else {
	    IOException ioex = new IOException(strings[26]);
	    if (debug != null) {
		debug.text(8192L, debugName, strings[11], strings[3]);
		debug.exception(8192L, debugName, strings[11], ioex);
	    }
	    throw ioex;
	}
    }

    /**
     * Want to read lines at a time, but must consider multiple line-terminator
     * chars (CR, LF, CR+LF) in the one buffer at hand. The terminator is kept
     * in the returned line.
     */
    private String readLine(BufferedReader br) throws IOException {

	if (debug != null) {
	    debug.entry(Debug.TYPE_FINER, debugName, strings[47], br);
	}

	int position = 0;
	boolean checkTrailer = true;
	boolean result = false;
	StringBuffer lineBuffer = new StringBuffer(lineBufferSize);

	while (true) {
	    int data = br.read();

	    if (checkTrailer == true) {
		if (position < trailerChars.length) {
		    checkTrailer = (char) data == trailerChars[position++];
		}
	    }

	    if (result == false) {
		result = checkTrailer == true && position == trailerChars.length;
	    }

	    lineBuffer.append((char) data);
	    if (data != -1 && data != (int) '\n' && data != (int) '\r') {
		continue;
	    }

	    if (result == false && data == -1) {
		return null;
	    }
	    if (data == (int) '\r') {
		br.mark(1);
		int dataEnhanced = br.read();
		if (dataEnhanced == (int) '\n') {
		    lineBuffer.append((char) data);
		}
		else {
		    br.reset();
		}
	    }
	    if (debug != null) {
		debug.exit(Debug.TYPE_FINER, debugName, strings[82], lineBuffer.toString());
	    }
	    return lineBuffer.toString();
	}
    }

    /**
     * Generates a <code>CertPath</code> object and initializes it with the
     * data read from the <code>InputStream</code> inStream. The data is
     * assumed to be in the default encoding.
     * 
     * @param inStream
     *            an <code>InputStream</code> containing the data
     * @exception CertificateException
     *                if an exception occurs while decoding
     * @return a <code>CertPath</code> initialized with the data from the
     *         <code>InputStream</code>
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream inStream)
            throws CertificateException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[5], inStream);

        if (inStream == null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[30], strings[66]);
            }
            throw new CertificateException(strings[12]);
        }

        try {
            Constructor pathCtr = null;
            CertPath result = null;
            byte[] derBytes = readFully(new BufferedInputStream(inStream));
            ByteArrayInputStream certInputStream = new ByteArrayInputStream(
                    derBytes);
            if (isPemEncoded(certInputStream)) {
                derBytes = decodePemBlock(certInputStream);
            }
            DerInputStream derIs = new DerInputStream(derBytes);
            DerValue[] certs = derIs.getSequence(3);
            Object[] initArgs = new Object[2];

            Class pkixcpimpl = null;
            try {
                pkixcpimpl = Class.forName(strings[71]);
                if (pkixcpimpl == null) {
                    if (debug != null)
                        debug
                                .exit(Debug.TYPE_FINE, debugName, strings[24], null);
                    return null;
                }
                pathCtr = pkixcpimpl.getDeclaredConstructor(String.class, List.class);
                if (pathCtr == null) {
                    if (debug != null)
                        debug
                                .exit(Debug.TYPE_FINE, debugName, strings[46],
                                        null);

                    return null;
                }
                pathCtr.setAccessible(true);
            } catch (Exception e) {
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, strings[32], null);
                return null;
            }

            if (certs.length == 0) {
                initArgs[0] = strings[19];
                initArgs[1] = Collections.EMPTY_LIST;
                try {
                    result = (CertPath) pathCtr.newInstance(initArgs);
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, debugName, strings[44], result);
                    }
                    return result;
                } catch (InstantiationException ie) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[76],
                                ie);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[51], null);
                    }
                } catch (IllegalAccessException iae) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61],
                                iae);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[73], null);
                    }
                } catch (IllegalArgumentException iae) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61],
                                iae);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[16], null);
                    }
                } catch (InvocationTargetException it) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61],
                                it);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[14], null);
                    }
                }
                return null;
            }
            List reverseList = new ArrayList(certs.length);

            for (int i = certs.length - 1; i >= 0; i--) {
                ByteArrayInputStream certInStream = new ByteArrayInputStream(
                        certs[i].toByteArray());
                reverseList.add(engineGenerateCertificate(certInStream));
                certInStream.close();
            }

            initArgs[0] = strings[55];
            initArgs[1] = Collections.unmodifiableList(reverseList);
            try {
                result = (CertPath) pathCtr.newInstance(initArgs);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugName, strings[45], result);
                }
                return result;
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61], e);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[17], null);
                }
            }
            return null;
        } catch (IOException ioe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61], ioe);
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[61], strings[37]
                        + ioe);
            }
            throw new CertificateException(strings[7] + ioe);
        }

    }
    
    /**
     * Generates a <code>CertPath</code> object and initializes it with the
     * data read from the <code>InputStream</code> inStream. The data is
     * assumed to be in the specified encoding.
     * 
     * @param inStream
     *            an <code>InputStream</code> containing the data
     * @param encoding
     *            the encoding used for the data
     * @exception CertificateException
     *                if an exception occurs while decoding or the encoding
     *                requested is not supported
     * @return a <code>CertPath</code> initialized with the data from the
     *         <code>InputStream</code>
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream inStream, String encoding)
            throws CertificateException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[30], inStream,
                    encoding);
        CertPath retVal;
        if (encoding.equals(pkcs7Encoding)) {
            Collection coll = engineGenerateCertificates(inStream);
            LinkedList<Certificate> certList = new LinkedList<Certificate>();
            for (Iterator iter = coll.iterator(); iter.hasNext();) {
                certList.add((X509Certificate) iter.next());
            }
            retVal = engineGenerateCertPath(certList);
        } else if (encoding.equals(pemEncoding)) {
            retVal = engineGenerateCertPath(inStream);
        } else {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[30], strings[10]
                        + encoding + strings[79]);
            throw new CertificateException(strings[21] + encoding
                    + strings[65]);

        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[30], retVal);
        return retVal;
    }

    /**
     * Generates a <code>CertPath</code> object and initializes it with a
     * <code>List</code> of <code>Certificate</code>s. <br>
     * <br>
     * The certificates supplied must be X.509 certificates. They will be
     * copied out of the supplied <code>List</code> object.
     * 
     * @param certificates
     *            a <code>List</code> of <code>Certificate</code>s
     * @exception CertificateException
     *                if an exception occurs
     * @return a <code>CertPath</code> initialized with the supplied list of
     *         certificates
     */
    @Override
    public CertPath engineGenerateCertPath(List certificates)
            throws CertificateException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[30], certificates);
        CertPath retVal = null;
        LinkedList<Certificate> certList = new LinkedList<Certificate>();
        X509Certificate[] certArray = new X509Certificate[certificates.size()];
        int i = 0;
        try {
            certificates.toArray(certArray);
        } catch (ArrayStoreException ase) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61], ase);
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[61], strings[13]);
            }
            throw new CertificateException(strings[31]);
        }
        for (i = 0; i < certArray.length; i++) {
            certList.add(certArray[i]);
        }

        Class pkixcpimpl = null;
        Constructor pathCtr = null;
        try {
            pkixcpimpl = Class.forName(strings[36]);
            if (pkixcpimpl == null) {
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugName, strings[41], null);
                return null;
            }
            pathCtr = pkixcpimpl.getDeclaredConstructor(String.class, List.class);
            pathCtr.setAccessible(true);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61], e);
                debug.exit(Debug.TYPE_FINE, debugName, strings[56], null);
            }
            return null;
        }
        Object[] initArgs = null;
        initArgs = new Object[] { strings[55], certList };
        try {
            retVal = (CertPath) pathCtr.newInstance(initArgs);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugName, strings[61], retVal);
            return retVal;

        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[61], e);
                debug.exit(Debug.TYPE_FINE, debugName, strings[62], null);
            }
            return null;
        }
    }

    /**
     * Returns an iteration of the <code>CertPath</code> encodings supported
     * by this certificate factory.
     * 
     * @return an <code>Iterator</code> over the names of the supported
     *         <code>CertPath</code> encodings (as <code>String</code>s)
     */
    @Override
    public Iterator engineGetCertPathEncodings() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[61]);

            debug.exit(Debug.TYPE_FINE, debugName, strings[61], certPathEncodings);
        }
        return Collections.unmodifiableList(encodings).iterator();
    }


}
