package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mode that chains its blocks through a feedback register.
 */
interface FeedbackCipher
{
    /** The name of the mode. */
    String getFeedback();

    /** Starts the feedback register again from the IV. */
    void reset();
}
