package org.solmerio.lib.commons.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Utility methods for reading, writing and managing files and directories. */
public class FileSystemUtils {

	/** The UTF-8 charset. */
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/** Path of the system's temporary directory. */
	public static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir");

	/** Size of the buffer used for copying streams. */
	private static final int BUFFER_SIZE = 8192;

	/** Closes the given closeable (may be null) and ignores any exception. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			// Any failure while closing is swallowed, so this suits cleanup code only.
			closeable.close();
		} catch (IOException e) {
			// ignored on purpose
		}
	}

	/** Concatenates the given path parts with a single '/' between each two of them. */
	public static String concatenatePaths(String firstPart, String... parts) {
		StringBuilder result = new StringBuilder(firstPart);
		for (String part : parts) {
			// Exactly one "/" goes between parts: ("a", "b") and ("a/", "/b") both give "a/b".
			// Only one leading slash is dropped, so "//b" after "a/" gives "a//b". An empty part
			// adds a trailing "/".
			if (result.length() > 0 && result.charAt(result.length() - 1) != '/' && !part.startsWith("/")) {
				result.append('/');
			} else if (result.length() > 0 && result.charAt(result.length() - 1) == '/' && part.startsWith("/")) {
				part = part.substring(1);
			}
			result.append(part);
		}
		return result.toString();
	}

