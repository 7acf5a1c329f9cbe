package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Utility methods for ZIP files. */
public class ZipFileUtils {

	/** Returns the content of the named entry; fails if there is no such entry. */
	public static byte[] readZipEntryContent(ZipFile zipFile, String entryName) throws IOException {
		// getEntry returns null for a missing name. The name must match exactly as stored, with
		// "/" separators.
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new IOException("Zip file " + zipFile.getName() + " has no entry " + entryName);
		}
		// Only the entry stream is closed; the zip file stays open for the caller.
		try (InputStream input = zipFile.getInputStream(entry)) {
			return FileSystemUtils.readStreamBinary(input);
		}
	}
}
