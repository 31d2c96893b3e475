/*
 * Reads a TR-31 key block through native key-management calls on an HIKM instance and exposes its
 * header fields and optional data blocks. The constructor checks the input bytes, calls CSNBT31PJ
 * to parse the header, and keeps only the leading bytes up to the block length that call reports.
 * Optional data blocks are read only when asked for. getOptDataBlocks first runs
 * fillOptDataBlocks, which issues CSNBT31RJ to learn each block's two-character ID and length,
 * then calls createOptDataBlock once per block to fetch its contents. Messages, debug labels and
 * keywords come by index from a static string table built once at class load, and tracing runs
 * only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

/**
 *   Represents a TR-31 key block.
 */
public class TR31KeyBlock
{
    /* Our debug area */
    private static Debug debug = null;
    /**
     * Set by the static initializer from a table entry and passed as the class name to every debug
     * call in this class.
     */
    private static String debugClassName = null;

    /**
     * Each instance owns its own HIKM object, and every native call made here goes through it.
     */
    private HIKM keyManager = new HIKM();

    /**
     * A trimmed copy of the caller's input, sized to the length CSNBT31PJ reports. The later
     * CSNBT31RJ calls send this array rather than the caller's array.
     */
    private byte[] keyBlock = null;
    private String keyBlockVersion = null;
    /**
     * Holds -1 only until the constructor completes. After a successful parse it is the reported
     * length, which sizes keyBlock and is sent back as the key block length in each CSNBT31RJ
     * call.
     */
    private int keyBlockLength = -1;
    private String keyUsage = null;
    private String keyAlgorithm = null;
    private String keyMode = null;
    private String keyVersion = null;
    private String keyExportability = null;
    /**
     * Count reported by the header parse. When it is zero, getOptDataBlocks returns an empty array
     * and toString lists no blocks.
     */
    private int numOptDataBlocks = 0;
    /**
     * These two arrays are filled by fillOptDataBlocks and stay index-aligned, so entry i of each
     * describes optional block i.
     */
    private String[] optDataIds = null;
    private int[] optDataLengths = null;
    /**
     * Cache built by getOptDataBlocks. toString indexes it directly, which is why toString fills
     * it first when blocks exist.
     */
    private TR31OptionalDataBlock[] optDataBlocks = null;

    /**
     * Built once by the static initializer. Members index into it for exception messages, debug
     * method names, trace labels and the rule keywords sent to CSNBT31RJ.
     */
    private static final String[] strings;

    // decodes the string table, then sets up debugging
    static {
        // The table has 124 slots, so the two segments together may yield at most that many chunks
        // before the store below runs out of bounds.
        String[] decoded = new String[124];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first segment starts with a 14-character chunk and key 14. Every later chunk length
        // is read from the data itself.
        int chunkLength = 14;
        int key = 14;
        boolean secondPart = false;
        // pos starts at -1 so that the increment at the top of the loop lands on 0 for the first
        // chunk. For later chunks, that increment steps past the length character read at the end
        // of the previous pass.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int x = 0;
            do {
                int mask;
                // The mask depends on the character's position within the chunk and repeats every
                // seven positions, so positions 0 and 7 both use 113 and positions 1 and 8 both
                // use 19.
                switch (x % 7) {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 122;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                // Each character is XORed with key ^ mask. For example, with key 14 at position 0
                // the character is XORed with 14 ^ 113 = 127.
                chars[x] = (char) (chars[x] ^ (key ^ mask));
                x++;
            } while (x < chars.length);
            // Each finished chunk fills the next table slot in order, so the index of an entry
            // equals the order in which its chunk appears.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // While data remains, the character just after the chunk supplies the next chunk's
            // length as its char code.
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // Two segments are processed. When the first runs out, the loop switches to the second
            // data string with a chunk length of 10 and key 29 and starts again at pos -1. When
            // the second runs out, the loop ends.
            if (secondPart)
                break;
            data = "";
            dataLength = data.length();
            chunkLength = 10;
            key = 29;
            secondPart = true;
            pos = -1;
        }
        // Debug setup has to come after the table is complete, because both the debug instance
        // name and the class name are table entries.
        strings = decoded;
        debug = Debug.getInstance(strings[15]);
        debugClassName = strings[22];
    }

