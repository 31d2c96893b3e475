/*
 * Probes which cryptographic hardware and firmware features are available and keeps the answers in
 * static flags that the static getters return, each getter tracing its value when a Debug instance
 * exists. The static initializer builds the string table, clears every flag and creates the single
 * HIKM instance. Constructing an object runs the probes: an optional branch that marks most
 * features present, card information from HIKM, three queries sent through queryHardware to
 * HIKM.CSFIQF, firmware-level comparisons on ICSFlevel, and SHA checks from
 * AbstractFullHardwareSHA. Because all state is static, each construction overwrites the values
 * every caller sees, and getters called before any construction return the initializer defaults.
 * ICSFlevel must be set before isHardwareLevelAtLeast runs, since that method reads it.
 */
package com.ibm.crypto.hdwrCCA.provider;

@SuppressWarnings( "deprecation" )
final class HardwareCapabilities
{
    /**
     * Trace sink taken from Debug.getInstance in the static initializer; every trace call is
     * guarded by a null check, so when it is null nothing is traced and encoder is never created.
     */
    private static Debug debug;
    /**
     * Class label passed as the second argument to every entry, exit and text trace call.
     */
    private static String className;
    /**
     * In this class the PCI, crypto-assist, ICSF, RNGL, SHA-assist, AES-assist and Is64Bit flags
     * are set true only in the getIso88591Mode branch of the constructor; otherwise they keep the
     * false value from the static initializer.
     */
    private static boolean IsPCICAPresent;
    private static boolean IsPCIXCCPresent;
    private static boolean IsPCICCPresent;
    private static boolean IsCryptoAssistPresent;
    private static boolean IsDESCryptoAssistPresent;
    private static boolean Is3DESCryptoAssistPresent;
    private static boolean IsICSFPresent;
    private static boolean IsSHACryptoAssistPresent;
    private static boolean Is4096RNGLSupported;
    /**
     * Text decoded with CharsetConverter.customCharset from the eight bytes that
     * HIKM.SetupCardInformation writes; isHardwareLevelAtLeast reads its characters at positions 3
     * to 6, so it needs at least seven characters when that method runs.
     */
    private static String ICSFlevel;
    private static boolean IsSHA256CryptoAssistPresent;
    private static boolean IsSHA512CryptoAssistPresent;
    /**
     * Unlike the other flags, the five SHA jit flags are assigned on every construction, from
     * AbstractFullHardwareSHA.isSupportedByHardware, whatever mode is active.
     */
    private static boolean IsSHA1jitOptimzationAvailable = false;
    private static boolean IsSHA224jitOptimzationAvailable = false;
    private static boolean IsSHA256jitOptimzationAvailable = false;
    private static boolean IsSHA384jitOptimzationAvailable = false;
    private static boolean IsSHA512jitOptimzationAvailable = false;
    private static boolean IsAES128CryptoAssistPresent;
    private static boolean IsAES192CryptoAssistPresent;
    private static boolean IsAES256CryptoAssistPresent;
    /**
     * The HCR flags are computed by isHardwareLevelAtLeast against thresholds from the string
     * table, and only when getEncodingOverride is true.
     */
    private static boolean IsHCR77A1OrLaterPresent;
    private static boolean IsHCR7790OrLaterPresent;
    private static boolean IsHCR7780OrLaterPresent;
    // Indicates if HCR7770 or later firmware is present
    private static boolean IsHCR7770OrLaterPresent;
    // Indicates if HCR7751 or later firmware is present
    private static boolean IsHCR7751OrLaterPresent;
    private static boolean Is64Bit;
    /**
     * Set true when the enhanced-wrapping query returns zero return and reason codes, false when
     * queryHardware throws.
     */
    private static boolean IsEnhancedWrappingPresent;
    /**
     * Set true when the fourth eight-byte field of the query response parses to a number of at
     * least 8; set false on a query failure or an unparseable field.
     */
    private static boolean IsOfbCfbGcmSupported;

    // When true indicates that the HW supports internal system generated ECC keys.
    // When false this feature is not available.
    private static boolean IsInternalECCKeysSupported;

    // Determines whether ECC Diffie-Hellman is supported.
    private static boolean IsECCDiffieHellmanSupported;

    // When it is true, spectre fix is on;
    private static boolean IsSpectreHardend;

    /**
     * Single native-access object shared by all instances; card setup, the Spectre check and every
     * CSFIQF query go through it.
     */
    private static HIKM hikm;

    /**
     * Created in the constructor only when debug is non-null; the hardware queries run after that
     * point, so queryHardware always finds an encoder when it traces.
     */
    private static Base64Encoder encoder;

