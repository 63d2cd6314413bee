/*
 * Stand-in for dcm4che's org.dcm4che3.io.DicomInputStream, which no registry here serves: reads the
 * file meta information and the data set of a DICOM file in implicit or explicit VR little endian.
 * Sequences are skipped; encapsulated pixel data is kept as its fragments, without the offset table.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DicomInputStream extends FilterInputStream {
    public enum IncludeBulkData { NO, YES }

    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;
    private static final int UNDEFINED_LENGTH = -1;
    /** Explicit VRs whose length takes four bytes after two reserved ones. */
    private static final Set<String> LONG_VRS =
            Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    /** Implicit VR names no VR: these are the binary ones that are read; the rest is read as text. */
    private static final Set<Integer> US_TAGS = Set.of(Tag.SamplesPerPixel, Tag.PlanarConfiguration,
            Tag.Rows, Tag.Columns, Tag.BitsAllocated, Tag.PixelRepresentation);

    private final Attributes fileMetaInformation;
    private final Attributes dataset = new Attributes();
    private boolean explicitVR = true;
    private boolean complete;
    private IncludeBulkData includeBulkData = IncludeBulkData.YES;

    public DicomInputStream(File file) throws IOException {
        super(new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 132));
        byte[] preamble = in.readNBytes(132);
        if (preamble.length == 132 && new String(preamble, 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
            // Group 0002 is always explicit VR little endian; the data set follows in its syntax.
            fileMetaInformation = new Attributes();
            readElements(fileMetaInformation, 0x00030000, false);
            explicitVR = !IMPLICIT_VR_LITTLE_ENDIAN.equals(fileMetaInformation.getString(Tag.TransferSyntaxUID));
        } else {
            ((PushbackInputStream) in).unread(preamble);
            fileMetaInformation = null;
            explicitVR = false;
        }
    }

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    /** The group 0002 attributes after the preamble, or null when the file has no preamble. */
    public Attributes getFileMetaInformation() {
        return fileMetaInformation;
    }

    /**
     * Reads on into this stream's one data set up to stopTag (-1: to the end). The element at
     * stopTag itself is read only with IncludeBulkData.YES.
     */
    public Attributes readDataset(int stopTag) throws IOException {
        if (!complete) {
            complete = readElements(dataset, stopTag, includeBulkData == IncludeBulkData.YES);
        }
        return dataset;
    }

    /** Returns true at the end of the stream, false at stopTag or at the end of an item. */
    private boolean readElements(Attributes attrs, int stopTag, boolean includeStopTag) throws IOException {
        while (true) {
            byte[] tagBytes = in.readNBytes(4);
            if (tagBytes.length == 0) {
                return true;
            }
            if (tagBytes.length < 4) {
                throw new EOFException();
            }
            int tag = tag(tagBytes);
            if (tag == ITEM_END) {
                readInt();
                return false;
            }
            int order = Integer.compareUnsigned(tag, stopTag);
            if (order > 0 || order == 0 && !includeStopTag) {
                ((PushbackInputStream) in).unread(tagBytes);
                return false;
            }
            String vr;
            int length;
            if (explicitVR) {
                vr = new String(readBytes(2), StandardCharsets.US_ASCII);
                length = LONG_VRS.contains(vr) ? ByteBuffer.wrap(readBytes(6)).order(ByteOrder.LITTLE_ENDIAN).getInt(2)
                        : ByteBuffer.wrap(readBytes(2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            } else {
                vr = US_TAGS.contains(tag) ? "US" : "UN";
                length = readInt();
            }
            if (length == UNDEFINED_LENGTH && tag == Tag.PixelData) {
                attrs.setValue(tag, vr, readFragments());
            } else if (length == UNDEFINED_LENGTH) {
                skipSequence();
            } else if (vr.equals("SQ")) {
                in.skipNBytes(length);
            } else {
                attrs.setValue(tag, vr, readBytes(length));
            }
            if (order == 0) {
                return false;
            }
        }
    }

    private void skipSequence() throws IOException {
        while (true) {
            int tag = tag(readBytes(4));
            int length = readInt();
            if (tag == SEQUENCE_END) {
                return;
            }
            if (tag != ITEM) {
                throw new IOException("Unexpected tag in sequence: " + Integer.toHexString(tag));
            }
            if (length == UNDEFINED_LENGTH) {
                readElements(new Attributes(), -1, true);
            } else {
                in.skipNBytes(length);
            }
        }
    }

    private List<byte[]> readFragments() throws IOException {
        List<byte[]> fragments = new ArrayList<>();
        while (true) {
            int tag = tag(readBytes(4));
            int length = readInt();
            if (tag == SEQUENCE_END) {
                // The first item is the basic offset table.
                return fragments.isEmpty() ? fragments : fragments.subList(1, fragments.size());
            }
            if (tag != ITEM) {
                throw new IOException("Unexpected tag in pixel data: " + Integer.toHexString(tag));
            }
            fragments.add(readBytes(length));
        }
    }

    private static int tag(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return (buffer.getShort(0) & 0xFFFF) << 16 | buffer.getShort(2) & 0xFFFF;
    }

    private int readInt() throws IOException {
        return ByteBuffer.wrap(readBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException();
        }
        return bytes;
    }
}
