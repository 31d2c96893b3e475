/*
 * Represents PBES2 password-based encryption parameters for a Java security provider: a PBKDF2
 * salt, iteration count, key length and PRF, plus an AES-128-CBC cipher and its IV. Parameters
 * arrive in one of three ways: from an algorithm name parsed by the constructor, from a
 * PBEParameterSpec through engineInit, or from a DER encoding read by engineInit(byte[]) with the
 * parseKdfParams and parseCipherParams helpers. engineGetEncoded writes the same nested DER layout
 * that engineInit(byte[]) reads, so an encoding can be read back. Instance fields carry the state
 * between these calls, and two nested subclasses supply the concrete constructors. Diagnostic text
 * comes from string tables filled in static initializers.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

//
// Abstract base class for PBES2 parameters.
//
abstract class PBES2Parameters
                       extends AlgorithmParametersSpi
{
// Variables.

private static com.ibm.misc.Debug debug;

/**
 * Class name passed to every debug call; the nested subclasses append their own suffix to it for
 * their constructor traces.
 */
private static String debugClassName;

//
// OIDs:
//

// pbkdf2-params ::= SEQUENCE {
//         salt CHOICE {
//           specified OCTET STRING,
//           otherSource AlgorithmIdentifier {{PBKDF2-SaltSources}}
//         },
//         iterationCount INTEGER (1..MAX),
//         keyLength INTEGER (1..MAX) OPTIONAL,
//         prf AlgorithmIdentifier {{PBKDF2-PRFs}} DEFAULT algid-hmacWithSHA1
//       }

private static final int [] pbkdf2OidBytes = {};

private static final int [] pbes2OidBytes = {};

private static final int [] hmacSha1OidBytes = {};

private static final int [] hmacSha224OidBytes = {};

private static final int [] hmacSha256OidBytes = {};

private static final int [] hmacSha384OidBytes = {};

private static final int [] hmacSha512OidBytes = {};

private static final int [] aes128CbcOidBytes = {};

// Static variables.

private static ObjectIdentifier pbkdf2Oid;
/**
 * These OID fields are built from the int arrays in the second static initializer; if a
 * construction throws IOException, that field and all fields after it stay null.
 */
private static ObjectIdentifier pbes2Oid;
private static ObjectIdentifier hmacSha1Oid;
private static ObjectIdentifier hmacSha224Oid;
private static ObjectIdentifier hmacSha256Oid;
private static ObjectIdentifier hmacSha384Oid;
private static ObjectIdentifier hmacSha512Oid;
private static ObjectIdentifier aes128CbcOid;

/**
 * Set from the constructor argument, or rebuilt from the decoded KDF and cipher names in
 * engineInit(byte[]); engineToString returns it, so it is null for General until a DER init.
 */
private String	 algorithmName = null;
/**
 * Copied from the PBEParameterSpec, or taken from the decoded OCTET STRING salt.
 */
private byte []	 salt          = null;
private int	    iterationCount = 0;

/**
 * Inner parameter spec. engineGetEncoded needs an IvParameterSpec here, which parseCipherParams
 * sets and engineInit(AlgorithmParameterSpec) may supply.
 */
private AlgorithmParameterSpec paramSpec = null;
/**
 * Defaults to the HMAC-SHA1 OID, which the static initializers set before any instance exists; the
 * constructor or parseKdfParams may replace it.
 */
private ObjectIdentifier prfOid    = hmacSha1Oid;
/**
 * Stays null until the constructor accepts a cipher or parseCipherParams reads one;
 * engineGetEncoded checks it before writing the IV.
 */
private ObjectIdentifier cipherOid = null;
/**
 * Key size in bits, -1 while unknown; engineGetEncoded writes keySize / 8, so 128 becomes 16 and
 * -1 truncates to 0.
 */
private int keySize                = -1;

// Strings.

private final static String [] decodedStrings;

// Static initializer for the class.

static {
  // The table has 56 slots filled by two decodeStrings calls; the second starts at the index the
  // first returns, so the two runs fill consecutive slots.
  String [] strings = new String [56];
  int count = decodeStrings ("", (char) 10, 41,
    new int [] { 67, 98, 82, 39, 55, 124, 59 }, strings, 0);
  decodeStrings ("", (char) 54, 63,
    new int [] { 67, 98, 82, 39, 55, 124, 59 }, strings, count);
  decodedStrings = strings;

  // When getInstance yields null, debugging is off; every debug call in the class is guarded by a
  // null check for this reason.
  debug = com.ibm.misc.Debug.getInstance (decodedStrings [36]);
  debugClassName = decodedStrings [22];
}

