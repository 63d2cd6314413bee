import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.codec.Decompressor;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che3.io.DicomInputStream;

//
// ╔══════════════════════════════════════════════════════════════════════════════╗
// ║  Java DICOM → Animated GIF / JPEG Converter                               ║
// ║                                                                           ║
// ║  Converts single-frame DICOM to JPEG; multi-frame to a capped GIF         ║
// ║  (≤ 35 frames, RGB). When decompression of compressed pixel data fails,   ║
// ║  the forceDeny flag is set and the recursive call skips                   ║
// ║  Decompressor.decompress(), letting DicomImageReader read the file as is. ║
// ╚══════════════════════════════════════════════════════════════════════════════╝
//
//
// ─── USAGE ───────────────────────────────────────────────────────────────────────────────
//
//  java Main <path/to/file.dcm> -t
//
//  Arguments:
//    <path/to/file.dcm>   Absolute or relative path to the DICOM file (case-insensitive .dcm).
//    -t                   Flag instructing the program to generate a thumbnail.
//
//  Runtime-tuneable settings (no recompilation required):
//
//    ┌─────────────────────────────────────────────────────────────────────────────┐
//    │  Downscale percentage                                                       │
//    │  ─────────────────────────────────────────────────────────────────────      │
//    │  Place a setting file in the JVM working directory                         │
//    │  (on macOS: <working dir>/assets/utilities/dufgen):                        │
//    │    Format  : <percentage>%.setting                                         │
//    │    Example : 50%.setting  →  50% of original dimensions                    │
//    │    Range   : 30 – 100   (below 30 or above 100 → default 50% is kept)     │
//    │    Multiple files  → the first match in the directory listing is used     │
//    │    No file found   → default 50% is used                                    │
//    └─────────────────────────────────────────────────────────────────────────────┘
//
// ────────────────────────────────────────────────────────────────────────────────────────
public class Main
{
    // ── Conversion constants
    private static final int MAX_GIF_FRAMES		= 35;   // ≤ maximum sampled frames per GIF

    private static final int MAX_THUMB_PX		= 256;  // max side length (px) reported in the log

    private static final int BASE_FRAME_DELAY_CS	= 5;	// 5 centiseconds = 20 fps baseline

    // ── Settings
    private static double resizePercentage		= 50.00d;

    /**
     * One worker per available processor, each holding its own file stream and decoded frame while
     * it runs.
     */
    private static final int THREAD_COUNT		= Runtime.getRuntime().availableProcessors();

    // ────────────────────────────────────────────────────────────────────────────────
    //  MAIN ENTRY
    // ────────────────────────────────────────────────────────────────────────────────
    public static void main(String[] args)
	{
		// Exit codes: 3 for bad arguments or input file, 4 for an unknown flag, 5 when conversion
		// fails, 0 on success.
		if (args.length < 2)
		{
			System.out.println("Wrong usage.");
			System.exit(3);
			return;
		}

		File dcmFile = new File(args[0]);

		// The .dcm check is case-insensitive and is done on the absolute path.
		if (!dcmFile.exists() || !dcmFile.isFile() || !dcmFile.getAbsolutePath().toLowerCase().endsWith(".dcm"))
		{
			System.out.println("Wrong usage.");
			System.exit(3);
			return;
		}

		if (args[1].equals("-t"))
		{
			// ── Read the downscale setting file, apply it if valid.
			fetchDownscalePercentage();

			// ── Determine frame count → JPEG or GIF?
			File output = processFile(dcmFile, resizePercentage);

			if (output == null)
			{
				System.exit(5);
				return;
			}

			// Deletes the input DICOM when the JVM ends through the System.exit call below, only
			// once an output was produced.
			dcmFile.deleteOnExit();

			System.out.println("Generated output: " + output.getAbsolutePath());
			System.exit(0);
		}
		else
		{
			System.out.println("Unsatisfied params.");
			System.exit(4);
		}
	}

