package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme of a block cipher.
 */
interface Padding
{
    /** Pads data[offset..offset+len) up to a whole block; returns the pad length. */
    int pad(byte[] data, int offset, int len) throws ShortBufferException;

    /** Fills len bytes at data[offset] with the padding of that length. */
    void padWithLen(byte[] data, int offset, int len) throws ShortBufferException;

    /** Returns the index at which the padding of data[offset..offset+len) starts, or -1 if it is bad. */
    int unpad(byte[] data, int offset, int len);

    /** The number of pad bytes that follow len bytes of data. */
    int padLength(int len);
}
