package com.ibm.crypto.hdwrCCA.provider;

/**
 * A failure reported by the crypto card, with the card's return and reason codes.
 */
public class JCECCARuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int returnCode;
    private final int reasonCode;

    public JCECCARuntimeException(int kind, String origin, String message, int returnCode, int reasonCode) {
        super(message);
        this.returnCode = returnCode;
        this.reasonCode = reasonCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
