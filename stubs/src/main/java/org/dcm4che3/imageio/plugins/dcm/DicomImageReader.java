/*
 * Stand-in for dcm4che's org.dcm4che3.imageio.plugins.dcm.DicomImageReader, which no registry here
 * serves: reads a frame of a DicomInputStream's data set as an 8-bit gray or RGB image. Samples
 * wider than 8 bits are scaled from the frame's minimum..maximum to 0..255; an encapsulated frame
 * is handed to ImageIO.
 */
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

public class DicomImageReader extends ImageReader implements Closeable {
    public DicomImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    /** The input's data set, read to its end if it is not yet. */
    private Attributes dataset() throws IOException {
        return ((DicomInputStream) getInput()).readDataset(-1);
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return dataset().getInt(Tag.NumberOfFrames, 1);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return dataset().getInt(Tag.Columns, 0);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return dataset().getInt(Tag.Rows, 0);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) {
        // This stub throws here, unlike dcm4che's reader, which lists the image types a frame can
        // be read as.
        throw new UnsupportedOperationException("not used by the stand-in");
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        // This stub gives null, where dcm4che's reader returns the stream's DicomMetaData.
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        Attributes dataset = dataset();
        int frames = getNumImages(false);
        if (imageIndex < 0 || imageIndex >= frames) {
            throw new IndexOutOfBoundsException("Frame " + imageIndex + " of " + frames);
        }
        Object pixelData = dataset.getValue(Tag.PixelData);
        if (pixelData instanceof List<?> fragments) {
            // This stub takes each fragment as one whole frame and leaves decoding to whatever
            // ImageIO plugins are installed, unlike dcm4che, which decodes through its own codecs.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) fragments.get(imageIndex)));
            if (image == null) {
                throw new IIOException("No ImageIO reader for frame " + imageIndex);
            }
            return image;
        }
        if (!(pixelData instanceof byte[] data)) {
            throw new IIOException("No pixel data");
        }
        int width = dataset.getInt(Tag.Columns, 0);
        int height = dataset.getInt(Tag.Rows, 0);
        int samples = dataset.getInt(Tag.SamplesPerPixel, 1);
        int bytes = (dataset.getInt(Tag.BitsAllocated, 8) + 7) / 8;
        boolean signed = dataset.getInt(Tag.PixelRepresentation, 0) == 1;
        boolean planar = dataset.getInt(Tag.PlanarConfiguration, 0) == 1;
        int pixels = width * height;
        int offset = imageIndex * pixels * samples * bytes;
        if (offset + pixels * samples * bytes > data.length) {
            throw new IIOException("Pixel data ends before frame " + imageIndex);
        }

        int[] values = new int[pixels * samples];
        for (int i = 0; i < values.length; i++) {
            // Planar data holds each sample's plane in turn; the raster wants the samples per pixel.
            int pos = offset + (planar ? (i % samples) * pixels + i / samples : i) * bytes;
            int value = data[pos] & 0xFF;
            if (bytes > 1) {
                value |= (data[pos + 1] & 0xFF) << 8;
                values[i] = signed ? (short) value : value;
            } else {
                values[i] = value;
            }
        }
        if (bytes > 1) {
            int min = Arrays.stream(values).min().orElse(0);
            int range = Math.max(1, Arrays.stream(values).max().orElse(0) - min);
            for (int i = 0; i < values.length; i++) {
                values[i] = (int) ((long) (values[i] - min) * 255 / range);
            }
        }
        BufferedImage image = new BufferedImage(width, height,
                samples == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setPixels(0, 0, width, height, values);
        return image;
    }

    @Override
    public void close() {
        dispose();
    }
}
