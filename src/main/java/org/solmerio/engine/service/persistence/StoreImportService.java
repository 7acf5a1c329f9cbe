/*
 * Accepts POST uploads from administrators of one or more ZIP archives and writes their contents
 * into the stores of the project storage system, or of the global one when there is no project.
 * process opens each multipart part as a ZipInputStream and hands it to importZip. importZip picks
 * a store by each entry's name and reads the entry body through readRecord as length-prefixed
 * records, taken pairwise as key and value. Entries whose name is not in the schema are skipped
 * with a warning, and read failures, including truncated records, are reported as an
 * InternalServiceException.
 */
package org.solmerio.engine.service.persistence;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Imports store exports created by {@link StoreExportService} (uploaded as
 * multi-part data) into the stores of the project (or the global storage
 * system). Stores unknown to the schema are skipped.
 */
public class StoreImportService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAdmin();
		query.checkMethod(EHttpMethod.POST);
		// An empty upload is rejected before any store is opened or written.
		if (query.getMultipartData().isEmpty()) {
			throw new BadRequestException("No store export uploaded.");
		}
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		if (storageSystem == null) {
			storageSystem = getGlobalStorageSystem();
		}
		// Parts are imported one after another, and an IOException in one part stops the request
		// before the remaining parts are read.
		for (LazyMultiPartContent part : query.getMultipartData().extractSecondList()) {
			try (ZipInputStream zip = new ZipInputStream(part.asStream())) {
				importZip(zip, storageSystem);
			} catch (IOException e) {
				throw new InternalServiceException("Could not read store export: " + e.getMessage(), e);
			}
		}
		return SUCCESS;
	}

	/** Imports all entries of the ZIP. */
	private void importZip(ZipInputStream zip, SchemaAwareStorageSystem storageSystem)
			throws IOException, StorageException {
		// One DataInputStream serves all entries: ZipInputStream signals end of stream at the end
		// of the current entry, so readRecord sees EOF at each entry boundary and getNextEntry
		// then moves on.
		DataInputStream in = new DataInputStream(zip);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (storageSystem.getSchema().getEntry(entry.getName()) == null) {
				getLogger().warn("Skipping store " + entry.getName() + " which is not in the schema.");
				continue;
			}
			IStore store = storageSystem.openStore(entry.getName());
			byte[] key;
			// Records alternate key and value, so an entry with an odd number of records ends in
			// the EOFException below.
			while ((key = readRecord(in)) != null) {
				byte[] value = readRecord(in);
				if (value == null) {
					throw new EOFException("Missing value in store " + entry.getName());
				}
				store.put(key, value);
			}
		}
	}

	/** Reads a (length, bytes) record or returns null at the end of the entry. */
	private static byte[] readRecord(DataInputStream in) throws IOException {
		int length;
		try {
			// An EOFException while reading the 4-byte big-endian length ends the entry, so an
			// entry with no bytes imports nothing.
			length = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		// For bytes 00 00 00 03 followed by three data bytes, this yields one 3-byte array;
		// readFully throws EOFException if fewer bytes follow.
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}
}