// OIDs.
static
{
  // The OID fields must be built before any constructor or engine method compares against them; an
  // IOException here is swallowed.
  try
  {
    pbkdf2Oid      = new ObjectIdentifier (pbkdf2OidBytes);
    pbes2Oid       = new ObjectIdentifier (pbes2OidBytes);
    hmacSha1Oid    = new ObjectIdentifier (hmacSha1OidBytes);
    hmacSha224Oid  = new ObjectIdentifier (hmacSha224OidBytes);
    hmacSha256Oid  = new ObjectIdentifier (hmacSha256OidBytes);
    hmacSha384Oid  = new ObjectIdentifier (hmacSha384OidBytes);
    hmacSha512Oid  = new ObjectIdentifier (hmacSha512OidBytes);
    aes128CbcOid   = new ObjectIdentifier (aes128CbcOidBytes);
  }
  catch (IOException iOException)
  {
// Nothing to do.
  }
}

//
// Decodes the fragments of an encoded string into the target array, starting at the given index,
// and returns the next free index. Every fragment after the first is preceded by its length.
//
private static int decodeStrings (String encodedString, char firstLength,
  int key, int [] mask, String [] target, int index)
  {
    // Walks the encoded string fragment by fragment. The first length comes from the caller, and
    // each later length is read from the character just before its fragment.
    int offset = 0;
    int fragmentLength = firstLength;

    while (true)
    {
      // Cuts out the current fragment. Every fragment needs at least one character, because the
      // do-while below touches index 0 before it tests the length.
      char [] stringChars = encodedString.substring (offset,
        offset + fragmentLength).toCharArray ();
      int i = 0;
      do
      {
        // Each character is XORed with the key combined with a mask entry chosen cyclically; with
        // a mask of seven entries, character 9 uses mask[9 % 7], that is mask[2].
        stringChars [i] = (char) (stringChars [i] ^ (key ^ mask [i % mask.length]));
        i++;
      }
      while (i < stringChars.length);
      // Each decoded fragment fills the next slot of target; interning lets equal names share one
      // String instance.
      target [index++] = new String (stringChars).intern ();

      offset += fragmentLength;
      // Decoding stops once the offset reaches the end of the string, and the returned index is
      // the first unused slot.
      if (offset >= encodedString.length ())
        return index;
      // The length prefix is the numeric value of a single char, so a char with value 5 announces
      // a five-character fragment; the offset then moves past the prefix.
      fragmentLength = encodedString.charAt (offset);
      offset++;
    }
  }

//
// Constructor for the class.
//
PBES2Parameters ()
  { }

