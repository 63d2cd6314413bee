/*
 * Each test copies its inputs from the test resources into a fresh temporary folder, runs a
 * program there as a separate java process, and then reads back the images it wrote and checks
 * their size, pixel values, GIF metadata and the exit code. The helpers fit together in one chain:
 * input supplies a file, run or convert starts the process, and image, gif and gray inspect what
 * it produced.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main and Main_copy as their users do, since both call System.exit and delete their input: a
 * child java process in a temporary working folder, on copies of the inputs. The inputs were made
 * with dcmtk (dump2dcm, dcmcrle, dcmcjpeg):
 * mono16: 16x16 signed 16-bit, -1000 top left to +1000 bottom right, explicit VR, with a sequence
 * of undefined length; mono16_rle: the same in RLE Lossless;
 * cine84: 84 frames of 8x8 8-bit, frame f filled with 3f, implicit VR;
 * rgb3_rle: 3 frames of 8x8 RGB (red, green, blue) in RLE Lossless;
 * baseline, extended, lossless: a 16x16 8-bit gradient, dark left to bright right, as JPEG
 * Baseline (.4.50), Extended (.4.51) and Lossless (.4.70).
 */
class ProgramsTest {
    /**
     * JUnit gives each test its own folder, which is also the child's working directory, so
     * setting files and outputs land in it.
     */
    @TempDir
    Path dir;

    private record Run(int exitCode, String output) {
    }

