package com.ibm.crypto.hdwrCCA.provider;

/**
 * Constants of DES.
 */
interface DESConstants
{
    /** DES block size in bytes. */
    int DES_BLOCK_SIZE = 8;
}