//
// Constructor for the class.
//
protected PBES2Parameters (String algName) throws NoSuchAlgorithmException
  {
    // Parses the algorithm name into a PRF OID, cipher OID and key size, and throws
    // NoSuchAlgorithmException for any part it cannot map.
    if (debug != null)
      debug.entry (16384L, debugClassName,
        decodedStrings [48], algName);

    algorithmName = algName;

    String prfAlgName;
    String cipherAlgName;
    int index;

    // Names without the expected prefix are rejected at once by the final else branch.
    if (algName.startsWith (decodedStrings [29]))
    {
      // The separator between PRF and cipher is searched for starting at position 8, so a PRF name
      // must occupy at least position 7 before the separator.
      if ((index = algName.indexOf (decodedStrings [8], 8)) > 0)
      {
        // The PRF name runs from position 7 up to the separator; the cipher part starts three
        // characters after the separator's index. With the separator at 15, the PRF is characters
        // 7 to 14 and the cipher part starts at 18.
        prfAlgName    = algName.substring     (7, index);
        cipherAlgName = algName.substring     (index + 3);
        // First form: the key size comes before a marker and the cipher name follows three
        // characters after the marker's index.
        if ((index = cipherAlgName.indexOf (decodedStrings [21]))
          > 0)
        {
          // A non-numeric size makes parseInt throw NumberFormatException, an unchecked exception
          // rather than NoSuchAlgorithmException.
          keySize = Integer.parseInt (
            cipherAlgName.substring     (0, index));
          cipherAlgName = cipherAlgName.substring     (index + 3);
        }
        else if ((index = cipherAlgName.indexOf ('_')) > 0)
        {
          // Second form: the size follows an underscore and ends at a slash or at the end of the
          // string, so "ABC_128/CBC" gives keySize 128 and cipher name "ABC".
          int separatorIndex = cipherAlgName.indexOf ('/', index + 1);
          if (separatorIndex > 0)
            keySize = Integer.parseInt (
              cipherAlgName.substring (index + 1, separatorIndex));
          else keySize = Integer.parseInt (
            cipherAlgName.substring (index + 1));
          cipherAlgName = cipherAlgName.substring (0, index);
        }

//
// PRF algorithm:
//

        if (prfAlgName.equals (decodedStrings [31]))
          prfOid = hmacSha1Oid;
        else if (prfAlgName.equals (decodedStrings [1]))
          prfOid = hmacSha224Oid;
        else if (prfAlgName.equals (decodedStrings [3]))
          prfOid = hmacSha256Oid;
        else if (prfAlgName.equals (decodedStrings [35]))
          prfOid = hmacSha384Oid;
        else if (prfAlgName.equals (decodedStrings [52]))
          prfOid = hmacSha512Oid;
        else
        {
          // A PRF name outside the five HMAC variants ends construction with this exception.
          NoSuchAlgorithmException noSuchAlgorithmException =
            new NoSuchAlgorithmException (decodedStrings [13] +
            prfAlgName);

          if (debug != null)
          {
            debug.text (16384L, debugClassName,
              decodedStrings [2], decodedStrings [13] +
              prfAlgName);
            debug.exception (16384L, debugClassName,
              decodedStrings [2], noSuchAlgorithmException);
          }

          throw noSuchAlgorithmException;
        }

//
// Cipher algorithm:
//

        if (cipherAlgName.equals (decodedStrings [27]))
        {
          // Only 128 is accepted, which maps to the AES-128-CBC OID; a name that gave no size
          // leaves keySize at -1 and lands in the default branch.
          switch (keySize)
          {
            case   128: { cipherOid = aes128CbcOid;   break; }
            default   :
            {
              NoSuchAlgorithmException noSuchAlgorithmException =
                new NoSuchAlgorithmException (decodedStrings [23] + keySize +
                decodedStrings [25] + cipherAlgName);

              if (debug != null)
              {
                debug.text (16384L, debugClassName,
                  decodedStrings [2], decodedStrings [45] +
                    keySize + decodedStrings [38] +
                    cipherAlgName);
                debug.exception (16384L, debugClassName,
                  decodedStrings [2], noSuchAlgorithmException);
              }

              throw noSuchAlgorithmException;
            }
          }
        }
        else
        {
          // Any cipher name other than the one matched above is rejected here.
          NoSuchAlgorithmException noSuchAlgorithmException =
            new NoSuchAlgorithmException (decodedStrings [45] +
              cipherAlgName);

          if (debug != null)
          {
            debug.text (16384L, debugClassName,
              decodedStrings [2], decodedStrings [45] +
              cipherAlgName);
            debug.exception (16384L, debugClassName,
              decodedStrings [2], noSuchAlgorithmException);
          }

          throw noSuchAlgorithmException;
        }
      }
      else
      {
        // The prefix matched but no separator was found at or after position 8.
        NoSuchAlgorithmException noSuchAlgorithmException =
          new NoSuchAlgorithmException (decodedStrings [10] + algName);

        if (debug != null)
        {
          debug.text (16384L, debugClassName,
            decodedStrings [2], decodedStrings [13] +
              algName);
          debug.exception (16384L, debugClassName,
            decodedStrings [2], noSuchAlgorithmException);
        }

        throw noSuchAlgorithmException;
      }
    }
    else
    {
      // The name lacks the required prefix.
      NoSuchAlgorithmException noSuchAlgorithmException =
        new NoSuchAlgorithmException (decodedStrings [10] + algName);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [2], decodedStrings [13] + algName);
        debug.exception (16384L, debugClassName,
          decodedStrings [2], noSuchAlgorithmException);
      }

      throw noSuchAlgorithmException;
    }

    // Only reached when every part of the name mapped, so an exit trace means a fully configured
    // instance.
    if (debug != null)
      debug.exit (16384L, debugClassName,
        decodedStrings [2]);
  }

//////////////////////////////////////////////////////////////////////
//
// Interface abstract method implementations:
//
//////////////////////////////////////////////////////////////////////

