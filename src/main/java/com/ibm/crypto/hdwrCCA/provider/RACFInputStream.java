package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  It places a Serializable object showing as following on the Stream.
 *  <br>
 *  Stream{<br>
 *   String MAGIC_STRING_RACFKS<br>
 *   int JCERACFKS_MAGIC<br>
 *   int VERSION<br>
 *   int NumberofEntryList<br>
 *   {<br>
 *   Object entry;<br>
 *   }<br>
 *   byte[] digest<br>
 *  }<br>
 *
 *  RACFObject is read from RACF services and written onto stream after
 *  it converted into KeyEntry or TrustedCertEntry. <br>
 *
 */

public class RACFInputStream extends InputStream {

	private static final int JCERACFKS_MAGIC = 306006735; 
	private static final String EYE_CATCHER;
	
    private static final int VERSION_1 = 0x01;

    Vector entries = null;
    ByteArrayOutputStream baos = null;
    ObjectOutputStream objectStream = null;
    byte[] serialized = null;
    int current = 0;
    CertificateFactory certFactory = null;

    private static Debug debug;
    private static String className;

     private static final String strings[];

	/*
	 * Decodes the string table, then sets up the static fields that use it.
	 */
	static
	{
		String decodedStrings[] = new String[92];
		int stringIndex = 0;
		String encodedStrings = "";
		int currentLength = "".length();
		int chunkLength = 0x0010;
		int scrambledIndex = -1;
		int key = 0x0078;
		boolean secondSegment = false;

		while (true)
		{
			scrambledIndex++;
			char[] latin1Array = encodedStrings.substring(scrambledIndex, scrambledIndex + chunkLength).toCharArray();
			int latin1ArrayIndex = 0;
			do
			{
				int xorMask;
				switch (latin1ArrayIndex % 7)
				{
					case 0x0000:
						xorMask     =0x006E;
						break;
					case 0x0001:
						xorMask     =0x0010;
						break;
					case 0x0002:
						xorMask     =0x0048;
						break;
					case 0x0003:
						xorMask     =0x0068;
						break;
					case 0x0004:
						xorMask     =0x002C;
						break;
					case 0x0005:
						xorMask     =0x0035;
						break;
					default:
						xorMask     =0x0028;
						break;
				}
				latin1Array[latin1ArrayIndex] = (char) (latin1Array[latin1ArrayIndex] ^ (key ^ xorMask));
				latin1ArrayIndex++;
			} while (latin1ArrayIndex < latin1Array.length);

			decodedStrings[stringIndex++] = (new String(latin1Array)).intern();

			if ((scrambledIndex += chunkLength) < currentLength)
			{
				chunkLength = encodedStrings.charAt(scrambledIndex);
				continue;
			}
			if (secondSegment)
			{
				break;
			}
			// switch over to the second encoded segment
			encodedStrings = "";
			currentLength = "".length();
			chunkLength = '\n';
			scrambledIndex = -1;
			key = 0x0020;
			secondSegment = true;
		}

		strings = decodedStrings;
		EYE_CATCHER = strings[44];
		debug = Debug.getInstance(strings[57]);
		className = strings[8];
	}
	/**
	 * Reads the RACF key ring entries into memory and serializes them,
	 * followed by a digest over the password and the data, into this stream.
	 * 
	 */
	public RACFInputStream(String filename, String alias, char[] password)
	throws IOException {
		if (debug != null) {
			Object[] objs = new Object[]{filename, alias};
			debug.entry(Debug.TYPE_PUBLIC, className, strings[24], objs); //$NON-NLS-1$; //$NON-NLS-1$
		}
        /* Refuse to run when the charset support check fails */
        if( !CharsetConverter.getEncodingOverride() ) {
        	throw new UnsupportedOperationException(strings[20]);
        }
		char[] pin;
		if (password == null) {
			pin = strings[59].toCharArray(); //$NON-NLS-1$; //$NON-NLS-1$
		} else {
			pin = (char[]) password.clone();
		}
		filename = filename != null ? filename.toUpperCase() : null;
		MessageDigest md = null;

		if (alias != null) {
			baos = new ByteArrayOutputStream();

			if (pin != null) {
				try {
					md = createDigest(pin);
				} catch (Exception e) {
					if (debug != null) {
						debug.exception(Debug.TYPE_PUBLIC, className, strings[35], e); //$NON-NLS-1$;
					}
					throw new IOException(e.getMessage(), e);
				}
			}
			try {
				certFactory = CertificateFactory.getInstance(strings[41]); //$NON-NLS-1$;
			} catch (Exception e1) {
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[35], e1); //$NON-NLS-1$;
				}
				throw new IOException(e1.getMessage(), e1);
			}
			if (pin != null) {
				objectStream = new ObjectOutputStream(new DigestOutputStream(baos, md));
			} else {
				objectStream = new ObjectOutputStream(baos);
			}

