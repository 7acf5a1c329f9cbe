package com.melnevo.index.external.tools;

import com.melnevo.index.backup.BackupWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for command line tools that copy a backup ZIP and modify one store in it. All other entries are copied
 * unchanged; every entry of the changed store (one per project) is read into memory and passed to
 * {@link #processStore(InMemoryStore, ZipOutputStream)}, which writes the new content of the entry.
 */
public abstract class BackupModifierToolBase extends SolmeRioRunnableBase {

	/** The backup to read. */
	private File inputFile;

	/** The backup to write. */
	private File outputFile;

	/** The latest timestamp to keep (inclusive); tools that filter commits by time use this. */
	protected long endTimestamp = Long.MAX_VALUE;

	/** Sets the backup to read. */
	@AOption(shortName = 'f', longName = "input", description = "The backup ZIP file to read.")
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	/** Sets the backup to write. */
	@AOption(shortName = 'o', longName = "output", description = "The backup ZIP file to write.")
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	/** Sets the latest timestamp to keep. */
	@AOption(shortName = 'e', longName = "end", description = "The latest timestamp to keep (inclusive).")
	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	/** Returns the name of the store to modify (without project prefix). */
	protected abstract String getChangedStoreName();

	/** Returns the storage system version the backup must have; defaults to the current one. */
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.CURRENT_VERSION;
	}

	/**
	 * Processes the content of the changed store and writes the new entry content to the given stream, whose entry is
	 * already opened and is closed by the caller.
	 */
	protected abstract void processStore(InMemoryStore store, ZipOutputStream zos) throws StorageException, IOException;

	/** Prints the message and exits if the condition does not hold. */
	protected void exitIfFalse(boolean condition, String message) {
		if (!condition) {
			System.err.println(message);
			System.exit(1);
		}
	}

	/** Writes the given store as content of the current entry. */
	protected static void writeOutputStore(ZipOutputStream zos, InMemoryStore outputStore)
			throws StorageException, IOException {
		System.out.println("Writing modified store");
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);
		// Flushed but not closed: closing the wrapper would close the whole ZIP stream, while the
		// caller closes only the entry.
		dos.flush();
	}

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		exitIfFalse(inputFile != null && inputFile.isFile(), "Input backup not given or not existing!");
		exitIfFalse(outputFile != null, "Output backup not given!");
		// Compared as absolute files because opening the output truncates it; if both named the
		// same file, the input would be emptied before it is read.
		exitIfFalse(!inputFile.getAbsoluteFile().equals(outputFile.getAbsoluteFile()),
				"Input and output must differ!");
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile));
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				copyOrProcessEntry(entry, zis, zos);
			}
		} catch (IOException | StorageException e) {
			System.err.println("Modifying backup failed: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Copies the given entry or processes it if it belongs to the changed store. */
	private void copyOrProcessEntry(ZipEntry entry, ZipInputStream zis, ZipOutputStream zos)
			throws IOException, StorageException {
		String name = entry.getName();
		// A fresh entry that has only the name is written, so time, comment and sizes of the input
		// entry are not carried over; the stream computes size and CRC itself.
		zos.putNextEntry(new ZipEntry(name));
		if (name.equals(BackupWriter.MELNEVO_VERSION_ENTRY_NAME)) {
			byte[] content = FileSystemUtils.readStreamBinary(zis);
			String version = StringUtils.bytesToString(content).trim();
			// On a mismatch the process exits at once, without closing the streams, so the output
			// written so far stays incomplete.
			exitIfFalse(getExpectedStorageSystemVersion().name().equals(version), "Backup has version " + version
					+ ", but this tool requires " + getExpectedStorageSystemVersion().name());
			// The original bytes are written back, not the trimmed string.
			zos.write(content);
		} else if (name.equals(getChangedStoreName()) || name.endsWith("/" + getChangedStoreName())) {
			System.out.println("Processing " + name);
			InMemoryStore store = new InMemoryStore();
			// The entry stream ends at the end of the current entry, so the import reads only this
			// store.
			StorageUtils.importStore(store, new DataInputStream(zis));
			processStore(store, zos);
		} else {
			zos.write(FileSystemUtils.readStreamBinary(zis));
		}
		zos.closeEntry();
	}
}
