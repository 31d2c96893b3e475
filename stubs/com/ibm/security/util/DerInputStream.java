/*
 * Replacement of the outside class com.ibm.security.util.DerInputStream: a cursor over DER bytes
 * that reads one value after the other (definite lengths only).
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {
    private final byte[] buffer;
    private int pos;

    public DerInputStream(byte[] data) {
        this.buffer = data;
    }

    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value truncated");
        }
        byte tag = buffer[pos];
        int at = pos + 1;
        int length = buffer[at++] & 0xFF;
        if (length > 0x80 && length <= 0x84) {
            int count = length - 0x80;
            if (buffer.length - at < count) {
                throw new IOException("DER length truncated");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer[at++] & 0xFF);
            }
        } else if (length >= 0x80) {
            throw new IOException("unsupported DER length");
        }
        if (length < 0 || buffer.length - at < length) {
            throw new IOException("DER value truncated");
        }
        byte[] contents = new byte[length];
        System.arraycopy(buffer, at, contents, 0, length);
        pos = at + length;
        return new DerValue(tag, contents);
    }

    /**
     * This stub's getInteger returns a BigInteger, while the library class returns an int from
     * getInteger and the BigInteger from getBigInteger; here getBigInteger simply calls this
     * method.
     */
    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public BigInteger getBigInteger() throws IOException {
        return getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    /** Reads one SEQUENCE and returns its elements; the argument is only a size hint. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue sequence = getDerValue();
        if (sequence.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER SEQUENCE expected");
        }
        DerInputStream elements = new DerInputStream(sequence.contents());
        List<DerValue> values = new ArrayList<>(Math.max(startLen, 0));
        while (elements.available() > 0) {
            values.add(elements.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public int available() {
        return buffer.length - pos;
    }

    public void reset() {
        pos = 0;
    }
}
