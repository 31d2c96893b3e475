/*
 * Maps curve names, OIDs, key sizes and full parameter specs onto a fixed list of NIST prime and
 * Brainpool curves. When the class loads, it builds each curve's OID and ECParameterSpec from the
 * JDK's EC AlgorithmParameters. Every public lookup goes through one of three private lookup
 * methods (by name or OID, by field size, or by parameter values). Each returns a field of the
 * matched Curve, or null or -1 when nothing matches. The curves array is filled once in the static
 * block and only read afterwards.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The named prime curves the crypto card supports, with their parameters from the JDK's EC
 * AlgorithmParameters. Lookups return null (or -1) for a curve that is not in the list.
 */
final class ECNamedCurve {

    /** Curve family, as the card's curve type byte. */
    enum CurveType {
        /**
         * Each id is the curve type byte that KeyPairUtils.ecValues writes first into an EC key's
         * values.
         */
        NISTPRIME((byte) 0), BRAINPOOL((byte) 1);

        private final byte id;

        CurveType(byte id) {
            this.id = id;
        }

        byte getId() {
            return id;
        }

        /**
         * A linear scan of the two constants, so any byte other than 0 or 1 gives null.
         */
        static CurveType fromId(byte id) {
            for (CurveType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final String[] NISTPRIME_NAMES = {
        "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1"};
    private static final String[] BRAINPOOL_NAMES = {
        "brainpoolP160r1", "brainpoolP192r1", "brainpoolP224r1", "brainpoolP256r1",
        "brainpoolP320r1", "brainpoolP384r1", "brainpoolP512r1"};

    /**
     * Sized to hold both name lists; the static block fills it in list order, NIST curves at
     * indexes 0 to 4 and Brainpool at 5 to 11, and that order decides which curve a key-size
     * lookup finds first.
     */
    private static final Curve[] curves = new Curve[NISTPRIME_NAMES.length + BRAINPOOL_NAMES.length];

    static {
        // One running index across both loops, so the Brainpool entries follow the NIST ones
        // without a gap.
        int i = 0;
        for (String name : NISTPRIME_NAMES) {
            curves[i++] = new Curve(name, CurveType.NISTPRIME);
        }
        for (String name : BRAINPOOL_NAMES) {
            curves[i++] = new Curve(name, CurveType.BRAINPOOL);
        }
    }

    private static final class Curve {
        final String name;
        final CurveType type;
        final String oid;
        final ECParameterSpec spec;

        Curve(String name, CurveType type) {
            this.name = name;
            this.type = type;
            try {
                AlgorithmParameters parameters = jdkParameters(name);
                // oid holds the name the JDK's parameters report back for this curve, which both
                // passes of lookup(String) compare against.
                this.oid = parameters.getParameterSpec(ECGenParameterSpec.class).getName();
                this.spec = parameters.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                // A curve the JDK cannot provide makes this constructor, and so the class's static
                // initialisation, fail; a partial list is never built.
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * The key size is the prime field's bit size, e.g. 521 for secp521r1, not the byte length
         * of a coordinate.
         */
        int getKeySize() {
            return spec.getCurve().getField().getFieldSize();
        }
    }

    private ECNamedCurve() {
    }

    private static AlgorithmParameters jdkParameters(String nameOrOid) throws GeneralSecurityException {
        // A fresh AlgorithmParameters instance per call, initialised from the name; an unknown
        // name surfaces as an exception that lookup catches.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(nameOrOid));
        return parameters;
    }

    /** The curve of a name or dotted OID; other names the JDK knows are matched by their OID. */
    private static Curve lookup(String nameOrOid) {
        if (nameOrOid == null) {
            return null;
        }
        // First pass: a case-insensitive match on the list's own names, so SECP256R1 finds
        // secp256r1, or an exact match on a stored OID.
        for (Curve curve : curves) {
            if (curve.name.equalsIgnoreCase(nameOrOid) || curve.oid.equals(nameOrOid)) {
                return curve;
            }
        }
        String oid;
        try {
            // Second pass: the JDK resolves any other name it knows, such as an alias, to the form
            // stored in oid; a name the JDK rejects ends the lookup with null rather than an
            // exception.
            oid = jdkParameters(nameOrOid).getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
        for (Curve curve : curves) {
            if (curve.oid.equals(oid)) {
                return curve;
            }
        }
        return null;
    }

    /** The first curve of the list with this key size: the prime curves come first. */
    private static Curve lookup(int keySize) {
        // Example: 256 matches secp256r1 at index 2 before brainpoolP256r1, and 160 matches only
        // brainpoolP160r1; a size no listed curve has, such as 255, gives null.
        for (Curve curve : curves) {
            if (curve.getKeySize() == keySize) {
                return curve;
            }
        }
        return null;
    }

    private static Curve lookup(ECParameterSpec spec) {
        if (spec == null) {
            return null;
        }
        for (Curve curve : curves) {
            ECParameterSpec known = curve.spec;
            // Matches by value, so a spec built elsewhere with the same curve, generator, order
            // and cofactor resolves to the listed curve even though it carries no name.
            if (known.getCurve().equals(spec.getCurve())
                && known.getGenerator().equals(spec.getGenerator())
                && known.getOrder().equals(spec.getOrder())
                && known.getCofactor() == spec.getCofactor()) {
                return curve;
            }
        }
        return null;
    }

    static String getCurveName(ECParameterSpec spec) {
        Curve curve = lookup(spec);
        return curve == null ? null : curve.name;
    }

    static String getCurveName(int keySize) {
        Curve curve = lookup(keySize);
        return curve == null ? null : curve.name;
    }

    static String getStandardName(ECGenParameterSpec spec) {
        // The given name may be an OID or an alias, but the result is always the list's own
        // spelling, e.g. secp384r1.
        Curve curve = lookup(spec.getName());
        return curve == null ? null : curve.name;
    }

    static ECParameterSpec getParameterSpec(String nameOrOid) {
        Curve curve = lookup(nameOrOid);
        return curve == null ? null : curve.spec;
    }

    static ECParameterSpec getParameterSpec(int keySize) {
        Curve curve = lookup(keySize);
        return curve == null ? null : curve.spec;
    }

    static ECParameterSpec getParameterSpec(CurveType type, int keySize) {
        // Unlike getParameterSpec(int), this searches within one family: (BRAINPOOL, 256) gives
        // brainpoolP256r1, where the size alone would give secp256r1.
        for (Curve curve : curves) {
            if (curve.type == type && curve.getKeySize() == keySize) {
                return curve.spec;
            }
        }
        return null;
    }

    static boolean isSupportedSize(int keySize) {
        return lookup(keySize) != null;
    }

    static int getKeySize(String nameOrOid) {
        Curve curve = lookup(nameOrOid);
        return curve == null ? -1 : curve.getKeySize();
    }

    static CurveType getCurveType(String nameOrOid) {
        Curve curve = lookup(nameOrOid);
        return curve == null ? null : curve.type;
    }

    /** The OID of a named curve's parameters, null if the curve is not in the list. */
    static ObjectIdentifier getObjectIdentifier(ECParameterSpec spec) {
        Curve curve = lookup(spec);
        try {
            // An OID string that ObjectIdentifier cannot parse gives null, the same result as an
            // unlisted curve.
            return curve == null ? null : new ObjectIdentifier(curve.oid);
        } catch (IOException e) {
            return null;
        }
    }

    /** The DER encoding of an OID: the namedCurve form of EC parameters. */
    static byte[] encodeObjectIdentifier(ObjectIdentifier oid) throws IOException {
        // The result is the whole DER tag, length and value of the OID.
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        return out.toByteArray();
    }
}
