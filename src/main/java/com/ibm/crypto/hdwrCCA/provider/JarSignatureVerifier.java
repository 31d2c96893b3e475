package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Verifies the signatures of the JAR file at a given URL and of the JAR files
 * on its class path.
 */
class JarSignatureVerifier {
	private URL url;
	private JarFile jarFile;
	private boolean jarFileAccessed;
	
	private static Debug debug;
	private static String debugClassName;
	
	private static final String[] messages;
    
    static {
    	// The message table is stored in two encoded parts; each chunk is
    	// prefixed by its length and decoded with a per-part key.
    	String[] decoded = new String[51];
    	int i = 0;
    	String temp = "";
		int len = temp.length();
		int extraData = 11;
		int start = -1;
		int ch = 95;
		boolean secondPart = false;
		while (true) {
			start++;
			char aryStr1[] = temp.substring(start, start + extraData).toCharArray();
			int k = 0;
			do {
				int modopera;
				switch(k % 7) {
					case 0: {
						modopera = 43;
						break;
					}
					case 1: {
						modopera = 9;
						break;
					}
					case 2: {
						modopera = 25;
						break;
					}
					case 3: {
						modopera = 49;
						break;
					}
					case 4: {
						modopera = 121;
						break;
					}
					case 5: {
						modopera = 25;
						break;
					}
					default: {
						modopera = 55;
						break;
					}	
				}
				aryStr1[k] = (char)(aryStr1[k] ^ (modopera ^ ch));
				k++;
			} while (k < aryStr1.length);
			decoded[i++] = new String(aryStr1).intern();
			start += extraData;
			if (start < len) {
				extraData = temp.charAt(start);
				continue;
			}
			if (secondPart) {
				break;
			}
			temp = "";
			len = temp.length();
			extraData = 15;
			start = -1;
			ch = 40;
			secondPart = true;
		}
		messages = decoded;
		/**
		 * For printing internal debugging information
		 */
		debug = Debug.getInstance(messages[43]);
		debugClassName = messages[30];
	}

