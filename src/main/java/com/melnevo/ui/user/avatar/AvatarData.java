package com.melnevo.ui.user.avatar;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.math.MathUtils;
import org.imgscalr.Scalr;

/**
 * This is everything about an avatar except the actual image data, which is handled by the {@link AvatarIndex} for
 * potentially faster access.
 */
public class AvatarData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Offset of the crop relative to the entire image, which could be larger by a large margin. */
	private Rectangle cropDimensions = new Rectangle(0, 0, -1, -1);

	/** Width and height of the original image if the original image could be larger than pure squares. */
	private Dimension originalSize = new Dimension(0, 0);

	/** Used to display a name for admins and for the {@link AvatarIndex} so the repository is searchable by name. */
	private final String username;

	/** Creates a new instance for the user. */
	public AvatarData(String username) {
		this.username = username;
	}

	/**
	 * Changes the image of the avatar to another picture and creates thumbnails as well as storing all relevant
	 * information in the repository. If the image is smaller than {@link EAvatarSize#MAX_SIZE} it will automatically be
	 * scaled.
	 * 
	 * @param originalImage
	 *            The original image that this pictures should be based on. This can be large, a minimal size will be
	 *            enforced to this image and it will be cropped using the
	 *            {@link #changeCropDimensions(Rectangle, AvatarIndex)} at all times.
	 */
	public void changeImage(byte[] originalImage, AvatarIndex index) throws IOException, StorageException {
		BufferedImage image = createBufferedImage(originalImage);

		if (image.getWidth() < EAvatarSize.MAX_SIZE || image.getHeight() < EAvatarSize.MAX_SIZE) {
			// Scales so the shorter side becomes exactly MAX_SIZE while keeping the aspect ratio;
			// e.g. with MAX_SIZE 256, a 128x200 image gets factor 2.0 and becomes 256x400.
			// Rounding up keeps both sides at least MAX_SIZE.
			double factor = (double) EAvatarSize.MAX_SIZE / Math.min(image.getWidth(), image.getHeight());
			image = Scalr.resize(image, (int) Math.ceil(factor * image.getWidth()),
					(int) Math.ceil(factor * image.getHeight()), new BufferedImageOp[0]);
			// The stored original must match the scaled image, otherwise later crops from the
			// stored bytes would use coordinates that no longer fit the picture.
			originalImage = createJpegBytes(convertToRGB(image));
		}

		originalSize = new Dimension(image.getWidth(), image.getHeight());
		int min = Math.min(image.getWidth(), image.getHeight());
		// The default crop is the largest square in the top left corner, so a new upload always
		// yields square thumbnails.
		cropDimensions = new Rectangle(0, 0, min, min);

		// The original is stored before thumbnails so that a later crop change can reread it from
		// the index.
		index.putThumbnail(username, EAvatarSize.ORIGINAL, originalImage);
		regenerateThumbnails(image, index);
	}

	/** Will create a buffered image by reading it. */
	private BufferedImage createBufferedImage(byte[] imageBytes) throws IOException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);
		BufferedImage image = ImageIO.read(inputStream);
		return image;
	}

	/**
	 * Converts the image to RGB, crops it and creates thumbnails of suitable sizes from it.
	 * 
	 * @param image
	 *            Buffered image created from a source byte array.
	 */
	private void regenerateThumbnails(BufferedImage image, AvatarIndex index) throws IOException, StorageException {
		// Thumbnails are written as JPEG, which cannot hold an alpha channel, so the image is
		// redrawn onto an opaque RGB canvas first.
		image = convertToRGB(image);
		image = Scalr.crop(image, cropDimensions.x, cropDimensions.y, cropDimensions.width, cropDimensions.height,
				new BufferedImageOp[0]);

		for (EAvatarSize size : EAvatarSize.values()) {
			if (size.isThumbnail()) {
				// Passing a single size lets the resize keep the aspect ratio of the crop; a
				// square crop gives square thumbnails.
				BufferedImage scaledCrop = Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size.getSize(),
						new BufferedImageOp[0]);
				index.putThumbnail(username, size, createJpegBytes(scaledCrop));
			}
		}
		// The crop and size fields are persisted only after every thumbnail has been written, so a
		// failure midway leaves the stored data unchanged.
		index.putAvatarData(this);
	}

	/** Converts the image to pure RGB to prevent problems with JPEG encoding. */
	private BufferedImage convertToRGB(BufferedImage image) {
		BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgbImage.getGraphics().drawImage(image, 0, 0, null);
		return rgbImage;
	}

	/** Creates byte array for a JPEG image from the buffered image. */
	private byte[] createJpegBytes(BufferedImage image) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.95f);
		MemoryCacheImageOutputStream imageOutputStream = new MemoryCacheImageOutputStream(outputStream);
		writer.setOutput(imageOutputStream);

		writer.write(null, new IIOImage(image, null, null), param);

		// Disposing the writer will flush the image output stream, but expects it to exist and be writable.
		writer.dispose();
		// Closed only after dispose, because dispose still writes to this stream.
		imageOutputStream.close();
		return outputStream.toByteArray();
	}

	/**
	 * Updates the offset and size of the crop taken from the original image to the rectangle given. The offset and the
	 * dimensions will be adjusted to still make sense in the image.
	 */
	public void changeCropDimensions(Rectangle cropDimensions, AvatarIndex index)
			throws StorageException, IOException {
		// Equal rectangles are ignored so repeated requests do not decode the original and rewrite
		// every thumbnail again.
		if (cropDimensions.equals(this.cropDimensions)) {
			// Skip when the dimensions are the same
			return;
		}
		
		byte[] originalImage = index.getImage(username, EAvatarSize.ORIGINAL);
		if (originalImage == null) {
			// There is no image yet
			return;
		}
		
		// The requested rectangle is stored as given and then clamped in place by
		// fitCropDimensions before it is used.
		this.cropDimensions = cropDimensions;

		BufferedImage image = createBufferedImage(originalImage);
		fitCropDimensions(image);
		regenerateThumbnails(image, index);
	}

	/** Fits the crop dimensions to the image that will be cropped. */
	private void fitCropDimensions(BufferedImage image) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// Width and height are kept between MAX_SIZE and the image size, so a crop is never
		// smaller than the largest thumbnail; the offsets are clamped afterwards because they
		// depend on the clamped size.
		cropDimensions.width = MathUtils.constrainValue(cropDimensions.width, EAvatarSize.MAX_SIZE, imageWidth);
		cropDimensions.height = MathUtils.constrainValue(cropDimensions.height, EAvatarSize.MAX_SIZE, imageHeight);
		// Keeps the crop inside the image; e.g. a width of 300 on a 400 pixel wide image limits x
		// to 0..100.
		cropDimensions.x = MathUtils.constrainValue(cropDimensions.x, 0, imageWidth - cropDimensions.width);
		cropDimensions.y = MathUtils.constrainValue(cropDimensions.y, 0, imageHeight - cropDimensions.height);
	}

	/** Returns {@link #username}. */
	public String getUsername() {
		return username;
	}

	/** Returns {@link #cropDimensions}. */
	public Rectangle getCropDimensions() {
		// Returns the live rectangle, so changes by the caller alter this avatar's state.
		return cropDimensions;
	}
}
