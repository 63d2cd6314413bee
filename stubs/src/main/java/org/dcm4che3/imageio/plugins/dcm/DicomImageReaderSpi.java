/*
 * Stand-in for dcm4che's org.dcm4che3.imageio.plugins.dcm.DicomImageReaderSpi, which no registry
 * here serves: makes DicomImageReaders that take a DicomInputStream as input.
 */
package org.dcm4che3.imageio.plugins.dcm;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

import org.dcm4che3.io.DicomInputStream;

public class DicomImageReaderSpi extends ImageReaderSpi {
    public DicomImageReaderSpi() {
        vendorName = "stand-in";
        version = "1";
        names = new String[] { "dicom" };
        pluginClassName = DicomImageReader.class.getName();
        inputTypes = new Class<?>[] { DicomInputStream.class };
    }

    @Override
    public boolean canDecodeInput(Object source) {
        // This stub accepts only a DicomInputStream, while dcm4che's provider checks the header
        // bytes of an ImageInputStream.
        return source instanceof DicomInputStream;
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DicomImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader (stand-in)";
    }
}
