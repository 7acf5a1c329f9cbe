/*
 * Exports every store of the project storage system, or of the global one when there is no
 * project, as one in-memory ZIP download. After the admin and GET checks, the store names are
 * sorted and each store becomes one ZIP entry. A scan feeds each key-value pair to a callback that
 * writes the key and then the value as length-prefixed records through a single DataOutputStream
 * wrapping the ZIP stream. A write failure inside the callback is wrapped as a StorageException,
 * and throwCaughtException runs after each scan.
 */
package org.solmerio.engine.service.persistence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Exports the raw contents of all stores of the project (or the global
 * storage system) as ZIP file with one entry per store. Each entry holds the
 * key-value pairs as (length, bytes) records. See {@link StoreImportService}.
 */
public class StoreExportService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAdmin();
		query.checkMethod(EHttpMethod.GET);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		if (storageSystem == null) {
			storageSystem = getGlobalStorageSystem();
		}
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			DataOutputStream out = new DataOutputStream(zip);
			// Sorting fixes the entry order, whatever order the schema returns the names in.
			for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
				zip.putNextEntry(new ZipEntry(storeName));
				ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
					@Override
					protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
						try {
							writeRecord(out, key);
							writeRecord(out, value);
						} catch (IOException e) {
							throw new StorageException("Could not write export: " + e.getMessage(), e);
						}
					}
				};
				// An empty start key makes the scan cover the whole store.
				storageSystem.openStore(storeName).scan(new byte[0], callback);
				callback.throwCaughtException();
				// Flushing before closeEntry pushes everything written through the wrapper into
				// the current entry.
				out.flush();
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new InternalServiceException("Could not create store export: " + e.getMessage(), e);
		}
		HttpResult result = new HttpResult(EMimeType.ZIP, bytes.toByteArray());
		// String.valueOf turns a null project name into "null", so a global export is named
		// store-export-null.zip.
		result.addFileDownloadHeader("store-export-" + String.valueOf(getServiceInfo().getProjectName()), "zip");
		return result;
	}

	/** Writes the length and the bytes. */
	private static void writeRecord(DataOutputStream out, byte[] data) throws IOException {
		// DataOutputStream writes the length as four big-endian bytes, so an empty array becomes
		// just a zero length.
		out.writeInt(data.length);
		out.write(data);
	}
}
