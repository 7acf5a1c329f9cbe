/*
 * Produces a plain-text report of how many bytes the global storage system and each project's
 * storage partition hold. Each figure comes from getStorageSystemSize, which sums the key and
 * value bytes of all stores in a storage system. The project list comes from the keys of the
 * project index in the root storage system.
 */
package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service for overviewing the sizes of the global and project storage systems. */
@ASolmeRioService(id = "store-overview", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
public class StoreSizeOverviewService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		writer.println("Global storage: " + formatByteCount(getStorageSystemSize(getGlobalStorageSystem())));
		writer.println();

		PartitionedStorageSystem rootStorageSystem = getServiceInfo().getRootStorageSystem();
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		// Projects are printed in the order getAllKeys returns them, because nothing here sorts
		// them.
		List<String> projects = projectIndex.getAllKeys();
		writer.println("Projects");
		for (String project : projects) {
			// Each project gets its own wrapper around its partition of the root storage system,
			// so its figure covers only that partition.
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					rootStorageSystem.getPartition(project));
			writer.println("   " + project + ": " + formatByteCount(getStorageSystemSize(projectStorageSystem)));
		}

		// Closing flushes the PrintWriter, so every line is in the StringWriter before its text
		// becomes the response body.
		writer.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/**
	 * Formats a byte count in a human readable way. Also adds the unit (e.g.
	 * "bytes").
	 */
	private static final String formatByteCount(long bytes) {
		// For example, 1234567 becomes "1,234,567 bytes". Locale.US keeps the comma grouping
		// independent of the server's default locale.
		return NumberFormat.getIntegerInstance(Locale.US).format(bytes) + " bytes";
	}

	/**
	 * Returns the total store size of the storage system, i.e. the sum of all store
	 * key sizes and all store value sizes.
	 */
	private static final long getStorageSystemSize(SchemaAwareStorageSystem storageSystem) throws StorageException {
		// One callback accumulates over all stores, so its totals cover the whole storage system.
		// Entries with a null value add only their key bytes, and sorting the store names does not
		// change the sum.
		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			IStore store = storageSystem.openStore(storeName);
			store.scan(new byte[0], callback);
		}
		return callback.getKeySize() + callback.getValueSize();
	}

}