	/**
     * Constructor, taking in URL
     * @param url url to be verified 
     */
	JarSignatureVerifier(URL url) {
		if(debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[36], url);
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[0]);
		}
        this.url = url;
    }


    /**
     * Verifies target URL using the digital signatures in the target URL.  
     * @param trustedRoots	array of Certificates which are trusted roots of trust  
     * @exception JarException If anything goes wrong.
     */
    public void verify(X509Certificate[] trustedRoots) throws JarException, IOException {
        if(debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[38], trustedRoots);
		}
        try {
            verifyJar(url, null, trustedRoots);
        } 
		catch (NoSuchProviderException nspe) {
			if(debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClassName, messages[18], nspe);
			}
            throw new JarException(messages[47] + url.toString());
		}
		catch (CertificateException ce) {
			if(debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClassName, messages[18], ce);
			}
            throw new JarException(messages[5] + url.toString());
		}
		if(debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[18]);
		}
	}


    /**
     * Returns the JarFile opened for the target URL by verify().
     * @return the jarFile pointed to by target {@link java.net.URL}; null if
     * 			verify() has not opened it
     */
	public JarFile getJarFile() {
		if(debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[39]);
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[26], jarFile);
		}
        {
            jarFileAccessed = true;
            return jarFile; // can be null.
        }
	}


	/*
     * Verifies a JAR file and all of its dependents.
     */
	private void verifyJar(final URL jarUrl, Vector verifiedJarURLs, X509Certificate[] trustedRoots) 
											throws NoSuchProviderException, CertificateException, IOException {
        String jarURLString = jarUrl.toString();
        if(debug != null) {
			debug.entry(8192L, debugClassName, messages[34],
                        verifiedJarURLs, trustedRoots);
        }
        if (verifiedJarURLs == null || !verifiedJarURLs.contains(jarURLString)) {

            // Verify this JAR file
            String dependentJars = verifyAndGetClassPath(jarUrl, trustedRoots);

            // Remember "verified"
            if(verifiedJarURLs != null) {
                verifiedJarURLs.addElement(jarURLString);
            }

            // Verify all depending JAR files
            if ((dependentJars != null)) {				
                if (verifiedJarURLs == null) {
                	verifiedJarURLs = new Vector();
	                verifiedJarURLs.addElement(jarURLString);
                }
                verifyClassPath(jarUrl, dependentJars, verifiedJarURLs, trustedRoots);
            }
        }    
        if(debug != null) {
			debug.exit(8192L, debugClassName, messages[6]);
        }
    }

	/*
     * Verifies the dependent JAR files.
     */
    private void verifyClassPath(final URL jarUrl, String dependentJars,
            Vector verifiedJarURLs, X509Certificate[] trustedRoots) throws NoSuchProviderException, CertificateException, IOException {
        if(debug != null) {
			Object[] args = new Object[]{jarUrl, dependentJars, verifiedJarURLs, trustedRoots};
			debug.entry(8192L, debugClassName, messages[46], args);
        }
		String[] jarFilesArray = parseClassPath(dependentJars);
		try {
			for (int i = 0; i < jarFilesArray.length; i++) {
				URL jarFile_URL = new URL(jarUrl, jarFilesArray[i]);
				verifyJar(jarFile_URL, verifiedJarURLs, trustedRoots);
			}        	
		}
		catch (MalformedURLException e) {
			if(debug != null) {
				debug.exception(8192L, debugClassName, messages[50], e);
			}
			throw new MalformedURLException(messages[32] + jarUrl.toString() + messages[17] + e);
		}
        if(debug != null) {
			debug.exit(8192L, debugClassName, messages[50]);
		}
    }

    /*
     * Verifies the given JAR file (identified by <URL>) and returns
     * the class path extracted from the manifest file.
     */
	private String verifyAndGetClassPath(URL jarUrl, X509Certificate[] trustedRoots) 
							throws NoSuchProviderException, CertificateException, IOException {
        if(debug != null) {
			debug.entry(8192L, debugClassName, messages[13], jarUrl, trustedRoots);
        }
        URL jarURLForSignatureVerification;
        if (jarUrl.getProtocol().equalsIgnoreCase(messages[16])) {
            jarURLForSignatureVerification = jarUrl;
        } else {
            jarURLForSignatureVerification = new URL(messages[25] + jarUrl.toString() + messages[8]);
        }

        // Transform URL (for the code source location), using a privileged
        // action, into a JarFile object
        final URL url = jarURLForSignatureVerification;
        JarFile tmpJar;
        try {
            tmpJar = (JarFile) AccessController.doPrivileged
                (new PrivilegedExceptionAction() {
					private static final String[] names;
					static {
						String[] decoded = new String[2];
						int i = 0;
						String temp = "";
						int len = temp.length();
						int extraData = 19;
						int start = -1;
						while (true) {
							start++;
							char aryStr[] = temp.substring(start, start + extraData).toCharArray();
							int j = 0;
							do {
								int modoper;
								switch(j%7) {
									case 0: {
										modoper = 37;
										break;
									}
									case 1: {
										modoper = 87;
										break;
									}
									case 2: {
										modoper = 14;
										break;
									}
									case 3: {
										modoper = 20;
										break;
									}
									case 4: {
										modoper = 40;
										break;
									}
									case 5: {
										modoper = 100;
										break;
									}
									default: {
										modoper = 102;
										break;
									}
								}
								aryStr[j] = (char)(aryStr[j] ^ (69 ^ modoper));
								j++;
							} while (j < aryStr.length);
							decoded[i++] = new String(aryStr).intern();
							start = start + extraData;
							if (start < len) {
								extraData = temp.charAt(start);
							}
							else {
								break;
							}
						}
						names = decoded;
					}	
				
					public Object run() throws Exception {
						if(debug != null) {
					        debug.entry(Debug.TYPE_PUBLIC, debugClassName, names[1]);
						}
						JarURLConnection conn = (JarURLConnection) url.openConnection();
                        // this call will open the URL and connect to it
                        JarFile tmpJarFile = conn.getJarFile();
						if(debug != null) {
					        debug.exit(Debug.TYPE_PUBLIC, debugClassName, names[0], tmpJarFile);
						}
						return tmpJarFile;
					}
		
				});
        } catch (PrivilegedActionException pae) {
        	if(debug != null) {
				debug.exception(8192L, debugClassName, messages[45], pae);
			}
        	throw new SecurityException (messages[24] + url.toString() + pae);
        }
        byte[] buf = new byte[8192];
        Vector certs = new Vector(); 
        Enumeration entries = tmpJar.entries();
        // Read all entries, including the signature files, so that the
        // certificates of the signed entries become available.
        while (entries.hasMoreElements()) {
            JarEntry je = (JarEntry) entries.nextElement();
            // remember the entry for the certificate check below
            certs.addElement(je);

            InputStream is = tmpJar.getInputStream(je);
            // each entry must be read completely before its certificates can be retrieved
            while (is.read(buf, 0, buf.length) != -1) {
                 // no-op: reading fills in the signer information
            }
            is.close();
        }
        // Keep the JarFile of the URL this verifier was created for
        if (jarUrl.equals(this.url)) {
            jarFile = tmpJar;
        }
        // The jar file may not be signed
        Manifest manifest = tmpJar.getManifest();
        if (manifest == null) {
            if(debug!=null) {
				debug.text(8192L, debugClassName, messages[45], jarUrl.toString() + messages[31]);
            }
			throw new JarException(jarUrl.toString() + messages[49]);
        }
        // check the certificate chain of all signed jar entries
        Vector verifiedChainStartCert = new Vector(2);
        X509Certificate[] currentChain;
        Enumeration enumx = certs.elements();
        while (enumx.hasMoreElements()) {
			JarEntry je = (JarEntry) enumx.nextElement();
            // Ignore directories
            if (je.isDirectory()) {
                continue;
            }                
			Certificate[] chain = je.getCertificates();
            if (chain == null || chain.length == 0) {
                if (!je.getName().startsWith(messages[29])) {
					if(debug != null) {
						debug.text(8192L, debugClassName, messages[45], jarUrl.toString() + messages[42]);
					}
					throw new JarException(jarUrl.toString() + messages[20]);
                }
                continue;
            }
            // build the certificate chains of each signed jar entry, by
            // calling buildChain, until one of them is verified
            boolean verifiedChain = false;
            int numToCheck = 0;
            while ((currentChain = buildChain(chain, numToCheck)) != null) {
				for (int i = 0; i < currentChain.length; i++) {
                    if (verifiedChainStartCert.contains(currentChain[0])) {
						verifiedChain = true;
						break;
					}
                    // Before adding the current chain to the verified chains,
                    // check whether its root (ie. last) certificate is
                    // verifiable by one of the trusted certificates, so that
                    // a counterfeit chain is not inserted.
                    if (chainTrusted(currentChain, trustedRoots)) {
						verifiedChain = true;
						// This new certificate's subject could vouch for further
						// certificates.
						verifiedChainStartCert.addElement(currentChain[0]);
						break;
                    }
                }
				// prepare for the next verification number
				numToCheck += currentChain.length;
                if (verifiedChain) {
					break;
				}
			}
            // If the chain could not be verified, signal an error
            if (!verifiedChain) {
				throw new JarException(jarUrl.toString() + messages[37]);
			}
		}
        // return the class path of the manifest's main section
        String classpath;
        classpath = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        return classpath;
	}

    /*
     * Parse the class-path string (dependent verifiedJarURLs) and return an
     * array of individual JAR file names.  Throws a JarException if an entry
     * is not correctly specified.
     */
    private String[] parseClassPath(String p) throws JarException {
       	if(debug != null) {
			debug.entry(8192L, debugClassName, messages[23], p);
        }
        // First remove beginning and trailing blanks (whitespace)
		p = p.trim();

        // strip out the jar files
		int index = p.indexOf(' ');
		String jarFileName = null;
        boolean lastJarFile = false;
        Vector jarFiles = new Vector();
		while (true) {
			if (index > 0) {
	            jarFileName = p.substring(0, index);
				p = p.substring(index + 1);
	            p = p.trim();
	            index = p.indexOf(' ');
			} else {
		        jarFileName = p;
		        lastJarFile = true;
			}

	        if (jarFileName.endsWith(messages[2])) {
	            jarFiles.addElement(jarFileName);
	        } else {
	            if(debug != null) {
					debug.text(8192L, debugClassName, messages[3], messages[9]);
	            }
				throw new JarException(messages[22]);
	        }
	        if (lastJarFile) {
	            String[] jarFilesList = new String[jarFiles.size()];
	            jarFiles.copyInto(jarFilesList);
	           if (debug != null) {
					debug.exit(8192L, debugClassName, messages[3], jarFilesList);
	            }
				return jarFilesList;
			}
		}
	}
    
    /**
     * Checks whether the chain of certificates given by
     * {@link #buildChain} is trusted, taking into consideration
     * the given trusted certificates.
     */
    private boolean chainTrusted (X509Certificate[] x509chain, X509Certificate[] trustedCerts) {
       	if(debug != null) {
			debug.entry(8192L, debugClassName, messages[35], x509chain, trustedCerts);
        }
		for (int i = 0; i < x509chain.length; i++) {
			X509Certificate cert = x509chain[i];
			try {
				checkCriticalExtensions(cert, i);
				// each certificate must be signed by the next one in the chain
				if (i < x509chain.length - 1) {
					cert.verify(x509chain[i + 1].getPublicKey());
				}
			} catch (Exception e) {
                if (debug != null) {
					debug.exception(8192L, debugClassName, messages[19], e);
					debug.exit(8192L, debugClassName, messages[7], false);
                }
				return false;
            }
        }
        //
        // Check whether one of the given trusted certificates
        // authorises the last certificate: x509chain[chainLen-1]
        //
		X509Certificate subjectCert = x509chain[x509chain.length - 1];
		for (int k = 0; k < trustedCerts.length; k++) {
			if (subjectCert.getSubjectDN().equals(trustedCerts[k].getSubjectDN()))
			{
				if (subjectCert.equals(trustedCerts[k])) {
					if (debug != null) {
						debug.exit(8192L, debugClassName, messages[21], true);
                    }
					return true;
                }
            }
		}
		//** otherwise, need to check the chain of the root certificate **//
		for (int l = 0; l < trustedCerts.length; l++) {
			if (subjectCert.getIssuerDN().equals(trustedCerts[l].getSubjectDN())) {
				try {
					subjectCert.verify(trustedCerts[l].getPublicKey());
					if (debug != null) {
						debug.exit(8192L, debugClassName, messages[4], true);
                    }
					return true;
				} catch (Exception e) {
					// need to look for other trusted certificates...don't quit here.
					if (debug != null) {
						debug.exception(8192L, debugClassName, messages[40], e);
                    }
                }
            }
        }
        // the last certificate is neither one of the trusted certificates
        // nor signed by one of them, so a fail is signalled (ie. return false)
        if (debug != null) {
			debug.exit(8192L, debugClassName, messages[48], false);
        }
		return false;
    }

    /*
    * Checks the critical extensions of a certificate in the chain.
    * Only the basic constraints extension is understood; an exception
    * is thrown if its check fails or if any other extension is critical.
    */
    private void checkCriticalExtensions(X509Certificate cert, int ii) throws Exception {
       	if(debug != null) {
			debug.entry(8192L, debugClassName, messages[41],
                        cert, new Integer(ii));
        }
		Set critSet = cert.getCriticalExtensionOIDs();
		if (critSet == null || critSet.size() == 0) {
            if (debug != null) {
				debug.exit(8192L, debugClassName, messages[44]);
            }
			return;
        }
		checkBasicConstraints(cert, critSet, ii);
		Set unknownSet = new HashSet(critSet);
		unknownSet.remove(messages[27]);
		if (!unknownSet.isEmpty()) {
			throw new CertificateException(unknownSet.toString());
		}
        if (debug != null) {
			debug.exit(8192L, debugClassName, messages[15]);
        }
		return;
    }
    
    /*
     * Checks the path length of the BasicConstraints extension in cert
     * against the position of cert in the chain.
     */
    private void checkBasicConstraints(X509Certificate cert, Set critSet, int ii)
        throws Exception {
        if(debug != null) {
			Object[] args = new Object[]{cert, critSet, new Integer(ii)};
			debug.entry(8192L, debugClassName, messages[11], args);
        }
		if (critSet != null && !critSet.isEmpty() && critSet.contains(new String(messages[27]))) {
			int pathLen = cert.getBasicConstraints();
			if (pathLen >= 0 && ii > 0 && ii - 1 > pathLen) {
                if (debug != null) {
                    debug.exit(8192L, debugClassName, messages[14], messages[33]);
                }
				throw new Exception(messages[12]);
            }
        }
        if (debug != null) {
			debug.exit(8192L, debugClassName, messages[14]);
        }
    }

    /*
     * Returns a chain of certificates. The chain is built from a
     * certificate array: <certs>, starting with the index specified by
     * len, as long as each following certificate is the issuer of the
     * previous one. Returns null if len is past the end of certs.
     */
	private X509Certificate[] buildChain(Certificate certs[], int len) {
		Vector vector = new Vector(3);
		if(debug != null) {
			debug.entry(8192L, debugClassName, messages[1], certs, new Integer(len));
		}
		if (len > (certs.length - 1)) {
			if(debug != null) {
				debug.exit(8192L, debugClassName, messages[10], null);
			}
			return null;
		}
		// build the chain from 'certs' starting at 'len' up to the chainend-index of the first chain
		int j = len;
		for (; j < certs.length - 1; j++) {
			if (((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
				vector.addElement(certs[j]);
			} else {
				break;
			}
		}
		vector.addElement(certs[j]); // loop break at end point of first chain
		X509Certificate x509chain[] = new X509Certificate[vector.size()];
		vector.copyInto(x509chain);
		if(debug != null) {
			debug.exit(8192L, debugClassName, messages[28], x509chain);
		}
		return x509chain;
	}
}