//
// Interface abstract method implementation.
//
protected void engineInit (AlgorithmParameterSpec paramSpec)
  throws InvalidParameterSpecException
  {
    if (debug != null)
      debug.entry (16384L, debugClassName,
        decodedStrings [53], paramSpec);

    // Only a PBEParameterSpec is accepted; a null argument also fails the instanceof test and
    // throws.
    if (!(paramSpec instanceof PBEParameterSpec))
    {
      InvalidParameterSpecException invalidParameterSpecException =
        new InvalidParameterSpecException (decodedStrings [39]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [11], decodedStrings [40]);
        debug.exception (16384L, debugClassName,
          decodedStrings [11], invalidParameterSpecException);
      }

      throw invalidParameterSpecException;
    }

    // Only salt, iteration count and inner spec come from the spec. The PRF, cipher and key size
    // stay as the constructor set them, and the inner spec may be null, which engineGetEncoded
    // refuses.
    this.salt           = ((PBEParameterSpec) paramSpec).getSalt           ().clone ();
    this.iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount ();
    this.paramSpec        = ((PBEParameterSpec) paramSpec).getParameterSpec ();

    if (debug != null)
      debug.exit (16384L, debugClassName,
        decodedStrings [11]);
  }

//
// Interface abstract method implementation.
//
protected void engineInit (byte [] bytes)
  throws IOException
  {
// Declarations.

    DerValue derValue;

    String kdfAlgName;
    String cipherAlgName;

    if (debug != null)
      debug.entry (16384L, debugClassName,
        decodedStrings [11]);

// Code.

    derValue = new DerValue (bytes);

    // Expects an outer SEQUENCE whose first element is the PBES2 OID and whose second is the
    // parameters SEQUENCE; tag 0x30 is the DER SEQUENCE tag.
    if (derValue.getTag () != 0x30)
    {
      IOException iOException =
        new IOException (decodedStrings [9]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [11], decodedStrings [9]);
        debug.exception (16384L, debugClassName,
          decodedStrings [11], iOException);
      }

      throw iOException;
    }

    // The OID is read first from the outer sequence's contents, and the following reads pick up
    // the elements after it.
    if (!pbes2Oid.equals (derValue.getData ().getOID ()))
    {
      IOException iOException =
        new IOException (decodedStrings [7]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [11], decodedStrings [44]);
        debug.exception (16384L, debugClassName,
          decodedStrings [11], iOException);
      }

      throw iOException;
    }

    if (derValue.getTag () != 0x30)
    {
      IOException iOException =
        new IOException (decodedStrings [9]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [11], decodedStrings [9]);
        debug.exception (16384L, debugClassName,
          decodedStrings [11], iOException);
      }

      throw iOException;
    }

    // The next element is the PBES2-params SEQUENCE holding the key-derivation and encryption
    // algorithm identifiers, in that order.
    DerValue pbes2Params = derValue.getData ().getDerValue ();

    if (pbes2Params.getTag () != 0x30)
    {
      IOException iOException =
        new IOException (decodedStrings [9]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [11], decodedStrings [9]);
        debug.exception (16384L, debugClassName,
          decodedStrings [11], iOException);
      }

      throw iOException;
    }

    // The first inner element is the key-derivation AlgorithmIdentifier; parsing it sets salt,
    // iterationCount, keySize and prfOid.
    kdfAlgName = parseKdfParams (pbes2Params.getData ().getDerValue ());

    if (pbes2Params.getTag () != 0x30)
    {
      IOException iOException =
        new IOException (decodedStrings [9]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [11], decodedStrings [9]);
        debug.exception (16384L, debugClassName,
          decodedStrings [11], iOException);
      }

      throw iOException;
    }

    // The second inner element is the encryption scheme; parsing it sets cipherOid, paramSpec and
    // keySize.
    cipherAlgName = parseCipherParams (pbes2Params.getData ().getDerValue ());

    // The name is rebuilt from the parsed PRF and cipher names, so it reflects the encoding rather
    // than the constructor argument.
    algorithmName = decodedStrings [41] + kdfAlgName +
      decodedStrings [47] + cipherAlgName;

    if (debug != null)
      debug.exit (16384L,
        debugClassName, decodedStrings [11]);
  }

//
// Helper methods:
//