    /**
     * Creates an instance of this class from the indicated
     * TR-31 key block.  This method simply constructs a new
     * key block object from this key block.
     */
    public TR31KeyBlock (byte[] aKeyBlock) {
        // enc is created only when debug is non-null. Every use of enc below sits inside a debug
        // check, so enc is never dereferenced while null.
        Base64Encoder enc = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[27]);
            enc = new Base64Encoder();
        }

        // Null and empty input are rejected first, so the length read below never touches a null
        // array.
        if ((null == aKeyBlock) || (0 == aKeyBlock.length)) {
            InvalidParameterException ipe = new InvalidParameterException(strings[99]);
            if (debug != null)
                debug.exception(Debug.TYPE_FINER, debugClassName, strings[24], ipe);
            throw ipe;
        }
        int kbLength = aKeyBlock.length;
        // Accepted lengths run from 16 through 9992 inclusive. For example, a 15-byte or 9993-byte
        // input throws, and the message carries the actual length between two table entries.
        if ((16 > kbLength) || (9992 < kbLength)) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[91]);
            sb.append(kbLength);
            sb.append(strings[38]);
            InvalidParameterException ipe = new InvalidParameterException(sb.toString());
            if (debug != null)
                debug.exception(Debug.TYPE_FINER, debugClassName, strings[24], ipe);
            throw ipe;
        }

        //  requires an HCR7790 or later
        if (!HardwareCapabilities.getIsHCR7790OrLaterPresent()) {
            // The hardware check fails with a plain RuntimeException, raised before any native
            // parameters are built.
            RuntimeException re = new RuntimeException(strings[94]);
            if (debug != null)
                debug.exception(Debug.TYPE_FINER, debugClassName, strings[24], re);
            throw re;
        }

        //  And now call out to HIKM to do the parsing work...
        //  First, build up all the parms for that call...
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        // The hikmNativeInteger objects act as in/out integers. returnCode, reasonCode and the
        // length outputs start at 0 and are overwritten by the call. The byte outputs are sized to
        // their fields: two bytes for key usage and key version, one byte each for block version,
        // algorithm, mode and exportability.
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitDataLength = new byte[0];
        hikmNativeInteger encodeAlgor = new hikmNativeInteger(0);
        // The block length is the only integer input given a value. The optional data input is an
        // empty array with length 0.
        hikmNativeInteger keyBlockLength = new hikmNativeInteger(kbLength);
        hikmNativeInteger optDataBlkLength = new hikmNativeInteger(0);
        byte[] optDataBlk = {};
        byte[] versionByte = new byte[1];
        hikmNativeInteger keyBlockLengthByte = new hikmNativeInteger(0);
        byte[] keyUsageTwoBytes = new byte[2];
        byte[] algorithByte = new byte[1];
        byte[] modeByte = new byte[1];
        byte[] versionTwoBytes = new byte[2];
        byte[] exportByte = new byte[1];
        hikmNativeInteger numberOfOptBlk = new hikmNativeInteger(0);

        // The input trace renders the key block and the optional data as text through
        // enc.encodeBuffer, together with the starting return and reason codes.
        if (null != debug) {
            String aOptDataBlkStr = strings[39];
            if (null != optDataBlk)
                aOptDataBlkStr = enc.encodeBuffer(optDataBlk);
            String aKeyBlockStr = enc.encodeBuffer(aKeyBlock);
            StringBuilder sb = new StringBuilder();
            sb.append(strings[62]);
            sb.append(returnCode.getValue());
            sb.append(strings[90]);
            sb.append(reasonCode.getValue());
            sb.append(strings[50]);
            sb.append(optDataBlkLength.getValue());
            sb.append(strings[95]);
            sb.append(aOptDataBlkStr);
            sb.append(strings[55]);
            sb.append(keyBlockLength.getValue());
            sb.append(strings[74]);
            sb.append(aKeyBlockStr);
            sb.append("\n");
            String string = sb.toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[24], string);
        }

        // CSNBT31PJ writes its results into the passed arrays and integers in place. An
        // IllegalArgumentException from it is rethrown as a RuntimeException whose message is a
        // table entry followed by the original exception's text.
        try {
            keyManager.CSNBT31PJ
                (returnCode, reasonCode, encodeAlgor, exitDataLength,
                 optDataBlkLength, optDataBlk, keyBlockLength, aKeyBlock,
                 versionByte, keyBlockLengthByte, keyUsageTwoBytes,
                 algorithByte, modeByte, versionTwoBytes,
                 exportByte, numberOfOptBlk);
        }
        catch (IllegalArgumentException iae) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[24], iae);
            throw new RuntimeException(strings[78] + iae);
        }

        if (debug != null)
            debug.text(Debug.TYPE_FINE, debugClassName, strings[24], strings[37] + returnCode.getValue() + strings[4] + reasonCode.getValue());

        // The output trace logs every returned byte field. Any field that is null would be shown
        // with a table placeholder instead.
        if (null != debug) {
            String exitDataLengthStr = strings[39];
            if (null != exitDataLength)
                exitDataLengthStr = enc.encodeBuffer(exitDataLength);
            String versionByteStr = strings[39];
            if (null != versionByte)
                versionByteStr = enc.encodeBuffer(versionByte);
            String keyUsageTwoBytesStr = strings[39];
            if (null != keyUsageTwoBytes)
                keyUsageTwoBytesStr = enc.encodeBuffer(keyUsageTwoBytes);
            String algorithByteStr = strings[39];
            if (null != algorithByte)
                algorithByteStr = enc.encodeBuffer(algorithByte);
            String modeByteStr = strings[39];
            if (null != modeByte)
                modeByteStr = enc.encodeBuffer(modeByte);
            String versionTwoBytesStr = strings[39];
            if (null != versionTwoBytes)
                versionTwoBytesStr = enc.encodeBuffer(versionTwoBytes);
            String exportByteStr = strings[39];
            if (null != exportByte)
                exportByteStr = enc.encodeBuffer(exportByte);
            StringBuilder sb = new StringBuilder();
            sb.append(strings[53]);
            sb.append(returnCode.getValue());
            sb.append(strings[71]);
            sb.append(reasonCode.getValue());
            sb.append(strings[103]);
            sb.append(encodeAlgor.getValue());
            sb.append(strings[18]);
            sb.append(exitDataLengthStr);
            sb.append(strings[11]);
            sb.append(versionByteStr);
            sb.append(strings[92]);
            sb.append(keyBlockLengthByte.getValue());
            sb.append(strings[100]);
            sb.append(keyUsageTwoBytesStr);
            sb.append(strings[102]);
            sb.append(algorithByteStr);
            sb.append(strings[14]);
            sb.append(modeByteStr);
            sb.append(strings[109]);
            sb.append(versionTwoBytesStr);
            sb.append(strings[6]);
            sb.append(exportByteStr);
            sb.append(strings[44]);
            sb.append(numberOfOptBlk.getValue());
            sb.append("\n");
            String string = sb.toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[24], string);
        }

        // A non-zero return code means the parse failed even though no Java exception was raised.
        // The thrown exception carries both the return and reason codes, and the exit is traced
        // because the constructor leaves here.
        if (0 != returnCode.getValue()) {
            JCECCARuntimeException jcecre =
                new JCECCARuntimeException(1,
                                           strings[85],
                                           new StringBuilder(strings[23]).append(returnCode.getValue()).append(strings[105]).append(reasonCode.getValue()).toString(),
                                           returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                debug.exception(8192L, debugClassName, strings[24], jcecre);
                debug.exit(8192L, debugClassName, strings[24]);
            }
            throw jcecre;
        }

        //  grab the byte data and make useful strings and put them into
        //  our data...
        keyBlockVersion = CharsetConverter.decodeBytes(versionByte);
        // The byte fields become Strings through CharsetConverter.decodeBytes. The block length
        // and the optional block count come straight from the integer outputs.
        this.keyBlockLength = keyBlockLengthByte.getValue();
        keyUsage = CharsetConverter.decodeBytes(keyUsageTwoBytes);
        keyAlgorithm = CharsetConverter.decodeBytes(algorithByte);
        keyMode = CharsetConverter.decodeBytes(modeByte);
        keyVersion = CharsetConverter.decodeBytes(versionTwoBytes);
        keyExportability = CharsetConverter.decodeBytes(exportByte);
        numOptDataBlocks = numberOfOptBlk.getValue();

        //strip off the unwanted stuff...
        keyBlock = new byte[this.keyBlockLength];
        // Only the reported prefix is kept. For example, a 120-byte input with a reported length
        // of 96 leaves keyBlock holding bytes 0 through 95. The loop stays in bounds only while
        // the reported length is no larger than the input array.
        for (int x2 = 0; x2 < this.keyBlockLength; x2++)
            keyBlock[x2] = aKeyBlock[x2];
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[24]);
    }

    /**
     * Get method for key block version.
     *
     * @return The key block version
     */
    public String getKeyBlockVersion() {
        return keyBlockVersion;
    }

    /**
     * Get method for key block length.
     *
     * @return The key block length
     */
    public int getKeyBlockLength() {
        return keyBlockLength;
    }

    /**
     * Get method for key usage (two characters).
     *
     * @return The key usage
     */
    public String getKeyUsage(){
        return keyUsage;
    }

    /**
     * Compares the two-character usage against two table entries and returns the matching
     * description. Any other value, including null, gets a default table entry, because equals
     * with a null argument is false.
     */
    public String getKeyUsageAsString() {
        if (strings[96].equals(keyUsage))
            return strings[16];
        if (strings[113].equals(keyUsage))
            return strings[68];
        return strings[69];
    }

    /**
     * Get method for key algorithm
     *
     * @return The key algorithm
     */
    public String getKeyAlgorithm(){
        return keyAlgorithm;
    }

    /**
     * Follows the same pattern as getKeyUsageAsString. Literal comparisons choose a description,
     * and anything unmatched, including null, falls through to a default table entry.
     */
    public String getKeyAlgorithmAsString() {
        if ("".equals(keyAlgorithm))
            return strings[122];
        if ("".equals(keyAlgorithm))
            return strings[59];
        return strings[42];
    }

    /**
     * Get method for key mode
     *
     * @return The key mode
     */
    public String getKeyMode(){
        return keyMode;
    }

    /**
     * Tests up to three literal values in order, and the first match decides the description. An
     * unmatched or null mode returns the last table entry.
     */
    public String getKeyModeAsString() {
        if ("".equals(keyMode))
            return strings[93];
        if ("".equals(keyMode))
            return strings[77];
        if ("".equals(keyMode))
            return strings[111];
        return strings[41];
    }

    /**
     * Get method for key version 
     * 
     * @return The version ID of the key
     */
    public String getKeyVersion(){
        return keyVersion;
    }

    /**
     * Get method for key exportability
     * 
     * @return The key exportability
     */
    public String getKeyExportability(){
        return keyExportability;
    }

    /**
     * Works like getKeyModeAsString but for exportability: three ordered literal tests, then a
     * default entry.
     */
    public String getKeyExportabilityAsString() {
        if ("".equals(keyExportability))
            return strings[58];
        if ("".equals(keyExportability))
            return strings[48];
        if ("".equals(keyExportability))
            return strings[83];
        return strings[108];
    }

    /**
     * Comes from the header parse, so reading it needs no further native call.
     */
    public int getNumOptDataBlocks(){
        return numOptDataBlocks;
    }

    /**
     * Get method for the array of optional data blocks
     * 
     * @return an array of optional data blocks
     */
    public TR31OptionalDataBlock[] getOptDataBlocks(){
        //this method will parse out optional data blocks
        //  check if there are even any optional data blocks...
        if (0 == numOptDataBlocks)
            return new TR31OptionalDataBlock[0];
        // Each call rebuilds these arrays and repeats every native read, so the result always
        // comes from a fresh read. toString avoids repeating the reads by checking optDataBlocks
        // first.
        optDataBlocks = new TR31OptionalDataBlock[numOptDataBlocks];
        optDataIds = new String[numOptDataBlocks];
        optDataLengths = new int[numOptDataBlocks];
        //  now we can fill those data blocks...
        fillOptDataBlocks();
        // i starts at -1 so that the catch block always has an index to report. Any exception from
        // createOptDataBlock, including a JCECCARuntimeException for a non-zero return code, is
        // wrapped as the cause. The message names the failing index along with its ID and length.
        int i = -1;
        try {
            //  now we can get them all
            for (i = 0; i < numOptDataBlocks; i++)
                optDataBlocks[i] = createOptDataBlock(optDataIds[i], optDataLengths[i]);
        }
        catch (Exception e) {
            RuntimeException re = new RuntimeException(strings[21] + i + strings[26] + optDataIds[i] + strings[43] + optDataLengths[i], e);
            if (debug != null)
                debug.exception(Debug.TYPE_FINER, debugClassName, strings[121], re);
            throw re;
        }

        //  hand out copies, not our own optional data blocks
        TR31OptionalDataBlock[] retval = new TR31OptionalDataBlock[numOptDataBlocks];
        // Each returned element is a new block object built from the cached block's ID and data,
        // so replacing elements of the returned array leaves the cache untouched.
        for (int x1 = 0; x1 < numOptDataBlocks; x1++)
            retval[x1] = new TR31OptionalDataBlock(optDataBlocks[x1].getOptDataID(), optDataBlocks[x1].getOptData());
        return retval;
    }

    /**
     * Asks CSNBT31RJ for the list of optional blocks, meaning each block's two-byte ID and its
     * length, and stores them as Strings and ints. It depends on the constructor having set
     * keyBlock, keyBlockLength and numOptDataBlocks, and it has to run before createOptDataBlock,
     * which needs those IDs and lengths.
     */
    private int fillOptDataBlocks() {
        Base64Encoder enc = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[107]);
            enc = new Base64Encoder();
        }

        //  do the call out work to CSNBT31RJ...
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitDataLength = new byte[0];
        hikmNativeInteger encodeAlgor = new hikmNativeInteger(0);
        hikmNativeInteger keyBlockLength = new hikmNativeInteger(this.keyBlockLength);
        hikmNativeInteger keyDataBlocksCount = new hikmNativeInteger(numOptDataBlocks);
        // The rule array count is 1. Its single keyword is a table entry encoded to bytes by
        // CharsetConverter.
        hikmNativeInteger LENOtextkroKey = new hikmNativeInteger(1);
        byte[] textkroKey = CharsetConverter.encodeString(strings[20]);
        // Each optional block gets a two-byte buffer for its ID and one char for its length. A
        // char works as an unsigned 16-bit value, so lengths from 0 to 65535 fit.
        byte[][] optDataBlocks = new byte[numOptDataBlocks][];
        for (int x1 = 0; x1 < optDataBlocks.length; x1++)
            optDataBlocks[x1] = new byte[2];
        char[] optDataLen = new char[numOptDataBlocks];
        for (int x1 = 0; x1 < numOptDataBlocks; x1++)
            optDataLen[x1] = (char) 0;

        byte[] keyBlockVersion = new byte[2];
        hikmNativeInteger keyBlockLengthByteSize = new hikmNativeInteger(0);
        //  no private key token is passed
        byte[] privateKeyToken = new byte[0];

        // The input trace formats the block entries inside its own try block. An exception there
        // is only logged, so it never prevents the native call from running.
        if (null != debug) {
            String methodName = strings[107];
            String textkroKeyStr = enc.encodeBuffer(textkroKey);
            String keyBlockStr = enc.encodeBuffer(keyBlock);
            String aOptDataBlockStr = strings[49];
            if (0 < numOptDataBlocks) {
                StringBuilder sb = new StringBuilder();
                int x2 = -1;
                try {
                    for (x2 = 0; x2 < numOptDataBlocks; x2++) {
                        byte[] tmpOptData = new byte[2];
                        tmpOptData[0] = optDataBlocks[x2][0];
                        tmpOptData[1] = optDataBlocks[x2][1];
                        sb.append(strings[101]);
                        sb.append(strings[72]);
                        sb.append(CharsetConverter.decodeBytes(tmpOptData));
                        sb.append(strings[112]);
                        sb.append((int) optDataLen[x2] + "");
                    }
                }
                catch (Exception e) {
                    if (debug != null) {
                        RuntimeException re = new RuntimeException(strings[1] + x2, e);
                        debug.exception(Debug.TYPE_PUBLIC, debugClassName, methodName, re);
                    }
                }
                aOptDataBlockStr = sb.toString();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(strings[7]);
            sb.append(returnCode.getValue());
            sb.append(strings[61]);
            sb.append(reasonCode.getValue());
            sb.append(strings[98]);
            sb.append(LENOtextkroKey.getValue());
            sb.append(strings[5]);
            sb.append(textkroKeyStr);
            sb.append(strings[51]);
            sb.append(keyDataBlocksCount.getValue());
            sb.append(strings[13]);
            sb.append(keyBlockLength.getValue());
            sb.append(strings[52]);
            sb.append(keyBlockStr);
            sb.append(strings[9]);
            sb.append(aOptDataBlockStr);
            sb.append("\n");
            String string = sb.toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, methodName, string);
        }

        // IllegalArgumentException is wrapped the same way as in the constructor: a
        // RuntimeException whose message is a table entry followed by the exception's text.
        try {
            keyManager.CSNBT31RJ
                (returnCode, reasonCode, encodeAlgor, exitDataLength,
                 LENOtextkroKey, textkroKey, keyBlockLength, keyBlock,
                 keyBlockVersion, keyDataBlocksCount, optDataBlocks,
                 optDataLen, keyBlockLengthByteSize, privateKeyToken);
        }
        catch (IllegalArgumentException iae) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[107], iae);
            throw new RuntimeException(strings[30] + iae);
        }
        if (debug != null)
            debug.text(Debug.TYPE_FINE, debugClassName, strings[107], strings[34] + returnCode.getValue() + strings[4] + reasonCode.getValue());
        // The output trace logs each returned ID and length, and uses the same catch-and-log
        // approach so a formatting error cannot stop the method.
        if (null != debug) {
            String methodName = strings[107];
            String exitDataLengthStr = strings[39];
            if (null != exitDataLength)
                exitDataLengthStr = enc.encodeBuffer(exitDataLength);
            StringBuilder blocks = new StringBuilder();
            int x2 = -1;
            try {
                for (x2 = 0; x2 < numOptDataBlocks; x2++) {
                    byte[] tmpOptData = new byte[2];
                    tmpOptData[0] = optDataBlocks[x2][0];
                    tmpOptData[1] = optDataBlocks[x2][1];
                    blocks.append(strings[88]);
                    blocks.append(strings[81]);
                    blocks.append(CharsetConverter.decodeBytes(tmpOptData));
                    blocks.append(strings[17]);
                    blocks.append((int) optDataLen[x2] + "");
                }
            }
            catch (Exception e) {
                if (debug != null) {
                    RuntimeException re = new RuntimeException(strings[63] + x2, e);
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, methodName, re);
                }
            }
            String aOptDataBlockStr = blocks.toString();
            StringBuilder sb = new StringBuilder();
            sb.append(strings[120]);
            sb.append(returnCode.getValue());
            sb.append(strings[71]);
            sb.append(reasonCode.getValue());
            sb.append(strings[117]);
            sb.append(encodeAlgor.getValue());
            sb.append(strings[82]);
            sb.append(exitDataLengthStr);
            sb.append(strings[44]);
            sb.append(keyDataBlocksCount.getValue());
            sb.append(strings[35]);
            sb.append(aOptDataBlockStr);
            sb.append("\n");
            String string = sb.toString();
            debug.text(Debug.TYPE_FINEST, debugClassName, methodName, string);
        }

        // A non-zero return code ends the method here with both codes attached. The ID and length
        // arrays are not refilled in that case.
        if (0 != returnCode.getValue()) {
            JCECCARuntimeException jcecre =
                new JCECCARuntimeException(1,
                                           strings[60],
                                           new StringBuilder(strings[97]).append(returnCode.getValue()).append(strings[105]).append(reasonCode.getValue()).toString(),
                                           returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                debug.exception(8192L, debugClassName, strings[107], jcecre);
                debug.exit(8192L, debugClassName, strings[107]);
            }
            throw jcecre;
        }

        // These fresh arrays replace the ones getOptDataBlocks allocated. In the loop, each ID
        // buffer is decoded to a String and each length char is widened, so a returned char of 12
        // becomes the int 12.
        optDataIds = new String[numOptDataBlocks];
        optDataLengths = new int[numOptDataBlocks];

        int x1 = -1;
        try {
            for (x1 = 0; x1 < numOptDataBlocks; x1++) {
                optDataIds[x1] = CharsetConverter.decodeBytes(optDataBlocks[x1]);
                optDataLengths[x1] = (int) optDataLen[x1];
            }
        }
        catch (Exception e) {
            RuntimeException re = new RuntimeException(strings[25] + x1 + strings[54], e);
            if (debug != null)
                debug.exception(Debug.TYPE_FINER, debugClassName, strings[107], re);
            throw re;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[107]);
        return numOptDataBlocks;
    }

    /**
     * Fetches the contents of one optional block by its ID. The data buffer is four times the
     * reported length, so a reported length of 6 gives a 24-byte buffer. CSNBT31RJ writes the
     * actual data length into optDataBlockLen, and that many leading bytes are decoded into the
     * block's data string. A reported length of exactly 4 skips the native call and yields a block
     * with empty data.
     */
    private TR31OptionalDataBlock createOptDataBlock(String parmID, int lengthOfOptionalBlockData)
    {
        Base64Encoder enc = null;

        //  The buffer for the optional data is four bytes for each
        //  unit of the reported length...
        int lengthOfOptionalData = lengthOfOptionalBlockData * 4;
        // The entry trace and the creation of enc happen only on this branch. The empty-block
        // branch logs its own entry without needing enc.
        if (4 != lengthOfOptionalBlockData) {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[40], parmID, lengthOfOptionalBlockData);
                enc = new Base64Encoder();
            }
            //  Build up all the parms for the call...
            hikmNativeInteger returnCode = new hikmNativeInteger(0);
            hikmNativeInteger reasonCode = new hikmNativeInteger(0);
            byte[] exitDataLength = new byte[0];
            hikmNativeInteger encodeAlgor = new hikmNativeInteger(0);
            hikmNativeInteger keyBlockLength = new hikmNativeInteger(this.keyBlockLength);
            hikmNativeInteger LENOTextkroKey = new hikmNativeInteger(1);
            byte[] textkroKey = CharsetConverter.encodeString(strings[47]);
            hikmNativeInteger optDataBlockLen = new hikmNativeInteger(lengthOfOptionalData);
            // acceptedDataBlock receives the block's data. The next-block outputs are passed as
            // empty arrays, and the request names only the block given by dataBlockID.
            byte[] acceptedDataBlock = new byte[lengthOfOptionalData];
            byte[] dataBlockID = CharsetConverter.encodeString(parmID);
            byte[][] nextUnavailableDataBlockID = new byte[0][0];
            char[] LENOfNextDataBlock = new char[0];
            hikmNativeInteger LENOfUnacceptedDataToken = new hikmNativeInteger(0);
            if (null != debug) {
                String methodName = strings[19];
                String textkroKeyStr = enc.encodeBuffer(textkroKey);
                String keyBlockStr = enc.encodeBuffer(keyBlock);
                String dataBlockIDStr = enc.encodeBuffer(dataBlockID);
                StringBuilder sb = new StringBuilder();
                sb.append(strings[31]);
                sb.append(returnCode.getValue());
                sb.append(strings[114]);
                sb.append(reasonCode.getValue());
                sb.append(strings[115]);
                sb.append(LENOTextkroKey.getValue());
                sb.append(strings[56]);
                sb.append(textkroKeyStr);
                sb.append(strings[45]);
                sb.append(keyBlockLength.getValue());
                sb.append(strings[67]);
                sb.append(keyBlockStr);
                sb.append(strings[123]);
                sb.append(optDataBlockLen.getValue());
                sb.append(strings[33]);
                sb.append(dataBlockIDStr);
                sb.append("\n");
                String string = sb.toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, methodName, string);
            }
            // This call also wraps IllegalArgumentException into a RuntimeException that carries
            // the exception's text.
            try {
                keyManager.CSNBT31RJ
                    (returnCode, reasonCode, encodeAlgor, exitDataLength,
                     LENOTextkroKey, textkroKey, keyBlockLength, keyBlock,
                     dataBlockID, LENOfUnacceptedDataToken, nextUnavailableDataBlockID,
                     LENOfNextDataBlock, optDataBlockLen, acceptedDataBlock);
            }
            catch (IllegalArgumentException iae) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[0], iae);
                throw new RuntimeException(strings[89] + iae);
            }
            if (debug != null)
                debug.text(Debug.TYPE_FINE, debugClassName, strings[2], strings[12] + returnCode.getValue() + strings[118] + reasonCode.getValue());
            if (null != debug) {
                String methodName = strings[2];
                String dataBlockIDstr = enc.encodeBuffer(dataBlockID);
                String acceptedDataBlockStr = enc.encodeBuffer(acceptedDataBlock);
                StringBuilder sb = new StringBuilder();
                sb.append(strings[75]);
                sb.append(returnCode.getValue());
                sb.append(strings[90]);
                sb.append(reasonCode.getValue());
                sb.append(strings[76]);
                sb.append(keyBlockLength.getValue());
                sb.append(strings[80]);
                sb.append(dataBlockIDstr);
                sb.append(strings[57]);
                sb.append(optDataBlockLen.getValue());
                sb.append(strings[116]);
                sb.append(acceptedDataBlockStr);
                sb.append("\n");
                String string = sb.toString();
                debug.text(Debug.TYPE_FINEST, debugClassName, methodName, string);
            }

            // A non-zero return code fails with both codes attached. The exception then reaches
            // getOptDataBlocks, which wraps it with the block's index and ID.
            if (0 != returnCode.getValue()) {
                JCECCARuntimeException jcecre =
                    new JCECCARuntimeException(1,
                                               strings[10],
                                               new StringBuilder(strings[32]).append(returnCode.getValue()).append(strings[110]).append(reasonCode.getValue()).toString(),
                                               returnCode.getValue(), reasonCode.getValue());
                if (debug != null) {
                    debug.exception(8192L, debugClassName, strings[2], jcecre);
                    debug.exit(8192L, debugClassName, strings[2]);
                }
                throw jcecre;
            }
            //  Turn the buffer into something java can deal with...
            int len = optDataBlockLen.getValue();
            // optDataBlockLen now holds the length the call wrote, which must not exceed the
            // buffer for this copy to stay in bounds. For example, a 24-byte buffer with 10
            // returned keeps bytes 0 through 9.
            byte[] tmpDataBlock = new byte[len];
            for (int x5 = 0; x5 < len; x5++)
                tmpDataBlock[x5] = acceptedDataBlock[x5];
            // The block's ID is decoded back from the bytes that were sent, rather than reusing
            // parmID directly.
            TR31OptionalDataBlock tr31optBlk = new TR31OptionalDataBlock(CharsetConverter.decodeBytes(dataBlockID), CharsetConverter.decodeBytes(tmpDataBlock));
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[29]);
            return tr31optBlk;
        }
        else {
            //  a length of four gives an empty optional data block without a call
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[73], parmID, lengthOfOptionalBlockData);
            // With a reported length of 4, the block keeps its ID and gets an empty data string,
            // and no native call is made.
            TR31OptionalDataBlock optBlk = new TR31OptionalDataBlock(parmID, "");
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[3], optBlk);
            return optBlk;
        }
    }

    /**
     * Renders the header as tab-indented lines, each a table label followed by the raw value.
     * Usage, algorithm, mode and exportability also carry their description between surrounding
     * table text. When blocks exist, the optional data is read on first use so the closing loop
     * can index the cache, and each block is then rendered on its own line with toString(2).
     */
    @Override
    public String toString() {
        //  update, if needed, and if there are optional data blocks...
        if (0 < numOptDataBlocks) {
            // Only the first call with blocks present triggers the native reads. Later calls reuse
            // the cached blocks.
            if (null == optDataBlocks) {
                getOptDataBlocks();
            }
        }
        String cr = "\n";
        String tab = strings[79];
        StringBuilder buf = null;
        // The buffer is presized larger when optional blocks will be appended, to cut down on
        // regrowth.
        if (0 < numOptDataBlocks)
            buf = new StringBuilder(1024);
        else
            buf = new StringBuilder(512);
        buf.append(strings[106]);
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[64]);
        buf.append(getKeyBlockVersion());
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[87]);
        buf.append(getKeyBlockLength());
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[84]);
        buf.append(getKeyUsage());
        buf.append(strings[8]);
        buf.append(getKeyUsageAsString());
        buf.append(strings[46]);
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[119]);
        buf.append(getKeyAlgorithm());
        buf.append(strings[104]);
        buf.append(getKeyAlgorithmAsString());
        buf.append(strings[65]);
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[28]);
        buf.append(getKeyMode());
        buf.append(strings[66]);
        buf.append(getKeyModeAsString());
        buf.append(strings[65]);
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[36]);
        buf.append(getKeyVersion());
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[70]);
        buf.append(getKeyExportability());
        buf.append(strings[66]);
        buf.append(getKeyExportabilityAsString());
        buf.append(strings[65]);
        buf.append(cr);
        buf.append(tab);
        buf.append(strings[86]);
        buf.append(getNumOptDataBlocks());
        // The loop relies on optDataBlocks holding numOptDataBlocks entries, which
        // getOptDataBlocks guarantees whenever it returns normally.
        for (int x1 = 0; x1 < numOptDataBlocks; x1++) {
            buf.append(cr);
            buf.append(optDataBlocks[x1].toString(2));
        }
        return buf.toString();
    }
}