    /**
     * Table of 168 decoded strings used as trace labels, query names, property names, firmware
     * thresholds and printed messages; code reads it only by fixed index.
     */
    private static final String[] strings;

    static {
        // Decode the obfuscated string table from its two encoded blocks
        String[] decoded = new String[168];
        // The first block fills slots from index 0, taking the character argument's code as the
        // length of its first chunk; the returned count is where the second block starts, so the
        // two blocks fill the table without a gap.
        int count = decodeBlock(decoded, 0, "", ')', 28);
        decodeBlock(decoded, count, "", '\u0018', 125);
        // The field is assigned only after both blocks are decoded, so every later use in the
        // initializer and in the class sees the full table.
        strings = decoded;

        // Must follow the table assignment, because the Debug instance name is read from the
        // table.
        debug = Debug.getInstance(strings[39]);
        className = strings[6];
        // Every flag starts false and ICSFlevel empty, so any getter used before a constructor
        // runs reports no capability.
        IsPCICAPresent = false;
        IsPCIXCCPresent = false;
        IsPCICCPresent = false;
        IsCryptoAssistPresent = false;
        IsDESCryptoAssistPresent = false;
        Is3DESCryptoAssistPresent = false;
        IsICSFPresent = false;
        IsSHACryptoAssistPresent = false;
        Is4096RNGLSupported = false;
        ICSFlevel = "";
        IsSHA256CryptoAssistPresent = false;
        IsSHA512CryptoAssistPresent = false;
        IsAES128CryptoAssistPresent = false;
        IsAES192CryptoAssistPresent = false;
        IsAES256CryptoAssistPresent = false;
        IsHCR77A1OrLaterPresent = false;
        IsHCR7790OrLaterPresent = false;
        IsHCR7780OrLaterPresent = false;
        IsHCR7770OrLaterPresent = false;
        IsHCR7751OrLaterPresent = false;
        Is64Bit = false;
        IsEnhancedWrappingPresent = false;
        IsOfbCfbGcmSupported = false;
        IsInternalECCKeysSupported = false;
        IsECCDiffieHellmanSupported = false;
        IsSpectreHardend = false;
        // Created here, before any constructor can call SetupCardInformation, CheckSpectreHardend
        // or CSFIQF on it.
        hikm = new HIKM();
        // Stays null until a constructor runs with tracing enabled.
        encoder = null;
    }

