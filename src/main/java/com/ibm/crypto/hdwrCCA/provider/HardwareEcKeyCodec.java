/*
 * Turns a pair of EC public and private key specs into a byte block that a native HIKM call
 * converts into the returned key bytes, and turns such wrapped bytes back into an ECPublicKey.
 * buildKeyBlob lays out an 8-byte header followed by the private scalar and the encoded public
 * point, then hands that block to encryptKeyBlock. decodePublicKey goes the other way:
 * decryptKeyBlock passes the wrapped bytes to a second native call, and the returned blob is read
 * at fixed offsets. All methods share the static trace table, the optional Debug and
 * Base64Encoder, and a buffer size chosen once when the class loads. Clear working buffers are
 * overwritten with the byte 32 after use.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;

final class HardwareEcKeyCodec {
    // Trace and error message table, decoded once at class load
    private static final String[] strings = decodeStrings();

    /**
     * Static fields initialise in textual order, so the strings table must already be filled
     * before this lookup; moving this line above the table would index a null array.
     */
    private static Debug debug = Debug.getInstance(strings[16]);
    
    private static String className = strings[41];
    
    /**
     * Created only when tracing is on. Every use of encoder sits inside a debug != null check, so
     * it is never read while null.
     */
    private static Base64Encoder encoder = (debug != null) ? new Base64Encoder() : null;
    
    /**
     * Blank final assigned in the static block at the end of the class, to 3500 or 2500. It sizes
     * the clear key buffer and the output buffers of both native calls.
     */
    private static final int bufferSize;

    private HardwareEcKeyCodec() {}
    
    // ECC Key Builder
    static byte[] buildKeyBlob(ECPublicKeySpec publicKeySpec, ECPrivateKeySpec privateKeySpec, ECHWKeyAttributes keyAttributes) {
        String methodName = strings[7];
        
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[67], new Object[] { publicKeySpec, privateKeySpec, keyAttributes });
        }
        if (publicKeySpec == null || privateKeySpec == null) {
            NullPointerException e = new NullPointerException(strings[33]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, e);
                debug.exit(Debug.TYPE_PUBLIC, className, methodName);
            }
            throw e;
        }
        
        // Reaches encryptKeyBlock as its kekSize argument, which the native call receives just
        // before the usage bytes.
        hikmNativeInteger usageCount = new hikmNativeInteger(2);
        // Must hold the 8 header bytes plus both key values; System.arraycopy throws
        // IndexOutOfBoundsException if they exceed bufferSize.
        byte[] keyBuffer = new byte[bufferSize];
        // Set to the number of bytes written once the block is complete. It is then passed to
        // encryptKeyBlock as kekFormat, next to the clear block.
        hikmNativeInteger keyLength = new hikmNativeInteger(0);

        ECParameterSpec eCParams = publicKeySpec.getParams();
        // Field size in bits, written later as a signed short, so values up to 32767 survive
        // unchanged.
        int fieldSize = eCParams.getCurve().getField().getFieldSize();
        
        String curveOID = ECNamedCurve.getCurveName(eCParams);
        ECNamedCurve.CurveType curve = ECNamedCurve.getCurveType(curveOID);
        
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, methodName, strings[28] + curveOID + strings[26] + fieldSize + strings[68] + curve);
        }
        
        byte[] usage;
        // Usage 3 and usage 4 are handled explicitly. Usage 4 also needs the hardware to report
        // Diffie-Hellman support, or an InternalError is thrown. Every other value falls through
        // to a choice driven by the constant ECHWKeyAttributes.DEFAULT_USAGE.
        switch (keyAttributes.getKeyUsage()) {
            case 3:
                usage = CharsetConverter.encodeString(strings[11]);
                break;
            case 4:
                if (HardwareCapabilities.getIsECCDiffieHellmanSupported()) {
                    usage = CharsetConverter.encodeString(strings[80]);
                    break;
                }
                InternalError e = new InternalError(strings[35]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, methodName, e);
                    debug.exit(Debug.TYPE_PUBLIC, className, methodName);
                }
                throw e;
            default:
                if (ECHWKeyAttributes.DEFAULT_USAGE == 3) {
                    usage = CharsetConverter.encodeString(strings[82]);
                    break;
                }
                usage = CharsetConverter.encodeString(strings[89]);
                break;
        }
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, methodName, strings[3] + new String(usage));
        }
        
        // Header: curve type, field size, private key length, public key length; then both key values
        int curCount = 0;
        // ByteBuffer is big-endian by default, so the curve id becomes the high byte of the first
        // header word. For example, id 0x01 followed by 0 reads as the short 256 and is written
        // back as the bytes 01 00.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(curve.getId());
        buffer.put((byte)0);
        
        writeShort(buffer.getShort(0), keyBuffer, curCount);
        curCount += 2;
        
        writeShort((short)fieldSize, keyBuffer, curCount);
        curCount += 2;
        
        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit of the scalar is set;
        // stripping it leaves the magnitude. A 32-byte scalar with its high bit set comes out as
        // 33 bytes and goes back to 32. A scalar with fewer significant bytes than the field stays
        // short and is not left-padded.
        byte[] bytes = stripLeadingZeros(privateKeySpec.getS().toByteArray());
        
        writeShort((short)bytes.length, keyBuffer, curCount);
        curCount += 2;
        
        ECPoint meathBytes = publicKeySpec.getW();
        byte[] meats;
        
        // The method declares no checked exceptions, so an encoding failure is wrapped in an
        // unchecked RuntimeException that keeps the IOException as its cause.
        try {
            meats = ECParameters.encodePoint(meathBytes, eCParams.getCurve());
        } catch (IOException e) {
            RuntimeException e1 = new RuntimeException(strings[84], (Throwable)e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, e);
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, e1);
                debug.exit(Debug.TYPE_PUBLIC, className, methodName);
            }
            throw e1;
        }
        
        writeShort((short)meats.length, keyBuffer, curCount);
        curCount += 2;
        
        // The private value starts right after the 8-byte header, and the public point follows at
        // offset 8 plus the private length.
        System.arraycopy(bytes, 0, keyBuffer, curCount, bytes.length);
        curCount += bytes.length;
        
        System.arraycopy(meats, 0, keyBuffer, curCount, meats.length);
        curCount += meats.length;
        
        keyLength.setValue(curCount);
        
        // curCount is at least 8 here, so truncateBytes makes an exact-length copy. It also
        // overwrites all of keyBuffer with 32.
        byte[] keyBlock = truncateBytes(keyBuffer, keyLength.getValue());
        
        byte[] kekBuffer = encryptKeyBlock(usage, usageCount, keyBlock, keyLength);
        // The clear block is overwritten only after the native call has returned its output. If
        // encryptKeyBlock throws, this line is not reached.
        fillBytes(keyBlock, (byte)32);
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, methodName, kekBuffer);
        }
        
        return kekBuffer;
    }
    
    /**
     * Runs the wrapped bytes through decryptKeyBlock and reads the returned blob at fixed offsets.
     * Bytes 8 and 9 are checked, byte 16 holds the curve id, bytes 18-19 the field size, bytes
     * 20-21 the public value length, and the public value starts at 22. Problems with the header,
     * the curve, the point or the parameters surface as InvalidKeyException. Failures inside
     * decryptKeyBlock propagate as unchecked exceptions.
     */
    static ECPublicKey decodePublicKey(byte[] wrappedKey) throws InvalidKeyException {
        String methodName = strings[46];

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[86], wrappedKey);
        }
        byte[] keyBlob = decryptKeyBlock(wrappedKey);
        
        if (keyBlob[8] != 33 && keyBlob[9] != 0) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append(strings[77]);
            errorBuilder.append(keyBlob[8]);
            errorBuilder.append(strings[12]);
            errorBuilder.append(keyBlob[9]);
            
            InvalidKeyException error = new InvalidKeyException(errorBuilder.toString());
            
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, error);
                debug.exit(Debug.TYPE_PUBLIC, className, methodName);
            }   
            throw error;
        }
        // The curve id is a single byte, unlike buildKeyBlob, which writes it as the high byte of
        // a two-byte word.
        ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.fromId(keyBlob[16]);
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, className, methodName, strings[14] + curveType);
        
        // The two bytes are combined big-endian. For example, 01 00 gives a field size of 256.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(keyBlob[18]).put(keyBlob[19]);
        short fieldSize = buffer.getShort(0);
        
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, className, methodName, strings[47] + fieldSize);
        
        buffer = ByteBuffer.allocate(2);
        buffer.put(keyBlob[20]).put(keyBlob[21]);
        // Same big-endian rule. For example, 00 41 means 65 bytes are copied starting at offset
        // 22.
        short length = buffer.getShort(0);
        
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, className, methodName, strings[85] + length);
        
        byte[] pubKeyValue = new byte[length];
        System.arraycopy(keyBlob, 22, pubKeyValue, 0, length);
        
        // A null result means the curve type and field size form no known combination. It is
        // reported with both values rather than carried on as a null.
        ECParameterSpec eCParams = ECNamedCurve.getParameterSpec(curveType, fieldSize);
        
        if (eCParams == null) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append(strings[15]);
            errorBuilder.append(curveType);
            errorBuilder.append(strings[54]);
            errorBuilder.append(fieldSize);
            
            InvalidKeyException e = new InvalidKeyException(errorBuilder.toString());
            
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, e);
                debug.exit(Debug.TYPE_PUBLIC, className, methodName);
            } 
            throw e;
        }
        
        ECPoint point;
        try {
            // A point that does not decode on the curve becomes an InvalidKeyException with the
            // IOException as its cause. With tracing on, the raw public bytes are logged in Base64
            // first.
            point = ECParameters.decodePoint(pubKeyValue, eCParams.getCurve());
        } catch (IOException e) {
            InvalidKeyException ex = new InvalidKeyException(strings[42], e);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, methodName, strings[60] + encoder.encodeBuffer(pubKeyValue));
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, e);
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, ex);
                debug.exit(Debug.TYPE_PUBLIC, className, methodName);
            } 
            throw ex;
        }
        
        ECPublicKey e;
        try {
            // The whole decrypted blob, not just the point, goes to the ECPublicKey constructor. A
            // parameter failure is mapped to InvalidKeyException so callers see only one checked
            // exception type.
            e = new ECPublicKey(keyBlob, point, eCParams);
        } catch (InvalidParameterSpecException ex) {
            InvalidKeyException ex2 = new InvalidKeyException(strings[55], ex);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, ex);
                debug.exception(Debug.TYPE_PUBLIC, className, methodName, ex2);
                debug.exit(Debug.TYPE_PUBLIC, className, methodName);
            } 
            throw ex2;
        }
        
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, methodName, e);
        }
        return e;
    }
    
    /**
     * buildKeyBlob passes the usage count as kekSize, the clear key block as kek and its byte
     * count as kekFormat. Every other native parameter gets a zero integer or an empty array. The
     * native call writes into outputKey, whose length is carried in inputOutputLen. A fresh HIKM
     * object is used for each call.
     */
    private static byte[] encryptKeyBlock(byte[] usage, hikmNativeInteger kekSize, byte[] kek, hikmNativeInteger kekFormat) {
        String methodName = strings[51];
        
        if (debug != null) {
            debug.entry(8192L, className, strings[63], new Object[] { usage, kekSize, kek, kekFormat });
        }
        HIKM hikm = new HIKM();
        byte[] tailN1 = new byte[0];
        byte[] tailN2 = new byte[0];
        byte[] tailN3 = new byte[0];
        byte[] tailN4 = new byte[0];
        byte[] tailN5 = new byte[0];
        byte[] tailN6 = new byte[0];
        byte[] tailN7 = new byte[0];
        hikmNativeInteger nativeIntOne = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntTwo = new hikmNativeInteger(0);
        hikmNativeInteger outputLen = new hikmNativeInteger(0);
        hikmNativeInteger outputType = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntThree = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntFour = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntFive = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntSix = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntSeven = new hikmNativeInteger(0);
        byte[] outputKey = new byte[bufferSize];
        // Goes into the call holding the capacity of outputKey and is read back afterwards as the
        // number of bytes written.
        hikmNativeInteger inputOutputLen = new hikmNativeInteger(bufferSize);
        // The native call gets a copy of the usage bytes rather than the array buildKeyBlob
        // encoded.
        byte[] inputKey = (byte[]) usage.clone();
        if (null != debug) {
            String kekStr = "\n" + encoder.encodeBuffer(inputKey);
            // Only the length of the clear key values is traced
            String key = "\n" + kek.length;
            String tokenStr = "\n" + encoder.encodeBuffer(tailN6);
            String outputKeyStr = encoder.encodeBuffer(tailN1);
            String inputFormatLog = strings[88] +
                                    nativeIntOne.getValue() + strings[9] +
                                    nativeIntTwo.getValue() + strings[4] +
                                    kekSize.getValue() + strings[53] +
                                    kekStr + strings[6] +
                                    kekFormat.getValue() + strings[64] +
                                    key + strings[1] +
                                    nativeIntSix.getValue() + strings[71] +
                                    tokenStr + strings[17] +
                                    outputLen + strings[75] +
                                    outputKeyStr + strings[32] +
                                    inputOutputLen.getValue() + "\n";
            
            debug.text(Debug.TYPE_FINEST, className, methodName, inputFormatLog);
        } 
        try {
            // The native parameters are positional, so their order here must not change. The first
            // two integers come back holding status values, and a nonzero first value is treated
            // as failure below.
            hikm.CSNDPKBJ(nativeIntOne, nativeIntTwo, nativeIntSeven, tailN7, kekSize, inputKey, kekFormat, kek, nativeIntSix, tailN6, outputLen, tailN1, outputType, tailN2, nativeIntThree, tailN3, nativeIntFour, tailN4, nativeIntFive, tailN5, inputOutputLen, outputKey);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the native wrapper is rethrown unchecked, with its
            // text appended to the message and kept as the cause.
            RuntimeException e = new RuntimeException(strings[70] + ex, ex);
            if (debug != null) {
                debug.exception(8192L, className, methodName, ex);
                debug.exception(8192L, className, methodName, e);


                debug.exit(8192L, className, methodName);
            }
            throw e;
        }

        if (debug != null) {
            debug.text(Debug.TYPE_FINE, className, methodName, strings[79] + nativeIntOne.getValue() + strings[13] + nativeIntTwo.getValue());
        }
        // The output is truncated before the status check, so outputKey is overwritten with 32
        // even when the call reports failure. A returned length above bufferSize or below zero
        // makes truncateBytes throw.
        byte[] keyBlob = truncateBytes(outputKey, inputOutputLen.getValue());
        if (null != debug) {
                
            String tmpKar = "\n" + encoder.encodeBuffer(keyBlob);


            String outputFormatLog = strings[30] +
                                    nativeIntOne.getValue() + strings[44] +
                                    nativeIntTwo.getValue() + strings[83] +
                                    inputOutputLen.getValue() + strings[58] +
                                    tmpKar + "\n";

            debug.text(Debug.TYPE_FINEST, className, methodName, outputFormatLog);
        } 

        // This check comes after the output trace, so a failing call is still logged in full. The
        // exception carries both status values.
        if (nativeIntOne.getValue() != 0) {
            JCECCARuntimeException e = new JCECCARuntimeException(1, strings[38], strings[10] + nativeIntOne.getValue() + strings[76] + nativeIntTwo.getValue(), nativeIntOne.getValue(), nativeIntTwo.getValue());
            if (debug != null) {
                debug.exception(8192L, className, methodName, e);
                debug.exit(8192L, className, methodName);
            } 
            throw e;
        } 
        if (debug != null) {
            debug.exit(8192L, className, methodName, keyBlob);
        }

        return keyBlob;
    }
    /**
     * Copies the wrapped bytes and converts the copy from Latin-1 when CharsetConverter reports an
     * encoding override. The copy goes to the native CSNDPKXJ with its length, and output is
     * collected in a bufferSize buffer. Status handling matches encryptKeyBlock: a nonzero first
     * status raises JCECCARuntimeException.
     */
    private static byte[] decryptKeyBlock(byte[] wrappedKey) {
        String methodName = strings[52];
        
        if (debug != null) {
            debug.entry(8192L, className, strings[65], wrappedKey);
        }
        HIKM hikm = new HIKM();
        byte[] tailN1 = new byte[0];
        byte[] tailN2 = new byte[0];
        
        hikmNativeInteger nativeIntOne = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntTwo = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntThree = new hikmNativeInteger(0);
        hikmNativeInteger nativeIntFour = new hikmNativeInteger(0);
        int IN_key_len = wrappedKey.length;
        hikmNativeInteger inputLen = new hikmNativeInteger(IN_key_len);
        byte[] inputKey = (byte[]) wrappedKey.clone();
        
        if (CharsetConverter.getEncodingOverride()) {
            // Conversion works on the clone, so the caller's wrappedKey array is not handed to it.
            inputKey = CharsetConverter.convertLatin1ToCustomChecked(inputKey);
        }
        byte[] outputKey = new byte[bufferSize];
        // Starts at the buffer's capacity and is read back after the call as the length of the
        // returned blob.
        hikmNativeInteger outputLen = new hikmNativeInteger(bufferSize);
        if (null != debug) {
            String empty = "\n" + encoder.encodeBuffer(tailN1);
            String token = "\n" + encoder.encodeBuffer(tailN2);        
            String storedKey = "\n" + encoder.encodeBuffer(inputKey);
            
            String inputFormatLog = strings[19] +
                                    nativeIntOne.getValue() + strings[81] +
                                    nativeIntTwo.getValue() + strings[49] +
                                    nativeIntThree.getValue() + strings[39] +
                                    empty + strings[2] +
                                    nativeIntFour.getValue() + strings[20] +
                                    token + strings[36] +
                                    inputLen.getValue() + strings[69] +
                                    storedKey + strings[66] +
                                    outputLen.getValue() + "\n";
            
            debug.text(Debug.TYPE_FINEST, className, methodName, inputFormatLog);
        } 
        try {
            hikm.CSNDPKXJ(nativeIntOne, nativeIntTwo, nativeIntThree, tailN1, nativeIntFour, tailN2, inputLen, inputKey, outputLen, outputKey);
        } catch (IllegalArgumentException ex) {
            RuntimeException e = new RuntimeException(strings[78] + ex, ex);
            if (debug != null) {
                debug.exception(8192L, className, methodName, ex);
                debug.exception(8192L, className, methodName, e);
                debug.exit(8192L, className, methodName);
            } 
            throw e;
        } 
        if (debug != null) {
            debug.text(Debug.TYPE_FINE, className, methodName, strings[24] + nativeIntOne.getValue() + strings[62] + nativeIntTwo.getValue());
        }
        // Copies the returned bytes to their exact length and overwrites the full-size outputKey
        // with 32.
        byte[] truncOutputKey = truncateBytes(outputKey, outputLen.getValue());
        
        if (null != debug) {
            String empty = "\n" + encoder.encodeBuffer(tailN1);
            String storedKey = "\n" + encoder.encodeBuffer(inputKey);
            String keyBlock = "\n" + encoder.encodeBuffer(truncOutputKey);
            String outputFormatLog = strings[31] +
                                    nativeIntOne.getValue() + strings[45] +
                                    nativeIntTwo.getValue() + strings[40] +
                                    nativeIntThree.getValue() + strings[87] +
                                    empty + strings[0] +
                                    inputLen.getValue() + strings[34] +
                                    storedKey + strings[57] +
                                    outputLen.getValue() + strings[27] +
                                    keyBlock + "\n";
            
            debug.text(Debug.TYPE_FINEST, className, methodName, outputFormatLog);
        } 
        if (nativeIntOne.getValue() != 0) {
            JCECCARuntimeException e = new JCECCARuntimeException(1, strings[59], strings[5] + nativeIntOne.getValue() + strings[29] + nativeIntTwo.getValue(), nativeIntOne.getValue(), nativeIntTwo.getValue());
            if (debug != null) {
                debug.exception(8192L, className, methodName, e);
                debug.exit(8192L, className, methodName);
            } 
            throw e;
        } 
        // The input copy is overwritten only once the status check has passed.
        fillBytes(inputKey, (byte)32);
        if (debug != null) {
            debug.exit(8192L, className, methodName, truncOutputKey);
        }
        return truncOutputKey;
    }

    /**
     * newLength must lie between 0 and source.length, or a RuntimeException is thrown. For a
     * positive length, the first newLength bytes are copied and then every byte of source is set
     * to 32. For example, a 2500-byte source and length 105 give a 105-byte copy and 2500 spaces.
     * A length of zero returns source itself, unfilled.
     */
    private static byte[] truncateBytes(byte[] source, int newLength) {
        String methodName = strings[56];
        if (debug != null) {
            debug.entry(8192L, className, strings[37], new Object[] { source, Integer.valueOf(newLength) });
        }
        if (newLength > source.length || newLength < 0) {
            RuntimeException e = new RuntimeException(strings[50] + source.length + strings[72] + newLength);
            if (debug != null) {
                debug.exception(8192L, className, methodName, e);
                debug.exit(8192L, className, methodName);
            } 
            throw e;
        } 
        if (newLength == 0) {
            if (debug != null) {
                debug.text(8192L, className, methodName, strings[21]);
                debug.exit(8192L, className, methodName, source);
            } 
            return source;
        } 
        byte[] newBytes = new byte[newLength];
        
        if (debug != null) {
            debug.text(8192L, className, methodName, strings[61] + source.length);
        }
        System.arraycopy(source, 0, newBytes, 0, newLength);
        if (debug != null) {
            debug.text(8192L, className, methodName, strings[74] + newBytes.length);
        }
        fillBytes(source, (byte)32);
        
        if (debug != null) {
            debug.exit(8192L, className, methodName, newBytes);
        } 
        return newBytes;
    }
    
    /**
     * Overwrites every element with the given byte; an empty array is left as is. Every caller in
     * this class passes 32.
     */
    private static void fillBytes(byte[] processing, byte fillString) {
        if (debug != null)
            debug.entry(8192L, className, strings[22], new Object[] { processing, Byte.valueOf(fillString) }); 
        for (int i = 0; i < processing.length; i++) {
            processing[i] = fillString;
        }
        if (debug != null)
            debug.exit(8192L, className, strings[18]);
          
    }
    
    /**
     * Writes value into buffer at position and position + 1 using BigInteger's minimal
     * two's-complement form. For example, 256 encodes as 01 00 and is copied directly, while 32
     * encodes as the single byte 20 and is written as 00 20. A short never needs more than two
     * bytes, so at most one padding byte is added.
     */
    private static void writeShort(short value, byte[] buffer, int position) {
        int curCount = 0;
        if (debug != null) {
            debug.entry(8192L, className, strings[73], new Object[] { Short.valueOf(value), buffer, Integer.valueOf(position) });
        }
        Short valobj = new Short(value);
        BigInteger bigint = new BigInteger(valobj.toString());
        
        // Values that fit in one byte are padded with a leading zero byte
        if (bigint.toByteArray().length != 2) {
            buffer[position] = 0;
            curCount++;
        } 
        System.arraycopy(bigint.toByteArray(), 0, buffer, position + curCount, bigint.toByteArray().length);
        if (debug != null)
            debug.exit(8192L, className, strings[43]); 
    }
    
    /**
     * The loop stops before the last byte, so an all-zero input such as 00 00 00 keeps one byte,
     * 00. With no leading zero, the same array is returned rather than a copy.
     */
    private static byte[] stripLeadingZeros(byte[] inBytes) {
        int lowerBuffer = 0;
        String methodName = strings[23];
        if (debug != null) {
            debug.entry(8192L, className, strings[48], inBytes);
        }
        while (lowerBuffer < inBytes.length - 1 && 
            inBytes[lowerBuffer] == 0) {
            lowerBuffer++;
        }
        if (lowerBuffer == 0) {
            if (debug != null)
                debug.exit(8192L, className, methodName, inBytes); 
            return inBytes;
        } 
        byte[] newBytes = new byte[inBytes.length - lowerBuffer];
        System.arraycopy(inBytes, lowerBuffer, newBytes, 0, newBytes.length);
        if (debug != null) {
            debug.exit(8192L, className, methodName, newBytes);
        }
        return newBytes;
    }

    /**
     * The count returned by the first block is the index where the second block's entries begin,
     * and together they fill the 90-slot table.
     */
    private static String[] decodeStrings() {
        String[] table = new String[90];
        int count = decodeBlock("", '\u0019', 51, table, 0);
        decodeBlock("", 'A', 64, table, count);
        return table;
    }

    // Each block holds consecutive chunks; every chunk after the first is preceded by a char giving its length
    private static int decodeBlock(String block, int firstLength, int key, String[] table, int count) {
        int length = block.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = block.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // index resets for each chunk, so the cycle of seven masks restarts at the first
                // character of every entry.
                switch (index % 7) {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                // XOR with the same key and mask a second time restores the stored character, so
                // encoding and decoding use one operation.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal entries share a single String instance.
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = block.charAt(position);
        }
    }
    
    static {
        // Runs after the field initialisers above, so debug and className are already set for the
        // trace below. bufferSize is 3500 when the capability check returns true and 2500
        // otherwise.
        boolean performance = HardwareCapabilities.getIs4096RNGLSupported();
        bufferSize = performance ? 3500 : 2500;
    
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC | 0x8000L, className, strings[25], HardwareCapabilities.getICSFlevel() + strings[8] + performance); 
    }
}
