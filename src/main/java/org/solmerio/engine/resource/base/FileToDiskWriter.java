package org.solmerio.engine.resource.base;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Processor that provides itself as a writer of element contents to a
 * temporary directory, keeping the relative layout given by the uniform paths.
 */
@ASolmeRioProcessor(description = "Writes element contents to files in a temporary directory.")
public class FileToDiskWriter extends SolmeRioProcessorBase {

	/** The base directory for the written files (created lazily). */
	private File baseDirectory;

	/** Returns this writer. */
	@Override
	public FileToDiskWriter process() {
		return this;
	}

	/**
	 * Writes the content as UTF-8 to a temporary file at the uniform path and
	 * returns the absolute path of the file.
	 */
	public String writeTempFileUTF8(String uniformPath, String content) throws IOException {
		// Created on first write and reused, so all files of this writer share one base directory.
		if (baseDirectory == null) {
			baseDirectory = getProcessorInfo().getTempFile("extracted", "");
		}
		// The uniform path is taken relative to the base, e.g. "a/b.txt" becomes base/a/b.txt.
		File file = new File(baseDirectory, uniformPath);
		FileSystemUtils.ensureParentDirectoryExists(file);
		FileSystemUtils.writeFileUTF8(file, content);
		return file.getAbsolutePath();
	}
}
