/*
 * Replacement of the outside class com.ibm.security.x509.AlgIdDSA: the id-dsa
 * AlgorithmIdentifier with Dss-Parms SEQUENCE { p, q, g }.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class AlgIdDSA extends AlgorithmId implements DSAParams {
    private static final long serialVersionUID = 1L;

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(oid("DSA"), dssParms(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }


    /**
     * A null p, q or g throws NullPointerException in this stub, whereas the library class gives
     * an id without parameters when all three are null.
     */
    private static byte[] dssParms(BigInteger p, BigInteger q, BigInteger g) {
        try {
            DerOutputStream pqg = new DerOutputStream();
            pqg.putInteger(p);
            pqg.putInteger(q);
            pqg.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, pqg);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BigInteger getP() {
        return p;
    }

    @Override
    public BigInteger getQ() {
        return q;
    }

    @Override
    public BigInteger getG() {
        return g;
    }
}
