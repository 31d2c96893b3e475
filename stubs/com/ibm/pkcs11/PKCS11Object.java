/*
 * Replacement of the outside PKCS#11 library's token object (com.ibm.pkcs11.PKCS11Object):
 * holds the object's attributes by attribute type.
 */
package com.ibm.pkcs11;

import java.util.HashMap;
import java.util.Map;

public class PKCS11Object {
    private final Map<Integer, Object> attributes;

    public PKCS11Object(Map<Integer, ?> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    /** The value of an attribute; a PKCS11Exception if the object has no such attribute. */
    public Object getAttributeValue(int attributeType) throws PKCS11Exception {
        if (!attributes.containsKey(attributeType)) {
            throw new PKCS11Exception("attribute 0x" + Integer.toHexString(attributeType) + " not present");
        }
        return attributes.get(attributeType);
    }
}
