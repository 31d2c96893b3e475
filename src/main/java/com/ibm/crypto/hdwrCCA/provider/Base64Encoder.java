/*
 * Encodes bytes as MIME Base64 text and appends a newline.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Base64;

final class Base64Encoder {
    String encodeBuffer(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data) + "\n";
    }
}
