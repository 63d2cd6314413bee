/*
 * Stand-in for dcm4che's org.dcm4che3.data.Tag, which no registry here serves: the tags that the
 * programs and the stand-in's own reader and decompressor look up.
 */
package org.dcm4che3.data;

public final class Tag {
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int PlanarConfiguration = 0x00280006;
    public static final int NumberOfFrames = 0x00280008;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int BitsAllocated = 0x00280100;
    public static final int PixelRepresentation = 0x00280103;
    public static final int PixelData = 0x7FE00010;

    private Tag() {
    }
}