private String parseKdfParams (DerValue derValue)
  throws IOException
  {

// Return value.

    String algName;

// Declarations.

    DerValue derValuePBKDF2;
    DerValue derValueSalt;
    DerValue derValuePrf;

    if (debug != null)
      debug.entry (16384L, debugClassName,
        decodedStrings [34]);

// Code.

    algName = decodedStrings [43];
    // The OID is read from the identifier's contents before its own tag is checked; a KDF other
    // than PBKDF2 is rejected.
    if (!pbkdf2Oid.equals (derValue.getData ().getOID ()))
    {
      IOException iOException =
        new IOException (decodedStrings [26]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [5], decodedStrings [33]);
        debug.exception (16384L, debugClassName,
          decodedStrings [5], iOException);
      }

      throw iOException;
    }

    if (derValue.getTag () != 0x30)
    {
      IOException iOException =
        new IOException (decodedStrings [54]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
           decodedStrings [5], decodedStrings [9]);
        debug.exception (16384L, debugClassName,
          decodedStrings [5], iOException);
      }

      throw iOException;
    }

    // The PBKDF2 parameters follow the OID as a SEQUENCE of salt, iteration count, optional key
    // length and optional PRF.
    derValuePBKDF2 = derValue.getData ().getDerValue ();
    if (derValuePBKDF2.getTag () != 0x30)
    {
      IOException iOException =
        new IOException (decodedStrings [9]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [5], decodedStrings [9]);
        debug.exception (16384L, debugClassName,
          decodedStrings [5], iOException);
      }

      throw iOException;
    }

    derValueSalt = derValuePBKDF2.getData ().getDerValue ();
    // Only the specified salt form, an OCTET STRING with tag 0x04, is supported; the otherSource
    // choice is rejected.
    if (derValueSalt.getTag () == 0x04)
      salt = derValueSalt.getOctetString  ();
    else
    {
      IOException iOException =
        new IOException (decodedStrings [42]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [5], decodedStrings [17]);
        debug.exception (16384L, debugClassName,
          decodedStrings [5], iOException);
      }

      throw iOException;
    }

    // intValue keeps only the low 32 bits of the INTEGER, so a count above Integer.MAX_VALUE does
    // not survive unchanged.
    iterationCount = derValuePBKDF2.getData ().getInteger ().intValue ();

// Optional key length, given in bytes, then the PRF; without one it is HMAC-SHA1.
    derValueSalt = derValuePBKDF2.getData ().available () == 0 ? null : derValuePBKDF2.getData ().getDerValue ();
    // The variable is reused for the next optional element. An INTEGER (tag 0x02) is the key
    // length in bytes, kept in bits, so 16 becomes 128, and the element after it is then read.
    if (derValueSalt != null && derValueSalt.getTag () == 0x02)
    {
      keySize = derValueSalt.getInteger ().intValue () * 8;
      derValueSalt = derValuePBKDF2.getData ().available () == 0 ? null : derValuePBKDF2.getData ().getDerValue ();
    }

    // A SEQUENCE here is the PRF AlgorithmIdentifier; without one, prfOid keeps its earlier value
    // and the default HMAC-SHA1 name is returned.
    if (derValueSalt != null && derValueSalt.getTag () == 0x30)
    {
      derValuePrf = derValueSalt;
      // prfOid is assigned before it is checked, so for an unknown PRF the field already holds the
      // rejected OID when the exception is thrown.
      prfOid = derValuePrf.getData ().getOID ();
      if (hmacSha1Oid.equals (prfOid))
        algName = decodedStrings [43];
      else if (hmacSha224Oid.equals (prfOid))
        algName = decodedStrings [46];
      else if (hmacSha256Oid.equals (prfOid))
        algName = decodedStrings [16];
      else if (hmacSha384Oid.equals (prfOid))
        algName = decodedStrings [19];
      else if (hmacSha512Oid.equals (prfOid))
        algName = decodedStrings [0];
      else
      {
        IOException iOException =
          new IOException (decodedStrings [49]);

        if (debug != null)
        {
          debug.text (16384L, debugClassName,
            decodedStrings [5], decodedStrings [14]);
          debug.exception (16384L, debugClassName,
            decodedStrings [5], iOException);
        }

        throw iOException;
      }

      // The PRF parameters are optional, but when present they must be a DER NULL, tag 0x05.
      if (derValuePrf.getData ().available () != 0)
      {
        if (derValuePrf.getData ().getDerValue ().getTag () != 0x05)
        {
          IOException iOException =
            new IOException (decodedStrings [6]);

          if (debug != null)
          {
            debug.text (16384L, debugClassName,
              decodedStrings [5], decodedStrings [28]);
            debug.exception (16384L, debugClassName,
              decodedStrings [5], iOException);
          }

          throw iOException;
        }
      }
    }

    if (debug != null)
      debug.exit (16384L, debugClassName,
        decodedStrings [5], algName);

    return algName;
  }

