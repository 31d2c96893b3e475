package com.ibm.crypto.hdwrCCA.provider;

/**
 * An optional data block of a TR-31 key block: a two-character identifier and its data.
 */
public class TR31OptionalDataBlock {

    private final String optDataID;
    private final String optData;

    /**
     * @param optDataID the two-character identifier of the block
     * @param optData the data of the block, "" for an empty block
     */
    public TR31OptionalDataBlock(String optDataID, String optData) {
        this.optDataID = optDataID;
        this.optData = optData;
    }

    public String getOptDataID() {
        return optDataID;
    }

    public String getOptData() {
        return optData;
    }

    /**
     * Returns the identifier and the data on one line, indented by <code>indent</code> spaces.
     */
    public String toString(int indent) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            buf.append(' ');
        }
        return buf.append(optDataID).append(": ").append(optData).toString();
    }
}
