/*
 * Replacement of the outside class com.ibm.misc.BASE64Decoder: the one member the provider calls,
 * handed on to the JDK's MIME Base64 decoder (which skips line breaks).
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