    // ────────────────────────────────────────────────────────────────────────────────
    //  CONFIGURATION  (convention-over-configuration via filesystem presence)
    // ────────────────────────────────────────────────────────────────────────────────

    /**
	 *  Scans the JVM working directory (on macOS its {@code assets/utilities/dufgen}
	 *  subdirectory) for a file matching the pattern
	 * {@code <percentage>%.setting} (e.g. {@code 50%.setting}).
	 *
	 *  <p>Conventions:</p>
	 *  <ul>
	 *    <li>The percentage must be a positive decimal number, valid range 30–100.</li>
	 *    <li>The first matching file in the directory listing decides; an out-of-range
	 *        value keeps the default.</li>
	 *    <li>If no valid file is found, the default of 50% is kept unchanged.</li>
	 *  </ul>
	 *
	 *  <p>Examples of matching filenames:</p>
	 *  <pre>
	 *    50%.setting   → resizePercentage = 50.0
	 *    75%.setting   → resizePercentage = 75.0
	 *  </pre>
	 */
    private static void fetchDownscalePercentage()
	{
		// Accepts an unsigned integer or dotted decimal before "%.setting", e.g. "62.5%.setting".
		// Signs, commas and other text do not match.
		Pattern settingPattern = Pattern.compile("^(\\d+(?:\\.\\d+)?)%\\.setting$");

		String settingBasePath = System.getProperty("user.dir");

		// ── For macOS
		if (System.getProperty("os.name").toLowerCase().contains("mac"))
			settingBasePath += "/assets/utilities/dufgen";

		File wd = new File(settingBasePath);

		System.out.println("Searching for setting file at " + settingBasePath);

		// listFiles returns null when the path is not a readable directory, and the default then
		// stays. Listing order is not guaranteed, so with several setting files the one used can
		// vary.
		File[] fls = wd.listFiles();

		if (fls == null)
			return;

		for (File file : fls)
		{
			if (!file.isFile())
				continue;

			Matcher m = settingPattern.matcher(file.getName());

			if (m.matches())
				try
			{
				double parsed = Double.parseDouble(m.group(1));

				// The first file whose name matches ends the scan, whether or not it is in range;
				// later files are never checked.
				if (parsed >= 30 && parsed <= 100)
				{
					resizePercentage = parsed;

					System.out.println("Found resize setting: " + resizePercentage + "%");
					return;
				}

				System.out.println("Resize setting out of range (30-100): " + parsed + "% — using default.");
				return;
			}
				catch (NumberFormatException e)
			{
				System.err.println("Invalid percentage value in setting file: " + file.getName());
			}
		}
	}

	private static File processFile(File dcmFile, double percentage)
	{
		// ── Detect frame count from DICOM metadata (NumberOfFrames, tag 0028,0008)
		int totalFrames = detectFrameCount(dcmFile);

		System.out.println("Total frames in DICOM: " + totalFrames);

		if (totalFrames <= 0)
		{
			System.out.println("Could not determine frame count.");
			return null;
		}

		// ── SINGLE-FRAME → JPEG ──────────────────────────────────────────────────
		if (totalFrames == 1)
		{
			System.out.println("Single-frame — generating JPEG.");

			BufferedImage img = decodeSingleFrame(dcmFile, 0);
			if (img == null)
				return null;

			img = downscale(img, percentage);

			return writeThumbnailJpeg(dcmFile, img);
		}

		// ── MULTI-FRAME → animated GIF ───────────────────────────────────────────
		int[] frameIndices = selectFrameIndices(totalFrames);

		// Scale the base delay by the sampling step.
		int skip = (int) Math.ceil((double) totalFrames / frameIndices.length);
		// Example: 84 frames give 35 indices and skip = ceil(84/35) = 3, so each GIF frame shows
		// for 15 cs. With 35 or fewer frames skip stays 1 and the 5 cs baseline is kept. The delay
		// comes from the selected count, not from how many frames later decode.
		int adjustedDelayCs = BASE_FRAME_DELAY_CS * skip;

		System.out.printf(
				"Multi-frame — generating GIF: %d/%d frames, max %dpx, %s, using %d threads%n",
				frameIndices.length, totalFrames,
				MAX_THUMB_PX, "RGB",
				THREAD_COUNT);

		// ── Decode frames in parallel
		List<BufferedImage> frames = decodeFramesParallel(dcmFile, frameIndices);

		// An empty list means every selected frame failed. No JPEG fallback is tried in that case,
		// and main exits with 5.
		if (frames.isEmpty())
			return null;

		File gifFile = writeAnimatedGif(dcmFile, frames, adjustedDelayCs);

		// The fallback decodes frame 0 again from the file. A partly written GIF from the failed
		// attempt may remain on disk.
		if (gifFile == null)
		{
			System.out.println("Fallback to single-frame — generating JPEG.");

			BufferedImage img = decodeSingleFrame(dcmFile, 0);

			if (img == null)
				return null;

			img = downscale(img, percentage);

			return writeThumbnailJpeg(dcmFile, img);
		}
		else
			return gifFile;
	}

