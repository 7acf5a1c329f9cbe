package org.solmerio.lib.commons.graph;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/** Renders graphs given in the DOT language with the local Graphviz "dot" executable, which must be on the path. */
public class GraphvizGenerator {

	/** Name of the dot executable. */
	private static final String DOT_EXECUTABLE = "dot";

	/** Renders the graph into the file in the given format. */
	public void generateFile(String dotSource, File outputFile, EGraphvizOutputFormat format)
			throws GraphvizException {
		// An absolute output path makes the target independent of the dot process's working
		// directory.
		ProcessBuilder builder = new ProcessBuilder(DOT_EXECUTABLE, "-T" + format.getFileExtension(), "-o",
				outputFile.getAbsolutePath());
		ProcessUtils.executeOrThrow(builder, dotSource, -1, GraphvizException::new);
	}

	/** Renders the graph into an image. */
	public BufferedImage generateImage(String dotSource) throws GraphvizException, IOException {
		File tempFile = File.createTempFile("graphviz", "." + EGraphvizOutputFormat.PNG.getFileExtension());
		try {
			generateFile(dotSource, tempFile, EGraphvizOutputFormat.PNG);
			BufferedImage image = ImageIO.read(tempFile);
			// ImageIO.read returns null when no reader recognizes the file, for example when it is
			// empty.
			if (image == null) {
				throw new GraphvizException("dot produced no readable image");
			}
			return image;
		} finally {
			// Runs on success and on failure. The image is already in memory, so the file can be
			// removed before returning.
			FileSystemUtils.deleteFile(tempFile);
		}
	}
}
