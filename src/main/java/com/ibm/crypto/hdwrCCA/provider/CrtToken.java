package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

public class CrtToken {
    private static Debug debug;
    private static String className;
    private byte[] structureId = new byte[1];
    private byte[] formatVersion = new byte[1];
    private byte[] totalLength = new byte[2];
    private byte[] keyTypeFlags = new byte[4];
    private byte[] modeFlags = new byte[1];
    private byte[] reservedFlags = new byte[1];
    private byte[] headerLength = new byte[2];
    private byte[] sha1Hash = new byte[20];
    private byte[] sequence = new byte[4];
    private byte[] keyFormatSecurity = new byte[1];
    private byte[] keyUsage = new byte[1];
    private byte[] sessionKeyHash = new byte[20];
    private byte[] keyBitLength = new byte[4];
    private byte[] primePLengthField = new byte[2];
    private byte[] primeQLengthField = new byte[2];
    private byte[] primeExponentPLengthField = new byte[2];
    private byte[] primeExponentQLengthField = new byte[2];
    private byte[] crtCoefficientLengthField = new byte[2];
    private byte[] modulusLengthField = new byte[2];
    private byte[] ownerId = new byte[4];
    private byte[] extraLengthField = new byte[2];
    private byte[] timestamp = new byte[4];
    private byte[] iv = new byte[16];
    private byte[] signature = new byte[32];
    private byte[] nonce = new byte[8];
    private byte[] primeP = null;
    private byte[] primeQ = null;
    private byte[] primeExponentP = null;
    private byte[] primeExponentQ = null;
    private byte[] crtCoefficient = null;
    private byte[] extra = null;
    private byte[] modulus = null;
    private byte[] versionMinor = new byte[1];
    private byte[] flagsByte = new byte[1];
    private byte[] keyTypeCode = new byte[2];
    private byte[] reservedL = new byte[2];
    private byte[] publicExponentLengthField = new byte[2];
    private byte[] keyBits = new byte[2];
    private byte[] padding = new byte[2];
    private byte[] publicExponent = null;
    private byte[] tailA = new byte[1];
    private byte[] tailB = new byte[1];
    private byte[] tailC = new byte[2];
    private byte[] tailD = new byte[64];
    private int primePLength;
    private int primeQLength;
    private int primeExponentPLength;
    private int primeExponentQLength;
    private int crtCoefficientLength;
    private int extraLength;
    private int modulusLength;
    private int publicExponentLength;
    private static final String[] strings;