/**
 * Reads the cipher OID and then its OCTET STRING parameter as the IV. Only AES-128-CBC is
 * accepted, and keySize is forced to 128, replacing any key length decoded from the KDF
 * parameters.
 */
private String parseCipherParams (DerValue derValue)
  throws IOException
  {

// Return value.

    String algName;

    if (debug != null)
      debug.entry (16384L, debugClassName,
        decodedStrings [4]);

// Code.

    cipherOid = derValue.getData ().getOID ();
    if (aes128CbcOid.equals (cipherOid))
    {
      algName = decodedStrings [37];
      paramSpec = new IvParameterSpec (derValue.getData ().getOctetString ());
      keySize = 128;
    }
    else
    {
      IOException iOException =
        new IOException (decodedStrings [24]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [30], decodedStrings [32]);
        debug.exception (16384L, debugClassName,
          decodedStrings [30], iOException);
      }

      throw iOException;
    }

    if (debug != null)
      debug.exit (16384L, debugClassName,
        decodedStrings [30], algName);

    return algName;
  }

//////////////////////////////////////////////////////////////////////
//
// Interface abstract method implementations:
//
//////////////////////////////////////////////////////////////////////

//
// Interface abstract method implementation.
//
protected void engineInit (byte[] bytes, String format)
  throws IOException
  {
    // The format argument is ignored; every format is read as DER.
    engineInit (bytes);
  }

/**
 * Answers only requests for PBEParameterSpec or a subtype of it; a request for a supertype such as
 * AlgorithmParameterSpec is rejected, and the inner spec passes through as stored.
 */
@SuppressWarnings("unchecked")
//
// Interface abstract method implementation.
//
protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec (Class <T> algXSpec)
  throws InvalidParameterSpecException
  {
    if (PBEParameterSpec.class.isAssignableFrom (algXSpec))
      return (T) algXSpec.cast (new PBEParameterSpec (salt, iterationCount, paramSpec));

    InvalidParameterSpecException invalidParameterSpecException =
      new InvalidParameterSpecException (decodedStrings [40]);

    if (debug != null)
    {
      debug.text (16384L, debugClassName,
      decodedStrings [18], decodedStrings [40]);
      debug.exception (16384L, debugClassName,
        decodedStrings [51], invalidParameterSpecException);
    }

    throw invalidParameterSpecException;
  }

