/*
 * Converts RSA-PSS signature parameters between a PSSParameterSpec and the DER PSS-Parameters
 * sequence, as the service provider behind AlgorithmParameters. Either engineInit overload fills
 * the shared fields: one checks and copies a spec, the other decodes DER through the private
 * decode helpers. The encode helpers and engineGetEncoded then build DER back from those same
 * fields, leaving out any field equal to PSSParameterSpec.DEFAULT. engineGetParameterSpec and
 * engineToString also read the fields, so each of these needs an engineInit call first. Every
 * method traces entry and exit through the static debug object when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * AlgorithmParameters implementation for the RSA-PSS parameters
 * (PSS-Parameters sequence): digest algorithm, mask generation function,
 * salt length and trailer field.
 */
public final class PSSParameters extends AlgorithmParametersSpi {
    /**
     * Null turns tracing off; every method checks it before each entry or exit call.
     */
    private static Debug debug;
    /**
     * Label passed with every trace call; set from the strings table once the static initializer
     * has filled it.
     */
    private static String debugName;
    /**
     * This field and the four below are the state shared by both engineInit paths, the encoders,
     * engineGetParameterSpec and engineToString; they stay null or zero until an engineInit call
     * succeeds.
     */
    protected AlgorithmId digestAlgorithm; // message digest algorithm alg 
    
    protected AlgorithmId mgfAlgorithm;    // mask generation algorithm
    protected AlgorithmParameterSpec mgfParameters; // MGF Parameters
    protected int saltLength;              // Length of Salt
    protected int trailerField;            // trailer
    /**
     * Assigned by both engineInit paths; the encoding and spec-building methods read the
     * individual fields instead.
     */
    private PSSParameterSpec paramSpec;

