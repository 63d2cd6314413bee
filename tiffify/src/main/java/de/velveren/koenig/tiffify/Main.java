package de.velveren.koenig.tiffify;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FilenameUtils;

public class Main {
   static String outFile = null;

    /**
     * Combines multiple images in a directory into a single multipage TIFF file.
     *
     * This application reads all image files from a specified directory, resizes them,
     * sorts them based on a numeric pattern in their filenames, converts them into a single
     * multi-frame TIFF file, and then cleans up the original source image files.
     *
     * <p><b>Workflow:</b></p>
     * <ol>
     * <li>Scans the given directory for files.</li>
     * <li>Filters out only valid image files (excluding .dcm and .mp4).</li>
     * <li>Reads and resizes all valid images into memory in parallel.</li>
     * <li>Writes the in-memory images to a single compressed TIFF file,
     * sorted by the numeric part of the filename.</li>
     * <li>Deletes the original source image files once the TIFF is written.</li>
     * </ol>
     *
     * <p><b>Critical Filename Requirement:</b></p>
     * This program will only process files whose names strictly match the pattern
     * {@code [0-9]{4}-[0-9]{5}.*}. This means the filename must begin with
     * <b>four digits</b>, followed by a hyphen, <b>five digits</b>, and then anything.
     * Any file that does not match this pattern will be ignored.
     * This filename structure is used to sort the images into the order
     * of the resulting TIFF sequence.
     *
     * <p><b>WARNING:</b></p>
     * <ul>
     * <li>This application <b>permanently deletes</b> the original image files after
     * processing. Ensure you have backups of the source data.</li>
     * <li>It is <b>not recommended</b> to run this on a very large number of images
     * without sufficient available system memory (RAM), as all images are
     * loaded into memory before being written to the single TIFF file.</li>
     * </ul>
     *
     * @param args Command-line arguments.
     * <ul>
     * <li>{@code args[0]}: The path to the directory containing the source images.</li>
     * <li>{@code args[1]} (Optional): The desired filename for the output TIFF file.
     * If not provided, a name based on the current time in milliseconds
     * will be created in the source directory.</li>
     * </ul>
     */
    public static void main(String[] args) {
        System.out.println("Reading all files");

        File imageFolder = new File(args[0]);

        if (args.length > 1) {
            System.out.println("Registered output file as " + args[1]);
            // Path.resolve returns args[1] itself when it is absolute. Otherwise the output lands
            // inside the image folder.
            outFile = imageFolder.toPath().resolve(args[1]).toString();
        }

        // The default is used unless a file such as "75%.setting" is found. That file gives a
        // factor of 0.75, and values above 100 enlarge the images. When several setting files
        // exist, listFiles order decides which one wins.
        double resizePercentage = 50.0;

        // Regex to find a settings file
        Pattern settingPattern = Pattern.compile("^(\\d+(?:\\.\\d+)?)%\\.setting$");

        // Search for the settings file
        // On macOS it is looked up in the tiffify assets folder below the working directory
        String basePath = System.getProperty("user.dir");

        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            basePath = basePath + "/assets/utilities/tiffify";
        }

        File workingDir = new File(basePath);
        System.out.println("Searching for setting file at " + basePath);

        File[] wdFiles = workingDir.listFiles();
        if (wdFiles != null) {
            for (File file : wdFiles) {
                if (file.isFile()) {
                    Matcher matcher = settingPattern.matcher(file.getName());
                    if (matcher.matches()) {
                        try {
                            // Extract and parse the percentage
                            resizePercentage = Double.parseDouble(matcher.group(1));
                            System.out.println("Found resize setting: " + resizePercentage + "%");
                            break; // Stop searching once the first valid setting file is found
                        } catch (NumberFormatException e) {
                            System.err.println("Invalid percentage value in setting file: " + file.getName());
                        }
                    }
                }
            }
        }

        // Convert percentage to the multiplication factor
        double resizeFactor = resizePercentage / 100.0;
        System.out.println("Using resize factor: " + resizePercentage + "%");

        // listFiles returns null when args[0] is not a readable directory, so this fails fast with
        // a NullPointerException.
        var files = new ArrayList<>(Arrays.stream(Objects.requireNonNull(imageFolder.listFiles()))
                .parallel()
                    .filter(file -> file.isFile() &&
                            !FilenameUtils.getExtension(file.getName()).equals("dcm") &&
                            !FilenameUtils.getExtension(file.getName()).equals("mp4") &&
                            file.getName().matches("[0-9]{4}-[0-9]{5}.*")
                    ).toList());

        if (files.isEmpty()) {
            System.out.println("No images found");
            return;
        } else {
            System.out.println("Including " + files.size() + " files");
        }

