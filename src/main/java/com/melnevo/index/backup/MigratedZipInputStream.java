package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZIP input stream for backups of an older file path layout: the names of the entries it returns
 * are migrated by the given versions, in order.
 */
public class MigratedZipInputStream extends ZipInputStream {

	/** The versions whose migrations are applied to entry names, oldest first. */
	private final List<EBackupZipFileVersion> versions;

	/** Constructor. */
	public MigratedZipInputStream(InputStream inputStream, List<EBackupZipFileVersion> versions) {
		super(inputStream);
		this.versions = versions;
	}

	/** {@inheritDoc} */
	@Override
	public ZipEntry getNextEntry() throws IOException {
		ZipEntry entry = super.getNextEntry();
		if (entry == null || versions.isEmpty()) {
			return entry;
		}
		String name = entry.getName();
		for (EBackupZipFileVersion version : versions) {
			name = version.migrateEntryName(name);
		}
		// When no version changed the name, the original entry is returned unchanged, with all its
		// fields.
		if (name.equals(entry.getName())) {
			return entry;
		}
		// A renamed entry is a new ZipEntry that carries only the migrated name and the
		// modification time of the original.
		ZipEntry migratedEntry = new ZipEntry(name);
		migratedEntry.setTime(entry.getTime());
		return migratedEntry;
	}
}
