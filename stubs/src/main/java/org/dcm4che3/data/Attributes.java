/*
 * Stand-in for dcm4che's org.dcm4che3.data.Attributes, which no registry here serves: the values
 * read from a DICOM file by tag, as their little endian bytes, or as the list of fragments of
 * encapsulated pixel data.
 */
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Attributes {
    private final Map<Integer, Object> values = new HashMap<>();
    private final Map<Integer, String> vrs = new HashMap<>();

    /** The first value of a text element, without its padding; null when the tag is absent. */
    public String getString(int tag) {
        if (!(values.get(tag) instanceof byte[] bytes)) {
            return null;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1).split("\\\\", -1)[0];
        return text.replace('\0', ' ').trim();
    }

    /** A binary US or decimal text (IS, DS) value; defaultValue when absent or not a number. */
    public int getInt(int tag, int defaultValue) {
        if (!(values.get(tag) instanceof byte[] bytes) || bytes.length == 0) {
            return defaultValue;
        }
        if (vrs.get(tag).equals("US") && bytes.length >= 2) {
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        }
        try {
            return (int) Double.parseDouble(getString(tag));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The raw value: a byte[], or a List of byte[] fragments for encapsulated pixel data. */
    public Object getValue(int tag) {
        return values.get(tag);
    }

    public void setValue(int tag, String vr, Object value) {
        values.put(tag, value);
        vrs.put(tag, vr);
    }
}
