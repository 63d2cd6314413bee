/*
 * Checks the image-merging program end to end by starting it in a child JVM whose working
 * directory is the temporary folder, then reading back the TIFF it writes and checking which
 * source files remain. Each test fills an images subfolder with imageFolder or writePng, calls run
 * with the exit code it expects, and reads page sizes with pageSizes. Expected sizes come from the
 * source widths and heights scaled by half, or by the percentage named in a setting file.
 */
package de.velveren.koenig.tiffify;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its users do: a child java process in a working folder of the test's
 * choosing, since the setting file is looked up in the working directory.
 */
class MainTest {
    /**
     * JUnit gives each test a fresh folder; it is both the child's working directory and the
     * parent of the images folder.
     */
    @TempDir
    Path workDir;

    private Path imageFolder() throws IOException {
        Path folder = Files.createDirectories(workDir.resolve("images"));
        // Written in an order other than the number order; the width tells the pages apart.
        writePng(folder.resolve("0002-00001.png"), 60, 20);
        writePng(folder.resolve("0001-00010.png"), 40, 20);
        writePng(folder.resolve("0001-00002.png"), 20, 20);
        // The .dcm and .mp4 files hold PNG data under numbered names, and the first test requires
        // them to survive, so a numbered name alone does not make a file a page.
        writePng(folder.resolve("0001-00003.dcm"), 8, 8);
        writePng(folder.resolve("0001-00004.mp4"), 8, 8);
        writePng(folder.resolve("scan.png"), 8, 8);
        Files.writeString(folder.resolve("notes.txt"), "keep me");
        return folder;
    }

    private static void writePng(Path file, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
    }

    /**
     * Starts the child with the same java binary and class path as the test JVM, so Main and its
     * dependencies resolve without a build step.
     */
    private String run(int exitCode, String... args) throws Exception {
        String[] command = Stream.concat(Stream.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()), Stream.of(args))
                .toArray(String[]::new);
        // Error output is merged into standard output so any failure text shows up in the
        // assertion message. The output is read to the end before waitFor, so the child cannot
        // stall on a full pipe.
        Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    /**
     * Returns one width-height pair per page; getNumImages(true) lets the reader scan the whole
     * file to count pages, and the first reader ImageIO offers for the stream must handle TIFF.
     */
    private static int[][] pageSizes(Path tiff) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(tiff.toFile())) {
            ImageReader reader = ImageIO.getImageReaders(input).next();
            reader.setInput(input);
            int[][] sizes = new int[reader.getNumImages(true)][];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = new int[] { reader.getWidth(i), reader.getHeight(i) };
            }
            reader.dispose();
            return sizes;
        }
    }

    @Test
    void mergesNumberedImagesInNumberOrderAtHalfSizeAndDeletesThem() throws Exception {
        Path folder = imageFolder();

        run(0, folder.toString(), "merged.tiff");

        // 0001-00002 (20x20) halves to 10x10, 0001-00010 (40x20) to 20x10, and 0002-00001 (60x20)
        // to 30x10, so pages follow the first number, then the second.
        assertArrayEquals(new int[][] { { 10, 10 }, { 20, 10 }, { 30, 10 } }, pageSizes(folder.resolve("merged.tiff")));
        for (String gone : new String[] { "0001-00002.png", "0001-00010.png", "0002-00001.png" }) {
            assertFalse(Files.exists(folder.resolve(gone)), gone);
        }
        for (String kept : new String[] { "0001-00003.dcm", "0001-00004.mp4", "scan.png", "notes.txt" }) {
            assertTrue(Files.exists(folder.resolve(kept)), kept);
        }
    }

    @Test
    void settingFileInWorkingFolderSetsTheScale() throws Exception {
        Path folder = imageFolder();
        // The empty file carries the percentage in its name and sits in the working folder, not
        // the images folder.
        Files.createFile(workDir.resolve("75%.setting"));

        String output = run(0, folder.toString(), "merged.tiff");

        assertTrue(output.contains("Found resize setting: 75.0%"), output);
        // At 75 percent, 20x20 becomes 15x15, 40x20 becomes 30x15 and 60x20 becomes 45x15.
        assertArrayEquals(new int[][] { { 15, 15 }, { 30, 15 }, { 45, 15 } }, pageSizes(folder.resolve("merged.tiff")));
    }

    @Test
    void folderWithoutNumberedImagesWritesNothing() throws Exception {
        Path folder = Files.createDirectories(workDir.resolve("images"));
        writePng(folder.resolve("scan.png"), 8, 8);

        // No output name is passed, so the check below looks for a file with any .tiff name.
        String output = run(0, folder.toString());

        assertTrue(output.contains("No images found"), output);
        File[] tiffs = folder.toFile().listFiles((dir, name) -> name.endsWith(".tiff"));
        assertEquals(0, tiffs.length);
    }

    @Test
    void wideImagesAreMergedAndFilesThatAreNoImageAreSkippedAndKept() throws Exception {
        Path folder = imageFolder();
        // 16-bit RGB, which ImageIO reads as a custom image type.
        ColorModel wide = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        // 80x20 halves to 40x10 and comes last, since 0003 follows 0002.
        ImageIO.write(new BufferedImage(wide, wide.createCompatibleWritableRaster(80, 20), false, null), "png",
                folder.resolve("0003-00001.png").toFile());
        Files.writeString(folder.resolve("0001-00005.txt"), "no image");

        run(0, folder.toString(), "merged.tiff");

        assertArrayEquals(new int[][] { { 10, 10 }, { 20, 10 }, { 30, 10 }, { 40, 10 } }, pageSizes(folder.resolve("merged.tiff")));
        assertFalse(Files.exists(folder.resolve("0003-00001.png")));
        assertTrue(Files.exists(folder.resolve("0001-00005.txt")));
    }

    @Test
    void runThatCannotWriteTheTiffKeepsEverySource() throws Exception {
        Path folder = imageFolder();
        // A directory at the output path makes the write fail, so the run must end with exit code
        // 1 and delete no source.
        Files.createDirectory(folder.resolve("merged.tiff"));

        run(1, folder.toString(), "merged.tiff");

        for (String kept : new String[] { "0001-00002.png", "0001-00010.png", "0002-00001.png" }) {
            assertTrue(Files.exists(folder.resolve(kept)), kept);
        }
    }
}