    //----- Tags for optional fields in PKCS#1 PSS-Parameters sequence -----
    byte digestAlgorithmTag = DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)0);
    byte mgfAlgorithmTag = DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)1);
    byte saltLengthTag = DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)2);
    byte trailerFieldTag = DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)3);

    /**
     * Message texts, names and trace labels, looked up by index everywhere in the class; filled
     * exactly once by the static initializer.
     */
    private static final String[] strings;

    static {
        // Fills the 75-slot table in two passes over packed character data, each pass with its own
        // key and first chunk length. Every character of a chunk is XORed with key ^ mask, where
        // mask is picked by the character's position modulo 7, and the finished chunk is interned
        // into the next slot.
        String[] decoded = new String[75];
        int count = 0;
        // Packed entries: each chunk is followed by the length of the next one
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0017';
        int key = 71;
        boolean lastPart = false;
        int pos = -1;
        // Each round decodes one chunk; pos is pre-incremented because it sits on the length
        // character that came before the chunk.
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                // The same key applies to the whole pass, while the mask repeats every seven
                // characters, so position 9 uses the mask for case 2.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // After a chunk, the character at pos holds the length of the next chunk; once pos
            // reaches the end, the pass is over.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The second pass ends the loop; the first pass resets packed, key, first length and
            // pos, then starts again.
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '$';
            key = 7;
            pos = -1;
        }
        strings = decoded;
        // Has to come after strings is assigned, because both the debug name and debugName are
        // taken from the table.
        debug = Debug.getInstance(strings[47]);
        debugName = strings[11];
    }

    /**
     * Initializes this parameters object using the parameters
     * specified in <code>paramSpec</code>.
     *
     * @param paramSpec the parameter specification.
     *
     * @exception InvalidParameterSpecException if the given parameterSpec
     * is inappropriate for the initialization of the parameter object.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException {

            // Checks every condition on the spec before writing any field, so a spec rejected by
            // one of the first three checks leaves the earlier state unchanged.
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[35],
                                                paramSpec);
           
            
            // A null spec also fails this instanceof test and gets the same exception.
            if (!(paramSpec instanceof PSSParameterSpec)) {
                 throw new InvalidParameterSpecException
                     (strings[33]);
                 }
            
                 PSSParameterSpec spec = (PSSParameterSpec) paramSpec;
                 String mgf = spec.getMGFAlgorithm();
                 // The mask generation function name has to equal strings[8], ignoring case; any
                 // other name is rejected, and its text is built into the message.
                 if (!spec.getMGFAlgorithm().equalsIgnoreCase(strings[8])) {
                         throw new InvalidParameterSpecException
                                 (strings[55] + mgf + strings[58]);
                 }
                 
            
                 AlgorithmParameterSpec specMgfParam = spec.getMGFParameters();
                 // A null MGF parameter spec fails this instanceof test too, so after this check
                 // mgfParameters is never null on this path.
                 if (!(specMgfParam instanceof MGF1ParameterSpec)) {
                         throw new InvalidParameterSpecException
                                 (strings[12]);
                 }
        
            try
            {
                 // Maps the algorithm names to AlgorithmId objects; an unknown name turns into
                 // InvalidParameterSpecException so that callers see a single exception type.
                 this.digestAlgorithm = AlgorithmId.get(spec.getDigestAlgorithm());
                 this.mgfAlgorithm = AlgorithmId.get(spec.getMGFAlgorithm());
            } catch (NoSuchAlgorithmException e)
            {
                   throw new InvalidParameterSpecException(e.toString()); 
            }
               
             
              // Stores the same values that spec returns, since spec and paramSpec are the same
              // object.
              mgfParameters = ((PSSParameterSpec)paramSpec).getMGFParameters();
             
              saltLength = ((PSSParameterSpec)paramSpec).getSaltLength();
             
              trailerField = ((PSSParameterSpec)paramSpec).getTrailerField();
              
              // Stored only after all lookups have succeeded.
              this.paramSpec = spec;

             if (debug != null)
                 debug.exit( Debug.TYPE_FINE, debugName, strings[35]);
         
    }


    /**
     * Imports the specified parameters and decodes them
     * according to the ASN.1 specification for the PSS-Parameters sequence.
     *
     * @param params the encoded parameters.
     *
     * @exception IOException on decoding errors.
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {
            // Decoding writes the five shared fields as a side effect and returns the rebuilt
            // spec, which is stored in paramSpec.
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[35],
                                                params);

                paramSpec = decodeParameterSpec(params); 
            
             if (debug != null)
                 debug.exit( Debug.TYPE_FINE, debugName, strings[35]);
        
    }
    
    @Override
    protected void engineInit(byte[] bytes, String format) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[57],
                                                new Object[] {bytes, format});

        // A null format means the primary encoding; any name other than strings[15], compared
        // ignoring case, is rejected before any decoding begins.
        if (format != null && 
            !format.equalsIgnoreCase(strings[15])) {
                throw new IllegalArgumentException(strings[44]);
        }
        engineInit(bytes);
            if (debug != null)
                debug.exit( Debug.TYPE_FINE, debugName, strings[35]);
        
    }
       
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
          // A fresh spec is built from the fields on every call, so later engineInit calls never
          // change a spec that was already returned.
          AlgorithmParameterSpec ret = null;
        
                if (debug != null)
            debug.entry( Debug.TYPE_FINE, debugName, strings[43],
                         paramSpec);

        try {
            // Accepts the requested class when the class named by strings[42] can be assigned from
            // it; any other class throws, and if that name cannot be loaded the
            // ClassNotFoundException is wrapped in InvalidParameterSpecException.
            if  (Class.forName(strings[42]).isAssignableFrom(paramSpec)) {
                    // Uses the names of the stored AlgorithmId objects, so a spec decoded from DER
                    // carries names derived from the OIDs.
                    ret = new PSSParameterSpec(digestAlgorithm.getName(), 
                                            mgfAlgorithm.getName(), 
                                            mgfParameters, 
                                            saltLength, 
                                            trailerField);
        } else {
                            throw new InvalidParameterSpecException
                    (strings[65]);
                     }
                if (debug != null)
                        debug.exit( Debug.TYPE_FINE, debugName, strings[24], ret);
         return ret;        
        } catch (ClassNotFoundException e)
        {
                throw new InvalidParameterSpecException(strings[38] + e.getMessage());
        } 

    }

    /**
     * Returns a readable description of these parameters.
     *
     * @return the description of the parameters
     */
    @Override
    protected String engineToString() {
            if (debug != null)
                        debug.entry( Debug.TYPE_FINE, debugName, strings[14]);
            // If no MGF parameters are set, the main digest name is shown in their place;
            // otherwise the parameters are taken to be an MGF1ParameterSpec.
            String mgfDigestAlg;
        if (this.mgfParameters==null)
                mgfDigestAlg = digestAlgorithm.getName();
        else
                mgfDigestAlg = ((MGF1ParameterSpec)this.mgfParameters).getDigestAlgorithm();
        
        // Joins labels from the strings table with the AlgorithmId objects' string forms and the
        // two integers in decimal, followed by a newline.
        String ret =  (
                        strings[45] + this.digestAlgorithm + 
                        strings[36] + this.mgfAlgorithm +
            strings[64]  + mgfDigestAlg +
            strings[66] + Integer.toString(this.saltLength) +
            strings[4] + Integer.toString(this.trailerField) +
        "\n");
                if (debug != null)
                        debug.exit( Debug.TYPE_FINE, debugName, strings[1], ret);
            return ret;
    }

   //--- Method to encode the salt length
   // return: the ASN.1 encoded salt length as a DerValue object
    protected DerValue encodeSaltLength(int i) throws IOException
    {
            // Builds the [2] member as the tag 0xA2 wrapping a DER INTEGER. For a salt length of
            // 32 this gives A2 03 02 01 20. An IOException is thrown again with a prefix taken
            // from the strings table.
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[49],
                                                i);
        try {
            // The PSS tag for SaltLength
       
             DerValue ret;
                DerOutputStream tmp = new DerOutputStream();
            byte saltTag = DerValue.createTag (
                      (byte)DerValue.TAG_CONTEXT, true,(byte)2);
    
           tmp.putInteger(saltLength);
        
            ret = new DerValue (saltTag, tmp.toByteArray());
        
            tmp.close();
                                   if (debug != null)
                                        debug.exit( Debug.TYPE_FINE, debugName,
                                                                        strings[9], ret);
                return ret;
          } catch (IOException e)
            {
              throw new IOException(strings[10] + e);
              }
    }

    /**
     * Builds the [3] member in the same way; a trailer field of 2 gives A3 03 02 01 02. Callers
     * pass a value only when it differs from the default.
     */
    protected DerValue encodeTrailerField(int i) throws IOException
    {
                if (debug != null)
                  debug.entry( Debug.TYPE_FINE, debugName, strings[39],
                                            i);
        try {
                DerValue ret;
                // The PSS tag for Trailer Field
        
                DerOutputStream tmp = new DerOutputStream();
                byte trailerTag = DerValue.createTag (
                      (byte)DerValue.TAG_CONTEXT, true,(byte)3);
    
                tmp.putInteger(i);
                ret = new DerValue (trailerTag, tmp.toByteArray());
        
                tmp.close();
                                   if (debug != null)
                                        debug.exit( Debug.TYPE_FINE, debugName,
                                                                        strings[26], ret);
                return ret;
            } catch (IOException e)
            {
              throw new IOException(strings[60] + e);
        }
    }

    /**
     * Encodes an AlgorithmIdentifier as [0] { SEQUENCE { OID, NULL } }. The tag is always [0], so
     * the result is correct only for the digest algorithm member.
     */
    protected DerValue encodeAlgorithmId(AlgorithmId algid) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[34],
                                                algid);
            DerValue ret ;
            try
            {
                DerOutputStream tmpder = new DerOutputStream();
                tmpder.putOID(algid.getOID());
    
                tmpder.putNull();
                // 0x30 is the DER SEQUENCE tag; the stream's bytes become the contents of that
                // sequence.
                DerValue alg_id = new DerValue((byte)0x30, tmpder.toByteArray());
                tmpder.close();
        
                tmpder = new DerOutputStream();
                tmpder.putDerValue (alg_id);
                // The finished AlgorithmIdentifier is wrapped a second time, because the PSS
                // members use explicit context tags.
                byte digestTag = DerValue.createTag(
                (byte)DerValue.TAG_CONTEXT, true,(byte)0);
        
                ret =  new DerValue (digestTag, tmpder.toByteArray());
                tmpder.close();
                if (debug != null)
                debug.exit( Debug.TYPE_FINE, debugName, strings[59], ret);
                return ret;
          } catch (IOException e)
            {
              throw new IOException(strings[60] + e);
          } 
      }

    //--- Method to parse the digest algorithm
    // algid - a PSS-Parameters digest algorithm/OID
    // returns an AlgorithmId object with the algorithm

    private AlgorithmId decodeDigestAlgorithm(DerValue algid) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[52],
                                                algid);
            try
            {
                    // getOID throws IOException

                    if (algid.getTag() != this.digestAlgorithmTag)
                     throw new IOException (strings[40]);
                    // The [0] contents hold a single AlgorithmIdentifier sequence, and only the
                    // first value is read.
                    DerValue sAlgId = algid.getData().getDerValue();
        
                    ObjectIdentifier digestoid = sAlgId.getData().getOID();
                    AlgorithmId ret =  new AlgorithmId(digestoid);
                    if (debug != null)
                    debug.exit( Debug.TYPE_FINE, debugName, strings[13],
                                            ret);
                    return ret;
            } catch (IOException e)
            {
                    throw new IOException(strings[32] + e);
            }

   }


    //--- Method to parse the Salt Length
    // salt - DerValue holding the PSS-Parameter Salt LengthItem
    // returns the length of the salt
    private int decodeSaltLength(DerValue salt) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[68],
                                                salt);
            try
            {
                if (salt.getTag() != this.saltLengthTag)
                        throw new IOException(strings[2]);
                
                int ret =  salt.getData().getInteger().intValue(); 
                if (debug != null)
                       debug.exit( Debug.TYPE_FINE, debugName, strings[63],ret);
                return ret;

            } catch (IOException e)
            {
                throw new IOException(strings[74] + e);
            }
    }

    //--- Method to parse the Trailer Field
    // trailer - DerValue holding the PSS-Parameter Trailer FieldItem
    // returns the trailer field value
    private int decodeTrailerField(DerValue trailer) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[16],
                                                trailer);
            try
            {
                if (trailer.getTag() != this.trailerFieldTag)
                        throw new IOException(strings[73]);
                int ret =  trailer.getData().getInteger().intValue();
                if (debug != null)
                                    debug.exit( Debug.TYPE_FINE, debugName, strings[46],
                                            ret);
                return ret;

            } catch (IOException e)
            {
                throw new IOException(strings[27] + e);
            }

    }

    //--- Method to encode the MGF Function
    // mgfAlgorithm is the AlgorithmId object holding the MGF algid
    protected DerValue encodeMgfAlgorithm(AlgorithmId mgfAlgorithm, AlgorithmParameterSpec mgfParams) throws IOException
    {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[17],
                                                new Object[] {mgfAlgorithm, mgfParams});
            try 
            {
                    DerValue mgfder;
                    DerOutputStream tmpder = new DerOutputStream();
                    tmpder.putOID(mgfAlgorithm.getOID());
                    // Add the MGF digest algorithm when MGF parameters are set
                    if (this.mgfParameters!= null) 
                            tmpder.putDerValue(encodeMgfParameters(this.mgfParameters)); 

                    tmpder.close();
                    // The outer SEQUENCE is built from the OID and the optional parameters that
                    // the stream has collected.
                    mgfder = new DerValue((byte)0x30, tmpder.toByteArray());
                    
                    tmpder = new DerOutputStream();
                    tmpder.putDerValue(mgfder);
                    
                    // The explicit [1] wrapper, byte 0xA1, goes around the whole
                    // AlgorithmIdentifier.
                    byte mgfTag = DerValue.createTag((byte)DerValue.TAG_CONTEXT, true,(byte)1);
                    mgfder = new DerValue (mgfTag, tmpder.toByteArray());

                    tmpder.close();

                    if (debug != null)
                            debug.exit( Debug.TYPE_FINE, debugName, strings[7], mgfder);
                    
                    return mgfder;
            } catch (IOException e)
            {
                throw new IOException(strings[20] + e);
            }
    }

    
    /**
     * Turns an MGF1ParameterSpec into the AlgorithmIdentifier SEQUENCE { digest OID, NULL } by
     * mapping the digest name to an OID. A spec of any other type makes the cast fail, and an
     * unknown digest name becomes an IOException.
     */
    protected DerValue encodeMgfParameters(AlgorithmParameterSpec mgfParams) throws IOException
    {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[23],
                                                mgfParams);
            try{
            
                    DerValue mgfAlg;
                    DerOutputStream tmpder = new DerOutputStream();
                    String digestName = ((MGF1ParameterSpec)mgfParams).getDigestAlgorithm();
                    tmpder.putOID(AlgorithmId.get(digestName).getOID());
                    tmpder.putNull();

                    mgfAlg = new DerValue((byte)0x30, tmpder.toByteArray());

                    tmpder.close();
              if (debug != null)
                debug.exit( Debug.TYPE_FINE, debugName, strings[18], mgfAlg);
                    
                    return mgfAlg;
            }
            catch(IOException e)
            {
                throw new IOException (strings[71] + e);
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new IOException (strings[69] + e);
            }

    }

    // Convert DER to byte array
    // Parse out each element of the byte array
    //
    private PSSParameterSpec decodeParameterSpec(byte[] encoding) throws IOException {
        try{
            if (debug != null)
            debug.entry( Debug.TYPE_FINE, debugName, strings[31],
                        encoding);
            // Decodes a DER PSS-Parameters sequence
            // encoding - der encoding of the PSS-Parameters sequence
            PSSParameterSpec ret = null;

            DerInputStream inputStream = new DerInputStream(encoding);
            // Reads a SEQUENCE whose members are expected to number zero or more.
            DerValue[] seqItems = inputStream.getSequence(0);

            if (seqItems == null)
                return ret;

            // Initialize the Optional fields with the default values
            try
            {
                // The defaults are reset on every decode so that a member missing from this
                // encoding does not inherit a value from an earlier engineInit.
                digestAlgorithm = AlgorithmId.get(PSSParameterSpec.DEFAULT.getDigestAlgorithm());
            } catch (NoSuchAlgorithmException e)
            {
                throw new IOException (strings[28]);
            }
            try
            {
                    mgfAlgorithm = AlgorithmId.get(PSSParameterSpec.DEFAULT.getMGFAlgorithm());
            } catch (NoSuchAlgorithmException e)
            {
                throw new IOException (strings[5]);
            }
            mgfParameters = PSSParameterSpec.DEFAULT.getMGFParameters();
            saltLength = PSSParameterSpec.DEFAULT.getSaltLength();
            trailerField = PSSParameterSpec.DEFAULT.getTrailerField();

            // Parse the set of sequence items, being careful to set the
            // correct values based on tag found in the sequence.
            
            for (int i=0; i<seqItems.length; i++) {
                byte tag = seqItems[i].getTag();
                if (tag == digestAlgorithmTag) {
                    digestAlgorithm = decodeDigestAlgorithm(seqItems[i]);
                } else  if (tag == mgfAlgorithmTag) {
                    // Besides returning the MGF id, decodeMgfAlgorithm writes mgfParameters
                    // directly, so the default MGF parameters are replaced only when a [1] member
                    // is present.
                    mgfAlgorithm = decodeMgfAlgorithm(seqItems[i]);
                } else if (tag == saltLengthTag) {
                    saltLength = decodeSaltLength(seqItems[i]);
                } else if (tag == trailerFieldTag) {
                    trailerField = decodeTrailerField(seqItems[i]);
                } else {
                    throw new IOException(strings[29] + tag);
                }

            }
            // The spec is rebuilt from names derived from the OIDs, not from the exact input
            // bytes.
            ret = new PSSParameterSpec (digestAlgorithm.getName(),
                                            mgfAlgorithm.getName(),mgfParameters,
                                            saltLength, trailerField);
            if (debug != null)
                             debug.exit( Debug.TYPE_FINE, debugName,
                                     strings[67],
                                      ret);
            return ret;
        } catch (IOException e)
        {
            throw new IOException(strings[54] + e);
        }
    }

    //--- Method to parse the MGF Function ID (also the hash alg ID)
    // mgf - a PSS-Parameters mask gen algorithm/OID
    // returns an MGF Mask Gen Algorithm Object identifier
    private AlgorithmId decodeMgfAlgorithm(DerValue mgf) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[22],
                                                mgf);
            try
            {
                    DerInputStream inputStream = mgf.getData();
                    DerValue algoid = inputStream.getDerValue();
                    if (algoid.getTag() !=DerValue.tag_Sequence)
                           throw new IOException (strings[37]);
                    DerInputStream tmp = algoid.getData();
                    ObjectIdentifier mgfOID = tmp.getOID();
                    AlgorithmId ret = new AlgorithmId(mgfOID);
                    // The mgf parameters must follow the mgf algorithm
                    if (tmp.available() <= 0) 
                            throw new IOException (strings[0]);
                    this.mgfParameters = decodeMgfParameters(tmp.getDerValue());
                    if (debug != null)
                                    debug.exit( Debug.TYPE_FINE, debugName, strings[53],ret);
                    return ret;
            } catch (IOException e)
            {
                 throw new IOException(strings[62] + e);
            }

      }

    /**
     * Reads the digest AlgorithmIdentifier nested in the MGF parameters and builds an
     * MGF1ParameterSpec from its OID's name; the NULL that follows the OID is not read.
     */
    private AlgorithmParameterSpec decodeMgfParameters(DerValue nextItem) throws IOException {    
            if (debug != null)
                                      debug.entry( Debug.TYPE_FINE, debugName, strings[30],
                                                nextItem);
            try{

                    if (nextItem.getTag() != DerValue.tag_Sequence)
                           throw new IOException (strings[3]);
                    ObjectIdentifier mgfParamOID = (nextItem.getData()).getOID();
                    AlgorithmId mgfParamAlg = new AlgorithmId(mgfParamOID);
                    String alg = mgfParamAlg.getName();
                    MGF1ParameterSpec ret = new MGF1ParameterSpec(alg);
                       if (debug != null)
                        debug.exit( Debug.TYPE_FINE, debugName, strings[41],ret);
                    return ret;
               
            } catch (IOException e)
            {
                throw new IOException (strings[21] + e);
            }
    }

    //--- Method to convert the parameters to a DER PSS-Parameters sequence;
    // fields equal to their defaults are omitted.
    // return: a byte array holding the DER for the PSS-parameters sequence
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
            if (debug != null)
                    debug.entry( Debug.TYPE_FINE, debugName, strings[19]);


            byte[] ret;
            DerOutputStream tmpder = new DerOutputStream();
            String defaultDigestAlgName = null;
            try 
            {
                // If the default digest cannot be looked up, the name stays null, equalsIgnoreCase
                // returns false, and the digest member is always written.
                defaultDigestAlgName = AlgorithmId.get(PSSParameterSpec.DEFAULT.getDigestAlgorithm()).getName();
            }catch(NoSuchAlgorithmException e)
            {
                // leave the default name unset
            }
            if (!this.digestAlgorithm.getName().equalsIgnoreCase(defaultDigestAlgName))
                    tmpder.putDerValue(encodeAlgorithmId(this.digestAlgorithm));

            // A non-default MGF name is always encoded, together with its parameters when they are
            // present.
            if (!this.mgfAlgorithm.getName().equalsIgnoreCase(
                                   PSSParameterSpec.DEFAULT.getMGFAlgorithm())) 
            {
                    tmpder.putDerValue(encodeMgfAlgorithm(this.mgfAlgorithm,this.mgfParameters));
            } else if (this.mgfParameters !=null)
            {
                    // compare digest algorithms of mgf to mgf default.  Encode if they don't match
                    String mgfDigestAlgName = ((MGF1ParameterSpec)this.mgfParameters).getDigestAlgorithm();
                    // With the default MGF name, the member is still needed when the MGF digest
                    // differs from the default one; both names are normalized through AlgorithmId
                    // so that different spellings of the same digest compare as equal.
                    AlgorithmParameterSpec defaultMgfParameters = PSSParameterSpec.DEFAULT.getMGFParameters();
                    String mgfDigestName;
                    String defaultMgfDigestAlgName;
                    
                    try
                    {
                            mgfDigestName = AlgorithmId.get(mgfDigestAlgName).getName();
                            defaultMgfDigestAlgName = AlgorithmId.get(((MGF1ParameterSpec) defaultMgfParameters).getDigestAlgorithm()).getName();
                   } catch (NoSuchAlgorithmException nse)
                    {
                          // The stream is closed before the lookup failure is reported as an
                          // IOException.
                          tmpder.close();
                          throw new IOException(strings[56]);
                    }        
                    if (mgfDigestName != null && 
                             (!mgfDigestName.equalsIgnoreCase(defaultMgfDigestAlgName)))
                             tmpder.putDerValue(encodeMgfAlgorithm(this.mgfAlgorithm,this.mgfParameters));
            }
            // The default salt length in PSSParameterSpec.DEFAULT is 20, so 20 is omitted and a
            // value such as 32 is written as [2].
            if (this.saltLength != PSSParameterSpec.DEFAULT.getSaltLength())
            {
                tmpder.putDerValue(encodeSaltLength(this.saltLength));
            }

            // The default trailer field is 1; only other values produce a [3] member.
            if (this.trailerField != PSSParameterSpec.DEFAULT.getTrailerField())
            {
                tmpder.putDerValue(encodeTrailerField(this.trailerField));
            }

            // 48 is 0x30, the SEQUENCE tag; the members written above, in the order [0] to [3],
            // become its contents.
            DerValue derValue = new DerValue((byte)48, tmpder.toByteArray());
            ret =  derValue.toByteArray();
            tmpder.close();

            if (debug != null)
                         debug.exit(Debug.TYPE_FINE, debugName, strings[19], ret);
            
            return ret;
    }
    
    /**
     * Returns the parameters in the encoding format specified.
     * If <code>format</code> is null, the
     * primary encoding format for parameters is used.
     *
     * @param format the name of the encoding format.
     *
     * @return the parameters encoded using the specified encoding scheme.
     *
     * @exception IOException on encoding errors.
     */
    @Override
    protected byte[]  engineGetEncoded(String format) throws IOException {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[50],
                                                format);
            // A null format selects the primary encoding; any name other than strings[48],
            // compared ignoring case, throws IllegalArgumentException.
            if (format != null && !format.equalsIgnoreCase(strings[48]))

                throw new IllegalArgumentException(strings[51]);
           
            byte[] ret =  engineGetEncoded();
            if (debug != null)
                        debug.exit( Debug.TYPE_FINE, debugName,
                                                strings[19], ret);
            return ret;

    }
    
    /**
     * Converts an AlgorithmParameterSpec into
     * an AlgorithmParameters object.
     *
     * @param paramSpec the AlgorithmParameterSpec which is to be converted.
     *
     * @return an equivalent AlgorithmParameters object.
     *
     * @exception InvalidParameterSpecException if paramSpec
     *            is invalid or no such implementation is installed.
     */
    protected static AlgorithmParameters toAlgorithmParameters(
        PSSParameterSpec paramSpec)
        throws InvalidKeyException, InvalidParameterSpecException
    {
            if (debug != null)
                      debug.entry( Debug.TYPE_FINE, debugName, strings[25],
                                                paramSpec);
           
            try
            {
                // Requests the algorithm named by strings[6] from the provider named by
                // strings[72] and initializes it with the spec; lookup or init failures of any
                // GeneralSecurityException kind are rethrown as InvalidParameterSpecException.
                AlgorithmParameters ret = AlgorithmParameters.getInstance(strings[6], strings[72]);
                ret.init(paramSpec);
                if (debug != null)
                         debug.exit( Debug.TYPE_FINE, debugName, strings[70], ret);
                return ret;
               
            }
            catch (GeneralSecurityException e)
            {
                      throw new InvalidParameterSpecException(strings[61] + e);
        
            }

    }
    
}
