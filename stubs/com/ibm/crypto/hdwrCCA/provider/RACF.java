/*
 * Stand-in for the key ring service of the host's security server (RACF), which hands out the
 * records of a user's key ring. It is no host service: getRecords reads the ring from the PKCS12
 * file <folder>/<owner>/<ring>.p12, whose password is the ring name; <folder> is the system
 * property RACF.RING_FOLDER (default: the working directory). A trusted certificate entry gives a
 * record of usage 2, a private key entry one of usage 8 with its PKCS#8 key (key type 1 for RSA,
 * 7 for EC); the ring owner is each record's certificate owner.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Hashtable;
import java.util.logging.Logger;

public final class RACF {
    public static final String RING_FOLDER = "com.ibm.crypto.hdwrCCA.provider.RACF.rings";

    private static final int USAGE_TRUSTED_CERT = 2;
    private static final int USAGE_PRIVATE_KEY = 8;
    private static final int KEY_TYPE_RSA = 1;
    private static final int KEY_TYPE_EC = 7;

    private final Hashtable<String, RACFObject> records = new Hashtable<>();
    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Reads every record of the ring; the option is not used. Returns 0 once the ring is read. */
    public int getRecords(String owner, String option, String ring) throws IOException, GeneralSecurityException {
        records.clear();
        Path file = Path.of(System.getProperty(RING_FOLDER, "."), owner, ring + ".p12");
        char[] password = ring.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            store.load(in, password);
        }
        for (String label : Collections.list(store.aliases())) {
            RACFObject record;
            if (store.entryInstanceOf(label, KeyStore.PrivateKeyEntry.class)) {
                Key key = store.getKey(label, password);
                record = new RACFObject(store.getCertificate(label).getEncoded(), USAGE_PRIVATE_KEY, owner,
                        keyType(label, key.getAlgorithm()), key.getEncoded());
            } else if (store.isCertificateEntry(label)) {
                record = new RACFObject(store.getCertificate(label).getEncoded(), USAGE_TRUSTED_CERT, owner, 0, null);
            } else {
                continue;
            }
            records.put(label, record);
            if (debug) {
                Logger.getLogger(RACF.class.getName()).info(file + ": " + label + ", usage " + record.getUsage());
            }
        }
        return 0;
    }

    private static int keyType(String label, String algorithm) throws GeneralSecurityException {
        switch (algorithm) {
        case "RSA":
        case "RSASSA-PSS":
            return KEY_TYPE_RSA;
        case "EC":
            return KEY_TYPE_EC;
        default:
            throw new GeneralSecurityException("No key ring key type for the " + algorithm + " key of " + label);
        }
    }

    public Hashtable<String, RACFObject> getRACFHashtable() {
        return records;
    }
}