	/** Copies the input to the output stream (both are left open) and returns the number of bytes copied. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int read;
		// Only -1 marks the end of the stream. A short read just continues the loop.
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
			count += read;
		}
		return count;
	}

	/** Copies a file, creating the target's parent directory if needed. */
	public static void copyFile(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		// An existing target is overwritten.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes the given file if it exists; fails if it exists but cannot be deleted. */
	public static void deleteFile(File file) throws IOException {
		// A missing file is not an error. Only a failed delete of an existing file is.
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file);
		}
	}

	/** Deletes a file or a directory with all its contents. Returns whether everything could be deleted. */
	public static boolean deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		boolean success = true;
		File[] children = file.listFiles();
		// listFiles is null for plain files. A symbolic link is never descended into, so only the
		// link itself is removed, not the contents of its target.
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				// &= keeps going after a failure, so as much as possible is removed.
				success &= deleteRecursively(child);
			}
		}
		// delete() comes first so that it always runs. A directory whose children could not be
		// removed is still non-empty, so its delete fails.
		return file.delete() && success;
	}

	/** Creates the given directory (and its parents) if it does not exist. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		// The final check covers the case where someone else creates the directory between the
		// first check and mkdirs, which then returns false.
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the parent directory of the given file if it does not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		// Making the path absolute gives a bare name like "x.txt" a parent (the working directory)
		// instead of null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
	}

	/** Returns the name of the file without its extension (the part after the last dot). */
	public static String getFilenameWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A name without a dot, or with only a leading dot such as ".profile", is returned
		// unchanged.
		if (dot <= 0) {
			return name;
		}
		return name.substring(0, dot);
	}

	/**
	 * Returns the given file if it does not exist, otherwise the first non-existing file of the form
	 * {@code name-N.ext} in the same directory.
	 */
	public static File getNonExistingFile(File file) {
		if (!file.exists()) {
			return file;
		}
		String baseName = getFilenameWithoutExtension(file);
		// The extension keeps its dot: "report.txt" yields "report-1.txt", then "report-2.txt",
		// and so on.
		String extension = file.getName().substring(baseName.length());
		for (int i = 1;; i++) {
			File candidate = new File(file.getParentFile(), baseName + "-" + i + extension);
			if (!candidate.exists()) {
				return candidate;
			}
		}
	}

	/** Returns the system's temporary directory. */
	public static File getTmpDir() {
		return new File(TEMP_DIR_PATH);
	}

	/** Returns the home directory of the current user. */
	public static File getUserHomeDir() {
		return new File(System.getProperty("user.home"));
	}

	/** Returns the workspace directory, i.e. the working directory of this process. */
	public static File getWorkspaceDir() {
		return new File(System.getProperty("user.dir"));
	}

	/** Returns whether the path is absolute on any platform (e.g. "/a", "\\server\a" or "C:/a"). */
	public static boolean isAbsolutePath(String path) {
		String normalized = normalizeSeparators(path);
		// "\\server\a" becomes "//server/a" and counts as absolute. The drive-relative form "C:a"
		// does not.
		return normalized.startsWith("/") || normalized.matches("^[a-zA-Z]:/.*");
	}

	/** Returns whether all given files are existing, readable plain files. */
	public static boolean isReadableFile(File... files) {
		for (File file : files) {
			// A null entry counts as unreadable. An empty argument list yields true.
			if (file == null || !file.isFile() || !file.canRead()) {
				return false;
			}
		}
		return true;
	}

	/** Returns all plain files below the given directory. */
	public static List<File> listFilesRecursively(File directory) {
		return listFilesRecursively(directory, null);
	}

	/** Returns all plain files below the given directory that are accepted by the filter (null accepts all). */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		collectFiles(directory, filter, result);
		return result;
	}

	/** Recursively collects the accepted files. */
	private static void collectFiles(File directory, FileFilter filter, List<File> result) {
		File[] children = directory.listFiles();
		// listFiles returns null for non-directories and on I/O errors. Such a directory
		// contributes nothing.
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Directories are always descended into. The filter applies only to non-directories.
			if (child.isDirectory()) {
				collectFiles(child, filter, result);
			} else if (filter == null || filter.accept(child)) {
				result.add(child);
			}
		}
	}

	/** Creates the given directory; its parent must exist. */
	public static void mkdir(File directory) throws IOException {
		// mkdir returns false if the directory already exists, and that case is accepted.
		if (!directory.mkdir() && !directory.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the given directory including its parents. */
	public static void mkdirs(File directory) throws IOException {
		ensureDirectoryExists(directory);
	}

	/** Replaces all backslashes by forward slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Reads a file as UTF-8 text. */
	public static String readFile(File file) throws IOException {
		return readFileUTF8(file);
	}

	/** Reads the complete file into a byte array. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Reads a file as UTF-8 text. */
	public static String readFileUTF8(File file) throws IOException {
		return new String(readFileBinary(file), UTF8_CHARSET);
	}

	/** Reads a file as UTF-8 text and converts all line breaks to "\n". */
	public static String readFileUTF8WithLineBreakNormalization(File file) throws IOException {
		// "\r\n" is replaced first so that a CRLF becomes one "\n" rather than two.
		return readFileUTF8(file).replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Reads the stream as UTF-8 text (the stream is not closed). */
	public static String readStream(InputStream input) throws IOException {
		return readStreamUTF8(input);
	}

	/** Reads the complete stream into a byte array (the stream is not closed). */
	public static byte[] readStreamBinary(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}

	/** Reads the stream as UTF-8 text (the stream is not closed). */
	public static String readStreamUTF8(InputStream input) throws IOException {
		return new String(readStreamBinary(input), UTF8_CHARSET);
	}

	/**
	 * Deletes the given directory if it is empty and continues with its parents as long as they are empty. Paths
	 * that do not exist are skipped over.
	 */
	public static void recursivelyRemoveDirectoryIfEmpty(File directory) throws IOException {
		File current = directory.getAbsoluteFile();
		while (current != null) {
			if (current.exists()) {
				String[] children = current.list();
				// If the listing is null (not a directory or unreadable) or the directory is
				// non-empty, the walk stops.
				if (children == null || children.length > 0) {
					return;
				}
				deleteFile(current);
			}
			// Missing paths are passed over, so the parents of a non-existing directory are still
			// checked.
			current = current.getParentFile();
		}
	}

	/** Renames (moves) a file, creating the target's parent directory if needed. */
	public static void renameFileTo(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		// renameTo reports failure, for example across file systems, only through its return
		// value.
		if (!source.renameTo(target)) {
			throw new IOException("Could not rename " + source + " to " + target);
		}
	}

	/** Reads from the stream until the buffer is full or the stream ends. Returns the number of bytes read. */
	public static int safeRead(InputStream input, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			// read may return fewer bytes than requested. A result below buffer.length therefore
			// means only that the stream has ended.
			int read = input.read(buffer, total, buffer.length - total);
			if (read < 0) {
				break;
			}
			total += read;
		}
		return total;
	}

	/**
	 * Extracts all file entries whose name starts with the given prefix into the target directory. The prefix is
	 * removed from the paths. Returns the extracted paths relative to the target directory.
	 */
	public static List<String> unzip(ZipFile zip, File targetDirectory, String prefix) throws IOException {
		List<String> result = new ArrayList<>();
		// The trailing separator stops "/tmp/out" from also accepting "/tmp/out2/x".
		String canonicalTarget = targetDirectory.getCanonicalPath() + File.separator;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = normalizeSeparators(entry.getName());
			// Directory entries are skipped because parents are created for each file. An empty
			// prefix selects every entry.
			if (entry.isDirectory() || !name.startsWith(prefix)) {
				continue;
			}
			String path = name.substring(prefix.length());
			File target = new File(targetDirectory, path);
			// Entries such as "../x" whose canonical target lies outside the target directory are
			// rejected before anything is written.
			if (!target.getCanonicalPath().startsWith(canonicalTarget)) {
				throw new IOException("Zip entry " + name + " points outside of the target directory");
			}
			ensureParentDirectoryExists(target);
			try (InputStream input = zip.getInputStream(entry); OutputStream output = new FileOutputStream(target)) {
				copy(input, output);
			}
			result.add(path);
		}
		return result;
	}

	/** Writes the text as UTF-8 to the file, creating the parent directory if needed. */
	public static void writeFile(File file, String content) throws IOException {
		writeFileUTF8(file, content);
	}

	/** Writes the bytes to the file, creating the parent directory if needed. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		// The file is created or truncated.
		Files.write(file.toPath(), content);
	}

	/** Writes the text as UTF-8 to the file, creating the parent directory if needed. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFileBinary(file, content.getBytes(UTF8_CHARSET));
	}
}