    public CrtToken(byte[] clearRSAPrivateCrtKey, byte[] clearTrailer) {
        int position = 0;
        if (debug != null) {
            Base64Encoder base64Encoder = new Base64Encoder();
            StringBuffer toString = new StringBuffer(strings[33]);
            toString = (null == clearRSAPrivateCrtKey) ? toString.append("") : toString.append(clearRSAPrivateCrtKey.length).append(strings[77]);
            toString.append(strings[23]);
            toString = (null == clearTrailer) ? toString.append("") : toString.append(clearTrailer.length).append(strings[82]).append(base64Encoder.encodeBuffer(clearTrailer));
            String text = new String(toString);
            debug.text(8192L, className, strings[34], text);
        }
        System.arraycopy(clearRSAPrivateCrtKey, position, this.structureId, 0, this.structureId.length);
        position += this.structureId.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.formatVersion, 0, this.formatVersion.length);
        position += this.formatVersion.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.totalLength, 0, this.totalLength.length);
        position += this.totalLength.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.keyTypeFlags, 0, this.keyTypeFlags.length);
        position += this.keyTypeFlags.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.modeFlags, 0, this.modeFlags.length);
        position += this.modeFlags.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.reservedFlags, 0, this.reservedFlags.length);
        position += this.reservedFlags.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.headerLength, 0, this.headerLength.length);
        position += this.headerLength.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.sha1Hash, 0, this.sha1Hash.length);
        position += this.sha1Hash.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.sequence, 0, this.sequence.length);
        position += this.sequence.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.keyFormatSecurity, 0, this.keyFormatSecurity.length);
        position += this.keyFormatSecurity.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.keyUsage, 0, this.keyUsage.length);
        position += this.keyUsage.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.sessionKeyHash, 0, this.sessionKeyHash.length);
        position += this.sessionKeyHash.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.keyBitLength, 0, this.keyBitLength.length);
        position += this.keyBitLength.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primePLengthField, 0, this.primePLengthField.length);
        position += this.primePLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeQLengthField, 0, this.primeQLengthField.length);
        position += this.primeQLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeExponentPLengthField, 0, this.primeExponentPLengthField.length);
        position += this.primeExponentPLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeExponentQLengthField, 0, this.primeExponentQLengthField.length);
        position += this.primeExponentQLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.crtCoefficientLengthField, 0, this.crtCoefficientLengthField.length);
        position += this.crtCoefficientLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.modulusLengthField, 0, this.modulusLengthField.length);
        position += this.modulusLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.ownerId, 0, this.ownerId.length);
        position += this.ownerId.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.extraLengthField, 0, this.extraLengthField.length);
        position += this.extraLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.timestamp, 0, this.timestamp.length);
        position += this.timestamp.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.iv, 0, this.iv.length);
        position += this.iv.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.signature, 0, this.signature.length);
        position += this.signature.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.nonce, 0, this.nonce.length);
        position += this.nonce.length;
        this.primePLength = parseHexInt(this.primePLengthField);
        this.primeP = new byte[this.primePLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeP, 0, this.primePLength);
        position += this.primePLength;
        this.primeQLength = parseHexInt(this.primeQLengthField);
        this.primeQ = new byte[this.primeQLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeQ, 0, this.primeQLength);
        position += this.primeQLength;
        this.primeExponentPLength = parseHexInt(this.primeExponentPLengthField);
        this.primeExponentP = new byte[this.primeExponentPLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeExponentP, 0, this.primeExponentPLength);
        position += this.primeExponentPLength;
        this.primeExponentQLength = parseHexInt(this.primeExponentQLengthField);
        this.primeExponentQ = new byte[this.primeExponentQLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.primeExponentQ, 0, this.primeExponentQLength);
        position += this.primeExponentQLength;
        this.crtCoefficientLength = parseHexInt(this.crtCoefficientLengthField);
        this.crtCoefficient = new byte[this.crtCoefficientLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.crtCoefficient, 0, this.crtCoefficientLength);
        position += this.crtCoefficientLength;
        this.extraLength = parseHexInt(this.extraLengthField);
        this.extra = new byte[this.extraLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.extra, 0, this.extraLength);
        position += this.extraLength;
        this.modulusLength = parseHexInt(this.modulusLengthField);
        this.modulus = new byte[this.modulusLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.modulus, 0, this.modulusLength);
        position += this.modulusLength;
        if (debug != null) {
            String toString = new String(new StringBuffer(strings[9]).append(position));
            debug.text(8192L, className, strings[13], toString);
            logFields();
        }
        System.arraycopy(clearRSAPrivateCrtKey, position, this.versionMinor, 0, this.versionMinor.length);
        position += this.versionMinor.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.flagsByte, 0, this.flagsByte.length);
        position += this.flagsByte.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.keyTypeCode, 0, this.keyTypeCode.length);
        position += this.keyTypeCode.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.reservedL, 0, this.reservedL.length);
        position += this.reservedL.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.publicExponentLengthField, 0, this.publicExponentLengthField.length);
        position += this.publicExponentLengthField.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.keyBits, 0, this.keyBits.length);
        position += this.keyBits.length;
        System.arraycopy(clearRSAPrivateCrtKey, position, this.padding, 0, this.padding.length);
        position += this.padding.length;
        this.publicExponentLength = parseHexInt(this.publicExponentLengthField);
        this.publicExponent = new byte[this.publicExponentLength];
        System.arraycopy(clearRSAPrivateCrtKey, position, this.publicExponent, 0, this.publicExponentLength);
        position += this.publicExponentLength;
        if (debug != null) {
            logPublicKeyInfo();
        }
        if (debug != null) {
            String toString2 = new String(new StringBuffer(strings[69]).append(position));
            debug.text(8192L, className, strings[13], toString2);
        }
        // the optional trailer is only present when the parsed length differs from the token's length field
        if (position != parseHexInt(this.totalLength)) {
            if (debug != null) {
                String toString3 = new String(new StringBuffer(strings[75]));
                debug.text(8192L, className, strings[13], toString3);
            }
            System.arraycopy(clearRSAPrivateCrtKey, position, this.tailA, 0, this.tailA.length);
            position += this.tailA.length;
            if (position != clearRSAPrivateCrtKey.length) {
                System.arraycopy(clearRSAPrivateCrtKey, position, this.tailB, 0, this.tailB.length);
                position += this.tailB.length;
            }
            if (position != clearRSAPrivateCrtKey.length) {
                System.arraycopy(clearRSAPrivateCrtKey, position, this.tailC, 0, this.tailC.length);
                position += this.tailC.length;
            }
            if (position != clearRSAPrivateCrtKey.length) {
                System.arraycopy(clearRSAPrivateCrtKey, position, this.tailD, 0, this.tailD.length);
                position += this.tailD.length;
            }
            if (debug != null) {
                logTrailer();
            }
        }
    }

    private boolean matchesStructureId(byte[] options) {
        byte[] checkTag = new byte[1];
        checkTag[0] = this.structureId[0];
        return Arrays.equals(options, checkTag);
    }

    public byte getKeyFormatSecurityFromToken() {
        return this.keyFormatSecurity[0];
    }

    private BigInteger getModulus() {
        BigInteger modulus = new BigInteger(1, this.modulus);
        if (debug != null) {
            String toString = new String(new StringBuffer(strings[30]).append(toHex(this.modulus)));
            debug.text(8192L, className, strings[13], toString);
        }
        return new BigInteger(1, this.modulus);
    }

    private BigInteger getPrimeExponentP() {
        return new BigInteger(1, this.primeExponentP);
    }

    private BigInteger getPrimeExponentQ() {
        return new BigInteger(1, this.primeExponentQ);
    }

    private BigInteger getCrtCoefficient() {
        return new BigInteger(1, this.crtCoefficient);
    }

    private BigInteger getPrimeP() {
        return new BigInteger(1, this.primeP);
    }

    private BigInteger getPrimeQ() {
        return new BigInteger(1, this.primeQ);
    }

    public BigInteger getPublicExponentFromToken() {
        return new BigInteger(1, this.publicExponent);
    }

    RSAPrivateCrtKeySpec getCrtKeySpec() throws IOException {
        RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[65]);
        }
        BigInteger primeP = getPrimeP();
        BigInteger primeQ = getPrimeQ();
        BigInteger modulus = getModulus();
        BigInteger publicExponent = getPublicExponentFromToken();
        BigInteger primeExponentP = getPrimeExponentP();
        BigInteger primeExponentQ = getPrimeExponentQ();
        BigInteger inverseQ = getCrtCoefficient();
        BigInteger privateExponent = BigInteger.ONE;
        if (!matchesStructureId(new byte[]{30})) {
            IOException ioe = new IOException(strings[58]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[72], ioe);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[72]);
            }
            throw ioe;
        }
        if (getKeyFormatSecurityFromToken() != 64) {
            if (debug == null) {
                return null;
            }
            debug.text(Debug.TYPE_PUBLIC, className, strings[72], strings[12]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[72], null);
            return null;
        }
        rsaPrivateCrtKeySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, inverseQ);
        if (debug != null) {
            String toString = new String(new StringBuffer(strings[20]).append(privateExponent.toString()).append("\n").append(strings[46]).append(publicExponent.toString()).append("\n").append(strings[28]).append("\n").append(strings[0]).append("\n").append(strings[39]).append(modulus.toString()).append("\n").append(strings[74]).append("\n").append(strings[54]).append("\n").append(strings[18]).append("\n"));
            debug.text(8192L, className, strings[72], toString);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[72], rsaPrivateCrtKeySpec);
        }
        return rsaPrivateCrtKeySpec;
    }

    public PrivateKey generatePrivateCrtkey() throws Exception {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[22]);
        }
        try {
            RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = getCrtKeySpec();
            if (rsaPrivateCrtKeySpec == null) {
                if (debug != null) {
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[2], null);
                }
                return null;
            }
            PrivateKey privateKey = KeyFactory.getInstance(strings[35], strings[76]).generatePrivate(rsaPrivateCrtKeySpec);
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[2], privateKey);
            }
            return privateKey;
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[2], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
            }
            throw e;
        } catch (Exception e2) {
            ProviderException exception = new ProviderException(e2.getMessage());
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[2], e2);
                debug.exception(Debug.TYPE_PUBLIC, className, strings[2], exception);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
            }
            throw exception;
        }
    }

    private int parseHexInt(byte[] bytes) {
        return Integer.parseInt(toHex(bytes).trim(), 16);
    }

    private static String toHex(byte[] bytes) {
        StringBuffer toString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (i % 32 == 0 && i > 0) {
                toString.append("\n");
            }
            if (i % 4 == 0) {
                toString.append(strings[43]);
            }
            toString.append(toHexPair(bytes[i]));
        }
        return new String(toString);
    }

    private static String toHexPair(int b) {
        char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] charArray = new char[2];
        charArray[0] = hexChar[(b >>> 4) & 15];
        charArray[1] = hexChar[b & 15];
        return new String(charArray);
    }

    private void logFields() {
        StringBuffer toString = new StringBuffer(strings[19]).append(toHex(this.structureId)).append(strings[27]).append(toHex(this.formatVersion)).append(strings[52]).append(toHex(this.totalLength)).append(strings[25]).append(toHex(this.keyTypeFlags)).append(strings[60]).append(toHex(this.modeFlags)).append(strings[66]).append(toHex(this.reservedFlags)).append(strings[36]).append(toHex(this.headerLength)).append(strings[41]).append(toHex(this.sha1Hash)).append(strings[42]).append(toHex(this.sequence)).append(strings[7]).append(toHex(this.keyFormatSecurity)).append(strings[49]).append(toHex(this.keyUsage)).append(strings[63]).append(toHex(this.sessionKeyHash)).append(strings[4]).append(toHex(this.keyBitLength)).append(strings[24]).append(toHex(this.primePLengthField)).append(strings[50]).append(toHex(this.primeQLengthField)).append(strings[81]).append(toHex(this.primeExponentPLengthField)).append(strings[8]).append(toHex(this.primeExponentQLengthField)).append(strings[48]).append(toHex(this.crtCoefficientLengthField)).append(strings[38]).append(toHex(this.modulusLengthField)).append(strings[53]).append(toHex(this.ownerId)).append(strings[44]).append(toHex(this.extraLengthField)).append(strings[10]).append(toHex(this.timestamp)).append(strings[11]).append(toHex(this.iv)).append(strings[57]).append(toHex(this.signature)).append(strings[61]).append(toHex(this.nonce)).append(strings[5]).append(this.primePLength).append(strings[14]).append(strings[71]).append(this.primeQLength).append(strings[70]).append(strings[1]).append(this.primeExponentPLength).append(strings[21]).append(strings[16]).append(this.primeExponentQLength).append(strings[31]).append(strings[59]).append(this.crtCoefficientLength).append(strings[32]).append(strings[37]).append(this.extraLength).append(strings[3]).append(toHex(this.extra)).append(strings[55]).append(this.modulusLength).append(strings[29]).append(toHex(this.modulus));
        String toString2 = new String(toString);
        debug.text(8192L, className, strings[45], toString2);
    }

    private void logPublicKeyInfo() {
        StringBuffer toString = new StringBuffer(strings[73]).append(toHex(this.versionMinor)).append(strings[83]).append(toHex(this.flagsByte)).append(strings[51]).append(toHex(this.keyTypeCode)).append(strings[78]).append(toHex(this.reservedL)).append(strings[68]).append(parseHexInt(this.publicExponentLengthField)).append(strings[79]).append(parseHexInt(this.keyBits)).append(strings[64]).append(this.publicExponentLength).append(strings[80]).append(toHex(this.publicExponent));
        String toString2 = new String(toString);
        debug.text(8192L, className, strings[26], toString2);
    }

    private void logTrailer() {
        StringBuffer toString = new StringBuffer(strings[6]).append(toHex(this.tailA));
        String toString2 = new String(toString);
        debug.text(8192L, className, strings[15], toString2);
        StringBuffer toString3 = toString.append(strings[47]).append(toHex(this.tailB));
        String toString4 = new String(toString3);
        debug.text(8192L, className, strings[62], toString4);
        StringBuffer toString5 = toString3.append(strings[56]).append(toHex(this.tailC));
        String toString6 = new String(toString5);
        debug.text(8192L, className, strings[62], toString6);
        StringBuffer toString7 = toString5.append(strings[40]).append(toHex(this.tailD));
        String toString8 = new String(toString7);
        debug.text(8192L, className, strings[62], toString8);
    }

    static {
        // descramble strings
        String[] decoded = new String[84];
        int idx = 0;

        String key = "";
        int keyLength = key.length();
        char chunkLength = '\u0004';
        int keyIdx0 = -1;
        int keyIdx = 69;
        // -1 while reading the first packed string, 0 while reading the second
        int keyMask = -1;

        while (true) {
            keyIdx0++;
            char[] string = key.substring(keyIdx0, keyIdx0 + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 100;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                string[index] = (char) (string[index] ^ (keyIdx ^ mask));
                index++;
            } while (index < string.length);

            decoded[idx++] = new String(string).intern();

            // each further chunk is prefixed by its length
            if ((keyIdx0 += chunkLength) < keyLength) {
                chunkLength = key.charAt(keyIdx0);
                continue;
            }
            if (keyMask == 0) {
                break;
            }
            key = "";
            keyLength = key.length();
            chunkLength = '\u0012';
            keyIdx0 = -1;
            keyIdx = 114;
            keyMask = 0;
        }
        // populate class variables
        strings = decoded;

        CrtToken.debug = Debug.getInstance(strings[17]);
        CrtToken.className = strings[67];
    }

}
