/*
 * Describes the curve, hardware-key attributes and optional label used to generate an
 * elliptic-curve key. There are four constructor families, taking a key size, an existing
 * AlgorithmParameterSpec, a curve name, or explicit curve components. In each family the shorter
 * overloads pass DEFAULT_USAGE and a null label on to the longest one. That constructor checks
 * keyType, usage and label length, resolves the curve through ECNamedCurve into both an
 * ECParameterSpec and an ECGenParameterSpec, and derives keySize. Fields are set only in
 * constructors, the getters hand them back, and tracing happens only when the static debug
 * instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

/**
 * Implements AlgorithmParameterSpec so it can be passed to a key-pair generator's initialize
 * method alongside the standard specs.
 */
public class ECHWKeyParameterSpec implements AlgorithmParameterSpec
{
   /**
    * Explicit domain parameters; every completed constructor leaves this and curveGenSpec
    * describing the same named curve.
    */
   private ECParameterSpec curveSpec = null;
   /**
    * Name-based form of the same curve, returned by getParameterSpec when a caller asks for
    * ECGenParameterSpec.
    */
   private ECGenParameterSpec curveGenSpec = null;
   /**
    * Optional key label; null when not supplied, otherwise at most MAX_LABEL_LENGTH characters.
    */
   private String label = null;
   /**
    * Built from the validated keyType and usage bytes.
    */
   private ECHWKeyAttributes attributes = null;

   /**
    * Bit size of the curve's field, taken either from the caller or from the resolved curve.
    */
   private int keySize;
   
   /**
    * Inclusive limit: a 64-character label passes and a 65-character label is rejected.
    */
   private final static int MAX_LABEL_LENGTH = 64;
   
   /**
    * Shared trace sink, looked up once in the static initializer; every trace call in the class
    * first checks it for null.
    */
   private static Debug debug;
   private static String traceSource;

   /**
    * Delegates with the default usage and no label, so it applies the same checks as the
    * four-argument form.
    */
   public ECHWKeyParameterSpec(int keySize, byte keyType) 
         throws IllegalArgumentException
   {
      this(keySize, keyType, ECHWKeyAttributes.DEFAULT_USAGE);
   }

   public ECHWKeyParameterSpec(int keySize, byte keyType, byte usage) 
         throws IllegalArgumentException
   {
      this(keySize, keyType, usage, null);
   }

   public ECHWKeyParameterSpec(int keySize, byte keyType, String label) 
         throws IllegalArgumentException
   {
      this(keySize, keyType, ECHWKeyAttributes.DEFAULT_USAGE, label);
   }

   /**
    * Checks run in a fixed order: size, keyType, usage, label. The first failure is traced and
    * thrown, and no field is assigned before all checks pass.
    */
   public ECHWKeyParameterSpec(int keySize, byte keyType, byte usage, String label) 
         throws IllegalArgumentException
   {
      if (debug != null) {
         // Boxes the primitive arguments so they can be traced as one Object array.
         Object[] parameters = {new Integer(keySize), new Byte(keyType),
            new Byte(usage), label};
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[20], parameters);
      }

