/*
 * Computes sums and scalar multiples of points on a prime-field curve with BigInteger arithmetic
 * modulo the prime p taken from the curve's ECFieldFp. multiply is built on add, which handles the
 * point at infinity, inverse points and doubling. The curve's field must be an ECFieldFp, or the
 * cast in add fails.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic in affine coordinates on a curve y^2 = x^3 + ax + b over a prime field.
 */
final class ECPointMath {
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECPointMath() {
    }

    /** k * point, by double-and-add. */
    static ECPoint multiply(BigInteger k, ECPoint point, EllipticCurve curve) {
        // Scans k from its top bit down, doubling and then adding the point for each set bit. For
        // k = 5 (binary 101) the steps give P, then 2P, then 4P + P = 5P; k = 0 returns infinity.
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, curve);
            if (k.testBit(i)) {
                result = add(result, point, curve);
            }
        }
        return result;
    }

    /** p + q; the same point twice is doubled. */
    static ECPoint add(ECPoint p, ECPoint q, EllipticCurve curve) {
        if (p.equals(ECPoint.POINT_INFINITY)) {
            return q;
        }
        if (q.equals(ECPoint.POINT_INFINITY)) {
            return p;
        }
        BigInteger prime = ((ECFieldFp) curve.getField()).getP();
        BigInteger lambda;
        if (p.getAffineX().equals(q.getAffineX())) {
            // Equal x with different y means q = -p, and y = 0 means the tangent is vertical; both
            // sums are the point at infinity.
            if (!p.getAffineY().equals(q.getAffineY()) || p.getAffineY().signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            // Tangent slope (3x^2 + a) / (2y) mod p for doubling; the branch below uses the chord
            // slope (y2 - y1) / (x2 - x1) mod p.
            lambda = p.getAffineX().pow(2).multiply(THREE).add(curve.getA())
                .multiply(p.getAffineY().multiply(TWO).modInverse(prime)).mod(prime);
        } else {
            lambda = q.getAffineY().subtract(p.getAffineY())
                .multiply(q.getAffineX().subtract(p.getAffineX()).modInverse(prime)).mod(prime);
        }
        // x3 = lambda^2 - x1 - x2 and y3 = lambda(x1 - x3) - y1; BigInteger.mod keeps both in 0 to
        // p-1 even when a subtraction goes negative.
        BigInteger x = lambda.pow(2).subtract(p.getAffineX()).subtract(q.getAffineX()).mod(prime);
        BigInteger y = lambda.multiply(p.getAffineX().subtract(x)).subtract(p.getAffineY()).mod(prime);
        return new ECPoint(x, y);
    }

    /** The point as text: "(x, y)" in hexadecimal, or "infinity". */
    static String format(ECPoint point) {
        if (point.equals(ECPoint.POINT_INFINITY)) {
            return "infinity";
        }
        return "(" + point.getAffineX().toString(16) + ", " + point.getAffineY().toString(16) + ")";
    }
}
