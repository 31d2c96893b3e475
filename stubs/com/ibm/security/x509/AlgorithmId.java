/*
 * Replacement of the outside class com.ibm.security.x509.AlgorithmId: an X.509
 * AlgorithmIdentifier, SEQUENCE { OID, optional parameters }, with the JCA names of the
 * algorithms the provider uses.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class AlgorithmId implements Serializable {
    private static final long serialVersionUID = 1L;

    /** JCA name to dotted OID; the digests carry NULL parameters. */
    private static final Map<String, String> OIDS = Map.ofEntries(
        Map.entry("SHA-1", "1.3.14.3.2.26"),
        Map.entry("SHA-224", "2.16.840.1.101.3.4.2.4"),
        Map.entry("SHA-256", "2.16.840.1.101.3.4.2.1"),
        Map.entry("SHA-384", "2.16.840.1.101.3.4.2.2"),
        Map.entry("SHA-512", "2.16.840.1.101.3.4.2.3"),
        Map.entry("SHA-512/224", "2.16.840.1.101.3.4.2.5"),
        Map.entry("SHA-512/256", "2.16.840.1.101.3.4.2.6"),
        Map.entry("MGF1", "1.2.840.113549.1.1.8"),
        Map.entry("RSA", "1.2.840.113549.1.1.1"),
        Map.entry("RSASSA-PSS", "1.2.840.113549.1.1.10"),
        Map.entry("DSA", "1.2.840.10040.4.1"),
        Map.entry("EC", "1.2.840.10045.2.1"));

    /** Dotted OID to JCA name of the MACs: hmac-sha1 has two OIDs. */
    private static final Map<String, String> MAC_NAMES = Map.of(
        "1.3.6.1.5.5.8.1.2", "HmacSHA1",
        "1.2.840.113549.2.7", "HmacSHA1");

    public static final ObjectIdentifier EC_oid = oid("EC");
    public static final ObjectIdentifier RSAPSS_oid = oid("RSASSA-PSS");

    private final ObjectIdentifier algid;
    /** The parameters' full encoding, or null when there are none. */
    private byte[] encodedParams;
    private transient AlgorithmParameters algParams;

    public AlgorithmId(ObjectIdentifier oid) {
        this.algid = oid;
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters algParams) {
        this.algid = oid;
        this.algParams = algParams;
        if (algParams != null) {
            try {
                this.encodedParams = algParams.getEncoded();
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        this.algid = oid;
        this.encodedParams = encodedParams;
    }

    static ObjectIdentifier oid(String name) {
        try {
            return new ObjectIdentifier(OIDS.get(name));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The id of a named algorithm; digest ids carry NULL parameters. */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        // Only names in the OIDS table resolve here, after upper-casing and turning a name such as
        // SHA256 into SHA-256; any other name throws NoSuchAlgorithmException, whereas the library
        // class knows many more standard names.
        String standard = name.toUpperCase().replaceFirst("^SHA(?=\\d)", "SHA-");
        if (!OIDS.containsKey(standard)) {
            throw new NoSuchAlgorithmException("unknown algorithm " + name);
        }
        byte[] params = standard.startsWith("SHA") ? new byte[] {DerValue.tag_Null, 0} : null;
        return new AlgorithmId(oid(standard), params);
    }

    /** Reads SEQUENCE { OID, optional parameters }. */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is no SEQUENCE");
        }
        DerInputStream in = value.getData();
        ObjectIdentifier oid = in.getOID();
        byte[] params = in.available() == 0 ? null : in.getDerValue().toByteArray();
        if (in.available() != 0) {
            throw new IOException("extra data in AlgorithmIdentifier");
        }
        return new AlgorithmId(oid, params);
    }

    public final ObjectIdentifier getOID() {
        return algid;
    }

    /** The JCA name for a known OID, else the dotted OID. */
    public String getName() {
        String dotted = algid.toString();
        for (Map.Entry<String, String> entry : OIDS.entrySet()) {
            if (entry.getValue().equals(dotted)) {
                return entry.getKey();
            }
        }
        return MAC_NAMES.getOrDefault(dotted, dotted);
    }

    public byte[] getEncodedParams() {
        return encodedParams == null ? null : encodedParams.clone();
    }

    /** The parameters as a JDK object, or null when there are none or only NULL. */
    public AlgorithmParameters getAlgParameters() {
        if (algParams == null && encodedParams != null && encodedParams[0] != DerValue.tag_Null) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance(getName());
                params.init(encodedParams);
                algParams = params;
            } catch (NoSuchAlgorithmException | IOException e) {
                return null;
            }
        }
        return algParams;
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        contents.putOID(algid);
        // With no parameters, this stub writes the OID alone for every algorithm, whereas the
        // library class adds a NULL for RSA and the digest OIDs.
        if (encodedParams != null) {
            contents.write(encodedParams);
        }
        out.write(DerValue.tag_Sequence, contents);
    }

    public void derEncode(OutputStream out) throws IOException {
        DerOutputStream encoding = new DerOutputStream();
        encode(encoding);
        out.write(encoding.toByteArray());
    }

    @Override
    public String toString() {
        return getName();
    }
}
