/*
 * Replacement of the outside class com.ibm.security.util.DerValue: one DER value (tag, definite
 * length, contents) of the small DER codec that the provider's parameter and key classes use.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_Sequence = 0x30;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    private final byte tag;
    private final byte[] contents;
    private DerInputStream data;

    /** Parses exactly one DER value. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue value = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data after the DER value");
        }
        this.tag = value.tag;
        this.contents = value.contents;
    }

    public DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents.clone();
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    public boolean isContextSpecific(byte number) {
        return (tag & 0xC0) == 0x80 && (tag & 0x1F) == number;
    }

    /** The contents as a stream; every call returns the same cursor. */
    public DerInputStream getData() {
        if (data == null) {
            data = new DerInputStream(contents);
        }
        return data;
    }

    /**
     * This stub returns the value as a BigInteger, while the library's DerValue.getInteger returns
     * an int; an empty INTEGER is rejected by contentsOf.
     */
    public BigInteger getInteger() throws IOException {
        return new BigInteger(contentsOf(tag_Integer));
    }

    public byte[] getOctetString() throws IOException {
        return contentsOf(tag_OctetString);
    }

    public ObjectIdentifier getOID() throws IOException {
        return ObjectIdentifier.fromContents(contentsOf(tag_ObjectId));
    }

    byte[] getBitString() throws IOException {
        byte[] bits = contentsOf(tag_BitString);
        if (bits.length == 0 || bits[0] != 0) {
            throw new IOException("BIT STRING with unused bits");
        }
        byte[] octets = new byte[bits.length - 1];
        System.arraycopy(bits, 1, octets, 0, octets.length);
        return octets;
    }

    private byte[] contentsOf(byte expected) throws IOException {
        if (tag != expected || (expected == tag_Integer && contents.length == 0)) {
            throw new IOException("DER tag " + tag + " where " + expected + " was expected");
        }
        return contents.clone();
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putDerValue(this);
        return out.toByteArray();
    }

    byte[] contents() {
        return contents;
    }
}
