/*
 * Writes a DER SEQUENCE with an INTEGER, an OCTET STRING, an OID and an explicit context tag [2],
 * then reads the elements back in order. Each sequence.getData() call continues from the last
 * read, and available() is 0 after the fourth element.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerCodecTest {
    @Test
    void sequenceWithExplicitContextTagReadsBackThroughGetData() throws IOException {
        ObjectIdentifier oid = new ObjectIdentifier("1.2.840.113549.1.1.10");
        // 300 content bytes (0x012C) need the long length form 82 01 2C; the final 7 checks that
        // the tail is read.
        byte[] octets = new byte[300];
        octets[299] = 7;

        DerOutputStream salt = new DerOutputStream();
        salt.putInteger(20);
        DerOutputStream contents = new DerOutputStream();
        // -129 needs two bytes, FF 7F, because one signed byte only reaches -128.
        contents.putInteger(new BigInteger("-129"));
        contents.putOctetString(octets);
        contents.putOID(oid);
        contents.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), salt);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, contents);

        DerValue sequence = new DerValue(out.toByteArray());
        assertEquals(DerValue.tag_Sequence, sequence.getTag());
        assertEquals(BigInteger.valueOf(-129), sequence.getData().getInteger());
        assertArrayEquals(octets, sequence.getData().getOctetString());
        assertEquals(oid, sequence.getData().getOID());
        DerValue tagged = sequence.getData().getDerValue();
        assertEquals(0, sequence.getData().available());
        assertTrue(tagged.isContextSpecific((byte) 2));
        assertEquals(BigInteger.valueOf(20), tagged.getData().getInteger());

        DerOutputStream oidOnly = new DerOutputStream();
        oidOnly.putOID(oid);
        // 2a is 1*40+2; 86 48 is 6*128+72 = 840; 86 f7 0d is 6*16384+119*128+13 = 113549.
        assertEquals("06092a864886f70d01010a", HexFormat.of().formatHex(oidOnly.toByteArray()));
        assertEquals("1.2.840.113549.1.1.10", oid.toString());
        // The length byte 05 promises five content bytes but only one follows.
        assertThrows(IOException.class, () -> new DerValue(new byte[] {0x30, 0x05, 0x02}));
    }
}
