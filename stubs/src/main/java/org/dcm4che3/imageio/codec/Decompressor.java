/*
 * Stand-in for dcm4che's org.dcm4che3.imageio.codec.Decompressor, which no registry here serves:
 * decodes RLE Lossless pixel data in place into native pixel data. It decodes no other syntax.
 */
package org.dcm4che3.imageio.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class Decompressor {
    private static final String RLE_LOSSLESS = "1.2.840.10008.1.2.5";

    private Attributes dataset;
    private final String tsuid;

    public Decompressor(Attributes dataset, String tsuid) {
        this.dataset = dataset;
        this.tsuid = tsuid;
    }

    /** Returns false, leaving the data set as it is, for any syntax but RLE Lossless. */
    public boolean decompress() throws IOException {
        if (!RLE_LOSSLESS.equals(tsuid) || !(dataset.getValue(Tag.PixelData) instanceof List<?> fragments)) {
            return false;
        }
        int pixels = dataset.getInt(Tag.Rows, 0) * dataset.getInt(Tag.Columns, 0);
        int samples = dataset.getInt(Tag.SamplesPerPixel, 1);
        int bytes = (dataset.getInt(Tag.BitsAllocated, 8) + 7) / 8;
        boolean planar = dataset.getInt(Tag.PlanarConfiguration, 0) == 1;
        int frameLength = pixels * samples * bytes;
        byte[] pixelData = new byte[fragments.size() * frameLength];

        // One fragment a frame: a header of 16 little endian ints (the segment count, then the
        // offsets), and a segment for each byte of each sample, most significant byte first.
        for (int frame = 0; frame < fragments.size(); frame++) {
            byte[] rle = (byte[]) fragments.get(frame);
            ByteBuffer header = ByteBuffer.wrap(rle).order(ByteOrder.LITTLE_ENDIAN);
            int segments = header.getInt(0);
            if (segments != samples * bytes) {
                throw new IOException("RLE frame " + frame + " has " + segments + " segments");
            }
            for (int segment = 0; segment < segments; segment++) {
                int sample = segment / bytes;
                int byteOfSample = bytes - 1 - segment % bytes;     // native data is little endian
                int first = frame * frameLength + (planar ? sample * pixels : sample) * bytes + byteOfSample;
                int end = segment + 1 < segments ? header.getInt(8 + 4 * segment) : rle.length;
                decodeSegment(rle, header.getInt(4 + 4 * segment), end, pixelData, first,
                        planar ? bytes : samples * bytes, pixels);
            }
        }
        dataset.setValue(Tag.PixelData, bytes > 1 ? "OW" : "OB", pixelData);
        return true;
    }

    /** PackBits: n >= 0 copies the next n + 1 bytes, -127..-1 repeats the next byte 1 - n times. */
    private static void decodeSegment(byte[] rle, int pos, int end, byte[] out, int first, int step, int count) {
        int n = 0;
        while (n < count && pos < end) {
            int header = rle[pos++];
            if (header >= 0) {
                for (int i = 0; i <= header && n < count; i++) {
                    out[first + step * n++] = rle[pos++];
                }
            } else if (header != -128) {
                byte value = rle[pos++];
                for (int i = 0; i < 1 - header && n < count; i++) {
                    out[first + step * n++] = value;
                }
            }
        }
    }

    public void dispose() {
        dataset = null;
    }
}
