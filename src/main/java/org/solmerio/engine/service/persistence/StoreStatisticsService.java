/*
 * Writes per-store statistics for a storage system to the given writer, with store names in
 * alphabetical order. Each store gets its entry count, its average and overall key and value
 * sizes, and a blank line, and one grand total of key plus value bytes follows the last store.
 */
package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for producing store size statistics. Statistics for all stores are produced in alphabetical order.
 */
@ASolmeRioServiceDoc(description = "Returns plain text providing some statistics on the size of the stores.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "plain text",
		description = "Returns statistics on store utilization.")
public class StoreStatisticsService extends StoreServiceBase {

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query, PrintWriter writer)
			throws StorageException {
		long sizeSum = 0;
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			writer.println(storeName);
			IStore store = storageSystem.openStore(storeName);

			// A new callback per store keeps each block's figures separate, and an empty store
			// prints "no entries".
			StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
			store.scan(new byte[0], callback);
			// Reads the callback's package-visible fields directly, so the running total grows by
			// each store's key bytes plus value bytes.
			sizeSum += callback.keySize + callback.valueSize;
			callback.printStatistics(writer, "    ");
			writer.println();
		}

		// Formats the total with the same US digit grouping as StoreSizeOverviewService, for
		// example 1,234,567.
		writer.println("Overall size in bytes: " + NumberFormat.getIntegerInstance(Locale.US).format(sizeSum));
	}
}