	/**
	 * Selects up to {@code MAX_GIF_FRAMES} evenly-spaced frame indices from
	 * the range {@code [0, totalFrames-1]}.  If {@code totalFrames ≤ 35},
	 * all indices are returned (sequential order).
	 *
	 * <p><b>Example for 84 frames:</b>
	 * {@code round(i*83/34)} for i = 0..34 → indices
	 * {0, 2, 5, 7, 10, 12, 15, 17, 20, 22, …, 83}</p>
	 */
	private static int[] selectFrameIndices(int totalFrames)
	{
		int count = Math.min(totalFrames, MAX_GIF_FRAMES);
		int[] indices = new int[count];

		for (int i = 0; i < count; i++)
		{
			// Distribute evenly across [0, totalFrames-1]
			indices[i] = (int) Math.round((double) i * (totalFrames - 1) / (count - 1));
		}

		return indices;
	}

    // ────────────────────────────────────────────────────────────────────────────────
    //  DETECT FRAME COUNT
    // ────────────────────────────────────────────────────────────────────────────────

	/**
	 * Returns the NumberOfFrames attribute (tag 0028,0008) from the DICOM dataset.
	 * Returns 1 if the tag is absent or the file cannot be read.
	 */
	private static int detectFrameCount(File dcmFile)
	{
		try (DicomInputStream dis = new DicomInputStream(dcmFile))
		{
			// Skip pixel data to avoid allocating large buffers for metadata read.
			dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);

			// Reading stops at the PixelData tag, so only the attributes before the pixel data are
			// parsed.
			Attributes dataset = dis.readDataset(Tag.PixelData);

			// A missing NumberOfFrames means single-frame, and zero or negative values are raised
			// to 1. An unreadable file also reports 1 and then fails later in decodeSingleFrame.
			int frames = dataset.getInt(Tag.NumberOfFrames, 1);

			// Guard against invalid/missing values.
			return Math.max(frames, 1);
		}
		catch (Exception e)
		{
			System.out.println("Warning: could not detect frame count — assuming 1. " + e.getMessage());

			return 1;
		}
	}

    // ────────────────────────────────────────────────────────────────────────────────
    //  PARALLEL FRAME DECODING
    // ────────────────────────────────────────────────────────────────────────────────
	/**
	 * Decodes all requested frames in parallel using a fixed-size thread pool.
	 * Each frame is decoded from its own stream over the DICOM file.
	 */
	private static List<BufferedImage> decodeFramesParallel(File dcmFile, int[] frameIndices)
	{
		ExecutorService pool = Executors.newFixedThreadPool(THREAD_COUNT);

		List<Future<BufferedImage>> futures = new ArrayList<>(frameIndices.length);

		for (final int frameIndex : frameIndices)
		{
			// Each task opens its own DicomInputStream inside decodeSingleFrame, so no stream is
			// shared between threads.
			futures.add(pool.submit(() ->
			{
				// ── Decode + downscale in the same thread
				BufferedImage raw = decodeSingleFrame(dcmFile, frameIndex);
				if (raw == null)
					return null;

				// Frames are downscaled to TYPE_INT_RGB here whenever the size changes. The
				// contrast stretch in ensureRGB therefore only runs at 100% or when rounding keeps
				// the size. This reads the static field, not the processFile parameter; main sets
				// both to the same value.
				BufferedImage small = downscale(raw, resizePercentage);

				// Convert to RGB so all frames share one image type.
				return ensureRGB(small);
			}));
		}

		// shutdown only stops new submissions; queued tasks still run, and the get calls below
		// wait for them.
		pool.shutdown();

		// Collect results in index order
		List<BufferedImage> frames = new ArrayList<>(frameIndices.length);

		// Futures are read in submission order, so frames keep the order of frameIndices
		// regardless of which thread finishes first.
		for (int i = 0; i < futures.size(); i++)
		{
			try
			{
				BufferedImage frame = futures.get(i).get();

				if (frame == null)
				{
					System.out.println("Warning: frame at index " + frameIndices[i] + " is null — skipping.");
					continue;
				}

				frames.add(frame);
			}
			catch (InterruptedException | ExecutionException e)
			{
				System.out.println("Error decoding frame " + frameIndices[i] + ": " + e.getMessage());
			}
		}

		return frames;
	}

    /**
	 * Convenience overload — decodes the given frame with decompression enabled.
	 */
	private static BufferedImage decodeSingleFrame(File dcmFile, int frameIndex)
	{
		return decodeSingleFrame(dcmFile, frameIndex, false);
	}
	// ────────────────────────────────────────────────────────────────────────────────
	// DECODE A SINGLE FRAME
	// ────────────────────────────────────────────────────────────────────────────────

	/**
	 * Decodes one frame from the DICOM stream.
	 *
	 *	<ol>
	 *		<li>Read file meta-information to determine transfer-syntax.</li>
	 *		<li>If {@code forceDeny == false} and the stream is compressed →
	 *			decompress via {@link Decompressor}.</li>
	 *		<li>Then read the frame with DicomImageReader.</li>
	 *	</ol>
	 *
	 * @param forceDeny if true, skip decompression even for compressed streams
	 *					(used only on retry attempts).
	 */
	private static BufferedImage decodeSingleFrame(File dcmFile, int frameIndex, boolean forceDeny)
	{
		// Each call opens a fresh stream. The retry with forceDeny = true skips decompression and
		// never recurses again, so a frame is attempted at most twice.
		try (DicomInputStream dis = new DicomInputStream(dcmFile))
		{
			// Pixel data is read into memory so Decompressor can work on the dataset.
			dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.YES);

			Attributes fileMetaData = dis.getFileMetaInformation();

			// Without file meta information the transfer syntax is unknown, and decompression is
			// not attempted.
			if (fileMetaData != null)
			{
				String tsuid = fileMetaData.getString(Tag.TransferSyntaxUID);

				// Attempt decompression only on the first pass; retry skips it.
				if (!forceDeny && isCompressed(tsuid))
					if (!decompressDICOM(dis, tsuid))
						// Decompression failed — retry the frame without decompression.
						return decodeSingleFrame(dcmFile, frameIndex, true);
			}

			try (DicomImageReader reader = new DicomImageReader(new DicomImageReaderSpi()))
			{
				reader.setInput(dis, false);

				// frameIndex is zero-based; any exception here or above yields null.
				return reader.read(frameIndex, new DicomImageReadParam());
			}
		}
		catch (Exception e)
		{
			// Callers treat null as a skipped GIF frame or, for a JPEG, as failure with exit code
			// 5.
			System.out.println("Failed to decode frame " + frameIndex + ": " + e.getMessage());

			return null;
		}
	}

    // ────────────────────────────────────────────────────────────────────────────────
    //  IMAGE UTILITIES
    // ────────────────────────────────────────────────────────────────────────────────

	/**
	 * Downscales a {@code BufferedImage} to {@code percentage}% of its original
	 * dimensions using bilinear interpolation.
	 * If {@code percentage} is 100 or more, or the size would not change, the
	 * image is returned unchanged.
	 */
	private static BufferedImage downscale(BufferedImage src, double percentage)
	{
		// At 100% the source is returned with its original image type, which need not be
		// TYPE_INT_RGB.
		if (percentage >= 100)
			return src;

		// Example: 512 x 512 at 30% gives round(153.6) = 154 x 154. Math.max keeps each side at
		// least 1, since a BufferedImage cannot have a zero size.
		int newW = Math.max(1, (int) Math.round(src.getWidth()  * (percentage / 100d)));
		int newH = Math.max(1, (int) Math.round(src.getHeight() * (percentage / 100d)));

		if (newW == src.getWidth() && newH == src.getHeight())
			return src;

		// The result is always TYPE_INT_RGB, so any alpha channel is dropped.
		BufferedImage dst = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = dst.createGraphics();

		g.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g.drawImage(src, 0, 0, newW, newH, null);
		g.dispose();

		return dst;
	}

	/**
	 * Ensures the image is {@code TYPE_INT_RGB}.  Converts 16-bit grayscale
	 * to 8-bit RGB using linear normalisation.
	 */
	private static BufferedImage ensureRGB(BufferedImage src)
	{
		if (src.getType() == BufferedImage.TYPE_INT_RGB)
			return src;

		int w = src.getWidth();
		int h = src.getHeight();

		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		if (src.getType() == BufferedImage.TYPE_USHORT_GRAY)
		{
			// Scan min/max for contrast stretch.
			int min = 0xFFFF, max = 0;

			// TYPE_USHORT_GRAY has a single band, so pixels holds one sample per pixel and its
			// length equals w * h.
			int[] pixels = src.getRaster().getPixels(0, 0, w, h, (int[]) null);

			for (int p : pixels)
			{
				if (p < min) min = p;
				if (p > max) max = p;
			}

			int range = max - min;
			// A flat image would divide by zero; with range 1 every pixel maps to 0.
			if (range == 0)
				range = 1;

			int[] rgb = new int[w * h];

			for (int i = 0; i < pixels.length; i++)
			{
				// Example: min 100, max 4195 and pixel 2147 give 2047 / 4095 * 255 = 127.47,
				// truncated to 127.
				int normalized = (int) ((double) (pixels[i] - min) / range * 255);
				normalized = Math.max(0, Math.min(255, normalized));

				// The same 8-bit value in red, green and blue gives a gray pixel.
				rgb[i] = (normalized << 16) | (normalized << 8) | normalized;
			}

			dst.setRGB(0, 0, w, h, rgb, 0, w);
		}
		else
		{
			// Fallback for other raster types - let AWT convert.
			Graphics2D g = dst.createGraphics();
			// Other types go through AWT's own color conversion, without the min/max stretch.
			g.drawImage(src, 0, 0, null);
			g.dispose();
		}

		return dst;
	}

	// ────────────────────────────────────────────────────────────────────────────────
	//  WRITE THUMBNAIL JPEG (Single-frame)
	// ────────────────────────────────────────────────────────────────────────────────
	private static File writeThumbnailJpeg(File dcmFile, BufferedImage image)
	{
		// Lowercases the file name and replaces every ".dcm" in it, in the input's own folder, e.g.
		// /Data/Scan.DCM becomes /Data/scan.jpg.
		File out = new File(dcmFile.getAbsoluteFile().getParentFile(), dcmFile.getName().toLowerCase().replace(".dcm", ".jpg"));

		try
		{
			// ImageIO.write returns false rather than throwing when no registered JPEG writer
			// accepts this image.
			if (!ImageIO.write(image, "jpg", out))
			{
				System.out.println("Failed to write JPEG to " + out);
				return null;
			}

			return out;
		}
		catch (IOException e)
		{
			System.out.println("Error writing JPEG: " + e.getMessage());
			return null;
		}
	}

    // ────────────────────────────────────────────────────────────────────────────────
    //  WRITE ANIMATED GIF
    // ────────────────────────────────────────────────────────────────────────────────
    /**
     * Writes an animated GIF using the first registered GIF {@code ImageWriter}.
     *
     * <p>Each frame is written with the specified delay.  The disposal method
     * {@code "restoreToBackgroundColor"} clears each frame before the next
     * one is drawn.</p>
     *
     * @param dcmFile		source DICOM file (used only for naming the output)
     * @param frames		all frames after downscaling — must be TYPE_INT_RGB
     * @param frameDelayCs	delay per frame in centiseconds
     */
    private static File writeAnimatedGif(File dcmFile, List<BufferedImage> frames,
								  int frameDelayCs)
	{
		// Named the same way as the JPEG: lower-cased file name with every ".dcm" replaced by
		// ".gif", in the input's own folder.
		File out = new File(dcmFile.getAbsoluteFile().getParentFile(), dcmFile.getName().toLowerCase().replace(".dcm", ".gif"));

		ImageWriter gifWriter = ImageIO.getImageWritersByFormatName("gif").next();

		if (gifWriter == null)
		{
			System.out.println("No GIF ImageWriter found in this JVM.");
			return null;
		}

		// The file stream is a resource of its own, since closing the image stream leaves it open.
		try (FileOutputStream fos = new FileOutputStream(out);
			 ImageOutputStream ios = ImageIO.createImageOutputStream(fos))
		{
			gifWriter.setOutput(ios);
			gifWriter.prepareWriteSequence(null);

			for (int i = 0; i < frames.size(); i++)
			{
				BufferedImage frame = frames.get(i);

				// ── Build per-frame metadata tree
				ImageWriteParam writeParam = gifWriter.getDefaultWriteParam();

				// Metadata is built from each frame's own type; ensureRGB makes all frames
				// TYPE_INT_RGB.
				ImageTypeSpecifier typeSpec =
						ImageTypeSpecifier.createFromBufferedImageType(frame.getType());

				IIOMetadata frameMeta =
						gifWriter.getDefaultImageMetadata(typeSpec, writeParam);

				// ── Apply delay + disposal to the metadata tree
				applyGifFrameMetadata(frameMeta, frameDelayCs, i == 0);

				gifWriter.writeToSequence(new IIOImage(frame, null, frameMeta), writeParam);
			}

			gifWriter.endWriteSequence();

			System.out.println("GIF complete — " + frames.size() + " frames, delay="
					+ frameDelayCs + "cs/frame.");

			return out;
		}
		catch (IOException e)
		{
			System.out.println("Error writing animated GIF: " + e.getMessage());

			return null;
		}
		finally
		{
			// The writer is disposed on every path, including after an IOException.
			gifWriter.dispose();
		}
	}

	private static void applyGifFrameMetadata(IIOMetadata meta, int delayCs, boolean isFirstFrame)
		throws IOException
	{
		String metaFormat = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(metaFormat);

		// ── Delay + disposal method
		IIOMetadataNode graphicCtrl = getOrCreateChild(root, "GraphicControlExtension");

		graphicCtrl.setAttribute("disposalMethod", "restoreToBackgroundColor");
		graphicCtrl.setAttribute("userInputFlag", "FALSE");
		graphicCtrl.setAttribute("transparentColorFlag", "FALSE");
		// GIF delays are in hundredths of a second.
		graphicCtrl.setAttribute("delayTime", String.valueOf(delayCs));
		// Ignored because transparentColorFlag is FALSE.
		graphicCtrl.setAttribute("transparentColorIndex", "255");

		// ── Loop forever (only needed on the first frame).
		if (isFirstFrame)
		{
			// Reuses an existing ApplicationExtensions node rather than adding a second one.
			IIOMetadataNode appExtensions = getOrCreateChild(root, "ApplicationExtensions");

			IIOMetadataNode appExt = new IIOMetadataNode("ApplicationExtension");
			appExt.setAttribute("applicationID", "NETSCAPE");
			appExt.setAttribute("authenticationCode", "2.0");

			// NETSCAPE2.0 loop count = 0 → forever.
			appExt.setUserObject(new byte[] { 0x01, 0x00, 0x00 });

			appExtensions.appendChild(appExt);
		}

		// getAsTree returns a separate tree, so the edits only take effect once written back here.
		meta.setFromTree(metaFormat, root);
	}

	/**
	 *  Returns the first child named {@code childName}, or creates and appends one.
	 */
	private static IIOMetadataNode getOrCreateChild(IIOMetadataNode parent, String childName)
	{
		// Searches direct children only, by exact node name.
		for (int i = 0; i < parent.getLength(); i++)
			if (parent.item(i).getNodeName().equals(childName))
				return (IIOMetadataNode) parent.item(i);

		IIOMetadataNode child = new IIOMetadataNode(childName);
		parent.appendChild(child);
		return child;
	}

	// ────────────────────────────────────────────────────────────────────────────────
	//  COMPRESSION HELPERS
	// ────────────────────────────────────────────────────────────────────────────────
	/**
	* Returns {@code true} for any transfer-syntax UID that implies the pixel data
	* is encoded (JPEG, RLE, JPEG-LS, JPEG-2000, MPEG, etc.).
	*
	* <p>1.2.840.10008.1.2.4.50 = JPEG Baseline (Process 1) is excluded, so the
	* reader handles it directly without a decompression pass.</p>
	*/
	private static boolean isCompressed(String transferSyntaxUID)
	{
		if (transferSyntaxUID == null)
			return false;

		if (transferSyntaxUID.equals("1.2.840.10008.1.2.4.50"))	// JPEG Baseline
			return false;

		// Uncompressed syntaxes such as 1.2.840.10008.1.2, 1.2.840.10008.1.2.1 and
		// 1.2.840.10008.1.2.2 match neither prefix and return false.
		return transferSyntaxUID.startsWith("1.2.840.10008.1.2.4") // encapsulated compressed syntaxes
				|| transferSyntaxUID.startsWith("1.2.840.10008.1.2.5"); // RLE Lossless
	}

	/**
	 * Attempts decompression via {@link Decompressor}.
	 *
	 * <p>When decompression fails, the stream is reset and the caller
	 * should retry with {@code forceDeny = true}.</p>
	 *
	 * @return {@code true} if decompression succeeded (no retry needed),
	 *		   {@code false} if it failed (caller should retry with forceDeny).
	 */
	private static boolean decompressDICOM(DicomInputStream dis, String tsuid)
	{
		Decompressor decompressor = null;

		try
		{
			// Decompressor needs the full dataset with pixel data attached.
			decompressor = new Decompressor(dis.readDataset(Tag.PixelData), tsuid);

			boolean success = decompressor.decompress();

			if (!success)
			{
				try
				{
					// Reset failures are ignored. The retry in decodeSingleFrame opens a new
					// stream and does not rely on this position.
					dis.reset(); // allow retry
				}
				catch (Exception ignored) { }
			}

			return success;
		}
		catch (Exception e)
		{
			System.out.println("Decompression failed: " + e.getMessage());


			try
			{
				dis.reset();
			}
			catch (Exception ignored) { }

			return false;
		}
		finally
		{
			// Disposed whether decompression succeeded, failed or threw.
			if (decompressor != null)
				decompressor.dispose();
		}
	}
}