      // InvalidParameterException is a subclass of IllegalArgumentException, so this stays within
      // the declared throws clause.
      if (!ECNamedCurve.isSupportedSize(keySize)) {
         InvalidParameterException ipe = new InvalidParameterException(strings[11]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], ipe);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw ipe;
      }

      // Only keyType values 0 and 2 are accepted; any other byte, such as 1, throws.
      if ((keyType != 0) 
          && (keyType != 2)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[9]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      // Only usage values 3 and 4 pass; the same rule appears in every full constructor.
      if ((usage != 3)
          && (usage != 4)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[4]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      // A null label is allowed and skips the length test.
      if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[7]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      this.keySize = keySize;
      // The size has already passed isSupportedSize, so this lookup and getCurveName below both
      // work from a size ECNamedCurve reports as supported.
      this.curveSpec = ECNamedCurve.getParameterSpec(keySize);

      this.curveGenSpec = new ECGenParameterSpec(ECNamedCurve.getCurveName(keySize));
      this.label = label;
      this.attributes = new ECHWKeyAttributes(keyType, usage);

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
      }
   }

   /**
    * The type parameter only bounds the argument; the real dispatch happens on its runtime class
    * in the four-argument form.
    */
   public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T params, byte keyType) 
         throws InvalidParameterSpecException, IllegalArgumentException
   {
      this(params, keyType, ECHWKeyAttributes.DEFAULT_USAGE);
   }

   public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T params, byte keyType, byte usage) 
         throws InvalidParameterSpecException, IllegalArgumentException
   {
      this(params, keyType, usage, null);
   }

   public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T params, byte keyType, byte usage, String label)
         throws InvalidParameterSpecException, IllegalArgumentException
   {
      if (debug != null) {
         Object[] parameters = {params, new Byte(keyType), new Byte(usage), label};
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[20], parameters);
      }

      // An ECParameterSpec is kept as given, and its name is recovered by matching it against the
      // named curves. Parameters that match no named curve are rejected.
      if (params instanceof ECParameterSpec) {
         if (debug != null) 
            debug.text(Debug.TYPE_PUBLIC, traceSource, strings[20], strings[22]);
         this.curveSpec = (ECParameterSpec) params;
         
         String curveId = ECNamedCurve.getCurveName(this.curveSpec);
         if (curveId == null) {
            InvalidParameterSpecException ipse = new InvalidParameterSpecException(strings[6]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], ipse);
               debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
            }
            throw ipse;
         }
         this.curveGenSpec = new ECGenParameterSpec(curveId);
      }
      else if (params instanceof ECGenParameterSpec) {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, traceSource, strings[20], strings[23]);
         this.curveGenSpec = (ECGenParameterSpec) params;
         
         this.curveSpec = ECNamedCurve.getParameterSpec(this.curveGenSpec.getName());
         if (this.curveSpec == null) {
            InvalidParameterSpecException ipse = new InvalidParameterSpecException(strings[15]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], ipse);
               debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
            }
            throw ipse;
         }
      }
      else {
         // Any other spec type ends up here, and so does a null params, because instanceof is
         // false for null.
         InvalidParameterSpecException e = new InvalidParameterSpecException(strings[13]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], e);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw e;
      }

      // Unlike the key-size form, the curve is resolved before keyType, usage and label are
      // checked, so a bad curve is reported first.
      if ((keyType != 0) 
          && (keyType != 2)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[9]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      if ((usage != 3)
          && (usage != 4)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[4]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[7]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      // Derived rather than passed in. A curve over a 256-bit prime field gives 256, and a binary
      // field of degree 233 gives 233.
      this.keySize = this.curveSpec.getCurve().getField().getFieldSize();
      this.label = label;
      this.attributes = new ECHWKeyAttributes(keyType, usage);

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
      }
   }

   public ECHWKeyParameterSpec(String curveName, byte keyType) 
         throws IllegalArgumentException
   {
      this(curveName, keyType, ECHWKeyAttributes.DEFAULT_USAGE);
   }

   public ECHWKeyParameterSpec(String curveName, byte keyType, byte usage) 
         throws IllegalArgumentException
   {
      this(curveName, keyType, usage, null);
   }

   public ECHWKeyParameterSpec(String curveName, byte keyType, byte usage, String label) 
         throws IllegalArgumentException
   {
      if (debug != null) {
         Object[] parameters = {curveName, new Byte(keyType), new Byte(usage), label};
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[20], parameters);
      }

      // A null name fails fast with its own message, before any other check and before the curve
      // lookup.
      if (curveName == null) {
         NullPointerException npe = new NullPointerException(strings[21]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], npe);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw npe;
      }

      if ((keyType != 0) 
          && (keyType != 2)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[9]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      if ((usage != 3)
          && (usage != 4)) {    
         IllegalArgumentException iae = new IllegalArgumentException(strings[4]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[7]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      // The name is resolved only after the cheap argument checks, and a name ECNamedCurve does
      // not know becomes an IllegalArgumentException.
      this.curveSpec = ECNamedCurve.getParameterSpec(curveName);
      if (this.curveSpec == null) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[12]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      this.keySize = this.curveSpec.getCurve().getField().getFieldSize();
      // The ECGenParameterSpec keeps the caller's string exactly as passed, unlike the
      // ECParameterSpec path, where the name comes from ECNamedCurve.
      this.curveGenSpec = new ECGenParameterSpec(curveName);
      this.label = label;
      this.attributes = new ECHWKeyAttributes(keyType, usage);

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
      }
   }

   public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h, byte keyType) 
         throws IllegalArgumentException
   {
      this(curve, g, n, h, keyType, ECHWKeyAttributes.DEFAULT_USAGE);
   }

   public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h, byte keyType, byte usage) 
         throws IllegalArgumentException
   {
      this(curve, g, n, h, keyType, usage, null);
   }
   
   /**
    * Accepts raw domain components but still requires them to match a named curve; otherwise
    * construction fails.
    */
   public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h, byte keyType, byte usage, String label) 
         throws IllegalArgumentException
   {
      if (debug != null) {
         Object[] parameters = {curve, g, n, new Integer(h), new Byte(keyType), new Byte(usage), label};
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[5], parameters);
      }

      if ((keyType != 0) 
          && (keyType != 2)) {    
         IllegalArgumentException iae = new IllegalArgumentException(strings[18]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      if ((usage != 3)
          && (usage != 4)) {    
         IllegalArgumentException iae = new IllegalArgumentException(strings[10]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
         IllegalArgumentException iae = new IllegalArgumentException(strings[1]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], iae);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw iae;
      }

      // The JDK ECParameterSpec constructor rejects null curve, g or n with NullPointerException,
      // and non-positive n or h with IllegalArgumentException, before the curve-name check runs.
      this.curveSpec = new ECParameterSpec(curve, g, n, h);

      // Unnamed explicit curves are not supported: the components must equal those of a curve
      // ECNamedCurve knows.
      String curveId = ECNamedCurve.getCurveName(this.curveSpec);
      if (curveId == null) {
         IllegalArgumentException e = new IllegalArgumentException(strings[19]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, traceSource, strings[20], e);
            debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
         }
         throw e;
      }

      this.curveGenSpec = new ECGenParameterSpec(curveId);
      this.keySize = this.curveSpec.getCurve().getField().getFieldSize();
      this.label = label;
      this.attributes = new ECHWKeyAttributes(keyType, usage);

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[20]);
      }
   }

   /**
    * Returns the value fixed at construction, either the caller's size or the resolved curve's
    * field size.
    */
   public int getKeySize()
   {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[24]);
         debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[17], this.keySize);
      }
   
      return this.keySize; 
   }

   /**
    * Returns the stored instance, not a new one. Because the test is isAssignableFrom, asking for
    * AlgorithmParameterSpec.class matches the first branch and yields the ECParameterSpec. A null
    * class causes a NullPointerException at the first test.
    */
   public <T extends AlgorithmParameterSpec> T getParameterSpec(Class<T> paramSpec) 
         throws InvalidParameterSpecException 
   {
      if (debug != null) {
      	debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[20], paramSpec);
      }

      // Order matters: ECParameterSpec is tested first, so any supertype that both specs share
      // resolves to the explicit parameters.
      if (paramSpec.isAssignableFrom(ECParameterSpec.class)) {
         if (debug != null) {
            // The cast is done once for the trace and again for the return value; both act on the
            // same field.
            debug.exit(Debug.TYPE_PUBLIC, traceSource,
               strings[20],
               paramSpec.cast(this.curveSpec));
         }

         return paramSpec.cast(this.curveSpec);
      }
      else if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, traceSource,
               strings[20],
               paramSpec.cast(this.curveGenSpec));
         }

         return paramSpec.cast(this.curveGenSpec);
      }

      // Reached for any other requested type, for example ECPrivateKeySpec.class.
      InvalidParameterSpecException ipse = new InvalidParameterSpecException(strings[8]);
      if (debug != null) {
         debug.exception(Debug.TYPE_PUBLIC, traceSource,
            strings[20], ipse);
         debug.exit(Debug.TYPE_PUBLIC, traceSource,
            strings[20]);
      }

      throw ipse;
   }

   /**
    * Hands back the attributes object held by this spec itself.
    */
   public ECHWKeyAttributes getAttributes()
   {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[25]);
         debug.exit(Debug.TYPE_PUBLIC, traceSource,
            strings[3], this.attributes);   
      }

      return this.attributes;
   }

   /**
    * May return null when no label was given.
    */
   public String getLabel()
   {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, traceSource, strings[14]);
         debug.exit(Debug.TYPE_PUBLIC, traceSource, strings[0], this.label);   
      }

      return this.label;
   }

   /**
    * Filled once by the static initializer; the indices 0 to 25 are read throughout the class for
    * messages and trace names.
    */
   private static final String[] strings;

   // Builds the string table from two packed strings; each holds length-prefixed
   // chunks whose chars are XOR-ed with a per-part key and a seven-value mask.
   static {
      // Sized for the indices 0 to 25 used elsewhere in the class.
      String[] decoded = new String[26];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      // The first chunk of each part has a fixed length. Every later chunk's length is read from
      // the character just before it.
      char chunkLength = 8;
      // Starts at -1 because the loop pre-increments pos before reading each chunk.
      int pos = -1;
      int key = 93;
      boolean lastPart = false;
      while (true) {
         // After the first chunk, this step moves past the length character read at the end of the
         // previous pass.
         pos++;
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            // The mask cycles with period seven and restarts for each chunk, because index is
            // reset to 0 per chunk.
            switch (index % 7) {
               case 0: mask = 37; break;
               case 1: mask = 125; break;
               case 2: mask = 126; break;
               case 3: mask = 49; break;
               case 4: mask = 111; break;
               case 5: mask = 75; break;
               default: mask = 26; break;
            }
            // Each character is XOR-ed with the part key combined with the position mask. Applying
            // the same XOR again would restore the character.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         // Interned so equal entries share one String instance.
         decoded[count++] = new String(chars).intern();
         pos += chunkLength;
         // More data remains in this part, so the character at pos becomes the next chunk's
         // length.
         if (pos < packedLength) {
            chunkLength = packed.charAt(pos);
            continue;
         }
         // The second part has been consumed, so the table is complete.
         if (lastPart) {
            break;
         }
         // Switches to the second packed part, which has its own starting chunk length and key.
         lastPart = true;
         packed = "";
         packedLength = packed.length();
         chunkLength = 10;
         pos = -1;
         key = 89;
      }
      // Published only after decoding finishes, because the next two lines read entries from it.
      strings = decoded;
      // The trace lookup name comes from the table, so this has to follow the decode loop.
      debug = Debug.getInstance(strings[2]);
      traceSource = strings[16];
   }
}
