/*
 * Replacement of the outside class com.ibm.security.util.ObjectIdentifier: an object identifier
 * compared by value, printed in dotted form.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public final class ObjectIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int[] components;

    public ObjectIdentifier(int[] components) throws IOException {
        if (components.length < 2 || components[0] < 0 || components[0] > 2
                || components[1] < 0 || (components[0] < 2 && components[1] > 39)) {
            throw new IOException("invalid object identifier " + Arrays.toString(components));
        }
        for (int c : components) {
            if (c < 0) {
                throw new IOException("invalid object identifier " + Arrays.toString(components));
            }
        }
        this.components = components.clone();
    }

    public ObjectIdentifier(String dotted) throws IOException {
        this(parse(dotted));
    }

    private static int[] parse(String dotted) throws IOException {
        String[] parts = dotted.split("\\.", -1);
        int[] components = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                components[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("invalid object identifier " + dotted, e);
        }
        return components;
    }

    /** Decodes the contents octets of a DER OBJECT IDENTIFIER. */
    static ObjectIdentifier fromContents(byte[] contents) throws IOException {
        if (contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0) {
            throw new IOException("invalid DER object identifier");
        }
        int[] values = new int[contents.length + 1];
        int count = 0;
        long value = 0;
        for (byte b : contents) {
            value = (value << 7) | (b & 0x7F);
            if (value > Integer.MAX_VALUE) {
                throw new IOException("object identifier component too large");
            }
            if ((b & 0x80) == 0) {
                if (count == 0) {
                    int first = (int) Math.min(value / 40, 2);
                    values[count++] = first;
                    values[count++] = (int) (value - 40L * first);
                } else {
                    values[count++] = (int) value;
                }
                value = 0;
            }
        }
        return new ObjectIdentifier(Arrays.copyOf(values, count));
    }

    /** The contents octets of the DER encoding. */
    byte[] contents() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putBase128(out, 40L * components[0] + components[1]);
        for (int i = 2; i < components.length; i++) {
            putBase128(out, components[i]);
        }
        return out.toByteArray();
    }

    private static void putBase128(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while ((value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write((int) ((value >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
                && Arrays.equals(components, ((ObjectIdentifier) other).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            sb.append(sb.length() == 0 ? "" : ".").append(c);
        }
        return sb.toString();
    }
}