        var imagesMap = new ConcurrentHashMap<String, BufferedImage>();

        // Decoding runs in parallel, which is why the map is concurrent. An IOException in one
        // task is rethrown from forEach, and no source has been deleted yet.
        files.parallelStream().forEach(file -> {
            try {
                BufferedImage image = ImageIO.read(file);

                // ImageIO returns null for a file that is no image it can read; it is skipped and kept.
                if (image == null) {
                    System.out.println("Skipping unreadable image: " + file.getName());
                    return;
                }

                int originalWidth = image.getWidth();
                int originalHeight = image.getHeight();

                // Example: a 1001-pixel side at factor 0.5 rounds to 501. A factor small enough to
                // round a side to 0 makes the BufferedImage constructor throw.
                int newWidth = (int) Math.round(originalWidth * resizeFactor);
                int newHeight = (int) Math.round(originalHeight * resizeFactor);

                BufferedImage resizedImage = resizeImage(image, newWidth, newHeight);
                imagesMap.put(file.getName(), resizedImage);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        if (outFile == null) {
            // A millisecond timestamp has no hyphen after four digits, so a generated output file
            // never matches the input pattern on a later run.
            outFile = imageFolder.toPath().resolve(System.currentTimeMillis() + ".tiff").toString();
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
        // outFile is already resolved against the image folder
        try (var stream = new BufferedOutputStream(new FileOutputStream(new File(outFile)));
            ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {

            writer.setOutput(output);
            var params = writer.getDefaultWriteParam();
            // The compression type can only be set after MODE_EXPLICIT is selected. Otherwise
            // setCompressionType throws IllegalStateException.
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            params.setCompressionType("LZW");

            // Prepare for writing
            writer.prepareWriteSequence(null);

            // Sort map entries by the numeric key extracted from the filename
            imagesMap.entrySet().stream()
                    // Sort the stream of Map.Entry<String, BufferedImage> by the extracted numeric (long) key
                    .sorted(Comparator.comparing(entry -> {
                        // Extract the filename without the extension
                        String name = FilenameUtils.removeExtension(entry.getKey());

                        // Regex to match the pattern: 4 digits, immediately followed by a hyphen,
                        //                             immediately followed by 5 digits.
                        // Group 1: Matches the 4 leading digits (e.g., 1123)
                        // Group 2: Matches the 5 following digits (e.g., 42320)
                        Pattern p = Pattern.compile("(\\d{4})-(\\d{5})");
                        // Every file that reaches this point already matched the four-digit,
                        // hyphen, five-digit prefix, so find() succeeds and the Long.MAX_VALUE
                        // branch is not reached for them.
                        Matcher m = p.matcher(name);

                        if (m.find()) {
                            String firstPart = m.group(1);  // The 4-digit part
                            String secondPart = m.group(2); // The 5-digit part

                            // Concatenate the two parts and parse as a long
                            String sortKeyString = firstPart + secondPart;
                            // Example: "1123-42320.png" gives the key 112342320. Nine digits
                            // always fit in a long. Names sharing the same prefix tie, and since
                            // the map has no iteration order, their relative order is arbitrary.
                            return Long.parseLong(sortKeyString);
                        }

                        // Default return for files that don't match the required pattern (will be sorted last)
                        return Long.MAX_VALUE;
                    }))
                    // Process each entry in sorted order
                    .forEach(entry -> {
                        try {
                            System.out.println("Appending: " + entry.getKey());
                            // The writer is used from a sequential stream, so frames are appended
                            // one at a time in sorted order. A parallel stream here would break
                            // both the order and the single writer.
                            writer.writeToSequence(new IIOImage(entry.getValue(), null, null), params);
                        } catch (IOException e) {
                            throw new RuntimeException("Failed writing image: " + entry.getKey(), e);
                        }
            });

            writer.endWriteSequence();

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Writing to multitiff failed because " + e.getMessage());
        } finally {
            // The writer is disposed even when writing fails.
            writer.dispose();
        }

        // The source files are deleted only once the TIFF is written, so a failed run keeps them.
        for (String name : imagesMap.keySet()) {
            try {
                Files.delete(imageFolder.toPath().resolve(name));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static BufferedImage resizeImage(BufferedImage originalImage, int width, int height) {
        Image temp = originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        // A custom type, such as a 16-bit RGB PNG's, has no constructor; it is drawn into 8-bit (A)RGB.
        int type = originalImage.getType() != BufferedImage.TYPE_CUSTOM ? originalImage.getType()
                : originalImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage resizedImage = new BufferedImage(width, height, type);

        Graphics2D g2d = resizedImage.createGraphics();
        g2d.drawImage(temp, 0, 0, null);
        g2d.dispose();

        return resizedImage;
    }
}
