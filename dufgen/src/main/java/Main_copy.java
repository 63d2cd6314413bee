import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.codec.Decompressor;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReaderSpi;
import org.dcm4che3.io.DicomInputStream;

/**
 * Writes a JPEG thumbnail of the first frame of a DICOM file.
 *
 * $ java Main_copy [dcmPath] -t
 */

public class Main_copy
{
	public static void main(String[] args)
	{
		// Exit codes: 3 for bad arguments or input file, 4 for an unknown flag, 5 when no image is
		// produced, 0 on success.
		if (args.length < 2)
		{
			System.out.println("Wrong usage.");
			System.exit(3);
			return;
		}

		File dcmFile = new File(args[0]);

		if (dcmFile.exists() && dcmFile.isFile() && dcmFile.getAbsolutePath()
				.toLowerCase().endsWith(".dcm"))
		{
			if (args[1].equals("-t"))
			{
				File thumbnail = getThumbnailFromDCM(dcmFile);
				if (thumbnail == null)
				{
					System.exit(5);
					return;
				}
				// Deletes the input DICOM when the JVM ends through the System.exit call below,
				// only once a thumbnail was written.
				dcmFile.deleteOnExit();
				System.out.println("Generated thumbnail: "
						+ thumbnail.getAbsolutePath());
			}
			else
			{
				System.out.println("Unsatisfied params.");
				System.exit(4);
				return;
			}
		}
		else
		{
			System.out.println("Wrong usage.");
			System.exit(3);
			return;
		}

		System.exit(0);
	}

	// ? THUMBNAILER
	private static File getThumbnailFromDCM(File dcmFile)
	{
		// Lowercases the file name and replaces every ".dcm" in it, in the input's own folder,
		// e.g. /Data/Scan.DCM becomes /Data/scan.jpg.
		File thumbnail = new File(dcmFile.getAbsoluteFile().getParentFile(), dcmFile.getName()
				.toLowerCase().replace(".dcm", ".jpg"));

		BufferedImage thumbnailBuff = getBufferedImageFromDCM(dcmFile);

		if (thumbnailBuff == null)
		{
			System.out
					.println("Thumbnail could not be generated as BufferedImage");
			return null;
		}

		// Thumbnail extraction
		try
		{
			if (!ImageIO.write(thumbnailBuff, "jpg", thumbnail))
			{
				System.out
						.println("Failed to write BufferedImage as jpg to file "
								+ thumbnail);
				return null;
			}
		}
		catch (IOException e)
		{
			System.out
					.println("Error while writing image to file: " + e.getMessage());
			return null;
		}
		// The File is returned only when the write succeeded.
		return thumbnail;
	}

	private static BufferedImage getBufferedImageFromDCM(File dcmFile)
	{
		return getBufferedImageFromDCM(dcmFile, false);
	}

	private static BufferedImage getBufferedImageFromDCM(File dcmFile,
			boolean forceDenyCompression)
	{
		try (DicomInputStream dis = new DicomInputStream(dcmFile))
		{
			dis.setIncludeBulkData(
					DicomInputStream.IncludeBulkData.YES);

			Attributes fileMetaData = dis.getFileMetaInformation();

			if (fileMetaData != null)
			{
				String transferSyntaxUID = fileMetaData
						.getString(Tag.TransferSyntaxUID);
				// A missing transfer syntax or forceDenyCompression = true skips decompression, so
				// the retry below never recurses again.
				if (transferSyntaxUID != null && !forceDenyCompression)
				{
					// Decompression handler
					if (isCompressed(transferSyntaxUID))
					{
						System.out.println("Registered compressed dcm format");
						if (decompressDICOM(dis, transferSyntaxUID))
						{
							System.out.println("Forcedeny compression");
							return getBufferedImageFromDCM(dcmFile, true);
						}
					}
				}
			}

			// Read the image
			try (DicomImageReader reader = new DicomImageReader(
					new DicomImageReaderSpi()))
			{
				reader.setInput(dis, false);

				// First frame image
				return reader.read(0, new DicomImageReadParam());
			}
		}
		catch (Exception e)
		{
			System.out.println("Failed to parse DICOM image: " + e.getMessage());
		}
		// Any exception while reading yields null, which main turns into exit code 5.
		return null;
	}

	// ? DECOMPRESSOR
	private static boolean isCompressed(String transferSyntaxUID)
	{
		if (transferSyntaxUID == null)
		{
			return false;
		}
		// Prints the UID on every call.
		System.out.println(transferSyntaxUID);
		// JPEG Baseline (Process 1)
		if (transferSyntaxUID.equals("1.2.840.10008.1.2.4.50"))
		{
			return false;
		}
		else if (transferSyntaxUID.startsWith("1.2.840.10008.1.2.4") ||
				transferSyntaxUID.startsWith("1.2.840.10008.1.2.5"))
		{
			return true;
		}
		return false;
	}

	private static boolean decompressDICOM(DicomInputStream dis, String tsuid)
	{
		boolean hasFailed = false;
		Decompressor decompressor = null;
		try
		{
			System.out.println("Try to decompress dcm..");
			decompressor = new Decompressor(dis.readDataset(Tag.PixelData),
					tsuid);
			boolean success = decompressor.decompress();
			if (!success)
			{
				hasFailed = true;
				dis.reset(); // Reset stream for non-compressed fallback
			}
			else
			{
				System.out.println("Successfully decompressed: " + success);
			}
		}
		catch (Exception e)
		{
			hasFailed = true;
			System.out.println(
					"Failed to decompress DICOM image: " + e.getMessage());
		}
		finally
		{
			if (decompressor != null)
			{
				decompressor.dispose();
			}
		}

		return hasFailed; // Returns true if decompression failed
	}
}