    // Each chunk of an encoded block is followed by the length of the next chunk.
    private static int decodeBlock(String[] out, int index, String encoded, int chunkLength, int key) {
        // pos starts at -1 and is incremented before each chunk, so the first chunk begins at 0
        // and each later chunk begins just past its length character. For example, with chunks of
        // 3 and then 2 characters and a length character between them: substring(0,3), pos becomes
        // 3, the character at 3 gives 2, pos becomes 4, substring(4,6), pos becomes 6 and the loop
        // returns.
        int length = encoded.length();
        int pos = -1;
        while (true) {
            pos++;
            // The output array must have room for every chunk; each chunk fills the next slot, and
            // the returned index is the first unused slot.
            out[index++] = decodeChunk(encoded.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            // The character right after a chunk is read as an integer length for the next chunk,
            // not as data.
            chunkLength = encoded.charAt(pos);
        }
    }

    /**
     * Each character is XORed with key ^ mask, where the mask repeats through seven fixed values
     * by position; for example, with key 28 the character at position 8 uses mask 69 (8 % 7 = 1),
     * so it is XORed with 89. Running the same key over the result gives back the input, because
     * XOR undoes itself.
     */
    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        // The do-while body runs before the length test, so an empty chunk would fail on chars[0];
        // chunks must be at least one character long.
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 43;
                    break;
                case 4:
                    mask = 95;
                    break;
                case 5:
                    mask = 38;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] ^= (char) (key ^ mask);
            i++;
        } while (i < chars.length);
        // Interning lets equal decoded text share one instance from the string pool.
        return new String(chars).intern();
    }

    /**
     * All probing happens here rather than in the getters, so a caller must construct an instance
     * before the flags reflect the hardware.
     */
    public HardwareCapabilities() {
        // In this mode most flags are forced true without asking the hardware; the steps that
        // follow can still overwrite ICSFlevel, the HCR flags, the wrapping, OFB/CFB/GCM and ECC
        // flags, and they always overwrite the SHA jit flags.
        if (CharsetConverter.getIso88591Mode()) {
            IsPCICAPresent = true;
            IsPCIXCCPresent = true;
            IsPCICCPresent = true;
            IsCryptoAssistPresent = true;
            IsDESCryptoAssistPresent = true;
            Is3DESCryptoAssistPresent = true;
            IsICSFPresent = true;
            IsSHACryptoAssistPresent = true;
            Is4096RNGLSupported = true;
            ICSFlevel = "";
            IsSHA256CryptoAssistPresent = true;
            IsSHA512CryptoAssistPresent = true;
            IsAES128CryptoAssistPresent = true;
            IsAES192CryptoAssistPresent = true;
            IsAES256CryptoAssistPresent = true;
            IsHCR77A1OrLaterPresent = true;
            IsHCR7790OrLaterPresent = true;
            IsHCR7780OrLaterPresent = true;
            IsHCR7770OrLaterPresent = true;
            IsHCR7751OrLaterPresent = true;
            Is64Bit = true;
            IsEnhancedWrappingPresent = true;
            IsOfbCfbGcmSupported = true;
            IsInternalECCKeysSupported = true;
            IsECCDiffieHellmanSupported = true;
            // The instance itself is passed to HIKM for the Spectre check; in this class
            // IsSpectreHardend is written only by the static initializer.
            hikm.CheckSpectreHardend(this);
        }

        // Output buffer for SetupCardInformation; its eight bytes later become ICSFlevel.
        byte[] installedKeymanagers = new byte[8];
        String ICSFIndicator;

        try {
            if (debug != null)
            {
                debug.entry(Debug.TYPE_PUBLIC, className, strings[150]);

                // The encoder exists only for tracing; queryHardware uses it only under the same
                // null check on debug.
                encoder = new Base64Encoder();
            }
        } catch (NumberFormatException nfe) {
            // wrapException returns its argument unchanged, so this rethrows the same
            // NumberFormatException; each guarded step in the constructor handles exceptions this
            // way.
            throw wrapException(nfe);
        }

        try {
            // Each step re-tests getEncodingOverride instead of caching the result once.
            if (CharsetConverter.getEncodingOverride()) {
                // Must run before the buffer is decoded into ICSFlevel below; otherwise the level
                // would be built from the zero-filled buffer.
                hikm.SetupCardInformation(this, installedKeymanagers);
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        try {
            if (CharsetConverter.getEncodingOverride()) {
                // A failed query here does not abort construction: the check catches the query
                // exception and clears its own flag.
                checkEnhancedWrapping();
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        try {
            if (CharsetConverter.getEncodingOverride()) {
                checkOfbCfbGcmSupport();
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        try {
            if (CharsetConverter.getEncodingOverride()) {
                // Decides both ECC flags from one query field; a value other than 2 or 3 leaves
                // them as they were.
                checkInternalECCKeys();
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        try {
            if (CharsetConverter.getEncodingOverride()) {
                // ICSFlevel must be assigned before the comparisons below, because
                // isHardwareLevelAtLeast reads it through getICSFlevel.
                ICSFlevel = new String(installedKeymanagers, CharsetConverter.customCharset);

                // Each threshold is compared independently; a non-hexadecimal field makes only
                // that comparison false, without affecting the others.
                IsHCR7751OrLaterPresent = isHardwareLevelAtLeast( strings[105] );
                IsHCR7770OrLaterPresent = isHardwareLevelAtLeast( strings[20] );
                IsHCR7780OrLaterPresent = isHardwareLevelAtLeast( strings[28] );
                IsHCR7790OrLaterPresent = isHardwareLevelAtLeast( strings[21] );
                IsHCR77A1OrLaterPresent = isHardwareLevelAtLeast( strings[59] );
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        // These run whatever the two modes are, so they always replace the values left by any
        // earlier construction.
        IsSHA1jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(strings[130]);
        IsSHA224jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(strings[36]);
        IsSHA256jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(strings[25]);
        IsSHA384jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(strings[137]);
        IsSHA512jitOptimzationAvailable = AbstractFullHardwareSHA.isSupportedByHardware(strings[16]);

        if (debug != null)
        {
            // Building this summary calls every getter, so each one also writes its own exit trace
            // before the summary text is logged.
            debug.text(Debug.TYPE_FINE, className, strings[44], new String(
                                          strings[146] + getIsICSFPresent()
                                          + strings[154] + getICSFlevel()
                                          + strings[80] + getIsCryptoAssistPresent()
                                          + strings[26] + getIsDESCryptoAssistPresent()
                                          + strings[116] + getIs3DESCryptoAssistPresent()
                                          + strings[66] + getIsSHACryptoAssistPresent()
                                          + strings[54] + getIs4096RNGLSupported()
                                          + strings[163] + getIsPCICAPresent()
                                          + strings[121] + getIsPCICCPresent()
                                          + strings[73] + getIsPCIXCCPresent()
                                          + strings[165] + getIsSHA256CryptoAssistPresent()
                                          + strings[88] + getIsSHA512CryptoAssistPresent()
                                          + strings[27] + getIsSHA1jitOptimzationAvailable()
                                          + strings[40] + getIsSHA224jitOptimzationAvailable()
                                          + strings[136] + getIsSHA256jitOptimzationAvailable()
                                          + strings[142] + getIsSHA384jitOptimzationAvailable()
                                          + strings[71] + getIsSHA512jitOptimzationAvailable()
                                          + strings[127] + getIsAES128CryptoAssistPresent()
                                          + strings[149] + getIsAES192CryptoAssistPresent()
                                          + strings[83] + getIsAES256CryptoAssistPresent()
                                          + strings[117] + getIsHCR77A1OrLaterPresent()
                                          + strings[87] + getIsHCR7790OrLaterPresent()
                                          + strings[93] + getIsHCR7780OrLaterPresent()
                                          + strings[89] + getIsHCR7770OrLaterPresent()
                                          + strings[43] + getIsHCR7751OrLaterPresent()
                                          + strings[31] + getIs64Bit()
                                          + strings[17] + getIsEnhancedWrappingPresent()
                                          + strings[37] + getIsOfbCfbGcmSupported()
                                          + strings[11] + getIsInternalECCKeysSupported()
                                          + strings[12] + getIsECCDiffieHellmanSupported()
                                          + strings[120] + getIsSpectreHardend()));
        }

        // Reads a system property with a default from the table; only the two values accepted by
        // the case-insensitive comparison below print the flags.
        ICSFIndicator = System.getProperty(strings[167], strings[62]);

        // compareToIgnoreCase returns 0 only on a case-insensitive match, so any other property
        // value skips the console output.
        if ( (ICSFIndicator.compareToIgnoreCase(strings[9]) == 0) ||
                (ICSFIndicator.compareToIgnoreCase(strings[52]) == 0) ) {
            // Same fields as the trace summary, written to standard output one per line.
            System.out.println(strings[132]);
            System.out.println(strings[94] + getIsICSFPresent());
            System.out.println(strings[63] + getICSFlevel());
            System.out.println(strings[69] + getIsCryptoAssistPresent());
            System.out.println(strings[0] + getIsDESCryptoAssistPresent());
            System.out.println(strings[22] + getIs3DESCryptoAssistPresent());
            System.out.println(strings[24] + getIsSHACryptoAssistPresent());
            System.out.println(strings[74] + getIs4096RNGLSupported());
            System.out.println(strings[56] + getIsPCICAPresent());
            System.out.println(strings[49] + getIsPCICCPresent());
            System.out.println(strings[77] + getIsPCIXCCPresent());
            System.out.println(strings[96] + getIsSHA256CryptoAssistPresent());
            System.out.println(strings[35] + getIsSHA512CryptoAssistPresent());
            System.out.println(strings[5] + getIsSHA1jitOptimzationAvailable());
            System.out.println(strings[160] + getIsSHA224jitOptimzationAvailable());
            System.out.println(strings[125] + getIsSHA256jitOptimzationAvailable());
            System.out.println(strings[107] + getIsSHA384jitOptimzationAvailable());
            System.out.println(strings[108] + getIsSHA512jitOptimzationAvailable());
            System.out.println(strings[23] + getIsAES128CryptoAssistPresent());
            System.out.println(strings[97] + getIsAES192CryptoAssistPresent());
            System.out.println(strings[159] + getIsAES256CryptoAssistPresent());
            System.out.println(strings[122] + getIsHCR77A1OrLaterPresent());
            System.out.println(strings[118] + getIsHCR7790OrLaterPresent());
            System.out.println(strings[124] + getIsHCR7780OrLaterPresent());
            System.out.println(strings[41] + getIsHCR7770OrLaterPresent());
            System.out.println(strings[45] + getIsHCR7751OrLaterPresent());
            System.out.println(strings[65] + getIs64Bit());
            System.out.println(strings[29] + getIsEnhancedWrappingPresent());
            System.out.println(strings[10] + getIsOfbCfbGcmSupported());
            System.out.println(strings[128] + getIsInternalECCKeysSupported());
            System.out.println(strings[90] + getIsECCDiffieHellmanSupported());
            System.out.println(strings[55] + getIsSpectreHardend());
        }
        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[44]);
        }
    }

    /**
     * Every public getter follows this pattern: trace an exit record with the current value when
     * debug exists, then return the static field without probing anything.
     */
    public static boolean getIsPCICAPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[70], IsPCICAPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsPCICAPresent;
    }

    public static boolean getIsPCIXCCPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[161],IsPCIXCCPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsPCIXCCPresent;
    }

    public static boolean getIsPCICCPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[53],IsPCICCPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsPCICCPresent;
    }

    public static boolean getIsCryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[166],IsCryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsCryptoAssistPresent;
    }

    public static boolean getIsICSFPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[129],IsICSFPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsICSFPresent;
    }

    public static boolean getIsDESCryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[131],IsDESCryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsDESCryptoAssistPresent;
    }

    public static boolean getIs3DESCryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[111],Is3DESCryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return Is3DESCryptoAssistPresent;
    }

    public static boolean getIsSHACryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[148],IsSHACryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsSHACryptoAssistPresent;
    }

    public static boolean getIs4096RNGLSupported() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[51],Is4096RNGLSupported);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return Is4096RNGLSupported;
    }

    /**
     * Returns an empty string until a constructor runs with getEncodingOverride true; after that
     * it holds the eight decoded card bytes.
     */
    public static String getICSFlevel() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[157],ICSFlevel);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return ICSFlevel;
    }

    public static boolean getIsSHA256CryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[98],IsSHA256CryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsSHA256CryptoAssistPresent;
    }

    public static boolean getIsSHA512CryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[38],IsSHA512CryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsSHA512CryptoAssistPresent;
    }

    public static boolean getIsSHA1jitOptimzationAvailable() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[14],IsSHA1jitOptimzationAvailable);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsSHA1jitOptimzationAvailable;
    }

    public static boolean getIsSHA224jitOptimzationAvailable() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[75],IsSHA224jitOptimzationAvailable);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsSHA224jitOptimzationAvailable;
    }

    public static boolean getIsSHA256jitOptimzationAvailable() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[7],IsSHA256jitOptimzationAvailable);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsSHA256jitOptimzationAvailable;
    }

    public static boolean getIsSHA384jitOptimzationAvailable() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[134],IsSHA384jitOptimzationAvailable);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsSHA384jitOptimzationAvailable;
    }

    public static boolean getIsSHA512jitOptimzationAvailable() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[42],IsSHA512jitOptimzationAvailable);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsSHA512jitOptimzationAvailable;
    }

    public static boolean getIsAES128CryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[145],IsAES128CryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsAES128CryptoAssistPresent;
    }

    public static boolean getIsAES192CryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[153],IsAES192CryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsAES192CryptoAssistPresent;
    }

    public static boolean getIsAES256CryptoAssistPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[155],IsAES256CryptoAssistPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsAES256CryptoAssistPresent;
    }

    /**
     * True only if the card's four hex digits parse and are at least the threshold stored in the
     * table.
     */
    public static boolean getIsHCR7751OrLaterPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[48],IsHCR7751OrLaterPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsHCR7751OrLaterPresent;
    }

    public static boolean getIsHCR7770OrLaterPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[113],IsHCR7770OrLaterPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsHCR7770OrLaterPresent;
    }

    public static boolean getIsHCR7780OrLaterPresent() {
        try{
            if (debug != null)
                debug.exit(40960L, className, strings[19],IsHCR7780OrLaterPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsHCR7780OrLaterPresent;
    }

    public static boolean getIsHCR7790OrLaterPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[81],IsHCR7790OrLaterPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsHCR7790OrLaterPresent;
    }

    public static boolean getIsHCR77A1OrLaterPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[30], IsHCR77A1OrLaterPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsHCR77A1OrLaterPresent;
    }

    /**
     * Private because only the constructor's trace summary and console output read it.
     */
    private static boolean getIsSpectreHardend() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[61],IsSpectreHardend);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return IsSpectreHardend;
    }

    /**
     * Takes the four characters at positions 3 to 6 of ICSFlevel and desiredVersion, parses both
     * as hexadecimal and returns whether the card value is at least the desired one. Hex parsing
     * gives letters their numeric weight: "00A1" is 161 and "0090" is 144, so the first counts as
     * later; with card "00A0" and desired "0099", 160 ≥ 153 gives true.
     */
    private static boolean isHardwareLevelAtLeast(String desiredVersion) {
        try {
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, className, strings[147], desiredVersion);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        // Stays false on the parse-failure path, which is also the value the exit trace records
        // there.
        boolean result = false; // Default to returning false on any failure.
        String strCardVersion;
        int cardVersion = 0;
        int desiredVer = 0;
        // This substring sits outside the try, so an ICSFlevel shorter than seven characters
        // throws an index exception rather than producing false.
        strCardVersion = HardwareCapabilities.getICSFlevel().substring(3, 7);

        try {
            // A NumberFormatException rethrown from these trace calls is caught by the outer
            // handler below, so it also ends with a false result.
            try {
                if (null != debug) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[162], strings[92] + strCardVersion );
                    debug.text(Debug.TYPE_PUBLIC, className, strings[162], strings[76] + desiredVersion);
                }
            } catch (NumberFormatException nfe) {
                throw wrapException(nfe);
            }

            // Blanks or any non-hex character in the card field throw NumberFormatException, which
            // the outer handler turns into false.
            cardVersion = Integer.parseInt(strCardVersion, 16);
            desiredVer = Integer.parseInt(desiredVersion, 16);

            try {
                if (null != debug) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[162], strings[8] + cardVersion);
                    debug.text(Debug.TYPE_PUBLIC, className, strings[162], strings[139] + desiredVer);
                }
            } catch (NumberFormatException nfe) {
                throw wrapException(nfe);
            }
        } catch( NumberFormatException e) {
            try {
                if (null != debug) {
                    debug.text(Debug.TYPE_PUBLIC, className,strings[162], strings[1]);
                    debug.exit(40960L, className, strings[162], result);
                }
            } catch (NumberFormatException nfe) {
                throw wrapException(nfe);
            }
            // Returns directly, skipping the comparison and the normal exit trace, since the
            // handler has already traced an exit.
            return false;
        }

        // Firmware levels are compared as hexadecimal numbers
        if (cardVersion >= desiredVer) {
            // An equal level counts as present, so a card exactly at the threshold reports true.
            result = true;
        } else {
            result = false;
        }

        try {
            if (debug != null)
                debug.exit(40960L, className, strings[162], result);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }

        return result;
    }

    public static boolean getIs64Bit() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[110], Is64Bit);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return Is64Bit;
    }

    public static boolean getIsOfbCfbGcmSupported() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[58], IsOfbCfbGcmSupported);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsOfbCfbGcmSupported;
    }

    public static boolean getIsEnhancedWrappingPresent() {
        try {
            if (debug != null)
                debug.exit(40960L, className, strings[141], IsEnhancedWrappingPresent);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsEnhancedWrappingPresent;
    }

    /**
     * Package-private; unlike the public getters, it traces both an entry and an exit, with a type
     * mask that adds the 0x8000 bit to TYPE_PUBLIC.
     */
    static boolean getIsInternalECCKeysSupported() {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className, strings[91]);
                debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className, strings[72], IsInternalECCKeysSupported);
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsInternalECCKeysSupported;
    }

    /**
     * True only if the ECC query field parsed to 3 during construction, or if the getIso88591Mode
     * branch set it and the query left it alone.
     */
    static boolean getIsECCDiffieHellmanSupported() {
        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className, strings[115]);
                debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className, strings[34], IsECCDiffieHellmanSupported);
            }
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
        return IsECCDiffieHellmanSupported;
    }

    /**
     * Sends the table's wrapping query with function 1 and a 16-byte response; any zero-code reply
     * counts as support. The reply is decoded only for tracing: bytes 0 to 7 as a mode and bytes 8
     * to 15 as an algorithm.
     */
    private static void checkEnhancedWrapping() {
        try {
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, className, strings[119]);
        } catch (JCECCARuntimeException jcecere) {
            throw wrapException(jcecere);
        }

        byte[] response = new byte[16];
        for (int ii = 0; ii < response.length; ++ii) {
            response[  ii] = 0;
        }

        try {
            // queryHardware throws JCECCARuntimeException whenever the return or reason code is
            // nonzero, which is how an unsupported feature reaches the handler below.
            queryHardware(strings[2], response, 1);
        } catch (JCECCARuntimeException jcecere) {
            try {
                IsEnhancedWrappingPresent = false;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[82], strings[143]);
                    debug.exit(40960L, className, strings[82]);
                }
                // Returning here keeps the final exit trace at the end of the method from being
                // written a second time.
                return;
            } catch (JCECCARuntimeException jcecere2) {
                throw wrapException(jcecere2);
            }
        }

        // Reached only when the query returned zero codes.
        IsEnhancedWrappingPresent = true;

        if (debug != null) {
            String mode = null;
            String algorithm = null;
            String[] strs = strings;
            // The trace names each eight-byte field: it adds one of two known labels on a
            // case-insensitive match, or a third label for anything else.
            mode = new String(response, 0, 8, CharsetConverter.customCharset);
            algorithm = new String(response,8,8, CharsetConverter.customCharset);

            if (mode.equalsIgnoreCase(strs[126])) {
                mode = mode + strs[133];
            } else if (mode.equalsIgnoreCase(strs[50])) {
                mode = mode + strs[64];
            } else {
                mode = mode + strs[13];
            }

            if (algorithm.equalsIgnoreCase(strs[152])) {
                algorithm = algorithm + strs[4];
            } else if (algorithm.equalsIgnoreCase(strs[3])) {
                algorithm = algorithm + strs[78];
            } else {
                algorithm = algorithm + strs[47];
            }

            debug.text(Debug.TYPE_PUBLIC, className, strs[82], strs[140] + mode + strs[46] + algorithm + "\n");
        }

        try {
            if (debug != null)
                debug.exit(40960L, className, strings[82]);
        } catch (JCECCARuntimeException jcecere) {
            throw wrapException(jcecere);
        }
    }

    /**
     * Sends the table's query with function 1 into a 96-byte buffer treated as twelve eight-byte
     * fields, and reads field index 3 (bytes 24 to 31) as a decimal number.
     */
    private static void checkOfbCfbGcmSupport(){
        int first = 1;
        String[] strs = strings;
        String query = new String(strs[32]);
        byte[] response = new byte[96];
        int offset = 4 - 1;
        int length = 8;

        try {
            if (debug != null)
                debug.entry(40960L, className, strs[112]);
        } catch (JCECCARuntimeException jcecere) {
            throw wrapException(jcecere);
        }

        try
        {
            queryHardware(query, response,first);

            // offset*length is 3*8 = 24, so this decodes bytes 24 through 31.
            String guc = new String(response, offset*length, length, CharsetConverter.customCharset);
            String guy = guc.trim();
            // Integer parsing rejects text that is empty after trimming or contains non-digits,
            // throwing NumberFormatException, which the handler below treats like a failed query.
            int supportedmaxkeysize = new Integer(guy);
            // For example, a field of "      12" trims to 12 and sets the flag; a value below 8
            // leaves the flag as it already was, including true from the getIso88591Mode branch.
            if (supportedmaxkeysize >= 8)
            {
                try {
                    if (null != debug)
                        debug.text(Debug.TYPE_PUBLIC, className, strs[95], strs[101] + supportedmaxkeysize);
                } catch (JCECCARuntimeException jcecere){
                    throw wrapException(jcecere);
                }
                IsOfbCfbGcmSupported = true;
            }
        } catch (JCECCARuntimeException | NumberFormatException jcecere) {
            try {
                // Either a nonzero hardware code or an unparseable field clears the flag.
                IsOfbCfbGcmSupported = false;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strs[95], strs[95], strs[103]);
                }
            } catch (JCECCARuntimeException jcecere2) {
                throw wrapException(jcecere2);
            }
        } finally {

            // Being in finally, the exit trace is written on the success path and on both failure
            // paths.
            try {
                if (debug != null)
                    debug.exit(40960L, className, strs[95]);
            } catch (JCECCARuntimeException jcecere) {
                throw wrapException(jcecere);
            }
        }

        return;
    }

    /**
     * Same query format as the OFB/CFB/GCM check, but reads field index 7 (bytes 56 to 63): 2
     * enables internal ECC keys, 3 enables both internal keys and Diffie-Hellman, and any other
     * number leaves both flags untouched.
     */
    private static void checkInternalECCKeys() {
        try {
            if (debug != null)
                debug.entry(40960L, className, strings[158]);
        } catch (JCECCARuntimeException jcecere) {
            throw wrapException(jcecere);
        }
        int first = 1;
        String[] strs = strings;
        String query = new String(strs[114]);
        byte[] response = new byte[96];
        int offset = 8 - 1;
        int length = 8;

        try
        {
            queryHardware(query, response,first);

            // offset*length is 7*8 = 56, so this decodes bytes 56 through 63.
            String guc = new String(response, offset*length, length, CharsetConverter.customCharset);
            String guy = guc.trim();
            int supportedInternalECCKeySize = new Integer(guy);
            if (supportedInternalECCKeySize == 2) {
                try {
                    if (null != debug)
                        debug.text(40960L, className, strs[135], strs[79] + supportedInternalECCKeySize);
                } catch (JCECCARuntimeException jcecere){
                    throw wrapException(jcecere);
                }
                IsInternalECCKeysSupported = true;

            } else if (supportedInternalECCKeySize == 3) {
                try {
                    if (null != debug)
                        debug.text(40960L, className, strs[135], strs[68] + supportedInternalECCKeySize);
                } catch (JCECCARuntimeException jcecere){
                    throw wrapException(jcecere);
                }
                IsInternalECCKeysSupported = true;
                // Value 3 sets both flags, so Diffie-Hellman support is reported only together
                // with internal-key support.
                IsECCDiffieHellmanSupported = true;
            }

        } catch (JCECCARuntimeException jcecere) {
            try {
                // A failed query clears both flags, even if the getIso88591Mode branch had set
                // them.
                IsInternalECCKeysSupported = false;
                IsECCDiffieHellmanSupported = false;
                if (debug != null) {
                    debug.text(40960L, className, strs[135], strs[60]);
                }
            } catch (JCECCARuntimeException jcecere2) {
                throw wrapException(jcecere2);
            }
        } catch (NumberFormatException nfe) {
            try {
                // A non-numeric field is handled like a failed query but traced with a separate
                // message.
                IsInternalECCKeysSupported = false;
                IsECCDiffieHellmanSupported = false;
                if (debug != null) {
                    debug.text(40960L, className, strs[135], strs[67]);
                }
            } catch (JCECCARuntimeException jcecere2) {
                throw wrapException(jcecere2);
            }
        } finally {

            try {
                if (debug != null)
                    debug.exit(40960L, className, strs[135]);
            } catch (JCECCARuntimeException jcecere) {
                throw wrapException(jcecere);
            }
        }

        return;
    }

    /**
     * Builds the CSFIQF argument set: return, reason and exit-data length start at 0, exit data,
     * rule array and token are empty, the function code is wrapped, and the query text is encoded
     * by CharsetConverter.encodeString. The response array is filled in place; nonzero codes
     * become a JCECCARuntimeException that carries both codes.
     */
    private static void queryHardware(String query, byte[] response, int function){
        if (debug != null) {
            Object [] args = {query, response, new Integer(function)};
            debug.entry(40960L,className,strings[100],args);
            // Traces the buffer as it is before the call, so this shows its contents before any
            // hardware reply.
            String encodedResponse = encoder.encodeBuffer(response);
            debug.text(40960L,className,strings[109],
                       strings[33] + query + strings[18] + encodedResponse + strings[151] + function);
        }

        hikmNativeInteger ioReturnCode = new hikmNativeInteger(0);
        hikmNativeInteger ioReasonCode = new hikmNativeInteger(0);
        hikmNativeInteger ioExitDataLen = new hikmNativeInteger(0);
        byte[] ioExitData = new byte[0];
        hikmNativeInteger ioFunction = new hikmNativeInteger(function);
        byte[] ioRuleArray = new byte[0];
        // The response buffer's length goes in as the count, so the callee's output is sized by
        // the caller's array: 16 for the wrapping check, 96 for the others.
        hikmNativeInteger inRuleArrayCount = new hikmNativeInteger(response.length);
        hikmNativeInteger inTokenLength = new hikmNativeInteger(0);
        byte[] inToken = new byte[0];
        byte[] ioMDC = CharsetConverter.encodeString(query);

        if (null != debug){
            String encodedQuery = encoder.encodeBuffer(ioMDC);
            debug.text(40960L,className,strings[109],
                       strings[57] + ioReturnCode.getValue()
                       + strings[156] + ioReasonCode.getValue()
                       + strings[85] + ioFunction.getValue()
                       + strings[144] + encodedQuery
                       + strings[15] + inRuleArrayCount.getValue()
                       + strings[86] + inTokenLength.getValue() + "\n");
        }

        // After this call the callers read their fields straight from the response array, so its
        // length must cover the offsets they use.
        hikm.CSFIQF(ioReturnCode, ioReasonCode, ioExitDataLen,
                    ioExitData, ioFunction,
                    ioMDC, inRuleArrayCount, response,
                    inTokenLength, inToken);

        int cric = ioReturnCode.getValue();
        int crrc = ioReasonCode.getValue();

        if (null != debug){
            String encodedQuery = encoder.encodeBuffer(ioMDC);
            String encodedData = encoder.encodeBuffer(response);
            debug.text(40960L, className,strings[109],
                       strings[123] + cric
                       + strings[84] + crrc
                       + strings[164] + inRuleArrayCount.getValue()
                       + strings[99] + encodedData + "\n");
        }

        // Either code being nonzero counts as failure; for example, return 0 with reason 4 still
        // throws.
        if ((cric != 0) || (crrc != 0)) {
            JCECCARuntimeException jcecere = new JCECCARuntimeException(
                1, strings[109],
                strings[102] + cric + strings[104] + crrc, cric, crrc);
            try {
                if (debug != null) {
                    debug.text(40960L, className, strings[109],
                               strings[138] + cric + strings[106] + crrc);
                    // The exit trace is written before throwing, so the failure path also ends
                    // with an exit record.
                    debug.exit(40960L, className, strings[109]);
                }
            } catch (NumberFormatException nfe) {
                throw wrapException(nfe);
            }
            throw jcecere;
        }
        try {
            if (debug!=null)
                debug.exit(40960L, className, strings[109]);
        } catch (NumberFormatException nfe) {
            throw wrapException(nfe);
        }
    }

    /**
     * Returns the same object unchanged, so throw wrapException(e) rethrows the original
     * exception; it accepts any RuntimeException, which lets the NumberFormatException and
     * JCECCARuntimeException handlers share it.
     */
    private static RuntimeException wrapException(RuntimeException nfe) {
        return nfe;
    }
}