    /**
     * REPLACE_EXISTING lets a test copy the same input again after a successful run has deleted
     * it.
     */
    private Path input(String name) throws IOException {
        try (InputStream resource = getClass().getResourceAsStream("/" + name)) {
            Files.copy(resource, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir.resolve(name);
    }

    /**
     * The child uses this JVM's java binary and class path, so it runs with the same compiled
     * classes and libraries as the test.
     */
    private Run run(String mainClass, String... args) throws Exception {
        String[] command = Stream.concat(Stream.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass), Stream.of(args))
                .toArray(String[]::new);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a child that prints a lot cannot block on a
        // full pipe; redirectErrorStream also folds System.err lines into it.
        String output = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), output);
    }

    private Run convert(String mainClass, String name) throws Exception {
        return run(mainClass, input(name).toString(), "-t");
    }

    private BufferedImage image(String name) throws IOException {
        BufferedImage image = ImageIO.read(dir.resolve(name).toFile());
        assertTrue(image != null, name + " was not written");
        return image;
    }

    /**
     * Keeps the blue byte, which equals the level for gray pixels written as equal red, green and
     * blue.
     */
    private static int gray(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFF;
    }

    /** Asserts a dark top left and a bright bottom right corner at the given size. */
    private void assertGradient(String name, int size) throws IOException {
        BufferedImage image = image(name);
        assertEquals(size, image.getWidth(), name);
        assertEquals(size, image.getHeight(), name);
        // Loose thresholds leave room for JPEG loss and bilinear smoothing at the corners.
        assertTrue(gray(image, 0, 0) < 40, name);
        assertTrue(gray(image, size - 1, size - 1) > 200, name);
    }

    @Test
    void singleFrameBecomesHalfSizeJpegBesideTheInput() throws Exception {
        Run run = convert("Main", "mono16.dcm");

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Generated output: " + dir.resolve("mono16.jpg")), run.output());
        // A 16x16 input at the default 50% gives 8x8.
        assertGradient("mono16.jpg", 8);
        // Main deletes its input only after an output was written.
        assertFalse(Files.exists(dir.resolve("mono16.dcm")));
    }

    /** The frames of a GIF that Main wrote, with the first frame's metadata. */
    private ImageReader gif(String name) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(dir.resolve(name).toFile()));
        return reader;
    }

    private static String firstFrameAttribute(ImageReader gif, String node, String attribute) throws IOException {
        IIOMetadataNode tree = (IIOMetadataNode) gif.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        return ((IIOMetadataNode) tree.getElementsByTagName(node).item(0)).getAttribute(attribute);
    }

    @Test
    void multiFrameBecomesLoopingGifOfAtMost35EvenlyPickedFrames() throws Exception {
        Run run = convert("Main", "cine84.dcm");
        assertEquals(0, run.exitCode(), run.output());
        ImageReader cine = gif("cine84.gif");
        // With 84 frames the cap of 35 applies; each 8 px side halves to 4.
        assertEquals(35, cine.getNumImages(true));
        assertEquals(4, cine.read(0).getWidth());
        // Frame 10 of the GIF is frame round(10 * 83 / 34) = 24 of the file, filled with 72.
        assertEquals(72, gray(cine.read(10), 1, 1), 2);
        // The delay is 5 cs times skip, with skip = ceil(84 / 35) = 3, giving 15.
        assertEquals("15", firstFrameAttribute(cine, "GraphicControlExtension", "delayTime"));
        assertEquals("NETSCAPE", firstFrameAttribute(cine, "ApplicationExtension", "applicationID"));

        run = convert("Main", "rgb3_rle.dcm");
        assertEquals(0, run.exitCode(), run.output());
        ImageReader rgb = gif("rgb3_rle.gif");
        assertEquals(3, rgb.getNumImages(true));
        int[] colors = { 0xFF0000, 0x00FF00, 0x0000FF };
        for (int i = 0; i < 3; i++) {
            // Pure red, green and blue come through the GIF palette exactly.
            assertEquals(colors[i], rgb.read(i).getRGB(1, 1) & 0xFFFFFF);
        }
        // Three frames fit under the cap, so skip is 1 and the 5 cs baseline stays.
        assertEquals("5", firstFrameAttribute(rgb, "GraphicControlExtension", "delayTime"));
    }

    @Test
    void gifThatCannotBeWrittenFallsBackToJpeg() throws Exception {
        // A folder with the GIF's name makes opening the output stream fail, so Main falls back to
        // a JPEG of frame 0.
        Files.createDirectory(dir.resolve("cine84.gif"));

        Run run = convert("Main", "cine84.dcm");

        assertEquals(0, run.exitCode(), run.output());
        assertEquals(4, image("cine84.jpg").getWidth());
    }

    @Test
    void settingFileFrom30To100SetsTheScaleAndOthersKeepHalf() throws Exception {
        // 16 px at 75% gives 12.
        Path setting = Files.createFile(dir.resolve("75%.setting"));
        assertEquals(0, convert("Main", "mono16.dcm").exitCode());
        assertEquals(12, image("mono16.jpg").getWidth());

        // 20 is below 30, so the default 50% applies again and the width is back to 8.
        Files.move(setting, dir.resolve("20%.setting"));
        assertEquals(0, convert("Main", "mono16.dcm").exitCode());
        assertEquals(8, image("mono16.jpg").getWidth());
    }

    @Test
    void compressedInputIsDecompressedRetriedReadDirectlyOrRefused() throws Exception {
        // RLE and Extended (.4.51) match the compressed prefixes and go through decompressDICOM,
        // with the forceDeny retry if it fails. Baseline (.4.50) is excluded and goes straight to
        // the reader.
        for (String decodable : new String[] { "mono16_rle", "extended", "baseline" }) {
            Run run = convert("Main", decodable + ".dcm");
            assertEquals(0, run.exitCode(), run.output());
            assertGradient(decodable + ".jpg", 8);
        }

        // Both decode attempts for Lossless (.4.70) fail, so no JPEG is written and the exit code
        // is 5.
        Run run = convert("Main", "lossless.dcm");
        assertEquals(5, run.exitCode(), run.output());
        assertFalse(Files.exists(dir.resolve("lossless.jpg")));
    }

    @Test
    void badArgumentsExitWith3UnknownFlagWith4AndUndecodableFileWith5() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "not DICOM");
        for (String program : new String[] { "Main", "Main_copy" }) {
            // A single argument is below the two that are required.
            Run run = run(program, "mono16.dcm");
            assertEquals(3, run.exitCode(), run.output());
            assertTrue(run.output().contains("Wrong usage."), run.output());
            assertEquals(3, run(program, dir.resolve("missing.dcm").toString(), "-t").exitCode());
            // The file exists, but its name does not end in .dcm.
            assertEquals(3, run(program, dir.resolve("notes.txt").toString(), "-t").exitCode());

            run = run(program, input("mono16.dcm").toString(), "-x");
            assertEquals(4, run.exitCode(), run.output());
            assertTrue(run.output().contains("Unsatisfied params."), run.output());

            Files.writeString(dir.resolve("garbage.dcm"), "not DICOM");
            // The name passes the check, but parsing fails. The frame count then falls back to 1
            // and the decode returns null, giving exit code 5.
            assertEquals(5, run(program, dir.resolve("garbage.dcm").toString(), "-t").exitCode());
            assertTrue(Files.exists(dir.resolve("garbage.dcm")), "a failed run keeps its input");
        }
    }

    @Test
    void mainCopyWritesTheFirstFrameAsJpeg() throws Exception {
        // Main_copy is expected to keep the full 16 px size and to report "Generated thumbnail"
        // rather than "Generated output".
        Run run = convert("Main_copy", "mono16_rle.dcm");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Generated thumbnail: " + dir.resolve("mono16_rle.jpg")), run.output());
        assertGradient("mono16_rle.jpg", 16);

        run = convert("Main_copy", "extended.dcm");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Forcedeny compression"), run.output());
        assertGradient("extended.jpg", 16);

        assertEquals(0, convert("Main_copy", "cine84.dcm").exitCode());
        // Frame 0 of cine84 is filled with 0, so only the first frame is used.
        assertEquals(0, gray(image("cine84.jpg"), 1, 1), 2);

        // A non-empty folder in place of baseline.jpg makes the JPEG write fail, so the expected
        // exit code is 5 and the input stays.
        Files.createDirectories(dir.resolve("baseline.jpg").resolve("in the way"));
        run = convert("Main_copy", "baseline.dcm");
        assertEquals(5, run.exitCode(), run.output());
        assertTrue(Files.exists(dir.resolve("baseline.dcm")));
    }

    @Test
    void outputsLandBesideTheInputWhateverItsFolderIsNamed() throws Exception {
        // The folder's own name ends in .dcm. Output names are built from the file name alone, so
        // each output must still land inside that folder.
        Path folder = Files.createDirectory(dir.resolve("CT.dcm"));
        String[][] jobs = { { "Main", "mono16.dcm", "mono16.jpg" }, { "Main", "cine84.dcm", "cine84.gif" },
                { "Main_copy", "baseline.dcm", "baseline.jpg" } };
        for (String[] job : jobs) {
            Path input = Files.move(input(job[1]), folder.resolve(job[1]));
            Run run = run(job[0], input.toString(), "-t");
            assertEquals(0, run.exitCode(), run.output());
            assertTrue(Files.exists(folder.resolve(job[2])), job[2]);
        }
    }
}
