/*
 * Wraps a secret key that is held in one of three forms, chosen by a type string: raw key bytes, a
 * token, or a padded label. The main constructor validates the input for the chosen form, stores a
 * private copy in the matching field and leaves the other two null. Later calls to getEncoded,
 * hashCode, equals and finalize all branch on keyType to find which field is live. Getters hand
 * out clones, so callers never hold the internal arrays. readObject repeats the per-form checks
 * after deserialization, and the static initializer must build stringTable before any of this
 * runs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Immutable after construction apart from the canBeStored flag; exactly one of key, icsfToken and
 * ckdsLabel is non-null for a validly built instance.
 */
public class AESKey implements SecretKey {

    static final long serialVersionUID = -3809229116514182961L;    

    /**
     * Set only from stringTable entries, and also returned by getFormat, so it both selects the
     * live field and tells callers which form they hold.
     */
    private String keyType;
    private byte[] key;
    private byte[] icsfToken;
    private byte[] ckdsLabel;
    /**
     * Only the token and label forms may carry this; the raw form rejects it at construction and
     * on deserialization.
     */
    private byte[] pairedExportedICSFToken;

    /**
     * Every constructor path sets this to true; within this class only setCanBeStored changes it.
     */
    private boolean canBeStored = true;

    /**
     * Null means tracing is off; every trace call below is guarded by a null check, so no trace
     * work is done in that case.
     */
    private static Debug debug;
    private static String className;

    private static final String[] stringTable;

    /**
     * Delegates with the raw-bytes type string, so keyData must be 16, 24 or 32 bytes long.
     */
    AESKey(byte keyData[]) throws java.security.InvalidKeyException {
        this(stringTable[35], keyData, null);
    } //AESKey(byte[])

    AESKey(String type, byte keyData[]) throws java.security.InvalidKeyException {
        this(type, keyData, null);
    } //AESKey(String, byte[])

    /**
     * The three-way branch on type decides the form; an unknown type falls through to the last
     * else and throws InvalidKeyException, so no half-initialised instance escapes.
     */
    AESKey(String type, byte keyData[], byte pairedToken[]) throws java.security.InvalidKeyException {
        

        if (debug != null) {
            Object[] objs = new Object[3];
            objs[0]=type;
            objs[1]=null; // raw key data is kept out of the trace
            objs[2]=pairedToken;            
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[46], objs);
        }
        