			entries = loadEntries(filename, alias, pin);

			objectStream.writeObject(strings[19]); //$NON-NLS-1$; //$NON-NLS-1$
			objectStream.writeInt(JCERACFKS_MAGIC);
			objectStream.writeInt(VERSION_1);

			// Write the number of entries
			objectStream.writeInt(entries.size());

			// Write the entries
			for (int i = 0; i < entries.size(); i++)
				objectStream.writeObject(entries.elementAt(i));

			// Write the digest over the password and the stream contents
			if (pin != null) {
				byte[] hash = md.digest();
				objectStream.write(hash);
			}
			objectStream.flush();
			serialized = baos.toByteArray();
			objectStream.close();
		}
		if (serialized != null) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[35]); //$NON-NLS-1$;
			}
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[35], strings[82]); //$NON-NLS-1$; //$NON-NLS-1$
			}
			throw new IOException(strings[83]);
		}
	}

	@Override
	public int read(byte[] bs) throws IOException {
		if (debug != null) {
			Object[] objs = new Object[]{bs};
			debug.entry(Debug.TYPE_PUBLIC, className, strings[67], objs); //$NON-NLS-1$; //$NON-NLS-1$
		}
		return read(bs, 0, bs.length);
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (debug != null) {
			Object[] objs = new Object[]{buf, new Integer(off), new Integer(len)};
			debug.entry(Debug.TYPE_PUBLIC, className, strings[10], objs); //$NON-NLS-1$; //$NON-NLS-1$
		}

		if (buf.length < len) {
			return -1;
		}

		// never copy past the end of the serialized data
		int remaining = serialized.length - current;
		if (len > remaining) {
			if (remaining <= 0) {
				return -1;
			}
			len = remaining;
		}

		System.arraycopy(serialized, current, buf, off, len);
		current += len;
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[67], len); //$NON-NLS-1$; //$NON-NLS-1$
		}
		return len;
	}

	@Override
	public int read() throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[67]); //$NON-NLS-1$; //$NON-NLS-1$
		}

		if (serialized.length <= current) {
			return -1;
		}
		int i = serialized[current] & 0xff;
		current++;

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[67], i); //$NON-NLS-1$; //$NON-NLS-1$
		}
		return i;
	}

	@Override
	public int available() {
		return serialized.length - current;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		baos.close();
	}

	@Override
	public synchronized void mark(int i) {
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException(strings[53]); //$NON-NLS-1$; //$NON-NLS-1$
	}

	/* 
	 * This is the main algorithm here.  We get the entries, and load them
	 * appropriately as per the key type.  The certificate chain of every
	 * key entry is then rebuilt from all certificates that were loaded.
	 */
	private Vector loadEntries(String filename, String alias, char[] pin)
	throws IOException {

		Object currentEntry = null;
		Vector v = new Vector();
		Vector vnew = new Vector();
		CertChainBuilder currentChain = null;

		if (debug != null) {
			Object[] objs = new Object[]{filename, alias};
			debug.entry(Debug.TYPE_PUBLIC, className, strings[48], objs); //$NON-NLS-1$; //$NON-NLS-1$
		}

		RACF r = new RACF();
		if (debug != null) {
			r.setDebug(true);
		}

		// this step is where the entire key ring is read into memory

		int rc = 0;
		try {
			rc = r.getRecords(filename, strings[7], alias); //$NON-NLS-1$; //$NON-NLS-1$
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[56], e); // //$NON-NLS-1$
			}
			throw new IOException(e.getMessage(), e);
		}

		if (rc <= 0x00000008) {
			Hashtable h = r.getRACFHashtable();

			Enumeration e = h.keys();

			while (e.hasMoreElements()) {
				String s = (String) e.nextElement();
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[56], strings[64] + s); //$NON-NLS-1$; //$NON-NLS-1$
				}
				currentEntry = getEntry(h, s, pin);
				if (currentEntry != null) {
					v.addElement(currentEntry);
				} else if (debug != null) {
					debug
							.text(
									Debug.TYPE_PUBLIC,
									className,
									strings[56], strings[54] + s + strings[85]); //$NON-NLS-1$; //$NON-NLS-1$
				}
			}
		}

		try {
			ArrayList certs = new ArrayList();
			HashSet trustedCerts = new HashSet();

			Enumeration en = v.elements();

			// first, collect all certificates and make the trusted ones trust anchors.
			while (en.hasMoreElements()) {
				currentEntry = en.nextElement();

				if (currentEntry instanceof HWKeyEntryRACF) {
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className, strings[56],
								strings[42] + ((HWKeyEntryRACF) currentEntry).chain[0].getClass().getName()); //$NON-NLS-1$; //$NON-NLS-1$
						debug.text(Debug.TYPE_PUBLIC, className, strings[56],
								strings[91] + ((HWKeyEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
					}
					certs.add(((HWKeyEntryRACF) currentEntry).chain[0]);
				} else if (currentEntry instanceof TrustedCertEntryRACF) {
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className, strings[56],
								strings[43] + ((TrustedCertEntryRACF) currentEntry).cert.getClass().getName()); //$NON-NLS-1$; //$NON-NLS-1$
						debug.text(Debug.TYPE_PUBLIC, className, strings[56],
								strings[79] + ((TrustedCertEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
					}
					trustedCerts.add(new TrustAnchor((X509Certificate) ((TrustedCertEntryRACF) currentEntry).cert, null));
					certs.add(((TrustedCertEntryRACF) currentEntry).cert);
				}
			}

			// With the collected certificates, construct a chain for each private key.
			en = v.elements();
			while (en.hasMoreElements()) {
				currentEntry = en.nextElement();
				if (currentEntry instanceof HWKeyEntryRACF) {
					if (debug != null) { 
						debug.text(Debug.TYPE_PUBLIC, className, strings[56],
								strings[37] + ((HWKeyEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
					}
					try {
						X509Certificate head = (X509Certificate) ((HWKeyEntryRACF) currentEntry).chain[0];
						currentChain = new CertChainBuilder();
						currentChain.build(head, certs);
						if (currentChain != null) {
							if(currentEntry instanceof HWKeyEntryRACF) {
								List intermediates = currentChain.getIntermediates();
								int index = 0;

								((HWKeyEntryRACF) currentEntry).chain = new X509Certificate[intermediates.size() + 1];
								Iterator i = intermediates.iterator();
								while(i.hasNext()) {
									((HWKeyEntryRACF) currentEntry).chain[index++] = (X509Certificate)i.next();
								}

								((HWKeyEntryRACF) currentEntry).chain[index] = currentChain.getRoot();
							}

							if (debug != null) { 
								debug.text(Debug.TYPE_PUBLIC, className, strings[56],
										strings[68] + ((HWKeyEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
							}                
							vnew.addElement(currentEntry);
						} else {
							if (debug != null) {
								debug.text(Debug.TYPE_PUBLIC, className, strings[56], // //$NON-NLS-1$;
										strings[30] + ((HWKeyEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
							}
							vnew.addElement(currentEntry);
						}
					} catch (CertificateException ex) {
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, className, strings[56], ex); //$NON-NLS-1$;; //$NON-NLS-1$
							debug.text(Debug.TYPE_PUBLIC, className, strings[56], strings[60] + ex.getMessage()); //$NON-NLS-1$; //$NON-NLS-1$
						}
						if (debug != null) {
							debug.text(Debug.TYPE_PUBLIC, className, strings[56], // //$NON-NLS-1$;
									strings[30] + ((HWKeyEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
						}
						vnew.addElement(currentEntry);                  
					}        		
				} else if (currentEntry instanceof TrustedCertEntryRACF) {
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className, strings[56],
								strings[21] + ((TrustedCertEntryRACF) currentEntry).alias); //$NON-NLS-1$; //$NON-NLS-1$
					}
					vnew.addElement(currentEntry);
				}
			} //end while

		}
		catch (InvalidAlgorithmParameterException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[56], e); //$NON-NLS-1$;; //$NON-NLS-1$
				debug.text(Debug.TYPE_PUBLIC, className, strings[56], strings[46]); // //$NON-NLS-1$;
			}
			throw new IOException(strings[1], e);
		}
		catch (Exception e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[56], e); //$NON-NLS-1$;; //$NON-NLS-1$
				debug.text(Debug.TYPE_PUBLIC, className, strings[56], e.getMessage()); //$NON-NLS-1$; //$NON-NLS-1$
			}
			throw new IOException(e.getMessage(), e);
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[56], vnew); //$NON-NLS-1$;
		}
		return vnew;
	}

	String hexDump(byte[] bytes) {
		StringBuffer s = new StringBuffer(bytes.length + 100);
		String oddEven = strings[27]; 
		s.append(strings[33] + bytes.length + strings[38]); //$NON-NLS-1$; //$NON-NLS-1$

		for (int i = 0; i < bytes.length; i++) {
			int b = new Byte(bytes[i]).intValue();
			if ((b & 0xff) < 0x10)
				s.append(0);
			s.append(Integer.toHexString(b & 0xff));
			if (i % 16 == 15)
				s.append(strings[77] + new String(bytes, i - 15, 16, CharsetConverter.latin1Charset) + strings[69]); //$NON-NLS-1$; //$NON-NLS-1$
			else if (i + 1 == bytes.length)
				s
						.append(oddEven.substring((i % 16) * 2 + (i % 16) / 4))
						.append(
								new String(bytes, i - (i % 16), (i % 16) + 1, CharsetConverter.latin1Charset))
						.append(strings[22]); //$NON-NLS-1$; //$NON-NLS-1$, //$NON-NLS-1$
			else if (i % 4 == 3)
				s.append(" "); //$NON-NLS-1$; //$NON-NLS-1$
		}

		return s.toString();
	}

	/**
	 * Check to see if the requested alias exists in racfDB. If it does
	 * retrieve the Certificate and Key information and place that into the
	 * corresponding JCE object. If the entry cannot be converted, an
	 * IOException is thrown.
	 * 
	 * @param racfDB
	 *            Hashtable containing alias->RCF entries
	 * @param alias
	 *            String - containing alias to search for
	 * @param pin
	 *            password protecting the key tokens
	 * @return Key or TrustedCert Entry or null if not found
	 */

	public Object getEntry(Hashtable racfDB, String alias, char[] pin)
	throws IOException {
		Object jceObj = null;
		HWKeyEntryRACF HWObjEntry = null;
		PrivateKey privKey = null;
		
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[80], racfDB, alias); //$NON-NLS-1$; //$NON-NLS-1$
		}
		if (pin == null) {
			pin = strings[2].toCharArray(); //$NON-NLS-1$; //$NON-NLS-1$
		}

		RACFObject tObj = (RACFObject) racfDB.get(alias);

		// if alias not found in RACFDatabase - report this
		if (tObj == null) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[61] + alias); //$NON-NLS-1$; //$NON-NLS-1$
				debug.exit(Debug.TYPE_PUBLIC, className, strings[55], null); //$NON-NLS-1$;
			}
			return null;
		}

		// if no certificate bits present - can't make a cert factory
		if (tObj.getCert() == null) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[39] + alias); //$NON-NLS-1$; //$NON-NLS-1$
				debug.exit(Debug.TYPE_PUBLIC, className, strings[5], null); //$NON-NLS-1$;
			}
			return null;
		}
		X509Certificate cert = null;
		try {
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(tObj.getCert()));
		} catch (Exception e) {
	
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[66]
						+ e.toString() + strings[71]); //$NON-NLS-1$; //$NON-NLS-1$
				debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e); //$NON-NLS-1$; //$NON-NLS-1$
			}
			throw new IOException(e.getMessage(), e);
		}
	
		//		  when this code hits, we've found a racf object. check its usage, and then its keytype and
		//		  use logic accordingly to create the key 
	
		if (debug != null) {
			debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[0] + alias + strings[78]); //$NON-NLS-1$; //$NON-NLS-1$
			debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[54] + alias + strings[84] + tObj.getUsage()); //$NON-NLS-1$; //$NON-NLS-1$
		}
		
		// this is a trusted cert (racf usage 2)
		if (tObj.getUsage() == 2) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[54] + alias + strings[81]); //$NON-NLS-1$; //$NON-NLS-1$
			}
			TrustedCertEntryRACF jtce = new TrustedCertEntryRACF();
			jtce.alias = new String(alias);
			jtce.certOwner = tObj.getCertOwner();
			jtce.date = new Date();
			jtce.cert = cert;
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[31], jtce); //$NON-NLS-1$;
			}
			return jtce;
		}
		// else, must be a key type 
		else if (tObj.getUsage() == 8) {
	
			// an entry with key usage but without key data cannot be loaded
			if (tObj.getKeyLength() == 0) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[40],
							strings[25] + alias + strings[28]); //$NON-NLS-1$; //$NON-NLS-1$
				}
				throw new IOException(strings[36] + alias + strings[73]); //$NON-NLS-1$; //$NON-NLS-1$
			}
	
			// the key type decides how the key is turned into a hardware key entry
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[40],
						strings[54] + alias + strings[3]); //$NON-NLS-1$; //$NON-NLS-1$
			}
			if (tObj.getKeyType() == 2 || tObj.getKeyType() == 3) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[40],
							strings[54] + alias + strings[14] + tObj.getKeyType() + strings[49]);
				}
				
				byte[] keyBytes = CharsetConverter.convertCustomToLatin1(tObj.getKey());
				
				// create a new HW KeyEntry for this object.
				HWObjEntry = new HWKeyEntryRACF();
				HWObjEntry.date = new Date();
				HWObjEntry.alias = new String(alias);
				HWObjEntry.certOwner = tObj.getCertOwner();
				HWObjEntry.chain = new X509Certificate[1];
				HWObjEntry.chain[0] = cert;
				HWObjEntry.keyType = tObj.getKeyType();
				try {
					// set up the keyspec
					RSAPrivateHWKeySpec hwKeySpec = new RSAPrivateHWKeySpec(keyBytes, (byte) 0x00);
					KeyFactory hwKeyFactory;
					if (Security.getProvider(strings[12]) == null) {
						hwKeyFactory = KeyFactory.getInstance(strings[18], strings[6]);
					} else {
						hwKeyFactory = KeyFactory.getInstance(strings[88], strings[76]);
					}

					privKey = hwKeyFactory.generatePrivate(hwKeySpec);

					// core portions
					HWObjEntry.encToken = new KeyProtector(pin).sealBytes(((RSAPrivateHWKey) privKey).getToken());
					HWObjEntry.keyAttribs = new RSAPSSKeyHWAttributes(((RSAPrivateHWKey) privKey).getType(),
					                                                  ((RSAPrivateHWKey) privKey).getUsage());
					HWObjEntry.externalKeyToken = null;
					HWObjEntry.encodedPrivateKey = null;
				} catch (Exception e) {
					if (debug != null) {
						debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e);
					}
					throw new IOException(e.getMessage(), e);
				}
			}
			else if (tObj.getKeyType() == 9) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[40],
							strings[54] + alias + strings[13] + tObj.getKeyType() + strings[86]);
				}
			
				byte[] keyBytes = CharsetConverter.convertCustomToLatin1(tObj.getKey());
			
				// create a new HW KeyEntry for this object.
				HWObjEntry = new HWKeyEntryRACF();
				HWObjEntry.date = new Date(); // current date
				HWObjEntry.alias = new String(alias);
				HWObjEntry.certOwner = tObj.getCertOwner();
				HWObjEntry.chain = new X509Certificate[1];
				HWObjEntry.chain[0] = cert;
				HWObjEntry.keyType = tObj.getKeyType();
				try {
					ECParameterSpec ecSpec = ((java.security.interfaces.ECPublicKey) cert.getPublicKey()).getParams();
					// set up the keyspec
					ECPrivateHWKeySpec hwKeySpec = new ECPrivateHWKeySpec(keyBytes, ecSpec, (byte) 0x00);
					KeyFactory kf = KeyFactory.getInstance(strings[29], strings[76]);
					ECPrivateHWKey p8Key = (ECPrivateHWKey) kf.generatePrivate(hwKeySpec);
				
					// core portions
					HWObjEntry.encToken = new KeyProtector(pin).sealBytes(p8Key.getToken());
					HWObjEntry.keyAttribs = new ECHWKeyAttributes(p8Key.getType(), p8Key.getUsage());
					HWObjEntry.externalKeyToken = null;
					HWObjEntry.encodedPrivateKey = null;
				} catch (Exception e) {
					IOException e1 = new IOException(e.getMessage(), e);
					if (debug != null) {
						debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e);
						debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e1);
						debug.exit(Debug.TYPE_PUBLIC, className, strings[40]);
					}
					throw e1;
				}
			}
			else if (tObj.getKeyType() == 1) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[40],
							strings[54] + alias + strings[16]);
				}
				
				try {
					HWObjEntry = new HWKeyEntryRACF();
					HWObjEntry.date = new Date(); // current date
					HWObjEntry.alias = new String(alias);
					HWObjEntry.certOwner = tObj.getCertOwner();
					HWObjEntry.chain = new X509Certificate[1];
					HWObjEntry.chain[0] = cert;
					HWObjEntry.keyType = tObj.getKeyType();
					PKCS8EncodedKeySpec aKeySpec = new PKCS8EncodedKeySpec(tObj.getKey());
					PrivateKey   rsaKey;
					KeyPairUtils.KeyPairAlgorithm kpaAlgorithm;
					
		            /*
		             * If the first key factory rejects the key, fall back to the second one
		             */
					try {        
		                KeyFactory aKeyFactory = KeyFactory.getInstance(strings[9], strings[62]);
		                rsaKey = aKeyFactory.generatePrivate(aKeySpec);
		                kpaAlgorithm = KeyPairUtils.KeyPairAlgorithm.RSA;
					} catch (GeneralSecurityException gse ) {
		                KeyFactory aKeyFactory = KeyFactory.getInstance(strings[90], strings[4]);
		                rsaKey = aKeyFactory.generatePrivate(aKeySpec);
		                kpaAlgorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
					}    
	
					
					KeyPairUtils  kpuUtils = new KeyPairUtils();
					
	
					kpuUtils.initialize(((RSAPrivateKey) rsaKey).getModulus().bitLength(),
										null,
										new RSAKeyHWAttributes((byte)0x02, (byte)0x04),
										null,
										kpaAlgorithm);
	
		            RSAPrivateHWKey hwkKey = 
		                    (RSAPrivateHWKey)kpuUtils.generatePrivateHWKey(cert.getPublicKey(), 
                                                                                rsaKey);
	
					HWObjEntry.keyAttribs = (kpaAlgorithm == KeyPairUtils.KeyPairAlgorithm.RSAPSS) ?
							new RSAPSSKeyHWAttributes(hwkKey.getType(), hwkKey.getUsage()) :
							new RSAKeyHWAttributes(hwkKey.getType(), hwkKey.getUsage()) ;
					KeyProtector keyProtector = new KeyProtector(pin);
					HWObjEntry.encToken = keyProtector.sealBytes(hwkKey.getToken());
					byte[] externalKeyToken = hwkKey.getExternalKeyToken();
					if (externalKeyToken != null) {
						if (debug != null) {
							debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[17]);
						}
						HWObjEntry.externalKeyToken = keyProtector.sealBytes(externalKeyToken);
					} else {
						if (debug != null) {
							debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[34]);
						}
						HWObjEntry.externalKeyToken = null;
					}
					HWObjEntry.encodedPrivateKey = keyProtector.sealBytes(tObj.getKey());
				} catch (Exception e) {
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className, strings[40],
								strings[45] + e.toString() + strings[65]);
						debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e); //$NON-NLS-1$; //$NON-NLS-1$
					}
					throw new IOException(e.getMessage(), e);
				}
			} else
			if (tObj.getKeyType() == 7) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[40],
							strings[54] + alias + strings[15]);
				}
				
				try {
					HWObjEntry = new HWKeyEntryRACF();
					HWObjEntry.date = new Date(); // current date
					HWObjEntry.alias = new String(alias);
					HWObjEntry.certOwner = tObj.getCertOwner();
					HWObjEntry.chain = new X509Certificate[1];
					HWObjEntry.chain[0] = cert;
					HWObjEntry.keyType = tObj.getKeyType();
					PKCS8EncodedKeySpec aKeySpec = new PKCS8EncodedKeySpec(tObj.getKey());
					
					KeyFactory aKeyFactory = KeyFactory.getInstance(
								                          strings[70], strings[76]); 
					ECPrivateHWKey aKey =
					 (ECPrivateHWKey)aKeyFactory.generatePrivate(aKeySpec);

		            HWObjEntry.keyAttribs = new ECHWKeyAttributes(aKey.getType(), aKey.getUsage());
					KeyProtector keyProtector = new KeyProtector(pin);
					HWObjEntry.encToken = keyProtector.sealBytes(aKey.getToken());
					byte[] externalKeyToken = aKey.getExternalKeyToken();
					if (externalKeyToken != null) {
						if (debug != null) {
							debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[89]);
						}
						HWObjEntry.externalKeyToken = keyProtector.sealBytes(externalKeyToken);
					} else {
						if (debug != null) {
							debug.text(Debug.TYPE_PUBLIC, className, strings[40], strings[58]);
						}
						HWObjEntry.externalKeyToken = null;
					}
					HWObjEntry.encodedPrivateKey = keyProtector.sealBytes(tObj.getKey());
				} catch (Exception e) {
					IOException ioe = new IOException(e.getMessage(), e);
					if (debug != null) {
						debug.text(Debug.TYPE_PUBLIC, className, strings[40],
								strings[45] + e.toString() + strings[47]);
						debug.exception(Debug.TYPE_PUBLIC, className, strings[40], e); //$NON-NLS-1$; //$NON-NLS-1$
						debug.exception(Debug.TYPE_PUBLIC, className, strings[40], ioe);
						debug.exit(Debug.TYPE_PUBLIC, className, strings[40]);
					}
					throw ioe;
				}
			}
			else if (tObj.getKeyType() == 4 || tObj.getKeyType() == 6) {
				StringBuilder errorMsg = new StringBuilder(strings[36]).append(alias).append(strings[74]);
				IOException ioe = new IOException(errorMsg.toString());
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[40], ioe);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[40]);
				}
				throw ioe;
			}
			else if (tObj.getKeyType() == 14 ||
					 tObj.getKeyType() == 11 ||
					 tObj.getKeyType() == 13) {
				StringBuilder errorMsg = new StringBuilder(strings[36]).append(alias).append(strings[11]);
				IOException ioe = new IOException(errorMsg.toString());
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[40], ioe);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[40]);
				}
				throw ioe;
			} else {
				StringBuilder errorMsg = new StringBuilder(strings[36]).append(alias).append(strings[26]);
				IOException ioe = new IOException(errorMsg.toString());
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[40], ioe);
					debug.exit(Debug.TYPE_PUBLIC, className, strings[40]);
				}
				throw ioe;
			}

			jceObj = HWObjEntry;
		} else {
			StringBuilder errorMsg = new StringBuilder(strings[23]).append(alias).append(strings[52]);
			IOException ioe = new IOException(errorMsg.toString());
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[40], ioe);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[40]);
			}
			throw ioe;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[40], jceObj); //$NON-NLS-1$; //$NON-NLS-1$
		}

		return jceObj;
	}

	private MessageDigest createDigest(char[] pin)
	throws NoSuchAlgorithmException {
		MessageDigest aMessageDigest = null;

		try {
			if (Security.getProvider(strings[76]) == null) { //$NON-NLS-1$; //$NON-NLS-1$
				aMessageDigest = MessageDigest.getInstance(strings[32], strings[63]); //$NON-NLS-1$; //$NON-NLS-1$
			} else {
				aMessageDigest = MessageDigest.getInstance(strings[72], strings[76]); //$NON-NLS-1$; //$NON-NLS-1$
			}      	
		} catch (NoSuchProviderException e) {
			aMessageDigest = MessageDigest.getInstance(strings[72]); //$NON-NLS-1$; //$NON-NLS-1$
		}

		byte[] passwdBytes = new byte[pin.length * 2];
		int j = 0;
		for (int i = 0; i < pin.length; i++) {
			passwdBytes[j++] = (byte) (pin[i] >> 8);
			passwdBytes[j++] = (byte) pin[i];
		}

		aMessageDigest.update(passwdBytes);

		for (int k = 0; k < passwdBytes.length; k++)
			passwdBytes[k] = 0x00; //$NON-NLS-1$; //$NON-NLS-1$

		String magic = strings[50]; //$NON-NLS-1$; //$NON-NLS-1$
		aMessageDigest.update(magic.getBytes(CharsetConverter.utf8Charset));

		return aMessageDigest;
	}

	/**
	 * Returns the bytes of the String in hexadecimal notation. <br>
	 * 
	 * @param line
	 *            The byte array to be converted.
	 * @param byteLimit
	 *            Must be positive and indicates the byte limit for an output
	 *            line.
	 * @param parseableFormat
	 *            If the boolean flag is set, we have parseable format.
	 */
	static String formatHex(byte[] line, int byteLimit, boolean parseableFormat) {

		// Variable stringHex is a buffer for the formatted String.
		String stringHex = new String();
		byte buffer;
		int i;
		for (i = 0; i < line.length; i++) {

			// Print line number
			if (i % byteLimit == 0 && !parseableFormat) {
				stringHex = stringHex.concat(Integer.toHexString(
						(0x10000 | i & 0xffff)).substring(1, 5)
						+ strings[51]);
			}
			// Bytes are converted to hexadecimal notation and
			// appended to stringHex.
			stringHex = stringHex.concat(Integer.toHexString(
					(0x100 | (line[i] & 0xFF))).substring(1, 3));
			// A white-space character is added after a group of
			// four bytes in each line.
			if (i > 1 & (i + 1) % 4 == 0)
				stringHex = stringHex.concat(" "); //$NON-NLS-1$; //$NON-NLS-1$
			// At the end of each line a calculation takes place to
			// separate line and ASCII String.
			if (i % byteLimit == byteLimit - 1 || i == line.length - 1) {
				for (int j = byteLimit - i % byteLimit; j > 1; j--) {
					// Place holder for the parseable formatted String
					stringHex = stringHex.concat(strings[75]); 
					if (j % 4 == 0)
						stringHex = stringHex.concat(" "); //$NON-NLS-1$; //$NON-NLS-1$
				}
				if (!parseableFormat) {
					stringHex = stringHex.concat(strings[87]); //$NON-NLS-1$; //$NON-NLS-1$
				}
				int m = i / byteLimit * byteLimit;
				for (int n = m; (n < line.length) & (i + 1 > n) & !parseableFormat; n++) {
					// Bytes are converted to ascii characters.
					buffer = line[n];
					// Avoid to print out non ascii
					// characters.
					if ((buffer < 0x20) | (buffer > 0x7e)) {
						stringHex = stringHex.concat(""); //$NON-NLS-1$;
					} else {
						stringHex = stringHex.concat(String
								.valueOf((char) line[n]));
					}
				}
				stringHex = stringHex.concat("\n"); //$NON-NLS-1$; //$NON-NLS-1$
			}
		}
		return stringHex.concat("\n"); //$NON-NLS-1$;

	}
}
