/*
 * Replacement of the outside class com.ibm.security.util.DerOutputStream: writes DER values
 * (definite lengths) into a byte array.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {
    public DerOutputStream() {
        super();
    }

    public void putInteger(BigInteger value) throws IOException {
        putValue(DerValue.tag_Integer, value.toByteArray());
    }

    public void putInteger(int value) throws IOException {
        putInteger(BigInteger.valueOf(value));
    }

    public void putOctetString(byte[] octets) throws IOException {
        putValue(DerValue.tag_OctetString, octets);
    }

    /** A BIT STRING of whole octets (no unused bits). */
    public void putBitString(byte[] octets) throws IOException {
        byte[] contents = new byte[octets.length + 1];
        System.arraycopy(octets, 0, contents, 1, octets.length);
        putValue(DerValue.tag_BitString, contents);
    }

    public void putNull() throws IOException {
        putValue(DerValue.tag_Null, new byte[0]);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        putValue(DerValue.tag_ObjectId, oid.contents());
    }

    public void putPrintableString(String text) throws IOException {
        putValue(DerValue.tag_PrintableString, text.getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream elements = new DerOutputStream();
        for (DerValue value : values) {
            elements.putDerValue(value);
        }
        write(DerValue.tag_Sequence, elements);
    }

    public void putDerValue(DerValue value) throws IOException {
        putValue(value.getTag(), value.contents());
    }

    /** Writes the tag, the length and the other stream's bytes as contents. */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        putValue(tag, contents.toByteArray());
    }

    private void putValue(byte tag, byte[] contents) throws IOException {
        write(tag);
        int length = contents.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(contents);
    }
}