//
// Interface abstract method implementation.
//
protected byte [] engineGetEncoded ()
  throws IOException
  {

// Return value.

    byte [] bytes;

// Declarations.

    DerOutputStream derOutputStream;
    DerOutputStream derOutputStreamInnerSeq1;
    DerOutputStream derOutputStreamInnerSeq2;
    DerOutputStream derOutputStreamKdf;
    DerOutputStream derOutputStreamKdfParams;
    DerOutputStream derOutputStreamPrf;
    DerOutputStream derOutputStreamCipher;

    if (debug != null)
      debug.entry (16384L, debugClassName,
        decodedStrings [12]);

// Code.

    derOutputStream = new DerOutputStream ();
    // Builds the layout from the inside out: SEQUENCE { PBES2 OID, SEQUENCE { SEQUENCE { PBKDF2
    // OID, SEQUENCE { salt, count, key length, SEQUENCE { PRF OID, NULL } } }, SEQUENCE { cipher
    // OID, IV } } }, the same layout engineInit(byte[]) reads.
    derOutputStreamInnerSeq1 = new DerOutputStream ();

    derOutputStreamInnerSeq1.putOID (pbes2Oid);

    derOutputStreamInnerSeq2 = new DerOutputStream ();

    derOutputStreamKdf = new DerOutputStream ();
    derOutputStreamKdf.putOID (pbkdf2Oid);

    derOutputStreamKdfParams = new DerOutputStream ();
    derOutputStreamKdfParams.putOctetString (salt);
    derOutputStreamKdfParams.putInteger (iterationCount);
    // The key length is always written, in bytes, even though the decoder treats it as optional.
    derOutputStreamKdfParams.putInteger (keySize / 8);

    derOutputStreamPrf = new DerOutputStream ();
    derOutputStreamPrf.putOID (prfOid);
    // An explicit NULL is always written as the PRF parameters, which the decoder accepts.
    derOutputStreamPrf.putNull ();

    // Each write wraps the given stream's bytes in a SEQUENCE and appends them, so these calls
    // must run innermost first.
    derOutputStreamKdfParams.write ((byte) 0x30, derOutputStreamPrf);
    derOutputStreamKdf.write ((byte) 0x30, derOutputStreamKdfParams);
    derOutputStreamInnerSeq2.write ((byte) 0x30, derOutputStreamKdf);

    derOutputStreamCipher = new DerOutputStream ();
    derOutputStreamCipher.putOID (cipherOid);

    // The IV is the only supported cipher parameter, so without an IvParameterSpec no encoding is
    // produced and an IOException is thrown.
    if (cipherOid != null && paramSpec != null &&
      paramSpec instanceof IvParameterSpec)
      derOutputStreamCipher.putOctetString (((IvParameterSpec) paramSpec).getIV ());
    else
    {
      IOException iOException =
        new IOException (decodedStrings [15]);

      if (debug != null)
      {
        debug.text (16384L, debugClassName,
          decodedStrings [51], decodedStrings [55]);
        debug.exception (16384L, debugClassName,
          decodedStrings [51], iOException);
      }

      throw iOException;
    }

    derOutputStreamInnerSeq2.write ((byte) 0x30, derOutputStreamCipher);
    derOutputStreamInnerSeq1.write ((byte) 0x30, derOutputStreamInnerSeq2);
    derOutputStream.write ((byte) 0x30, derOutputStreamInnerSeq1);
    // The outer stream holds exactly one SEQUENCE, and its bytes are the full encoding.
    bytes = derOutputStream.toByteArray ();

    if (debug != null)
      debug.exit (16384L, debugClassName,
        decodedStrings [50]);

    return bytes;
  }

//
// Interface abstract method implementation.
//
protected byte [] engineGetEncoded (String format)
  throws IOException
  {
    // The format argument is ignored; output is always DER.
    return engineGetEncoded ();
  }

//
// Interface abstract method implementation.
//
protected String engineToString ()
  {
    // Returns the stored name, which may be null when no name-taking constructor or DER init has
    // run.
    if (debug != null)
      debug.exit (16384L, debugClassName,
        decodedStrings [20], algorithmName);

    return algorithmName;
  }

//////////////////////////////////////////////////////////////////////
//
// Concrete classes.
//
//////////////////////////////////////////////////////////////////////

//
// Concrete subclass that leaves the parameters to be set by engineInit.
//
protected static final class General
                         extends PBES2Parameters
{
// Strings.

private final static String [] decodedStrings;

/**
 * Each nested subclass keeps its own two- or three-entry string table, decoded with its own key
 * and mask.
 */
static
{
  // For General, the PRF, cipher and key size come only from engineInit(byte[]);
  // engineInit(AlgorithmParameterSpec) alone leaves cipherOid null and keySize at -1.
  String [] strings = new String [2];
  decodeStrings ("", (char) 8, 26,
    new int [] { 84, 32, 20, 97, 59, 24, 106 }, strings, 0);
  decodedStrings = strings;
}

//
// Constructor for the class.
//
public General ()
  throws NoSuchAlgorithmException
  { if (debug != null) debug.exit (16384L, debugClassName + decodedStrings [0], decodedStrings [1]); }
}

//
// Concrete subclass for a fixed PBES2 algorithm name.
//
protected static final class HmacSHA1AndAES_128
                         extends PBES2Parameters
{
// Strings.

private final static String [] decodedStrings;

static
{
  // The first decoded entry is the fixed algorithm name passed to the parsing constructor, so an
  // unsupported name fails when the class is instantiated.
  String [] strings = new String [3];
  decodeStrings ("", (char) 27, 55,
    new int [] { 22, 53, 28, 88, 2, 70, 114 }, strings, 0);
  decodedStrings = strings;
}

//
// Constructor for the class.
//
public HmacSHA1AndAES_128 ()
  throws NoSuchAlgorithmException
  { super (decodedStrings [0]); if (debug != null) debug.exit (16384L, debugClassName + decodedStrings [2], decodedStrings [1]); }
}

}