        // Raw form: a paired token is refused with IllegalArgumentException rather than
        // InvalidKeyException, so callers see a different exception type for this misuse.
        if (stringTable[35].equals(type)) {
            if (pairedToken != null) {
                IllegalArgumentException er = new IllegalArgumentException(stringTable[48]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[34], er);
                    debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34]);
                }
                throw er;
            }
            // A null keyData is treated as length 0, so it fails the length check before the clone
            // below could dereference it.
            int len = 0;;
            if (keyData != null) len = keyData.length;
            // Only the three AES key sizes pass: for example a 20-byte array gives len 20, matches
            // none of 16, 24 or 32, and throws.
            if (!(len==16 || len==24 || len==32)) { //check key value length
                InvalidKeyException ike = new InvalidKeyException(stringTable[52]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[34], ike);
                    debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34]);
                }
                throw ike;
            }

            keyType = stringTable[35];
            // Cloned so later changes to the caller's array cannot alter this key.
            key = (byte[]) keyData.clone();
            icsfToken = null;
            ckdsLabel = null;
            canBeStored = true;
            pairedExportedICSFToken = null;
        }  else if (stringTable[22].equals(type)) {
            // Token form accepts any non-empty array; its contents are not inspected here.
            if (null != keyData && 0 != keyData.length) {
                keyType = stringTable[22];
                key = null;
                icsfToken = (byte[]) keyData.clone();
                ckdsLabel = null;
                canBeStored = true;
                pairedExportedICSFToken = null;
                if (pairedToken != null)
                    pairedExportedICSFToken = (byte[]) pairedToken.clone();
            } else {
                InvalidKeyException ike = new InvalidKeyException(stringTable[8]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[34], ike);
                    debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34]);
                }
                throw ike;
            }
        } else if (stringTable[33].equals(type)) {
            if (null != keyData && 0 != keyData.length) {
                keyType = stringTable[33];
                key = null;
                icsfToken = null;
                // Label form stores the padLabel result rather than a clone of keyData, so
                // getLabel later returns the padded bytes, not the caller's original ones.
                ckdsLabel = LabelUtils.padLabel(keyData, CharsetConverter.customCharset);
                canBeStored = true;
                pairedExportedICSFToken = null;
                if (pairedToken != null)
                    pairedExportedICSFToken = (byte[]) pairedToken.clone();
            } else {
                InvalidKeyException ike = new InvalidKeyException(stringTable[19]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, stringTable[34], ike);
                    debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34]);
                }
                throw ike;
            }
        } else { //invalid key format
            InvalidKeyException ike = new InvalidKeyException(stringTable[31]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[34], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34]);
            }
            throw ike;
        } //if
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[34]);
        }
        return;
    } //AESKey(String, byte[], byte[])

    /**
     * The label is encoded with CharsetConverter.customCharset before it reaches the label path;
     * an empty label yields an empty array and is rejected there.
     */
    static AESKey fromLabel(String label) throws java.security.InvalidKeyException {
        return new AESKey(stringTable[33], label.getBytes(CharsetConverter.customCharset));
    } //fromLabel(String)

    /**
     * Same as fromLabel(String) but also keeps a copy of the paired token.
     */
    static AESKey fromLabel(String label, byte pairedToken[]) throws java.security.InvalidKeyException {
        return new AESKey(stringTable[33], label.getBytes(CharsetConverter.customCharset), pairedToken);
    } //fromLabel(String, byte[])

    /* SecretKey & Key Methods start here */
    /**
     * @see javax.crypto.SecretKey#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // Stays null when keyType matches none of the three forms or when the matching accessor
        // throws, so callers must allow for a null result.
        byte tmp[] = null;
        if (stringTable[35].equals(this.keyType)) {
            // Returns a fresh copy; equals relies on this when it zeroes the arrays it compares.
            tmp = (byte[]) this.key.clone();
        } else if (stringTable[22].equals(this.keyType)) {
            try {
                tmp = this.getToken();
            } catch (Exception er) {
                tmp = null;
            } //try
        } else if (stringTable[33].equals(this.keyType)) {
            try {
                tmp = this.getLabel();
            } catch (Exception er) {
                tmp = null;
            } //try
        } //if
        if  (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[23]);
        }
        return tmp;
    } //getEncoded()

    /**
     * Returns the ICSF token for this key object.
     */
    public byte[] getToken() throws java.security.InvalidKeyException {
        // Only the token form has an icsfToken; any other form throws instead of returning null.
        byte tmp[] = null;
        if (stringTable[22].equals(this.keyType)) {
            tmp = (byte[]) this.icsfToken.clone();
        } else {
            InvalidKeyException er = new InvalidKeyException(stringTable[3]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[29], er);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[45]);
            }
            throw er;
        } //if
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[45], tmp);
        }
        return tmp;
    } //getToken()

    /**
     * Returns the CKDS label for this key.
     * 
     * @see #getLabelString()
     * 
     * @throws java.security.InvalidKeyException if this key does not hold a CKDS label.
     */
    public byte[] getLabel() throws java.security.InvalidKeyException {
        // The bytes returned are the padded label stored by the constructor.
        byte tmp[] = null;
        if (stringTable[33].equals(this.keyType)) {
            tmp = (byte[]) this.ckdsLabel.clone();
        } else {
            InvalidKeyException err = new InvalidKeyException(stringTable[50]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[5], err);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[25]);
            }
            throw err;
        } //if
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[25], tmp);
        }
        return tmp;
    } //getLabel()

    /**
     * Decodes the stored padded bytes with the same charset used by fromLabel, so any padding that
     * padLabel added is part of the returned string.
     */
    public String getLabelString() throws InvalidKeyException {
        String tmp = null;
        if (stringTable[33].equals(this.keyType)) {
            tmp = new String(ckdsLabel, CharsetConverter.customCharset);
        }  else {
            InvalidKeyException err = new InvalidKeyException(stringTable[27]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[9], err);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[41]);
            }
            throw err;
        } //if
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[41], tmp);
        }
        return tmp;
    } //getLabelString()

    /**
     * Returns a copy of the paired exported token.
     * 
     * @return null if not set.
     */
    public byte[] getPairedExternalToken() {
        byte tmp[] = null;
        if (null != pairedExportedICSFToken) {
            tmp = (byte[]) this.pairedExportedICSFToken.clone();
        } //if
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[24], tmp);
        }
        return tmp;
    } //getPairedExternalToken()

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        // Always the same table entry, whatever the form, so the algorithm name never tells the
        // three forms apart.
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[30], stringTable[12]);
        }
        return stringTable[12];
    } //getAlgorithm()

    /**
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[42], this.keyType);
        }
        // The format string is the form selector itself, which lets equals compare forms via
        // getFormat.
        return this.keyType;
    } //getFormat()

    /**
     * The only way to change canBeStored after construction.
     */
    protected void setCanBeStored(boolean canBeStored) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[2], Boolean.valueOf(canBeStored));
        }
	this.canBeStored = canBeStored;
    } // setCanBeStored(boolean)

    protected boolean getCanBeStored() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[40], canBeStored);
        }
        return canBeStored;
    } //getCanBeStored()

    /**
     * Deletes the CKDS entry associated with this key instance.
     *
     * @throws java.security.InvalidKeyException if the CKDS entry could not be deleted.
     * 
     * @see com.ibm.crypto.hdwrCCA.provider.SymmetricKeyUtils#deleteCKDSEntry(AESKey)
     * 
     */
    public void deleteCKDSEntry() throws java.security.InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[17]);
        }
        // The actual removal is done by SymmetricKeyUtils, which receives this whole key object;
        // any InvalidKeyException it throws passes straight to the caller.
        SymmetricKeyUtils.deleteCKDSEntry(this);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[1]);
        }
        return;
    } //deleteCKDSEntry()

    @Override
    public int hashCode() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[16]);
        }
        // Sums each encoded byte times its index, then XORs with a constant string hash. For bytes
        // {5, 3, 2}: 3*1 + 2*2 = 7, then 7 is XORed with that hash.
        int tmp = 0;        
        byte bytes[] = this.getEncoded();

        // Starting at index 1 loses nothing, because byte 0 would be weighted by zero. Bytes are
        // signed, so a byte such as 0xFF adds -i.
        for (int i = 1; i < bytes.length; i++) {
            tmp += bytes[i] * i;
        } //for

        // The XOR constant is the same for every instance, so keys with equal encoded bytes get
        // equal hashes, which keeps hashCode consistent with equals.
        tmp ^= stringTable[26].hashCode();

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[6], tmp);
        }
        
        return tmp;
    } //hashCode()

    @Override
    public boolean equals(Object obj) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[15], obj);
        }

        // Checks run from cheapest to most costly: identity, class, the other key's algorithm,
        // form, and only then the byte contents.
        if (this == obj) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[4], true);
            }
            return true;
        } //if

        if (!(obj instanceof AESKey)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[13], false);
            }
            return false;
        } //if		

        if (!((AESKey) obj).getAlgorithm().equalsIgnoreCase(stringTable[21])) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[44], false);
            }
            return false;
        } //if	

        // Keys in different forms are never equal, even if their encoded bytes happened to match.
        if (!((AESKey) obj).getFormat().equals(this.keyType)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[39], false);
            }
            return false;
        } //if	

        byte myBytes[] = null;
        byte objBytes[] = null;

        try {
            myBytes = this.getEncoded();
        } catch (Exception er) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[36], er);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[37], false);
            }
            return false;
        } //try

        try {
            objBytes = ((AESKey) obj).getEncoded();
        } catch (Exception er) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, stringTable[7], er);
                debug.exit(Debug.TYPE_PUBLIC, className, stringTable[32], false);
            }
            return false;
        } //try

        // Arrays.equals compares length and content, so a 16-byte key never equals a 32-byte one.
        boolean tmp = Arrays.equals(myBytes, objBytes);

        // Both arrays are private clones from getEncoded, so zeroing them clears temporary copies
        // of the key material without touching either key's fields.
        Arrays.fill(myBytes, (byte) 0);
        Arrays.fill(objBytes, (byte) 0);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[28], tmp);
        }

        return tmp;
    } //equals(Object)

    // deserialization method; validates and copies the restored key fields
    private void readObject(ObjectInputStream stream) throws IOException, java.lang.ClassNotFoundException {
        if (debug != null) {
            debug.entry(8192L, className, stringTable[51], stream);
        }

        // Fills the fields straight from the stream, bypassing the constructor's checks; the
        // branches below re-establish the one-live-field rule.
        stream.defaultReadObject();

        // Raw form read from a stream must not carry a paired token, matching the constructor's
        // rule.
        if (stringTable[10].equals(keyType)) {
            if (this.pairedExportedICSFToken != null) {
                InvalidObjectException er = new InvalidObjectException(stringTable[49]);
                if (debug != null) {
                    debug.exception(8192L, className, stringTable[14], er);
                    debug.exit(8192L, className, stringTable[14]);
                }
                throw er;
            }
            // Each kept array is cloned so the object does not share an array that other objects
            // read from the same stream may also reference.
            key = (byte[]) key.clone();
            icsfToken = null;
            ckdsLabel = null;
            pairedExportedICSFToken = null;
        } else if (stringTable[18].equals(keyType)) {
            key = null;
            icsfToken = (byte[]) icsfToken.clone();
            ckdsLabel = null;
            // The paired token is optional here, so it is cloned only when present.
            if (pairedExportedICSFToken != null)
            pairedExportedICSFToken = (byte[]) pairedExportedICSFToken.clone();
        } else if (stringTable[43].equals(keyType)) {
            key = null;
            icsfToken = null;
            ckdsLabel = (byte[]) ckdsLabel.clone();
            if (pairedExportedICSFToken != null)
            pairedExportedICSFToken = (byte[]) pairedExportedICSFToken.clone();
        } else { //invalid key
            InvalidObjectException er = new InvalidObjectException(stringTable[0]);
            if (debug != null) {
                debug.exception(8192L, className, stringTable[14], er);
                debug.exit(8192L, className, stringTable[14]);
            }
            throw er;
        } //if
        
        if (debug != null) {
            debug.exit(8192L, className, stringTable[14]);
        }

        return;
    } //readObject(ObjectInputStream)

    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[47]);
        }
        // Only one of the three primary arrays is expected to be set, so the else-if chain zeroes
        // at most one of them; the paired token is handled separately because it can sit alongside
        // a token or label.
        if (null != this.key) {
            Arrays.fill(key, (byte) 0);
            this.key = null;
        } else if (null != this.icsfToken) {
            Arrays.fill(icsfToken, (byte) 0);
            this.icsfToken = null;
        } else if (null != this.ckdsLabel) {
            Arrays.fill(ckdsLabel, (byte) 0);
            this.ckdsLabel = null;
        } //if
	if (null != this.pairedExportedICSFToken) {
            Arrays.fill(pairedExportedICSFToken, (byte) 0);
            this.pairedExportedICSFToken = null;
        } //if	
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[11]);
        }
        return;
    } //finalize()

    /* static fields are initialized here */
    static {
        // decode the string table; each chunk is prefixed by its length
        String[] decoded = new String[53];
        // count is the next free slot in decoded; the loop fills one slot per chunk.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // chunkLength holds the length of the chunk about to be read, taken as a char value;
        // offset starts at -1 because it is advanced before each read.
        char chunkLength = '-';
        int offset = -1;
        int xorKey = 108;
        boolean lastBlock = false;
        // Each pass takes chunkLength characters after offset, transforms them, and stores the
        // result; the character just past a chunk gives the next chunk's length. When the first
        // source runs out, the loop switches once to a second source with a new xorKey and
        // starting length, then stops when that one is exhausted.
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven fixed values by character position, so the same
                // input character gives different output depending on where it sits in its chunk.
                switch (index % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 68;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                // Each character is XORed with xorKey combined with the position mask; xorKey
                // differs between the two sources.
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so later equals checks against type strings compare against shared
            // instances.
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // lastBlock makes the second source the final one; without it the loop would keep
            // reloading.
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\n';
            offset = -1;
            xorKey = 119;
            lastBlock = true;
        } //while
        stringTable = decoded;
        // debug and className are set only after stringTable exists, because both take their
        // values from it and every method above reads them.
        debug = Debug.getInstance(stringTable[38]);
        className = stringTable[20];
    } //class initializer

} // AESKey
