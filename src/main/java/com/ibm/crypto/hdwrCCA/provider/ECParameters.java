/*
 * Provides elliptic-curve domain parameters over prime fields as an AlgorithmParametersSpi,
 * keeping curve, generator, order and cofactor in fields that only the engineInit overloads set,
 * so an init call must come before encoding, spec conversion or toString. Encoding first asks
 * ECNamedCurve for an object identifier and emits just that. Otherwise it builds an explicit DER
 * SEQUENCE through encodeField, encodeCurve and encodePoint. Decoding reverses this: an OID is
 * resolved through ECNamedCurve, and a SEQUENCE is read back through decodeField, decodeCurve and
 * decodePoint. Nested IOExceptions are rewrapped with a prefixed message at each level, and trace
 * calls run only while debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECParameters extends AlgorithmParametersSpi {
     /**
      * Null until an engineInit overload runs; engineGetEncoded and engineToString dereference it
      * without checking.
      */
     private EllipticCurve curve;
     private ECPoint generator;
     private BigInteger order;
     /**
      * Kept as an int, so a cofactor derived while decoding is cut to the low 32 bits by intValue.
      */
     private int cofactor;
     /**
      * When null, every trace call is skipped, because each method tests it before calling.
      */
     private static Debug debug;
     private static String className;
     /**
      * Filled once by the static initializer; every exception message and trace label is looked up
      * here by index.
      */
     private static final String[] strings;
     /**
      * Returns the compact OID form when the parameters match a known curve, else the explicit
      * SEQUENCE that engineInit(byte[]) reads back.
      */
     @Override
    protected byte[] engineGetEncoded() throws IOException {

     if (ECParameters.debug != null) {
        ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[51]);
     }

     // A fresh spec is built from the fields so ECNamedCurve can match it against known curves; a
     // match skips the explicit encoding entirely.
     final ObjectIdentifier oid = ECNamedCurve.getObjectIdentifier(new ECParameterSpec(curve, generator, order, cofactor));
     if (oid != null) {
        final byte[] encodedOid = ECNamedCurve.encodeObjectIdentifier(oid);
        if (ECParameters.debug != null) {
           ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[33], ECParameters.strings[24]);
           ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[33], encodedOid);
        }
        return encodedOid;
     }
     if (ECParameters.debug != null) {
        ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[33], ECParameters.strings[54]);
     }

     // Explicit layout: SEQUENCE of version 1, fieldID, curve, base point as OCTET STRING, order,
     // cofactor, in exactly the order the decoder consumes them.
     final ECField field = curve.getField();
     final DerOutputStream derOutputStream = new DerOutputStream();
     try {
        derOutputStream.putInteger(1);
        // Only prime fields can be written; because this throw sits inside the try, the catch
        // below wraps it again, so the caller sees a prefixed message with this exception as
        // cause.
        if (!(field instanceof ECFieldFp)) {
           final IOException ex2 = new IOException(ECParameters.strings[63]);
           if (ECParameters.debug != null) {
              ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[33], ex2);
              ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[33]);
           }
           throw ex2;
        }
        derOutputStream.putDerValue(encodeField((ECFieldFp)field));
        derOutputStream.putDerValue(encodeCurve(curve));
        derOutputStream.putOctetString(encodePoint(generator, curve));
        derOutputStream.putInteger(order);
        derOutputStream.putInteger(cofactor);
        // Tag 48 is the DER SEQUENCE tag; the bytes written so far become its content.
        byte[] array = new DerValue((byte)48, derOutputStream.toByteArray()).toByteArray();
        if (ECParameters.debug != null) {
           ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[33], array);
        }
        return array;
     }
     catch (IOException ex3) {
        final IOException ex4 = new IOException(ECParameters.strings[3] + ex3.getMessage(), ex3);
        if (ECParameters.debug != null) {
           ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[33], ex3);
           ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[33], ex4);
           ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[33]);
        }
        throw ex4;
     }
   }

   /**
    * The format argument appears only in the trace; every format yields the same bytes as
    * engineGetEncoded().
    */
   @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
      byte[] array = null;
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[33], format);
         ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[33], ECParameters.strings[20] + format + ECParameters.strings[72]);
      }
      array = this.engineGetEncoded();
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[33], array);
      }
      return array;
   }

   /**
    * The test is isAssignableFrom on the requested class, so asking for AlgorithmParameterSpec
    * itself also matches the first branch and returns the full ECParameterSpec.
    */
   @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> clazz) throws InvalidParameterSpecException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[19], clazz);
      }
      // A null class is rejected before any isAssignableFrom call is made on it.
      if (clazz == null) {
         final NullPointerException ex = new NullPointerException(ECParameters.strings[62]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[27], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[27]);
         }
         throw ex;
      }
      if (clazz.isAssignableFrom(ECParameterSpec.class)) {
         // A new spec is built on each call from the current fields, so a later engineInit
         // replaces the fields without changing specs already returned.
         final ECParameterSpec ecParameterSpec = new ECParameterSpec(curve, generator, order, cofactor);
         if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[27], ecParameterSpec);
         }
         return (T)clazz.cast(ecParameterSpec);
      }
      if (clazz.isAssignableFrom(ECGenParameterSpec.class)) {
         if (ECParameters.debug != null) {
            ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.strings[16], ECParameters.strings[27], ECParameters.strings[49]);
         }
         final ECParameterSpec ecParameterSpec2 = new ECParameterSpec(curve, generator, order, cofactor);
         if (ECParameters.debug != null) {
            ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.strings[35], ECParameters.strings[27], ECParameters.strings[15] + ecParameterSpec2);
         }
         // The returned ECGenParameterSpec carries only this name, so it describes these
         // parameters only as far as ECNamedCurve.getParameterSpec maps the name back to them.
         final String curveName = ECNamedCurve.getCurveName(ecParameterSpec2);
         if (ECParameters.debug != null) {
            ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.strings[35], ECParameters.strings[27], ECParameters.strings[17] + curveName);
         }
         final ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(curveName);
         if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_PUBLIC, ECParameters.strings[35], ECParameters.strings[27], ecGenParameterSpec);
         }
         return (T)clazz.cast(ecGenParameterSpec);
      }
      // Any requested class matching neither branch ends here.
      final InvalidParameterSpecException ex2 = new InvalidParameterSpecException(ECParameters.strings[2]);
      if (ECParameters.debug != null) {
         ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[27], ex2);
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[27]);
      }
      throw ex2;
   }

   /**
    * Accepts either full explicit parameters or a curve name; a name is resolved here, so the
    * fields always hold explicit values and the name itself is not kept.
    */
   @Override
    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5], algorithmParameterSpec);
      }
      // A null argument fails both instanceof tests and is reported here as
      // InvalidParameterSpecException.
      if (!(algorithmParameterSpec instanceof ECParameterSpec) && !(algorithmParameterSpec instanceof ECGenParameterSpec)) {
         final InvalidParameterSpecException ex = new InvalidParameterSpecException(ECParameters.strings[45]);
         if (ECParameters.debug != null) {
            ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ECParameters.strings[8]);
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
         }
         throw ex;
      }
      ECParameterSpec ecParameterSpec = null;
      if (algorithmParameterSpec instanceof ECParameterSpec) {
         ecParameterSpec = (ECParameterSpec)algorithmParameterSpec;
      }
      else {
         final String name = ((ECGenParameterSpec)algorithmParameterSpec).getName();
         ecParameterSpec = ECNamedCurve.getParameterSpec(name);
         // An unknown name throws before any field is touched, so the previous parameters remain.
         if (ecParameterSpec == null) {
            final InvalidParameterSpecException ex2 = new InvalidParameterSpecException(ECParameters.strings[31] + name);
            if (ECParameters.debug != null) {
               ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex2);
               ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
            }
            throw ex2;
         }
      }
      // All four fields are assigned together only after every check has passed, so a failed init
      // leaves the earlier state intact.
      this.curve = ecParameterSpec.getCurve();
      this.generator = ecParameterSpec.getGenerator();
      this.order = ecParameterSpec.getOrder();
      this.cofactor = ecParameterSpec.getCofactor();
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
      }
   }

   /**
    * The tag of the first DER value picks the path: 48 for an explicit SEQUENCE, 6 for a
    * named-curve OID.
    */
   @Override
    protected void engineInit(byte[] array) throws IOException {
      ECParameterSpec spec = null;
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5], array);
      }
      // Null input is reported as NullPointerException before parsing, and it is not wrapped as an
      // IOException.
      if (array == null) {
         final NullPointerException ex = new NullPointerException(ECParameters.strings[70]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
         }
         throw ex;
      }
      try {
         // Only the first DER value is read; any bytes after it are not examined.
         final DerValue derValue = new DerInputStream(array).getDerValue();
         if (derValue.getTag() == 48) {
            final DerInputStream data = derValue.getData();
            final BigInteger integer = data.getInteger();
            // The field is decoded first because decodeCurve and decodePoint both need it; the
            // components are read in the same order engineGetEncoded wrote them.
            final ECFieldFp field = decodeField(data.getDerValue());
            final EllipticCurve decodedCurve = decodeCurve(data.getDerValue(), field);
            final ECPoint point = decodePoint(data.getOctetString(), decodedCurve);
            final BigInteger bigInteger = data.getBigInteger();
            // The cofactor is optional and is read only if bytes remain after the order.
            boolean hasCofactor = false;
            int intValue = 0;
            if (data.available() != 0) {
               hasCofactor = true;
               intValue = data.getInteger().intValue();
            }
            // Example without a cofactor: p = 23 gives a floor square root of 4, then 23 + 2*(4+1)
            // + 1 = 34, and with order 29 the integer division yields cofactor 1.
            if (hasCofactor) {
               spec = new ECParameterSpec(decodedCurve, point, bigInteger, intValue);
            }
            else {
               // no cofactor given: floor((sqrt(p) + 1)^2 / n), from the Hasse bound
               spec = new ECParameterSpec(decodedCurve, point, bigInteger, field.getP()
                  .add(field.getP().sqrt().add(BigInteger.ONE).shiftLeft(1)).add(BigInteger.ONE).divide(bigInteger).intValue());
            }
         }
         else {
            // Tag 6 is OBJECT IDENTIFIER; any tag other than 48 or 6 is neither accepted form.
            if (derValue.getTag() != 6) {
               final IOException ex2 = new IOException(ECParameters.strings[9]);
               if (ECParameters.debug != null) {
                  ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex2);
                  ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
               }
               throw ex2;
            }
            // The OID's dotted string is the lookup key passed to ECNamedCurve.
            spec = ECNamedCurve.getParameterSpec(derValue.getOID().toString());
            if (spec == null) {
               final IOException ex3 = new IOException(ECParameters.strings[45]);
               if (ECParameters.debug != null) {
                  ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex3);
                  ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
               }
               throw ex3;
            }
         }
      }
      catch (IOException ex4) {
         // Every IOException above is wrapped once more, including those already wrapped inside
         // decodeField or decodeCurve, so cause chains can run several levels deep.
         final IOException ex5 = new IOException(ECParameters.strings[60], ex4);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex4);
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ex5);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
         }
         throw ex5;
      }
      // Reached only with a non-null spec, since every failing path above throws.
      this.curve = spec.getCurve();
      this.generator = spec.getGenerator();
      this.order = spec.getOrder();
      this.cofactor = spec.getCofactor();
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
      }
   }

    /**
     * The format string is only traced; decoding is exactly that of engineInit(byte[]).
     */
    @Override
    protected void engineInit(final byte[] array, final String s) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[39], array, s);
         ECParameters.debug.text(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[5], ECParameters.strings[67] + s + ECParameters.strings[68]);
      }
      this.engineInit(array);
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[5]);
      }
   }

    /**
     * Reads every field, so it needs a prior engineInit; the labels come from the string table and
     * the text ends in a newline.
     */
    @Override
    protected String engineToString() {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[29]);
      }
      final String string = ECParameters.strings[55] + this.curve.getA() + ECParameters.strings[1] + this.curve.getB() + ECParameters.strings[0] + this.curve.getField().getFieldSize() + ECParameters.strings[65] + ECPointMath.format(this.generator) + ECParameters.strings[42] + this.order.toString() + ECParameters.strings[71] + this.cofactor + "\n";
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[69], string);
      }
      return string;
   }
   
   /**
    * Produces the uncompressed point form: a 0x04 byte followed by X and then Y, each left-padded
    * with zeros to the field's byte length.
    */
   static byte[] encodePoint(final ECPoint ecPoint, final EllipticCurve ellipticCurve) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[74], ecPoint, ellipticCurve);
      }
      if (ecPoint == null || ellipticCurve == null) {
         final NullPointerException ex = new NullPointerException(ECParameters.strings[47]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[22], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[22]);
         }
         throw ex;
      }
      // Field size in bits rounded up to whole bytes, for example 256 bits gives 32 and 521 bits
      // gives 66.
      final int n = ellipticCurve.getField().getFieldSize() + 7 >> 3;
      // toByteArray is signed and may prepend a zero byte; stripping it lets a 256-bit X with its
      // top bit set, 33 bytes from toByteArray, fit into 32.
      final byte[] stripLeadingZeros = stripLeadingZeros(ecPoint.getAffineX().toByteArray());
      final byte[] stripLeadingZeros2 = stripLeadingZeros(ecPoint.getAffineY().toByteArray());
      // A coordinate longer than the field's byte length cannot be placed in its slot.
      if (stripLeadingZeros.length > n || stripLeadingZeros2.length > n) {
         final IOException ex2 = new IOException(ECParameters.strings[40]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[22], ex2);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[22]);
         }
         throw ex2;
      }
      // The new array starts zero-filled, so copying each coordinate to the right end of its
      // n-byte slot supplies the padding; for n = 32 the result is 65 bytes.
      final byte[] array = new byte[1 + (n << 1)];
      array[0] = 4;
      // X's slot covers bytes 1 to n; a 31-byte X lands at offset 32 - 31 + 1 = 2, leaving byte 1
      // as padding.
      System.arraycopy(stripLeadingZeros, 0, array, n - stripLeadingZeros.length + 1, stripLeadingZeros.length);
      // Y is right-aligned against the end of the array, filling the last n bytes.
      System.arraycopy(stripLeadingZeros2, 0, array, array.length - stripLeadingZeros2.length, stripLeadingZeros2.length);
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[22], array);
      }
      return array;
   }
   
   /**
    * Inverse of encodePoint: only the uncompressed form is accepted, and its length must be
    * exactly 2n + 1 for the curve's byte length n.
    */
   static ECPoint decodePoint(final byte[] array, final EllipticCurve ellipticCurve) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[48], array, ellipticCurve);
      }
      if (array == null || ellipticCurve == null) {
         final NullPointerException ex = new NullPointerException(ECParameters.strings[58]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[25], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[25]);
         }
         throw ex;
      }
      // Empty input and any leading byte other than 4, such as a compressed-point prefix, are
      // rejected.
      if (array.length == 0 || array[0] != 4) {
         final IOException ex2 = new IOException(ECParameters.strings[26]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[25], ex2);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[25]);
         }
         throw ex2;
      }
      final int n = ellipticCurve.getField().getFieldSize() + 7 >> 3;
      // For a 256-bit field only 65 bytes pass; shorter, unpadded coordinates are refused rather
      // than realigned.
      if (array.length != n * 2 + 1) {
         final IOException ex3 = new IOException(ECParameters.strings[66]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[25], ex3);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[25]);
         }
         throw ex3;
      }
      final byte[] array2 = new byte[n];
      final byte[] array3 = new byte[n];
      System.arraycopy(array, 1, array2, 0, n);
      System.arraycopy(array, n + 1, array3, 0, n);
      // Signum 1 reads each slot as an unsigned magnitude, so a first byte with its high bit set
      // does not make a coordinate negative.
      final ECPoint ecPoint = new ECPoint(new BigInteger(1, array2), new BigInteger(1, array3));
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[25], ecPoint);
      }
      return ecPoint;
   }

   /**
    * Removes leading zero bytes but keeps at least the last byte, so zero stays a single zero
    * byte; returns the input array itself when nothing is stripped, and null for null.
    */
   private static byte[] stripLeadingZeros(byte[] bp) {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[18], bp);
      }
      if (bp == null) {
         if (ECParameters.debug != null) {
            ECParameters.debug.text(8192L, ECParameters.className, ECParameters.strings[52], ECParameters.strings[56]);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[52], null);
         }
         return null;
      }
      int i = 0;
      // For {0, 0, 5} the loop stops at i = 2 and yields {5}; for {0} it never runs, because only
      // the first length - 1 bytes are examined.
      while (i < bp.length - 1 && bp[i] == 0) {
         ++i;
      }
      // No copy is made here; both callers in this class pass fresh toByteArray results.
      if (i == 0) {
         if (ECParameters.debug != null) {
            ECParameters.debug.text(8192L, ECParameters.className, ECParameters.strings[52], ECParameters.strings[43]);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[52], bp);
         }
         return bp;
      }
      final byte[] array = new byte[bp.length - i];
      System.arraycopy(bp, i, array, 0, array.length);
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[52], array);
      }
      return array;
   }

   /**
    * Writes a SEQUENCE holding a and b as OCTET STRINGs of minimal unsigned bytes, plus the seed
    * as a BIT STRING when present; decodeCurve reads the same layout.
    */
   private static DerValue encodeCurve(final EllipticCurve ellipticCurve) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[13], ellipticCurve);
      }
      if (ellipticCurve == null) {
         final NullPointerException ex = new NullPointerException(ECParameters.strings[7]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[41], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[41]);
         }
         throw ex;
      }
      try {
         // The coefficients are not padded to the field size, which decodeCurve accepts because it
         // reads them as unsigned magnitudes of any length.
         final byte[] stripLeadingZeros = stripLeadingZeros(ellipticCurve.getA().toByteArray());
         final byte[] stripLeadingZeros2 = stripLeadingZeros(ellipticCurve.getB().toByteArray());
         final byte[] seed = ellipticCurve.getSeed();
         final DerOutputStream derOutputStream = new DerOutputStream();
         derOutputStream.putOctetString(stripLeadingZeros);
         derOutputStream.putOctetString(stripLeadingZeros2);
         // With no seed nothing is written, and decodeCurve detects the absence by finding no
         // bytes left.
         if (seed != null) {
            derOutputStream.putBitString(seed);
         }
         DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
         if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[41], derValue);
         }
         return derValue;
      }
      catch (IOException ex2) {
         final IOException ex3 = new IOException(ECParameters.strings[37] + ex2.getMessage(), ex2);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[41], ex2);
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[41], ex3);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[41]);
         }
         throw ex3;
      }
   }

   /**
    * The field comes from the caller because the curve SEQUENCE carries only the coefficients and
    * the optional seed.
    */
   private static EllipticCurve decodeCurve(final DerValue derValue, final ECField ecField) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[28], derValue, ecField);
      }
      if (derValue == null || ecField == null) {
         final NullPointerException obj = new NullPointerException(ECParameters.strings[6]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[73], obj);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[73]);
         }
         throw obj;
      }
      try {
         // This IOException is raised inside the try, so the catch below wraps it with its
         // prefixed message.
         if (derValue.getTag() != 48) {
            final IOException obj2 = new IOException(ECParameters.strings[59]);
            if (ECParameters.debug != null) {
               ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[73], obj2);
               ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[73]);
            }
            throw obj2;
         }
         final DerInputStream data = derValue.getData();
         final BigInteger integer = new BigInteger(1, data.getOctetString());
         final BigInteger integer2 = new BigInteger(1, data.getOctetString());
         byte[] bitString = null;
         if (data.available() != 0) {
            bitString = data.getBitString();
         }
         EllipticCurve ellipticCurve;
         // The seed constructor is used only when a BIT STRING was present, so a missing seed
         // stays null on the resulting curve.
         if (bitString == null) {
            ellipticCurve = new EllipticCurve(ecField, integer, integer2);
         }
         else {
            ellipticCurve = new EllipticCurve(ecField, integer, integer2, bitString);
         }
         if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[73], ellipticCurve);
         }
         return ellipticCurve;
      }
      catch (IOException obj3) {
         final IOException obj4 = new IOException(ECParameters.strings[53] + obj3.getMessage(), obj3);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[73], obj3);
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[73], obj4);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[73]);
         }
         throw obj4;
      }
   }
   /**
    * Writes a SEQUENCE of an identifier and p, where the identifier is built the same way
    * decodeField builds the one it compares against; the two constructions must stay identical.
    */
   private static DerValue encodeField(ECFieldFp fieldFp) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[36], fieldFp);
      }
      if (fieldFp == null) {
         NullPointerException ex = new NullPointerException(ECParameters.strings[12]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[4], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[4]);
         }
         throw ex;
      }
      try {
         final ObjectIdentifier objectIdentifier = new ObjectIdentifier(new int[0]);
         final BigInteger p = fieldFp.getP();
         final DerOutputStream derOutputStream = new DerOutputStream();
         derOutputStream.putOID(objectIdentifier);
         // The prime p is the only value an ECFieldFp needs.
         derOutputStream.putInteger(p);
         DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
         if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[4], derValue);
         }
         return derValue;
      }
      catch (IOException ex2) {
         final IOException ex3 = new IOException(ECParameters.strings[50] + ex2.getMessage(), ex2);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[4], ex2);
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[4], ex3);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[4]);
         }
         throw ex3;
      }
   }

   private static ECFieldFp decodeField(final DerValue derValue) throws IOException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[57], derValue);
      }
      if (derValue == null) {
         final NullPointerException ex = new NullPointerException(ECParameters.strings[11]);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[46], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[46]);
         }
         throw ex;
      }
      // Built the same way as in encodeField, so only fieldIDs carrying that identifier are
      // accepted below.
      final ObjectIdentifier obj = new ObjectIdentifier(new int[0]);
      try {
         if (derValue.getTag() != 48) {
            final IOException obj2 = new IOException(ECParameters.strings[21]);
            if (ECParameters.debug != null) {
               ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[46], obj2);
               ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[46]);
            }
            throw obj2;
         }
         final DerInputStream data = derValue.getData();
         // Any other identifier is refused, which limits decoding to the prime-field layout
         // written by encodeField.
         if (!data.getOID().equals(obj)) {
            final IOException obj3 = new IOException(ECParameters.strings[30]);
            if (ECParameters.debug != null) {
               ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[46], obj3);
               ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[46]);
            }
            throw obj3;
         }
         // ECFieldFp rejects a non-positive p with IllegalArgumentException, which this catch does
         // not handle.
         final BigInteger integer = data.getInteger();
         final ECFieldFp ecFieldFp = new ECFieldFp(integer);
         if (ECParameters.debug != null) {
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[46], ecFieldFp);
         }
         return ecFieldFp;
      }
      catch (IOException obj4) {
         final IOException obj5 = new IOException(ECParameters.strings[38] + obj4.getMessage(), obj4);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[46], obj4);
            ECParameters.debug.exception(8192L, ECParameters.className, ECParameters.strings[46], obj5);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[46]);
         }
         throw obj5;
      }
   }

   /**
    * Looks up an AlgorithmParameters instance by the algorithm and provider names held in the
    * string table and initializes it with the spec; an InvalidParameterSpecException from init
    * propagates unchanged.
    */
   static AlgorithmParameters toAlgorithmParameters(final ECParameterSpec ecParameterSpec) throws InvalidParameterSpecException {
      if (ECParameters.debug != null) {
         ECParameters.debug.entry(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[14], ecParameterSpec);
      }
      AlgorithmParameters instance = null;
      try {
         instance = AlgorithmParameters.getInstance(ECParameters.strings[64], ECParameters.strings[44]);
         instance.init(ecParameterSpec);
      }
      catch (NoSuchAlgorithmException cause) {
         final RuntimeException ex = new RuntimeException(ECParameters.strings[23], cause);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[10], cause);
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[10], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[10]);
         }
         throw ex;
      }
      catch (NoSuchProviderException cause2) {
         final RuntimeException ex = new RuntimeException(ECParameters.strings[61], cause2);
         if (ECParameters.debug != null) {
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[10], cause2);
            ECParameters.debug.exception(Debug.TYPE_PUBLIC, ECParameters.className, ECParameters.strings[10], ex);
            ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[10]);
         }
         throw ex;
      }
      if (ECParameters.debug != null) {
         ECParameters.debug.exit(Debug.TYPE_FINE, ECParameters.className, ECParameters.strings[10], instance);
      }
      return instance;
   }
    static {
     // Decodes the string table from two blobs of length-prefixed, XOR-masked chunks, each blob with its own key
     final String[] decoded = new String[75];
     int count = 0;
     String blob = "";
     int blobLength = "".length();
     // Only the first chunk's length is fixed here; every later length is read from the blob
     // itself.
     char chunkLength = '\t';
     // Starts at -1 because the loop increments it past the length character before taking each
     // chunk.
     int position = -1;
     int key = 28;
     boolean secondBlob = false;
     while (true) {
        ++position;
        final char[] chars = blob.substring(position, position + chunkLength).toCharArray();
        int index = 0;
        do {
           int mask;
           // The mask cycles with period 7 over the character's index within the chunk and is
           // combined with the current blob's key.
           switch (index % 7) {
              case 0: {
                 mask = 86;
                 break;
              }
              case 1: {
                 mask = 69;
                 break;
              }
              case 2: {
                 mask = 58;
                 break;
              }
              case 3: {
                 mask = 23;
                 break;
              }
              case 4: {
                 mask = 94;
                 break;
              }
              case 5: {
                 mask = 51;
                 break;
              }
              default: {
                 mask = 105;
                 break;
              }
           }
           chars[index] = (char)(chars[index] ^ (key ^ mask));
           ++index;
        } while (index < chars.length);
        // Interning lets equal entries share one instance; count fills the table in chunk order.
        decoded[count++] = new String(chars).intern();
        // After a chunk, position points at the next length character if the current blob has
        // more.
        if ((position += chunkLength) < blobLength) {
           chunkLength = blob.charAt(position);
           continue;
        }
        // Stops once the second blob is also used up.
        if (secondBlob) {
           break;
        }
        // Switches to the second blob with its own first-chunk length and key, resetting position
        // to -1 as before.
        blob = "";
        blobLength = "".length();
        chunkLength = '\u0013';
        position = -1;
        key = 103;
        secondBlob = true;
     }
     // The table must be assigned before the next two lines, which take the trace channel name and
     // the class label from it.
     strings = decoded;
     debug = Debug.getInstance(strings[32]);
     className = strings[34];
  }
}
